/*
 * Stand-in for the device library kvmdiscover (libkvmdiscover.so), which talks to Peanuthull sticks
 * on the LAN. No network here: two sticks are simulated in memory, with the serials of the server
 * stand-in's devices. Each request answers at once through StickManager's jniCallback* methods:
 * (serial, value, state), state 1 = done, 3 = failed, 6 = need password, 7 = invalid password.
 * Serials are the sticks' indexes. getState's value is 0 once the network is up: one poll after a
 * setIP, never when the gateway is outside ip/mask. SSIDs are handed out as hex.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { const char *ssid, *mac, *pw; jbyte signal; } Ap;

typedef struct {
    const char *index, *sn, *product, *mac;
    char ip[16], mask[16], gateway[16], dns[16], dhcp[2];
    int polls;          /* getState answers "not ready" this many more times; -1 = for ever */
    const Ap *aps;      /* Wi-Fi networks in reach, NULL for a stick without Wi-Fi */
    const Ap *joined;
} Device;

static const Ap APS[] = {
    {"peanut-home", "02:00:5e:10:00:01", "wifi1234", -45},
    {"peanut-open", "02:00:5e:10:00:02", "", -70},
    {NULL, NULL, NULL, 0}
};

static Device devices[] = {
    {"0", "PH2000000001", "ph", "02:00:5e:00:00:01", "127.0.0.1", "255.0.0.0", "127.0.0.1", "127.0.0.1", "1", 0, NULL, NULL},
    {"1", "PHB200000002", "phb", "02:00:5e:00:00:02", "127.0.0.1", "255.0.0.0", "127.0.0.1", "127.0.0.1", "1", 0, APS, NULL}
};
#define COUNT ((int) (sizeof(devices) / sizeof(devices[0])))
static int found[COUNT];

static Device *device(JNIEnv *env, jstring serial) {
    const char *s = (*env)->GetStringUTFChars(env, serial, NULL);
    Device *d = NULL;
    for (int i = 0; i < COUNT; i++) {
        if (strcmp(s, devices[i].index) == 0) d = &devices[i];
    }
    (*env)->ReleaseStringUTFChars(env, serial, s);
    return d;
}

static void callback(JNIEnv *env, jobject self, const char *name, jstring serial, int value, int state) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), name, "(Ljava/lang/String;II)V");
    (*env)->CallVoidMethod(env, self, m, serial, value, state);
}

static jstring str(JNIEnv *env, const char *s) {
    return (*env)->NewStringUTF(env, s);
}

static jstring hex(JNIEnv *env, const char *s) {
    char out[128] = "";
    for (int i = 0; s[i] && i < 60; i++) sprintf(out + 2 * i, "%02x", (unsigned char) s[i]);
    return str(env, out);
}

/* Dotted quad to a number; -1 if it is not one. */
static long long ipv4(const char *s) {
    unsigned a, b, c, d;
    char rest;
    if (sscanf(s, "%u.%u.%u.%u%c", &a, &b, &c, &d, &rest) != 4 || a > 255 || b > 255 || c > 255 || d > 255) return -1;
    return ((long long) a << 24) | (b << 16) | (c << 8) | d;
}

JNIEXPORT jboolean JNICALL Java_com_brivatia_peanuthull_jni_StickManager_nativeCreateJNIObj(JNIEnv *env, jobject self) {
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_brivatia_peanuthull_jni_StickManager_nativeDestroyJNIObj(JNIEnv *env, jobject self) {
}

/* model: products separated by "|"; the sticks of those products are found. */
JNIEXPORT void JNICALL Java_com_brivatia_peanuthull_jni_StickManager_nativeDiscoverKvm(JNIEnv *env, jobject self, jstring model) {
    const char *filter = (*env)->GetStringUTFChars(env, model, NULL);
    char all[128], tag[16];
    snprintf(all, sizeof all, "|%s|", filter);
    (*env)->ReleaseStringUTFChars(env, model, filter);
    int count = 0;
    for (int i = 0; i < COUNT; i++) {
        snprintf(tag, sizeof tag, "|%s|", devices[i].product);
        found[i] = strstr(all, tag) != NULL;
        count += found[i];
    }
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, self), "jniCallbackKvmDiscover", "(I)V");
    (*env)->CallVoidMethod(env, self, m, count);
}

static void put(JNIEnv *env, jclass cls, jobject obj, const char *field, const char *value) {
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, field, "Ljava/lang/String;"), str(env, value));
}

JNIEXPORT jobjectArray JNICALL Java_com_brivatia_peanuthull_jni_StickManager_nativeGetAllStick(JNIEnv *env, jobject self) {
    jclass cls = (*env)->FindClass(env, "com/brivatia/peanuthull/stick/Stick");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "()V");
    int n = 0;
    for (int i = 0; i < COUNT; i++) n += found[i];
    jobjectArray array = (*env)->NewObjectArray(env, n, cls, NULL);
    for (int i = 0, k = 0; i < COUNT; i++) {
        if (!found[i]) continue;
        Device *d = &devices[i];
        jobject stick = (*env)->NewObject(env, cls, init);
        put(env, cls, stick, "index", d->index);
        put(env, cls, stick, "sn", d->sn);
        put(env, cls, stick, "product", d->product);
        put(env, cls, stick, "mac", d->mac);
        put(env, cls, stick, "ip", d->ip);
        put(env, cls, stick, "mask", d->mask);
        put(env, cls, stick, "gateway", d->gateway);
        put(env, cls, stick, "dns", d->dns);
        put(env, cls, stick, "dhcp", d->dhcp);
        (*env)->SetObjectArrayElement(env, array, k++, stick);
    }
    return array;
}

