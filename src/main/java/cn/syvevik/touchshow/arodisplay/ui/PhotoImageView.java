/*
 * Image view that drags its picture with one finger and scales and rotates it with two, by
 * rebuilding the image matrix from a saved copy on every move. onTouchEvent routes masked actions
 * to public handlers, which other code may also call directly. First-finger down saves the matrix
 * and the start point; second-finger down saves the distance, angle and midpoint. Each move
 * applies the total change since then to the saved matrix, so small per-frame errors do not pile
 * up. Setting a bitmap resets the matrix to a plain offset of 10% of the screen width and height.
 */
package cn.syvevik.touchshow.arodisplay.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import cn.syvevik.touchshow.util.DeviceUtil;
import cn.syvevik.touchshow.util.MatrixUtil;
import cn.syvevik.touchshow.util.MotionEventUtil;

public class PhotoImageView extends ImageView {

	/**
	 * Set to 80% of the screen in initialize; within this class they only serve to compute the
	 * starting offset.
	 */
	public float bitmapWidth;
	public float bitmapHeight;
	
	private float screenWidth;
	private float screenHeight;
	
	// Set here as well as in initialize, so a touch before any bitmap (e.g. on the placeholder
	// shown when the frame can't be fetched) finds them.
	private Matrix savedMatrix=new Matrix(),imageMatrix=new Matrix();
	private float oldDistance,oldRotation;
	private PointF startPoint=new PointF(), midPoint=new PointF();
	/**
	 * DRAG is entered on first-finger down and ZOOM on second-finger down; lifting the matching
	 * finger returns to NONE.
	 */
	private final int NONE=0;
	private final int DRAG=1;
	private final int ZOOM=2;
	private final float MIN_SCALE=0.5f;
	private final float MAX_SCALE=5.0f;
	
	private int mode=NONE;

	public PhotoImageView(Context context) {
		super(context);
	}

	public PhotoImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PhotoImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		initialize();
	}

	private void initialize() {
		setScaleType(ScaleType.MATRIX);
		imageMatrix=new Matrix();
		savedMatrix=new Matrix();
		startPoint= new PointF();
		midPoint= new PointF();
		
		Point screenSize=DeviceUtil.getScreenSize(getContext());
		screenWidth=screenSize.x;
		screenHeight=screenSize.y;
		bitmapWidth=screenWidth*0.8f;
		bitmapHeight=screenHeight*0.8f;
		float translateX=(screenWidth-bitmapWidth)/2;
		float translateY=(screenHeight-bitmapHeight)/2;
		imageMatrix.postTranslate(translateX, translateY);
		setImageMatrix(imageMatrix);
	}

	public void onActionDown(MotionEvent event) {
		mode=DRAG;
		// Copies what is displayed so a drag starts from the current position, not a stale matrix.
		imageMatrix.set(getImageMatrix());
		savedMatrix.set(imageMatrix);
		startPoint.set(event.getX(), event.getY());
	}

	public void onActionMove(MotionEvent event) {
		if (mode == DRAG) {
			// 单指拖动屏幕时调整图片位置
			imageMatrix.set(savedMatrix);
			imageMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
			setImageMatrix(imageMatrix);
		} else if (mode == ZOOM) {
			// 双指旋转时调整图片缩放比例和方向
			float newDistance = MotionEventUtil.getDistance(event);
			imageMatrix.set(savedMatrix);
			// Spans of 10 px or less are skipped, since dividing by a tiny span would jump the
			// scale. Fingers moving from 200 to 300 px apart scale by 1.5 around the midpoint.
			if (newDistance > 10f) {
				float scale = newDistance / oldDistance;
				imageMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
				adjustPostScaleIfExceedLimit();
				setImageMatrix(imageMatrix);
			}
			// This is the total angle change since the second finger went down, which postRotate
			// treats as degrees; changes of 5 or less are ignored to reduce jitter.
			float newRotation = MotionEventUtil.getRotation(event) - oldRotation;
			if (Math.abs(newRotation) > 5f) {
				imageMatrix.postRotate(newRotation, midPoint.x, midPoint.y);
				setImageMatrix(imageMatrix);
			}
		}
	}


	public void onActionUp(MotionEvent event) {
		if (mode == DRAG) {
			mode = NONE;
		}
		setImageMatrix(imageMatrix);
	}

	public void onPointerDown(MotionEvent event) {
		mode = ZOOM;
		oldDistance = MotionEventUtil.getDistance(event);
		oldRotation = MotionEventUtil.getRotation(event);
		if (oldDistance > 10f) {
			savedMatrix.set(imageMatrix);
			midPoint = MotionEventUtil.getMidPoint(event);
		}
	}

	public void onPointerUp(MotionEvent event) {
		if (mode == ZOOM) {
			mode = NONE;
		}
		setImageMatrix(imageMatrix);
	}
	
	/**
	 * Keeps the overall scale within 0.5 to 5: at a scale of 6, a further post-scale of 5/6 brings
	 * it back to 5 around the midpoint.
	 */
	private void adjustPostScaleIfExceedLimit() {
		float scale=MatrixUtil.getScale(imageMatrix);
		if (scale>MAX_SCALE) {
			float maxScale=MAX_SCALE/scale;
			imageMatrix.postScale(maxScale, maxScale, midPoint.x, midPoint.y);
		}
		if (scale<MIN_SCALE) {
			float minScale=MIN_SCALE/scale;
			imageMatrix.postScale(minScale, minScale, midPoint.x, midPoint.y);
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action=event.getActionMasked();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			onActionDown(event);
			break;
		case MotionEvent.ACTION_UP:
			onActionUp(event);
			break;
		case MotionEvent.ACTION_MOVE:
			onActionMove(event);
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			onPointerDown(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			onPointerUp(event);
			break;
		default:
			break;      
		}
		// Every event is consumed so the view keeps receiving the move and up events of the
		// gesture.
		return true;
	}
}
