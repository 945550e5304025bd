/*
 * Stands in for the app's native codec library "evecodec": MP3 decoding
 * (com.alnoto.walle.decoder.SoundNativeDecoder) by Debian's libmpg123, MP3 encoding
 * (com.alnoto.walle.encoder.SoundNativeEncoder) by libmp3lame, and resampling
 * (com.alnoto.walle.io.ResampleSoundInputStream) by libsamplerate.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <mpg123.h>
#include <lame/lame.h>
#include <samplerate.h>
#define MAX_HANDLES 256

/* Java keeps native handles as int: small tables map them to the C objects (0 = none). */
static int handle_put(void **table, void *p) {
    for (int i = 1; i < MAX_HANDLES; i++) {
        if (__sync_bool_compare_and_swap(&table[i], NULL, p)) return i;
    }
    return 0;
}

static void *handle_get(void **table, int h) {
    return h > 0 && h < MAX_HANDLES ? table[h] : NULL;
}

/*
 * Decoder (com.alnoto.walle.decoder.SoundNativeDecoder): decoding is handed to Debian's libmpg123.
 * nativeStart reads the Java InputStream it is given into memory, so mpg123 can scan it for the
 * exact length and seek in it for nativeSkip.
 */
typedef struct {
    mpg123_handle *mh;
    unsigned char *data;
    long size, pos;
} Decoder;

static void *decoders[MAX_HANDLES];

static ssize_t mem_read(void *h, void *buf, size_t n) {
    Decoder *d = h;
    long left = d->size - d->pos;
    if ((long) n > left) n = left;
    memcpy(buf, d->data + d->pos, n);
    d->pos += n;
    return n;
}

static off_t mem_lseek(void *h, off_t off, int whence) {
    Decoder *d = h;
    long pos = whence == SEEK_SET ? off : whence == SEEK_CUR ? d->pos + off : d->size + off;
    if (pos < 0 || pos > d->size) return -1;
    d->pos = pos;
    return pos;
}

static void decoder_free(Decoder *d) {
    if (d->mh) { mpg123_close(d->mh); mpg123_delete(d->mh); }
    free(d->data);
    free(d);
}

/* Codec ids by name, for decoder and encoder alike: "mp3" is 0, anything else -1. */
static jint codec_id(JNIEnv *env, jstring name) {
    const char *s = (*env)->GetStringUTFChars(env, name, NULL);
    int id = strcmp(s, "mp3") == 0 ? 0 : -1;
    (*env)->ReleaseStringUTFChars(env, name, s);
    return id;
}

JNIEXPORT jint JNICALL Java_com_alnoto_walle_decoder_SoundNativeDecoder_nativeDecoderGetByName(JNIEnv *env, jclass cls, jstring name) {
    return codec_id(env, name);
}

static void set_int(JNIEnv *env, jobject info, const char *field, int value) {
    jclass cls = (*env)->GetObjectClass(env, info);
    (*env)->SetIntField(env, info, (*env)->GetFieldID(env, cls, field, "I"), value);
}

