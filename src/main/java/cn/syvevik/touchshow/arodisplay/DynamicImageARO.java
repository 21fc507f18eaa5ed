/*
 * Displays a downloaded image as an overlay on the scan screen, loading the GIF file when the URL
 * ends in "gif". showAro shows the progress dialog, sizes the GifView and starts
 * DownloadImageTask. The task's onPostExecute loads the GIF and runs the show animation, and that
 * animation ends by chaining into the scale-down animation. Scale-down reveals the close and
 * web-link buttons and sets isEnable, so taps on the image then toggle between scaled-up and
 * scaled-down. closeARO plays the hide animation, disconnects and cancels the task, and sets
 * isCancled so a late result is ignored.
 */
package cn.syvevik.touchshow.arodisplay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import cn.syvevik.touchshow.R;
import cn.syvevik.touchshow.gif.decode.GifView;
import cn.syvevik.touchshow.scan.AROInterface;
import cn.syvevik.touchshow.util.DeviceUtil;
import cn.syvevik.touchshow.util.DownloadUtil;
import cn.syvevik.touchshow.util.FileUtil;
import cn.syvevik.touchshow.util.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DynamicImageARO implements AROInterface {

	private Context context;
	/**
	 * When true, btnWebLink is hidden together with the close button while the image is scaled up,
	 * and shown again after a scale-down.
	 */
	private boolean isWebLink;
	/**
	 * Tracks whether the image is scaled up; the end of each scale animation writes it again.
	 */
	private boolean isFullScreen = false;
	/**
	 * Gates the tap toggle. It becomes true only when a scale-down animation ends and false again
	 * in closeARO, so taps during the opening animations do nothing.
	 */
	private boolean isEnable = false;

	private GifView gifView;

	private RelativeLayout aroRoot;

	private View view;
	private ImageButton ibtCloseARO;
	private Button btnWebLink;
	private ProgressDialog progressDialog;
	private SurfaceView surfaceview;

	public DynamicImageARO(Context context, RelativeLayout aroRoot,
			ImageButton ibtCloseARO, Button imageWebButton, boolean isWebLink,
			ProgressDialog progressDialog) {
		this.context = context;
		this.aroRoot = aroRoot;
		this.btnWebLink = imageWebButton;
		this.ibtCloseARO = ibtCloseARO;

		this.isWebLink = isWebLink;
		this.progressDialog = progressDialog;
		isCancled = false;
		// The image starts out counted as scaled up, the state the first scale-down animation
		// leaves from.
		isFullScreen = true;
	}

	@Override
	public void initAro() {
		view = LayoutInflater.from(context).inflate(R.layout.static_image,
				aroRoot);

		gifView = (GifView) view.findViewById(R.id.gifViewDisplay);

		aroRoot.setBackgroundResource(R.drawable.scan_framenull);
		gifView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isEnable) {
					// The flag is flipped before the animation starts, and the end of that
					// animation sets it to the same value again.
					isFullScreen = !isFullScreen;
					if (isFullScreen) {
						scaleUpImage();
					} else {
						scaleDownImage();
					}
				}
			}
		});
	}

	@Override
	public void showAro(String path, SurfaceView surfaceviews) {
		progressDialog.show();
		surfaceview = surfaceviews;
		aroRoot.setVisibility(View.VISIBLE);
		// The close button stays hidden until the first scale-down animation ends.
		ibtCloseARO.setVisibility(View.GONE);
		ibtCloseARO.setPadding(0, 0, 0, 0);

		// DeviceUtil decides the starting orientation; later changes arrive through
		// onConfigurationChanged.
		if (DeviceUtil.isPortrait(context)) {
			showPortraitView();
		} else {
			showLandscapeView();
		}

		// A new task is created on each call because an AsyncTask can be executed only once.
		dtask = new DownloadImageTask();
		dtask.execute(path);
	}

	/**
	 * url and gifFilePath are written by doInBackground on the worker thread; gifFilePath is then
	 * read by onPostExecute on the UI thread.
	 */
	private URL url;
	private String gifFilePath;
	private DownloadImageTask dtask;
	/**
	 * Set by closeARO; onPostExecute checks it so a result arriving after close leaves the views
	 * alone.
	 */
	private boolean isCancled;

	/**
	 * The decoded bitmap only signals success. The GifView loads gifFilePath, which this task
	 * writes for URLs ending in "gif", the same check ScanActivity.showImage makes to pick this view.
	 */
	private class DownloadImageTask extends AsyncTask<String, Integer, Bitmap> {
		/**
		 * Public so closeARO can disconnect it from the UI thread while the download runs;
		 * doInBackground clears it in its finally block.
		 */
		public HttpURLConnection connection;

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			// The root directory is created when missing so the GIF file can be written into it.
			String fileRootDir = StorageUtil.getRootDir();
			if (!FileUtil.isExists(fileRootDir)) {
				FileUtil.createFold(fileRootDir);
			}
			// Every download uses the same file name, so each new GIF replaces the previous one.
			gifFilePath = StorageUtil.getRootDir() + File.separator
					+ "touchshow.gif";

			Bitmap bitmap = null;
			InputStream inputStream = null;

			try {
				url = new URL(params[0]);
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);

				inputStream = connection.getInputStream();
				// For a GIF URL, the URL and gifFilePath go to DownloadUtil.DownloadFile before
				// the open response stream is decoded.
				if (url.toString().endsWith("gif")) {
					DownloadUtil.DownloadFile(url.toString(), gifFilePath);
				}
				// decodeStream returns null when the data can't be decoded, and onPostExecute
				// handles that the same way as a failed download.
				bitmap = BitmapFactory.decodeStream(inputStream);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				bitmap = null;
			} catch (IOException e) {
				e.printStackTrace();
				bitmap = null;
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
					}
				}
				if (connection != null) {
					connection.disconnect();
				}
				connection = null;
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (!isCancled) {
				if (result != null) {
					gifView.setGifImageType(GifView.GifImageType.COVER);
					gifView.setGifImage(gifFilePath);
					gifView.setVisibility(View.VISIBLE);
				}

				// The overlay is animated in even when result is null, so the progress dialog is
				// dismissed in both cases.
				showImage();
			}
		}
	}

	@Override
	public void closeARO() {
		// Disabling first stops taps from starting a scale animation while the hide animation
		// plays.
		isEnable = false;
		closeImage();

		if (dtask != null && !dtask.isCancelled()) {
			// Read once: doInBackground's finally may clear the field at any moment.
			HttpURLConnection connection = dtask.connection;
			if (connection != null) {
				connection.disconnect();
				dtask.connection = null;
			}
			// After cancel(true) AsyncTask calls onCancelled instead of onPostExecute; isCancled,
			// set below, also covers a task that finishes without being cancelled.
			dtask.cancel(true);
		}
		isCancled = true;
	}

	/**
	 * Animates the whole overlay in. The dialog closes as the animation starts, and its end chains
	 * into scaleDownImage, which enables tap toggling.
	 */
	private void showImage() {
		Animation showImage = AnimationUtils.loadAnimation(context,
				R.anim.show_image);
		showImage.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				progressDialog.dismiss();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				scaleDownImage();
			}
		});
		aroRoot.startAnimation(showImage);
	}

	/**
	 * Hides the buttons as scaling starts and blackens the camera surface when it ends;
	 * setFillAfter keeps the scaled size after the animation.
	 */
	private void scaleUpImage() {
		Animation scaleUpAnimation = AnimationUtils.loadAnimation(context,
				R.anim.scale_up_image);
		scaleUpAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				if (isWebLink) {
					btnWebLink.setVisibility(View.GONE);
				}
				ibtCloseARO.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				surfaceview.setBackgroundColor(Color.BLACK);
				isFullScreen = true;
			}
		});

		scaleUpAnimation.setFillAfter(true);
		gifView.startAnimation(scaleUpAnimation);
	}

	/**
	 * Clears the surface background as scaling starts. At the end it restores the buttons, enables
	 * taps and marks the image not full-screen. surfaceview is set only in showAro, so this must
	 * follow showAro.
	 */
	private void scaleDownImage() {
		Animation scaleDownImage = AnimationUtils.loadAnimation(context,
				R.anim.scale_down_image);
		scaleDownImage.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				surfaceview.setBackgroundColor(Color.TRANSPARENT);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				ibtCloseARO.setVisibility(View.VISIBLE);
				if (isWebLink) {
					btnWebLink.setVisibility(View.VISIBLE);
				}
				isEnable = true;
				isFullScreen = false;
			}
		});

		scaleDownImage.setFillAfter(true);
		gifView.startAnimation(scaleDownImage);
	}

	/**
	 * Child views are removed and the root hidden only when the animation ends, so the hide
	 * animation stays visible while it plays.
	 */
	private void closeImage() {
		Animation closeAnimation = AnimationUtils.loadAnimation(context,
				R.anim.hide_image);
		closeAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				ibtCloseARO.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				aroRoot.removeAllViews();
				aroRoot.setVisibility(View.GONE);
			}
		});
		aroRoot.startAnimation(closeAnimation);
	}

	@Override
	public void onTakePhotoFinished() {

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d("ImageAro", "newConfig.orientation:" + newConfig.orientation);
		// Every orientation other than landscape is laid out as portrait.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			showLandscapeView();
		} else {
			showPortraitView();
		}
	}

	/**
	 * Sizes the GifView to the screen size reported by DeviceUtil and centers it in aroRoot, in
	 * either full-screen state.
	 */
	private void showLandscapeView() {
		Point p = DeviceUtil.getScreenSize(context);
		int screenWidth;
		int screenHeight;
		RelativeLayout.LayoutParams lp;
		if (!isFullScreen) {
			screenWidth = p.x;
			screenHeight = p.y;
			Log.d("ImageAro", "Landscape screenWidth:" + screenWidth);
			Log.d("ImageAro", "Landscape screenHeight:" + screenHeight);
			lp = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
		} else {
			screenWidth = p.x;
			screenHeight = p.y;
			lp = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
		}
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		gifView.setLayoutParams(lp);
	}

	/**
	 * Applies the same centered screen-size layout as showLandscapeView, logging under the current
	 * full-screen state.
	 */
	private void showPortraitView() {
		Point p = DeviceUtil.getScreenSize(context);

		int screenWidth;
		int screenHeight;
		RelativeLayout.LayoutParams lp;
		if (isFullScreen) {
			screenWidth = p.x;
			screenHeight = p.y;
			Log.d("ImageAro", "Portrait screenWidth:" + screenWidth);
			Log.d("ImageAro", "Portrait screenHeight:" + screenHeight);
			lp = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
		} else {
			screenWidth = p.x;
			screenHeight = p.y;
			Log.d("ImageAro", "Landscape screenWidth:" + screenWidth);
			Log.d("ImageAro", "Landscape screenHeight:" + screenHeight);
			lp = new RelativeLayout.LayoutParams(screenWidth, screenHeight);
		}
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		gifView.setLayoutParams(lp);
	}
}
