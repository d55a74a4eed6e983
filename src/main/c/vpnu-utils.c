/* JNI library vpnu-utils: VPNUUtils.getHMACSHA1String(key, message) returns HMAC-SHA1 of the
 * message keyed by the key, in lower-case hex. Uses libcrypto. */
#include <jni.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>

JNIEXPORT jstring JNICALL
Java_com_dordezo_androidkeepsolidcommon_commonsdk_utils_jni_VPNUUtils_getHMACSHA1String(
        JNIEnv *env, jclass cls, jstring key, jstring message) {
    (void) cls;
    if (key == NULL || message == NULL) {
        return NULL;
    }
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    const char *m = (*env)->GetStringUTFChars(env, message, NULL);
    unsigned char digest[EVP_MAX_MD_SIZE];
    unsigned int length = 0;
    HMAC(EVP_sha1(), k, (int) strlen(k), (const unsigned char *) m, strlen(m), digest, &length);
    (*env)->ReleaseStringUTFChars(env, key, k);
    (*env)->ReleaseStringUTFChars(env, message, m);
    char hex[2 * EVP_MAX_MD_SIZE + 1];
    for (unsigned int i = 0; i < length; i++) {
        static const char digits[] = "0123456789abcdef";
        hex[2 * i] = digits[digest[i] >> 4];
        hex[2 * i + 1] = digits[digest[i] & 0xf];
    }
    hex[2 * length] = '\0';
    return (*env)->NewStringUTF(env, hex);
}
