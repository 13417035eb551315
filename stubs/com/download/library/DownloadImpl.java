/*
 * Replacement for the Downloader library's entry point (the library is not served). It downloads a
 * URL into a file on a background thread over HttpURLConnection, keeps each download by its URL, and
 * pauses, resumes (an HTTP Range request from the bytes already written) and cancels it by URL.
 */
package com.download.library;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class DownloadImpl {
    private static DownloadImpl instance;
    private final Map<String, DownloadTask> tasks = new HashMap<>();

    public static synchronized DownloadImpl getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadImpl();
        }
        return instance;
    }

    public DownloadTask url(String url) {
        return new DownloadTask(this, url);
    }

    /** An unfinished download of the same URL and file goes on from where it stopped. */
    synchronized void enqueue(DownloadTask request, DownloadListenerAdapter listener) {
        DownloadTask task = tasks.get(request.url);
        if (task != null && !task.isDone() && task.file.equals(request.file)) {
            task.quickProgress = request.quickProgress;
        } else {
            if (task != null) {
                task.stop();
            }
            task = request;
            tasks.put(task.url, task);
        }
        task.listener = listener;
        task.start();
    }

    public synchronized void pause(String url) {
        DownloadTask task = tasks.get(url);
        if (task != null) {
            task.stop();
        }
    }

    public synchronized void resume(String url) {
        DownloadTask task = tasks.get(url);
        if (task != null) {
            task.start();
        }
    }

    /** Stops the download and forgets it; an unfinished file is deleted. */
    public synchronized void cancel(String url) {
        DownloadTask task = tasks.remove(url);
        if (task != null) {
            task.cancel();
        }
    }
}
