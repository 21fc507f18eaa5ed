/*
 * Shows a 3D model overlay on the scan screen through the AROInterface lifecycle. initAro inflates
 * the dynamic_3d layout into aroRoot and finds the GL view. showAro reveals the overlay and hands
 * that view the bitmaps given at construction. closeARO empties aroRoot and calls
 * DaeLoader.deinit. initAro must run before showAro, since glSurfaceView stays null until then.
 */
package cn.syvevik.touchshow.arodisplay;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import cn.syvevik.touchshow.R;
import cn.syvevik.touchshow.arodisplay.ar3d.Dynamic3DGLSurfaceView;
import cn.syvevik.touchshow.jni.three.DaeLoader;
import cn.syvevik.touchshow.scan.AROInterface;
import cn.syvevik.touchshow.scan.ScanActivity;

public class Dynamic3DARO implements AROInterface {

	private ScanActivity activity;

	private RelativeLayout aroRoot;
	private ImageButton closeAROBtn;
	private ProgressDialog progressDialog;
	private Dynamic3DGLSurfaceView glSurfaceView;
	private Bitmap[] bitmaps;

	public Dynamic3DARO(ScanActivity activity, ProgressDialog progressDialog,
			RelativeLayout aroRoot, ImageButton closeAROBtn, Bitmap[] bitmaps) {
		this.activity = activity;
		this.aroRoot = aroRoot;
		this.progressDialog = progressDialog;
		this.closeAROBtn = closeAROBtn;
		this.bitmaps = bitmaps;
	}

	@Override
	public void initAro() {
		View view = LayoutInflater.from(activity).inflate(R.layout.dynamic_3d,
				aroRoot);
		glSurfaceView = (Dynamic3DGLSurfaceView) view
				.findViewById(R.id.dynamic_3d_glsurfaceview);
	}

	@Override
	public void showAro(String path, SurfaceView surfaceview) {
		// The path and surface view arguments are unused: the model comes only from the
		// constructor's bitmaps, and the progress dialog is dismissed at once.
		progressDialog.dismiss();
		glSurfaceView.setVisibility(View.VISIBLE);
		aroRoot.setVisibility(View.VISIBLE);
		closeAROBtn.setVisibility(View.VISIBLE);
		glSurfaceView.showStatic3DModel(bitmaps);
	}

	@Override
	public void closeARO() {
		aroRoot.removeAllViews();
		DaeLoader.deinit();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

	}

	@Override
	public void onTakePhotoFinished() {

	}

}
