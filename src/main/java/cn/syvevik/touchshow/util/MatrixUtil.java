package cn.syvevik.touchshow.util;

import android.graphics.Matrix;

public class MatrixUtil {

	/**
	 * The scale of the matrix, whatever its rotation.
	 */
	public static float getScale(Matrix matrix) {
		float[] values = new float[9];
		matrix.getValues(values);
		return (float) Math.hypot(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y]);
	}
}
