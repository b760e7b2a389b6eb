// Part of the stand-in for the outside download library com.downloader: holds the config and
// the database helper set up by PRDownloader.initialize.
package com.downloader.internal;

import android.content.Context;

import com.downloader.PRDownloaderConfig;
import com.downloader.database.AppDbHelper;

public class ComponentHolder {
    private static final ComponentHolder INSTANCE = new ComponentHolder();

    private volatile PRDownloaderConfig config;
    private volatile AppDbHelper dbHelper;

    private ComponentHolder() {
    }

    public static ComponentHolder getInstance() {
        return INSTANCE;
    }

    public void init(Context context, PRDownloaderConfig config) {
        // A second call (a new Application, as in tests) closes the helper it replaces.
        AppDbHelper old = dbHelper;
        this.config = config;
        this.dbHelper = new AppDbHelper(context);
        if (old != null) {
            old.close();
        }
    }

    public AppDbHelper getDbHelper() {
        return dbHelper;
    }

    public boolean isDatabaseEnabled() {
        return config != null && config.isDatabaseEnabled();
    }
}
