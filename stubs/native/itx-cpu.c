/*
 * Stand-in for libitx-cpu, the app's CPU probe: ITXNative.isARMv7() and isSupportNEON(), which pick
 * the FFmpeg build ITXNative loads. Both answer for the CPU this library was built for.
 */
#include <jni.h>
#if defined(__arm__)
#include <sys/auxv.h>
#include <asm/hwcap.h>
#endif

JNIEXPORT jboolean JNICALL Java_com_melsalix_decoder_ITXNative_isARMv7(JNIEnv *env, jclass cls)
{
#if defined(__arm__) && defined(__ARM_ARCH) && __ARM_ARCH >= 7
	return JNI_TRUE;
#else
	return JNI_FALSE;
#endif
}

JNIEXPORT jboolean JNICALL Java_com_melsalix_decoder_ITXNative_isSupportNEON(JNIEnv *env, jclass cls)
{
#if defined(__aarch64__)
	return JNI_TRUE;	/* Advanced SIMD is part of every AArch64 CPU */
#elif defined(__arm__)
	return (getauxval(AT_HWCAP) & HWCAP_NEON) ? JNI_TRUE : JNI_FALSE;
#else
	return JNI_FALSE;
#endif
}
