/* Stand-in for the engine's native side of AviaPaymentProtocolJSB.callBack: it hands the message
 * to Cocos2dxJavascriptJavaBridge.evalString as a call of the game's payment callback. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT void JNICALL Java_org_cocos2dx_javascript_AviaPaymentProtocolJSB_callBack(
    JNIEnv *env, jobject self, jstring message) {
  static const char *prefix = "window.AviaPaymentSDK && window.AviaPaymentSDK.callBack(";
  static const char *suffix = ");";
  const char *json = (*env)->GetStringUTFChars(env, message, NULL);
  size_t size = strlen(prefix) + strlen(json) + strlen(suffix) + 1;
  char *script = malloc(size);
  snprintf(script, size, "%s%s%s", prefix, json, suffix);
  (*env)->ReleaseStringUTFChars(env, message, json);
  jclass bridge = (*env)->FindClass(env, "org/cocos2dx/lib/Cocos2dxJavascriptJavaBridge");
  jmethodID eval = (*env)->GetStaticMethodID(env, bridge, "evalString", "(Ljava/lang/String;)I");
  jstring value = (*env)->NewStringUTF(env, script);
  free(script);
  (*env)->CallStaticIntMethod(env, bridge, eval, value);
}
