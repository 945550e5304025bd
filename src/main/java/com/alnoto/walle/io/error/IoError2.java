package com.alnoto.walle.io.error;

import java.io.IOException;

/**
 * Checked IOException with no fields beyond the message; callers can catch it by type.
 */
public final class IoError2 extends IOException {

    public IoError2() {
        super();
    }

    public IoError2(String message) {
        super(message);
    }

}
