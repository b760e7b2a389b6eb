// Part of the stand-in for the outside download library com.downloader: called on the main
// thread when a download has completed or has failed.
package com.downloader;

public interface OnDownloadListener {
    void onDownloadComplete();

    void onError(Error error);
}
