/*
 * Runs a photo-taking overlay on the scan screen: a downloaded foreground image plus shutter,
 * camera-switch, save, share and back buttons. initAro inflates the photo layout into aroRoot and
 * wires the buttons, which forward camera actions to the PhotoEventListner. onTakePhotoFinished
 * shows application.backgroundPhotoBitmap behind the foreground and switches the bar from shutter
 * mode to save-and-share mode. showAro starts a DownloadImageTask that fills the foreground view,
 * and closeARO hides the overlay and cancels that task.
 */
package cn.syvevik.touchshow.arodisplay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.syvevik.touchshow.R;
import cn.syvevik.touchshow.application.AppApplication;
import cn.syvevik.touchshow.arodisplay.ar3d.task.DownloadImageTask;
import cn.syvevik.touchshow.arodisplay.ui.PhotoImageView;
import cn.syvevik.touchshow.decode.ARCore;
import cn.syvevik.touchshow.scan.AROInterface;
import cn.syvevik.touchshow.scan.ui.ShutterFlash;
import cn.syvevik.touchshow.task.SavePhotoTask;
import cn.syvevik.touchshow.util.BitmapUtil;
import cn.syvevik.touchshow.util.DeviceUtil;

public class PhotoARO implements AROInterface {

	/**
	 * Preference key whose stored value starts as true and flips to false once the description
	 * hint has been shown.
	 */
	private final String IS_FIRST_SHOW_PHOTO = "is_first_show_photo";

	private Activity activity;
	private AppApplication application;

	private RelativeLayout aroRoot;
	private RelativeLayout photoRL;
	private RelativeLayout photoBottomBar;
	private ImageButton backBtn;
	private ImageButton shutterBtn;
	private ImageButton saveBtn;
	private ImageButton switchCameraBtn;
	private ImageButton shareBtn;

	private ImageView backgroundImageView;
	private PhotoImageView forgroundImageView;
	private ImageView photoDescription;
	private DownloadImageTask downloadImageTask;
	private ProgressDialog progressDialog;
	private ShutterFlash shutterFlash;
	/**
	 * Set when the shutter is pressed. The back button uses it to choose between returning to
	 * shutter mode and closing the overlay.
	 */
	private boolean isPhotoTaked;

	/**
	 * Consulted only for whether a front camera exists, which decides if the switch button is
	 * shown.
	 */
	private ARCore arCore;

	private PhotoEventListner photoEventListner;

	public PhotoARO(Activity activity, RelativeLayout aroRoot,
			ProgressDialog progressDialog, PhotoEventListner photoEventListner,
			ARCore arCore) {
		this.activity = activity;
		this.application = (AppApplication) activity.getApplication();
		this.aroRoot = aroRoot;
		this.progressDialog = progressDialog;
		this.photoEventListner = photoEventListner;
		this.arCore = arCore;
	}

	public void setPhotoEventListner(PhotoEventListner photoEventListner) {
		this.photoEventListner = photoEventListner;
	}

	/**
	 * switchCamera returns a Camera.CameraInfo facing constant, which the switch button uses to
	 * pick its icon.
	 */
	public interface PhotoEventListner {
		public void takePhoto();

		public void close();

		public void reset();

		public int switchCamera();
	}

	@Override
	public void initAro() {
		initViews();
		setViews();
		initListners();
	}

	private void initViews() {
		View view = LayoutInflater.from(activity)
				.inflate(R.layout.photo, aroRoot);

		photoRL = (RelativeLayout) view.findViewById(R.id.rl_photo);

		backgroundImageView = (ImageView) view.findViewById(R.id.background);
		forgroundImageView = (PhotoImageView) view.findViewById(R.id.forground);
		photoDescription = (ImageView) view.findViewById(R.id.photo_description);
		photoBottomBar = (RelativeLayout) view
				.findViewById(R.id.photo_bottom_bar);

		backBtn = (ImageButton) view.findViewById(R.id.exit_btn);
		shutterBtn = (ImageButton) view.findViewById(R.id.shutter_btn);
		saveBtn = (ImageButton) view.findViewById(R.id.save_btn);
		switchCameraBtn = (ImageButton) view
				.findViewById(R.id.switch_camera_btn);
		if (!arCore.hasFrontCamera()) {
			switchCameraBtn.setVisibility(View.GONE);
		}
		shareBtn = (ImageButton) view.findViewById(R.id.share_btn);

		shutterFlash = (ShutterFlash) view.findViewById(R.id.shutter_flash);
	}

	private void setViews() {
		aroRoot.setBackgroundResource(R.drawable.scan_framenull);
	}

