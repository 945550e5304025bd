package com.alnoto.walle.io.error;

import java.io.IOException;

/**
 * Checked IOException with no fields beyond the message; callers can catch it by type.
 */
public final class IoError4 extends IOException {

    public IoError4() {
        super();
    }

    public IoError4(String message) {
        super(message);
    }

}
