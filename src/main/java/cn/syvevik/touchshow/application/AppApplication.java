/*
 * Holds process-wide state for the app: a tablet flag computed once at startup, a shared
 * background photo bitmap, an app state code, an orientation flag, a version name and a
 * MessageInfo. Other components reach it through the Application object, as PhotoARO does by
 * casting activity.getApplication().
 */
package cn.syvevik.touchshow.application;

import android.app.Application;
import android.graphics.Bitmap;

import cn.syvevik.touchshow.entity.MessageInfo;
import cn.syvevik.touchshow.util.DeviceUtil;

public class AppApplication extends Application {

	public boolean isTablet;

	public Bitmap backgroundPhotoBitmap;

	private int appState;

	private boolean isPortrait = true;

	private String versionName;

	private MessageInfo messageInfo;

	public int getAppState() {
		return appState;
	}

	public void setAppState(int appState) {
		this.appState = appState;
	}

	public boolean isPortrait() {
		return isPortrait;
	}

	public void setPortrait(boolean isPortrait) {
		this.isPortrait = isPortrait;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public MessageInfo getMessageInfo() {
		return messageInfo;
	}

	public void setMessageInfo(MessageInfo messageInfo) {
		this.messageInfo = messageInfo;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// clear relies on this instance, so it must not run before onCreate, or after
		// setMessageInfo(null).
		messageInfo = new MessageInfo();
		isTablet = DeviceUtil.isTablet(this);
	}

	public void clear() {
		messageInfo.clear();
	}
}
