// Part of the stand-in for the outside download library com.downloader: the live downloads by
// id (started and not yet completed, failed or cancelled) and the threads that run them.
package com.downloader.internal;

import com.downloader.request.DownloadRequest;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class DownloadRequestQueue {
    private static final DownloadRequestQueue INSTANCE = new DownloadRequestQueue();

    private final Map<Integer, DownloadRequest> requests = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "download");
            thread.setDaemon(true);
            return thread;
        }
    });

    private DownloadRequestQueue() {
    }

    public static DownloadRequestQueue getInstance() {
        return INSTANCE;
    }

    public DownloadRequest getDownloadRequestById(int downloadId) {
        return requests.get(downloadId);
    }

    public void addRequest(DownloadRequest request) {
        requests.put(request.getDownloadId(), request);
    }

    // Takes the request out only if it is still the one held under its id.
    public void finish(DownloadRequest request) {
        requests.remove(request.getDownloadId(), request);
    }

    public void cancelAll() {
        for (DownloadRequest request : new ArrayList<>(requests.values())) {
            request.cancel();
        }
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
