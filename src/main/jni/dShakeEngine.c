/* libdShakeEngine: DataBaseHelper.cryptoCode, the self-inverse transform of the stored playlist JSON. */
#include <jni.h>

static const unsigned char KEY[] = "BBNSHAKE";

JNIEXPORT jbyteArray JNICALL
Java_com_lordevik_shake_bbshake_value_DataBaseHelper_cryptoCode(JNIEnv *env, jclass cls, jbyteArray in)
{
	jsize len = (*env)->GetArrayLength(env, in);
	jbyteArray out = (*env)->NewByteArray(env, len);
	jbyte *src = (*env)->GetByteArrayElements(env, in, NULL);
	jbyte *dst = (*env)->GetByteArrayElements(env, out, NULL);
	for (jsize i = 0; i < len; i++)
		dst[i] = src[i] ^ KEY[i % (sizeof(KEY) - 1)];
	(*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, out, dst, 0);
	return out;
}