JNIEXPORT jint JNICALL Java_com_alnoto_walle_decoder_SoundNativeDecoder_nativeStart(JNIEnv *env, jobject self, jint id, jobject is, jobject info) {
    if (id != 0) return 0;
    Decoder *d = calloc(1, sizeof(Decoder));
    jmethodID readId = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, is), "read", "([BII)I");
    jbyteArray buf = (*env)->NewByteArray(env, 65536);
    long cap = 0;
    for (;;) {
        jint n = (*env)->CallIntMethod(env, is, readId, buf, 0, 65536);
        if ((*env)->ExceptionCheck(env)) { decoder_free(d); return 0; }
        if (n < 0) break;
        if (d->size + n > cap) {
            cap = (d->size + n) * 2;
            d->data = realloc(d->data, cap);
        }
        (*env)->GetByteArrayRegion(env, buf, 0, n, (jbyte *) d->data + d->size);
        d->size += n;
    }
    (*env)->DeleteLocalRef(env, buf);

    mpg123_init();
    d->mh = mpg123_new(NULL, NULL);
    long rate; int channels, enc;
    const long *rates; size_t nrates;
    if (!d->mh) { decoder_free(d); return 0; }
    mpg123_format_none(d->mh);
    mpg123_rates(&rates, &nrates);
    for (size_t i = 0; i < nrates; i++)
        mpg123_format(d->mh, rates[i], MPG123_MONO | MPG123_STEREO, MPG123_ENC_SIGNED_16);
    if (mpg123_replace_reader_handle(d->mh, mem_read, mem_lseek, NULL) != MPG123_OK
            || mpg123_open_handle(d->mh, d) != MPG123_OK
            || mpg123_getformat(d->mh, &rate, &channels, &enc) != MPG123_OK
            || mpg123_scan(d->mh) != MPG123_OK) {
        decoder_free(d);
        return 0;
    }
    off_t samples = mpg123_length(d->mh);
    int h = handle_put(decoders, d);
    if (!h) { decoder_free(d); return 0; }
    set_int(env, info, "channels", channels);
    set_int(env, info, "sampleRate", (int) rate);
    /* rounded up, so the byte count worked out from it covers the last samples */
    set_int(env, info, "duration", samples > 0 ? (int) ((samples * 1000 + rate - 1) / rate) : 0);
    set_int(env, info, "minOutbufSize", (int) mpg123_outblock(d->mh));
    return h;
}

JNIEXPORT jint JNICALL Java_com_alnoto_walle_decoder_SoundNativeDecoder_nativeDecode__I_3BII(JNIEnv *env, jobject self, jint h, jbyteArray out, jint start, jint len) {
    Decoder *d = handle_get(decoders, h);
    if (!d || len <= 0) return -1;
    unsigned char *buf = malloc(len);
    size_t total = 0;
    while (total < (size_t) len) {
        size_t done = 0;
        int err = mpg123_read(d->mh, buf + total, len - total, &done);
        total += done;
        if (err != MPG123_OK && err != MPG123_NEW_FORMAT) break;
    }
    total &= ~(size_t) 1;
    (*env)->SetByteArrayRegion(env, out, start, total, (jbyte *) buf);
    free(buf);
    return total > 0 ? (jint) total : -1;
}

JNIEXPORT jlong JNICALL Java_com_alnoto_walle_decoder_SoundNativeDecoder_nativeSkip(JNIEnv *env, jobject self, jint h, jlong pcmLen) {
    Decoder *d = handle_get(decoders, h);
    if (!d) return -1;
    off_t before = mpg123_tell(d->mh);
    off_t after = mpg123_seek(d->mh, (off_t) pcmLen, SEEK_CUR);
    return after > before ? (jlong) (after - before) : -1;
}

JNIEXPORT void JNICALL Java_com_alnoto_walle_decoder_SoundNativeDecoder_nativeStop(JNIEnv *env, jobject self, jint h) {
    Decoder *d = handle_get(decoders, h);
    if (d) { decoders[h] = NULL; decoder_free(d); }
}

/*
 * Encoder (com.alnoto.walle.encoder.SoundNativeEncoder): encoding is handed to Debian's libmp3lame, at
 * Info.bitrate kbps (0: lame's default). The MP3 bytes are held until nativeStop, where the
 * flushed tail and lame's Info/LAME tag (the first frame, telling decoders the encoder delay and
 * padding) are in place, and then written to the Java OutputStream given to nativeStart.
 */
typedef struct {
    lame_global_flags *gf;
    jobject out;
    int channels;
    unsigned char *mp3;
    long size, cap;
} Encoder;

static void *encoders[MAX_HANDLES];

