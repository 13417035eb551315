/*
 * Maps a finished Result to a single success or failure callback on a Builder, using the same
 * rules as HttpCall.handleCode. Non-200 fails with the status code. A body of success succeeds, as
 * does a JSON code of 1 for report URLs or 0 for other URLs. Other codes fail, carrying msg when
 * present. Result is the mutable record that HttpCall fills and that interceptors may replace.
 */
package com.selteto.common.net;

import android.text.TextUtils;
import android.util.Log;

import com.selteto.common.SDKLog;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponse {
    private static final String TAG = "BambooNetwork";
    private HttpBuilder.Builder mHttpBuilder;
    private static final ArrayList<String> url = new ArrayList<>();

    static {
        // 上报接口以 code 为 1 表示成功
        url.add("/log-data/create");
        url.add("/log-data/create-list");
    }

    public HttpResponse() {
    }

    /**
     * The Builder is stored here and cleared by success or fail, so the same instance can receive
     * another result later. The log line may append package_name through getArgs.
     */
    public void receive(HttpBuilder.Builder httpBuilder, Result result) {
        mHttpBuilder = httpBuilder;

        SDKLog.w(TAG, httpBuilder.getUrl() + " \n " + httpBuilder.getArgs()
                + "\ncode:" + result.code + " \n ");

        if (result.code != HttpURLConnection.HTTP_OK) {
            // Seek for problem.
            fail(result.code, "");
            return;
        }

        if ("success".equals(result.data)) {
            success(result.data);
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(result.data);
            int code = jsonObject.optInt("code");
            boolean isExist = false;
            for (String resource : url) {
                if (httpBuilder.getUrl().contains(resource)) {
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
            // Newlines are stripped so that the body logs as a single line.
            Log.e(TAG, "JSONException data: " + result.data.replace("\n", ""));
            fail(4003, e.getMessage());
        }
    }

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

    /**
     * code starts at 0 and both strings start empty, so a Result that is never filled still has
     * non-null data and errorMsg.
     */
    public static class Result {
        public int code;
        public String data = "";
        public String errorMsg = "";
    }
}
