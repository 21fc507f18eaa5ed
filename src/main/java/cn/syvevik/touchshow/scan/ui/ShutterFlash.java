/*
 * Shows a panel with one image and, on show(), fades the panel once from opaque to transparent
 * over 500 ms, then hides it. The image is made visible after inflation and again when the fade
 * starts, and both panel and image are set GONE when it ends.
 */
package cn.syvevik.touchshow.scan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.syvevik.touchshow.R;

/**
 * 
 * 说明:拍摄过程中闪光面板
 */
public class ShutterFlash extends RelativeLayout {

	private ImageView shutterFlashIV;

	public ShutterFlash(Context context) {
		super(context);
	}

	public ShutterFlash(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ShutterFlash(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initViews();
		// initViews must run first, since setViews uses the image it finds.
		setViews();
	}

	private void initViews() {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.shutter_flash, this);
		shutterFlashIV = (ImageView) view.findViewById(R.id.iv_shutter_flash);
	}

	private void setViews() {
		shutterFlashIV.setVisibility(View.VISIBLE);
	}

	/**
	 * 
	 * 启动一个白色的闪烁动画
	 */
	public void show() {
        // Alpha 1 to 0: fully opaque at the start, invisible at the end.
        Animation animation = new AlphaAnimation(1, 0);// set alpha animation
        animation.setDuration(500);// set animation duration
        animation.setRepeatCount(0);// set animation replay count
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            	shutterFlashIV.setVisibility(View.VISIBLE);
            	setVisibility(View.VISIBLE);
            }
            public void onAnimationRepeat(Animation animation) {
            }
            public void onAnimationEnd(Animation animation) {
            	// Panel and image are both hidden here, so the next show() must make them visible
            	// again, which onAnimationStart and the call below do.
            	ShutterFlash.this.clearAnimation();
            	shutterFlashIV.setVisibility(View.GONE);
            	setVisibility(View.GONE);
            }
        });
        // Calling show() again replaces any running flash with a new 500 ms fade. The panel is made
        // visible first: an animation on a GONE view never starts.
        setVisibility(View.VISIBLE);
        startAnimation(animation);
	}
}
