/*
 * An IOException subtype for input whose format is not supported, with optional message.
 */
package com.alnoto.walle.io.error;

import java.io.IOException;

public final class UnsupportedFormatException extends IOException {

    public UnsupportedFormatException() {
        super();
    }

    public UnsupportedFormatException(String message) {
        super(message);
    }

}
