/*
 * Stand-in for the native layer's libvrcore (sensor fusion and renderer are not rebuilt).
 * Each native method of the Java side writes one line, its name and arguments, to the system log
 * through android.util.Log under the tag "VrNative"; getters answer what their setter stored.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static double sHeadingDegree = 0;
static float sGyroCalibration[3] = {0, 0, 0};

void vr_log(JNIEnv *env, const char *fmt, ...) {
    char line[512];
    va_list args;
    va_start(args, fmt);
    vsnprintf(line, sizeof(line), fmt, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "VrNative");
    jstring msg = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticIntMethod(env, log, i, tag, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, log);
}

/* Writes "null" or the string's characters into out. */
static const char *str(JNIEnv *env, jstring s, char *out, size_t size) {
    if (s == NULL) {
        snprintf(out, size, "null");
    } else {
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(out, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
    return out;
}

/* Writes "null" or the bitmap's size as WIDTHxHEIGHT into out. */
static const char *bitmap(JNIEnv *env, jobject b, char *out, size_t size) {
    if (b == NULL) {
        snprintf(out, size, "null");
    } else {
        jclass cls = (*env)->GetObjectClass(env, b);
        jint w = (*env)->CallIntMethod(env, b, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
        jint h = (*env)->CallIntMethod(env, b, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
        snprintf(out, size, "%dx%d", w, h);
    }
    return out;
}

static void log_matrix(JNIEnv *env, const char *name, jfloatArray m) {
    jfloat v[9] = {0};
    (*env)->GetFloatArrayRegion(env, m, 0, 9, v);
    vr_log(env, "%s %g %g %g %g %g %g %g %g %g", name, v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8]);
}

#define SENSOR(name) Java_com_mi_dlabs_vr_sdk_SensorAPI_##name

JNIEXPORT void JNICALL SENSOR(nativeUpdateSensorData)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z,
        jfloat x1, jfloat y1, jfloat z1, jbyte keyCode, jint timeStamp) {
    vr_log(env, "nativeUpdateSensorData %g %g %g %g %g %g %d %d", x, y, z, x1, y1, z1, keyCode, timeStamp);
}

JNIEXPORT void JNICALL SENSOR(nativesetDataLogStatus)(JNIEnv *env, jclass c, jboolean isDataLog) {
    vr_log(env, "nativesetDataLogStatus %s", isDataLog ? "true" : "false");
}

JNIEXPORT jdouble JNICALL SENSOR(nativegetHeadingdegree)(JNIEnv *env, jclass c) {
    vr_log(env, "nativegetHeadingdegree");
    return sHeadingDegree;
}

JNIEXPORT void JNICALL SENSOR(nativesetHeadingdegree)(JNIEnv *env, jclass c, jdouble degree) {
    vr_log(env, "nativesetHeadingdegree %g", degree);
    sHeadingDegree = degree;
}

JNIEXPORT void JNICALL SENSOR(nativeResetSensor)(JNIEnv *env, jclass c) {
    vr_log(env, "nativeResetSensor");
}

JNIEXPORT void JNICALL SENSOR(nativeBeginCalibration)(JNIEnv *env, jclass c) {
    vr_log(env, "nativeBeginCalibration");
}

JNIEXPORT void JNICALL SENSOR(nativeEndCalibration)(JNIEnv *env, jclass c) {
    vr_log(env, "nativeEndCalibration");
}

JNIEXPORT jfloatArray JNICALL SENSOR(nativeGetCalibrationValueofGyro)(JNIEnv *env, jclass c) {
    vr_log(env, "nativeGetCalibrationValueofGyro");
    jfloatArray result = (*env)->NewFloatArray(env, 3);
    (*env)->SetFloatArrayRegion(env, result, 0, 3, sGyroCalibration);
    return result;
}

JNIEXPORT void JNICALL SENSOR(nativeSetCalibrationValueofGyro)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z) {
    vr_log(env, "nativeSetCalibrationValueofGyro %g %g %g", x, y, z);
    sGyroCalibration[0] = x;
    sGyroCalibration[1] = y;
    sGyroCalibration[2] = z;
}

JNIEXPORT void JNICALL SENSOR(nativeSetCalibrationValueofAcc)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat z) {
    vr_log(env, "nativeSetCalibrationValueofAcc %g %g %g", x, y, z);
}

JNIEXPORT void JNICALL SENSOR(nativeSetCrossMatrixOfGyro)(JNIEnv *env, jclass c, jfloatArray m) {
    log_matrix(env, "nativeSetCrossMatrixOfGyro", m);
}

JNIEXPORT void JNICALL SENSOR(nativeSetCrossMatrixOfAcc)(JNIEnv *env, jclass c, jfloatArray m) {
    log_matrix(env, "nativeSetCrossMatrixOfAcc", m);
}

JNIEXPORT jint JNICALL SENSOR(nativeGetCalibrationProgress)(JNIEnv *env, jclass c) {
    vr_log(env, "nativeGetCalibrationProgress");
    return 0;
}

JNIEXPORT void JNICALL SENSOR(nativeInitSensor)(JNIEnv *env, jclass c, jint usbDataOr360Data) {
    vr_log(env, "nativeInitSensor %d", usbDataOr360Data);
}

JNIEXPORT void JNICALL SENSOR(nativeUninitSensor)(JNIEnv *env, jclass c) {
    vr_log(env, "nativeUninitSensor");
}

JNIEXPORT void JNICALL SENSOR(nativeSetSensorBoxStatus)(JNIEnv *env, jclass c, jboolean connected) {
    vr_log(env, "nativeSetSensorBoxStatus %s", connected ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_mi_dlabs_vr_sdk_NetworkReceiver_nativeWifiDisconnected(JNIEnv *env, jobject o) {
    vr_log(env, "nativeWifiDisconnected");
}

JNIEXPORT void JNICALL Java_com_mi_dlabs_vr_sdk_NetworkReceiver_nativeNetworkDisconnected(JNIEnv *env, jobject o) {
    vr_log(env, "nativeNetworkDisconnected");
}

JNIEXPORT void JNICALL Java_com_mi_dlabs_vr_sdk_NotificationReceiver_nativeNewPhoneCall(JNIEnv *env, jclass c,
        jstring phone, jstring displayName, jobject icon) {
    char p[128], n[128], b[32];
    vr_log(env, "nativeNewPhoneCall %s %s %s", str(env, phone, p, sizeof(p)),
            str(env, displayName, n, sizeof(n)), bitmap(env, icon, b, sizeof(b)));
}

JNIEXPORT void JNICALL Java_com_mi_dlabs_vr_sdk_NotificationReceiver_nativePhoneCallDismissed(JNIEnv *env, jclass c) {
    vr_log(env, "nativePhoneCallDismissed");
}

JNIEXPORT void JNICALL Java_com_mi_dlabs_vr_sdk_NotificationReceiver_nativeShowNotification(JNIEnv *env, jclass c,
        jstring title, jstring text, jobject icon, jlong timeStamp) {
    char t[128], x[256], b[32];
    vr_log(env, "nativeShowNotification %s %s %s %lld", str(env, title, t, sizeof(t)),
            str(env, text, x, sizeof(x)), bitmap(env, icon, b, sizeof(b)), (long long) timeStamp);
}

JNIEXPORT void JNICALL Java_com_mi_dlabs_vr_sdk_ProximityReceiver_nativeProximitySensor(JNIEnv *env, jclass c, jint onHead) {
    vr_log(env, "nativeProximitySensor %d", onHead);
}