static void append(Encoder *e, const unsigned char *p, int n) {
    if (n <= 0) return;
    if (e->size + n > e->cap) {
        e->cap = (e->size + n) * 2;
        e->mp3 = realloc(e->mp3, e->cap);
    }
    memcpy(e->mp3 + e->size, p, n);
    e->size += n;
}

JNIEXPORT jint JNICALL Java_com_alnoto_walle_encoder_SoundNativeEncoder_nativeEncoderGetByName(JNIEnv *env, jclass cls, jstring name) {
    return codec_id(env, name);
}

static int get_int(JNIEnv *env, jobject info, const char *field) {
    jclass cls = (*env)->GetObjectClass(env, info);
    return (*env)->GetIntField(env, info, (*env)->GetFieldID(env, cls, field, "I"));
}

JNIEXPORT jint JNICALL Java_com_alnoto_walle_encoder_SoundNativeEncoder_nativeStart(JNIEnv *env, jobject self, jint id, jobject out, jobject info) {
    int channels = get_int(env, info, "channels"), bitrate = get_int(env, info, "bitrate");
    if (id != 0 || get_int(env, info, "bits") != 16 || channels < 1 || channels > 2) return 0;
    Encoder *e = calloc(1, sizeof(Encoder));
    e->gf = lame_init();
    e->channels = channels;
    lame_set_in_samplerate(e->gf, get_int(env, info, "sampleRate"));
    lame_set_num_channels(e->gf, channels);
    lame_set_out_samplerate(e->gf, get_int(env, info, "sampleRate"));
    if (channels == 1) lame_set_mode(e->gf, MONO);
    if (bitrate > 0) lame_set_brate(e->gf, bitrate);
    lame_set_bWriteVbrTag(e->gf, 1);
    int h = lame_init_params(e->gf) < 0 ? 0 : handle_put(encoders, e);
    if (!h) { lame_close(e->gf); free(e); return 0; }
    e->out = (*env)->NewGlobalRef(env, out);
    return h;
}

JNIEXPORT jint JNICALL Java_com_alnoto_walle_encoder_SoundNativeEncoder_nativeEncode__I_3BII(JNIEnv *env, jobject self, jint h, jbyteArray buffer, jint offset, jint length) {
    Encoder *e = handle_get(encoders, h);
    if (!e) return -1;
    int frames = length / 2 / e->channels;
    short *pcm = malloc(frames * e->channels * 2 + 2);
    unsigned char *bytes = malloc(length + 1);
    (*env)->GetByteArrayRegion(env, buffer, offset, length, (jbyte *) bytes);
    for (int i = 0; i < frames * e->channels; i++)
        pcm[i] = (short) (bytes[2 * i] | (bytes[2 * i + 1] << 8));
    int size = frames * 5 / 4 + 7200;
    unsigned char *mp3 = malloc(size);
    int n = e->channels == 2 ? lame_encode_buffer_interleaved(e->gf, pcm, frames, mp3, size)
            : lame_encode_buffer(e->gf, pcm, pcm, frames, mp3, size);
    append(e, mp3, n);
    free(pcm); free(bytes); free(mp3);
    return n < 0 ? n : 0;
}

JNIEXPORT void JNICALL Java_com_alnoto_walle_encoder_SoundNativeEncoder_nativeStop(JNIEnv *env, jobject self, jint h) {
    Encoder *e = handle_get(encoders, h);
    if (!e) return;
    encoders[h] = NULL;
    unsigned char tail[7200];
    append(e, tail, lame_encode_flush(e->gf, tail, sizeof(tail)));
    size_t tag = lame_get_lametag_frame(e->gf, tail, sizeof(tail));
    if (tag > 0 && tag <= sizeof(tail) && (long) tag <= e->size) memcpy(e->mp3, tail, tag);
    jbyteArray arr = (*env)->NewByteArray(env, e->size);
    (*env)->SetByteArrayRegion(env, arr, 0, e->size, (jbyte *) e->mp3);
    jmethodID write = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, e->out), "write", "([BII)V");
    (*env)->CallVoidMethod(env, e->out, write, arr, 0, (jint) e->size);
    (*env)->DeleteLocalRef(env, arr);
    (*env)->DeleteGlobalRef(env, e->out);
    lame_close(e->gf);
    free(e->mp3);
    free(e);
}

