/*
 * Final IOException subtype, built with or without a message.
 */
package com.alnoto.walle.io.error;

import java.io.IOException;

public final class BadFormatException extends IOException {

    public BadFormatException() {
        super();
    }

    public BadFormatException(String message) {
        super(message);
    }

}
