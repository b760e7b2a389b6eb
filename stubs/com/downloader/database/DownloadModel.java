// Part of the stand-in for the outside download library com.downloader: one stored download
// row (a download started and not yet completed or cancelled).
package com.downloader.database;

public class DownloadModel {
    private final int id;
    private final String url;
    private final String dirPath;
    private final String fileName;
    private final long downloadedBytes;
    private final long totalBytes;
    private final long lastModifiedAt;
    private final String downloadType;
    private final String secLink;

    public DownloadModel(int id, String url, String dirPath, String fileName, long downloadedBytes,
                         long totalBytes, long lastModifiedAt, String downloadType, String secLink) {
        this.id = id;
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
        this.downloadedBytes = downloadedBytes;
        this.totalBytes = totalBytes;
        this.lastModifiedAt = lastModifiedAt;
        this.downloadType = downloadType;
        this.secLink = secLink;
    }

    public int getId() {
        return id;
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

    public long getDownloadedBytes() {
        return downloadedBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public long getLastModifiedAt() {
        return lastModifiedAt;
    }

    // The request's setMerg value ("merg" or "no").
    public String getDownloadType() {
        return downloadType;
    }

    // The request's setMergUrl value (the other stream's link or file).
    public String getSecLink() {
        return secLink;
    }
}
