/*
 * Static bindings into the native Render library, loaded when the class initializes: init returns
 * a success flag, getBitmapPaths returns path strings and load takes int ids, and the rest pass
 * surface size, scale or rotation in without results.
 */
package cn.syvevik.touchshow.jni.three;

public class DaeLoader {

    static {
        System.loadLibrary("Render");
    }

    public native static boolean init(String foldPath, String fileName, float scaleValue);
    
    public native static String[] getBitmapPaths();
    
    public native static void load(int[] pictureIds);
    
    public native static void onSurfaceCreated();

    public native static void render();

    public native static void onSurfaceChanged(int width, int height);
    
    public native static void deinit();
    
    public native static void scale(float scaleValue); 
    
    public native static void rotate(float tx, float ty); 
}
