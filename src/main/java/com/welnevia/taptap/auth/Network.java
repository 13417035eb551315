/*
 * Builds POST requests for checking play time, reporting play time and real-name verification on
 * top of the shared HTTP builder, each with the login token added.
 */
package com.welnevia.taptap.auth;

import android.net.Uri;

import com.selteto.common.net.BambooHttp;
import com.selteto.common.net.HttpBuilder;
import com.selteto.common.net.HttpCallback;
import com.welnevia.net.HttpClient;

/**
 * TapTap 渠道的防沉迷与实名认证接口. Each request carries the SDK's common params and the login
 * token; callbacks run on the main thread.
 */
public class Network {

    /**
     * Only asks the server about the token's play-time status; no time is added by this call.
     */
    public static void checkPlayTime(String token, HttpCallback callback) {
        createBuilder("/user/antiAddiction/check")
                .putArgs("token", token)
                .doPost(new HttpBuilder.MainThreadHttpCallback(callback))
                .callHttp();
    }

    /**
     * 上报一分钟游戏时长
     */
    public static void addPlayTime(String token, HttpCallback callback) {
        createBuilder("/user/antiAddiction/add")
                .putArgs("token", token)
                .doPost(new HttpBuilder.MainThreadHttpCallback(callback))
                .callHttp();
    }

    /**
     * Name and id card are URI-encoded before being added, e.g. a space becomes %20.
     */
    public static void realAuth(String token, String name, String idCard, HttpCallback callback) {
        createBuilder("/user/realAuth")
                .putArgs("token", token)
                .putArgs("name", Uri.encode(name))
                .putArgs("id_card", Uri.encode(idCard))
                .doPost(new HttpBuilder.MainThreadHttpCallback(callback))
                .callHttp();
    }

    /**
     * Every request starts from the common params that HttpClient returns at the moment the
     * request is built.
     */
    private static HttpBuilder.Builder createBuilder(String path) {
        return BambooHttp.createBuilder(path, HttpClient.getCommonParams());
    }
}
