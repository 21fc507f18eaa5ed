package cn.syvevik.touchshow;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
