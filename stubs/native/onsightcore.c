/* Stand-in for the app's native core, which is not had here: it takes the Java side's reports and logs each with its arguments through android.util.Log (tag OnSightCore). */
#include <jni.h>
#include <stdio.h>

static void report(JNIEnv *env, const char *msg)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL)
        return;
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "OnSightCore");
    jstring text = (*env)->NewStringUTF(env, msg);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

/* A Java string as UTF-8 into buf; "null" for a null reference. */
static const char *utf(JNIEnv *env, jstring s, char *buf, size_t size)
{
    if (s == NULL)
        return "null";
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return buf;
}

JNIEXPORT void JNICALL Java_com_beldanix_onsight_cube_BleManager_nativeOnScan(
    JNIEnv *env, jclass cls, jlong nativeObject, jstring deviceName, jstring address,
    jstring wifiMacAddress, jint rssi, jbyteArray scanRecord, jboolean isBondable)
{
    char name[256], addr[64], mac[64], msg[512];
    snprintf(msg, sizeof msg,
             "nativeOnScan object=0x%llx deviceName=%s address=%s wifiMacAddress=%s rssi=%d scanRecord=%d bytes isBondable=%s",
             (unsigned long long) nativeObject, utf(env, deviceName, name, sizeof name),
             utf(env, address, addr, sizeof addr), utf(env, wifiMacAddress, mac, sizeof mac), (int) rssi,
             scanRecord == NULL ? -1 : (int) (*env)->GetArrayLength(env, scanRecord),
             isBondable ? "true" : "false");
    report(env, msg);
}

JNIEXPORT void JNICALL Java_com_beldanix_onsight_cube_P2PManager_nativeOnP2pStatusChanged(
    JNIEnv *env, jclass cls, jlong nativeObject, jint status)
{
    char msg[128];
    snprintf(msg, sizeof msg, "nativeOnP2pStatusChanged object=0x%llx status=%d",
             (unsigned long long) nativeObject, (int) status);
    report(env, msg);
}

JNIEXPORT void JNICALL Java_com_beldanix_onsight_core_AndroidCaptureManager_nativeOnVideoDeviceAvailabilityEvent(
    JNIEnv *env, jclass cls)
{
    report(env, "nativeOnVideoDeviceAvailabilityEvent");
}
