/*
 * Runs an Android camera preview and, on request, takes a single preview frame and tries to read
 * an http or https link from it with ZXing. When no such link is found and ZXing reported no
 * possible barcode point, the frame is cropped, rotated, made grey and saved, and native code
 * decides whether to send nothing, the picture or feature points to imageUploadURL as multipart
 * form data; an http or https reply goes to the ARInterface. The single shared instance must get
 * setParams, the layout and callbacks before onStart; startCapture registers the surface callback,
 * so the back camera opens in surfaceCreated. Frames reach a DecodeTask only while the
 * isStartDecodeTask flag is set. takePhoto autofocuses when the focus mode is auto, then shoots
 * and hands a rotated bitmap to the application object and the listener.
 */
package cn.syvevik.touchshow.decode;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import cn.syvevik.touchshow.application.AppApplication;
import cn.syvevik.touchshow.apputil.AppFileUtil;
import cn.syvevik.touchshow.util.BitmapUtil;
import cn.syvevik.touchshow.util.DeviceUtil;
import cn.syvevik.touchshow.util.StringUtil;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.EnumMap;
import java.util.Map;

public class ARCore implements ResultPointCallback, SurfaceHolder.Callback {

	/**
	 * Open camera, or null before startCamera, after stopCamera, or when setPreviewDisplay failed.
	 */
	public Camera camera;
	private ARInterface uiInterface;

	private CameraConfigurationManager configManager;

	public interface ARCoreEventListner{
		void onTakePhotoFinished();
	}
	
	private ARCoreEventListner arCoreEventListner;
	/**
	 * Lazily created shared instance returned by getARCoreInstance.
	 */
	private static ARCore arCore = null;
	private SurfaceHolder surfaceHolder;
	private String accessKey;
	private Activity activity;
	
	private int currentCameraId;
	private int displayOrientation;
	
	/**
	 * Set by decodeQRCode to tell onPostExecute whether the link came from the server reply (true)
	 * or from a barcode (false).
	 */
	private boolean isDecodeImage;
	/**
	 * Set to true by stopScanning, stopCapture and DecodeTask.onCancelled; a DecodeTask checks it
	 * before decoding, and onPostExecute re-arms decoding only while it is false.
	 */
	public boolean isStopScanning;
	private DecodeTask decodeTask ;
	public String imageUploadURL;
	/**
	 * One-shot request: the next preview frame clears it and starts a DecodeTask.
	 */
	private boolean isStartDecodeTask;
	/**
	 * Guards takePhoto against overlapping shots and makes a finished autofocus go on to
	 * takePicture; cleared after the JPEG callback and in onStop.
	 */
	private boolean isTakingPhoto;
	private boolean isOnPause;
	private RelativeLayout mCameraLayout;
	
	private Camera.Size previewSize;
	/**
	 * Counts autofocus callbacks; failures retry until it reaches 5, and it is reset only after a
	 * picture is taken.
	 */
	private int cameraAutoFocusTimes;
	private boolean isAutoFocusing;
	private String focusMode;
	private Context appContext;
	
	/**
	 * Cleared before each decode and set by foundPossibleResultPoint; when true the frame is not
	 * uploaded.
	 */
	private boolean isQRCode = false;
	/**
	 * Side length in pixels of the square that scaleLargeBitmap scales large crops down to.
	 */
	private final int MAX_PIC_SIZE = 260;
	/**
	 * Milliseconds, applied separately to the connect and the read timeout of every upload.
	 */
	private final int UPLOAD_TIMEOUT = 15000;
	/**
	 * Replies from NativeJNI.getFeaturePoints that uploadData treats as "send nothing" and "send
	 * the JPEG" respectively.
	 */
	private final String UPLOAD_NONE = "none" ;
	private final String UPLOAD_PICTURE = "picture" ;
	
	private SurfaceView surfaceView;
	/**
	 * Camera ids found by setCameraIds; -1 means no camera of that facing.
	 */
	private int frontCameraId = -1;
	private int backCameraId = -1;
	/**
	 * Incremented by uploadPicture and uploadFeaturePoints; its parity picks the argument
	 * uploadData passes to NativeJNI.getFeaturePoints.
	 */
	private int uploadCounts;
	/**
	 * Reused for every rotation in uploadData and reset before each use.
	 */
	private Matrix bitMtarix;
	private MultiFormatReader multiFormatReader;
	public PreviewCallback previewCallback;

