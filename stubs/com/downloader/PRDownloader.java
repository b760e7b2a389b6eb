// Part of the stand-in for the outside download library com.downloader: the entry point that
// sets the library up and builds, looks up, pauses, resumes and cancels downloads by id.
package com.downloader;

import android.content.Context;

import com.downloader.database.AppDbHelper;
import com.downloader.database.DownloadModel;
import com.downloader.internal.ComponentHolder;
import com.downloader.internal.DownloadRequestQueue;
import com.downloader.request.DownloadRequest;
import com.downloader.request.DownloadRequestBuilder;

import java.io.File;

public class PRDownloader {

    private PRDownloader() {
    }

    public static void initialize(Context context, PRDownloaderConfig config) {
        ComponentHolder.getInstance().init(context, config);
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(url, dirPath, fileName);
    }

    // The live request's state; a download in no live queue is UNKNOWN.
    public static Status getStatus(int downloadId) {
        DownloadRequest request = DownloadRequestQueue.getInstance().getDownloadRequestById(downloadId);
        if (request == null) {
            return Status.UNKNOWN;
        }
        return request.getStatus();
    }

    public static void pause(int downloadId) {
        DownloadRequest request = DownloadRequestQueue.getInstance().getDownloadRequestById(downloadId);
        if (request != null) {
            request.pause();
        }
    }

    public static void resume(int downloadId) {
        DownloadRequest request = DownloadRequestQueue.getInstance().getDownloadRequestById(downloadId);
        if (request != null) {
            request.resume();
        }
    }

    public static void cancel(int downloadId) {
        DownloadRequest request = DownloadRequestQueue.getInstance().getDownloadRequestById(downloadId);
        if (request != null) {
            request.cancel();
        }
    }

    public static void cancelAll() {
        DownloadRequestQueue.getInstance().cancelAll();
    }

    // Drops, on a background thread, the rows (and their partial files) not touched for that
    // many days.
    public static void cleanUp(final int days) {
        if (!ComponentHolder.getInstance().isDatabaseEnabled()) {
            return;
        }
        final AppDbHelper dbHelper = ComponentHolder.getInstance().getDbHelper();
        new Thread(new Runnable() {
            @Override
            public void run() {
                long before = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;
                for (DownloadModel model : dbHelper.getModelsOlderThan(before)) {
                    new File(model.getDirPath(), model.getFileName() + ".temp").delete();
                    dbHelper.remove(model.getId());
                }
            }
        }).start();
    }
}
