/*
 * Builds the path of a "data" entry under the application's cache directory; nothing is created on
 * disk.
 */
package cn.syvevik.touchshow.apputil;

import android.app.Activity;

public class AppFileUtil {
	public static String getImagePath(Activity activity) {
		String imagePath = activity.getApplication().getCacheDir().toString()
				+ "/data";
		return imagePath;
	}

}
