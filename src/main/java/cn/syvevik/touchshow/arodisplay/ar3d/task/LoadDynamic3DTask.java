/*
 * Downloads a zipped model from url into the storage root, unpacks it into a folder named after
 * the zip, picks a .dae file and hands it to DaeLoader, decodes the textures DaeLoader names, then
 * passes the bitmaps to ScanActivity. Progress is reported in degrees out of 360: the download
 * fills 0 to 288, unzipping ends at 324 and texture loading at 360, while scanHandler messages
 * switch the load bar between phases. url must be set before execute. A zip already on disk is
 * reused instead of downloaded, and its record in AroDao is refreshed on success; the unpacked
 * folder is removed after loading, and failure paths delete both zip and folder.
 */
package cn.syvevik.touchshow.arodisplay.ar3d.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import cn.syvevik.touchshow.AppConstants;
import cn.syvevik.touchshow.dao.AroDao;
import cn.syvevik.touchshow.jni.three.DaeLoader;
import cn.syvevik.touchshow.scan.ScanActivity;
import cn.syvevik.touchshow.scan.handler.ScanHandler;
import cn.syvevik.touchshow.scan.ui.LoadBar;
import cn.syvevik.touchshow.util.DeviceUtil;
import cn.syvevik.touchshow.util.FileUtil;
import cn.syvevik.touchshow.util.StorageUtil;
import cn.syvevik.touchshow.util.TimeUtil;
import cn.syvevik.touchshow.util.UnzipFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LoadDynamic3DTask extends AsyncTask<Void, Integer, Boolean> {
	public String url;
	private ScanActivity activity;
	private LoadBar loadBar;
	private String zipFilePath;
	private String unzipFoldPath;
	private ScanHandler scanHandler;
	private UnzipFile unzipFile;
	private HttpClient httpClient;
	/**
	 * One slot per path from DaeLoader.getBitmapPaths; slots for empty paths or files that fail to
	 * decode stay null, and the array stays null when no paths are returned.
	 */
	private Bitmap[] bitmaps;
	/**
	 * Share of the 360-degree bar given to the download: 360 * 0.8 = 288.
	 */
	private final float ARO_PERCENT = 0.8f;
	
	/**
	 * scanHandler is taken now, but loadBar only in onPreExecute, so the activity must have
	 * created its load bar by the time execute is called.
	 */
	public LoadDynamic3DTask(ScanActivity activity) {
		this.activity = activity;
		this.scanHandler = activity.scanHandler;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		this.loadBar = activity.loadBar;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// 获取资源文件下载链接的文件名称
		URL url = null;
		try {
			url = new URL(this.url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if(url == null) {
			return false;
		}
		// Keeps the last path segment of the URL, e.g. a path /a/model.zip gives model.zip, which
		// names both the cached zip and the unzip folder.
		File file = new File(url.getFile());
		String fileName = file.getName();

		// 资源文件存储路径
		String rootDir = StorageUtil.getRootDir();
		if (!FileUtil.isExists(rootDir)) {
			FileUtil.createFold(rootDir);
		}
		zipFilePath = StorageUtil.getRootDir() + File.separator + fileName;

		// 解压文件路径
		unzipFoldPath = StorageUtil.getRootDir()
				+ File.separator
				+ fileName.substring(0, fileName.lastIndexOf('.'));
		File unzipFold = new File(unzipFoldPath);
		if (unzipFold.exists()) {
			unzipFold.delete();
		} else {
			unzipFold.mkdirs();
		}

		// 下载zip文件
		if (!FileUtil.isExists(zipFilePath)) {
			boolean downloadFlag = DownloadFile(this.url, zipFilePath);
			if (!downloadFlag) {
				FileUtil.deleteFile(zipFilePath);
				FileUtil.deleteFold(unzipFoldPath);
				return false;
			}
			if (this.isCancelled()) {
				FileUtil.deleteFile(zipFilePath);
				FileUtil.deleteFold(unzipFoldPath);
				return false;
			}
			AroDao aroDao = AroDao.getInstance(activity);
			aroDao.insert(this.url,
					TimeUtil
							.getCurrentTime(AppConstants.YMDHMS));
		}
		// Sets the bar to 288, the end of the download share, also when a cached zip skipped the
		// download.
		publishProgress((int) (360 * ARO_PERCENT));
		scanHandler.sendEmptyMessage(ScanHandler.SHOW_UNZIPING_BAR);

		// 解压zip文件
		unzipFile = new UnzipFile();
		// Kept in a field so cancel() can set its isCancel flag while unzipping runs on this
		// thread.
		boolean unzipFlag = unzipFile.unzip(zipFilePath, unzipFoldPath);
		if (!unzipFlag) {
			FileUtil.deleteFile(zipFilePath);
			FileUtil.deleteFold(unzipFoldPath);
			return false;
		}
		if (this.isCancelled()) {
			FileUtil.deleteFile(zipFilePath);
			FileUtil.deleteFold(unzipFoldPath);
			return false;
		}
		// 324 is 90% of the 360-degree bar, marking the end of unzipping.
		publishProgress(324);
		scanHandler.sendEmptyMessage(ScanHandler.SHOW_PARSING_BAR);

		String daeFileName = null;
		String resFoldDir = unzipFoldPath;
		File resFoldFile = new File(resFoldDir);
		File[] files = resFoldFile.listFiles();
		boolean hasDaeFile = false;
		// Takes the first file whose extension is dae in any letter case; File.listFiles gives no
		// guaranteed order, so with several .dae files the one chosen may vary.
		for (File fileItem : files) {
			daeFileName = fileItem.getName();
			if ("dae"
					.equalsIgnoreCase(daeFileName.substring(daeFileName
							.lastIndexOf('.') + 1))) {
				hasDaeFile = true;
				break;
			}
		}
		// No cleanup here; the false result reaches onPostExecute, whose failure branch deletes
		// the zip and folder.
		if (!hasDaeFile) {
			return false;
		}
		
		// 获取显示密度
		float density=DeviceUtil.getDensity(activity);
		// 加载DAE模型与纹理文件
		boolean loadFlag = DaeLoader.init(resFoldDir, daeFileName,density);
		if (!loadFlag) {
			FileUtil.deleteFile(zipFilePath);
			FileUtil.deleteFold(unzipFoldPath);
			return false;
		}

		// 解析出DAE模型中的贴图
		String[] bitmapPaths = DaeLoader.getBitmapPaths();
		if (bitmapPaths == null || bitmapPaths.length == 0) {

		} else {
			bitmaps = new Bitmap[bitmapPaths.length];
			for (int i = 0; i < bitmapPaths.length; i++) {
				if (TextUtils.isEmpty(bitmapPaths[i])) {
					continue;
				}
				String tempFilePath = bitmapPaths[i];
				// Keeps the text after the last backslash, so a Windows-style path such as
				// C:\tex\wood.png resolves to <folder>/wood.png; a path without backslashes is
				// used whole.
				String bmpFileName = tempFilePath.substring(tempFilePath
						.lastIndexOf('\\') + 1);
				String bmpFilePath = resFoldDir + File.separator + bmpFileName;
				bitmaps[i] = BitmapFactory.decodeFile(bmpFilePath);
			}
		}
		if (this.isCancelled()) {
			FileUtil.deleteFile(zipFilePath);
			FileUtil.deleteFold(unzipFoldPath);
			return false;
		}
		publishProgress(360);
		// Textures are already decoded into memory, so only the folder is removed; the zip stays
		// as a cache for the next load of this url.
		FileUtil.deleteFold(unzipFoldPath);
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// Cleans up the zip and folder if the task was cancelled.
		if(this.isCancelled()){
		    FileUtil.deleteFile(zipFilePath);
            FileUtil.deleteFold(unzipFoldPath);
		}else if(result){
			// Refreshes the stored time for this url, for fresh and cached zips alike.
			AroDao aroDao = AroDao.getInstance(activity);
			aroDao.update(this.url,
					TimeUtil
							.getCurrentTime(AppConstants.YMDHMS));
			loadBar.setVisibility(View.GONE);
			activity.onLoadDyanmic3DSucceed(bitmaps);
			delete3DzipIfExceedLimit();	//如果超过存储上限，就删除数据库记录的一个3D文件
		} else {
            FileUtil.deleteFile(zipFilePath);
            FileUtil.deleteFold(unzipFoldPath);
			// On failure the activity goes back to scanning.
			activity.enterScanMode();
		}
	}
	
	/**
	 * 取消时候调用
	 */
	public void cancel(){
		// Lets a running unzip see the cancel request through its own flag, since cancel(true)
		// alone only sets the task's state and interrupts the thread.
		if(unzipFile != null){
			unzipFile.isCancel = true;
		}
		// Sets isCancelled, so doInBackground stops and onPostExecute does not run.
		cancel(true);
		// Called directly so the HTTP connection is shut down at once from the caller's thread,
		// making a blocked read in DownloadFile end with an exception; a later framework call to
		// onCancelled finds httpClient null and does nothing.
		onCancelled();
	}

	@Override
	public void onCancelled() {
		super.onCancelled();
		// httpClient is non-null only while DownloadFile runs, which may clear it at any moment, so
		// it is read once.
		HttpClient client = httpClient;
		if (client != null) {
            client.getConnectionManager().shutdown();
            httpClient = null;
        }
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		// values[0] is a degree value between 0 and 360.
		loadBar.updateProgress(values[0]);
	}

	/**
	 * Streams the response body to path in 1 MB chunks while publishing progress; returns false on
	 * cancellation or a protocol or IO error, and true once the stream ends.
	 */
	private boolean DownloadFile(String url, String path) {
		HttpClient client = new DefaultHttpClient();
		// Published in a field so onCancelled, running on another thread, can shut this client
		// down mid-transfer.
		httpClient = client;
		HttpGet httpGet = new HttpGet(url);
		InputStream inputStream = null;
		FileOutputStream outputStream = null;
		try {
			HttpResponse response = client.execute(httpGet);
			HttpEntity entity = response.getEntity();
			long totalLength = entity.getContentLength();
			inputStream = entity.getContent();
			outputStream = new FileOutputStream(path);
			int download_count = 0;
			byte b[] = new byte[1024 * 1024];
			int j = 0;
			while ((j = inputStream.read(b)) != -1) {
				if (this.isCancelled()) {
					// Returning from inside try still runs finally, so the streams are closed; the
					// caller deletes the partial file.
					return false;
				}
				outputStream.write(b, 0, j);
				download_count += j;
				// Example: half of a 10 MB file gives getProgressDegree 180, reported as 144. An
				// unknown length (-1) reports nothing.
				if (totalLength > 0) {
					publishProgress((int) (getProgressDegree(download_count, totalLength) * ARO_PERCENT));
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Shutting down the connection manager and clearing the field on every exit means
			// onCancelled never touches a finished client.
			client.getConnectionManager().shutdown();
			httpClient = null;
			if (httpGet != null) {
                httpGet.abort();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
		}
		return true;
	}
	
	private void delete3DzipIfExceedLimit() {
		String unzipRootDir = StorageUtil.getRootDir();
		// More than MAX_3DZIP_COUNT paths in the root dir removes one zip named by the DAO,
		// together with its database row.
		if (FileUtil.getFilePathList(unzipRootDir).size() > AppConstants.MAX_3DZIP_COUNT) {
			AroDao aroDao = AroDao.getInstance(activity);
			String oldUrl = aroDao.queryAllStatic3D();
			if (oldUrl != null) {
				// Takes the part after the last slash so it matches the zip name doInBackground
				// built from the URL path, e.g. a path ending /b/car.zip gives car.zip.
				int index = oldUrl.lastIndexOf("/");
				String oldFileName = null;
				if (index < 0) {
					oldFileName = oldUrl;
				} else {
					oldFileName = oldUrl.substring(index + 1, oldUrl.length());
				}
				FileUtil.deleteFile(StorageUtil.getRootDir() + File.separator + oldFileName);
				// The record is removed even if the file was already gone, so the same url is not
				// picked again.
				aroDao.delete(oldUrl);
			}
		}
		
	}

	private int getProgressDegree(float downLength, float downLengthSum) {
		// Float division keeps fractions; e.g. 3 MB of 12 MB gives ratio 0.25 and 90 degrees, and
		// a body longer than the declared length gives more than 360.
		float ratio = (downLength / downLengthSum);
		return (int) (360.0 * ratio);
	}
}
