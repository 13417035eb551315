/*
 * Collects the settings of one HTTP request through a fluent Builder and runs it by handing the
 * Builder to a new HttpCall, either on a shared cached thread pool or on the caller's thread.
 * Callers chain setters, finish with doGet or doPost, then call callHttp. The Builder is the
 * request's shared state: HttpCall reads it, and getArgs and buildRequestPropertyMap also modify
 * it. MainThreadHttpCallback can wrap a callback so that results arrive on the main thread.
 */
package com.selteto.common.net;

import android.os.Handler;
import android.os.Looper;
import android.util.ArrayMap;

import com.selteto.common.SDKLog;
import com.selteto.common.helper.NetworkHelper;
import com.selteto.common.helper.PackageHelper;
import com.selteto.common.model.DeviceInfo;
import com.selteto.common.net.interceptor.HttpInterceptor;
import com.selteto.common.net.interceptor.HttpLogReportInterceptor;
import com.selteto.common.net.interceptor.SignatureInterceptor;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpBuilder {
    public static final String TAG = "BambooNetwork";
    public static boolean DISABLE_QUIC = false;
    private final Builder mBuilder;

    public HttpBuilder(Builder builder) {
        mBuilder = builder;
    }

    /**
     * Shared by every HttpBuilder; a cached pool starts threads on demand and reuses idle ones.
     */
    static final ExecutorService mExecutorService = Executors.newCachedThreadPool();

    public void callHttp() {
        callHttp(true);
    }

    /**
     * When offline, the callback gets 4002 with an empty message, synchronously on the calling
     * thread, and nothing is sent. With newThread false, the whole request, retries included,
     * blocks the caller.
     */
    public void callHttp(boolean newThread) {
        if (!NetworkHelper.isNetworkConnected()) {
            if (mBuilder.mHttpCallback != null) {
                mBuilder.mHttpCallback.onFail(4002, "");
            }
            return;
        }
        // Each invocation creates a fresh HttpCall, so calling callHttp twice sends the request
        // twice against the same Builder.
        final HttpCallRunnable runnable = new HttpCallRunnable(mBuilder);
        if (newThread) {
            mExecutorService.submit(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Posts each result to the main looper so the wrapped callback runs on the main thread; a null
     * wrapped callback makes both methods no-ops.
     */
    public static class MainThreadHttpCallback implements HttpCallback {
        private static final Handler handler = new Handler(Looper.getMainLooper());
        private final HttpCallback httpCallback;

        public MainThreadHttpCallback(HttpCallback httpCallback) {
            this.httpCallback = httpCallback;
        }

        @Override
        public void onSuccess(final String result) {
            if (httpCallback != null) {
                handler.post(() -> httpCallback.onSuccess(result));
            }
        }

        @Override
        public void onFail(final int code, final String errorMsg) {
            if (httpCallback != null) {
                handler.post(() -> httpCallback.onFail(code, errorMsg));
            }
        }
    }


    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private static final String ARG_PACKAGE_NAME = "package_name";
        private String mUrl;
        private String mHost;
        private String mPath;
        /**
         * Holds key=value pairs joined by &; it is the POST body when no bytes are set, and it may
         * gain a package_name entry.
         */
        private final StringBuilder mHttpArgsStrBuilder = new StringBuilder();
        private byte[] bytes;
        private ArrayMap<String, String> mRequestPropertyMap;
        private String mMethod;
        private HttpCallback mHttpCallback;
        private List<HttpInterceptor> interceptors;
        private int mCronetBufferSize = 512;

        Builder() {
        }

        public Builder setRequestProperty(String key, String value) {
            if (mRequestPropertyMap == null) {
                mRequestPropertyMap = new ArrayMap<>();
            }
            mRequestPropertyMap.put(key, value);
            return this;
        }

        public ArrayMap<String, String> getRequestPropertyMap() {
            return mRequestPropertyMap;
        }

        ArrayMap<String, String> getOrCreateRequestPropertyMap() {
            if (mRequestPropertyMap == null) {
                mRequestPropertyMap = new ArrayMap<>();
            }
            return mRequestPropertyMap;
        }

        /**
         * Appends the text verbatim with no separator, so putArgs("a",1) then setArgs("b=2")
         * yields a=1b=2; the caller must supply any leading &.
         */
        public Builder setArgs(String args) {
            mHttpArgsStrBuilder.append(args);
            return this;
        }

        public Builder setBytes(byte[] bytes) {
            this.bytes = bytes;
            return this;
        }

        public Builder putArgs(String key, Object args) {
            if (key != null && key.length() > 0) {
                appendArgs(key, args);
            }
            return this;
        }


        /**
         * Inserts & only after existing content and appends the value's string form without
         * encoding; a null value leaves key= empty, so a=1 followed by (b, null) gives a=1&b=.
         */
        private void appendArgs(String key, Object args) {
            if (mHttpArgsStrBuilder.length() > 0) {
                mHttpArgsStrBuilder.append("&");
            }
            mHttpArgsStrBuilder.append(key);
            mHttpArgsStrBuilder.append("=");
            if (args != null) {
                mHttpArgsStrBuilder.append(args);
            }
        }


        public Builder setHost(String host) {
            mHost = host;
            return this;
        }

        public Builder setPath(String path) {
            mPath = path;
            return this;
        }

        public Builder setUrl(String url) {
            mUrl = url;
            return this;
        }


        /**
         * Floors small sizes, so 10 becomes 64 while 1024 is kept; the default is 512.
         */
        public Builder setCronetBufferSize(int bufferSize) {
            if (bufferSize < 64) {
                bufferSize = 64;
            }
            this.mCronetBufferSize = bufferSize;
            return this;
        }

        public Builder enableSignature() {
            addInterceptor(SignatureInterceptor.getInstance());
            return this;
        }

        public Builder enableHttpLogReport() {
            addInterceptor(new HttpLogReportInterceptor());
            return this;
        }

        /**
         * Wraps this Builder without copying it, so reusing the Builder for another request
         * changes what an earlier HttpBuilder would send.
         */
        public HttpBuilder doPost(HttpCallback httpCallback) {
            this.mMethod = METHOD_POST;
            this.mHttpCallback = httpCallback;
            return new HttpBuilder(this);
        }

        public HttpBuilder doGet(HttpCallback httpCallback) {
            this.mMethod = METHOD_GET;
            this.mHttpCallback = httpCallback;
            return new HttpBuilder(this);
        }

        public String getUrl() {
            if (mUrl != null && mUrl.length() > 0) {
                return mUrl;
            } else {
                if (mHost == null || mHost.length() <= 0) {
                    SDKLog.e(TAG, "Host is empty");
                }
                if (mPath == null || mPath.length() <= 0) {
                    SDKLog.e(TAG, "Path is empty");
                }
                return mHost + mPath;
            }
        }


        static final String METHOD_GET = "GET";
        static final String METHOD_POST = "POST";

        /**
         * Not a pure getter: the first call may append package_name, and hasArg stops later calls,
         * including those made only for logging, from adding it again.
         */
        String getArgs() {
            appendPackageNameArgIfNeeded();
            return mHttpArgsStrBuilder.toString();
        }

        /**
         * Adds the key only for form-argument requests without raw bytes, only when the caller has
         * not set it, and only when the URL host is one of the recognised domains. A malformed URL
         * counts as unrecognised, and an empty package name adds nothing.
         */
        private void appendPackageNameArgIfNeeded() {
            if (bytes != null) return;
            if (hasArg(ARG_PACKAGE_NAME)) return;
            if (!shouldAppendPackageName()) return;

            String packageName = resolvePackageName();
            if (packageName != null && packageName.length() > 0) {
                appendArgs(ARG_PACKAGE_NAME, packageName);
            }
        }

        private boolean shouldAppendPackageName() {
            try {
                String host = new URL(getUrl()).getHost();
                return isBusinessHost(host);
            } catch (Exception e) {
                return false;
            }
        }

        private boolean isBusinessHost(String host) {
            if (host == null || host.length() == 0) return false;
            host = host.toLowerCase(Locale.US);
            return isDomainOrSubDomain(host, "selteto.com")
                    || isDomainOrSubDomain(host, "bamboo-game.com");
        }

        /**
         * Requires an exact match or a dot before the suffix, so "api.selteto.com" matches and
         * "notzhuziplay.com" does not.
         */
        private boolean isDomainOrSubDomain(String host, String domain) {
            return host.equals(domain) || host.endsWith("." + domain);
        }

        /**
         * Matches the key only at the start or right after &, so this is true for
         * a=1&package_name=x and false for my_package_name=1.
         */
        private boolean hasArg(String key) {
            String args = mHttpArgsStrBuilder.toString();
            String prefix = key + "=";
            return args.startsWith(prefix) || args.contains("&" + prefix);
        }

        private String resolvePackageName() {
            String packageName = DeviceInfo.getPackageName();
            if (packageName == null || packageName.length() == 0) {
                packageName = PackageHelper.getPackageName();
            }
            return packageName;
        }

        byte[] getBytes() {
            return bytes;
        }

        HttpCallback getCallback() {
            return mHttpCallback;
        }

        String getMethod() {
            return mMethod;
        }

        int getCronetBufferSize() {
            return mCronetBufferSize;
        }

        /**
         * Skips null and any interceptor already present by equals; insertion order is kept and is
         * the order in which HttpCall runs them.
         */
        public Builder addInterceptor(HttpInterceptor interceptor) {
            if (interceptor != null) {
                if (interceptors == null) {
                    interceptors = new ArrayList<>();
                }
                if (!interceptors.contains(interceptor)) {
                    interceptors.add(interceptor);
                }
            }
            return this;
        }

        public Builder addInterceptors(List<HttpInterceptor> interceptorList) {
            if (interceptorList != null && !interceptorList.isEmpty()) {
                for (HttpInterceptor httpInterceptor : interceptorList) {
                    addInterceptor(httpInterceptor);
                }
            }
            return this;
        }

        List<HttpInterceptor> getInterceptors() {
            return interceptors;
        }

        /**
         * Mutates the Builder's own header map, so headers added by interceptors stay there.
         * HttpCall.prepare calls this on every attempt, so interceptors run again on each retry
         * with those headers already present.
         */
        ArrayMap<String, String> buildRequestPropertyMap() {
            final ArrayMap<String, String> requestPropertyMap = getOrCreateRequestPropertyMap();
            if (interceptors != null) {
                for (HttpInterceptor interceptor : interceptors) {
                    interceptor.beforeRequestHeaders(getUrl(), getMethod(), requestPropertyMap);
                }
            }
            return requestPropertyMap;
        }

        /**
         * Case-insensitive, so a Content-Type set by the caller or an interceptor counts as
         * Content-type; returns false when no map exists.
         */
        boolean hasRequestPropertyIgnoreCase(String key) {
            if (mRequestPropertyMap == null || mRequestPropertyMap.isEmpty()) {
                return false;
            }
            for (int i = 0; i < mRequestPropertyMap.size(); i++) {
                String requestKey = mRequestPropertyMap.keyAt(i);
                if (requestKey != null && requestKey.equalsIgnoreCase(key)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Each run builds a new HttpCall, which snapshots the interceptor list at that moment.
     */
    static class HttpCallRunnable implements Runnable {
        private final Builder builder;

        public HttpCallRunnable(Builder builder) {
            this.builder = builder;
        }

        @Override
        public void run() {
            HttpCall call = new HttpCall(builder);
            call.call();
        }
    }
}
