/*
 * Stand-in for libGCIP_Android, the SDK maker's native form-reading engine, which can't be had.
 * It has exactly the native methods that com.obdera.sdk.gcip.GCIPAndroid declares, and reads no forms.
 *
 * The challenge-response is the SDK's access check and stays in force: getChallenge hands out a fresh
 * random challenge, and setChallengeResponse takes the page's signed answer. This stand-in holds no
 * key of the maker's, so no answer verifies and the scanner stays locked: readImage returns no boxes
 * and getLastScan an empty string.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <time.h>

#define CHALLENGE_BYTES 16

static void random_bytes(unsigned char *buf, size_t len)
{
	FILE *f = fopen("/dev/urandom", "rb");
	size_t got = f ? fread(buf, 1, len, f) : 0;
	if (f)
		fclose(f);
	if (got < len) {
		srand((unsigned)time(NULL) ^ (unsigned)clock());
		for (; got < len; got++)
			buf[got] = (unsigned char)rand();
	}
}

/* no answer verifies and no form is read, so no other method needs state: init, finit and setDebugDir keep none */
JNIEXPORT void JNICALL Java_com_obdera_sdk_gcip_GCIPAndroid_init(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL Java_com_obdera_sdk_gcip_GCIPAndroid_finit(JNIEnv *env, jobject self)
{
}

JNIEXPORT void JNICALL Java_com_obdera_sdk_gcip_GCIPAndroid_setDebugDir(JNIEnv *env, jobject self, jstring path)
{
}

JNIEXPORT jstring JNICALL Java_com_obdera_sdk_gcip_GCIPAndroid_getChallenge(JNIEnv *env, jobject self)
{
	unsigned char raw[CHALLENGE_BYTES];
	char challenge[CHALLENGE_BYTES * 2 + 1];
	int i;

	random_bytes(raw, sizeof(raw));
	for (i = 0; i < CHALLENGE_BYTES; i++)
		sprintf(challenge + i * 2, "%02x", raw[i]);
	return (*env)->NewStringUTF(env, challenge);
}

JNIEXPORT void JNICALL Java_com_obdera_sdk_gcip_GCIPAndroid_setChallengeResponse(JNIEnv *env, jobject self, jstring sig)
{
	/* verifying the answer needs the maker's key, which this stand-in doesn't hold: the scanner stays locked */
}

JNIEXPORT jobjectArray JNICALL Java_com_obdera_sdk_gcip_GCIPAndroid_readImage(JNIEnv *env, jobject self,
		jint width, jint height, jbyteArray yuv)
{
	jclass boxClass = (*env)->FindClass(env, "[Landroid/graphics/Point;");

	if (boxClass == NULL)
		return NULL;
	return (*env)->NewObjectArray(env, 0, boxClass, NULL);
}

JNIEXPORT jstring JNICALL Java_com_obdera_sdk_gcip_GCIPAndroid_getLastScan(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "");
}
