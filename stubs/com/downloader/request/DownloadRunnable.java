// Part of the stand-in for the outside download library com.downloader: the worker that moves
// one request's bytes over HTTP into its ".temp" file, on a background thread.
package com.downloader.request;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class DownloadRunnable implements Runnable {
    private static final long PROGRESS_INTERVAL_MS = 100;

    private final DownloadRequest request;
    private final int token;

    DownloadRunnable(DownloadRequest request, int token) {
        this.request = request;
        this.token = token;
    }

    @Override
    public void run() {
        if (!request.begin(token)) {
            return;
        }
        File temp = request.getTempFile();
        HttpURLConnection connection = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            // A partial file (paused, or left from an earlier run) is continued with a range.
            long start = temp.exists() ? temp.length() : 0;
            connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(60000);
            if (start > 0) {
                connection.setRequestProperty("Range", "bytes=" + start + "-");
            }
            int code = connection.getResponseCode();
            // HttpURLConnection does not follow a redirect between http and https on its own, so
            // such a response fails here with its 3xx code in this stub, while PRDownloader
            // follows redirects itself.
            if (code < 200 || code > 299) {
                request.fail(token, "HTTP " + code);
                return;
            }
            // A server that ignores the range sends the whole file again.
            if (code != HttpURLConnection.HTTP_PARTIAL) {
                start = 0;
            }
            long length = connection.getContentLengthLong();
            long total = length > 0 ? start + length : 0;
            in = connection.getInputStream();
            synchronized (request) {
                if (!request.setBytes(token, start, total)) {
                    return;
                }
                out = new FileOutputStream(temp, start > 0);
            }
            byte[] buffer = new byte[8192];
            long lastUpdate = System.currentTimeMillis();
            int read;
            while ((read = in.read(buffer)) != -1) {
                synchronized (request) {
                    if (!request.isCurrent(token)) {
                        return;
                    }
                    out.write(buffer, 0, read);
                    request.addBytes(read);
                }
                long now = System.currentTimeMillis();
                if (now - lastUpdate >= PROGRESS_INTERVAL_MS) {
                    lastUpdate = now;
                    request.sendProgress(token);
                    request.saveProgress(token);
                }
            }
            out.close();
            request.complete(token);
        } catch (IOException e) {
            request.fail(token, e.toString());
        } finally {
            close(in);
            close(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
