/*
 * Plays a video from a path inside the overlay root, scales it to keep its aspect ratio, and
 * reports playback failure with a dialog that sends the scan activity back to scan mode. initAro
 * resets the root to fill its parent, hides the close and web-link buttons, inflates the video
 * layout, and registers this object as the prepared and error listener. showAro only sets the
 * path; playback starts in onPrepared once the player knows the video size. onPrepared and
 * onConfigurationChanged both call setScreen, which sizes the display from the stored video size
 * and isLandscape, and does nothing before preparation. closeARO dismisses the dialogs and tears
 * down the controller and views.
 */
package cn.syvevik.touchshow.arodisplay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import cn.syvevik.touchshow.R;
import cn.syvevik.touchshow.scan.AROInterface;
import cn.syvevik.touchshow.scan.ScanActivity;
import cn.syvevik.touchshow.util.DeviceUtil;

public class VideoARO implements AROInterface, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    private VideoView videoView;
    private RelativeLayout relVideoDisplay;
    private MediaController mediaController;
    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;
    private Context context;
    private RelativeLayout aroRoot;
    private ImageButton btnCloseARO;
    private Button btnWebLink;
    private boolean isWebLink;
    private ScanActivity scanActivity;
    private int videoWidth;
    private int videoHeight;
    /**
     * Set in onPrepared; until then, setScreen leaves the display size alone.
     */
    private boolean videoIsPrepare = false;
    /**
     * Starts false, so before the first configuration change setScreen takes the portrait branch.
     */
    private boolean isLandscape;
    /**
     * Ensures that repeated error callbacks show only one dialog; showAro clears it for each new
     * path.
     */
    private boolean isError = false;
    private View view;

    public VideoARO(Context context, RelativeLayout aroRoot,
                    ImageButton btnCloseARO, Button btnWebLink, ScanActivity scanActivity,
                    boolean isWebLink, ProgressDialog progressDialog) {

        this.context = context;
        this.aroRoot = aroRoot;
        this.btnCloseARO = btnCloseARO;
        this.btnWebLink = btnWebLink;
        this.isWebLink = isWebLink;
        this.scanActivity = scanActivity;
        this.progressDialog = progressDialog;
    }

    @Override
    public void initAro() {

        // Clears earlier content and replaces the root's params with fresh match-parent ones
        // centred in the parent, discarding any size set earlier.
        aroRoot.removeAllViews();
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        aroRoot.setLayoutParams(lp);
        btnWebLink.setVisibility(View.GONE);
        btnCloseARO.setVisibility(View.GONE);
        btnCloseARO.setPadding(0, 0, 0, 0);
        // inflate returns aroRoot here, so both lookups search the overlay.
        view = LayoutInflater.from(context).inflate(R.layout.video, aroRoot);
        videoView = (VideoView) view.findViewById(R.id.videoView);
        relVideoDisplay = (RelativeLayout) view.findViewById(R.id.videoARO);
        // 创建媒体控制器
        mediaController = new MediaController(context);
        // 绑定视频播放控件和媒体控制器
        videoView.setMediaController(mediaController);
        // 绑定媒体控制器和视频播放器
        mediaController.setMediaPlayer(videoView);
        videoView.setOnPreparedListener(this);
        videoView.setOnErrorListener(this);
        // Places the video surface above ordinary SurfaceViews in the same window, while the
        // window's own views stay on top.
        videoView.setZOrderMediaOverlay(true);
    }

    @Override
    public void showAro(String contentData, SurfaceView surfaceView) {

        // The progress dialog stays up until onPrepared or onError dismisses it. The surfaceView
        // argument is unused.
        isError = false;
        videoView.setVideoPath(contentData);
    }

    @Override
    public void closeARO() {
        // Each dialog is dismissed and then set to null, so a repeated closeARO skips it. initAro
        // creates a new controller for the next use.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        if (mediaController != null) {
            mediaController.setVisibility(View.GONE);
            mediaController.removeAllViews();
            mediaController = null;
        }
        aroRoot.removeAllViews();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Any orientation other than landscape, including undefined, is treated as portrait.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
        } else {
            isLandscape = false;
        }
        setScreen();
    }

    private void setScreen() {
        // In portrait the display fills the screen width and the height follows the aspect ratio.
        // For example, a 1080-wide screen and a 1280x720 video give 1080/1280*720 = 607.5,
        // truncated to 607. If both video sizes are 0, the float result is NaN and casts to 0.
        if (videoIsPrepare && (!isLandscape)) {
            if (isWebLink) {
                btnWebLink.setVisibility(View.VISIBLE);
            }
            int width = DeviceUtil.getScreenSize(context).x;
            int height = (int) ((float) width / (float) videoWidth * (float) videoHeight);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    width, height);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            relVideoDisplay.setLayoutParams(lp);
            relVideoDisplay.invalidate();
        }
        // In landscape the height fills the screen. For example, a screen 1080 high and a 1280x720
        // video give 1080/720*1280 = 1920 wide. The web link button is hidden here.
        if (videoIsPrepare && (isLandscape)) {
            if (isWebLink) {
                btnWebLink.setVisibility(View.GONE);
            }
            int height = DeviceUtil.getScreenSize(context).y;
            int width = (int) ((float) height / (float) videoHeight * (float) videoWidth);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    width, height);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
            relVideoDisplay.setLayoutParams(lp);
            relVideoDisplay.invalidate();

        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The flag and the size must be stored before setScreen, which otherwise skips sizing.
        progressDialog.dismiss();
        videoIsPrepare = true;
        // 视频的宽
        videoWidth = mp.getVideoWidth();
        // 视频的高
        videoHeight = mp.getVideoHeight();
        setScreen();
        // The close button appears only once the video is ready, since initAro hid it.
        btnCloseARO.setVisibility(View.VISIBLE);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Playback starts only here, not in showAro.
        videoView.start();
    }


    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Stops the player, drops the progress dialog and builds a dialog with a single OK button.
        if (!isError) {
            isError = true;
            mp.stop();
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.playvideo_error)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Content mode is left before scan mode is entered.
                                    scanActivity.exitContentMode();
                                    scanActivity.enterScanMode();
                                }
                            });
            alertDialog = builder.create();
            // Touches outside the dialog are ignored, and the back key is consumed by returning
            // true, so OK is the only way to close it.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        return true;
                    } else {
                        return false;
                    }
                }
            });
            alertDialog.show();
        }

        // Returning true marks the error as handled, so VideoView does not show its own error
        // dialog as well.
        return true;
    }

    @Override
    public void onTakePhotoFinished() {

    }

}
