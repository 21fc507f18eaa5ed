/*
 * Stand-in for libRender, the native 3D renderer behind jni.three.ObjLoader and DaeLoader. The
 * real library can't be had here. init answers whether the model file opens; getMapKdPaths lists
 * the map_Kd files of the .mtl files that the .obj names (mtllib); getBitmapPaths lists the images
 * that the .dae names (init_from). Drawing, scaling and rotating do nothing.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define MAX_PATHS 64
#define LINE 1024

static char model_dir[LINE];
static char model_file[LINE * 2];

static int open_model(JNIEnv *env, jstring dir, jstring name)
{
	const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	snprintf(model_dir, sizeof(model_dir), "%s", d);
	snprintf(model_file, sizeof(model_file), "%s/%s", d, n);
	(*env)->ReleaseStringUTFChars(env, dir, d);
	(*env)->ReleaseStringUTFChars(env, name, n);
	FILE *f = fopen(model_file, "r");
	if (f == NULL) {
		model_file[0] = 0;
		return 0;
	}
	fclose(f);
	return 1;
}

static jobjectArray to_array(JNIEnv *env, char paths[][LINE], int count)
{
	jobjectArray array = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (int i = 0; i < count; i++) {
		(*env)->SetObjectArrayElement(env, array, i, (*env)->NewStringUTF(env, paths[i]));
	}
	return array;
}

static void trim(char *s)
{
	size_t len = strlen(s);
	while (len > 0 && (s[len - 1] == '\n' || s[len - 1] == '\r' || s[len - 1] == ' ' || s[len - 1] == '\t')) {
		s[--len] = 0;
	}
}

/* adds the value of each "key value" line of the file */
static int collect(const char *file, const char *key, char paths[][LINE], int count)
{
	char line[LINE];
	size_t key_len = strlen(key);
	FILE *f = fopen(file, "r");
	if (f == NULL) {
		return count;
	}
	while (count < MAX_PATHS && fgets(line, sizeof(line), f) != NULL) {
		char *p = line;
		while (*p == ' ' || *p == '\t') {
			p++;
		}
		if (strncmp(p, key, key_len) == 0 && (p[key_len] == ' ' || p[key_len] == '\t')) {
			p += key_len;
			while (*p == ' ' || *p == '\t') {
				p++;
			}
			trim(p);
			snprintf(paths[count++], LINE, "%s", p);
		}
	}
	fclose(f);
	return count;
}

JNIEXPORT jboolean JNICALL Java_cn_syvevik_touchshow_jni_three_ObjLoader_init(JNIEnv *env, jclass cls, jstring dir, jstring name, jfloat scale)
{
	return open_model(env, dir, name);
}

JNIEXPORT jobjectArray JNICALL Java_cn_syvevik_touchshow_jni_three_ObjLoader_getMapKdPaths(JNIEnv *env, jclass cls)
{
	static char libs[MAX_PATHS][LINE];
	static char maps[MAX_PATHS][LINE];
	char mtl[LINE * 3];
	int lib_count = model_file[0] ? collect(model_file, "mtllib", libs, 0) : 0;
	int count = 0;
	for (int i = 0; i < lib_count; i++) {
		snprintf(mtl, sizeof(mtl), "%s/%s", model_dir, libs[i]);
		count = collect(mtl, "map_Kd", maps, count);
	}
	return to_array(env, maps, count);
}

JNIEXPORT jboolean JNICALL Java_cn_syvevik_touchshow_jni_three_DaeLoader_init(JNIEnv *env, jclass cls, jstring dir, jstring name, jfloat scale)
{
	return open_model(env, dir, name);
}

JNIEXPORT jobjectArray JNICALL Java_cn_syvevik_touchshow_jni_three_DaeLoader_getBitmapPaths(JNIEnv *env, jclass cls)
{
	static char images[MAX_PATHS][LINE];
	char line[LINE];
	int count = 0;
	FILE *f = model_file[0] ? fopen(model_file, "r") : NULL;
	while (f != NULL && count < MAX_PATHS && fgets(line, sizeof(line), f) != NULL) {
		char *start = strstr(line, "<init_from>");
		char *end = start ? strstr(start, "</init_from>") : NULL;
		if (end != NULL) {
			*end = 0;
			snprintf(images[count++], LINE, "%s", start + strlen("<init_from>"));
		}
	}
	if (f != NULL) {
		fclose(f);
	}
	return to_array(env, images, count);
}

#define NOTHING(cls, name, ...) \
	JNIEXPORT void JNICALL Java_cn_syvevik_touchshow_jni_three_##cls##_##name(JNIEnv *env, jclass c, ##__VA_ARGS__) {}

NOTHING(ObjLoader, loadMapKdTextures, jintArray ids)
NOTHING(ObjLoader, onSurfaceCreated)
NOTHING(ObjLoader, render)
NOTHING(ObjLoader, onSurfaceChanged, jint width, jint height)
NOTHING(ObjLoader, deinit)
NOTHING(ObjLoader, scale, jfloat value)
NOTHING(ObjLoader, rotate, jfloat tx, jfloat ty)
NOTHING(DaeLoader, load, jintArray ids)
NOTHING(DaeLoader, onSurfaceCreated)
NOTHING(DaeLoader, render)
NOTHING(DaeLoader, onSurfaceChanged, jint width, jint height)
NOTHING(DaeLoader, deinit)
NOTHING(DaeLoader, scale, jfloat value)
NOTHING(DaeLoader, rotate, jfloat tx, jfloat ty)
