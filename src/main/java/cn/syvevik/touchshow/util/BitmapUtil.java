/*
 * Bitmap helpers for camera frames: NV21 conversion, rotation, mirroring, fitting and freeing; the
 * transforms other than the NV21 conversion return null for a null input.
 */
package cn.syvevik.touchshow.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapUtil {

	/**
	 * NV21 preview frame to an ARGB bitmap, converted in Java.
	 */
	public static Bitmap convertYuvToBitmap(byte[] nv21, int width, int height) {
		int frameSize = width * height;
		int[] pixels = new int[frameSize];
		for (int y = 0; y < height; y++) {
			// NV21 stores a full Y plane, then interleaved V,U pairs shared by each 2x2 block, so
			// pixel (x, y) reads the pair in row y/2 at even column x & ~1.
			int uvRow = frameSize + (y >> 1) * width;
			for (int x = 0; x < width; x++) {
				int lum = (nv21[y * width + x] & 0xff) - 16;
				if (lum < 0) {
					lum = 0;
				}
				int uvIndex = uvRow + (x & ~1);
				int v = (nv21[uvIndex] & 0xff) - 128;
				int u = (nv21[uvIndex + 1] & 0xff) - 128;
				// BT.601 coefficients in fixed point scaled by 1024, e.g. 1.164 becomes 1192;
				// clamping to 262143 (18 bits) and the shifts below leave the top 8 bits of each
				// channel in place.
				int y1192 = 1192 * lum;
				int r = clamp(y1192 + 1634 * v);
				int g = clamp(y1192 - 833 * v - 400 * u);
				int b = clamp(y1192 + 2066 * u);
				pixels[y * width + x] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}

	private static int clamp(int value) {
		return value < 0 ? 0 : (value > 262143 ? 262143 : value);
	}

	/**
	 * Always a new bitmap, so the caller may free the source.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
		if (bitmap == null) {
			return null;
		}
		// Multiples of 360, including 0 and -360, only copy.
		if (degree % 360 == 0) {
			return bitmap.copy(Bitmap.Config.ARGB_8888, false);
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	// 左右镜像(前置摄像头)
	public static Bitmap convertBmp(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		matrix.postScale(-1, 1);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	public static void free(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/**
	 * Fits the bitmap inside width x height, keeping its aspect.
	 */
	public static Bitmap scaleBitmapByRect(Bitmap bitmap, int width, int height) {
		if (bitmap == null) {
			return null;
		}
		// The smaller ratio fits both sides; a 400x200 bitmap in 100x100 scales by 0.25 to 100x50,
		// and each side stays at least 1 px.
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		int scaledWidth = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int scaledHeight = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
	}
}
