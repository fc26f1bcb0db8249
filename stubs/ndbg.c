/*
 * Stand-in for libndbg, the game's native engine, which is not rebuilt: the JNI functions that
 * ndbgActivity and ndbgSdkAdapter declare. Each one logs what it was handed through
 * android.util.Log under the tag "ndbg", as the engine logs to logcat.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void say(JNIEnv *env, const char *fmt, ...)
{
	char line[1024];
	va_list args;
	va_start(args, fmt);
	vsnprintf(line, sizeof line, fmt, args);
	va_end(args);
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "ndbg"), (*env)->NewStringUTF(env, line));
}

JNIEXPORT jint JNICALL Java_com_nd_ndbg_ndbgActivity_InitEngine(JNIEnv *env, jclass cls,
		jint nWidth, jint nHeight, jint nBaseWidth, jint nBaseHeight, jfloat fFontScale)
{
	say(env, "InitEngine(%d, %d, %d, %d, %g)", nWidth, nHeight, nBaseWidth, nBaseHeight, fFontScale);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_nd_ndbg_ndbgActivity_OnPause(JNIEnv *env, jclass cls)
{
	say(env, "OnPause()");
	return 0;
}

JNIEXPORT jint JNICALL Java_com_nd_ndbg_ndbgActivity_OnResume(JNIEnv *env, jclass cls)
{
	say(env, "OnResume()");
	return 0;
}

/* The number after "code=" in the URL, or 1000 (no error) when there is none. */
JNIEXPORT jint JNICALL Java_com_nd_ndbg_ndbgSdkAdapter_NDBGWebUrlError(JNIEnv *env, jclass cls, jstring strUrl)
{
	const char *url = (*env)->GetStringUTFChars(env, strUrl, NULL);
	const char *code = strstr(url, "code=");
	jint nCode = code ? atoi(code + 5) : 1000;
	say(env, "NDBGWebUrlError(%s) = %d", url, nCode);
	(*env)->ReleaseStringUTFChars(env, strUrl, url);
	return nCode;
}

/* Accepts a result that carries a login session ("uin=" in it). */
JNIEXPORT jboolean JNICALL Java_com_nd_ndbg_ndbgSdkAdapter_NDBGWebLoginServerResult(JNIEnv *env, jclass cls, jstring strResult)
{
	const char *result = (*env)->GetStringUTFChars(env, strResult, NULL);
	jboolean bAccepted = strstr(result, "uin=") != NULL;
	say(env, "NDBGWebLoginServerResult(%s) = %s", result, bAccepted ? "true" : "false");
	(*env)->ReleaseStringUTFChars(env, strResult, result);
	return bAccepted;
}
