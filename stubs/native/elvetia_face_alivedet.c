/*
 * Stand-in for the liveness vendor's face detector library (libelvetia_face_alivedet.so), the
 * detector half of com.elvetia.action.face.FOSActionEngine's native methods. Its licence check
 * can't be passed here: initFaceDetector always refuses the licence, so the detector never
 * starts; aliveDetect then finds no face and answers -1.
 */
#include <jni.h>

#define ENGINE(name) Java_com_elvetia_action_face_FOSActionEngine_##name

JNIEXPORT jstring JNICALL ENGINE(initFaceDetector)(JNIEnv *env, jclass cls, jobject context, jstring licenseSecret) {
    return (*env)->NewStringUTF(env, "{\"code\":10014,\"msg\":\"licence refused\"}");
}

JNIEXPORT jint JNICALL ENGINE(freeFaceDetector)(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT jint JNICALL ENGINE(setCheckMask)(JNIEnv *env, jclass cls, jint mask) {
    return -1;
}

JNIEXPORT jint JNICALL ENGINE(setAliveType)(JNIEnv *env, jclass cls, jint aliveType) {
    return -1;
}

JNIEXPORT jint JNICALL ENGINE(setFacePercent)(JNIEnv *env, jclass cls, jfloat min, jfloat max) {
    return -1;
}

JNIEXPORT jstring JNICALL ENGINE(getVersionNum)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, "stand-in");
}

/* Fills faceInfo with no face: an empty rectangle and all counts 0. */
JNIEXPORT jint JNICALL ENGINE(aliveDetect)(JNIEnv *env, jclass cls, jint w, jint h, jbyteArray data, jint dir, jobject faceInfo) {
    jclass info = (*env)->GetObjectClass(env, faceInfo);
    static const char *ints[] = {"alive_action", "multi_face", "land_mark_count", "collected_image_count"};
    jint rect[4] = {0, 0, 0, 0};
    jintArray faceRect = (*env)->NewIntArray(env, 4);
    (*env)->SetIntArrayRegion(env, faceRect, 0, 4, rect);
    (*env)->SetObjectField(env, faceInfo, (*env)->GetFieldID(env, info, "face_rect", "[I"), faceRect);
    (*env)->SetShortField(env, faceInfo, (*env)->GetFieldID(env, info, "face_status", "S"), 0);
    for (int i = 0; i < 4; i++) {
        (*env)->SetIntField(env, faceInfo, (*env)->GetFieldID(env, info, ints[i], "I"), 0);
    }
    return -1;
}
