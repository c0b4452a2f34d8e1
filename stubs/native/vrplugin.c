/*
 * Stand-in for the native layer's libVRPlugin, the engine plug-in (the renderer is not rebuilt).
 * It needs libvrcore, which serves the sensor natives and the log line that each call writes.
 */
#include <jni.h>

void vr_log(JNIEnv *env, const char *fmt, ...);

JNIEXPORT void JNICALL Java_com_mi_dlabs_vr_sdk_plugins_unity_MiVRUnityPlayerActivity_nativeSurfaceChanged(
        JNIEnv *env, jobject activity, jobject surface) {
    vr_log(env, "nativeSurfaceChanged %s", surface == NULL ? "null" : "surface");
}
