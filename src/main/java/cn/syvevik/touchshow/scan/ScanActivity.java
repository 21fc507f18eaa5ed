/*
 * Runs the camera scanning screen. ARCore decodes codes from the preview and calls onDecodeSucceed
 * or onDecodeFailed; an AROTask then either offers a plain link or fetches an XML description over
 * HTTP and parses it into the xml* fields. getARO turns the parsed Type into an aroType code, and
 * showARO picks the matching display object (text, image, video, sound, photo, 3D) or a link
 * prompt, which fills aroRoot until exitContentMode closes it. The field dialog is a single slot
 * for the alert being shown, and AROTask results are dropped while it is set. Views, receivers and
 * ARCore are built in onStart and torn down in onStop, and scanning is armed again through
 * enterScanMode, the scan circle's animation end and then the back button's animation end.
 */
package cn.syvevik.touchshow.scan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.syvevik.touchshow.MainActivity;
import cn.syvevik.touchshow.R;
import cn.syvevik.touchshow.application.AppApplication;
import cn.syvevik.touchshow.arodisplay.Dynamic3DARO;
import cn.syvevik.touchshow.arodisplay.DynamicImageARO;
import cn.syvevik.touchshow.arodisplay.PhotoARO;
import cn.syvevik.touchshow.arodisplay.SoundARO;
import cn.syvevik.touchshow.arodisplay.Static3DARO;
import cn.syvevik.touchshow.arodisplay.StaticImageARO;
import cn.syvevik.touchshow.arodisplay.StylishTextARO;
import cn.syvevik.touchshow.arodisplay.TextARO;
import cn.syvevik.touchshow.arodisplay.VideoARO;
import cn.syvevik.touchshow.arodisplay.ar3d.task.LoadDynamic3DTask;
import cn.syvevik.touchshow.arodisplay.ar3d.task.LoadStatic3DTask;
import cn.syvevik.touchshow.broadcast.ScanBroadcastReceiver;
import cn.syvevik.touchshow.decode.ARCore;
import cn.syvevik.touchshow.decode.ARInterface;
import cn.syvevik.touchshow.scan.broadcast.ScreenReceiver;
import cn.syvevik.touchshow.scan.handler.ScanHandler;
import cn.syvevik.touchshow.scan.ui.BackButton;
import cn.syvevik.touchshow.scan.ui.LoadBar;
import cn.syvevik.touchshow.scan.ui.ScanCircle;
import cn.syvevik.touchshow.scan.ui.WebLinkButton;
import cn.syvevik.touchshow.util.DialogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ScanActivity extends Activity implements ARInterface{
	/**
	 * aroType codes set by getARO from the XML Type attribute and switched on in showARO; ARO_NONE
	 * also marks that nothing has been chosen yet.
	 */
	private final int ARO_NONE = 0;
	private final int ARO_TEXT = 1;
	private final int ARO_STYLISH_TEXT = 2;
	private final int ARO_IMAGE = 3;
	private final int ARO_VIDEO = 4;
	private final int ARO_SOUND = 5;
	private final int ARO_NOT_DISP_WEB = 6;
	private final int ARO_ACTIBOOK = 7;
	private final int ARO_PHOTO = 8;
	private final int ARO_STATIC_3D = 9;
	private final int ARO_ANIMATION_3D = 11;

	/**
	 * Values of the Type attribute on the ARO element, compared case-sensitively in getARO.
	 */
	private final String ARO_TYPE_TEXT = "TEXT";
	private final String ARO_TYPE_STYLISHTEXT = "STYLETEXT";
	private final String ARO_TYPE_IMAGE = "IMAGE";
	private final String ARO_TYPE_VIDEO = "MOVIE";
	private final String ARO_TYPE_SOUND = "SOUND";
	private final String ARO_TYPE_ACTIBOOK = "ACTIBOOK";
	private final String ARO_TYPE_WEB = "WEB";
	private final String ARO_TYPE_STATIC_3D = "3D";
	private final String ARO_TYPE_DYNAMIC_3D = "Dynamic3D";
	private final String ARO_TYPE_PHOTO = "PHOTO";
	/**
	 * Appended to text messages in getARO before TextARO or StylishTextARO shows them.
	 */
	private final String ADUJUSTMENT_ARO_TEXT_STRING = "　　\n\n\n";

	final String XML_TAG_MENTE_MESSAGE = "message";
	final String XML_TAG_MENTE_URL = "url";

	/**
	 * Element and attribute names read by parserXML; ENABLE is the attribute read on both WEBLINK
	 * and FULLSCREEN, and WEBLINK names the element whose attribute enables the link as well as
	 * the one whose text is the link target.
	 */
	private final String XML_TYPE = "Type";
	private final String XML_WEBLINK_ENABLE = "ENABLE";
	private final String XML_FULLSCREEN_ENABLE = "ENABLE";
	private final String XML_MESSAGE = "MESSAGE";
	private final String XML_WEBLINKTITLE = "WEBLINKTITLE";
	private final String XML_FULLSCREEN = "FULLSCREEN";
	private final String XML_WEBLINK = "WEBLINK";
	private final String XML_PATH = "PATH";
	private final String XML_ARO = "ARO";

	private RelativeLayout scanRootView,aroRoot,mCameraLayout;
	private ImageButton closeAROBtn,closeDownloadBtn;
	private ImageView logo;
	private BackButton backButton; 
	private WebLinkButton webLinkButton;
	private ScanCircle scanCircle;
	private SurfaceView scanSurfaceView;
	
	/**
	 * isDisplayAR is true from showARO until exitContentMode. isScaning records whether arCore
	 * scanning was started, so the back button's animation end does not start it twice.
	 * isFullScrean flips on each configuration change while content shows.
	 */
	private boolean isFullScrean, isWeblink, isScaning, isDisplayAR;
	
	/**
	 * Parsed values filled by parserXML and emptied by clearXML; webBrUrl instead holds a decoded
	 * link that AROTask passes through without fetching.
	 */
	private String xmlType,strPath, xmlMessage,strWebLinkPath, strWebLinkTitle, webBrUrl;
	private Intent intent;
	/**
	 * The display object for the current content; null while scanning, and released through
	 * closeARO.
	 */
	private AROInterface displayARO;
	private LoadDynamic3DTask loadDynamic3DTask;
	private LoadStatic3DTask loadStatic3DTask;
	
	/**
	 * The fetch-and-parse task started for each decode; cancleAroTask marks it stopped and drops
	 * the reference.
	 */
	private AROTask aroTask;
	private OrientationEventListener orientationEventListener;
	private ProgressDialog progressDialog;
	private View mbackgroundView;
	/**
	 * The one alert currently held. AROTask results are ignored while it is non-null, and the
	 * dismiss handlers that set it back to null reopen the slot.
	 */
	private Dialog dialog;

	private AppApplication application;

	private ARCore arCore;
	private ScanBroadcastReceiver receiver;

	/**
	 * Download progress bar shown by showStatic3D and showDynamic3D and relabelled by
	 * showUnzipingBar and showParsingBar.
	 */
	public LoadBar loadBar;
	public ScanHandler scanHandler;
	private Context mContext;
	private AudioManager audioManager;
	private MediaPlayer mediaPlayer ;
	private int aroType = ARO_NONE;
	/**
	 * While false the back button does nothing: showARO clears it and exitContentMode sets it
	 * again, so back can finish the activity only while scanning.
	 */
	private boolean islongclick_back = true;
	
	/**
	 * Only the application and an orientation listener are set up here. The listener uses arCore,
	 * which onStart assigns; it is enabled in onResume, after onStart, and disabled in onPause,
	 * before onStop sets arCore to null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		application = ((AppApplication) getApplication());
		orientationEventListener = new OrientationEventListener(this){
			@Override
			public void onOrientationChanged(int orientation) {
				// ORIENTATION_UNKNOWN, reported when the device lies flat, is ignored.
				if(orientation != OrientationEventListener.ORIENTATION_UNKNOWN){
					arCore.onOrientationChanged();
				}
			}
		};
	}

	/**
	 * Rebuilds the whole screen on every start: inflate, read parameters, find views, attach
	 * listeners, hide overlays, then configure the shared ARCore instance with this activity as
	 * its decode callback. initViews must run before hideAllCmps touches the views, and initParams
	 * registers the receiver that onStop unregisters.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		setContentView(R.layout.scan);
		initParams();
		initViews();
		initEventListeners();
		hideAllCmps();
		
		// ARCore is a shared instance, so the access key, callback, surface and camera layout are
		// set again on each start.
		arCore = ARCore.getARCoreInstance();
		arCore.setAccessKey(getString(R.string.access_key));
		arCore.setCallBack(this);
		arCore.setParams(mContext, this, scanSurfaceView);
		arCore.setmCameraLayout(mCameraLayout);
		
		// When ARCore finishes taking a photo, the current display object (PhotoARO in photo mode)
		// is told so it can show the result.
		arCore.setArCoreEventListner(new ARCore.ARCoreEventListner() {
			
			@Override
			public void onTakePhotoFinished() {
				if(displayARO != null){
					displayARO.onTakePhotoFinished();
				}
			}
		});
		// The upload address comes from one of two string resources, chosen by the isAWS boolean
		// resource.
		if(isAws(mContext)){
			arCore.imageUploadURL = getString(R.string.image_upload_url);
		}else{
			arCore.imageUploadURL = getString(R.string.image_upload_url_187);
		}
		arCore.onStart();
		
		setAudioMannerMode();
		
		initScreenReceiver();
		
		// Shows the scan frame and circle; decoding begins only when the circle's animation ends.
		enterScanMode();
	}

	@Override
	protected void onResume() {
		super.onResume();
		orientationEventListener.enable();
		arCore.onResume();
		
		// Orientation is set back to follow the sensor on each resume, undoing the portrait lock
		// that showPhoto applies.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
	}

	@Override
	protected void onPause() {
		super.onPause();
		orientationEventListener.disable();
		arCore.onPause();
	}

	/**
	 * Tears down in order: hide overlays, unregister the broadcast receiver, close content and
	 * clear parsed data, cancel the fetch task, dismiss the held dialog, then stop ARCore, release
	 * the detect sound and cancel the static 3D loader. Afterwards arCore and scanRootView are
	 * null, so onStart must run again before either is used.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		hideAllCmps();
		if(receiver != null){
			unregisterReceiver(receiver);
		}
		closeARO();
		clearXML();
		cancleAroTask();
		clearDialog();

		arCore.onStop();
		scanRootView.removeAllViews();
		scanRootView = null;
		mediaPlayer.release();
		arCore.stopScanning();
		arCore.stopCapture();
		arCore = null;
		
		// The static loader gets its onCancelled hook, the AsyncTask cancel and its own cancel
		// method, the same sequence as the close-download button.
		if(loadStatic3DTask != null){
			loadStatic3DTask.onCancelled();
			loadStatic3DTask.cancel(true);
			loadStatic3DTask.cancel();
			loadStatic3DTask = null;
		}
		
		deinitScreenReceiver();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * ARCore callback for a failed decode. Scanning stays stopped; the error dialog's button or
	 * back returns to MainActivity.
	 */
	@Override
	public void onDecodeFailed() {
		arCore.stopScanning();
		isScaning = false;
		showDecodeErrorDialog();
	}

	@Override
	public void onDecodeSucceed(String strResult) {
		arCore.stopScanning();
		isScaning = false;
		aroTask = new AROTask();
		String s = strResult.replaceAll("\n", "").replaceAll("\r", "").replaceFirst("/cocoAR", "/admin");
		if (s.indexOf("qrCodeAccess.htm?") > 0) {
			aroTask.execute(new String[] { null, s });
		} else {
			aroTask.execute(new String[] { s, null });
		}
	}
	
	private boolean isTablet() {
		return getResources().getBoolean(R.bool.isTablet);
	}
	
	private boolean isAws(Context context){
		return getResources().getBoolean(R.bool.isAWS);
	}
	
	/**
	 * Dismisses and forgets the held dialog, which reopens the slot so AROTask results are handled
	 * again.
	 */
	private void clearDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Calls onCancelled directly so isTaskStop is set at once, then asks AsyncTask to cancel. A
	 * task already past its isTaskStop check still finishes its fetch, but once it is cancelled
	 * AsyncTask does not deliver onPostExecute.
	 */
	private void cancleAroTask() {
		if (aroTask != null) {
			aroTask.onCancelled();
			aroTask.cancel(true);
			aroTask = null;
		}
	}

	private void closeARO() {
		if (displayARO != null) {
			displayARO.closeARO();
			displayARO = null;
		}
	}

	/**
	 * Resets every parsed value and aroType, so a failed or partial parse cannot reuse the
	 * previous scan's fields; webBrUrl is not touched.
	 */
	private void clearXML() {
		this.xmlType = null;
		this.xmlMessage = null;
		this.strPath = null;
		this.strWebLinkPath = null;
		this.isWeblink = false;
		this.strWebLinkTitle = null;
		aroType = ARO_NONE;
	}

	/**
	 * Without content, only the frame background is redrawn for the new orientation. With content,
	 * the web link button (if enabled) and the display object adapt themselves, and isFullScrean
	 * flips. arCore is checked because this can run when onStop has already set it to null.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (isDisplayAR) {
			isFullScrean = !isFullScrean;
		}
		if(arCore != null){
			arCore.onConfigurationChanged();
		}
		if (!isDisplayAR) {
			setCameraLayoutbackground();
		} else {
			if (this.isWeblink == true) {
				webLinkButton.onConfigurationChanged();
			}
			if (displayARO != null) {
				displayARO.onConfigurationChanged(newConfig);
			}
		}
	}

	/**
	 * Creates the detect sound, the handler and a receiver for the action named after
	 * ScanBroadcastReceiver's class, then checks for a server message before resetting the state
	 * flags.
	 */
	private void initParams() {
		mContext  = getApplicationContext();
		
		mediaPlayer = MediaPlayer.create(mContext,R.raw.detect);
		scanHandler = new ScanHandler(this);
		receiver = new ScanBroadcastReceiver();
		receiver.setActivity(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ScanBroadcastReceiver.class.getName());
		registerReceiver(receiver, filter);
		
		// arCore is null at this point on every start, so this dialog stops nothing itself.
		// Scanning stays off because the back button's animation end starts it only while the
		// message status is 0.
		tryShowServerMaintenanceMessage();
		isDisplayAR = false;
		isScaning = false;
		isFullScrean = true;
		islongclick_back = true;
	}

	/**
	 * Binds the layout views and builds one spinner dialog that this class and the display objects
	 * share.
	 */
	private void initViews(){
		scanCircle = (ScanCircle) findViewById(R.id.scan_circle);
		backButton = (BackButton)findViewById(R.id.idScanIbtBack);
		logo = (ImageView)findViewById(R.id.idScanCocoarLogoStringVertical);
		scanSurfaceView = (SurfaceView)findViewById(R.id.idScanSurfaceView);
		webLinkButton = (WebLinkButton)findViewById(R.id.idScanWebLink);
		closeAROBtn = (ImageButton)findViewById(R.id.idcloseText);
		closeDownloadBtn = (ImageButton)findViewById(R.id.idcloseDownload);
		aroRoot = (RelativeLayout)findViewById(R.id.idDisplayaro);
		scanRootView = (RelativeLayout)findViewById(R.id.scan_root_view);
		loadBar = (LoadBar)findViewById(R.id.downloadBar);
		loadBar.setTablet(application.isTablet);
		loadBar.onOrientationChanged();
		mCameraLayout = (RelativeLayout) findViewById(R.id.camera_layout);
		mbackgroundView = findViewById(R.id.backgroundView);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCanceledOnTouchOutside(false);
		// Back on the spinner closes any content and finishes the activity. Every key is consumed,
		// so together with the outside-touch setting the spinner cannot be dismissed by the user
		// in any other way.
		progressDialog.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {  
		        
		        if (keyCode == KeyEvent.KEYCODE_BACK) {  
		        	closeARO();
		        	finish();
		        }  
		        return true;  
		    }  
		});
	}
	
	private void initEventListeners(){
		closeAROBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				exitContentMode();
				enterScanMode();
			}
		});
		// Stops whichever 3D download is running, nulls its field and returns to the scan screen.
		closeDownloadBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(loadStatic3DTask != null){
					loadStatic3DTask.onCancelled();
					loadStatic3DTask.cancel(true);
					loadStatic3DTask.cancel();
					loadStatic3DTask = null;
				}
				if(loadDynamic3DTask != null){
					loadDynamic3DTask.cancel();
					loadDynamic3DTask = null;
				}
				enterScanMode();
			}
		});
		webLinkButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showWeblink(strWebLinkPath);
			}
		});
		// Back finishes only while no content is shown (see islongclick_back).
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(islongclick_back){
					finish();
				}
			}
		});
		// Returning true consumes the long press, so a long press on the link button does not also
		// perform the click that opens the link.
		webLinkButton.setOnLongClickListener(new View.OnLongClickListener() {			
			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		// The scan circle's scale animation ending is what arms decoding through
		// enterScanningMode.
		scanCircle.setScanCircleEventListner(new ScanCircle.ScanCircleEventListner() {
			public void onScaleAnmationEnd() {
				enterScanningMode();
			}
		});
		// Starts scanning after the back button animates in, but only when not already scanning
		// and the server message status is 0; a nonzero status leaves scanning off behind the
		// maintenance dialog.
		backButton.setBackButtonEventListner(new BackButton.BackButtonEventListner()
		{
			public void onAnimationEnd() {
				if(!isScaning){
					if(application.getMessageInfo().getStatus() == 0){
						if(arCore != null){
							arCore.startScanning();				
						}
						isScaning = true;
					}
				}
			}
		});
	}
	
	/**
	 * Hides every overlay and the spinner but leaves the scan circle and camera frame alone;
	 * callers pair it with scanCircle.show or hide.
	 */
	private void hideAllCmps() {
		backButton.hide();
		logo.setVisibility(View.GONE);
		webLinkButton.setVisibility(View.GONE);
		closeAROBtn.setVisibility(View.GONE);
		closeDownloadBtn.setVisibility(View.GONE);
		aroRoot.setVisibility(View.GONE);
		loadBar.setVisibility(View.GONE);
		progressDialog.dismiss();
	}
	
	public void loadBarGone(){
		loadBar.setVisibility(View.GONE);	
	}

	/**
	 * Returns to the idle scan screen with the frame drawn for the current orientation; the
	 * circle's animation end then calls enterScanningMode.
	 */
	public void enterScanMode() {
		hideAllCmps();
		setCameraLayoutbackground();
		webLinkButton.setVisibility(View.GONE);
		closeAROBtn.setVisibility(View.GONE);
		progressDialog.dismiss();
		scanCircle.show();
	}
	/**
	 * Shows the logo and back button and starts ARCore's decode task; scanning itself starts when
	 * the back button's animation ends.
	 */
	private void enterScanningMode() {
		logo.setVisibility(View.VISIBLE);
		backButton.show();
		arCore.startDecodeTask();
	}

	/**
	 * Reads the current ringer mode and sets the same mode back; a value outside the three cases
	 * is left untouched.
	 */
	private void setAudioMannerMode() {
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		switch (audioManager.getRingerMode()) {
		case AudioManager.RINGER_MODE_NORMAL:// 正常
			audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
			break;
		case AudioManager.RINGER_MODE_SILENT: //消音
			audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			break;
		case AudioManager.RINGER_MODE_VIBRATE://震动
			audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
			break;
		}
	}

	/**
	 * Hides the scan controls, plays the detect sound, swaps in the empty frame background and
	 * shows the spinner while content loads. The 3D paths dismiss the spinner right after calling
	 * this and show the download bar instead.
	 */
	private void enterLoadMode() {
		scanCircle.hide();
		backButton.hide();
		mediaPlayer.start();
		if (scanSurfaceView != null) {
			mbackgroundView.setBackgroundResource(R.drawable.scan_framenull);
			progressDialog.show();
		}
	}

	/**
	 * Blocking HTTP GET run on AROTask's background thread. A status other than 200 or any
	 * IOException yields null. Otherwise the lines are joined without their line breaks, so
	 * "<ARO>\n<PATH>a</PATH>" becomes "<ARO><PATH>a</PATH>". The connection and all three readers
	 * are closed in finally on every path.
	 */
	private String getAroInfo(String strUrl) {
        HttpURLConnection connection = null;  
        InputStream inStream = null; 
        InputStreamReader inputStream = null;
        BufferedReader reader = null;
        StringBuilder builder = null;
        try{
            URL url = new URL(strUrl);
            connection = (HttpURLConnection) url.openConnection();

            if(HttpURLConnection.HTTP_OK != connection.getResponseCode()){
                return null;
            }
            inStream = connection.getInputStream();

            inputStream = new InputStreamReader(inStream);

            reader = new BufferedReader(inputStream);
            builder = new StringBuilder();
            String line = null;
            while(null != (line = reader.readLine())){
                builder.append(line);
            }
            return builder.toString();
            
        }catch (IOException e) {
            e.printStackTrace();
        }finally{
            if(null != connection){
                connection.disconnect();
            }
            if(null != inStream){
                try {
                    inStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(null != inputStream){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(null != reader){
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
	/**
	 * Pull-parses the response into the xml* fields after clearing them. tag keeps the most recent
	 * start tag, since END_TAG does not reset it. Both the normal end and the exception paths
	 * return "true", so the result depends only on which fields were set before any failure;
	 * getARO then rejects a missing Type or PATH.
	 */
	private String parserXML(String aroInfo) {
		clearXML();
		// Every '&' is escaped as "&amp;", so the parser accepts a raw '&' and gives each one back
		// as it was sent; entities such as "&lt;" are then decoded in the text values.
		aroInfo = aroInfo.replaceAll("&", "&amp;");
		try {
			String tag = null;
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(aroInfo));
			int event = parser.getEventType();
			// Each pass handles one event and then advances with next(); the two local values are
			// reset for every event.
			while (event != XmlPullParser.END_DOCUMENT) {
				String xmlvalue = "";
				String xmlParamenterValue = "";
				switch (event) {
				case XmlPullParser.START_DOCUMENT:
					break;

				case XmlPullParser.START_TAG:
					tag = parser.getName();
					// On the ARO element only the Type attribute is read; other attributes are
					// ignored.
					if (TextUtils.equals(parser.getName(), XML_ARO)) {
						for (int index = 0; index < parser
								.getAttributeCount(); index++) {
							if (XML_TYPE.equals(parser
									.getAttributeName(index))) {
								xmlType = parser.getAttributeValue(index);
							}
						}
					} else if (XML_FULLSCREEN.equals(parser.getName())) {
						for (int index = 0; index < parser
								.getAttributeCount(); index++) {
							// the full screen setting is not applied
							XML_FULLSCREEN_ENABLE.equals(parser
									.getAttributeName(index));
						}
					} else if (XML_WEBLINK.equals(parser.getName())) {
						// ENABLE on WEBLINK must be exactly "TRUE" to set isWeblink; any other
						// value, including "true", clears it.
						for (int index = 0; index < parser
								.getAttributeCount(); index++) {
							if (XML_WEBLINK_ENABLE.equals(parser
									.getAttributeName(index))) {
								xmlParamenterValue = parser
										.getAttributeValue(index);
								if ("TRUE".equals(xmlParamenterValue)) {
									isWeblink = true;
								} else {
									isWeblink = false;
								}
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				case XmlPullParser.TEXT:
					xmlvalue = parser.getText();
					// Whitespace-only text between tags is skipped, so it cannot overwrite a value
					// that was already read.
					if (xmlvalue.trim().length() == 0) {
						break;
					} 
					if (XML_MESSAGE.equals(tag)) {
						// MESSAGE and WEBLINKTITLE undo &lt;, &gt; and &amp; in that order. For
						// example the server sends "a &lt;b&gt;", the pre-escape makes it "a
						// &amp;lt;b&amp;gt;", the parser returns "a &lt;b&gt;" and the
						// replacements give "a <b>".
						xmlMessage = parser.getText();
						xmlMessage = xmlMessage.replaceAll("&lt;", "<");
						xmlMessage = xmlMessage.replaceAll("&gt;", ">");
						xmlMessage = xmlMessage.replaceAll("&amp;", "&");
					} else if (XML_PATH.equals(tag)) {
						strPath = parser.getText();
						// An '&' the server escaped is decoded, e.g. "a.jpg?x=1&amp;y=2" becomes
						// "a.jpg?x=1&y=2".
						strPath = strPath.replaceAll("&amp;", "&");
					} else if (XML_WEBLINK.equals(tag)) {
						// PATH and WEBLINK undo only &amp;, so "&lt;" in a link stays as written.
						strWebLinkPath = parser.getText();
						strWebLinkPath = strWebLinkPath.replaceAll("&amp;", "&");
					} else if (XML_WEBLINKTITLE.equals(tag)) {
						strWebLinkTitle = parser.getText();
						strWebLinkTitle = strWebLinkTitle.replaceAll("&lt;", "<");
						strWebLinkTitle = strWebLinkTitle.replaceAll("&gt;", ">");
						strWebLinkTitle = strWebLinkTitle.replaceAll("&amp;", "&");
					}
					break;
				}
				event = parser.next();
			}
			return "true";
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "true";
	}


	/**
	 * Called from AROTask.onPostExecute; it first cancels and forgets that task and resets the
	 * ringer mode. It returns false when no Type was parsed or when a media, link, photo or 3D
	 * type has no PATH; text types need no path. An unknown Type returns true with ARO_NONE, which
	 * showARO treats as a link to strPath.
	 */
	private boolean getARO() {
		
		cancleAroTask();
		setAudioMannerMode();
		aroType = ARO_NONE;
		
		if (xmlType != null) {
			if (xmlType.equals(ARO_TYPE_TEXT)) {
				// If MESSAGE was absent, xmlMessage is null and Java string concatenation yields
				// "null" followed by the padding.
				xmlMessage = xmlMessage + ADUJUSTMENT_ARO_TEXT_STRING;
				aroType = ARO_TEXT;
			} else if (xmlType.equals(ARO_TYPE_STYLISHTEXT)) {
				xmlMessage = xmlMessage + ADUJUSTMENT_ARO_TEXT_STRING;
				aroType = ARO_STYLISH_TEXT;
			} else if (xmlType.equals(ARO_TYPE_IMAGE)) {
				if(strPath == null){
					return false;
				}
				aroType = ARO_IMAGE;
			} else if (xmlType.equals(ARO_TYPE_VIDEO)) {
				if(strPath == null){
					return false;
				}
				aroType = ARO_VIDEO;
			} else if (xmlType.equals(ARO_TYPE_SOUND)) {
				if(strPath == null){
					return false;
				}
				aroType = ARO_SOUND;
			} else if (xmlType.equals(ARO_TYPE_ACTIBOOK)) {
				if(strPath == null){
					return false;
				}
				aroType = ARO_ACTIBOOK;
			} else if(xmlType.equals(ARO_TYPE_WEB)){
				if(strPath == null){
					return false;
				}
				aroType = ARO_NOT_DISP_WEB;
			} else if(TextUtils.equals(xmlType, ARO_TYPE_STATIC_3D)){
				if(strPath == null){
					return false;
				}
				aroType = ARO_STATIC_3D;	
			} else if(TextUtils.equals(xmlType, ARO_TYPE_DYNAMIC_3D)){
				if(strPath == null){
					return false;
				}
				aroType = ARO_ANIMATION_3D;
			} else if(TextUtils.equals(xmlType, ARO_TYPE_PHOTO)){
				if(strPath == null){
					return false;
				}
				aroType = ARO_PHOTO;	
			}else {
				aroType = ARO_NONE;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Disables back-to-finish, hides the logo, makes aroRoot fill its parent and marks content as
	 * shown, then dispatches on the code. ACTIBOOK, WEB and ARO_NONE all go to the link prompt
	 * with strPath.
	 */
	private void showARO(int aroType) {
		islongclick_back = false;
		logo.setVisibility(View.GONE);
		
		initAroLayout();
		isDisplayAR = true;
		switch (aroType) {
		case ARO_ACTIBOOK:
		case ARO_NOT_DISP_WEB:
			showWeblink(strPath);
			break;
		case ARO_STYLISH_TEXT:
			showStylishText();
			break;
		case ARO_IMAGE:
			showImage();
			break;
		case ARO_VIDEO:
			showVideo();
			break;
		case ARO_SOUND:
			showSound();
			break;
		case ARO_TEXT:
			showText();
			break;
		case ARO_PHOTO:
			showPhoto();
			break;
		case ARO_STATIC_3D:
			showStatic3D(strPath);
			break;
		case ARO_ANIMATION_3D:
			showDynamic3D(strPath);
			break;
		case ARO_NONE:
		default:
			showWeblink(strPath);
			break;
		}
	}

	/**
	 * Shows the content area and close button; the web link button appears only when WEBLINK was
	 * enabled and the content is not a photo.
	 */
	private void enterContentMode() {
		if (isWeblink == true && aroType != ARO_PHOTO) {
			webLinkButton.show(strWebLinkTitle);
		}
		aroRoot.setVisibility(View.VISIBLE);
		closeAROBtn.setVisibility(View.VISIBLE);
	}

	/**
	 * Opens url with ACTION_VIEW after undoing any remaining &amp;. If no app handles it, a toast
	 * is shown and the address from the actibookUrl resource is opened instead.
	 */
	private void openActiBook(String url) {
		hideAllCmps();
		switchComponent();
		try {
			intent = new Intent(Intent.ACTION_VIEW);
			url = url.replaceAll("&amp;", "&");
			intent.setData(Uri.parse(url));
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, getString(R.string.entrance_google_web), Toast.LENGTH_LONG).show();
			intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(getString(R.string.actibookUrl)));
			startActivity(intent);
		}
	}

	private void switchComponent() {
		hideAllCmps();
	}

	/**
	 * Held in dialog, so AROTask results are ignored while it shows; both OK and back go to
	 * MainActivity and finish.
	 */
	private void showDecodeErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.main_scan_neterror).setPositiveButton(
				R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(ScanActivity.this, MainActivity.class);
							startActivity(intent);
							finish();
							break;
						default:
							break;
						}
					}
				});

		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnKeyListener(new DialogOnkeyListener());
		dialog.show();
	}

	/**
	 * Reverses showARO: re-enables back, drops the parsed data, the held dialog, the display
	 * object and the fetch task, and restores the flags. Callers follow it with enterScanMode when
	 * the scanner should be shown again.
	 */
	public void exitContentMode() {
		
		islongclick_back = true;
		clearXML();
		clearDialog();
		closeARO();
		cancleAroTask();

		isDisplayAR = false;
		isFullScrean = true;
	}
	/**
	 * Communication error prompt. OK runs exitContentMode, whose clearDialog also empties the
	 * dialog slot, but it does not call enterScanMode.
	 */
	public void showStartScanDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				getString(R.string.scan_comuerror)).setPositiveButton(
						R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								exitContentMode();
							}
						});
		
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnKeyListener(new DialogOnkeyListener());
		dialog.show();
	}
	private boolean isWebLink() {
		if (strWebLinkPath != null && isWeblink==true) {
			if (!(strWebLinkPath.startsWith("http://")
					|| strWebLinkPath.startsWith("https://") || strWebLinkPath
					.indexOf(":///") != -1)) {
				webLinkButton.setText(strWebLinkTitle);
				strWebLinkPath = "http://" + strWebLinkPath;
			} else {
				webLinkButton.setText(strWebLinkTitle);
			}
			return true;
		}
		return false;
	}

	/**
	 * Asks before leaving for a link. A url containing ":///" uses the scan_actibook message and
	 * is opened by openActiBook; other urls are opened directly. Yes finishes the activity
	 * whenever url is non-null; with a null url, Yes only closes the prompt.
	 */
	private void showWeblink(String url) {
		int messageId;
		
		if (url != null && url.indexOf(":///") != -1) {
				messageId = R.string.scan_actibook;
		} else {
				messageId = R.string.scan_weblink;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(messageId).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(url != null){
					if(url.indexOf(":///") != -1){
						openActiBook(url);
					}else{
						if (url.startsWith("http://")
								|| url.startsWith("https://")) {
							intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
						} else {
							intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
						}
						startActivity(intent);
					}
					
					finish();
				}
			}
		}).setNegativeButton(R.string.no,new DialogInterface.OnClickListener() {
			// No returns to scanning only for WEB, ACTIBOOK or a missing Type; for content types
			// the prompt just closes and the content stays on screen.
			public void onClick(DialogInterface dialog, int which) {
				if (ARO_TYPE_WEB.equals(xmlType) || ARO_TYPE_ACTIBOOK.equals(xmlType) || xmlType == null) {
					exitContentMode();
					enterScanMode();
				}
			}
		});
		
		dialog = builder.create();
		// For video and sound the prompt is anchored to the bottom of the window.
		if((ARO_TYPE_VIDEO.equals(xmlType)||ARO_TYPE_SOUND.equals(xmlType)) ){
			dialog.getWindow().setGravity(Gravity.BOTTOM);
		}
		dialog.setOnKeyListener(new DialogOnkeyListener());
		dialog.setCanceledOnTouchOutside(false);
		// The prompt is shown for any type other than image, sound, video and the two text types.
		// For those five it appears only while the web link button is visible; for example an
		// image without an enabled WEBLINK never shows it.
		if(webLinkButton.getVisibility()==View.VISIBLE || (aroType != ARO_IMAGE && aroType != ARO_SOUND && aroType != ARO_VIDEO&& aroType != ARO_STYLISH_TEXT && aroType != ARO_TEXT)){
			dialog.show();
		}
	}

	/**
	 * Moves the fetch off the UI thread. A non-null slot 0 is a plain link passed through as
	 * "isWebBr"; otherwise slot 1 is fetched and parsed. Possible results are "true", "false" for
	 * an empty or failed fetch, "isWebBr", or null when stopped before starting.
	 */
	private class AROTask extends AsyncTask<String, String, String> {
		boolean isTaskStop = false;
		@Override
		protected String doInBackground(String... params) {
			// Set by the direct onCancelled call in cancleAroTask and checked only once, before
			// any network work.
			if (isTaskStop) { return null; }
			if (params[0] != null) {
				// Written on the background thread and read in onPostExecute on the UI thread
				// after the task completes.
				webBrUrl = params[0];
				return "isWebBr";
			} else {
				String aroInfo = getAroInfo(params[1]);
				if (TextUtils.isEmpty(aroInfo)) {
					return "false";
				} else {
					String message = parserXML(aroInfo);
					return message;
				}
			}
		}

		@Override
		protected void onPostExecute(String result) {
			
			// Results are acted on only while no dialog is held. If a dialog is held, scanning
			// stays stopped until some dialog action restarts it. Decoding stopped with the code
			// that was found, so resuming arms it again.
			if (dialog == null) {
				if ("true".equals(result)) {
					// A parsed response with a usable type shows the spinner and then the content;
					// otherwise scanning and decoding restart for the next code.
					if (getARO()) {
						
						enterLoadMode();
						showARO(aroType);
					} else {
						arCore.startScanning();
						arCore.startDecodeTask();
						isScaning = true;
					}
				} else if ("isWebBr".equals(result)) {// WEB
					// Plain links are offered in a dialog that is not stored in the slot. Yes
					// opens the link and leaves scanning stopped; No restarts scanning. Because it
					// is not cancelable, back cannot dismiss it.
					AlertDialog.Builder builder = new AlertDialog.Builder(ScanActivity.this);
					builder.setTitle(getString(R.string.scan_weblink))
							.setMessage(webBrUrl)
							.setCancelable(false)
							.setPositiveButton(getString(R.string.yes),	new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													Intent intent = new Intent();
													intent.setAction(Intent.ACTION_VIEW);
													Uri content_url = Uri.parse(webBrUrl);
													intent.setData(content_url);
													startActivity(intent);
												}
											});
					builder.setNegativeButton(getString(R.string.no),new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int which) {
											arCore.startScanning();
											arCore.startDecodeTask();
											isScaning = true;
										}
									});

					
					AlertDialog mErrorDialog = builder.create();
					mErrorDialog.show();
				} else {
					// Covers "false", null and any other result: scanning resumes for the next
					// code.
					arCore.startScanning();
					arCore.startDecodeTask();
					isScaning = true;
				}
			}
			
		}

		/**
		 * Also called directly by cancleAroTask, so it runs once through AsyncTask and once by
		 * hand; it only sets a flag.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			isTaskStop = true;
		}
	}

	/**
	 * Shows the server message dialog when the application's message status is nonzero.
	 */
	@SuppressWarnings("deprecation")
	private void tryShowServerMaintenanceMessage(){
		if(application.getMessageInfo().getStatus() != 0){
			showServerMaintenanceMessageDialog();
		}
	}
	
	/**
	 * Opens url in whichever app handles ACTION_VIEW; if none does, the exception is only printed.
	 */
	private void switchToWeb(String url){
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Stops scanning and closes content when arCore exists, replaces any held dialog, then builds
	 * a dialog by message type. Type 1 offers wait or update: wait restarts scanning and calls
	 * application.clear, update opens url. Type 2 offers only update. Type 3 ends the process on
	 * its button. Type 0 or any other value builds nothing and leaves scanning stopped.
	 */
	@SuppressWarnings("deprecation")
	public void showServerMaintenanceMessageDialog(){

		if(application.getMessageInfo().getStatus() != 0){
			if(arCore != null){
				arCore.stopScanning();
				isScaning = false;
				if(displayARO != null){
					displayARO.closeARO();
				}
			}
			
			if(dialog != null){
				dialog.dismiss();
				dialog = null;
			}
			
			final String url = application.getMessageInfo().getUrl();
			String title = application.getMessageInfo().getTitle();
			String messages = application.getMessageInfo().getDescription();
			int type = application.getMessageInfo().getType();
			switch (type) {
			//选择更新
			case 1:
				dialog = DialogUtil.createConfirmDialog(ScanActivity.this, title, messages, getString(R.string.wait), getString(R.string.update), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						arCore.startScanning();
						arCore.startDecodeTask();
						application.clear();
						if(dialog != null){
							dialog.dismiss();
							dialog = null;
						}
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switchToWeb(url);
						if(dialog != null){
							dialog.dismiss();
							dialog = null;
						}
					}
				}, -1);
				break;
			//强制更新
			case 2:
				dialog = DialogUtil.createMessageDialog(ScanActivity.this, title, messages, getString(R.string.update), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switchToWeb(url);
						if(dialog != null){
							dialog.dismiss();
							dialog = null;
						}
					}
				}, -1);
				break;
			//紧急中止
			case 3:
				dialog = DialogUtil.createMessageDialog(ScanActivity.this, title, messages, getString(R.string.yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// Ends the whole process, not just this activity.
						System.exit(0);
					}
				}, -1);
				break;
			case 0:
			default:
				//不处理
				break;
			}
			
			if(dialog != null){
				// Back on any of these dialogs empties the slot and finishes the activity;
				// returning false lets the dialog handle the key as well.
				dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
						if(keyCode == KeyEvent.KEYCODE_BACK){
							if(dialog != null){
								dialog.dismiss();
								dialog = null;
							}
							finish();
						}
						return false;
					}
				});
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
			}
		}
	}
	
	/**
	 * Enters load mode, then swaps the spinner for the download bar at 0 with a cancel button.
	 * LoadStatic3DTask receives this activity and the url and does the download.
	 */
	private void showStatic3D(String url) {
		enterLoadMode();
		
		closeAROBtn.setPadding(0, 30,30 , 0);
		progressDialog.dismiss();
		
		loadBar.onOrientationChanged();
		closeDownloadBtn.setVisibility(View.VISIBLE);
		loadBar.setVisibility(View.VISIBLE);
		loadBar.setDownLoadBarText(getString(R.string.downloading));
		
		loadBar.updateProgress(0);
		
		loadStatic3DTask = new LoadStatic3DTask(this);
		loadStatic3DTask.url = url;
		loadStatic3DTask.execute();
	}
	
	/**
	 * Same steps as showStatic3D, using LoadDynamic3DTask.
	 */
	private void showDynamic3D(String url) {
		enterLoadMode();
		
		closeAROBtn.setPadding(0, 30,30 , 0);
		progressDialog.dismiss();
		
		loadBar.onOrientationChanged();
		closeDownloadBtn.setVisibility(View.VISIBLE);
		loadBar.setVisibility(View.VISIBLE);
		loadBar.setDownLoadBarText(getString(R.string.downloading));
		
		loadBar.updateProgress(0);
		
		loadDynamic3DTask = new LoadDynamic3DTask(this);
		loadDynamic3DTask.url = url;
		loadDynamic3DTask.execute();
	}
	/**
	 * Resets aroRoot to fill its parent and center in it each time content is shown.
	 */
	private void initAroLayout() {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		aroRoot.setLayoutParams(lp);
	}
	
	/**
	 * Hides the download cancel button and passes the unzipped folder and file list to a
	 * Static3DARO. strPath is passed as the source, so it must still hold the parsed path when
	 * this runs.
	 */
	public void onLoadStatic3DSucceed(String unzipFoldPath,String[] filePaths){
		closeDownloadBtn.setVisibility(View.GONE);
		displayARO = new Static3DARO(ScanActivity.this, progressDialog, aroRoot, closeAROBtn, unzipFoldPath,filePaths,scanHandler);
		displayARO.initAro();
		displayARO.showAro(strPath, scanSurfaceView);
	}
	
	/**
	 * Hides the download cancel button and gives the decoded frames to a Dynamic3DARO, again with
	 * strPath as the source.
	 */
	public void onLoadDyanmic3DSucceed(Bitmap[] bitmaps){
		closeDownloadBtn.setVisibility(View.GONE);
		displayARO = new Dynamic3DARO(ScanActivity.this, progressDialog, aroRoot, closeAROBtn, bitmaps);
		displayARO.initAro();
		displayARO.showAro(strPath, scanSurfaceView);
	}
	
	/**
	 * Locks portrait, shows content without the close button, and gives PhotoARO the shared arCore
	 * plus photoEventListner, so capture, camera switch and close go back through ARCore. onResume
	 * sets sensor orientation again.
	 */
	private void showPhoto() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		enterContentMode();
		closeAROBtn.setVisibility(View.GONE);
		displayARO = new PhotoARO(ScanActivity.this, aroRoot, progressDialog, photoEventListner, arCore);
		displayARO.initAro();
		displayARO.showAro(strPath, scanSurfaceView);
	}
	
	public void showUnzipingBar(){
		String text = this.getResources().getString(R.string.unzip_wait);
		loadBar.setDownLoadBarText(text);
	}
	
	public void showParsingBar(){
		String text = this.getResources().getString(R.string.parsing_wait);
		loadBar.setDownLoadBarText(text);
	}
	/**
	 * Registered for connectivity changes in onStart and unregistered in onStop.
	 */
	private ScreenReceiver screenReceiver;
	private void initScreenReceiver(){
		screenReceiver = new ScreenReceiver();
		screenReceiver.setActivity(this);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(screenReceiver, intentFilter);
	}
	
	private void deinitScreenReceiver(){
		if(screenReceiver != null){
			unregisterReceiver(screenReceiver);
			screenReceiver = null;
		}
	}
	
	/**
	 * Shown only when no dialog is held. OK or back empties the slot and returns to the scan
	 * screen; back is consumed, and other keys pass through.
	 */
	public void showParsingErrorDialog() {
		if(dialog == null){
			dialog = DialogUtil.createMessageDialog(ScanActivity.this, null, getString(R.string.parsing_error), getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					if(dialog != null){
						dialog.dismiss();
						dialog = null;
					}
					enterScanMode();
				}
			}, -1);
			
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
					boolean ret = false;
					if(keyCode == KeyEvent.KEYCODE_BACK){
						if(dialog != null){
							dialog.dismiss();
							dialog = null;
						}
						enterScanMode();
						ret = true;
					}
					return ret;
				}
			});
			dialog.show();
		}
	}
	/**
	 * Picks one of four frame drawables by the isTablet resource and the current orientation; any
	 * orientation other than portrait gets the landscape frame.
	 */
	private void setCameraLayoutbackground(){
		if(isTablet()){
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				mbackgroundView.setBackgroundResource(R.drawable.scan_frame_tab7);
			}else{
				mbackgroundView.setBackgroundResource(R.drawable.scan_frame_landscape_tab7);
			}
		}else {
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				mbackgroundView.setBackgroundResource(R.drawable.scan_frame);
			}else{
				mbackgroundView.setBackgroundResource(R.drawable.scan_frame_landscape);
			}
		}
	}
	
	/**
	 * Removes every child of the content area.
	 */
	public void resetAroRoot(){
		aroRoot.removeAllViews();
	}
	/**
	 * VideoARO receives isWeblink directly, while the text types call isWebLink(), which also sets
	 * the button text and adds a scheme to the link path when it has none.
	 */
	private void showVideo() {
		enterContentMode();
		displayARO = new VideoARO(ScanActivity.this, aroRoot,closeAROBtn,webLinkButton,this,isWeblink,progressDialog);
		displayARO.initAro();
		displayARO.showAro(strPath,scanSurfaceView);
	}
	private void showStylishText() {
		enterContentMode();
		displayARO = new StylishTextARO(mContext, aroRoot,isTablet(), progressDialog, mbackgroundView,webLinkButton,isWebLink());
		displayARO.initAro();
		displayARO.showAro(xmlMessage,scanSurfaceView);
	}
	private void showSound() {
		enterContentMode();
		displayARO = new SoundARO(ScanActivity.this, aroRoot,closeAROBtn,audioManager,webLinkButton,progressDialog);
		displayARO.initAro();
		displayARO.showAro(strPath,scanSurfaceView);
	}
	/**
	 * A path ending in "gif" (case-sensitive, no dot needed) uses DynamicImageARO and anything
	 * else uses StaticImageARO; for example "a.GIF" takes the static path.
	 */
	private void showImage() {
		enterContentMode();
		if (strPath.endsWith("gif")) {
			displayARO = new DynamicImageARO(mContext,aroRoot,closeAROBtn,webLinkButton,isWeblink,progressDialog);
			displayARO.initAro();
			displayARO.showAro(strPath,scanSurfaceView);
		} else {
			displayARO = new StaticImageARO(mContext,aroRoot,closeAROBtn,webLinkButton,isWeblink,progressDialog);
			displayARO.initAro();
			displayARO.showAro(strPath,scanSurfaceView);
		}
	}
	private void showText() {
		enterContentMode();
		displayARO = new TextARO(ScanActivity.this, aroRoot, progressDialog, isTablet(), isWebLink(), webLinkButton);
		displayARO.initAro();
		displayARO.showAro(xmlMessage, scanSurfaceView);
	}
	
	/**
	 * Callbacks PhotoARO uses to drive ARCore. close leaves content mode, calls startBackCamera
	 * and returns to scanning; reset restarts the preview.
	 */
	private PhotoARO.PhotoEventListner photoEventListner = new PhotoARO.PhotoEventListner() {
		@Override
		public void takePhoto() {
			arCore.takePhoto();
		}
		
		@Override
		public int switchCamera() {
			return arCore.switchCamera();
		}
		
		@Override
		public void close() {
			exitContentMode();
			arCore.startBackCamera();
			enterScanMode();
		}

		@Override
		public void reset() {
			arCore.startPreview();
		}
	};
	
	/**
	 * On any dialog using this listener, back goes to MainActivity and finishes. Every key is
	 * consumed, so no key reaches the dialog's own handling.
	 */
	private class DialogOnkeyListener implements DialogInterface.OnKeyListener{
		@Override
		public boolean onKey(DialogInterface dialogInterface, int keyCode,
				KeyEvent event) {
			if(keyCode == KeyEvent.KEYCODE_BACK){
				Intent intent = new Intent(ScanActivity.this, MainActivity.class);
				startActivity(intent);
				finish();
			}
			return true;
		}
	}
}
