package cn.syvevik.touchshow.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.syvevik.touchshow.scan.ScanActivity;

/**
 * Receives the broadcast that MessageTask sends when the server has a message, so an open scan
 * screen shows it.
 */
public class ScanBroadcastReceiver extends BroadcastReceiver {

	private ScanActivity activity;

	public void setActivity(ScanActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (activity != null) {
			activity.showServerMaintenanceMessageDialog();
		}
	}
}
