/*
 * Fetches an image over HTTP on a new thread, decodes it with BitmapFactory, and reports the
 * bitmap or an error code through a BambooTaskCallback.
 */
package com.selteto.common.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selteto.common.BambooTaskCallback;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapHelper {

    /**
     * Downloads and decodes a picture off the main thread; the callback runs on that thread.
     */
    public static void loadUrlPicture(String url, BambooTaskCallback<Bitmap> callback) {
        // Each call starts its own named thread, with no pooling or cancellation.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                int code = connection.getResponseCode();
                // Any status other than 200 goes to onError as the code: a 404 gives onError(404,
                // "http 404").
                if (code != HttpURLConnection.HTTP_OK) {
                    callback.onError(code, "http " + code);
                    return;
                }
                Bitmap bitmap;
                try (InputStream in = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                // decodeStream returns null for data it cannot decode, and this case and any
                // exception report code -1.
                if (bitmap == null) {
                    callback.onError(-1, "not a picture: " + url);
                } else {
                    callback.onComplete(bitmap);
                }
            } catch (Exception e) {
                callback.onError(-1, String.valueOf(e));
            } finally {
                // The finally runs on every path, including the early return for a bad status.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }, "BitmapHelper").start();
    }
}
