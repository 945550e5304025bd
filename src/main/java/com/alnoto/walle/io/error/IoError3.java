package com.alnoto.walle.io.error;

import java.io.IOException;

/**
 * Checked IOException with no fields beyond the message; callers can catch it by type.
 */
public final class IoError3 extends IOException {

    public IoError3() {
        super();
    }

    public IoError3(String message) {
        super(message);
    }

}
