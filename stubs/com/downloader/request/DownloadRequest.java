// Part of the stand-in for the outside download library com.downloader: one download of a url
// into dirPath/fileName, with its listeners, state, stored row and notification.
package com.downloader.request;

import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.downloader.Error;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.Progress;
import com.downloader.Status;
import com.downloader.database.DownloadModel;
import com.downloader.internal.ComponentHolder;
import com.downloader.internal.DownloadRequestQueue;

import java.io.File;
import java.util.Locale;

public class DownloadRequest {
    private final String url;
    private final String dirPath;
    private final String fileName;
    private final int downloadId;
    // "no" unless the caller marks the request; a request rebuilt from a plain row sets neither.
    private String merg = "no";
    private String mergUrl = "no";

    private OnStartOrResumeListener onStartOrResumeListener;
    private OnPauseListener onPauseListener;
    private OnCancelListener onCancelListener;
    private OnProgressListener onProgressListener;
    private OnDownloadListener onDownloadListener;

    private volatile NotificationCompat.Builder mNotificationBuilder;
    private volatile NotificationManagerCompat mNotificationManager;
    private volatile Handler mHandler;

    // Guarded by this. Each run of the worker holds the token it was started with; pause, resume
    // and cancel change it, so a worker left from before stops writing at once.
    private volatile Status status = Status.UNKNOWN;
    private int token;
    private long downloadedBytes;
    private long totalBytes;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
        // The same url, folder and name always give the same id, so a request rebuilt from a
        // stored row has the row's id.
        this.downloadId = (url + File.separator + dirPath + File.separator + fileName).hashCode();
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        onStartOrResumeListener = listener;
        return this;
    }

    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        onPauseListener = listener;
        return this;
    }

    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        onCancelListener = listener;
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        onProgressListener = listener;
        return this;
    }

    public void setMerg(String merg) {
        this.merg = merg;
    }

    public void setMergUrl(String mergUrl) {
        this.mergUrl = mergUrl;
    }

    public void setmNotificationBuilder(NotificationCompat.Builder builder) {
        mNotificationBuilder = builder;
    }

    public void setmNotificationManager(NotificationManagerCompat manager) {
        mNotificationManager = manager;
    }

    public void setmHandler(Handler handler) {
        mHandler = handler;
    }

    public int getDownloadId() {
        return downloadId;
    }

    public String getUrl() {
        return url;
    }

    public String getDirPath() {
        return dirPath;
    }

    public String getFileName() {
        return fileName;
    }

    public synchronized long getDownloadedBytes() {
        return downloadedBytes;
    }

    public synchronized long getTotalBytes() {
        return totalBytes;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * Stores the download as a row (keeping the counts of a row it had before), puts it in the
     * live queue and starts it on a background thread.
     */
    public int start(OnDownloadListener listener) {
        onDownloadListener = listener;
        if (ComponentHolder.getInstance().isDatabaseEnabled()) {
            DownloadModel old = ComponentHolder.getInstance().getDbHelper().find(downloadId);
            synchronized (this) {
                if (old != null) {
                    downloadedBytes = old.getDownloadedBytes();
                    totalBytes = old.getTotalBytes();
                }
                ComponentHolder.getInstance().getDbHelper().save(new DownloadModel(downloadId, url,
                        dirPath, fileName, downloadedBytes, totalBytes, System.currentTimeMillis(),
                        merg, mergUrl));
            }
        }
        DownloadRequestQueue.getInstance().addRequest(this);
        int runToken;
        synchronized (this) {
            status = Status.QUEUED;
            runToken = ++token;
        }
        DownloadRequestQueue.getInstance().execute(new DownloadRunnable(this, runToken));
        return downloadId;
    }

    // Stops the transfer and keeps the partial file for resume.
    public void pause() {
        synchronized (this) {
            if (status != Status.RUNNING && status != Status.QUEUED) {
                return;
            }
            status = Status.PAUSED;
            token++;
            writeRow();
        }
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (onPauseListener != null) {
                    onPauseListener.onPause();
                }
            }
        });
    }

    // Goes on from the partial file.
    public void resume() {
        int runToken;
        synchronized (this) {
            if (status != Status.PAUSED) {
                return;
            }
            status = Status.QUEUED;
            runToken = ++token;
        }
        DownloadRequestQueue.getInstance().execute(new DownloadRunnable(this, runToken));
    }

    // Stops the transfer, deletes the partial file and the row, and leaves the live queue.
    public void cancel() {
        synchronized (this) {
            if (status == Status.COMPLETED || status == Status.FAILED || status == Status.UNKNOWN) {
                return;
            }
            // PRDownloader sets a cancelled request to CANCELLED; this stub sets it back to
            // UNKNOWN instead, the same state a request has before start().
            status = Status.UNKNOWN;
            token++;
        }
        getTempFile().delete();
        if (ComponentHolder.getInstance().isDatabaseEnabled()) {
            ComponentHolder.getInstance().getDbHelper().remove(downloadId);
        }
        DownloadRequestQueue.getInstance().finish(this);
        postToMain(new Runnable() {
            @Override
            public void run() {
                endNotification();
                if (onCancelListener != null) {
                    onCancelListener.onCancel();
                }
            }
        });
    }

    File getTempFile() {
        return new File(dirPath, fileName + ".temp");
    }

    // The calls below come from the worker run with that token; each does nothing once the token
    // is no longer the current one.

    synchronized boolean isCurrent(int runToken) {
        return token == runToken;
    }

    boolean begin(int runToken) {
        synchronized (this) {
            if (token != runToken) {
                return false;
            }
            status = Status.RUNNING;
        }
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (onStartOrResumeListener != null) {
                    onStartOrResumeListener.onStartOrResume();
                }
            }
        });
        return true;
    }

    synchronized boolean setBytes(int runToken, long downloaded, long total) {
        if (token != runToken) {
            return false;
        }
        downloadedBytes = downloaded;
        totalBytes = total;
        writeRow();
        return true;
    }

    synchronized void addBytes(long count) {
        downloadedBytes += count;
    }

    synchronized void saveProgress(int runToken) {
        if (token == runToken) {
            writeRow();
        }
    }

    void sendProgress(final int runToken) {
        final Progress progress;
        synchronized (this) {
            progress = new Progress(downloadedBytes, totalBytes);
        }
        postToMain(new Runnable() {
            @Override
            public void run() {
                // A pause or cancel since this was sent makes it stale.
                if (!isCurrent(runToken)) {
                    return;
                }
                if (onProgressListener != null) {
                    onProgressListener.onProgress(progress);
                }
                if (progress.totalBytes <= 0) {
                    return;
                }
                Handler handler = mHandler;
                if (handler != null) {
                    handler.sendMessage(handler.obtainMessage(0, progress));
                }
                NotificationCompat.Builder builder = mNotificationBuilder;
                NotificationManagerCompat manager = mNotificationManager;
                if (builder != null && manager != null) {
                    int percent = (int) (progress.currentBytes * 100 / progress.totalBytes);
                    builder.setProgress(100, percent, false)
                            .setContentText(String.format(Locale.ENGLISH, "%.2fMB/%.2fMB",
                                    progress.currentBytes / (1024.00 * 1024.00),
                                    progress.totalBytes / (1024.00 * 1024.00)));
                    manager.notify(downloadId, builder.build());
                }
            }
        });
    }

    void complete(int runToken) {
        synchronized (this) {
            if (token != runToken) {
                return;
            }
            status = Status.COMPLETED;
            if (totalBytes <= 0) {
                totalBytes = downloadedBytes;
            }
        }
        sendProgress(runToken);
        getTempFile().renameTo(new File(dirPath, fileName));
        if (ComponentHolder.getInstance().isDatabaseEnabled()) {
            // The audio part of a quality download keeps its row: the merge removes it.
            if ("merg".equals(merg) && fileName.endsWith(".m4a")) {
                synchronized (this) {
                    writeRow();
                }
            } else {
                ComponentHolder.getInstance().getDbHelper().remove(downloadId);
            }
        }
        // The request leaves the live queue on the main thread, as the app reads it there: a row
        // that sees it RUNNING still finds it a moment later.
        postToMain(new Runnable() {
            @Override
            public void run() {
                DownloadRequestQueue.getInstance().finish(DownloadRequest.this);
                endNotification();
                if (onDownloadListener != null) {
                    onDownloadListener.onDownloadComplete();
                }
            }
        });
    }

    // The row stays, so the queue screen can restart the download.
    void fail(int runToken, final String message) {
        synchronized (this) {
            if (token != runToken) {
                return;
            }
            status = Status.FAILED;
            writeRow();
        }
        // Leaves the live queue on the main thread, as above.
        postToMain(new Runnable() {
            @Override
            public void run() {
                DownloadRequestQueue.getInstance().finish(DownloadRequest.this);
                endNotification();
                if (onDownloadListener != null) {
                    onDownloadListener.onError(new Error(message));
                }
            }
        });
    }

    // Called holding this.
    private void writeRow() {
        if (ComponentHolder.getInstance().isDatabaseEnabled()) {
            ComponentHolder.getInstance().getDbHelper().updateProgress(downloadId, downloadedBytes,
                    totalBytes, System.currentTimeMillis());
        }
    }

    private void endNotification() {
        NotificationManagerCompat manager = mNotificationManager;
        if (manager != null) {
            manager.cancel(downloadId);
        }
    }

    private static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
