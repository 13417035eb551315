/*
 * Replacement for Cronet's request error (see CronetEngine).
 */
package org.chromium.net;

import java.io.IOException;

public class CronetException extends IOException {
    protected CronetException(String message, Throwable cause) {
        super(message, cause);
    }
}
