// Part of the stand-in for the outside download library com.downloader: the state of a download.
package com.downloader;

public enum Status {
    RUNNING,
    PAUSED,
    QUEUED,
    COMPLETED,
    FAILED,
    // A download in no live queue (not started, ended, cancelled, or left from an earlier run).
    UNKNOWN
}
