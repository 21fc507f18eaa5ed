/*
 * Forwards each GL lifecycle callback to DaeLoader and, when the surface is created, uploads the
 * textures and hands their ids to DaeLoader.load.
 */
package cn.syvevik.touchshow.arodisplay.ar3d;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

import cn.syvevik.touchshow.jni.three.DaeLoader;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 动态三维渲染器: draws the animated model that DaeLoader holds.
 */
public class Dynamic3DRenderer implements GLSurfaceView.Renderer {

	/**
	 * Written on the UI thread and read on the GL thread; volatile so the GL thread sees the
	 * latest array.
	 */
	volatile Bitmap[] textures;

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		DaeLoader.onSurfaceCreated();
		DaeLoader.load(TextureUtil.loadTextures(textures));
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		DaeLoader.onSurfaceChanged(width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		DaeLoader.render();
	}
}
