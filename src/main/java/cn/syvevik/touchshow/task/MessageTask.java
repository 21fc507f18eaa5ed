/*
 * Fetches the server message on a background thread, copies it on the main thread into the
 * application's shared MessageInfo, then broadcasts when status is not 0. setApplication and
 * setUpdateUrl must be called before execute.
 */
package cn.syvevik.touchshow.task;

import android.content.Intent;
import android.os.AsyncTask;

import cn.syvevik.touchshow.application.AppApplication;
import cn.syvevik.touchshow.broadcast.ScanBroadcastReceiver;
import cn.syvevik.touchshow.entity.MessageInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

/**
 * 获取服务器提示信息
 * The answer is key=value lines: status, type, title, description, url.
 */
public class MessageTask extends AsyncTask<Void, Void, Properties> {

	private AppApplication application;

	private String updateUrl;

	public void setApplication(AppApplication application) {
		this.application = application;
	}

	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}

	@Override
	protected Properties doInBackground(Void... params) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(updateUrl).openConnection();
			// Any non-200 answer yields null, and onPostExecute then leaves the previous
			// MessageInfo untouched.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			Properties properties = new Properties();
			InputStream in = connection.getInputStream();
			try {
				// Properties also accepts ':' separators, '#' comments and backslash escapes in
				// the answer.
				properties.load(new InputStreamReader(in, "UTF-8"));
			} finally {
				in.close();
			}
			return properties;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(Properties result) {
		if (result == null) {
			return;
		}
		MessageInfo messageInfo = application.getMessageInfo();
		messageInfo.setStatus(toInt(result.getProperty("status")));
		messageInfo.setType(toInt(result.getProperty("type")));
		messageInfo.setTitle(result.getProperty("title"));
		messageInfo.setDescription(result.getProperty("description"));
		messageInfo.setUrl(result.getProperty("url"));
		// Fields are overwritten even when status is 0; only the broadcast depends on it, and its
		// action is ScanBroadcastReceiver's class name.
		if (messageInfo.getStatus() != 0) {
			application.sendBroadcast(new Intent(ScanBroadcastReceiver.class.getName()));
		}
	}

	/**
	 * A missing key gives null and so an exception, which reads as 0 like any non-number; " 2 "
	 * parses as 2.
	 */
	private int toInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
