/*
 * Replacement for Cronet's request (see CronetEngine): real HTTP over HttpURLConnection, driven the
 * way Cronet drives it. start() connects and sends the body; a redirect goes to onRedirectReceived
 * and followRedirect() goes on; a response (of any status) goes to onResponseStarted; each read()
 * fills the caller's buffer and goes to onReadCompleted, the end of the body to onSucceeded. A
 * network failure goes to onFailed as a NetworkException with Cronet's code for it, an exception
 * thrown by the callback as a CallbackException. Every callback runs on the given executor; after
 * cancel() or the end, no more do.
 */
package org.chromium.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Each network step (connecting, sending the body, reading) runs on the caller's executor, so with
 * a direct executor start() and read() block whoever calls them; Cronet does its network work on
 * its own thread and only posts the callbacks to the executor.
 */
public class UrlRequest {
    private String url;
    private String method;
    private byte[] upload;
    private final List<String[]> headers;
    private final Callback callback;
    private final Executor executor;
    private HttpURLConnection connection;
    private InputStream body;
    private UrlResponseInfo info;
    private volatile boolean done;

    private UrlRequest(Builder builder) {
        url = builder.url;
        method = builder.method != null ? builder.method : builder.upload != null ? "POST" : "GET";
        upload = builder.upload == null ? null : builder.upload.data;
        headers = builder.headers;
        callback = builder.callback;
        executor = builder.executor;
    }

    /**
     * A second start() is not rejected here, and neither is a body with no Content-Type header;
     * Cronet's start() throws in both cases.
     */
    public void start() {
        post(this::connect);
    }

    public void followRedirect() {
        post(this::connect);
    }

    /**
     * Any ByteBuffer with room is accepted here; Cronet rejects a buffer that is not direct or has
     * no space left.
     */
    public void read(ByteBuffer buffer) {
        post(() -> readInto(buffer));
    }

    /**
     * Cronet calls the callback's onCanceled after a cancel, but this stub calls no callback at
     * all.
     */
    public void cancel() {
        done = true;
        close();
    }

    private void connect() throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        for (String[] header : headers) {
            connection.addRequestProperty(header[0], header[1]);
        }
        if (upload != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(upload);
            }
        }
        int status = connection.getResponseCode();
        info = new UrlResponseInfo(url, status);
        String location = connection.getHeaderField("Location");
        if (status >= 300 && status < 400 && location != null) {
            String next = new URL(new URL(url), location).toString();
            url = next;
            if (status == 303 || "POST".equals(method) && status != 307 && status != 308) {
                method = "GET";
                upload = null;
            }
            close();
            deliver(() -> callback.onRedirectReceived(this, info, next));
            return;
        }
        body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        deliver(() -> callback.onResponseStarted(this, info));
    }

    private void readInto(ByteBuffer buffer) throws IOException {
        byte[] chunk = new byte[buffer.remaining()];
        int count = body == null ? -1 : body.read(chunk);
        if (count < 0) {
            done = true;
            close();
            deliver(() -> callback.onSucceeded(this, info));
            return;
        }
        buffer.put(chunk, 0, count);
        deliver(() -> callback.onReadCompleted(this, info, buffer));
    }

    private interface Step {
        void run() throws IOException;
    }

    private interface Call {
        void run() throws Exception;
    }

    /** Runs one network step on the executor, unless the request has ended. */
    private void post(Step step) {
        executor.execute(() -> {
            if (done) {
                return;
            }
            try {
                step.run();
            } catch (IOException e) {
                fail(new NetworkException(e.toString(), e, errorCode(e)));
            }
        });
    }

    /** Calls the callback; an exception it throws ends the request as Cronet ends it. */
    private void deliver(Call call) {
        try {
            call.run();
        } catch (Exception e) {
            if (!done) {
                fail(new CallbackException("Exception received from UrlRequest.Callback", e));
            }
        }
    }

    private void fail(CronetException error) {
        done = true;
        close();
        try {
            callback.onFailed(this, info, error);
        } catch (RuntimeException ignored) {
        }
    }

    private void close() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    /** Cronet's error code for a java.net failure. */
    private static int errorCode(IOException e) {
        String message = String.valueOf(e.getMessage()).toLowerCase();
        if (e instanceof UnknownHostException) {
            return NetworkException.ERROR_HOSTNAME_NOT_RESOLVED;
        } else if (e instanceof SocketTimeoutException) {
            return message.contains("connect") ? NetworkException.ERROR_CONNECTION_TIMED_OUT : NetworkException.ERROR_TIMED_OUT;
        } else if (e instanceof ConnectException) {
            return NetworkException.ERROR_CONNECTION_REFUSED;
        } else if (e instanceof NoRouteToHostException) {
            return NetworkException.ERROR_ADDRESS_UNREACHABLE;
        } else if (e instanceof SocketException && message.contains("reset")) {
            return NetworkException.ERROR_CONNECTION_RESET;
        } else if (e instanceof SocketException || message.contains("end of file")) {
            return NetworkException.ERROR_CONNECTION_CLOSED;
        }
        return NetworkException.ERROR_OTHER;
    }

    public static class Builder {
        private final String url;
        private final Callback callback;
        private final Executor executor;
        private final List<String[]> headers = new ArrayList<>();
        private String method;
        private UploadDataProvider upload;

        Builder(String url, Callback callback, Executor executor) {
            this.url = url;
            this.callback = callback;
            this.executor = executor;
        }

        public Builder addHeader(String header, String value) {
            headers.add(new String[]{header, value});
            return this;
        }

        public Builder setHttpMethod(String method) {
            this.method = method;
            return this;
        }

        /** The body is read from the provider when the request starts, on the request's executor. */
        public Builder setUploadDataProvider(UploadDataProvider provider, Executor executor) {
            // The executor argument is ignored.
            this.upload = provider;
            return this;
        }

        public UrlRequest build() {
            return new UrlRequest(this);
        }
    }

    public abstract static class Callback {
        public abstract void onRedirectReceived(UrlRequest request, UrlResponseInfo info, String newLocationUrl) throws Exception;

        public abstract void onResponseStarted(UrlRequest request, UrlResponseInfo info) throws Exception;

        public abstract void onReadCompleted(UrlRequest request, UrlResponseInfo info, ByteBuffer byteBuffer) throws Exception;

        public abstract void onSucceeded(UrlRequest request, UrlResponseInfo info);

        public abstract void onFailed(UrlRequest request, UrlResponseInfo error, CronetException e);
    }
}
