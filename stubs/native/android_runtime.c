/*
 * Stand-in for the part of Android's runtime library (libandroid_runtime) behind android.util.Log, for the
 * command-line programs run on a plain JVM: println_native writes each entry to standard output as
 * "P/tag: message" (P the priority letter), isLoggable says yes. Loaded with -agentpath, whose libraries
 * the JVM searches for native methods the class loaders' libraries don't have.
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved)
{
	return JNI_OK;
}

JNIEXPORT jint JNICALL Java_android_util_Log_println_1native(JNIEnv *env, jclass cls, jint buf, jint priority,
		jstring tag, jstring msg)
{
	static const char letters[] = "??VDIWEA";
	const char *t = tag ? (*env)->GetStringUTFChars(env, tag, NULL) : NULL;
	const char *m = msg ? (*env)->GetStringUTFChars(env, msg, NULL) : NULL;
	int n = printf("%c/%s: %s\n", priority >= 2 && priority <= 7 ? letters[priority] : '?', t ? t : "", m ? m : "");
	fflush(stdout);
	if (t) (*env)->ReleaseStringUTFChars(env, tag, t);
	if (m) (*env)->ReleaseStringUTFChars(env, msg, m);
	return n;
}

JNIEXPORT jboolean JNICALL Java_android_util_Log_isLoggable(JNIEnv *env, jclass cls, jstring tag, jint level)
{
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_android_util_Log_logger_1entry_1max_1payload_1native(JNIEnv *env, jclass cls)
{
	return 4068;
}
