/*
 * Shows an animated model that DaeLoader draws; drag and pinch gestures from the base view reach
 * DaeLoader as rotate and scale calls on the GL thread.
 */
package cn.syvevik.touchshow.arodisplay.ar3d;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import cn.syvevik.touchshow.jni.three.DaeLoader;

/**
 * 动态三维显示
 */
public class Dynamic3DGLSurfaceView extends Model3DGLSurfaceView {

	public Dynamic3DRenderer dynamic3DRenderer;

	public Dynamic3DGLSurfaceView(Context context) {
		this(context, null);
	}

	public Dynamic3DGLSurfaceView(Context context, AttributeSet attrs) {
		this(context, attrs, new Dynamic3DRenderer());
	}

	private Dynamic3DGLSurfaceView(Context context, AttributeSet attrs, Dynamic3DRenderer renderer) {
		super(context, attrs, renderer);
		dynamic3DRenderer = renderer;
	}

	/**
	 * The textures that LoadDynamic3DTask decoded; the renderer uploads them.
	 */
	public void showStatic3DModel(Bitmap[] bitmaps) {
		// Dynamic3DRenderer reads this only in onSurfaceCreated, so bitmaps set after the surface
		// exists are not uploaded.
		dynamic3DRenderer.textures = bitmaps;
	}

	@Override
	void rotate(float dx, float dy) {
		DaeLoader.rotate(dx, dy);
	}

	@Override
	void scale(float scale) {
		DaeLoader.scale(scale);
	}
}