	private void initListners() {
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The captured bitmap goes to BitmapUtil.free on every back press, before either
				// branch runs.
				BitmapUtil.free(application.backgroundPhotoBitmap);
				// After a photo, back returns to shutter mode: background, save and share are
				// hidden, shutter and switch are re-enabled, and the listener resets. Otherwise
				// back closes the overlay.
				if (isPhotoTaked) {
					isPhotoTaked = false;
					backgroundImageView.setVisibility(View.GONE);
					saveBtn.setVisibility(View.GONE);
					shareBtn.setVisibility(View.GONE);

					shutterBtn.setVisibility(View.VISIBLE);
					shutterBtn.setEnabled(true);
					// The switch button reappears only when a front camera exists, matching
					// initViews.
					switchCameraBtn.setVisibility(arCore.hasFrontCamera() ? View.VISIBLE : View.GONE);
					switchCameraBtn.setEnabled(true);

					photoEventListner.reset();
				} else {
					photoEventListner.close();
				}
			}
		});

		switchCameraBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any value other than the front or back constant leaves the icon unchanged.
				int facing = photoEventListner.switchCamera();
				if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					switchCameraBtn
							.setImageResource(R.drawable.front_camera_btn_style);
				} else if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					switchCameraBtn
							.setImageResource(R.drawable.back_camera_btn_style);
				}
			}
		});

		photoDescription.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				photoDescription.setVisibility(View.GONE);
			}
		});

		shutterBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shutter, back and switch are disabled so a second capture can't start;
				// onTakePhotoFinished re-enables back only.
				isPhotoTaked = true;

				shutterBtn.setEnabled(false);
				backBtn.setEnabled(false);
				switchCameraBtn.setEnabled(false);
				shutterFlash.show();
				photoEventListner.takePhoto();
			}
		});

		saveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				savePhoto();
			}
		});

		shareBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				saveAndSharePhoto();
			}
		});
	}

	@Override
	public void showAro(String path, SurfaceView surfaceviews) {
		// The dialog shown here is passed to DownloadImageTask along with the views it fills.
		progressDialog.show();
		aroRoot.setVisibility(View.VISIBLE);
		// isFirstShowPhoto records the call, so the description hint appears only the first time
		// the stored preferences are read.
		if (isFirstShowPhoto()) {
			photoDescription.setVisibility(View.VISIBLE);
		}

		// A new task is created on each call because an AsyncTask runs only once; its fields must
		// be set before execute.
		downloadImageTask = new DownloadImageTask();
		downloadImageTask.context = activity.getApplicationContext();
		downloadImageTask.progressDialog = progressDialog;
		downloadImageTask.photoBottomBar = photoBottomBar;
		downloadImageTask.forgroundImageView = forgroundImageView;
		downloadImageTask.execute(path);
	}

	@Override
	public void closeARO() {
		photoBottomBar.setVisibility(View.GONE);
		hideImage();
		// downloadImageTask is assigned only in showAro, so closeARO must come after showAro.
		downloadImageTask.cancel(true);
	}

	private void hideImage() {
		Animation hideImageAnimation = AnimationUtils.loadAnimation(activity,
				R.anim.hide_image);
		hideImageAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Views are removed only once the hide animation ends, so it stays visible while
				// it plays.
				aroRoot.removeAllViews();
				aroRoot.setVisibility(View.GONE);
				// FULL_SENSOR lets the activity rotate to any of the four orientations again.
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			}
		});
		aroRoot.startAnimation(hideImageAnimation);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

	}

	/**
	 * Reads the flag with a default of true and writes false on the first read, so it returns true
	 * once; commit writes synchronously.
	 */
	private boolean isFirstShowPhoto() {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(activity);
		boolean isFirst = sp.getBoolean(IS_FIRST_SHOW_PHOTO, true);
		if (isFirst) {
			sp.edit().putBoolean(IS_FIRST_SHOW_PHOTO, false).commit();
		}
		return isFirst;
	}

	/**
	 * Both save paths capture photoRL as laid out on screen, so the saved image is the composed
	 * layout; this variant also sets isShare.
	 */
	private void saveAndSharePhoto() {
		SavePhotoTask savePhotoTask = new SavePhotoTask(activity);
		savePhotoTask.progressDialog = progressDialog;
		savePhotoTask.isShare = true;
		savePhotoTask.photoBitmap = DeviceUtil.captureScreen(photoRL);

		savePhotoTask.execute();
	}

	private void savePhoto() {
		SavePhotoTask savePhotoTask = new SavePhotoTask(activity);
		savePhotoTask.progressDialog = progressDialog;
		savePhotoTask.photoBitmap = DeviceUtil.captureScreen(photoRL);

		savePhotoTask.execute();
	}

	@Override
	public void onTakePhotoFinished() {
		// Places the captured frame behind the foreground and switches the bar to save and share.
		// Back is re-enabled, while the shutter stays hidden until back resets it.
		backgroundImageView.setImageBitmap(application.backgroundPhotoBitmap);
		backgroundImageView.setVisibility(View.VISIBLE);

		shutterBtn.setVisibility(View.GONE);
		switchCameraBtn.setVisibility(View.GONE);
		saveBtn.setVisibility(View.VISIBLE);
		shareBtn.setVisibility(View.VISIBLE);

		backBtn.setEnabled(true);
	}

	/**
	 * Declares one callback for each screen orientation, including the two reverse ones.
	 */
	public interface OnOrientationChanged {
		public void landscape();

		public void portrait();

		public void reverseLandscape();

		public void reversePortrait();
	}
}
