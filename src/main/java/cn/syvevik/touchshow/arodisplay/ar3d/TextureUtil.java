package cn.syvevik.touchshow.arodisplay.ar3d;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * 纹理上传(GL线程)
 */
class TextureUtil {

	/**
	 * Uploads each bitmap as a texture and returns the texture ids; a null bitmap keeps id 0.
	 */
	static int[] loadTextures(Bitmap[] bitmaps) {
		int[] ids = new int[bitmaps == null ? 0 : bitmaps.length];
		if (ids.length == 0) {
			return ids;
		}
		GLES20.glGenTextures(ids.length, ids, 0);
		for (int i = 0; i < ids.length; i++) {
			if (bitmaps[i] == null) {
				ids[i] = 0;
				continue;
			}
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[i]);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmaps[i], 0);
		}
		return ids;
	}
}
