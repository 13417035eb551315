/*
 * Replacement for Cronet's response info (see CronetEngine): the URL answered and its status.
 */
package org.chromium.net;

public class UrlResponseInfo {
    private final String url;
    final int status;

    UrlResponseInfo(String url, int status) {
        this.url = url;
        this.status = status;
    }

    public String getUrl() {
        return url;
    }
}
