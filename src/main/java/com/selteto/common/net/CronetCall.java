/*
 * Runs one HTTP request on the shared Cronet engine and turns its outcome into an
 * HttpResponse.Result passed to HttpResponse.receive. call builds the request from
 * HttpBuilder.Builder (URL, headers, and a GET or POST body) and starts it; Cronet then runs the
 * callback on HttpBuilder.mExecutorService. Response bytes accumulate in bytesReceived through
 * receiveChannel, and onSucceeded or onFailed cancels the timeout task before handing off to
 * handleSucceed or handleFailed. mTimerTask and mHttpBuilder are assigned in call before start and
 * read by the callback, and because each instance has a single body buffer, it serves one request.
 */
package com.selteto.common.net;

import android.util.ArrayMap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TimerTask;

import org.chromium.net.CallbackException;
import org.chromium.net.CronetEngine;
import org.chromium.net.CronetException;
import org.chromium.net.NetworkException;
import org.chromium.net.QuicException;
import org.chromium.net.UploadDataProvider;
import org.chromium.net.UploadDataProviders;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;

public class CronetCall {
    private static final String TAG = "BambooNetwork";
    /**
     * Collects the whole body across all read callbacks; it grows as needed, so the body size is
     * not limited by the read buffer size.
     */
    private final ByteArrayOutputStream bytesReceived = new ByteArrayOutputStream();
    private final WritableByteChannel receiveChannel = Channels.newChannel(bytesReceived);
    private TimerTask mTimerTask;
    private HttpBuilder.Builder mHttpBuilder;
    private UrlRequest mUrlRequest;
    private final UrlRequest.Callback callback = new UrlRequest.Callback() {
        @Override public void onRedirectReceived(UrlRequest request, UrlResponseInfo info, String newLocationUrl) {
            Log.i(TAG, "onRedirectReceived method called.");
            // Every redirect is followed, and only the body of the final response reaches
            // bytesReceived.
            request.followRedirect();
        }

        @Override public void onResponseStarted(UrlRequest request, UrlResponseInfo info) {
            Log.i(TAG, "onResponseStarted method called.");
            // One direct buffer of the builder's configured size is allocated here and reused for
            // every later read.
            request.read(ByteBuffer.allocateDirect(mHttpBuilder.getCronetBufferSize()));
        }

        @Override public void onReadCompleted(
                UrlRequest request, UrlResponseInfo info, ByteBuffer byteBuffer) {
            try {
                ((Buffer) byteBuffer).flip();
                receiveChannel.write(byteBuffer);
                ((Buffer) byteBuffer).clear();
                // Reading continues in this loop until Cronet reports success or failure.
                request.read(byteBuffer);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override public void onSucceeded(UrlRequest request, UrlResponseInfo info) {
            print("onSucceeded", info, null);
            // Cancelling first keeps the timer from also reporting 4004 for a request that already
            // finished.
            mTimerTask.cancel();
            handleSucceed(info);
        }

        @Override public void onFailed(UrlRequest request, UrlResponseInfo info, CronetException error) {
            // info can be null when the failure happens before any response arrives.
            if(info!=null) {
                Log.e(TAG, "onFailed: " + info.getUrl());
            }
            print("onFailed", info, error);
            mTimerTask.cancel();
            handleFailed(error);
        }
    };

    public void call(HttpBuilder.Builder builder, TimerTask timerTask){
        CronetEngine cronetEngine = CronetBridge.get().cronetEngine;
        // Without an engine the caller gets 4001 and nothing is started, so getUrlRequest stays
        // null; the timeout is cancelled so that it reports nothing more.
        if (cronetEngine == null) {
            timerTask.cancel();
            if(builder.getCallback()!=null){
                builder.getCallback().onFail(4001,"");
            }
            return;
        }
        // Stored only after the engine check, because the callback reads both once the request
        // starts.
        mTimerTask = timerTask;
        mHttpBuilder = builder;
        UrlRequest.Builder urlRequestBuilder = cronetEngine.newUrlRequestBuilder(
                builder.getUrl(), callback, HttpBuilder.mExecutorService);
        // The form content type is always added, and the builder's property map can add further
        // headers.
        urlRequestBuilder.addHeader("Content-type", "application/x-www-form-urlencoded");
        ArrayMap<String, String> propertyMap = mHttpBuilder.getRequestPropertyMap();
        if(propertyMap!=null) {
            for (Map.Entry<String, String> entry : propertyMap.entrySet()) {
                urlRequestBuilder.addHeader(entry.getKey(),entry.getValue());
            }
        }
        // Any other method string sets neither a method nor a body, so Cronet sends its default
        // GET.
        if ("GET".equals(mHttpBuilder.getMethod())) {
            get(urlRequestBuilder);
        }else if( "POST".equals(mHttpBuilder.getMethod())){
            post(urlRequestBuilder);
        }
        mUrlRequest = urlRequestBuilder.build();
        // start returns at once; the result arrives later through callback on the executor.
        mUrlRequest.start();
    }

    /**
     * Null until call has started a request; MyTimerTask relies on this to decide whether there is
     * anything to cancel.
     */
    public UrlRequest getUrlRequest() {
        return mUrlRequest;
    }

    private void get(UrlRequest.Builder urlRequestBuilder) {
        urlRequestBuilder.setHttpMethod(mHttpBuilder.getMethod());
    }

    private void post(UrlRequest.Builder urlRequestBuilder) {
        // Raw bytes take priority; otherwise the args string is encoded with the platform default
        // charset, which is UTF-8 on Android.
        byte[] inputData = mHttpBuilder.getBytes();
        UploadDataProvider dataProvider;
        if(inputData!=null) {
            dataProvider = UploadDataProviders.create(mHttpBuilder.getBytes());
        }else{
            inputData = mHttpBuilder.getArgs().getBytes();
            dataProvider = UploadDataProviders.create(inputData);
        }
        urlRequestBuilder.setUploadDataProvider(dataProvider,  HttpBuilder.mExecutorService);
        urlRequestBuilder.setHttpMethod(mHttpBuilder.getMethod());
    }

    private void handleSucceed(UrlResponseInfo info){
        // The body is decoded as UTF-8 in one pass after all reads, so multi-byte characters split
        // across reads stay intact.
        byte[] body = bytesReceived.toByteArray();
        Log.e(TAG,"body length: "+body.length);
        String result = new String(body, StandardCharsets.UTF_8);
        HttpResponse.Result res = new HttpResponse.Result();
        res.data = result;
        // The HTTP status decides, as in HttpCall: anything but 200 fails with that status.
        res.code = info.getHttpStatusCode();
        new HttpResponse().receive(mHttpBuilder, res);
        free();
    }

    private void handleFailed(CronetException error){
        HttpResponse.Result res = new HttpResponse.Result();
        // Callback exceptions and errors of unknown type both become 4001. Network errors use the
        // mapping below; only a QUIC protocol failure (10) is a QuicException.
        if(error instanceof CallbackException){
            res.errorMsg = error.getMessage();
            res.code = 4001;
        }else if(error instanceof NetworkException){
            NetworkException e = (NetworkException) error;
            int errorCode = e.getErrorCode();
            switch (errorCode){
                case NetworkException.ERROR_QUIC_PROTOCOL_FAILED:
                    QuicException quicException = (QuicException) error;
                    res.errorMsg = "QUIC:"+quicException.getQuicDetailedErrorCode();
                    res.code = 4001;
                    break;
                case NetworkException.ERROR_OTHER:
                    res.errorMsg = "Cronet:"+e.getCronetInternalErrorCode();
                    res.code = 4001;
                    break;
                default:
                    res.errorMsg = error.getMessage();
                    // Known network errors map to caller codes: an unresolved host becomes 4005, a
                    // connection timeout or general timeout becomes 4004, a disconnected network
                    // or closed connection becomes 4002, and anything else becomes 4001.
                    switch (errorCode){
                        case NetworkException.ERROR_HOSTNAME_NOT_RESOLVED:
                            res.code = 4005;
                            break;
                        case NetworkException.ERROR_CONNECTION_TIMED_OUT:
                            res.code = 4004;
                            break;
                        case NetworkException.ERROR_TIMED_OUT:
                            res.code = 4004;
                            break;
                        case NetworkException.ERROR_INTERNET_DISCONNECTED:
                            res.code = 4002;
                            break;
                        case NetworkException.ERROR_CONNECTION_CLOSED:
                            res.code = 4002;
                            break;
                        default:
                            res.code = 4001;
                            break;
                    }
                    break;
            }
        }else{
            res.errorMsg = error.getMessage();
            res.code = 4001;
        }
        // The success and failure paths both report through HttpResponse.receive with the same
        // builder, so the builder's callback sees one result per request.
        new HttpResponse().receive(mHttpBuilder, res);
        free();
    }

    private void free(){
        try {
            bytesReceived.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void print(String callbackName,UrlResponseInfo info,CronetException error){
    }
}
