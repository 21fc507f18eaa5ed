/*
 * Each helper reads pointer indexes 0 and 1, so the event must hold at least two pointers.
 */
package cn.syvevik.touchshow.util;

import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Measures between the first two pointers of an event.
 */
public class MotionEventUtil {

	public static float getDistance(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}

	public static float getRotation(MotionEvent event) {
		// This is atan2 of the vector from pointer 1 to pointer 0, in degrees from -180 to 180.
		// Pointer 0 straight right of pointer 1 gives 0; straight below gives 90, because screen y
		// grows downward.
		return (float) Math.toDegrees(Math.atan2(event.getY(0) - event.getY(1), event.getX(0) - event.getX(1)));
	}

	public static PointF getMidPoint(MotionEvent event) {
		return new PointF((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
	}
}
