/*
 * Extracts a zip stream into a folder one entry at a time. It returns false on cancel, on an entry
 * that resolves outside the folder, or on any IOException. The flag is checked before each entry,
 * so an entry already being written finishes first.
 */
package cn.syvevik.touchshow.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnzipFile {

	/**
	 * Set from another thread to stop between entries.
	 */
	public volatile boolean isCancel;

	// 解压zip到文件夹dir
	public boolean unzip(String zipPath, String dir) {
		ZipInputStream zip = null;
		try {
			zip = new ZipInputStream(new FileInputStream(zipPath));
			// The trailing separator keeps a sibling folder such as dir2 from passing the prefix
			// check for dir.
			String root = new File(dir).getCanonicalPath() + File.separator;
			byte[] buffer = new byte[8192];
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				if (isCancel) {
					return false;
				}
				File file = new File(dir, entry.getName());
				// A name like ../x resolves outside root and ends the whole unzip with false.
				// Entries written earlier stay on disk.
				if (!file.getCanonicalPath().startsWith(root)) {
					return false;
				}
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Parents are made here because an entry's folder may have no entry of its own, or
				// may appear later in the zip.
				file.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(file);
				try {
					int count;
					while ((count = zip.read(buffer)) != -1) {
						out.write(buffer, 0, count);
					}
				} finally {
					out.close();
				}
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
