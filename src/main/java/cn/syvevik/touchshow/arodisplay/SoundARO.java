/*
 * Plays an audio file inside the overlay root. initAro inflates the sound layout, and showAro
 * sizes the root as a centered square, attaches a MediaController, starts playback and shows the
 * file's base name. The instance is its own completion and error listener: a finished track is
 * left paused and ready to replay, and a playback error opens a modal dialog that leads back to
 * ScanActivity. The screen size is cached in showAro and swapped on configuration changes, so
 * setContrallDisplay can lay out the controller again. initAro must run before showAro, and
 * showAro before closeARO or onConfigurationChanged, because those use the views and controller it
 * creates.
 */
package cn.syvevik.touchshow.arodisplay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import cn.syvevik.touchshow.R;
import cn.syvevik.touchshow.scan.AROInterface;
import cn.syvevik.touchshow.scan.ScanActivity;

public class SoundARO
		implements AROInterface, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private Context context;
	private VideoView soundmdia;
	private MediaController mediacontroller;
	private AudioManager audioManager;
	private RelativeLayout aroRoot;
	private TextView soundtext;
	private String path;
	private AlertDialog alertDialog;
	private ImageButton closeBtn;
	private ProgressDialog progressDialog;

	/**
	 * Screen size in pixels, read once in showAro and then only swapped by onConfigurationChanged;
	 * the square overlay and the controller layout both derive from these.
	 */
	private int iScreenWidth, iScreenHeight;
	private int ControlHeight;
	private FrameLayout.LayoutParams controllerParams;

	public SoundARO(Context context, RelativeLayout aroRoot, ImageButton closeBtn,
			AudioManager audioManager, Button weblinkProgress,ProgressDialog progressDialog) {

		this.context = context;
		this.aroRoot = aroRoot;
		this.audioManager = audioManager;
		this.closeBtn = closeBtn;
		this.progressDialog = progressDialog;
	}

	@Override
	public void initAro() {
		LayoutInflater inflater = LayoutInflater.from(context);
		// With aroRoot passed as parent, the layout is attached to the root and the root itself is
		// returned, so the lookups below search inside it.
		View view = inflater.inflate(R.layout.sound, aroRoot);
		soundmdia = (VideoView) view
				.findViewById(R.id.soundViewDisplay);
		soundtext = (TextView) view.findViewById(R.id.soundtext);
	}

	@Override
	public void showAro(String string, SurfaceView surfaceView) {
		aroRoot.setBackgroundResource(0);
		aroRoot.setOnClickListener(null);
		setMannerMode();
		mediacontroller = new MediaController(context) {
			@Override
			public void hide() {
				super.hide();
			}

			// Keep the controller visible as soon as a player is attached
			@Override
			public void setMediaPlayer(MediaPlayerControl player) {
				super.setMediaPlayer(player);
				show();
			}
		};
		this.path = string;
		closeBtn.setVisibility(View.VISIBLE);
		mediacontroller.setMediaPlayer(soundmdia);
		soundmdia.setMediaController(mediacontroller);
		soundmdia.setOnErrorListener(this);
		mediacontroller.show();
		aroRoot.setVisibility(View.VISIBLE);
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		iScreenWidth = wm.getDefaultDisplay().getWidth();
		iScreenHeight = wm.getDefaultDisplay().getHeight();
		DisplayMetrics matrix = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(matrix);
		// The root becomes a square of the shorter screen side minus 160 px, and the close button
		// is pushed down by (side - 320) divided by 9 on tablets or by 11 on phones; a 720x1280
		// phone in portrait gets a 560x560 square and a top padding of 400 / 11 = 36.
		RelativeLayout.LayoutParams vg_LayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		if (context.getResources().getBoolean(R.bool.isTablet)){
			if (iScreenHeight>iScreenWidth) {
				vg_LayoutParams.width = iScreenWidth-160;
				vg_LayoutParams.height = iScreenWidth-160;
				
				closeBtn.setPadding(0, (iScreenWidth-320)/9, 0, 0);
				
			}else{
				vg_LayoutParams.width = iScreenHeight-160;
				vg_LayoutParams.height = iScreenHeight-160;
				
				closeBtn.setPadding(0, (iScreenHeight-320)/9, 0, 0);
			}
		}else{
			if (iScreenHeight>iScreenWidth) {
				vg_LayoutParams.width = iScreenWidth-160;
				vg_LayoutParams.height = iScreenWidth-160;
				
				closeBtn.setPadding(0, (iScreenWidth-320)/11, 0, 0);
				
			}else{
				vg_LayoutParams.width = iScreenHeight-160;
				vg_LayoutParams.height = iScreenHeight-160;
				
				closeBtn.setPadding(0, (iScreenHeight-320)/11, 0, 0);
			}
		}
		
		vg_LayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		aroRoot.setLayoutParams(vg_LayoutParams);

		setContrallDisplay();


		// The full path must reach the player before the field is overwritten with the display
		// name below.
		soundmdia.setVideoPath(path);
		// Show the file name without directory and extension
		path = path.substring(path.lastIndexOf('/') + 1);
		// "/sdcard/a/song.mp3" becomes "song"; a name without a '.' is shown whole.
		if (path.lastIndexOf('.') >= 0) {
			path = path.substring(0, path.lastIndexOf('.'));
		}
		soundtext.setText(path);
		soundmdia.start();
		soundmdia.setOnCompletionListener(this);
		progressDialog.dismiss();
	}

	@Override
	public void closeARO() {
		// Drops a pending error dialog so it cannot outlive the overlay.
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		// Needs the controller that showAro creates; removing the root's children also removes the
		// inflated sound layout.
		mediacontroller.setVisibility(View.GONE);
		aroRoot.removeAllViews();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		soundmdia.start();
		soundmdia.pause();
	}

	private void setMannerMode() {
		switch (audioManager.getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
			audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			break;
		case AudioManager.RINGER_MODE_NORMAL:
			audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.playsound_error)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(context,
										ScanActivity.class);
								context.startActivity(intent);
							}
						});

		// Kept in the field so closeARO can dismiss it.
		alertDialog = builder.create();
		alertDialog.setCanceledOnTouchOutside(false);// 屏幕触碰dialog，不会取消
		alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			// Swallow the back key so the dialog cannot be dismissed with it
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				return (keyCode == KeyEvent.KEYCODE_BACK);
			}
		});
		alertDialog.show();
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		int oldHeight = iScreenHeight;
		iScreenHeight = iScreenWidth;
		iScreenWidth = oldHeight;
		setContrallDisplay();
	}

	@Override
	public void onTakePhotoFinished() {

	}
	
	/**
	 * Derives a base size from the shorter cached side, 225/270 of it on tablets or 245/303 of it
	 * minus 80 on phones, and from that ControlHeight; the controller fills its parent with side
	 * margins of a sixtieth of the width and a 100 px bottom margin. A 720x1280 phone in portrait
	 * gives 720*245/303-80 = 502, ControlHeight = (1280-502)/2+40 = 429, and side margins of 12.
	 */
	private void setContrallDisplay() {
		if (context.getResources().getBoolean(R.bool.isTablet)) {
			int Controlweight;
			if (iScreenHeight > iScreenWidth) {
				Controlweight = iScreenWidth * 225 / 270;
				
			} else {
				Controlweight = iScreenHeight * 225 / 270;
			}
			ControlHeight = (iScreenHeight - Controlweight) / 2 + 50+20;
			controllerParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
			controllerParams.setMargins(iScreenWidth / 60, 0,
					iScreenWidth / 60, 100);
		} else {
			int Controlweight;
			if (iScreenHeight > iScreenWidth) {
				Controlweight = iScreenWidth * 245 / 303-80;
				
			} else {
				Controlweight = iScreenHeight * 245 / 303-80;
			}
			ControlHeight = (iScreenHeight - Controlweight) / 2 + 40;
			controllerParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
			controllerParams.setMargins(iScreenWidth / 60, 0,
					iScreenWidth / 60, 100);
		}
		mediacontroller.setLayoutParams(controllerParams);
	}

}
