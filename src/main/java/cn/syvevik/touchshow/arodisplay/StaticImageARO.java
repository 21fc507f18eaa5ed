/*
 * Downloads an image from a URL and shows it in the overlay root with animated transitions.
 * showAro shows the loading dialog, sizes the image view and starts DownloadImageTask. When the
 * bitmap, or a placeholder on failure, arrives, showImage animates the root in and dismisses the
 * dialog, then scaleDownImage shrinks the image to a framed view and enables taps. After that each
 * tap switches between full screen and framed through scaleUpImage and scaleDownImage, which also
 * hide or show the close and web-link buttons. closeARO disables taps, animates the root away and
 * cancels the download.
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
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.syvevik.touchshow.R;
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

public class StaticImageARO implements AROInterface {

	private Context context;
	private ImageView imageView;
	private RelativeLayout aroRoot;
	/**
	 * Decides whether the web-link button is hidden and shown together with the close button.
	 */
	private boolean isWebLink;
	private Button btnWebLink;
	private DownloadImageTask dtask;
	/**
	 * Set by closeARO so that a download which still delivers a result does not show its image.
	 */
	private boolean isCancled;
	private ImageButton ibtCloseARO;
	private ProgressDialog progressDialog;
	private String gifFilePath;
	private URL url;
	/**
	 * Starts true so the first layout fills the screen; the intro animation then ends in the
	 * framed mode.
	 */
	private boolean isFullScreen;
	/**
	 * False until the first scale-down finishes and again after closeARO, so taps during loading
	 * or closing are ignored.
	 */
	private boolean isEnable;
	/**
	 * Set in showAro; the scale animations change its background, so they depend on showAro having
	 * run.
	 */
	private SurfaceView surfaceview;
	public StaticImageARO(Context context, RelativeLayout aroRoot, ImageButton ibtCloseARO,
			Button btnWebLink, boolean isWebLink, ProgressDialog progressDialog) {
		this.context = context;
		this.aroRoot = aroRoot;
		this.btnWebLink = btnWebLink;
		this.ibtCloseARO = ibtCloseARO;
		this.isWebLink = isWebLink;
		this.progressDialog = progressDialog;
		this.isCancled = false;
		this.isFullScreen = true;
	}

	@Override
	public void initAro() {
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.static_image, aroRoot);
		imageView = (ImageView) view.findViewById(R.id.imageViewDisplay);
		aroRoot.setBackgroundResource(R.drawable.scan_framenull);
		
		// Tapping the image toggles between full screen and the framed view
		imageView.setOnClickListener(new View.OnClickListener() {  
		    @Override  
		    public void onClick(View v) {  
		    	
		    	if(isEnable){
		    		isFullScreen = !isFullScreen;
		    		if(isFullScreen){
		    			scaleUpImage();
		    		}else{
		    			scaleDownImage();
		    		}
		    	}
		    }  
		}); 
	}

	@Override
	public void showAro(String path, SurfaceView surfaceView) {
		surfaceview = surfaceView;
		progressDialog.show();
		aroRoot.setVisibility(View.VISIBLE);
		// The close button stays hidden until the framed view is reached at the end of
		// scaleDownImage.
		ibtCloseARO.setVisibility(View.GONE);
		ibtCloseARO.setPadding(0, 0, 0, 0);
		
		if(DeviceUtil.isPortrait(context)){
			setPortraitView();
		}else{
			setLandscapeView();
		}
		
		dtask = new DownloadImageTask();
		dtask.execute(path);
	}

	public void closeARO() {
		isEnable = false;
		closeImage();
		if (dtask != null && !dtask.isCancelled()) {
			dtask.cancel(true);
		}
		isCancled = true;
	}

	/**
	 * Lays the image out again for the new orientation, at its current full-screen or framed size.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d("aro_debug", "newConfig.orientation:"+newConfig.orientation);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setLandscapeView();
		} else {
			setPortraitView();
		}
	}

	/**
	 * Sizes the image view to the whole screen, or to 80% of each side when framed, and centers
	 * it; a 1920x1080 screen gives 1920x1080 full or 1536x864 framed. clearAnimation drops the
	 * transform held by a fill-after scale animation, so the new size is not scaled once more.
	 */
	private void setLandscapeView(){
		Point screenSize = DeviceUtil.getScreenSize(context);
		RelativeLayout.LayoutParams ivlp;
		if(isFullScreen){
			int screenWidth = screenSize.x;
			int screenHeight = screenSize.y;
			ivlp = new RelativeLayout.LayoutParams(
					screenWidth, screenHeight);
		}else{
			int screenWidth = (int) (screenSize.x * 0.8);
			int screenHeight = (int) (screenSize.y * 0.8);
			ivlp = new RelativeLayout.LayoutParams(
					screenWidth, screenHeight);
		}
		ivlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		imageView.clearAnimation();
		imageView.setLayoutParams(ivlp);
	}
	
	private void setPortraitView(){
		Point screenSize = DeviceUtil.getScreenSize(context);
		RelativeLayout.LayoutParams ivlp;
		if(isFullScreen){
			int screenWidth = screenSize.x;
			int screenHeight = screenSize.y;
			ivlp = new RelativeLayout.LayoutParams(
					screenWidth, screenHeight);
		}else{
			int screenWidth = (int) (screenSize.x * 0.8);
			int screenHeight = (int) (screenSize.y * 0.8);
			ivlp = new RelativeLayout.LayoutParams(
					screenWidth, screenHeight);
		}
		ivlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		imageView.clearAnimation();
		imageView.setLayoutParams(ivlp);
	}
	
	/**
	 * Entrance animation for the root; the loading dialog closes as it starts, and its end runs
	 * scaleDownImage, which is what first enables taps.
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
				// Black behind the full-screen image; scaleDownImage sets it back to transparent.
				surfaceview.setBackgroundColor(Color.BLACK);
				isFullScreen = true;
				if(DeviceUtil.isPortrait(context)){
					setPortraitView();
				}else{
					setLandscapeView();
				}
			}
		});
		scaleUpAnimation.setFillAfter(true);
		imageView.startAnimation(scaleUpAnimation);
	}

	private void scaleDownImage(){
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
				if(DeviceUtil.isPortrait(context)){
					setPortraitView();
				}else{
					setLandscapeView();
				}
			}
		});
		scaleDownImage.setFillAfter(true);
		imageView.startAnimation(scaleDownImage);
	}
	
	/**
	 * Views are removed only when the hide animation ends, so the image stays visible while the
	 * animation plays.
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
	
	private class DownloadImageTask extends AsyncTask<String, Integer, Bitmap> {

		/**
		 * Kept in a field so onCancelled can disconnect it; the finally block in doInBackground
		 * nulls it after use.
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
			Bitmap bitmap = null;
			InputStream inputStream = null;

			String rootDir = StorageUtil.getRootDir();

			if (!FileUtil.isExists(rootDir)) {
				FileUtil.createFold(rootDir);
			}
			// The file name is fixed, so each GIF download replaces the previous one.
			gifFilePath = StorageUtil.getRootDir() + File.separator
					+ "touchshow.gif";
			try {
				url = new URL(params[0]);
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				inputStream = connection.getInputStream();
				// A URL ending in .gif is also saved to gifFilePath through DownloadUtil, while
				// the bitmap is still decoded from this connection's stream.
				if (url.toString().endsWith(".gif")) {
					DownloadUtil.DownloadFile(url.toString(), gifFilePath);

				}
				// A stream that BitmapFactory cannot decode yields null, just like a failed
				// request, and so leads to the placeholder image.
				bitmap = BitmapFactory.decodeStream(inputStream);

			} catch (MalformedURLException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;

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
			// Results that arrive after closeARO are dropped.
			if (!isCancled) {

				if (result != null) {

					if (imageView != null) {
						imageView.setVisibility(View.VISIBLE);
						imageView.setImageBitmap(result);

					}

				} else {

					// On failure a placeholder chosen by device type is shown, and showImage still
					// runs, so the dialog closes and the close button appears either way.
					if(context.getResources().getBoolean(R.bool.isTablet)){
						imageView
						.setImageResource(R.drawable.scannoimage_tab7);
					}else{
						imageView
						.setImageResource(R.drawable.scannoimage);
					}
					

				}
				showImage();
			}
		}

	}

	@Override
	public void onTakePhotoFinished() {

	}
}
