/*
 * Builds the app's folder path from the external storage root joined with AppConstants.APP_NAME.
 * No folder is created.
 */
package cn.syvevik.touchshow.util;

import android.os.Environment;

import cn.syvevik.touchshow.AppConstants;

import java.io.File;

public class StorageUtil {

	// 应用在外部存储上的根目录
	public static String getRootDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + AppConstants.APP_NAME;
	}
}
