package com.selteto.common.net.interceptor;

import android.util.ArrayMap;

import com.selteto.common.net.HttpResponse;

import java.net.HttpURLConnection;

/**
 * Hooks around one request, run in the order the Builder holds them. Each hook may change what it
 * is handed and returns what goes on; the defaults change nothing.
 */
public interface HttpInterceptor {
    /**
     * Edits the request headers in place, before each attempt.
     */
    default void beforeRequestHeaders(String url, String method, ArrayMap<String, String> headers) {
    }

    /**
     * Returns the body to send; null sends none.
     */
    default byte[] beforeRequest(HttpURLConnection connection, byte[] body) {
        return body;
    }

    /**
     * Runs after each attempt that got an answer or failed while reading it.
     */
    default HttpResponse.Result afterResponse(HttpURLConnection connection, HttpResponse.Result result) {
        return result;
    }

    /**
     * Runs when sending or reading failed with an exception.
     */
    default HttpResponse.Result onRequestFailure(HttpURLConnection connection, Exception e, byte[] body, HttpResponse.Result result) {
        return result;
    }
}
