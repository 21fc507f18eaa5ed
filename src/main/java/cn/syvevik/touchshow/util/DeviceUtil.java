/*
 * Static helpers that read screen facts from a Context's resources or an Activity's display:
 * tablet flag, orientation, pixel size, density and rotation in degrees. A last helper paints a
 * view into a new bitmap. Each call reads the resources afresh, so the results follow the current
 * configuration.
 */
package cn.syvevik.touchshow.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;

import cn.syvevik.touchshow.R;

public class DeviceUtil {

	public static boolean isTablet(Context context) {
		// The flag is a boolean resource, so its value follows whichever resource qualifiers match
		// the device.
		return context.getResources().getBoolean(R.bool.isTablet);
	}

	public static boolean isPortrait(Context context) {
		// Any orientation other than landscape counts as portrait, ORIENTATION_UNDEFINED included.
		return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
	}

	// 屏幕宽高(像素)
	public static Point getScreenSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}

	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	// 屏幕旋转角度
	public static int getDeviceOrientation(Activity activity) {
		switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
		case Surface.ROTATION_90:
			return 90;
		case Surface.ROTATION_180:
			return 180;
		case Surface.ROTATION_270:
			return 270;
		default:
			// ROTATION_0 and any unexpected value both map to 0 degrees.
			return 0;
		}
	}

	// 截取view当前的画面
	public static Bitmap captureScreen(View view) {
		// The bitmap takes the view's laid-out size. A view not yet laid out has a width or height
		// of 0, and createBitmap throws for that.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
