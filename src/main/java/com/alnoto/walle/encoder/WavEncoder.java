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
        write(new byte[]{});
        writeInt(this.dataSize);
        write(new byte[]{});
        writeInt(16);
        write(Util.shortToBytes((short) 1));
        write(Util.shortToBytes(param.channels));
        writeInt(param.sampleRate);
        writeInt((param.sampleRate * param.bits * param.channels) / 8);
        write(Util.shortToBytes((short) (param.channels * param.bits / 8)));
        write(Util.shortToBytes(param.bits));
        write(new byte[]{});
        writeInt(0);
    }

    public final void close() throws IOException {
        output.seek(4);
        writeInt(Integer.reverseBytes(this.dataSize + 36));
        output.seek(40);
        writeInt(this.dataSize);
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
