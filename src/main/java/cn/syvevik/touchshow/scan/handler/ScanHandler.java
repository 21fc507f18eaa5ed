/*
 * Turns message codes posted to this handler into calls on the scan screen's UI methods, holding
 * the screen only through a weak reference. Messages that arrive after the screen has been
 * collected, or that carry an unknown code, are dropped.
 */
package cn.syvevik.touchshow.scan.handler;

import android.os.Handler;
import android.os.Message;

import cn.syvevik.touchshow.scan.ScanActivity;

import java.lang.ref.WeakReference;

public final class ScanHandler extends Handler {

	public static final int SHOW_UNZIPING_BAR = 1;
    public static final int SHOW_PARSING_BAR = 2;
    public static final int SHOW_PARSING_ERROR_DIALOG = 3;
    public static final int REMOVE_ALL_VIEWS = 4;
    public static final int LOADBAR_GONE = 5;

    /**
     * Weak so that queued messages do not keep a finished activity in memory.
     */
    private final WeakReference<ScanActivity> activityRef;

    public ScanHandler(ScanActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        ScanActivity activity = activityRef.get();
        if (activity != null) {
            switch (msg.what) {
                case SHOW_UNZIPING_BAR:
                    activity.showUnzipingBar();
                    break;
                case SHOW_PARSING_BAR:
                    activity.showParsingBar();
                    break;
                case SHOW_PARSING_ERROR_DIALOG:
                    activity.showParsingErrorDialog();
                    break;
                case REMOVE_ALL_VIEWS:
                	activity.resetAroRoot();
                	break;
                case LOADBAR_GONE:
                	activity.loadBarGone();
                	break;
            }
        }
    }

    /**
     * Drops queued unzip, parsing and error messages; pending REMOVE_ALL_VIEWS and LOADBAR_GONE
     * messages still run.
     */
    public void clear() {
        removeMessages(SHOW_UNZIPING_BAR);
        removeMessages(SHOW_PARSING_BAR);
        removeMessages(SHOW_PARSING_ERROR_DIALOG);
    }
}
