/*
 * Shares one Cronet engine and one Timer across all requests through a lazily created singleton.
 * createCronetEngine must run before sendRequest, because mTimer is assigned only there, next to
 * the engine. Each request gets a new CronetCall and a MyTimerTask armed for TIMEOUT (15000 ms);
 * if the task fires first, it cancels the request and reports 4004, and otherwise CronetCall
 * cancels it when a result arrives.
 */
package com.selteto.common.net;

import android.content.Context;

import com.selteto.common.SDKLog;
import com.selteto.common.helper.DeviceHelper;

import java.util.Timer;
import java.util.TimerTask;

import org.chromium.net.CronetEngine;
import org.chromium.net.UrlRequest;

/**
 * 数据请求
 */
public class CronetBridge {
    private static final String TAG = "BambooNetwork";
    private static CronetBridge instance;
    private static final Object lock = new Object();
    public CronetEngine cronetEngine;
    public Timer mTimer;
    private static int TIMEOUT = 15000;
    private static int[] CRONET_CODE = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11};

    public static CronetBridge get() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new CronetBridge();
                }
            }
        }
        return instance;
    }

    public void createCronetEngine(Context context) {
        // A null context or one whose class name contains "ContextImpl" is skipped, leaving the
        // engine null; the Timer is created before build, so it exists even if building the engine
        // throws.
        if (context != null && !context.getClass().getName().contains("ContextImpl")) {
            if (cronetEngine == null && isEnableCronet()) {
                try {
                    mTimer = new Timer();
                    cronetEngine = new CronetEngine.Builder(context).enableHttp2(true).enableQuic(true).build();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 华为设备不启用cronet
     */
    public static boolean isEnableCronet() {
        String board = DeviceHelper.getBoard();
        // Case-insensitive substring test on the board name; a board of "HUAWEI-XYZ" disables
        // Cronet.
        return !board.toLowerCase().contains("huawei");
    }

    public void sendRequest(HttpBuilder.Builder builder){
        CronetCall cronetCall = new CronetCall();
        MyTimerTask timerTask = new MyTimerTask(cronetCall,builder);
        // The timeout is armed before the call starts; if there is no engine, call cancels it at
        // once and reports 4001 instead.
        mTimer.schedule(timerTask,TIMEOUT);
        cronetCall.call(builder,timerTask);
    }

    static class MyTimerTask extends TimerTask {
        private final CronetCall cronetCall;
        HttpBuilder.Builder builder;

        MyTimerTask(CronetCall cronetCall, HttpBuilder.Builder builder) {
            this.cronetCall = cronetCall;
            this.builder = builder;
        }

        @Override
        public void run() {
            try {
                // A non-null request means call got as far as starting one, so it is cancelled
                // before the timeout is reported.
                UrlRequest urlRequest = cronetCall.getUrlRequest();
                if(urlRequest!=null) {
                    SDKLog.w(TAG,"timeout " + builder.getUrl());
                    urlRequest.cancel();
                }
                HttpCallback callback = builder.getCallback();
                if (callback != null) {
                    // 4004 is reported whether or not a request was started, and it is the same
                    // code handleFailed uses for Cronet's own timeouts.
                    callback.onFail(4004,"");
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
