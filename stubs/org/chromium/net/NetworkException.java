/*
 * Replacement for Cronet's network error (see CronetEngine), with Cronet's error codes. UrlRequest
 * maps each java.net failure to the code Cronet gives for it.
 */
package org.chromium.net;

public class NetworkException extends CronetException {
    public static final int ERROR_HOSTNAME_NOT_RESOLVED = 1;
    public static final int ERROR_INTERNET_DISCONNECTED = 2;
    public static final int ERROR_TIMED_OUT = 4;
    public static final int ERROR_CONNECTION_CLOSED = 5;
    public static final int ERROR_CONNECTION_TIMED_OUT = 6;
    public static final int ERROR_CONNECTION_REFUSED = 7;
    public static final int ERROR_CONNECTION_RESET = 8;
    public static final int ERROR_ADDRESS_UNREACHABLE = 9;
    public static final int ERROR_QUIC_PROTOCOL_FAILED = 10;
    public static final int ERROR_OTHER = 11;

    private final int errorCode;

    NetworkException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** There is no Cronet engine below this replacement, so there is no internal code. */
    public int getCronetInternalErrorCode() {
        return 0;
    }
}
