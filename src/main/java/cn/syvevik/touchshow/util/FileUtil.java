/*
 * Thin wrappers over java.io.File for existence checks, folder creation, deletion and listing. A
 * null path gives false instead of an exception, but createFold and getFilePathList need a
 * non-null path.
 */
package cn.syvevik.touchshow.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {

	public static boolean isExists(String path) {
		return path != null && new File(path).exists();
	}

	public static boolean createFold(String path) {
		// mkdirs returns false when the folder already exists.
		return new File(path).mkdirs();
	}

	public static boolean deleteFile(String path) {
		return path != null && new File(path).delete();
	}

	// 递归删除文件夹
	public static boolean deleteFold(String path) {
		return path != null && delete(new File(path));
	}

	private static boolean delete(File file) {
		// listFiles is null for a plain file or an unreadable folder, so such a file is deleted
		// directly. Children go first because File.delete fails on a non-empty folder.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}

	// 文件夹下的文件和文件夹路径
	public static List<String> getFilePathList(String dir) {
		List<String> paths = new ArrayList<String>();
		File[] files = new File(dir).listFiles();
		if (files != null) {
			for (File file : files) {
				paths.add(file.getAbsolutePath());
			}
		}
		return paths;
	}
}
