/*
 * Draws a translucent rounded panel with a waiting message, a ring, and a filled wedge whose sweep
 * follows the last progress value. Paints and rectangles are built once the view is inflated,
 * updateLayout places the panel on screen by margins, and updateProgress stores the value and asks
 * for a redraw.
 */
package cn.syvevik.touchshow.scan.ui;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import cn.syvevik.touchshow.R;
import cn.syvevik.touchshow.util.DeviceUtil;
import cn.syvevik.touchshow.util.DisplayUtil;

/**
 * 下载进度条，带提示文字
 */
public class DownloadProgressBar extends View {
	private boolean isTablet;

	private Paint paintCIR;
	private Paint paintANN;
	private Paint recPaint;
	/**
	 * Sweep angle in degrees, drawn clockwise from the top: 90 fills a quarter, 360 the whole
	 * circle.
	 */
	private float progress;
	private RectF progressRect;
	private RectF backgroundRect;

	private Paint textPaint;
	public String text;

	public DownloadProgressBar(Context context) {
		super(context);
	}

	public DownloadProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DownloadProgressBar(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setTablet(boolean isTablet) {
		this.isTablet = isTablet;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// init runs only here, so a view built in code without inflation has no paints or
		// rectangles to draw with.
		init();
	}

	private void init() {
		// A 70 dp square from x 62 to 132, leaving 62 dp on each side of the 194 dp panel so the
		// circle sits centered.
		progressRect = new RectF(DisplayUtil.dip2px(getContext(), 62),
				DisplayUtil.dip2px(getContext(), 14), DisplayUtil.dip2px(
						getContext(), 132), DisplayUtil.dip2px(getContext(),
						84));

		backgroundRect = new RectF(0, 0,
				DisplayUtil.dip2px(getContext(), 194),
				DisplayUtil.dip2px(getContext(), 135));

		paintCIR = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintCIR.setColor(Color.WHITE);

		BlurMaskFilter mBlur = new BlurMaskFilter(8, BlurMaskFilter.Blur.INNER);
		paintCIR.setMaskFilter(mBlur);

		paintANN = new Paint(Paint.ANTI_ALIAS_FLAG);
		paintANN.setColor(Color.WHITE);
		paintANN.setMaskFilter(mBlur);
		paintANN.setStyle(Paint.Style.STROKE);
		paintANN.setStrokeWidth(5f);

		recPaint = new Paint();
		int alpha = 170;
		// Gray at alpha 170 of 255, so whatever lies behind the panel shows through.
		int intColor = Color.argb(alpha, 89, 89, 89);
		recPaint.setColor(intColor);

		textPaint = new Paint();
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize((float) DisplayUtil.dip2px(getContext(), 16));
		textPaint.setTypeface(Typeface.DEFAULT);
		text = getContext().getResources().getString(R.string.downloading_wait);
	}

	public void updateLayout() {
		Point screenSize = DeviceUtil.getScreenSize(getContext());
		int width = screenSize.x;
		int height = screenSize.y;
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (isTablet) {
			// 97 and 67.5 dp are half of the 194 by 135 dp panel, so on tablets it is centered
			// both ways; if 97 dp is 291 px on a 1080 px wide screen, the left margin is 540 - 291
			// = 249 px.
			int padding = width / 2 - DisplayUtil.dip2px(getContext(), 97);
			int margin = height / 2 - DisplayUtil.dip2px(getContext(), 67.5f);
			layoutParams.setMargins(padding, margin, 0, 0);
		} else {
			if (DeviceUtil.isPortrait(getContext())) {
				int padding = width / 2 - DisplayUtil.dip2px(getContext(), 97);
				layoutParams.setMargins(padding, DisplayUtil.dip2px(getContext(), 165), 0, 0);
			} else {
				int padding = width / 2 - DisplayUtil.dip2px(getContext(), 97);
				// In landscape the top margin is counted from the bottom edge, putting the panel's
				// top 265 dp above it.
				layoutParams.setMargins(padding, height - DisplayUtil.dip2px(getContext(), 265), 0, 0);
			}
		}
		setLayoutParams(layoutParams);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.drawRoundRect(backgroundRect, 40, 40, recPaint);

		canvas.drawText(text, DisplayUtil.dip2px(getContext(), 44),
				DisplayUtil.dip2px(getContext(), 115), textPaint);

		// The progress arc starts at 270 degrees (top).
		canvas.drawArc(progressRect, 270, progress, true, paintCIR);
		canvas.drawArc(progressRect, 0, 360, true, paintANN);
		canvas.restore();
	}

	public void updateProgress(float progress) {
		// Negatives become 0; larger values are not capped here.
		this.progress = progress < 0 ? 0 : progress;
		invalidate();
	}

}
