/*
 * Animates two ring images: show() scales the whole view in from nothing over 1000 ms, and when
 * that ends starts two endless rotation loops and tells the listener. Each loop turns its ring
 * from where it last stopped to a new random angle, swaps the ring image between normal and light
 * versions, and starts again from its end callback. hide() makes the view gone and clears all
 * three animations.
 */
package cn.syvevik.touchshow.scan.ui;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.syvevik.touchshow.AppConstants;
import cn.syvevik.touchshow.R;
import cn.syvevik.touchshow.util.DeviceUtil;

import java.util.Random;

/**
 * 
 * 显示双环转动界面
 */
public class ScanCircle extends RelativeLayout {

	private Context context;
	private ImageView innerCircle;//内圈
	private ImageView outerCircle;//外圈
	// 控制内外环图片切换的标志
	private boolean isInnerchange;
	/**
	 * Both flags start false, so the first rotation of each ring shows its light image and every
	 * later one alternates.
	 */
	private boolean isOuterchange;

	/**
	 * Start angles carry the previous end angle forward, so consecutive rotations join without a
	 * jump.
	 */
	private float innerStartDegree;
	private float innerEndDegree;
	private float fOutterStartDgree;
	private float fOutterEndDgree;

	private Animation scaleAnimation;
	private Animation outerRotateAnimation;
	private Animation innerRotateAnimation;

	private Random random;

	private ScanCircleEventListner scanCircleEventListner;

	public ScanCircle(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public ScanCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScanCircle(Context context) {
		super(context);
	}

	public void setScanCircleEventListner(
			ScanCircleEventListner scanCircleEventListner) {
		this.scanCircleEventListner = scanCircleEventListner;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		context = getContext();
		View view = LayoutInflater.from(context).inflate(R.layout.scan_circle,
				this);
		initViews(view);
	}

	private void initViews(View view) {
		innerCircle = (ImageView) view.findViewById(R.id.idScanScopeInner);
		outerCircle = (ImageView) view.findViewById(R.id.idScanScopeOuter);
		// Fixed seed 300, so every new view produces the same sequence of angles.
		random = new Random(300);
	}

	// 开启内环动画
	private void startInnerAnmation() {

		// nextFloat is in [0, 1), so the target lies between 0 and just under SCAN_ANMATION
		// degrees.
		innerEndDegree = random.nextFloat() * AppConstants.SCAN_ANMATION;

		if (isInnerchange) {
			innerCircle.setImageResource(R.drawable.scan_scope_inner);
		} else {
			innerCircle.setImageResource(R.drawable.scan_scope_inner_light);
		}

		innerRotateAnimation = new RotateAnimation(innerStartDegree,
				innerEndDegree, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		innerRotateAnimation.setDuration(AppConstants.SCAN_ANMATION_DURATION_4000);
		// Keeps the ring at its end angle between the end callback and the next animation's start.
		innerRotateAnimation.setFillAfter(true);
		innerRotateAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Each end callback schedules the next swing, so the loop has no exit of its own.
				innerStartDegree = innerEndDegree;
				isInnerchange = !isInnerchange;
				startInnerAnmation();
			}
		});
		innerCircle.startAnimation(innerRotateAnimation);
	}

	// 开启外环动画
	private void startOuterAnmation() {

		if (isOuterchange) {
			outerCircle.setImageResource(R.drawable.scan_scope_outer);
		} else {
			outerCircle.setImageResource(R.drawable.scan_scope_outer_light);
		}

		fOutterEndDgree = random.nextFloat() * AppConstants.SCAN_ANMATION;

		outerRotateAnimation = new RotateAnimation(fOutterStartDgree,
				fOutterEndDgree, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		outerRotateAnimation.setDuration(AppConstants.SCAN_ANMATION_DURATION_5000);
		outerRotateAnimation.setFillAfter(true);
		outerRotateAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				fOutterStartDgree = fOutterEndDgree;
				isOuterchange = !isOuterchange;
				startOuterAnmation();
			}
		});
		outerCircle.startAnimation(outerRotateAnimation);
	}

	private void startScaleAnmation() {

		Point screenSize = DeviceUtil.getScreenSize(context);
		int width = screenSize.x;
		int height = screenSize.y;

		// Pivot values here are absolute pixels in this view's own coordinates, so half the screen
		// size is the view's center only when the view spans the screen.
		scaleAnimation = new ScaleAnimation(0, 1, 0, 1, width / 2, height / 2);
		scaleAnimation.setDuration(1000);
		scaleAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				startOuterAnmation();
				startInnerAnmation();
				// The listener must be set before this fires; it is called without a null check.
				scanCircleEventListner.onScaleAnmationEnd();
			}
		});
		startAnimation(scaleAnimation);
	}

	public void show() {

		// Clears any earlier animations on the view and both rings before the new scale-in begins.
		clearAnimation();
		innerCircle.clearAnimation();
		outerCircle.clearAnimation();

		startScaleAnmation();
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
		clearAnimation();
		innerCircle.clearAnimation();
		outerCircle.clearAnimation();
	}

	public interface ScanCircleEventListner {
		void onScaleAnmationEnd();
	}
}
