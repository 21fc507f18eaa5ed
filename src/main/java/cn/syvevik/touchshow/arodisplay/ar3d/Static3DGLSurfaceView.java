/*
 * Shows a static model drawn by ObjLoader: showStatic3DModel decodes its textures for the
 * renderer, gestures reach ObjLoader on the GL thread, and close tears the model down there before
 * asking the scan screen to remove its views.
 */
package cn.syvevik.touchshow.arodisplay.ar3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import cn.syvevik.touchshow.jni.three.ObjLoader;
import cn.syvevik.touchshow.scan.handler.ScanHandler;

import java.io.File;

/**
 * 静态三维显示
 */
public class Static3DGLSurfaceView extends Model3DGLSurfaceView {

	public Static3DRenderer static3DRenderer;

	public Static3DGLSurfaceView(Context context) {
		this(context, null);
	}

	public Static3DGLSurfaceView(Context context, AttributeSet attrs) {
		this(context, attrs, new Static3DRenderer());
	}

	private Static3DGLSurfaceView(Context context, AttributeSet attrs, Static3DRenderer renderer) {
		super(context, attrs, renderer);
		static3DRenderer = renderer;
	}

	/**
	 * Decodes the map_Kd textures found in the unzipped folder; the renderer uploads them.
	 */
	public void showStatic3DModel(String unzipFoldPath, String[] mapKdPaths) {
		Bitmap[] bitmaps = new Bitmap[mapKdPaths == null ? 0 : mapKdPaths.length];
		for (int i = 0; i < bitmaps.length; i++) {
			String path = mapKdPaths[i];
			// Keeps only the file name after the last '/' or '\', so "maps\wood.jpg" is looked up
			// as unzipFoldPath/wood.jpg.
			String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
			bitmaps[i] = BitmapFactory.decodeFile(unzipFoldPath + File.separator + name);
			// On the first texture that fails to decode, the error dialog is requested and the
			// renderer's textures are left as they were.
			if (bitmaps[i] == null) {
				static3DRenderer.scanHandler.sendEmptyMessage(ScanHandler.SHOW_PARSING_ERROR_DIALOG);
				return;
			}
		}
		static3DRenderer.textures = bitmaps;
	}

	public void close() {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				ObjLoader.deinit();
				static3DRenderer.scanHandler.sendEmptyMessage(ScanHandler.REMOVE_ALL_VIEWS);
			}
		});
	}

	@Override
	void rotate(float dx, float dy) {
		ObjLoader.rotate(dx, dy);
	}

	@Override
	void scale(float scale) {
		ObjLoader.scale(scale);
	}
}
