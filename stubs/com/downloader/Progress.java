// Part of the stand-in for the outside download library com.downloader: bytes done so far of a
// download and its total (0 while the server has not told it).
package com.downloader;

public class Progress {
    public long currentBytes;
    public long totalBytes;

    public Progress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }
}
