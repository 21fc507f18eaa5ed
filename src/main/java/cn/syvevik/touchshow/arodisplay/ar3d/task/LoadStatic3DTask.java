/*
 * Downloads a zipped static 3D model on a background thread, unpacks it into a folder beside the
 * zip under the storage root, and hands the first .obj file found to the native ObjLoader.
 * Progress goes to the activity's load bar on a 0–360 scale: download fills 0–288, unzip jumps to
 * 324 and parsing to 360. The caller sets the public url before execute. doInBackground fills
 * zipFilePath, unzipFoldPath and mapKdPaths, which onPostExecute then reads on the UI thread. A
 * zip already on disk is reused without downloading, and the DAO keeps one timestamped row per
 * downloaded URL so the cache can be trimmed of its oldest zip.
 */
package cn.syvevik.touchshow.arodisplay.ar3d.task;

import android.os.AsyncTask;

import cn.syvevik.touchshow.AppConstants;
import cn.syvevik.touchshow.dao.AroDao;
import cn.syvevik.touchshow.jni.three.ObjLoader;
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
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class LoadStatic3DTask extends AsyncTask<Void, Integer, Boolean> {

    /**
     * Share of the 360 scale given to the download: a full download maps to 360 * 0.8 = 288, the
     * same value published once the zip is ready.
     */
    private final float ARO_PERCENT = 0.8f;

    /**
     * Must be set before execute; it is parsed for the zip name, downloaded, and used as the DAO
     * key.
     */
    public String url;
    private String zipFilePath;
    private String unzipFoldPath;
    private LoadBar loadBar;
    private String[] mapKdPaths;

    private ScanActivity activity;
    private ScanHandler scanHandler;
    private HttpURLConnection httpURLConnection;
    /**
     * Kept as a field so cancel() can raise its isCancel flag while an unzip is running on the
     * worker thread.
     */
    private UnzipFile unzipFile;

    public LoadStatic3DTask(ScanActivity activity) {
        super();
        this.activity = activity;
        this.scanHandler = activity.scanHandler;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The bar is fetched on the UI thread here, before any onProgressUpdate call needs it.
        this.loadBar = activity.loadBar;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        //获取云端3D名称
        URL remoteUrl = null;
        try {
            remoteUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // A malformed url leaves remoteUrl null, and the false result reaches onPostExecute's
        // failure branch.
        if (remoteUrl == null) {
            return false;
        }

        String zipfileName = new File(remoteUrl.getFile()).getName();

        //初始化本地路径
        String rootDir = StorageUtil.getRootDir();
        if (!FileUtil.isExists(rootDir)) {
            FileUtil.createFold(rootDir);
        }
        String localZipFoldPath = StorageUtil.getRootDir();
        zipFilePath = localZipFoldPath + File.separator + zipfileName;
        // The folder name drops the extension, so car.zip unpacks into <root>/car.
        unzipFoldPath = localZipFoldPath + File.separator + zipfileName.substring(0, zipfileName.lastIndexOf('.'));

        File unzipFold = new File(unzipFoldPath);
        if (unzipFold.exists()) {
            unzipFold.delete();
        } else {
            unzipFold.mkdirs();
        }
        // A zip already cached under the same name skips both the download and the DB insert and
        // goes straight to the 288 mark.
        if (!FileUtil.isExists(zipFilePath)) {
            //开始下载
            if (!DownloadFile(url, zipFilePath)) {
                FileUtil.deleteFile(zipFilePath);
                FileUtil.deleteFold(unzipFoldPath);
                return false;
            } else if (isCancelled()) {
                FileUtil.deleteFile(zipFilePath);
                FileUtil.deleteFold(unzipFoldPath);
                return false;
            } else {//数据库中记录下这个静态三维
                // Each new download gets a row with the current time; onPostExecute refreshes that
                // time on success, and delete3DzipIfExceedLimit reads these rows to pick a zip to
                // remove.
                AroDao.getInstance(activity).insert(url, TimeUtil.getCurrentTime(AppConstants.YMDHMS));
            }
        }
        publishProgress(288);//压缩包下载完毕，更新进度条

        // Handler messages let this worker thread switch the UI animations.
        scanHandler.sendEmptyMessage(ScanHandler.SHOW_UNZIPING_BAR);//开启三维解压动画

        unzipFile = new UnzipFile();
        if (!unzipFile.unzip(zipFilePath, unzipFoldPath)) {//解压失败
            FileUtil.deleteFile(zipFilePath);
            FileUtil.deleteFold(unzipFoldPath);
            return false;
        }
        if (isCancelled()) {
            FileUtil.deleteFile(zipFilePath);
            FileUtil.deleteFold(unzipFoldPath);
            return false;
        }

        publishProgress(324);//解压缩完毕，更新进度条

        scanHandler.sendEmptyMessage(ScanHandler.SHOW_PARSING_BAR);  //开启加载模型动画

        String objName = null;
        File dir = new File(unzipFoldPath);
        File[] files = dir.listFiles();
        boolean isFoundObj = false;
        for (File file : files) {
            // Matches any name containing .obj after its first character, e.g. car.obj, but not a
            // file named just .obj.
            if (file.getName().lastIndexOf(".obj") > 0) {
                isFoundObj = true;
                objName = file.getName();
                break;//找到第一个obj就退出
            }
        }
        // No cleanup here; onPostExecute's failure branch deletes the zip and the folder.
        if (!isFoundObj) {
            return false;
        }
        //dipV就是pixels the 1 dp
        final float dipV = DeviceUtil.getDensity(activity);
        if (!ObjLoader.init(unzipFoldPath, objName, dipV)) {
            FileUtil.deleteFile(zipFilePath);
            FileUtil.deleteFold(unzipFoldPath);
            return false;
        }
        mapKdPaths = ObjLoader.getMapKdPaths();//一个obj文件里面，可能关联多个mtl文件，
        //如果一个mtl文件里面又有多个map关键字，那么这里mapKdPaths就可能有多个成员被填充上值，并且返回给上一层


        if (isCancelled()) {
            FileUtil.deleteFile(zipFilePath);
            FileUtil.deleteFold(unzipFoldPath);
            return false;
        }
        publishProgress(360);

        return true;

    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // Runs on the UI thread: on success the DB time is updated, the folder and texture paths
        // go to the activity, and only then is the cache trimmed.
        if (isCancelled()) {
            FileUtil.deleteFile(zipFilePath);
            FileUtil.deleteFold(unzipFoldPath);
        } else if (result) {
            AroDao.getInstance(activity).update(url, TimeUtil.getCurrentTime(AppConstants.YMDHMS));//更新静态三维DB条目
            activity.onLoadStatic3DSucceed(unzipFoldPath, mapKdPaths);

            delete3DzipIfExceedLimit();//每次载入一个3D，都检查缓存目录是否超过上限，超过删除最老的那个
        } else {
            FileUtil.deleteFile(zipFilePath);
            FileUtil.deleteFold(unzipFoldPath);
            scanHandler.sendEmptyMessage(ScanHandler.SHOW_PARSING_ERROR_DIALOG);//模型加载失败，提示后返回扫描
        }
    }


    /**
     * Raises the unzip flag so an unzip in progress can stop, then invokes onCancelled directly on
     * the calling thread.
     */
    public void cancel() {
        if (unzipFile != null) {
            unzipFile.isCancel = true;
        }
        this.onCancelled();
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // values[0] is on the 0–360 scale.
        loadBar.updateProgress(values[0]);
    }

    /**
     * Streams the HTTP body to path in 1 MB chunks and returns false on an IOException or when a
     * cancel is seen between reads, leaving a partial file that the caller deletes. The finally
     * block disconnects, clears the connection field and closes both streams.
     */
    private boolean DownloadFile(String strUrl, String path) {
        URL url;
        InputStream inputStream = null;
        FileOutputStream fos = null;
        boolean success = true;
        try {
            url = new URL(strUrl);
            httpURLConnection = (HttpURLConnection) url
                    .openConnection();
            int fileSize = httpURLConnection.getContentLength(); // 获取文件大小

            inputStream = httpURLConnection.getInputStream(); // 初始化输入流
            fos = new FileOutputStream(path);
            int recive = 0;
            int total = 0;
            byte[] buffer = new byte[1024 * 1024];
            while ((recive = inputStream.read(buffer)) != -1) {
                if (isCancelled()) {
                    success = false;
                    break;
                }
                fos.write(buffer, 0, recive);
                total += recive;
                if (fileSize > 0) {// an unknown length (-1) reports nothing
                    // With 5 MB of a 10 MB file read, getProgressDegree gives 180, and 180 * 0.8 =
                    // 144.
                    publishProgress((int) (getProgressDegree(total, fileSize) * ARO_PERCENT));
                }
            }
        } catch (IOException e) {
            success = false;
            e.printStackTrace();
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
                httpURLConnection = null;
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return success;

    }

    /**
     * When the storage root lists more than MAX_3DZIP_COUNT entries, the DAO supplies one URL,
     * taken as the oldest. The zip named by that URL's last path segment is deleted and its row
     * removed, so at most one zip goes per call.
     */
    private void delete3DzipIfExceedLimit() {
        if (FileUtil.getFilePathList(StorageUtil.getRootDir()).size() > AppConstants.MAX_3DZIP_COUNT) {//缓存上限
            String oldestFileUrl = AroDao.getInstance(activity).queryAllStatic3D();
            if (oldestFileUrl != null) {
                int index = oldestFileUrl.lastIndexOf("/");
                String oldestfileName = null;
                if (index < 0) {
                    oldestfileName = oldestFileUrl;
                } else {
                    oldestfileName = oldestFileUrl.substring(index + 1, oldestFileUrl.length());
                }
                FileUtil.deleteFile(StorageUtil.getRootDir() + File.separator + oldestfileName);
                AroDao.getInstance(activity).delete(oldestFileUrl);
            }
        }
    }

    /**
     * Fraction read times 360, truncated: 250 of 1000 bytes gives 90.
     */
    private int getProgressDegree(float progress, float filesize) {
        return (int) (progress / filesize * 360.0);
    }


}
