/*
 * Replacement for Cronet's request body source (see CronetEngine): the bytes that UrlRequest sends.
 */
package org.chromium.net;

public class UploadDataProvider {
    final byte[] data;

    UploadDataProvider(byte[] data) {
        this.data = data;
    }
}
