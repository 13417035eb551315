/*
 * Replacement for Cronet's error for an exception thrown by a UrlRequest.Callback (see CronetEngine).
 */
package org.chromium.net;

public class CallbackException extends CronetException {
    CallbackException(String message, Throwable cause) {
        super(message, cause);
    }
}
