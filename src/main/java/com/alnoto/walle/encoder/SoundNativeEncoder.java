/*
 * Encodes PCM through a native codec chosen by name. The constructor looks up the codec and copies
 * channel count, sample rate, bits and bitrate into an Info record. It then starts an encoder
 * bound to the output stream. The returned handle is used by each write and released on close.
 */
package com.alnoto.walle.encoder;

import com.alnoto.walle.io.SoundParams;
import com.alnoto.walle.io.error.EncoderNotFoundException;

import java.io.IOException;
import java.io.OutputStream;

public class SoundNativeEncoder extends SoundEncoder {
    private native int nativeEncode(int handle, byte[] buffer, int offset, int length);

    private native int nativeEncode(int handle, short[] buffer, int offset, int length);

    private static native int nativeEncoderGetByName(String name);

    private native int nativeStart(int encoderId, OutputStream out, Info info);

    private native void nativeStop(int handle);

    static {
        System.loadLibrary("evecodec");
    }

    /**
     * Filled from the sound parameters and read by the native start call.
     */
    public static final class Info {
        int bitrate;
        int bits;
        int channels;
        int sampleRate;

        public Info() {
        }
    }

    public SoundNativeEncoder(OutputStream out, SoundParams param, String name) throws IOException {
        super(out, param);
        int encoderId = nativeEncoderGetByName(name);
        // A negative id means no codec of that name was found.
        if (encoderId < 0) {
            throw new EncoderNotFoundException(name);
        }
        // The info field initializer has already run here, because field initializers execute
        // after the super call and before the rest of the constructor body.
        this.info.channels = param.channels;
        this.info.sampleRate = param.sampleRate;
        this.info.bits = param.bits;
        this.info.bitrate = param.bitrate;
        this.handle = nativeStart(encoderId, out, this.info);
        // Handle 0 marks a failed start.
        if (this.handle == 0) {
            throw new IOException("encoder start fail");
        }
    }

    public void close() throws IOException {
        // The native encoder is stopped before the wrapped stream is closed.
        nativeStop(this.handle);
        super.close();
    }

    public void flush() throws IOException {
        super.flush();
    }

    public void write(int b) {
        throw new UnsupportedOperationException("write byte not supported");
    }

    public void write(byte[] buffer, int offset, int length) throws IOException {
        // Any nonzero native result becomes an IOException; single bytes are refused, so data must
        // arrive in blocks.
        if (nativeEncode(this.handle, buffer, offset, length) != 0) {
            throw new IOException("encoder error.");
        }
    }

    private Info info = new Info();
    private int handle = 0;
}
