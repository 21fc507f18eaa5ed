/*
 * Stand-in for libSDKAR, the image recognition library that decode.NativeJNI loads. The real
 * library can't be had here. getFeaturePoints answers "picture", so ARCore uploads the processed
 * picture itself and the stubs/ server does the matching.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_cn_syvevik_touchshow_decode_NativeJNI_initJNI(JNIEnv *env, jclass cls, jstring key)
{
}

JNIEXPORT jstring JNICALL Java_cn_syvevik_touchshow_decode_NativeJNI_getFeaturePoints(JNIEnv *env, jclass cls, jboolean is_frame)
{
	return (*env)->NewStringUTF(env, "picture");
}

JNIEXPORT jbyteArray JNICALL Java_cn_syvevik_touchshow_decode_NativeJNI_getCompressedFeaturePoints(JNIEnv *env, jclass cls)
{
	return (*env)->NewByteArray(env, 0);
}
