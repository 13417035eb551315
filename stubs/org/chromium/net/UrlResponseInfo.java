/*
 * Replacement for Cronet's response info (see CronetEngine): the URL answered.
 */
package org.chromium.net;

public class UrlResponseInfo {
    private final String url;

    UrlResponseInfo(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
