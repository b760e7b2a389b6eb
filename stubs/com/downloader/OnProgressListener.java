// Part of the stand-in for the outside download library com.downloader: called on the main
// thread as a download's bytes come in.
package com.downloader;

public interface OnProgressListener {
    void onProgress(Progress progress);
}