/*
 * Resampler (com.alnoto.walle.io.ResampleSoundInputStream): 16-bit interleaved PCM is resampled by Debian's
 * libsamplerate. Input the output buffer had no room for (and a split last frame) is kept for the
 * next call.
 */
typedef struct {
    SRC_STATE *src;
    int channels;
    double ratio;
    unsigned char *carry;
    long carryLen;
} Resampler;

static void *resamplers[MAX_HANDLES];

JNIEXPORT jint JNICALL Java_com_alnoto_walle_io_ResampleSoundInputStream_nativeStart(JNIEnv *env, jobject self, jint channels, jint in, jint out) {
    int err;
    if (channels < 1 || in <= 0 || out <= 0) return 0;
    Resampler *r = calloc(1, sizeof(Resampler));
    r->src = src_new(SRC_SINC_FASTEST, channels, &err);
    r->channels = channels;
    r->ratio = (double) out / in;
    int h = r->src ? handle_put(resamplers, r) : 0;
    if (!h) { if (r->src) src_delete(r->src); free(r); }
    return h;
}

JNIEXPORT jint JNICALL Java_com_alnoto_walle_io_ResampleSoundInputStream_nativeResample(JNIEnv *env, jobject self, jint h,
        jbyteArray in, jint ioff, jint ilen, jbyteArray out, jint ooff, jint olen) {
    Resampler *r = handle_get(resamplers, h);
    if (!r) return -1;
    int frameBytes = 2 * r->channels;
    long total = r->carryLen + ilen;
    unsigned char *bytes = malloc(total + 1);
    memcpy(bytes, r->carry, r->carryLen);
    (*env)->GetByteArrayRegion(env, in, ioff, ilen, (jbyte *) bytes + r->carryLen);
    long inFrames = total / frameBytes, outFrames = olen / frameBytes;
    float *fin = malloc((inFrames * r->channels + 1) * sizeof(float));
    float *fout = malloc((outFrames * r->channels + 1) * sizeof(float));
    for (long i = 0; i < inFrames * r->channels; i++)
        fin[i] = (short) (bytes[2 * i] | (bytes[2 * i + 1] << 8)) / 32768.0f;
    SRC_DATA data = { fin, fout, inFrames, outFrames, 0, 0, 0, r->ratio };
    int err = src_process(r->src, &data);
    long used = err ? inFrames : data.input_frames_used;
    r->carryLen = total - used * frameBytes;
    r->carry = realloc(r->carry, r->carryLen + 1);
    memmove(r->carry, bytes + used * frameBytes, r->carryLen);
    long n = err ? 0 : data.output_frames_gen * r->channels;
    short *pcm = malloc(n * 2 + 2);
    src_float_to_short_array(fout, pcm, n);
    unsigned char *ob = (unsigned char *) pcm;
    for (long i = 0; i < n; i++) {
        unsigned short s = (unsigned short) pcm[i];
        ob[2 * i] = s & 255;
        ob[2 * i + 1] = s >> 8;
    }
    (*env)->SetByteArrayRegion(env, out, ooff, n * 2, (jbyte *) ob);
    free(bytes); free(fin); free(fout); free(pcm);
    return (jint) (n * 2);
}

JNIEXPORT void JNICALL Java_com_alnoto_walle_io_ResampleSoundInputStream_nativeStop(JNIEnv *env, jobject self, jint h) {
    Resampler *r = handle_get(resamplers, h);
    if (!r) return;
    resamplers[h] = NULL;
    src_delete(r->src);
    free(r->carry);
    free(r);
}
