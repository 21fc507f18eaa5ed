/*
 * initFromCameraParameters must run first: it chooses cameraResolution, which
 * setDesiredCameraParameters then writes back to the camera, adding auto focus when the camera
 * supports it.
 */
package cn.syvevik.touchshow.decode;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;

import cn.syvevik.touchshow.util.DeviceUtil;

import java.util.List;

/**
 * 相机参数配置
 * Picks the supported preview size that best fits the screen.
 */
public class CameraConfigurationManager {

	private Context context;

	public Point cameraResolution;

	public CameraConfigurationManager(Context context) {
		this.context = context;
	}

	public void initFromCameraParameters(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		Point screen = DeviceUtil.getScreenSize(context);
		// Preview sizes are given in landscape, so the screen is compared the same way.
		int screenLong = Math.max(screen.x, screen.y);
		int screenShort = Math.min(screen.x, screen.y);
		float screenRatio = (float) screenLong / screenShort;

		// The current preview size stays chosen only when the camera lists no supported sizes.
		Camera.Size best = parameters.getPreviewSize();
		float bestRatioDiff = Float.MAX_VALUE;
		int bestAreaDiff = Integer.MAX_VALUE;
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		if (sizes != null) {
			for (Camera.Size size : sizes) {
				float ratioDiff = Math.abs((float) Math.max(size.width, size.height)
						/ Math.min(size.width, size.height) - screenRatio);
				int areaDiff = Math.abs(size.width * size.height - screenLong * screenShort);
				// Aspect ratio decides first; ratios within 0.01 of the best count as equal and
				// the closer area breaks the tie. For a 1920x1080 screen, 1280x720 and 1920x1080
				// both match exactly and 1920x1080 wins with area difference 0, while 640x480
				// (ratio 1.333) loses.
				if (ratioDiff < bestRatioDiff - 0.01f
						|| (Math.abs(ratioDiff - bestRatioDiff) <= 0.01f && areaDiff < bestAreaDiff)) {
					best = size;
					bestRatioDiff = ratioDiff;
					bestAreaDiff = areaDiff;
				}
			}
		}
		cameraResolution = new Point(best.width, best.height);
	}

	public void setDesiredCameraParameters(Camera camera) {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
		List<String> focusModes = parameters.getSupportedFocusModes();
		if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		}
		camera.setParameters(parameters);
	}
}
