/*
 * Shows decoded text in an overlay root at two thirds of the screen, switches to full screen and
 * back when the text is tapped, and plays a scale-in animation each time content is shown. initAro
 * must come before showAro, because it inflates the layout into aroRoot and puts the tap listener
 * on textView. The isFullScreen flag is shared by the listener, showAro and
 * onConfigurationChanged, so every resize keeps the last chosen mode. Only aroRoot's frame
 * changes; no separate background view is handled.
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
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.syvevik.touchshow.R;
import cn.syvevik.touchshow.scan.AROInterface;
import cn.syvevik.touchshow.scan.ui.WebLinkButton;
import cn.syvevik.touchshow.util.DeviceUtil;

public class TextARO implements AROInterface {

    private TextView textView;
    private RelativeLayout aroRoot;
    private Context context;
    /**
     * Starts false, so content first appears at two-thirds size.
     */
    private boolean isFullScreen;
    private boolean isTablet;
    private boolean isWebLink;
    private WebLinkButton webLinkButton;
    private ProgressDialog progressDialog;


    public TextARO(Context context, RelativeLayout aroRoot, ProgressDialog progressDialog, boolean isTablet,
                   boolean isWebLink, WebLinkButton webLinkButton) {

        this.context = context;
        this.aroRoot = aroRoot;
        this.progressDialog = progressDialog;
        this.isTablet = isTablet;
        this.isWebLink = isWebLink;
        this.webLinkButton = webLinkButton;
    }

    @Override
    public void initAro() {

        // Views come first, because initListeners dereferences textView.
        initViews();
        initListeners();
    }


    private void initViews() {
        View view = LayoutInflater.from(context).inflate(R.layout.text, aroRoot);
        textView = (TextView) view.findViewById(R.id.textViewDisplay);
    }

    private void initListeners() {
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isFullScreen = !isFullScreen;
                showView();
            }
        });
    }

    @Override
    public void showAro(String content, SurfaceView surfaceView) {

        // &amp; is decoded last, so &amp;lt; becomes &lt; and is not turned into <. A null content
        // throws here.
        String result = content.replaceAll("&lt;", "<")
                .replaceAll("&gt;", ">").replaceAll("&amp;", "&");
        if (TextUtils.isEmpty(result)) {
            textView.setText("");
        } else {
            textView.setText(result);
        }
        progressDialog.dismiss();
        showView();
        aroRoot.setVisibility(View.VISIBLE);

        // The animation is attached only after the root is sized and visible.
        setScaleanmation();
    }

    @Override
    public void closeARO() {

        // Removing the inflated views means initAro must run again before showAro. The progress
        // dialog is not touched here.
        aroRoot.removeAllViews();
        aroRoot.setBackgroundResource(R.drawable.scan_framenull);
    }

    @Override
    public void onTakePhotoFinished() {
    }

    private void setScaleanmation() {
        ScaleAnimation aniScale;
        // Width scales from 0 to full while height stays unchanged over 500 ms. The pivot is the
        // absolute pixel (1, 0), so the root widens out from its left edge.
        aniScale = new ScaleAnimation(0, 1, 1, 1, 1, 0);
        aniScale.setDuration(500);
        aniScale.getInterpolator();
        aroRoot.setAnimation(aniScale);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only the size is redone, since the frame drawable does not depend on orientation.
        showView();
    }

    private void showView() {
        ViewGroup.LayoutParams lp = aroRoot.getLayoutParams();
        // On a 1080x1920 screen, windowed mode is 720x1280 and full screen is 1080x1920. The web
        // link button, when used, is hidden only in full screen.
        Point screenSize = DeviceUtil.getScreenSize(context);

        if (isFullScreen) {
            lp.width = screenSize.x;
            lp.height = screenSize.y;
            if (isWebLink) {
                webLinkButton.setVisibility(View.GONE);
            }
        } else {
            lp.width = (int) (screenSize.x * 2.0 / 3);
            lp.height = (int) (screenSize.y * 2.0 / 3);
            if (isWebLink) {
                webLinkButton.setVisibility(View.VISIBLE);
            }
        }
        aroRoot.setLayoutParams(lp);

        if (isTablet) {
            aroRoot.setBackgroundResource(R.drawable.scan_text_full_frame_tab7);
        } else {
            aroRoot.setBackgroundResource(R.drawable.scan_text_full_frame);
        }
    }


}
