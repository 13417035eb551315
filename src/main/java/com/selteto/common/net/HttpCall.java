/*
 * Executes one request from an HttpBuilder.Builder over HttpURLConnection and reports the outcome
 * once to its callback. call picks the method and body, realHttp opens a connection through
 * prepare, sends and reads through call, and retries I/O failures before handleCode maps the
 * response to success or failure. Interceptors can rewrite the body, the failure result and the
 * final result at fixed points. success and fail clear the Builder reference, so each instance is
 * single-use.
 */
package com.selteto.common.net;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.selteto.common.SDKLog;
import com.selteto.common.net.interceptor.HttpInterceptor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class HttpCall {
    private static final String TAG = "BambooCall";

    /**
     * Counts retries on top of the first attempt: attempts run with retryCount 0 to 3, so there
     * are at most four tries before the call fails with 4004.
     */
    private static final int MaxRetryNum = 3;

    //The read timeout in milliseconds.
    private static final int READ_TIMEOUT = 15 * 1000;

    //The time-out value in milliseconds used when opening a communications link to the resource referenced by this URLConnection.
    private static final int CONNECT_TIMEOUT = 15 * 1000;

    private HttpBuilder.Builder mHttpBuilder;

    private static final ArrayList<String> url = new ArrayList<>();

    static {
        // 上报接口以 code 为 1 表示成功
        url.add("/log-data/create");
        url.add("/log-data/create-list");
    }

    private List<HttpInterceptor> interceptors = new ArrayList<>();

    /**
     * Copies the list, so interceptors added to the Builder later do not affect this call.
     */
    public HttpCall(HttpBuilder.Builder httpBuilder) {
        mHttpBuilder = httpBuilder;
        if (httpBuilder.getInterceptors() != null) {
            interceptors.addAll(httpBuilder.getInterceptors());
        }
    }

    /**
     * For any method other than GET or POST, nothing is sent and no callback fires. For POST
     * without raw bytes, the argument string is sent in the platform default charset (UTF-8 on
     * Android), after getArgs may have added package_name.
     */
    public void call() {
        if (HttpBuilder.Builder.METHOD_GET.equals(mHttpBuilder.getMethod())) {
            realHttp(false, null, 0);
        } else if (HttpBuilder.Builder.METHOD_POST.equals(mHttpBuilder.getMethod())) {
            final byte[] bytes = mHttpBuilder.getBytes();
            realHttp(true, bytes == null ? mHttpBuilder.getArgs().getBytes() : bytes, 0);
        }
    }

    /**
     * Each attempt opens a new connection and passes the original bytes again, so any body
     * rewritten by beforeRequest is rebuilt from the untouched input. Only code 4004, set when
     * writing or reading throws or by an interceptor, triggers a retry; HTTP error statuses go
     * straight to handleCode.
     */
    public void realHttp(boolean post, byte[] bytes, int retryCount) {
        HttpURLConnection conn = prepare(post);
        if (conn == null) {
            SDKLog.w(TAG, mHttpBuilder.getUrl());
            SDKLog.w(TAG, mHttpBuilder.getArgs());
            fail(4001, "");
            return;
        }
        final HttpResponse.Result result = call(conn, bytes);
        if (result.code == 4004) {
            if (retryCount < MaxRetryNum) {
                SDKLog.e(TAG, "tick retry " + retryCount);
                realHttp(post, bytes, retryCount + 1);
                return;
            }
            fail(4004, result.errorMsg);
            return;
        }
        if (retryCount > 0 && result.code == HttpURLConnection.HTTP_OK) {
            SDKLog.e(TAG, "retry " + retryCount + " success");
        }
        handleCode(result);
    }

    /**
     * Any exception here, such as a malformed URL, is swallowed and becomes null, which realHttp
     * reports as 4001.
     */
    private HttpURLConnection prepare(boolean post) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(mHttpBuilder.getUrl());
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod(post ? "POST" : "GET");
            conn.setDoInput(true);

            // The map is built before the Content-type check, so a header added by an interceptor
            // is seen and kept. The default is also stored in the Builder's map, so a retry finds
            // it already present.
            final ArrayMap<String, String> requestPropertyMap = mHttpBuilder.buildRequestPropertyMap();
            if (post) {
                conn.setDoOutput(true);
                if (!mHttpBuilder.hasRequestPropertyIgnoreCase("Content-type")) {
                    requestPropertyMap.put("Content-type", "application/x-www-form-urlencoded");
                }
            }
            if (requestPropertyMap != null && !requestPropertyMap.isEmpty()) {
                for (Map.Entry<String, String> entry : requestPropertyMap.entrySet()) {
                    conn.setRequestProperty(entry.getKey(), entry.getValue());
                }
            } else if (post) {
                conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return conn;
    }

    private HttpResponse.Result call(HttpURLConnection conn, byte[] bytes) {
        HttpResponse.Result result = new HttpResponse.Result();

        // Each interceptor receives the previous one's output; a null result skips writing a body.
        for (HttpInterceptor interceptor : interceptors) {
            bytes = interceptor.beforeRequest(conn, bytes);
        }

        // 写到请求体里
        if (bytes != null) {
            try (OutputStream outputStream = conn.getOutputStream()) {
                outputStream.write(bytes);
                outputStream.flush();
            } catch (Exception e) {
                e.printStackTrace();
                // Marks the attempt as retryable. onRequestFailure may replace the result, for
                // instance with another code that stops retries, and afterResponse does not run on
                // this path.
                result.code = 4004;
                result.errorMsg = e.getMessage();
                for (HttpInterceptor interceptor : interceptors) {
                    try {
                        result = interceptor.onRequestFailure(conn, e, bytes, result);
                    } catch (Throwable ignored) {
                    }
                }
                conn.disconnect();
                return result;
            }
        }

        InputStream in = null;
        BufferedReader br = null;
        try {
            final int resultCode = conn.getResponseCode();
            // Only a 200 body is read, with its lines joined without line breaks. Other statuses
            // keep data empty and reach handleCode with just the code.
            if (resultCode == HttpURLConnection.HTTP_OK) {
                in = conn.getInputStream();
                br = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                result.code = HttpURLConnection.HTTP_OK;
                result.data = sb.toString();
            } else {
                result.code = resultCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Uses the same retry marker as a failed write, for example after a read timeout.
            result.code = 4004;
            result.data = "";
            result.errorMsg = e.getMessage();
            for (HttpInterceptor interceptor : interceptors) {
                try {
                    result = interceptor.onRequestFailure(conn, e, bytes, result);
                } catch (Throwable ignored) {
                }
            }
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The connection is disconnected before afterResponse, so those hooks receive a closed
        // connection. They run after both successful and failed reads, and unlike
        // onRequestFailure, any exception they throw is not caught here.
        conn.disconnect();
        for (HttpInterceptor interceptor : interceptors) {
            result = interceptor.afterResponse(conn, result);
        }
        return result;
    }

    /**
     * Non-200 fails with the status code, and a body of exactly success succeeds without parsing.
     * Otherwise the body is parsed as JSON with code defaulting to 0. URLs containing a path from
     * url need 1 and all others need 0, so {"code":1} succeeds for /log-data/create but fails with
     * code 1 elsewhere. Failures carry msg when it is non-empty; unparseable bodies fail with
     * 4003.
     */
    private void handleCode(HttpResponse.Result result) {
        if (result.code != HttpURLConnection.HTTP_OK) {
            // Seek for problem.
            SDKLog.e(TAG, mHttpBuilder.getUrl() + " response code:" + result.code + " \n " + mHttpBuilder.getArgs() + " \n " + result.data);
            fail(result.code, "");
            return;
        }

        SDKLog.e(TAG, mHttpBuilder.getUrl() + " \n " + mHttpBuilder.getArgs() + " \n " + result.data);

        if ("success".equals(result.data)) {
            success(result.data);
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(result.data);
            int code = jsonObject.optInt("code");
            boolean isExist = false;
            for (String resource : url) {
                if (mHttpBuilder.getUrl().contains(resource)) {
                    isExist = true;
                }
            }
            if (isExist && code == 1) { // 表示上报正常
                success(result.data);
                return;
            }
            if (!isExist && code == 0) {
                success(result.data);
                return;
            }
            String msg = jsonObject.optString("msg");
            if (!TextUtils.isEmpty(msg)) {
                fail(code, msg);
                return;
            }
            fail(code, "");
        } catch (JSONException e) {
            e.printStackTrace();
            fail(4003, e.getMessage());
        }
    }

    /**
     * Clears mHttpBuilder after the callback, so a second report from this instance would throw;
     * every path in realHttp returns right after one report.
     */
    private void success(String result) {
        if (mHttpBuilder.getCallback() != null) {
            mHttpBuilder.getCallback().onSuccess(result);
        }
        mHttpBuilder = null;
    }

    private void fail(int code, String msg) {
        if (mHttpBuilder.getCallback() != null) {
            mHttpBuilder.getCallback().onFail(code, msg);
        }
        mHttpBuilder = null;
    }
}
