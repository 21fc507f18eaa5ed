/*
 * Watches connectivity broadcasts and shows a long toast with the scan network-error text when
 * there is no active network or it is not available; other actions are ignored.
 */
package cn.syvevik.touchshow.scan.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import cn.syvevik.touchshow.R;
import cn.syvevik.touchshow.scan.ScanActivity;
import cn.syvevik.touchshow.util.StringUtil;

public class ScreenReceiver extends BroadcastReceiver {
	private boolean isScreenOff;
	private ScanActivity activity;
	
	/**
	 * Must be called before a connectivity broadcast arrives, since onReceive reads services,
	 * strings and the toast context from this activity.
	 */
	public void setActivity(ScanActivity activity) {
		this.activity = activity;
	}
	
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (StringUtil.isEquals(action, ConnectivityManager.CONNECTIVITY_ACTION)) {
			ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager.getActiveNetworkInfo();
			if (info == null || !info.isAvailable()) {
				Toast.makeText(activity, activity.getString(R.string.main_scan_neterror), Toast.LENGTH_LONG).show();
			}
		}
	}
}
