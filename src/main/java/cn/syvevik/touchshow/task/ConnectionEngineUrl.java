/*
 * Opens the URL given as the first execute argument on a background thread, reads the whole
 * response and discards it; failures are only logged.
 */
package cn.syvevik.touchshow.task;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 连接图像云识别服务器
 * Connects to the recognition URL and reads its answer; nothing is handed back.
 */
public class ConnectionEngineUrl extends AsyncTask<String, Void, Void> {

	@Override
	protected Void doInBackground(String... params) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(params[0]).openConnection();
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[1024];
			// Drains the body in 1 KB reads until the end of the stream.
			while (in.read(buffer) != -1) {
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}
}
