/*
 * Stand-in for the native library `mp` behind de.veltelin.decrypt.S (the device build ships its own).
 * g opens the named asset through the context's AssetManager and returns that stream; i and e
 * change nothing. It decodes nothing.
 */
#include <jni.h>

JNIEXPORT jobject JNICALL Java_de_veltelin_decrypt_S_g(JNIEnv *env, jclass cls, jobject context, jstring name)
{
	jclass contextClass = (*env)->GetObjectClass(env, context);
	jmethodID getAssets = (*env)->GetMethodID(env, contextClass, "getAssets", "()Landroid/content/res/AssetManager;");
	jobject assets = (*env)->CallObjectMethod(env, context, getAssets);
	if ((*env)->ExceptionCheck(env))
		return NULL;
	jclass assetClass = (*env)->GetObjectClass(env, assets);
	jmethodID open = (*env)->GetMethodID(env, assetClass, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
	return (*env)->CallObjectMethod(env, assets, open, name);
}

JNIEXPORT void JNICALL Java_de_veltelin_decrypt_S_i(JNIEnv *env, jclass cls, jobject context)
{
}

JNIEXPORT void JNICALL Java_de_veltelin_decrypt_S_e(JNIEnv *env, jclass cls, jbyteArray data, jint length,
		jint offset, jbyte key, jlong position)
{
}
