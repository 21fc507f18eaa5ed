/*
 * Turns touch input into model transforms: one finger's movement becomes rotate(dx, dy), a
 * two-finger pinch becomes scale(ratio), and each call is queued to the GL thread so subclasses
 * can call their native loaders there.
 */
package cn.syvevik.touchshow.arodisplay.ar3d;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import cn.syvevik.touchshow.util.MotionEventUtil;

/**
 * 三维模型显示: a drag rotates the model and a pinch scales it, on the GL thread.
 */
abstract class Model3DGLSurfaceView extends GLSurfaceView {

	private float previousX, previousY, previousDistance;

	Model3DGLSurfaceView(Context context, AttributeSet attrs, GLSurfaceView.Renderer renderer) {
		super(context, attrs);
		// GLSurfaceView requires this before setRenderer; the context is then created for OpenGL
		// ES 2.
		setEGLContextClientVersion(2);
		setRenderer(renderer);
	}

	abstract void rotate(float dx, float dy);

	abstract void scale(float scale);

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			previousX = event.getX();
			previousY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			previousDistance = MotionEventUtil.getDistance(event);
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() > 1) {
				final float distance = MotionEventUtil.getDistance(event);
				// Skips scaling while the last finger gap is 10 px or less, where a small move
				// would give a huge ratio; a gap going from 200 to 220 px scales by 1.1.
				if (previousDistance > 10f) {
					final float scale = distance / previousDistance;
					queueEvent(new Runnable() {
						public void run() {
							scale(scale);
						}
					});
				}
				previousDistance = distance;
			} else {
				final float dx = event.getX() - previousX;
				final float dy = event.getY() - previousY;
				queueEvent(new Runnable() {
					public void run() {
						rotate(dx, dy);
					}
				});
				previousX = event.getX();
				previousY = event.getY();
			}
			break;
		}
		return true;
	}
}
