/*
 * Stand-in for the native engine "Game" (not part of this project): a JNI library that implements
 * every native method the Java side declares. Each call writes one line to the Android log under
 * the tag "Game", naming the call and the values it received, so a run or a test sees what the
 * engine got. Sku and PurchaseItem fields are read through JNI, as the real engine reads them.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define LINE_SIZE 8192

static void game_log(JNIEnv *env, const char *line)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "Game");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

static void append(char *line, const char *fmt, ...)
{
    size_t used = strlen(line);
    va_list args;
    va_start(args, fmt);
    vsnprintf(line + used, LINE_SIZE - used, fmt, args);
    va_end(args);
}

/* Appends " name=value" for a String, "null" when it is null. */
static void append_string(JNIEnv *env, char *line, const char *name, jstring value)
{
    if (value == NULL) {
        append(line, " %s=null", name);
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    append(line, " %s=%s", name, chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

static void append_field(JNIEnv *env, char *line, jobject object, const char *field, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, object);
    jfieldID id = (*env)->GetFieldID(env, cls, field, "Ljava/lang/String;");
    jstring value = (jstring) (*env)->GetObjectField(env, object, id);
    append_string(env, line, name, value);
    (*env)->DeleteLocalRef(env, value);
    (*env)->DeleteLocalRef(env, cls);
}

static void append_purchase(JNIEnv *env, char *line, jobject item)
{
    append(line, " [");
    append_field(env, line, item, "mOrderId", "orderId");
    append_field(env, line, item, "mSku", "sku");
    append_field(env, line, item, "mToken", "token");
    append_field(env, line, item, "mOriginalJson", "json");
    append(line, " ]");
}

static void append_purchases(JNIEnv *env, char *line, jobjectArray items)
{
    jsize count = items == NULL ? 0 : (*env)->GetArrayLength(env, items);
    append(line, " count=%d", (int) count);
    for (jsize i = 0; i < count; i++) {
        jobject item = (*env)->GetObjectArrayElement(env, items, i);
        append_purchase(env, line, item);
        (*env)->DeleteLocalRef(env, item);
    }
}

/* FBNBillingClient */

JNIEXPORT void JNICALL Java_com_galreto_android_1billing_1v3_FBNBillingClient_cppInitializedCallback(
        JNIEnv *env, jclass cls, jobject success)
{
    jclass boolean = (*env)->FindClass(env, "java/lang/Boolean");
    jmethodID value = (*env)->GetMethodID(env, boolean, "booleanValue", "()Z");
    int ok = success != NULL && (*env)->CallBooleanMethod(env, success, value);
    char line[LINE_SIZE] = "";
    append(line, "cppInitializedCallback success=%s", ok ? "true" : "false");
    game_log(env, line);
}

JNIEXPORT void JNICALL Java_com_galreto_android_1billing_1v3_FBNBillingClient_cppRequestDetailsCallback(
        JNIEnv *env, jclass cls, jobjectArray skus)
{
    char line[LINE_SIZE] = "cppRequestDetailsCallback";
    jsize count = skus == NULL ? 0 : (*env)->GetArrayLength(env, skus);
    append(line, " count=%d", (int) count);
    for (jsize i = 0; i < count; i++) {
        jobject sku = (*env)->GetObjectArrayElement(env, skus, i);
        append(line, " [");
        append_field(env, line, sku, "mSku", "sku");
        append_field(env, line, sku, "mTitle", "title");
        append_field(env, line, sku, "mPrice", "price");
        append_field(env, line, sku, "mDescription", "description");
        append(line, " ]");
        (*env)->DeleteLocalRef(env, sku);
    }
    game_log(env, line);
}

JNIEXPORT void JNICALL Java_com_galreto_android_1billing_1v3_FBNBillingClient_cppPurchaseCallback(
        JNIEnv *env, jclass cls, jint code, jobjectArray purchases)
{
    char line[LINE_SIZE] = "";
    append(line, "cppPurchaseCallback responseCode=%d", (int) code);
    append_purchases(env, line, purchases);
    game_log(env, line);
}

JNIEXPORT void JNICALL Java_com_galreto_android_1billing_1v3_FBNBillingClient_cppConsumeCallback(
        JNIEnv *env, jclass cls, jint result, jobject purchase)
{
    char line[LINE_SIZE] = "";
    append(line, "cppConsumeCallback result=%d", (int) result);
    append_purchase(env, line, purchase);
    game_log(env, line);
}

JNIEXPORT void JNICALL Java_com_galreto_android_1billing_1v3_FBNBillingClient_cppRequestRestoreCallback(
        JNIEnv *env, jclass cls, jobjectArray purchases)
{
    char line[LINE_SIZE] = "cppRequestRestoreCallback";
    append_purchases(env, line, purchases);
    game_log(env, line);
}

JNIEXPORT void JNICALL Java_com_galreto_android_1billing_1v3_FBNBillingClient_cppPurchaseFailedCallback(
        JNIEnv *env, jclass cls, jint code)
{
    char line[LINE_SIZE] = "";
    append(line, "cppPurchaseFailedCallback responseCode=%d", (int) code);
    game_log(env, line);
}

/* FbnHelper */

JNIEXPORT void JNICALL Java_com_galreto_engine_FbnHelper_reciveIDFAAsync(JNIEnv *env, jclass cls, jstring idfa)
{
    char line[LINE_SIZE] = "reciveIDFAAsync";
    append_string(env, line, "idfa", idfa);
    game_log(env, line);
}

JNIEXPORT void JNICALL Java_com_galreto_engine_FbnHelper_stringFromSoftKeyboard(JNIEnv *env, jclass cls, jstring text)
{
    char line[LINE_SIZE] = "stringFromSoftKeyboard";
    append_string(env, line, "text", text);
    game_log(env, line);
}

JNIEXPORT void JNICALL Java_com_galreto_engine_FbnHelper_deleteLastSymbol(JNIEnv *env, jclass cls)
{
    game_log(env, "deleteLastSymbol");
}

/* FbnVideoAds */

JNIEXPORT void JNICALL Java_com_galreto_videoads_FbnVideoAds_onInitializedAdMob(JNIEnv *env, jclass cls)
{
    game_log(env, "onInitializedAdMob");
}

JNIEXPORT void JNICALL Java_com_galreto_videoads_FbnVideoAds_onLoadAdMobInterstitial(JNIEnv *env, jclass cls)
{
    game_log(env, "onLoadAdMobInterstitial");
}

JNIEXPORT void JNICALL Java_com_galreto_videoads_FbnVideoAds_onClosedAdMobInterstitial(JNIEnv *env, jclass cls)
{
    game_log(env, "onClosedAdMobInterstitial");
}

JNIEXPORT void JNICALL Java_com_galreto_videoads_FbnVideoAds_onLoadAdMobRewarded(JNIEnv *env, jclass cls)
{
    game_log(env, "onLoadAdMobRewarded");
}

JNIEXPORT void JNICALL Java_com_galreto_videoads_FbnVideoAds_onRewardAdMob(JNIEnv *env, jclass cls, jint reward)
{
    char line[LINE_SIZE] = "";
    append(line, "onRewardAdMob reward=%d", (int) reward);
    game_log(env, line);
}

/* FbnFlurry: the name under which the engine keeps the Flurry key. */

JNIEXPORT jstring JNICALL Java_com_galreto_flurry_FbnFlurry_GetApiKeyName(JNIEnv *env, jclass cls)
{
    game_log(env, "GetApiKeyName");
    return (*env)->NewStringUTF(env, "flurry_api_key");
}

/* FbnHttpObject */

JNIEXPORT void JNICALL Java_com_galreto_httpHelper_FbnHttpObject_Response(
        JNIEnv *env, jobject self, jbyteArray body, jint id)
{
    char line[LINE_SIZE] = "";
    append(line, "Response id=%d body=", (int) id);
    if (body != NULL) {
        jsize length = (*env)->GetArrayLength(env, body);
        size_t used = strlen(line);
        if ((size_t) length > LINE_SIZE - used - 1) {
            length = (jsize) (LINE_SIZE - used - 1);
        }
        (*env)->GetByteArrayRegion(env, body, 0, length, (jbyte *) (line + used));
        line[used + length] = '\0';
    }
    game_log(env, line);
}

JNIEXPORT void JNICALL Java_com_galreto_httpHelper_FbnHttpObject_Fail(JNIEnv *env, jobject self, jint id)
{
    char line[LINE_SIZE] = "";
    append(line, "Fail id=%d", (int) id);
    game_log(env, line);
}
