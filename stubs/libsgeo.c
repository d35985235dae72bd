/*
 * Stand-in for the device's native library libsgeo.so behind lib/NativeManager. The real one
 * holds the database's statements, its key and the debug-config path, hidden from a reader; this
 * one holds none of them: every statement and the key are empty text, the config path is null and
 * init does nothing. Built with gcc against the JDK's JNI headers and installed at
 * /system/lib64/slocation and /system/lib/slocation by the build (pom.xml).
 */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_com_samsung_location_lib_NativeManager_native_1get(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring JNICALL
Java_com_samsung_location_lib_NativeManager_native_1getw(JNIEnv *env, jobject self, jint index, jstring key)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT void JNICALL
Java_com_samsung_location_lib_NativeManager_native_1init(JNIEnv *env, jobject self, jintArray index, jintArray value)
{
}

JNIEXPORT jstring JNICALL
Java_com_samsung_location_lib_NativeManager_native_1getc(JNIEnv *env, jobject self)
{
	return NULL;
}
