/*
 * Stand-in for libIMV1, the fish-eye dewarp renderer (OpenGL ES) loaded by ITXNative: the natives of
 * DewarpGlSurfaceView and GLRenderer and the pinch zoom of LiveViewActivity.nativeSetZoom and
 * PlaybackActivity.nativeSetZoomPlayback. There is no GL here, so it renders nothing; it keeps the
 * mount orientation the views set and read back.
 */
#include <jni.h>

static volatile jint orientation;	/* 0 wall, 1 ceiling, 2 ground */

JNIEXPORT void JNICALL Java_com_melsalix_videoview_DewarpGlSurfaceView_nativeSetCameraOrientation(JNIEnv *env, jclass cls, jint o)
{
	orientation = o;
}

JNIEXPORT jint JNICALL Java_com_melsalix_videoview_DewarpGlSurfaceView_nativeGetCameraOrientation(JNIEnv *env, jclass cls)
{
	return orientation;
}

JNIEXPORT void JNICALL Java_com_melsalix_videoview_DewarpGlSurfaceView_nativePause(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_melsalix_videoview_DewarpGlSurfaceView_nativeActionDown(JNIEnv *env, jclass cls, jfloat x, jfloat y) {}
JNIEXPORT void JNICALL Java_com_melsalix_videoview_DewarpGlSurfaceView_nativeActionMove(JNIEnv *env, jclass cls, jfloat x, jfloat y) {}
JNIEXPORT void JNICALL Java_com_melsalix_videoview_DewarpGlSurfaceView_nativeActionUp(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_melsalix_videoview_DewarpGlSurfaceView_nativeLoadPicture(JNIEnv *env, jclass cls, jobject bmp, jint w, jint h) {}
JNIEXPORT void JNICALL Java_com_melsalix_videoview_GLRenderer_nativeResize(JNIEnv *env, jclass cls, jint w, jint h) {}
JNIEXPORT void JNICALL Java_com_melsalix_videoview_GLRenderer_nativeRender(JNIEnv *env, jclass cls) {}
JNIEXPORT void JNICALL Java_com_melsalix_nviewer_activities_LiveViewActivity_nativeSetZoom(JNIEnv *env, jclass cls, jfloat zoom) {}
JNIEXPORT void JNICALL Java_com_melsalix_nviewer_activities_PlaybackActivity_nativeSetZoomPlayback(JNIEnv *env, jclass cls, jfloat zoom) {}
