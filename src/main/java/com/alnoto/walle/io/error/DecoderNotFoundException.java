/*
 * Final IOException subtype that carries an optional message to whoever catches it.
 */
package com.alnoto.walle.io.error;

import java.io.IOException;

public final class DecoderNotFoundException extends IOException {

    public DecoderNotFoundException() {
        super();
    }

    public DecoderNotFoundException(String message) {
        super(message);
    }

}
