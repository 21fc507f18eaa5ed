/*
 * Home screen whose onClick routes two buttons. The tutorial button opens IntroduceActivity. The
 * scan button clears application state, then checks connectivity. When online it starts a
 * MessageTask on a lazily created single-thread executor and a ConnectionEngineUrl task, then
 * opens ScanActivity with a custom transition. When offline it shows a toast instead. onDestroy
 * shuts the executor down.
 */
package cn.syvevik.touchshow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import cn.syvevik.touchshow.application.AppApplication;
import cn.syvevik.touchshow.scan.ScanActivity;
import cn.syvevik.touchshow.task.ConnectionEngineUrl;
import cn.syvevik.touchshow.task.MessageTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends Activity {
	// 主页面
	private AppApplication application;
	/**
	 * Created on the first online scan tap and reused, so MessageTasks from repeated taps run one
	 * after another.
	 */
	private ExecutorService executorService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		application = ((AppApplication) getApplication());
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (executorService != null && !executorService.isShutdown()) {
			executorService.shutdown();
			executorService = null;
		}
	}

	public void onClick(View mView) {
		switch (mView.getId()) {
		case R.id.idbtnTutorial:
			Intent intent = new Intent(MainActivity.this,
					IntroduceActivity.class);
			startActivity(intent);
			break;
		case R.id.idbtnScan:
			// Runs before the network check, so state is cleared even when the scan does not
			// start.
			application.clear();
			if(isNetworkConnected()){
				getMessageTask();
				connectionEngineUrl();
				Intent intentScan = new Intent(MainActivity.this, ScanActivity.class);
				startActivity(intentScan);
				overridePendingTransition(R.anim.main_scan_out,R.anim.main_scan_in);
			}
			else{
					Toast.makeText(MainActivity.this,R.string.main_scan_neterror,AppConstants.main_scan_neterror_time).show();
			} 
			break;
		}
	}

	// 获取图像云识别服务器地址
	private void connectionEngineUrl() {
		ConnectionEngineUrl task = new ConnectionEngineUrl();
		String url = "";
		// The isAWS boolean resource selects which of two upload URL strings is passed to the
		// task.
		if (getResources().getBoolean(R.bool.isAWS)) {
			url = getString(R.string.image_upload_url);
		} else {
			url = getString(R.string.image_upload_url_187);
		}
		task.execute(url);
	}

	// 获得更新提示信息
	private void getMessageTask() {
		MessageTask task = new MessageTask();
		task.setApplication(application);
		task.setUpdateUrl(getString(R.string.update_url));
		// Replaced only when onDestroy has nulled it or it was never made.
		if (executorService == null) {
			executorService = Executors.newSingleThreadExecutor();
		}
		task.executeOnExecutor(executorService);
	}
	
	//网络是否可用
			private  boolean isNetworkConnected()
			{
				ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
				// getActiveNetworkInfo gives null when no network is active, so that case counts
				// as disconnected.
				return ((networkInfo !=null) && networkInfo.isConnected());
			}
}
