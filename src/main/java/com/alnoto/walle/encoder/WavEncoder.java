/*
 * Writes a PCM WAV file. The constructor emits a 44-byte header whose size fields start at 0, and
 * the write methods pass bytes through while counting them. Close seeks back to fill in the sizes,
 * so the output must be seekable and close must be called for a complete file.
 */
package com.alnoto.walle.encoder;

import com.alnoto.walle.io.SeekableOutputStream;
import com.alnoto.walle.io.SoundParams;
import com.alnoto.walle.io.Util;

import java.io.IOException;

public final class WavEncoder extends SoundEncoder {
    SeekableOutputStream output;
    private int dataSize = 0;

    public WavEncoder(SeekableOutputStream out, SoundParams param) throws IOException {
        super(out, param);
        output = out;
        write(new byte[]{'R', 'I', 'F', 'F'});
        writeInt(this.dataSize);
        write(new byte[]{'W', 'A', 'V', 'E', 'f', 'm', 't', ' '});
        writeInt(16);
        // Format code 1 marks uncompressed PCM.
        write(Util.shortToBytes((short) 1));
        write(Util.shortToBytes(param.channels));
        writeInt(param.sampleRate);
        // Byte rate; for 44100 Hz, 16-bit stereo it is 44100*16*2/8 = 176400, and the block align
        // that follows is 4.
        writeInt((param.sampleRate * param.bits * param.channels) / 8);
        write(Util.shortToBytes((short) (param.channels * param.bits / 8)));
        write(Util.shortToBytes(param.bits));
        write(new byte[]{'d', 'a', 't', 'a'});
        writeInt(0);
    }

    public final void close() throws IOException {
        // Read into a local first so both patched fields come from the same total.
        int size = this.dataSize;
        // Offset 4 holds the RIFF size (file length minus 8) and offset 40 the data size (file
        // length minus the 44-byte header).
        output.seek(4);
        writeInt(size - 8);
        output.seek(40);
        writeInt(size - 44);
        super.close();
    }

    public final void flush() throws IOException {
        super.flush();
    }

    public final void write(int b) {
        this.output.write(b);
        this.dataSize++;
    }

    public final void write(byte[] buffer, int offset, int length) throws IOException {
        this.output.write(buffer, offset, length);
        this.dataSize += length;
    }
}
