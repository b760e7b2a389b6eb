package com.drasavik.facebookvideodownloader.SFiles;

import java.io.File;

/**
 * A saved file as the list of saved audios shows it.
 */
public class TFile extends SFile {

    /**
     * Adds nothing to SFile; the saved audios list is built from this type.
     */
    public TFile(File file) {
        super(file);
    }
}
