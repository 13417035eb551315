/*
 * Replacement for Cronet's QUIC error (see CronetEngine). This replacement speaks no QUIC, so it
 * never raises one.
 */
package org.chromium.net;

public abstract class QuicException extends NetworkException {
    QuicException(String message, Throwable cause) {
        super(message, cause, ERROR_QUIC_PROTOCOL_FAILED);
    }

    public abstract int getQuicDetailedErrorCode();
}
