/*
 * Static entry points into the native SDKAR library, which is loaded once when the class is first
 * initialized.
 */
package cn.syvevik.touchshow.decode;

/**
 * 识别Native方法
 */
public class NativeJNI {

    static {
        System.loadLibrary("SDKAR");
    }

    public static native void initJNI(String key);

    public static native String getFeaturePoints(boolean is_frame);

    public native static byte[] getCompressedFeaturePoints();
}
