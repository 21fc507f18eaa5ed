/*
 * Static bindings into the same native Render library as DaeLoader; loading it from both classes
 * is harmless, since a library loaded again by the same class loader is not reloaded. init reports
 * success, getMapKdPaths returns paths and loadMapKdTextures takes int ids.
 */
package cn.syvevik.touchshow.jni.three;

public class ObjLoader {

    static {
        System.loadLibrary("Render");
    }

    public native static boolean init(String foldPath, String fileName, float scaleValue);
    
    public native static String[] getMapKdPaths();
    
    public native static void loadMapKdTextures(int[] pictureIds);
    
    public native static void onSurfaceCreated();

    public native static void render();

    public native static void onSurfaceChanged(int width, int height);
    
    public native static void deinit();

    public native static void scale(float scaleValue); 
    
    public native static void rotate(float tx, float ty); 
}
