/*
 * Replacement for one download of the Downloader library (the library is not served): the builder
 * that DownloadImpl.url returns, and the transfer itself, run on a background thread. Each start is a
 * numbered run; pause and cancel end the current run, and a new run goes on from the bytes written.
 */
package com.download.library;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Each start increments run and launches a daemon thread tagged with that number. stop and cancel
 * also increment run, so the older thread's read loop ends and it sends no onResult. The io lock
 * makes a later run wait until the earlier one has closed the file. downloaded carries over
 * between runs, so a restart asks for the rest with a Range header, and any reply other than 206
 * rewrites the file from zero.
 */
public class DownloadTask extends Extra {
    private final DownloadImpl owner;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Object io = new Object();
    volatile DownloadListenerAdapter listener;
    private volatile int run;
    private boolean active;
    private volatile boolean done;
    private volatile boolean cancelled;
    /** Bytes in the file so far and time spent on them; written by the run that holds io. */
    private long downloaded;
    private long usedTime;

    DownloadTask(DownloadImpl owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    public DownloadTask target(File file) {
        this.file = file;
        return this;
    }

    /** This replacement always writes to the target as named. */
    public DownloadTask setUniquePath(boolean uniquePath) {
        return this;
    }

    /** This replacement downloads on any network. */
    public DownloadTask setForceDownload(boolean force) {
        return this;
    }

    public DownloadTask setQuickProgress(boolean quickProgress) {
        this.quickProgress = quickProgress;
        return this;
    }

    public void enqueue(DownloadListenerAdapter listener) {
        owner.enqueue(this, listener);
    }

    boolean isDone() {
        return done;
    }

    synchronized void start() {
        if (active || done || cancelled) {
            return;
        }
        active = true;
        final int mine = ++run;
        Thread thread = new Thread(() -> transfer(mine), "download " + url);
        thread.setDaemon(true);
        thread.start();
    }

    synchronized void stop() {
        active = false;
        run++;
    }

    void cancel() {
        cancelled = true;
        stop();
        if (!done) {
            file.delete();
        }
    }

    private synchronized void ended(int mine) {
        if (mine == run) {
            active = false;
        }
    }

    private void transfer(int mine) {
        synchronized (io) {
            if (mine != run) {
                return;
            }
            Throwable error = null;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                if (downloaded > 0) {
                    connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
                }
                int code = connection.getResponseCode();
                if (code >= 400) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                if (code != HttpURLConnection.HTTP_PARTIAL) {
                    downloaded = 0;
                }
                long length = connection.getContentLengthLong();
                final long total = length < 0 ? -1 : downloaded + length;
                final String disposition = connection.getHeaderField("Content-Disposition");
                final String mimetype = connection.getContentType();
                main.post(() -> listener.onStart(url, System.getProperty("http.agent"), disposition, mimetype, total,
                        this));
                long begin = System.currentTimeMillis();
                long lastReport = 0;
                byte[] buffer = new byte[8192];
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file, downloaded > 0)) {
                    for (int n; mine == run && (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        downloaded += n;
                        long now = System.currentTimeMillis();
                        done = downloaded == total;
                        if (quickProgress || done || now - lastReport >= 1000) {
                            lastReport = now;
                            long bytes = downloaded;
                            long used = usedTime + now - begin;
                            main.post(() -> listener.onProgress(url, bytes, total, used));
                        }
                    }
                }
                usedTime += System.currentTimeMillis() - begin;
                if (mine == run) {
                    done = true;
                }
            } catch (Throwable t) {
                error = t;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
                ended(mine);
            }
            if (mine != run) {
                if (cancelled && !done) {
                    file.delete();
                }
                return;
            }
            final Throwable result = error;
            main.post(() -> listener.onResult(result, Uri.fromFile(file), url, this));
        }
    }
}
