/*
 * Operations a player must offer: set up, show the item at a path in a SurfaceView, react to
 * configuration changes and photo completion, and close.
 */
package cn.syvevik.touchshow.scan;

import android.content.res.Configuration;
import android.view.SurfaceView;

public interface AROInterface {
    public void initAro();

    public void showAro(String path, SurfaceView surfaceView);

    public void onConfigurationChanged(Configuration newConfig);

    public void onTakePhotoFinished();

    public void closeARO();
}