/* Static addresses must be dotted quads; DHCP keeps the current ones. */
JNIEXPORT void JNICALL Java_com_brivatia_peanuthull_jni_StickManager_nativeKvmSetIP(JNIEnv *env, jobject self, jstring serial,
        jint isdhcp, jstring ip, jstring mask, jstring gateway, jstring dns1, jstring dns2) {
    Device *d = device(env, serial);
    const char *v[4];
    jstring s[4] = {ip, mask, gateway, dns1};
    int ok = d != NULL;
    for (int i = 0; i < 4; i++) {
        v[i] = (*env)->GetStringUTFChars(env, s[i], NULL);
        ok = ok && (isdhcp || ipv4(v[i]) >= 0);
    }
    if (ok) {
        strcpy(d->dhcp, isdhcp ? "1" : "0");
        d->polls = 1;
        if (!isdhcp) {
            snprintf(d->ip, sizeof d->ip, "%s", v[0]);
            snprintf(d->mask, sizeof d->mask, "%s", v[1]);
            snprintf(d->gateway, sizeof d->gateway, "%s", v[2]);
            snprintf(d->dns, sizeof d->dns, "%s", v[3]);
            long long m = ipv4(v[1]);
            if ((ipv4(v[0]) & m) != (ipv4(v[2]) & m)) d->polls = -1;
        }
    }
    for (int i = 0; i < 4; i++) (*env)->ReleaseStringUTFChars(env, s[i], v[i]);
    callback(env, self, "jniCallbackKvmSetIP", serial, 0, ok ? 1 : 3);
}

JNIEXPORT void JNICALL Java_com_brivatia_peanuthull_jni_StickManager_nativeKvmGetState(JNIEnv *env, jobject self, jstring serial) {
    Device *d = device(env, serial);
    int ready = d != NULL && d->polls == 0;
    if (d != NULL && d->polls > 0) d->polls--;
    callback(env, self, "jniCallbackKvmGetState", serial, ready ? 0 : 1, d != NULL ? 1 : 3);
}

/* The value is the number of networks found. */
JNIEXPORT void JNICALL Java_com_brivatia_peanuthull_jni_StickManager_nativeKvmScanWifi(JNIEnv *env, jobject self, jstring serial) {
    Device *d = device(env, serial);
    int count = 0;
    while (d != NULL && d->aps != NULL && d->aps[count].ssid != NULL) count++;
    callback(env, self, "jniCallbackKvmScanWifi", serial, count, d != NULL ? 1 : 3);
}

JNIEXPORT jobjectArray JNICALL Java_com_brivatia_peanuthull_jni_StickManager_nativeGetAllWifiInfo(JNIEnv *env, jobject self, jstring serial) {
    Device *d = device(env, serial);
    jclass cls = (*env)->FindClass(env, "com/brivatia/peanuthull/bean/WiFiInfo");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(BZLjava/lang/String;Ljava/lang/String;)V");
    int n = 0;
    while (d != NULL && d->aps != NULL && d->aps[n].ssid != NULL) n++;
    jobjectArray array = (*env)->NewObjectArray(env, n, cls, NULL);
    for (int i = 0; i < n; i++) {
        const Ap *ap = &d->aps[i];
        (*env)->SetObjectArrayElement(env, array, i, (*env)->NewObject(env, cls, init, ap->signal,
                ap->pw[0] ? JNI_TRUE : JNI_FALSE, hex(env, ap->ssid), str(env, ap->mac)));
    }
    return array;
}

JNIEXPORT jobject JNICALL Java_com_brivatia_peanuthull_jni_StickManager_nativeGetCurrentWifiInfo(JNIEnv *env, jobject self, jstring serial) {
    Device *d = device(env, serial);
    jclass cls = (*env)->FindClass(env, "com/brivatia/peanuthull/bean/WifiStateInfo");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;Ljava/lang/String;BBB)V");
    const Ap *ap = d != NULL ? d->joined : NULL;
    return (*env)->NewObject(env, cls, init, hex(env, ap ? ap->ssid : ""), str(env, ap ? ap->mac : ""),
            (jbyte) (ap ? ap->signal : 0), (jbyte) (d != NULL && d->aps != NULL), (jbyte) (ap != NULL));
}

/* The network is picked by its MAC (apMac), or by its name when no MAC is given; password is
 * the Wi-Fi password. A failed join leaves the stick off Wi-Fi. */
JNIEXPORT void JNICALL Java_com_brivatia_peanuthull_jni_StickManager_nativeKvmSetWifi(JNIEnv *env, jobject self, jstring serial,
        jstring ssid, jstring apMac, jint encryption, jstring password) {
    Device *d = device(env, serial);
    const char *name = (*env)->GetStringUTFChars(env, ssid, NULL);
    const char *mac = (*env)->GetStringUTFChars(env, apMac, NULL);
    const char *pw = (*env)->GetStringUTFChars(env, password, NULL);
    const Ap *ap = NULL;
    for (int i = 0; d != NULL && d->aps != NULL && d->aps[i].ssid != NULL; i++) {
        if (strcmp(mac[0] ? mac : name, mac[0] ? d->aps[i].mac : d->aps[i].ssid) == 0) ap = &d->aps[i];
    }
    int state = ap == NULL ? 3 : strcmp(pw, ap->pw) == 0 ? 1 : pw[0] ? 7 : 6;
    if (d != NULL) d->joined = state == 1 ? ap : NULL;
    (*env)->ReleaseStringUTFChars(env, ssid, name);
    (*env)->ReleaseStringUTFChars(env, apMac, mac);
    (*env)->ReleaseStringUTFChars(env, password, pw);
    callback(env, self, "jniCallbackKvmSetWifi", serial, 0, state);
}
