package com.alnoto.walle.io.error;

import java.io.IOException;

/**
 * Checked IOException with no fields beyond the message; callers can catch it by type.
 */
public final class IoError1 extends IOException {

    public IoError1() {
        super();
    }

    public IoError1(String message) {
        super(message);
    }

}
