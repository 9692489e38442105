/*
 * Stand-in for the game's native side, which is not part of this repository: MainActivity's native
 * methods, each writing what it was told to the Android log under the game's tag "cotl".
 */
#include <jni.h>
#include <stdio.h>

static void tell(JNIEnv *env, const char *what) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) return;
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    if (i == NULL) return;
    jstring tag = (*env)->NewStringUTF(env, "cotl");
    jstring msg = (*env)->NewStringUTF(env, what);
    (*env)->CallStaticIntMethod(env, log, i, tag, msg);
}

JNIEXPORT void JNICALL Java_com_garvovex_port_MainActivity_nativeBack(JNIEnv *env, jclass c) {
    tell(env, "nativeBack");
}

JNIEXPORT void JNICALL Java_com_garvovex_port_MainActivity_nativeCall(JNIEnv *env, jclass c, jboolean inCall) {
    tell(env, inCall ? "nativeCall true" : "nativeCall false");
}

JNIEXPORT void JNICALL Java_com_garvovex_port_MainActivity_nativeLifecycle(JNIEnv *env, jclass c, jboolean background) {
    tell(env, background ? "nativeLifecycle true" : "nativeLifecycle false");
}

JNIEXPORT void JNICALL Java_com_garvovex_port_MainActivity_nativeMark(JNIEnv *env, jclass c) {
    tell(env, "nativeMark");
}

JNIEXPORT void JNICALL Java_com_garvovex_port_MainActivity_nativeNotifyAuth(JNIEnv *env, jclass c, jboolean granted) {
    tell(env, granted ? "nativeNotifyAuth true" : "nativeNotifyAuth false");
}

JNIEXPORT void JNICALL Java_com_garvovex_port_MainActivity_nativePerfSys(JNIEnv *env, jclass c, jfloatArray out) {
    char line[512];
    int at = snprintf(line, sizeof line, "nativePerfSys");
    jsize n = (*env)->GetArrayLength(env, out);
    jfloat *v = (*env)->GetFloatArrayElements(env, out, NULL);
    for (jsize k = 0; k < n && at < (int) sizeof line - 24; k++)
        at += snprintf(line + at, sizeof line - at, " %g", v[k]);
    (*env)->ReleaseFloatArrayElements(env, out, v, JNI_ABORT);
    tell(env, line);
}
