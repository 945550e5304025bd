/*
 * Final IOException subtype that carries an optional message to whoever catches it.
 */
package com.alnoto.walle.io.error;

import java.io.IOException;

public final class EncoderNotFoundException extends IOException {

    public EncoderNotFoundException() {
        super();
    }

    public EncoderNotFoundException(String message) {
        super(message);
    }

}
