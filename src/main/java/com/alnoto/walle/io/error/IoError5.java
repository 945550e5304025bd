package com.alnoto.walle.io.error;

import java.io.IOException;

/**
 * Checked IOException with no fields beyond the message; callers can catch it by type.
 */
public final class IoError5 extends IOException {

    public IoError5() {
        super();
    }

    public IoError5(String message) {
        super(message);
    }

}
