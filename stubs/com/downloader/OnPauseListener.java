// Part of the stand-in for the outside download library com.downloader: called on the main
// thread when a download is paused.
package com.downloader;

public interface OnPauseListener {
    void onPause();
}
