/*
 * Draws a translucent rounded gray panel with a ring outline and a filled wedge that grows
 * clockwise from the top as progress rises; updateProgress stores the sweep and triggers a redraw.
 */
package cn.syvevik.touchshow.scan.ui;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import cn.syvevik.touchshow.util.DisplayUtil;

/**
 * 环形加载进度条
 */
public class LoadProgressBar extends View {

	private Paint paintCIR;
	private Paint paintANN;
	private Paint recPaint;
	/**
	 * Sweep in degrees: 180 draws a half circle, 360 a full one.
	 */
	private float progress;
	private RectF progressRect;
	private RectF backgroundRect;

	public LoadProgressBar(Context context) {
		super(context);
	}

	public LoadProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LoadProgressBar(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Paints and rectangles exist only after this call, so the view must come from an inflated
		// layout before it draws.
		init();
	}

	private void init() {
		// 70 dp circle, 62 dp in from either side of the 194 dp wide panel.
		progressRect = new RectF(DisplayUtil.dip2px(getContext(), 62),
				DisplayUtil.dip2px(getContext(), 14), DisplayUtil.dip2px(
						getContext(), 132), DisplayUtil.dip2px(getContext(),
						84));

		backgroundRect = new RectF(0, 0,
				DisplayUtil.dip2px(getContext(), 194),
				DisplayUtil.dip2px(getContext(), 135));

		paintCIR = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintCIR.setColor(Color.WHITE);

		// One inner blur of radius 8 is shared by the wedge fill and the 5 px ring stroke.
		BlurMaskFilter mBlur = new BlurMaskFilter(8, BlurMaskFilter.Blur.INNER);
		paintCIR.setMaskFilter(mBlur);

		paintANN = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintANN.setColor(Color.WHITE);
		paintANN.setMaskFilter(mBlur);
		paintANN.setStyle(Paint.Style.STROKE);
		paintANN.setStrokeWidth(5f);

		recPaint = new Paint();
		int alpha = 170;
		int intColor = Color.argb(alpha, 89, 89, 89);
		recPaint.setColor(intColor);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.drawRoundRect(backgroundRect, 40, 40, recPaint);

		// The progress arc starts at 270 degrees (top).
		canvas.drawArc(progressRect, 270, progress, true, paintCIR);
		canvas.drawArc(progressRect, 0, 360, true, paintANN);
		canvas.restore();
	}


	public void updateProgress(float progress) {
		// Negative input is stored as 0; there is no upper cap.
		this.progress = progress < 0 ? 0 : progress;
		invalidate();
	}

}
