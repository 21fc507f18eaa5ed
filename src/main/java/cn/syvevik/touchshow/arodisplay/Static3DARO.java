/*
 * Shows a static 3D model in a GL surface view inflated into the overlay root. initAro inflates
 * the view and hands the scan handler to its renderer; showAro dismisses the loading dialog,
 * reveals the views and loads the model; closeARO closes the GL view.
 */
package cn.syvevik.touchshow.arodisplay;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import cn.syvevik.touchshow.R;
import cn.syvevik.touchshow.arodisplay.ar3d.Static3DGLSurfaceView;
import cn.syvevik.touchshow.scan.AROInterface;
import cn.syvevik.touchshow.scan.ScanActivity;
import cn.syvevik.touchshow.scan.handler.ScanHandler;

public class Static3DARO implements AROInterface {

	private ScanActivity activity;
	private Static3DGLSurfaceView glSurfaceView;
	private RelativeLayout aroRoot;
	private ScanHandler scanHandler;
	private ImageButton closeAROBtn;
	private ProgressDialog progressDialog;

	/**
	 * Folder and file list that the model is loaded from; showAro uses these and ignores its own
	 * path argument.
	 */
	private String unzipFoldPath;
	private String[] filePaths;

	public Static3DARO(ScanActivity activity, ProgressDialog progressDialog, RelativeLayout aroRoot,
			ImageButton closeAROBtn, String unzipFoldPath,String[] filePaths, ScanHandler scanHandler) {
		this.activity = activity;
		this.aroRoot = aroRoot;
		this.progressDialog = progressDialog;
		this.closeAROBtn = closeAROBtn;
		this.unzipFoldPath = unzipFoldPath;
		this.filePaths = filePaths;
		this.scanHandler = scanHandler;
	}

	@Override
	public void initAro() {
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.static_3d, aroRoot);
		glSurfaceView = (Static3DGLSurfaceView) view
				.findViewById(R.id.static_3d_glsurfaceview);
		// The renderer must have the handler before showAro loads a model, so initAro has to run
		// first.
		glSurfaceView.static3DRenderer.scanHandler = scanHandler;
	}

	@Override
	public void showAro(String path, SurfaceView surfaceview) {
		progressDialog.dismiss();
		glSurfaceView.setVisibility(View.VISIBLE);
		aroRoot.setVisibility(View.VISIBLE);
		closeAROBtn.setVisibility(View.VISIBLE);
		glSurfaceView.showStatic3DModel(unzipFoldPath,filePaths);

	}

	@Override
	public void closeARO() {
		Log.d("aro_debug", "closeARO");
		// Only the GL view is closed; the root and close button keep their current visibility.
		glSurfaceView.close();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}

	@Override
	public void onTakePhotoFinished() {

	}
	
	

}
