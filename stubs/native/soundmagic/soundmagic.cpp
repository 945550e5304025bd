// Stands in for the app's native "soundmagic" library (SoundMagicWrapperJNI): a tempo, rate and
// pitch processor handed on to Debian's libsoundtouch. The Java side passes and expects byte
// counts of interleaved 16-bit samples; SoundTouch works on float frames, so they are converted here.
#include <jni.h>
#include <soundtouch/SoundTouch.h>
#include <vector>

using soundtouch::SoundTouch;

#define FN(name) Java_com_alnoto_walle_soundmagic_SoundMagicWrapperJNI_##name
#define ST(h) ((SoundTouch *) (intptr_t) (h))

extern "C" {

JNIEXPORT jlong JNICALL FN(new_1SoundMagic)(JNIEnv *, jclass) { return (jlong) (intptr_t) new SoundTouch(); }

JNIEXPORT void JNICALL FN(delete_1SoundMagic)(JNIEnv *, jclass, jlong h) { delete ST(h); }

JNIEXPORT void JNICALL FN(SoundMagic_1putSamples)(JNIEnv *env, jclass, jlong h, jobject, jbyteArray samples, jlong bytes) {
    int ch = ST(h)->numChannels();
    if (ch <= 0) return;
    jsize len = env->GetArrayLength(samples);
    if (bytes > len) bytes = len;
    int frames = (int) (bytes / (2 * ch));
    if (frames <= 0) return;
    jbyte *b = env->GetByteArrayElements(samples, NULL);
    std::vector<float> f(frames * ch);
    const short *s = (const short *) b;
    for (size_t i = 0; i < f.size(); i++) f[i] = s[i] / 32768.0f;
    env->ReleaseByteArrayElements(samples, b, JNI_ABORT);
    ST(h)->putSamples(f.data(), frames);
}

JNIEXPORT jlong JNICALL FN(SoundMagic_1receiveSamples_1_1SWIG_10)(JNIEnv *env, jclass, jlong h, jobject, jbyteArray out, jlong maxBytes) {
    int ch = ST(h)->numChannels();
    if (ch <= 0) return 0;
    jsize len = env->GetArrayLength(out);
    if (maxBytes > len) maxBytes = len;
    int frames = (int) (maxBytes / (2 * ch));
    if (frames <= 0) return 0;
    std::vector<float> f(frames * ch);
    int got = ST(h)->receiveSamples(f.data(), frames);
    std::vector<short> s(got * ch);
    for (size_t i = 0; i < s.size(); i++) {
        float v = f[i] * 32768.0f;
        s[i] = (short) (v > 32767 ? 32767 : v < -32768 ? -32768 : v);
    }
    env->SetByteArrayRegion(out, 0, got * ch * 2, (const jbyte *) s.data());
    return (jlong) got * ch * 2;
}

JNIEXPORT void JNICALL FN(SoundMagic_1clear)(JNIEnv *, jclass, jlong h, jobject) { ST(h)->clear(); }

JNIEXPORT void JNICALL FN(SoundMagic_1setChannels)(JNIEnv *, jclass, jlong h, jobject, jlong n) { ST(h)->setChannels((unsigned) n); }

JNIEXPORT jlong JNICALL FN(SoundMagic_1numUnprocessedSamples)(JNIEnv *, jclass, jlong h, jobject) { return ST(h)->numUnprocessedSamples(); }

JNIEXPORT void JNICALL FN(SoundMagic_1setSampleRate)(JNIEnv *, jclass, jlong h, jobject, jlong r) { ST(h)->setSampleRate((unsigned) r); }

JNIEXPORT void JNICALL FN(SoundMagic_1flush)(JNIEnv *, jclass, jlong h, jobject) { ST(h)->flush(); }

JNIEXPORT jint JNICALL FN(SoundMagic_1setSetting)(JNIEnv *, jclass, jlong h, jobject, jint id, jint v) { return ST(h)->setSetting(id, v) ? 1 : 0; }

JNIEXPORT void JNICALL FN(SoundMagic_1setPitchSemiTones_1_1SWIG_11)(JNIEnv *, jclass, jlong h, jobject, jfloat p) { ST(h)->setPitchSemiTones(p); }

JNIEXPORT void JNICALL FN(SoundMagic_1setRateChange)(JNIEnv *, jclass, jlong h, jobject, jfloat r) { ST(h)->setRateChange(r); }

JNIEXPORT void JNICALL FN(SoundMagic_1setTempoChange)(JNIEnv *, jclass, jlong h, jobject, jfloat t) { ST(h)->setTempoChange(t); }

JNIEXPORT jint JNICALL FN(SETTING_1USE_1AA_1FILTER_1get)(JNIEnv *, jclass) { return SETTING_USE_AA_FILTER; }
JNIEXPORT jint JNICALL FN(SETTING_1AA_1FILTER_1LENGTH_1get)(JNIEnv *, jclass) { return SETTING_AA_FILTER_LENGTH; }
JNIEXPORT jint JNICALL FN(SETTING_1USE_1QUICKSEEK_1get)(JNIEnv *, jclass) { return SETTING_USE_QUICKSEEK; }
JNIEXPORT jint JNICALL FN(SETTING_1SEQUENCE_1MS_1get)(JNIEnv *, jclass) { return SETTING_SEQUENCE_MS; }
JNIEXPORT jint JNICALL FN(SETTING_1SEEKWINDOW_1MS_1get)(JNIEnv *, jclass) { return SETTING_SEEKWINDOW_MS; }
JNIEXPORT jint JNICALL FN(SETTING_1OVERLAP_1MS_1get)(JNIEnv *, jclass) { return SETTING_OVERLAP_MS; }
JNIEXPORT jint JNICALL FN(SETTING_1NOMINAL_1INPUT_1SEQUENCE_1get)(JNIEnv *, jclass) { return SETTING_NOMINAL_INPUT_SEQUENCE; }
JNIEXPORT jint JNICALL FN(SETTING_1NOMINAL_1OUTPUT_1SEQUENCE_1get)(JNIEnv *, jclass) { return SETTING_NOMINAL_OUTPUT_SEQUENCE; }

}
