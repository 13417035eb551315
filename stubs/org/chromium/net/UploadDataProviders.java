/*
 * Replacement for Cronet's body factory (see CronetEngine).
 */
package org.chromium.net;

public final class UploadDataProviders {
    private UploadDataProviders() {
    }

    public static UploadDataProvider create(byte[] data) {
        return new UploadDataProvider(data.clone());
    }
}
