/*
 * Shows decoded text in an overlay root laid over a separate styled background view. The overlay
 * is sized to two thirds of the screen, and tapping the text switches it to full screen and back.
 * initAro must run before showAro, because it inflates the layout into aroRoot and sets textView.
 * showAro fills in the text, picks a background for the orientation and tablet flag, closes the
 * progress dialog, and sizes the overlay through showView. The isFullScreen flag is shared by the
 * tap listener, showAro and onConfigurationChanged, so the chosen size carries over to new content
 * and to rotation.
 */
package cn.syvevik.touchshow.arodisplay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.syvevik.touchshow.R;
import cn.syvevik.touchshow.scan.AROInterface;
import cn.syvevik.touchshow.scan.ui.WebLinkButton;
import cn.syvevik.touchshow.util.DeviceUtil;

public class StylishTextARO implements AROInterface {

    private TextView textView;
    private RelativeLayout aroRoot;
    private Context context;
    private WebLinkButton webLinkButton;
    /**
     * Starts false, so the first showAro draws the two-thirds size; each tap on the text flips it.
     */
    private boolean isFullScreen;
    private boolean isWebLink;
    private boolean isTablet;
    private ProgressDialog progressDialog;

    private View backgroundView;

    public StylishTextARO(Context context, RelativeLayout aroRoot, boolean isTablet,
                          ProgressDialog progressDialog, View backgroundView,WebLinkButton webLinkButton,
                          boolean isWebLink) {
        this.context = context;
        this.aroRoot = aroRoot;
        this.isTablet = isTablet;
        this.progressDialog = progressDialog;
        this.backgroundView = backgroundView;
        this.webLinkButton = webLinkButton;
        this.isWebLink = isWebLink;
    }

    @Override
    public void initAro() {
        // With aroRoot passed as parent, inflate attaches the layout to it and returns aroRoot, so
        // the lookup searches inside the overlay.
        View view = LayoutInflater.from(context).inflate(R.layout.text, aroRoot);
        textView = (TextView) view.findViewById(R.id.textViewDisplay);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isFullScreen = !isFullScreen;
                showView();
            }
        });
    }

    @Override
    public void showAro(String contentData, SurfaceView surfaceView) {

        // Only these three entities are decoded. &amp; is replaced last, so input such as &amp;lt;
        // ends as &lt; rather than being decoded twice into <. A null contentData throws here.
        String result = contentData.replaceAll("&lt;", "<")
                .replaceAll("&gt;", ">").replaceAll("&amp;", "&");
        if (TextUtils.isEmpty(result)) {
            textView.setText("");
        } else {
            textView.setText(result);
        }
        // The background is chosen from the orientation at display time; onConfigurationChanged
        // keeps it in step afterwards.
        if (DeviceUtil.isPortrait(context)) {
            backgroundView.setBackgroundResource(isTablet ? R.drawable.scan_stylish_bg_tab7 : R.drawable.scan_stylish_bg);
        } else {
            backgroundView.setBackgroundResource(isTablet ? R.drawable.scan_stylish_bg_land_tab7 : R.drawable.scan_stylish_bg_land);
        }
        progressDialog.dismiss();
        // showView runs before the root is made visible, so the root appears already sized.
        showView();
        aroRoot.setVisibility(View.VISIBLE);
    }

    @Override
    public void closeARO() {
        // Dropping the inflated views means initAro must run again before another showAro. Both
        // the root and the background view are reset to scan_framenull.
        aroRoot.removeAllViews();
        aroRoot.setBackgroundResource(R.drawable.scan_framenull);
        backgroundView.setBackgroundResource(R.drawable.scan_framenull);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reads the screen size again so the current full-screen or two-thirds mode fits the new
        // orientation. Any orientation other than portrait gets the landscape background.
        showView();
        if (isTablet) {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                backgroundView.setBackgroundResource(R.drawable.scan_stylish_bg_tab7);
            } else {
                backgroundView.setBackgroundResource(R.drawable.scan_stylish_bg_land_tab7);
            }
        } else {
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                backgroundView.setBackgroundResource(R.drawable.scan_stylish_bg);
            } else {
                backgroundView.setBackgroundResource(R.drawable.scan_stylish_bg_land);
            }
        }
    }

    private void showView() {
        // The existing layout params are edited in place and then set back, which makes the root
        // lay out again. The web link button, when used, is hidden in full screen and shown
        // otherwise.
        ViewGroup.LayoutParams lp = aroRoot.getLayoutParams();
        Point screenSize = DeviceUtil.getScreenSize(context);

        if (isFullScreen) {
            lp.width = screenSize.x;
            lp.height = screenSize.y;
            if (isWebLink){
                webLinkButton.setVisibility(View.GONE);
            }
        } else {
            // For example, a 1080x1920 screen gives (int)(720.0) by (int)(1280.0) = 720x1280. A
            // width of 1081 gives 720.67, truncated to 720.
            lp.width = (int) (screenSize.x * 2.0 / 3);
            lp.height = (int) (screenSize.y * 2.0 / 3);
            if (isWebLink) {
                webLinkButton.setVisibility(View.VISIBLE);
            }
        }
        aroRoot.setLayoutParams(lp);

        // The frame drawable depends only on isTablet and is reapplied on each resize.
        if (isTablet) {
            aroRoot.setBackgroundResource(R.drawable.scan_stylish_full_text_frame_tab7);
        } else {
            aroRoot.setBackgroundResource(R.drawable.scan_stylish_full_text_frame);
        }
    }

    @Override
    public void onTakePhotoFinished() {

    }


}
