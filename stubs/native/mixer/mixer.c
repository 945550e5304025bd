/*
 * Stands in for the app's native mixer library "mixer" (com.alnoto.walle.io.SoundNativeMixer):
 * the buffers added since the last clear are mixed as 16-bit little-endian samples, two at a
 * time with the clipping rule of Util.mixSamples.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define MAX_HANDLES 256

typedef struct {
    int count, cap;
    unsigned char **buffers;
    int *lengths;
} Mixer;

static Mixer *mixers[MAX_HANDLES];

static Mixer *get(int h) {
    return h > 0 && h < MAX_HANDLES ? mixers[h] : NULL;
}

static short mix_samples(short s1, short s2) {
    if (s1 < 0 && s2 < 0) return (short) ((s1 + s2) - ((s1 * s2) / -32767));
    if (s1 < 0 || s2 < 0) return (short) (s1 + s2);
    return (short) ((s1 + s2) - ((s1 * s2) / 32767));
}

JNIEXPORT jint JNICALL Java_com_alnoto_walle_io_SoundNativeMixer_nativeStart(JNIEnv *env, jobject self, jint streamCount) {
    Mixer *m = calloc(1, sizeof(Mixer));
    for (int h = 1; h < MAX_HANDLES; h++) {
        if (__sync_bool_compare_and_swap(&mixers[h], NULL, m)) return h;
    }
    free(m);
    return 0;
}

JNIEXPORT void JNICALL Java_com_alnoto_walle_io_SoundNativeMixer_nativeAdd(JNIEnv *env, jobject self, jint h, jbyteArray buffer, jint count) {
    Mixer *m = get(h);
    if (!m) return;
    if (m->count == m->cap) {
        m->cap = m->cap * 2 + 4;
        m->buffers = realloc(m->buffers, m->cap * sizeof(unsigned char *));
        m->lengths = realloc(m->lengths, m->cap * sizeof(int));
    }
    m->buffers[m->count] = malloc(count + 1);
    m->lengths[m->count] = count;
    (*env)->GetByteArrayRegion(env, buffer, 0, count, (jbyte *) m->buffers[m->count]);
    m->count++;
}

JNIEXPORT void JNICALL Java_com_alnoto_walle_io_SoundNativeMixer_nativeClear(JNIEnv *env, jobject self, jint h) {
    Mixer *m = get(h);
    if (!m) return;
    for (int i = 0; i < m->count; i++) free(m->buffers[i]);
    m->count = 0;
}

JNIEXPORT void JNICALL Java_com_alnoto_walle_io_SoundNativeMixer_nativeMix(JNIEnv *env, jobject self, jint h, jbyteArray buffer, jint offset, jint count) {
    Mixer *m = get(h);
    if (!m) return;
    unsigned char *out = malloc(count + 1);
    for (int i = 0; i + 1 < count; i += 2) {
        short acc = 0;
        for (int b = 0; b < m->count; b++) {
            if (i + 1 < m->lengths[b])
                acc = mix_samples(acc, (short) (m->buffers[b][i] | (m->buffers[b][i + 1] << 8)));
        }
        out[i] = (unsigned short) acc & 255;
        out[i + 1] = (unsigned short) acc >> 8;
    }
    (*env)->SetByteArrayRegion(env, buffer, offset, count & ~1, (jbyte *) out);
    free(out);
}

JNIEXPORT void JNICALL Java_com_alnoto_walle_io_SoundNativeMixer_nativeStop(JNIEnv *env, jobject self, jint h) {
    Mixer *m = get(h);
    if (!m) return;
    Java_com_alnoto_walle_io_SoundNativeMixer_nativeClear(env, self, h);
    free(m->buffers);
    free(m->lengths);
    free(m);
    mixers[h] = NULL;
}
