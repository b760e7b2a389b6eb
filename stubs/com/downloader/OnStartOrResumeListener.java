// Part of the stand-in for the outside download library com.downloader: called on the main
// thread when a download is started or resumed.
package com.downloader;

public interface OnStartOrResumeListener {
    void onStartOrResume();
}
