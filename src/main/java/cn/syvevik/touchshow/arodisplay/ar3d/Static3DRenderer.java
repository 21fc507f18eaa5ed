package cn.syvevik.touchshow.arodisplay.ar3d;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import cn.syvevik.touchshow.jni.three.ObjLoader;
import cn.syvevik.touchshow.scan.handler.ScanHandler;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 静态三维渲染器: draws the model that ObjLoader holds, with the map_Kd textures.
 */
public class Static3DRenderer implements GLSurfaceView.Renderer {

	public ScanHandler scanHandler;

	volatile Bitmap[] textures;

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		ObjLoader.onSurfaceCreated();
		ObjLoader.loadMapKdTextures(TextureUtil.loadTextures(textures));
		// the model is on screen from here on
		scanHandler.sendEmptyMessage(ScanHandler.LOADBAR_GONE);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		ObjLoader.onSurfaceChanged(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		ObjLoader.render();
	}
}
