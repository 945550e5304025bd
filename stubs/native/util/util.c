/*
 * Stands in for the app's native helper library "util" (com.alnoto.walle.io.Util).
 * Auto-tune works in place on 16-bit mono samples: the pitch of the last 80 ms is found by
 * autocorrelation, and while it is voiced a two-head delay-line pitch shifter moves it to the
 * nearest semitone of equal temperament (A = 440 Hz).
 * nativeCpuSupportArmV7 answers false (this host runs no ARMv7 Android libraries).
 * nativeMono2Stereo and nativeFadeSamples do their work on 16-bit little-endian samples.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#define MAX_HANDLES 256
#define RING 8192

typedef struct {
    int rate, window, delay, filled;
    float *history, ring[RING];
    long pos;
    double phase, ratio;
} AutoTune;

static AutoTune *tuners[MAX_HANDLES];

static AutoTune *tuner(int h) {
    return h > 0 && h < MAX_HANDLES ? tuners[h] : NULL;
}

JNIEXPORT jint JNICALL Java_com_alnoto_walle_io_Util_nativeAutoTuneStart(JNIEnv *env, jclass cls, jint sampleRate) {
    if (sampleRate <= 0) return 0;
    AutoTune *t = calloc(1, sizeof(AutoTune));
    t->rate = sampleRate;
    t->window = sampleRate * 80 / 1000;
    t->delay = sampleRate * 40 / 1000 < RING - 2 ? sampleRate * 40 / 1000 : RING - 2;
    t->history = calloc(t->window, sizeof(float));
    t->ratio = 1;
    for (int h = 1; h < MAX_HANDLES; h++) {
        if (__sync_bool_compare_and_swap(&tuners[h], NULL, t)) return h;
    }
    free(t->history);
    free(t);
    return 0;
}

/* The pitch ratio that brings the history window to the nearest semitone; 1 when it is unvoiced. */
static double correction(AutoTune *t) {
    int minLag = t->rate / 1000, maxLag = t->rate / 70, n = t->window - maxLag, best = 0;
    double bestR = 0, r[maxLag + 1];
    for (int lag = minLag; lag <= maxLag; lag++) {
        double xy = 0, xx = 0, yy = 0;
        for (int i = 0; i < n; i++) {
            float x = t->history[i], y = t->history[i + lag];
            xy += x * y; xx += x * x; yy += y * y;
        }
        r[lag] = xx > 0 && yy > 0 ? xy / sqrt(xx * yy) : 0;
        if (r[lag] > bestR) bestR = r[lag];
    }
    if (bestR < 0.8) return 1;
    /* the shortest lag at a peak nearly as strong as the best: the fundamental, not a multiple */
    for (int lag = minLag + 1; lag < maxLag && !best; lag++)
        if (r[lag] >= 0.95 * bestR && r[lag] >= r[lag - 1] && r[lag] >= r[lag + 1]) best = lag;
    if (!best) return 1;
    double y0 = r[best - 1], y1 = r[best], y2 = r[best + 1], d = y0 - 2 * y1 + y2;
    double period = best + (d != 0 ? 0.5 * (y0 - y2) / d : 0);
    double f = t->rate / period, target = 440 * pow(2, round(12 * log2(f / 440)) / 12);
    return target / f;
}

static float tap(AutoTune *t, double delay) {
    double p = t->pos - delay;
    long i = (long) floor(p);
    double frac = p - i;
    return t->ring[i & (RING - 1)] * (1 - frac) + t->ring[(i + 1) & (RING - 1)] * frac;
}

JNIEXPORT void JNICALL Java_com_alnoto_walle_io_Util_nativeAutoTuneProcess(JNIEnv *env, jclass cls, jint handle, jbyteArray bytes, jint offset, jint length) {
    AutoTune *t = tuner(handle);
    int n = length / 2;
    if (!t || n <= 0) return;
    short *s = malloc(n * 2);
    (*env)->GetByteArrayRegion(env, bytes, offset, n * 2, (jbyte *) s);
    int keep = n < t->window ? t->window - n : 0;
    for (int i = 0; i < keep; i++) t->history[i] = t->history[i + n];
    for (int i = keep; i < t->window; i++) t->history[i] = s[n - t->window + i];
    t->filled = t->filled + n < t->window ? t->filled + n : t->window;
    t->ratio = t->filled == t->window ? correction(t) : 1;
    for (int i = 0; i < n; i++) {
        t->ring[t->pos & (RING - 1)] = s[i];
        /* two read heads half a window apart, cross-faded, whose delay shrinks by ratio - 1 a sample */
        t->phase -= (t->ratio - 1) / t->delay;
        t->phase -= floor(t->phase);
        double q = t->phase + 0.5 - floor(t->phase + 0.5);
        double y = tap(t, 1 + t->phase * t->delay) * (1 - fabs(2 * t->phase - 1))
                + tap(t, 1 + q * t->delay) * (1 - fabs(2 * q - 1));
        s[i] = (short) (y > 32767 ? 32767 : y < -32768 ? -32768 : y);
        t->pos++;
    }
    (*env)->SetByteArrayRegion(env, bytes, offset, n * 2, (jbyte *) s);
    free(s);
}

JNIEXPORT void JNICALL Java_com_alnoto_walle_io_Util_nativeAutoTuneStop(JNIEnv *env, jclass cls, jint handle) {
    AutoTune *t = tuner(handle);
    if (!t) return;
    tuners[handle] = NULL;
    free(t->history);
    free(t);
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
