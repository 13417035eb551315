/*
 * Replacement for Cronet's engine (org.chromium.net, whose API is served but whose engine is not):
 * only the members that com.selteto.common.net.CronetBridge and CronetCall call. Requests run as
 * real HTTP over HttpURLConnection (see UrlRequest); HTTP/2 and QUIC are accepted and not used.
 */
package org.chromium.net;

import android.content.Context;

import java.util.concurrent.Executor;

public class CronetEngine {
    CronetEngine() {
    }

    public UrlRequest.Builder newUrlRequestBuilder(String url, UrlRequest.Callback callback, Executor executor) {
        return new UrlRequest.Builder(url, callback, executor);
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder enableHttp2(boolean value) {
            return this;
        }

        public Builder enableQuic(boolean value) {
            return this;
        }

        public CronetEngine build() {
            return new CronetEngine();
        }
    }
}
