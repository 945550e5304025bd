/*
 * Final IOException subtype, built with or without a message.
 */
package com.alnoto.walle.io.error;

import java.io.IOException;

public final class SoundStreamException extends IOException {

    public SoundStreamException() {
        super();
    }

    public SoundStreamException(String message) {
        super(message);
    }

}
