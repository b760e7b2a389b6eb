// Part of the stand-in for the outside download library com.downloader: why a download failed,
// handed to OnDownloadListener.onError.
package com.downloader;

public class Error {
    private final String message;

    public Error(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
