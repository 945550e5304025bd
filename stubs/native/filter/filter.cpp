/* Stands in for the app's native "filter" library (FilterJNI): low pass, high pass, band pass and
 * band stop filters run in place over interleaved 16-bit samples, one second-order (biquad) section
 * per channel, coefficients after the Audio EQ Cookbook. Each call starts from a silent state; the
 * Java side prepends the last bytes of the previous buffer for that. */
#include <jni.h>
#include <math.h>

enum { LOW, HIGH, BAND, STOP };

static void run(JNIEnv *env, jbyteArray bytes, int channels, int rate, int size, int type, float f, float band) {
    jsize len = env->GetArrayLength(bytes);
    if (size > len) size = len;
    if (channels < 1 || rate <= 0 || f <= 0) return;
    if (f > rate * 0.49f) f = rate * 0.49f;
    double w = 2 * M_PI * f / rate, cw = cos(w), q = 0.7071;
    if ((type == BAND || type == STOP) && band > 0) q = f / band;
    double alpha = sin(w) / (2 * q), b0, b1, b2, a0 = 1 + alpha, a1 = -2 * cw, a2 = 1 - alpha;
    switch (type) {
    case LOW: b0 = b2 = (1 - cw) / 2; b1 = 1 - cw; break;
    case HIGH: b0 = b2 = (1 + cw) / 2; b1 = -(1 + cw); break;
    case BAND: b0 = alpha; b1 = 0; b2 = -alpha; break;
    default: b0 = b2 = 1; b1 = -2 * cw; break;
    }
    jbyte *b = env->GetByteArrayElements(bytes, NULL);
    short *s = (short *) b;
    int frames = size / 2 / channels;
    for (int c = 0; c < channels; c++) {
        double x1 = 0, x2 = 0, y1 = 0, y2 = 0;
        for (int i = 0; i < frames; i++) {
            short *p = s + i * channels + c;
            double x = *p, y = (b0 * x + b1 * x1 + b2 * x2 - a1 * y1 - a2 * y2) / a0;
            x2 = x1; x1 = x; y2 = y1; y1 = y;
            *p = (short) (y > 32767 ? 32767 : y < -32768 ? -32768 : y);
        }
    }
    env->ReleaseByteArrayElements(bytes, b, 0);
}

#define FN(name) Java_com_alnoto_walle_effect_filter_FilterJNI_##name

extern "C" JNIEXPORT void JNICALL FN(lowPassFilter)(JNIEnv *env, jclass c, jbyteArray bytes, jint ch, jint rate, jint size, jfloat fc) {
    run(env, bytes, ch, rate, size, LOW, fc, 0);
}

extern "C" JNIEXPORT void JNICALL FN(highPassFilter)(JNIEnv *env, jclass c, jbyteArray bytes, jint ch, jint rate, jint size, jfloat fc) {
    run(env, bytes, ch, rate, size, HIGH, fc, 0);
}

extern "C" JNIEXPORT void JNICALL FN(bandStopFilter)(JNIEnv *env, jclass c, jbyteArray bytes, jint ch, jint rate, jint size, jfloat fcc, jfloat fwc) {
    run(env, bytes, ch, rate, size, STOP, fcc, fwc);
}

extern "C" JNIEXPORT void JNICALL FN(bandPassFilter)(JNIEnv *env, jclass c, jbyteArray bytes, jint ch, jint rate, jint size, jfloat fcc, jfloat fwc) {
    run(env, bytes, ch, rate, size, BAND, fcc, fwc);
}
