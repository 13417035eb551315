/*
 * Replacement for the Downloader library's listener (the library is not served). DownloadImpl calls
 * it on the main thread: onStart when a transfer (or its resumption) starts, with the full length or
 * -1, onProgress as bytes arrive, onResult once the file is complete or the download failed.
 */
package com.download.library;

import android.net.Uri;

public class DownloadListenerAdapter {

    public void onStart(String url, String userAgent, String contentDisposition, String mimetype,
                        long contentLength, Extra extra) {
    }

    public void onProgress(String url, long downloaded, long length, long usedTime) {
    }

    /** @return true when the listener handled the result */
    public boolean onResult(Throwable throwable, Uri path, String url, Extra extra) {
        return false;
    }
}
