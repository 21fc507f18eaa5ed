/*
 * Copies the body read from a URL into a file in 8 KB chunks. Success is reported as a boolean
 * instead of an exception: any IOException is printed and yields false.
 */
package cn.syvevik.touchshow.util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadUtil {

	/**
	 * 下载url到文件path，成功返回true
	 */
	public static boolean DownloadFile(String url, String path) {
		HttpURLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			in = connection.getInputStream();
			// The file is opened only after the input stream, so a request that fails on opening
			// creates no file.
			out = new FileOutputStream(path);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// disconnect sits outside the inner try, so it runs even when a close throws.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
