/*
 * Stands in for the app's native helper library "util" (com.alnoto.walle.io.Util).
 * The auto-tune entry points are a plain pass-through stand-in: no served package does pitch
 * correction, so nativeAutoTuneProcess leaves the audio unchanged. nativeCpuSupportArmV7 answers
 * false. nativeMono2Stereo and nativeFadeSamples do their work on 16-bit little-endian samples.
 */
#include <jni.h>
#include <stdlib.h>

static int autoTuneCount = 0;

JNIEXPORT jint JNICALL Java_com_alnoto_walle_io_Util_nativeAutoTuneStart(JNIEnv *env, jclass cls, jint sampleRate) {
    return ++autoTuneCount;
}

JNIEXPORT void JNICALL Java_com_alnoto_walle_io_Util_nativeAutoTuneProcess(JNIEnv *env, jclass cls, jint handle, jbyteArray bytes, jint offset, jint length) {
}

JNIEXPORT void JNICALL Java_com_alnoto_walle_io_Util_nativeAutoTuneStop(JNIEnv *env, jclass cls, jint handle) {
}

JNIEXPORT jboolean JNICALL Java_com_alnoto_walle_io_Util_nativeCpuSupportArmV7(JNIEnv *env, jclass cls) {
    return JNI_FALSE;
}

/* length: bytes of mono input at src[soff]; dst[doff] receives twice as many, each sample doubled */
JNIEXPORT void JNICALL Java_com_alnoto_walle_io_Util_nativeMono2Stereo(JNIEnv *env, jclass cls, jbyteArray src, jint soff, jbyteArray dst, jint doff, jint length) {
    length &= ~1;
    jbyte *in = malloc(length + 1), *out = malloc(length * 2 + 1);
    (*env)->GetByteArrayRegion(env, src, soff, length, in);
    for (int i = 0; i < length; i += 2) {
        out[2 * i] = out[2 * i + 2] = in[i];
        out[2 * i + 1] = out[2 * i + 3] = in[i + 1];
    }
    (*env)->SetByteArrayRegion(env, dst, doff, length * 2, out);
    free(in);
    free(out);
}

/*
 * Linear fade over the range: flags 0 fades in (gain from start up to 1), any other value fades
 * out (gain from start down to 0).
 */
JNIEXPORT void JNICALL Java_com_alnoto_walle_io_Util_nativeFadeSamples(JNIEnv *env, jclass cls, jbyteArray bytes, jint offset, jint length, jint flags, jfloat start) {
    int n = length / 2;
    if (n <= 0) return;
    unsigned char *b = malloc(length);
    (*env)->GetByteArrayRegion(env, bytes, offset, length, (jbyte *) b);
    float end = flags == 0 ? 1.0f : 0.0f;
    for (int i = 0; i < n; i++) {
        float gain = start + (end - start) * i / n;
        int s = (short) (b[2 * i] | (b[2 * i + 1] << 8)) * gain;
        b[2 * i] = (unsigned) s & 255;
        b[2 * i + 1] = ((unsigned) s >> 8) & 255;
    }
    (*env)->SetByteArrayRegion(env, bytes, offset, length, (jbyte *) b);
    free(b);
}
