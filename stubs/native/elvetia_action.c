/*
 * Stand-in for the liveness vendor's action library (libelvetia_action.so), the action half of
 * com.elvetia.action.face.FOSActionEngine's native methods: the detector's log and the images it
 * kept. The detector stand-in never starts (its licence is refused), so no frame is kept: both
 * image lists are empty, and the log holds only that line.
 */
#include <jni.h>
#include <string.h>

#define ENGINE(name) Java_com_elvetia_action_face_FOSActionEngine_##name

static jobject emptyList(JNIEnv *env) {
    jclass list = (*env)->FindClass(env, "java/util/ArrayList");
    return (*env)->NewObject(env, list, (*env)->GetMethodID(env, list, "<init>", "()V"));
}

/* Fills info's name and data, as the Java reads them. */
JNIEXPORT jint JNICALL ENGINE(getLog)(JNIEnv *env, jclass cls, jobject info) {
    static const char text[] = "detector not started: licence refused\n";
    jclass logText = (*env)->GetObjectClass(env, info);
    jbyteArray data = (*env)->NewByteArray(env, sizeof text - 1);
    (*env)->SetByteArrayRegion(env, data, 0, sizeof text - 1, (const jbyte *) text);
    (*env)->SetObjectField(env, info, (*env)->GetFieldID(env, logText, "name", "Ljava/lang/String;"),
                           (*env)->NewStringUTF(env, "alivedet.log"));
    (*env)->SetObjectField(env, info, (*env)->GetFieldID(env, logText, "data", "[B"), data);
    return 0;
}

JNIEXPORT jobject JNICALL ENGINE(getProcessedImages)(JNIEnv *env, jclass cls, jint withWidth, jlong waitMillis) {
    return emptyList(env);
}

JNIEXPORT jobject JNICALL ENGINE(getCollectedImages)(JNIEnv *env, jclass cls, jint imgHeight, jlong waitMillis) {
    return emptyList(env);
}
