/*
 * Stand-in for the hot-update native library (libhotupdate.so): bootstrap.init only reports its
 * call, as the system property "hotupdate.init" = "<patch folder>|<skipBindingGen>".
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_velvalix_androidhotupdate_bootstrap_init(
        JNIEnv *env, jclass clazz, jstring folder, jboolean skipBindingGen) {
    const char *path = (*env)->GetStringUTFChars(env, folder, NULL);
    char report[4096];
    snprintf(report, sizeof report, "%s|%s", path, skipBindingGen ? "true" : "false");
    (*env)->ReleaseStringUTFChars(env, folder, path);
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID setProperty = (*env)->GetStaticMethodID(env, system, "setProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    (*env)->CallStaticObjectMethod(env, system, setProperty,
            (*env)->NewStringUTF(env, "hotupdate.init"), (*env)->NewStringUTF(env, report));
}
