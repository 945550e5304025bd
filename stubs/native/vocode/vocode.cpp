// Stands in for the app's native "vocode" library (InternalSoundVocodeEffect): a small channel
// vocoder. Both inputs are the Java sound streams, read here through their read(byte[],int,int).
// Each of Info.bandCount log-spaced band-pass filters splits modulator and carrier alike; the
// modulator band's envelope (smoothed over the window length) scales the carrier band, and the
// bands are summed into mono 16-bit output, normalized to a steady peak when Info.normalize is set
// and scaled by Info.outVolume percent.
#include <jni.h>
#include <math.h>
#include <vector>

struct Band { double b0, b2, a1, a2, mx1, mx2, my1, my2, cx1, cx2, cy1, cy2, env; };

struct Voc {
    jobject mod, car;
    int modCh, carCh, normalize;
    double outVol, envCoef, peak;
    std::vector<Band> bands;
};

static Voc *slots[64];
static jmethodID readId;

static int channelsOf(JNIEnv *env, jobject stream, int *rate) {
    jclass sc = env->GetObjectClass(stream);
    jobject p = env->CallObjectMethod(stream, env->GetMethodID(sc, "getParam", "()Lcom/alnoto/walle/io/SoundParams;"));
    jclass pc = env->GetObjectClass(p);
    if (rate) *rate = env->GetIntField(p, env->GetFieldID(pc, "sampleRate", "I"));
    return env->GetShortField(p, env->GetFieldID(pc, "channels", "S"));
}

// Reads up to want bytes, calling read until filled or the stream ends.
static int readFully(JNIEnv *env, jobject stream, jbyteArray buf, int want) {
    int total = 0;
    while (total < want) {
        int n = env->CallIntMethod(stream, readId, buf, total, want - total);
        if (env->ExceptionCheck()) { env->ExceptionClear(); break; }
        if (n <= 0) break;
        total += n;
    }
    return total;
}

static int infoInt(JNIEnv *env, jobject info, const char *name) {
    return env->GetIntField(info, env->GetFieldID(env->GetObjectClass(info), name, "I"));
}

#define FN(name) Java_com_alnoto_walle_effect_InternalSoundVocodeEffect_##name

extern "C" JNIEXPORT jint JNICALL FN(nativeStart)(JNIEnv *env, jobject, jobject mod, jobject car, jobject info) {
    int slot = 0;
    while (slot < 64 && slots[slot]) slot++;
    if (slot == 64 || !mod || !car) return 0;
    jclass sis = env->FindClass("com/alnoto/walle/io/SoundInputStream");
    readId = env->GetMethodID(sis, "read", "([BII)I");
    Voc *v = new Voc();
    int rate;
    v->modCh = channelsOf(env, mod, &rate);
    v->carCh = channelsOf(env, car, NULL);
    v->mod = env->NewGlobalRef(mod);
    v->car = env->NewGlobalRef(car);
    v->normalize = env->GetBooleanField(info, env->GetFieldID(env->GetObjectClass(info), "normalize", "Z"));
    v->outVol = infoInt(env, info, "outVolume") / 100.0;
    int count = infoInt(env, info, "bandCount");
    double windowMs = infoInt(env, info, "windowLength") * (100 - infoInt(env, info, "windowOverlap")) / 100.0;
    if (count < 1) count = 1;
    if (windowMs < 1) windowMs = 1;
    v->envCoef = exp(-1000.0 / (windowMs * rate));
    v->peak = 1000;
    double lo = 80, hi = rate * 0.45 < 8000 ? rate * 0.45 : 8000;
    double ratio = count > 1 ? pow(hi / lo, 1.0 / (count - 1)) : 1;
    double q = count > 1 ? 1 / (sqrt(ratio) - 1 / sqrt(ratio)) : 1;
    for (int i = 0; i < count; i++) {
        double w = 2 * M_PI * lo * pow(ratio, i) / rate, alpha = sin(w) / (2 * q), a0 = 1 + alpha;
        Band b = {alpha / a0, -alpha / a0, -2 * cos(w) / a0, (1 - alpha) / a0};
        v->bands.push_back(b);
    }
    slots[slot] = v;
    return slot + 1;
}

extern "C" JNIEXPORT jint JNICALL FN(nativeRead)(JNIEnv *env, jobject, jint ctx, jbyteArray buffer, jint off, jint count) {
    if (ctx < 1 || ctx > 64 || !slots[ctx - 1]) return -1;
    Voc *v = slots[ctx - 1];
    int frames = count / 2;
    if (frames <= 0) return 0;
    jbyteArray mb = env->NewByteArray(frames * v->modCh * 2), cb = env->NewByteArray(frames * v->carCh * 2);
    int got = readFully(env, v->mod, mb, frames * v->modCh * 2) / (v->modCh * 2);
    if (got <= 0) return -1;
    readFully(env, v->car, cb, got * v->carCh * 2);
    std::vector<short> m(got * v->modCh), c(got * v->carCh), out(got);
    env->GetByteArrayRegion(mb, 0, got * v->modCh * 2, (jbyte *) m.data());
    env->GetByteArrayRegion(cb, 0, got * v->carCh * 2, (jbyte *) c.data());
    std::vector<double> y(got);
    double blockPeak = 0;
    for (int i = 0; i < got; i++) {
        double mx = 0, cx = 0, sum = 0;
        for (int k = 0; k < v->modCh; k++) mx += m[i * v->modCh + k];
        for (int k = 0; k < v->carCh; k++) cx += c[i * v->carCh + k];
        mx /= v->modCh;
        cx /= v->carCh;
        for (Band &b : v->bands) {
            double my = b.b0 * mx + b.b2 * b.mx2 - b.a1 * b.my1 - b.a2 * b.my2;
            b.mx2 = b.mx1; b.mx1 = mx; b.my2 = b.my1; b.my1 = my;
            double cy = b.b0 * cx + b.b2 * b.cx2 - b.a1 * b.cy1 - b.a2 * b.cy2;
            b.cx2 = b.cx1; b.cx1 = cx; b.cy2 = b.cy1; b.cy1 = cy;
            b.env = v->envCoef * b.env + (1 - v->envCoef) * fabs(my);
            sum += cy * b.env / 32768;
        }
        y[i] = sum;
        if (fabs(sum) > blockPeak) blockPeak = fabs(sum);
    }
    double gain = v->outVol;
    if (v->normalize) {
        v->peak = blockPeak > v->peak ? blockPeak : v->peak * 0.99 + blockPeak * 0.01;
        gain *= 24000 / v->peak;
    }
    for (int i = 0; i < got; i++) {
        double s = y[i] * gain;
        out[i] = (short) (s > 32767 ? 32767 : s < -32768 ? -32768 : s);
    }
    env->SetByteArrayRegion(buffer, off, got * 2, (const jbyte *) out.data());
    env->DeleteLocalRef(mb);
    env->DeleteLocalRef(cb);
    return got * 2;
}

extern "C" JNIEXPORT void JNICALL FN(nativeStop)(JNIEnv *env, jobject, jint ctx) {
    if (ctx < 1 || ctx > 64 || !slots[ctx - 1]) return;
    Voc *v = slots[ctx - 1];
    env->DeleteGlobalRef(v->mod);
    env->DeleteGlobalRef(v->car);
    delete v;
    slots[ctx - 1] = NULL;
}
