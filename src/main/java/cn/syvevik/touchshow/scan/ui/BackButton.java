/*
 * Fades the button in over 500 ms when shown and tells the registered listener when the fade ends;
 * hide drops any running fade and removes the button from the layout.
 */
package cn.syvevik.touchshow.scan.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;

/**
 * 扫描界面的返回按钮
 * show() fades it in; the end of that animation is reported to the listener.
 */
public class BackButton extends ImageButton {

	/**
	 * At most one listener; setting another replaces it.
	 */
	private BackButtonEventListner backButtonEventListner;

	public BackButton(Context context) {
		super(context);
	}

	public BackButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BackButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setBackButtonEventListner(BackButtonEventListner backButtonEventListner) {
		this.backButtonEventListner = backButtonEventListner;
	}

	public void show() {
		Animation animation = new AlphaAnimation(0, 1);
		animation.setDuration(500);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				// A listener is optional; with none set, the end of the fade is ignored.
				if (backButtonEventListner != null) {
					backButtonEventListner.onAnimationEnd();
				}
			}
		});
		// Made visible before the animation starts so the fade is drawn.
		setVisibility(View.VISIBLE);
		startAnimation(animation);
	}

	public void hide() {
		clearAnimation();
		setVisibility(View.GONE);
	}

	public interface BackButtonEventListner {
		void onAnimationEnd();
	}
}