	/**
	 * Crop rectangle in frame pixels, written by calcCutXY or calcCutXYDecode and read right after
	 * by the caller.
	 */
	private int intCutSrcX;  
	private int intCutSrcY;
	private int intCutWidth; 
	private int intCutHeight;
	
	/**
	 * All callers share this one instance, so its camera, flags and crop fields are common state.
	 */
	public static ARCore getARCoreInstance(){
		if(arCore == null){
			arCore = new ARCore();
		}
		return arCore;
	}
	
	private ARCore(){
		// Camera ids are looked up once here, so the front and back ids stay fixed for the life of
		// the instance.
		setCameraIds();
		multiFormatReader = new MultiFormatReader();
		// set call back, for not found likely qrcode 
		previewCallback = new PreviewCallback();
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(
				DecodeHintType.class);
		// Registers this object as ZXing's result point callback, so foundPossibleResultPoint runs
		// while decodeWithState searches a frame.
		hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, this);
		multiFormatReader.setHints(hints);
		bitMtarix = new Matrix();
	}
	
	public void setArCoreEventListner(ARCoreEventListner arCoreEventListner) {
		this.arCoreEventListner = arCoreEventListner;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}
	
	public void setmCameraLayout(RelativeLayout mCameraLayout) {
		this.mCameraLayout = mCameraLayout;
	}
	
	/**
	 * Must run before startCapture or any camera start, because those use surfaceHolder and
	 * configManager set here.
	 */
	public void setParams(Context context ,Activity activity,SurfaceView sView){
		this.activity = activity;
		this.appContext = context;
		surfaceView = sView; 
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		configManager = new CameraConfigurationManager(appContext);
	}
	
	public void setCallBack(ARInterface callBack){
		uiInterface = callBack;
	}
	
	/**
	 * Autofocus starts only when a camera is open and no focus is already running.
	 */
	public void startScanning(){
		cameraAutoFocus();
		isStopScanning = false;
	}

	/**
	 * Toggles between the two ids from setCameraIds; an id matching neither stays unchanged, and
	 * the camera on the resulting id is reopened through startCamera.
	 */
	public int switchCamera(){
		if (currentCameraId == frontCameraId) {
			currentCameraId = backCameraId;
		}else if (currentCameraId == backCameraId) {
			currentCameraId = frontCameraId;
		}
		startCamera(currentCameraId);
		return currentCameraId;
	}
	
	public void stopScanning(){
		isStopScanning = true;
	}

	public void startCapture(){
		isStopScanning = false;
		surfaceHolder.setSizeFromLayout();
		surfaceHolder.addCallback(this);
	}

	/**
	 * onCancelled is called directly to set isStopScanning at once, and cancel(true) makes the
	 * pending onPostExecute skip its result through isCancelled.
	 */
	public void stopCapture(){
		isStopScanning = true;
		if (decodeTask != null) {
			decodeTask.onCancelled();
			decodeTask.cancel(true);
			decodeTask = null;
		}
	}
	
	/**
	 * Combines the sensor mounting angle with the device angle. Back camera with sensor 90 and
	 * device 0 gives (90 - 0 + 360) % 360 = 90; front camera with sensor 270 and device 90 gives
	 * (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0, the reversed form used for the mirrored
	 * front camera.
	 */
	public void setDisplayOrientation() {		

		CameraInfo info =
				new CameraInfo();
		Camera.getCameraInfo(currentCameraId, info);
		int rotation = info.orientation;
		
		int degree = DeviceUtil.getDeviceOrientation(activity);

		if(currentCameraId == frontCameraId){
			displayOrientation = (rotation + degree) % 360;
			displayOrientation = (360 - displayOrientation) % 360;
		}else{
			displayOrientation = (rotation - degree + 360) % 360;
		}
		
		// Only the computed value is kept when no camera is open; takePicture reads
		// displayOrientation later.
		if (camera != null) {
			camera.setDisplayOrientation(displayOrientation);
		}
	}
	
	private void startCamera(int cameraId) {
		// Releases any camera already open, since a second open of a held camera would fail.
		stopCamera();
		camera = Camera.open(cameraId);
		if (camera != null) {
			try {
				
				camera.setPreviewDisplay(surfaceHolder);
			} catch (IOException e) {
				// On failure the camera is released and left null, so callers such as startPreview
				// and takePicture need a successful start first.
				camera.release();
				camera = null;
				e.printStackTrace();
				return;
			}
			// stopCamera sets previewCallback to null, so it is rebuilt on every restart.
			if (previewCallback == null) {
				previewCallback = new PreviewCallback();
			}
			camera.setPreviewCallback(previewCallback);//将每一帧交由previewCallback来处理
			
			setDisplayOrientation();
			
			configManager.initFromCameraParameters(camera);
			configManager.setDesiredCameraParameters(camera);
			setCameraLayoutSize();
				
			// Preview size and focus mode are read after configManager has applied its parameters,
			// so decode cropping and takePhoto see the configured values.
			Parameters parameters = camera.getParameters();
			previewSize = parameters.getPreviewSize();
			focusMode = parameters.getFocusMode();
			
			camera.startPreview();
		}
	}

	public void startBackCamera(){
		currentCameraId = backCameraId;
		startCamera(backCameraId);
	}

	/**
	 * Assumes a camera is open.
	 */
	public void startPreview(){
		camera.startPreview();
	}
	
	public void stopCamera() {
		if (camera != null) {
			// Removing the surface callback stops a later surfaceCreated from reopening the camera
			// until startCapture adds it again.
			surfaceHolder.removeCallback(this);
			// The preview callback is cleared before stopping and releasing, so no frame reaches
			// the callback for a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
			previewCallback = null;
		}
	}
	
	@Override
	public void foundPossibleResultPoint(ResultPoint point) {
		isQRCode = true;
	}

	/**
	 * Decoding runs on the next preview frame, not at once.
	 */
	public void startDecodeTask() {
		isStartDecodeTask = true;
	}
	
	public void stopDecodeTask() {
		isStartDecodeTask = false;
	}
	
	private class PreviewCallback implements Camera.PreviewCallback {
		
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// Clearing the flag first makes each request start exactly one task, even though
			// frames keep arriving.
			if (isStartDecodeTask) {
				isStartDecodeTask = false;
				isQRCode = false;
				// The frame array is handed to the task as received, without a copy.
				decodeTask = new DecodeTask(data);
				decodeTask.execute();
			}
		}

	}

	/**
	 * Maps display rotation to the angle applied to the cropped frame: ROTATION_0 gives 90,
	 * ROTATION_90 gives 0 (no rotation in uploadData), ROTATION_180 gives 270, ROTATION_270 gives
	 * 180.
	 */
	private float getRotateDegree() {
		Display display = activity.getWindowManager().getDefaultDisplay();
		int orientation = display.getRotation();
		float RotateDegree = 0;
		switch (orientation) {
		case Surface.ROTATION_0:
			RotateDegree = 90f;
			break;
		case Surface.ROTATION_90:
			RotateDegree = 0f;
			break;
		case Surface.ROTATION_180:
			RotateDegree = 270f;
			break;
		case Surface.ROTATION_270:
			RotateDegree = 180f;
			break;
		}
		return RotateDegree;
	}

	/**
	 * Scales only when both sides exceed 260, to a 260 by 260 square without filtering; a 384 by
	 * 384 crop becomes 260 by 260, while 200 by 400 is returned as is.
	 */
	private Bitmap scaleLargeBitmap(Bitmap bitmap) {
		int bitWidth = bitmap.getWidth();
		int bitHeigt = bitmap.getHeight();
		
		if (bitWidth > MAX_PIC_SIZE && bitHeigt > MAX_PIC_SIZE) {
			Bitmap pic = Bitmap.createScaledBitmap(bitmap, MAX_PIC_SIZE, MAX_PIC_SIZE, false);
			return pic;
		}
		return bitmap;
	}
	
	/**
	 * Draws the input through a zero-saturation colour matrix into a new RGB_565 bitmap of the
	 * same size; the input bitmap is not changed.
	 */
	public static Bitmap toGrayscale(Bitmap bmpOriginal) {
		int height = bmpOriginal.getHeight();
		int width = bmpOriginal.getWidth();
		Bitmap bmpGrayscale = Bitmap.createBitmap(width, height,Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(bmpGrayscale);
		Paint paint = new Paint();
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(cm);
		paint.setColorFilter(colorFilter);
		canvas.drawBitmap(bmpOriginal, 0, 0, paint);
		return bmpGrayscale;
	}

	/**
	 * Sends three parts, the JPEG as file field "pic", "device" set to "android" and the access
	 * key, closed by the boundary with trailing hyphens. Returns null for a malformed URL, an
	 * empty string after an IOException, and otherwise the reply read one byte per char.
	 */
	private String uploadPicture(final byte[] pictureBuffer) {
		uploadCounts += 1;
		String boundary = "--AaB03x";
		final String end = "\r\n";
		final String twoHyphens = "--";
		final String newName = "image.jpg";
		String picResult = "";
		URL url = null;
		try {
			url = new URL(imageUploadURL);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if (url == null) {
			return null;
		}

		HttpURLConnection connection = null;
		InputStream in = null;
		DataOutputStream dos = null;
		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(UPLOAD_TIMEOUT);
			connection.setReadTimeout(UPLOAD_TIMEOUT);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Charset", "UTF-8");

			connection.setRequestProperty("Content-Type","multipart/form-data;" + "boundary=" + boundary);
			dos = new DataOutputStream(connection.getOutputStream());

			dos.writeBytes(twoHyphens + boundary + end);
			dos.writeBytes("Content-Disposition: form-data;" + "name=\"pic\";"
					+ "filename=\"" + newName + "\"" + end);
			dos.writeBytes(end);

			dos.write(pictureBuffer, 0, pictureBuffer.length);
			dos.writeBytes(end);

			dos.writeBytes(twoHyphens + boundary + end);
			dos.writeBytes("Content-Disposition: form-data; name=\"device\""
					+ end);
			dos.writeBytes(end);
			dos.writeBytes("android" + end);

			dos.writeBytes(twoHyphens + boundary + end);
			dos.writeBytes("Content-Disposition: form-data; name=\"accessKey\""
					+ end);
			dos.writeBytes(end);
			dos.writeBytes(accessKey + end);

			dos.writeBytes(twoHyphens + boundary + twoHyphens + end);
			dos.flush();

			in = connection.getInputStream();
			StringBuffer buffer = new StringBuffer();

			int c;
			while ((c = in.read()) != -1) {
				buffer.append((char) c);
			}

			picResult = buffer.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			try {
				if (dos != null) {
					dos.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return picResult;
	}
	
	/**
	 * Same request layout as uploadPicture but with file name points.zip and device "zip", and
	 * without touching uploadCounts.
	 */
	private String uploadCompressedFeaturePoints(final byte[] pictureBuffer){
			
		String boundary = "--AaB03x";
		final String end = "\r\n";
		final String twoHyphens = "--";
		final String newName = "points.zip";
		String picResult = "";
		URL url = null;
		try {
			url = new URL(imageUploadURL);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if (url == null) {
			return null;
		}

		HttpURLConnection connection = null;
		DataOutputStream dos = null;
		InputStream in = null;

		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(UPLOAD_TIMEOUT);
			connection.setReadTimeout(UPLOAD_TIMEOUT);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Charset", "UTF-8");

			connection.setRequestProperty("Content-Type","multipart/form-data;" + "boundary=" + boundary);
			dos = new DataOutputStream(connection.getOutputStream());

			dos.writeBytes(twoHyphens + boundary + end);
			dos.writeBytes("Content-Disposition: form-data;" + "name=\"pic\";"
					+ "filename=\"" + newName + "\"" + end);
			dos.writeBytes(end);

			dos.write(pictureBuffer, 0, pictureBuffer.length);
			dos.writeBytes(end);

			dos.writeBytes(twoHyphens + boundary + end);
			dos.writeBytes("Content-Disposition: form-data; name=\"device\""
					+ end);
			dos.writeBytes(end);
			dos.writeBytes("zip" + end);

			dos.writeBytes(twoHyphens + boundary + end);
			dos.writeBytes("Content-Disposition: form-data; name=\"accessKey\""
					+ end);
			dos.writeBytes(end);
			dos.writeBytes(accessKey + end);

			dos.writeBytes(twoHyphens + boundary + twoHyphens + end);
			dos.flush();

			in = connection.getInputStream();
			StringBuffer buffer = new StringBuffer();

			int c;
			while ((c = in.read()) != -1) {
				buffer.append((char) c);
			}

			picResult = buffer.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			try {
				if (dos != null) {
					dos.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return picResult;
	}
	
	/**
	 * Sends the feature point string as text field "str" with device "points"; returns null, an
	 * empty string or the reply in the same way as uploadPicture.
	 */
	private String uploadFeaturePoints(String singleFeaturePoints) {
		uploadCounts += 1;
		String boundary = "--AaB03x";
		final String end = "\r\n";
		final String twoHyphens = "--";
		String picResult = "";
		URL url = null;
		try {
			url = new URL(imageUploadURL);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if (url == null) {
			return null;
		}

		HttpURLConnection connection = null;
		DataOutputStream dos = null;
		InputStream in = null;

		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(UPLOAD_TIMEOUT);
			connection.setReadTimeout(UPLOAD_TIMEOUT);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Charset", "UTF-8");

			connection.setRequestProperty("Content-Type","multipart/form-data;" + "boundary=" + boundary);
			dos = new DataOutputStream(connection.getOutputStream());

			dos.writeBytes(twoHyphens + boundary + end);
			dos.writeBytes("Content-Disposition: form-data; name=\"str\"" + end);
			dos.writeBytes(end);
			dos.writeBytes(singleFeaturePoints + end);

			dos.writeBytes(twoHyphens + boundary + end);
			dos.writeBytes("Content-Disposition: form-data; name=\"device\""+ end);
			dos.writeBytes(end);
			dos.writeBytes("points" + end);

			dos.writeBytes(twoHyphens + boundary + end);
			dos.writeBytes("Content-Disposition: form-data; name=\"accessKey\""+ end);
			dos.writeBytes(end);
			dos.writeBytes(accessKey + end);

			dos.writeBytes(twoHyphens + boundary + twoHyphens + end);
			dos.flush();

			in = connection.getInputStream();

			StringBuffer buffer = new StringBuffer();
			int c;
			while ((c = in.read()) != -1) {
				buffer.append((char) c);
			}

			picResult = buffer.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			try {
				if (dos != null) {
					dos.close();
				}
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return picResult;
	}
	
	/**
	 * Encodes at JPEG quality 100 and then recycles the input, so the caller must not use that
	 * bitmap afterwards.
	 */
	public byte[] bitmapToBytes(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		return baos.toByteArray();
	}
	
	/**
	 * Writes the JPEG to the path from AppFileUtil; write errors are only printed. uploadData
	 * calls it before NativeJNI.getFeaturePoints.
	 */
	private void saveBitmap(Bitmap bitmap) {
		FileOutputStream out = null;
		try {
			String fileName = AppFileUtil.getImagePath(activity);
			out = new FileOutputStream(fileName);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if( out != null ){
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    }
	/** 计算裁剪后的宽高和位置 */
	private void calcCutXY() {
		// Works in landscape terms: the sides are swapped when height is larger, then a centred
		// square of 80% of the shorter side is taken. For 640 by 480 the side is 384, X = (640 -
		// 384) / 2 = 128 and Y = (480 - 384) / 2 = 48.
		int intPreviewHeight = previewSize.height;
		int intPreviewWidth = previewSize.width;
		
		int intCaptureSide = intPreviewHeight;
		if (intPreviewHeight > intPreviewWidth) {
			intCaptureSide = intPreviewWidth;
			intPreviewWidth = intPreviewHeight;
			intPreviewHeight = intCaptureSide;
		}
		int intSide4Capture = (int) (intCaptureSide * 0.8);
		intCutSrcX = (intPreviewWidth - intSide4Capture ) / 2;
		intCutSrcY = (intPreviewHeight - intSide4Capture ) / 2;
		intCutWidth = intSide4Capture ;
		intCutHeight = intSide4Capture ;
	}
	
	/** 计算裁剪后的宽高和位置 */
	private void calcCutXYDecode() {
		// Takes the full shorter side with no swap; 640 by 480 gives side 480 at X 80, Y 0, and
		// 480 by 640 gives side 480 at X 0, Y 80.
		int intPreviewHeight = previewSize.height;
		int intPreviewWidth = previewSize.width;
		
		int  intCaptureSide = intPreviewHeight;
		
		if (intPreviewHeight > intPreviewWidth) {
			intCaptureSide = intPreviewWidth;
		}
		
		intCutSrcX = (intPreviewWidth - intCaptureSide ) / 2;
		intCutSrcY = (intPreviewHeight - intCaptureSide ) / 2;
		intCutWidth = intCaptureSide ;
		intCutHeight = intCaptureSide ;
	}
	
	/**
	 * Builds a luminance source from the centered square of the preview frame
	 */
	private PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int w,
			int h) {
		// The trailing true asks ZXing to mirror the crop horizontally.
		calcCutXYDecode();
		return new PlanarYUVLuminanceSource(data, w, h, intCutSrcX, intCutSrcY,
				intCutWidth, intCutHeight, true);
	}
	
	private void cameraAutoFocus() {
		// The guard prevents a second autoFocus call while one is pending.
		if (isAutoFocusing || camera == null) {
			return;
		}
		isAutoFocusing = true;
		camera.autoFocus(new AutoFocusCallback() {

			@Override
			public void onAutoFocus(boolean success, Camera camera) {
				isAutoFocusing = false;
				cameraAutoFocusTimes += 1;
				// Example: four failed callbacks raise the count to 4 and each retries; the fifth
				// callback makes it 5 and stops retrying, then shoots only if a photo is pending.
				if (!success && cameraAutoFocusTimes < 5) {
					cameraAutoFocus();
				} else {
					if (isTakingPhoto) {
						takePicture();
						cameraAutoFocusTimes = 0;
					}
				}
			}
		});
	}
	
	/**
	 * Converts a full NV21 frame to JPEG at quality 100 and decodes that back into a bitmap;
	 * returns null for null data.
	 */
	private Bitmap convertYuvToBitmap(byte[] data, int previewWidth, int previewHeight) {
		if (data == null) {
			return null;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length);

		YuvImage yuvimage = new YuvImage(
				data,
				ImageFormat.NV21,
				previewWidth,
				previewHeight,
				null);
				
		yuvimage.compressToJpeg(new Rect(0, 0, previewWidth, previewHeight), 100, baos);

		byte[] rawImage = baos.toByteArray();
		Bitmap bitmap = BitmapFactory.decodeByteArray(rawImage, 0, rawImage.length);

		try {
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}
	
	/**
	 * Decodes one captured frame off the main thread and reports a link to the UI in
	 * onPostExecute.
	 */
	private class DecodeTask extends AsyncTask<String, String, String> {

		private byte[] data;
		
		DecodeTask(byte[] data) {
			this.data = data;
			// A new task always resumes scanning, even after stopScanning.
			isStopScanning = false;
		}
		
		@Override
		protected void onCancelled() {
			isStopScanning = true;
		}
		
		@Override
		protected String doInBackground(String... params) {
			// Lets a task that was stopped before it ran end without any work.
			if (isStopScanning) {
				return null;
			}
			String result = decodeQRCode();
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread. An image match has CR and LF removed; a barcode link gets
			// "&accessKey=" and the key appended; an empty result re-arms decoding only while
			// scanning continues.
			if (! isCancelled()) {
				if (!TextUtils.isEmpty(result)) {
					if (isDecodeImage) {
						String imageIndex = result.replaceAll("\n", "").replaceAll("\r", "");
						uiInterface.onDecodeSucceed(imageIndex);
					}else {
						uiInterface.onDecodeSucceed(result + "&accessKey=" + accessKey);
					}
				}else if (!isStopScanning) {
					startDecodeTask();
				}
			}
		}
		
		/**
		 * Decodes the whole frame, not the centred square, from ARGB pixels; reset in the finally
		 * block clears reader state between frames.
		 */
		private String decodeQRCode() {
			if (isStopScanning) {
				return null;
			}

			String codeString = null;

			Bitmap bmp = BitmapUtil.convertYuvToBitmap(data,previewSize.width, previewSize.height);
			int width = bmp.getWidth();
			int height = bmp.getHeight();
			int[] pixels = new int[width * height];
			bmp.getPixels(pixels, 0, width, 0, 0, width, height);
			
			RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
			BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
			
			Result rawResult = null;
			try {
				rawResult = multiFormatReader.decodeWithState(binaryBitmap);
			} catch (NotFoundException e) {
				e.printStackTrace();
			}finally{
				multiFormatReader.reset();
			}
			
			if (rawResult != null && !TextUtils.isEmpty(rawResult.getText())) {
				if (rawResult.getText().startsWith("http://")|| rawResult.getText().startsWith("https://")) {
					isDecodeImage = false;
					return rawResult.getText();
				}
			}
			
			if (isQRCode) {// 若有二维码则不上传图片
				return null;
			}else {
				codeString = uploadData();
				if (!TextUtils.isEmpty(codeString)) {
					if (codeString.startsWith("http://")|| codeString.startsWith("https://")) {
						isDecodeImage = true;
						return codeString;
					}
				}
				return null;
			}
		}
		
		/**
		 * Pipeline: full frame to JPEG bitmap, 80% centred square crop, cap at 260 pixels,
		 * rotation for display, grey, save, then a native decision on what to upload.
		 */
		private String uploadData() {
			String uploadString = null;
			Bitmap scaleBitmap = convertYuvToBitmap(data, previewSize.width,previewSize.height);
			
			if (scaleBitmap == null) {
				return null;
			}
			
			calcCutXY();
			
			// Crop coordinates from calcCutXY assume the frame's width is its longer side.
			Bitmap bitmap = Bitmap.createBitmap(scaleBitmap,
					intCutSrcX,
					intCutSrcY,
					intCutWidth,
					intCutHeight);
			
			bitmap = scaleLargeBitmap(bitmap);

			float rotateDegree = getRotateDegree();
			
			if (rotateDegree != 0) {
				bitMtarix.reset();
				bitMtarix.setRotate(rotateDegree);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), bitMtarix, true);
			}
			
			bitmap = toGrayscale(bitmap);
			
			saveBitmap(bitmap);
			
			boolean isOriginal = false;
			// With uploadCounts 0 the first call passes true, and each later upload flips the
			// parity.
			if (uploadCounts % 2 == 0) {
				isOriginal = true;
			}
			
			String featurePoints = NativeJNI.getFeaturePoints(isOriginal);
			
			// A blank reply or "none" sends nothing; "picture" uploads the JPEG; any other string
			// is sent as feature points.
			if (StringUtil.isBlank(featurePoints) || UPLOAD_NONE.equals(featurePoints)) {
				uploadString =  null;
			}else {
				if (UPLOAD_PICTURE.equals(featurePoints)) {
					byte[] b = bitmapToBytes(bitmap);
					uploadString =  uploadPicture(b);
				}else {
					uploadString = uploadFeaturePoints(featurePoints);
				}
			}
			
			return uploadString;
		}
		
	}

	private void takePicture(){
		// No shot is taken while paused; isTakingPhoto then stays set until onStop clears it.
		if(isOnPause){
			return;
		}
		
		camera.takePicture(new ShutterCallback() {
					
			@Override
			public void onShutter() {
				// Plays a beep at full volume on the music stream when the shutter fires.
				ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
				tone.startTone(ToneGenerator.TONE_PROP_BEEP);
			}
		}, new PictureCallback() {
					
					@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				
			}
		}, new PictureCallback() {
					
					@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

				// The JPEG is turned by the display angle, plus 180 for the front camera; a front
				// display angle of 90 gives 270.
				int rotateDegree = displayOrientation;
				
				if (currentCameraId == frontCameraId) {
					rotateDegree += 180;
				}

				Bitmap tempBitmap = BitmapUtil.rotateBitmap(bitmap, rotateDegree);
				BitmapUtil.free(bitmap);

				// The result is handed over through the application object; the front camera image
				// also passes through BitmapUtil.convertBmp.
				AppApplication app = (AppApplication)activity.getApplication();
				if (currentCameraId == frontCameraId) {
					app.backgroundPhotoBitmap = BitmapUtil.convertBmp(tempBitmap);
					BitmapUtil.free(tempBitmap);
				}else {
					app.backgroundPhotoBitmap = tempBitmap;
				}
				
				// The listener must be set before taking a photo, and isTakingPhoto is cleared
				// only after it returns.
				arCoreEventListner.onTakePhotoFinished();
				isTakingPhoto = false;
			}
		}	);
	}
	
	public void takePhoto() {
		if (isTakingPhoto) {
			return;
		}
		isTakingPhoto = true;
		// In auto focus mode the shot is taken from the autofocus callback; in other modes it is
		// taken at once.
		if (TextUtils.equals(focusMode, Parameters.FOCUS_MODE_AUTO)) {
			cameraAutoFocus();
		}else {
			takePicture();
		}
	}

	/**
	 * When several cameras share a facing, the highest id wins; ids stay -1 when no camera of that
	 * facing exists.
	 */
	private void setCameraIds() {
		int cnt = Camera.getNumberOfCameras();
		for (int i = 0; i < cnt; i++) {
			CameraInfo info = 
									new CameraInfo();
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				frontCameraId = i;
			}else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				backCameraId = i;
			}
		}
	}
	
	public boolean hasFrontCamera(){
		return -1 != frontCameraId;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Every new surface opens the back camera, whichever camera was chosen before.
		startBackCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {

	}
	
	public void onStart(){
		startCapture();
	}
	
	public void onResume(){
		isOnPause = false;
	}
	
	public void onPause(){
		isOnPause = true;
	}

	/**
	 * Stops scanning, cancels any decode task and releases the camera, then clears the photo and
	 * focus flags so the next start is not blocked.
	 */
	public void onStop(){
		stopScanning();
		stopCapture();
		stopCamera();
		isTakingPhoto = false;
		isAutoFocusing = false;
	}
	
	public void onOrientationChanged(){
		setDisplayOrientation();
	}
	
	/**
	 * Recomputes both the preview angle and the preview layout after a configuration change.
	 */
	public void onConfigurationChanged(){
		setDisplayOrientation();
		setCameraLayoutSize();
	}
	
	public void setCameraLayoutSize(){
		if (DeviceUtil.isPortrait(activity)) {
			setCameraLyoutPortraitSize();
		}
		else {
			setCameraLyoutLandSize();
		}
	}
	
	/**
	 * Fits the camera aspect ratio to the screen height or width. Screen 1080 by 1920 and camera
	 * 1280 by 720 give equal ratios: width = 1920 * 720 / 1280 = 1080, height 1920, left 0. A 1080
	 * by 2160 screen gives width 1215 and left 1080 - 1215 = -135.
	 */
	private void setCameraLyoutPortraitSize(){
		int width = 0;
		int height = 0;
		int left = 0;
		int top = 0;

		int screenWidth = DeviceUtil.getScreenSize(activity).x; // 屏幕宽
        int screenHeight = DeviceUtil.getScreenSize(activity).y; // 屏幕高

	    int cameraWidth = configManager.cameraResolution.x; // 相机属性，宽
	    int cameraHeight = configManager.cameraResolution.y; // 相机属性，高

		float sScreen = (float) screenHeight / (float) screenWidth;
        float sCameraScreen = (float) cameraWidth / (float) cameraHeight;
        sScreen = sScreen - sCameraScreen;

	    if (sScreen >= 0.0f) {
	        // Integer division, so the size is rounded down.
	        width = screenHeight * cameraHeight / cameraWidth;
	        height = screenHeight;
            left = screenWidth - width;
	    } else {
	        width = screenWidth;
	        height = screenWidth * cameraWidth / cameraHeight;
            top = screenHeight - height;
	    }
	    
		RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(width, height);
		mLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mLayoutParams.setMargins(left,top,0,0);
    	mCameraLayout.setLayoutParams(mLayoutParams);
	}
	
	/**
	 * Landscape form of the same fit: a 1920 by 1080 screen with a 1280 by 720 camera gives 1920
	 * by 1080 and top 0; a 2160 by 1080 screen gives height 2160 * 720 / 1280 = 1215 and top -135.
	 */
	private void setCameraLyoutLandSize(){
		int width = 0;
		int height = 0;
		int left = 0;
		int top = 0;
		
        int screenWidth = DeviceUtil.getScreenSize(activity).x; // 屏幕宽
        int screenHeight = DeviceUtil.getScreenSize(activity).y; // 屏幕高

        
	    int cameraWidth = configManager.cameraResolution.x; // 相机属性，宽
	    int cameraHeight = configManager.cameraResolution.y; // 相机属性，高

		float sScreen = (float) screenWidth / (float) screenHeight;
        float sCameraScreen =(float) cameraWidth / (float) cameraHeight; 
        sScreen -= sCameraScreen;
	    if (sScreen >= 0.0f) {
	    	width = screenWidth;
	        height = screenWidth * cameraHeight / cameraWidth;
            top = screenHeight - height;
	    } else {
	        width = screenHeight * cameraWidth / cameraHeight;
	        height = screenHeight;
            left = screenWidth - width;
	    }
	    
		RelativeLayout.LayoutParams mLayoutParams = new RelativeLayout.LayoutParams(width, height);
       
		mLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mLayoutParams.setMargins(left,top,0,0);
    	mCameraLayout.setLayoutParams(mLayoutParams);

	}
}
