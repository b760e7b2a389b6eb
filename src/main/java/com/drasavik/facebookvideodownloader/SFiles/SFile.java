package com.drasavik.facebookvideodownloader.SFiles;

import android.net.Uri;

import java.io.File;

/**
 * A saved file as the lists of saved videos show it.
 */
public class SFile {
    private final File file;

    /**
     * Keeps only the File; name, path and Uri are derived from it on each call.
     */
    public SFile(File file) {
        this.file = file;
    }

    public String getName() {
        return file.getName();
    }

    public String getPath() {
        return file.getAbsolutePath();
    }

    /**
     * A file: Uri of the file's absolute path.
     */
    public Uri getUri() {
        return Uri.fromFile(file);
    }
}
