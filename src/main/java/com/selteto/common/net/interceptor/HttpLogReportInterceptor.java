package com.selteto.common.net.interceptor;

import com.selteto.common.helper.EventUtil;
import com.selteto.common.net.HttpResponse;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Reports each failed attempt as one network-error event through EventUtil: a send or read failure
 * at NETWORK_ERROR level, an HTTP status other than 200 at NETWORK_RESPONSE_ERROR level. The result
 * goes on unchanged.
 */
public class HttpLogReportInterceptor implements HttpInterceptor {

    @Override
    public HttpResponse.Result afterResponse(HttpURLConnection connection, HttpResponse.Result result) {
        // A read failure (4004) reaches this hook after onRequestFailure already reported it.
        if (result.code != HttpURLConnection.HTTP_OK && result.code != 4004) {
            report(connection, EventUtil.EVENT_LOG_LEVEL_NETWORK_RESPONSE_ERROR, result.code, result.data);
        }
        return result;
    }

    @Override
    public HttpResponse.Result onRequestFailure(HttpURLConnection connection, Exception e, byte[] body, HttpResponse.Result result) {
        report(connection, EventUtil.EVENT_LOG_LEVEL_NETWORK_ERROR, result.code, String.valueOf(e));
        return result;
    }

    private void report(HttpURLConnection connection, String level, int code, String message) {
        try {
            JSONObject params = EventUtil.genCommonJSON();
            params.put("log_level", level);
            params.put("url", String.valueOf(connection.getURL()));
            params.put("code", code);
            params.put("log_message", message);
            EventUtil.reportBambooEvent(EventUtil.EVENT_NETWORK_ERROR, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
