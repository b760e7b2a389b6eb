// Part of the stand-in for the outside download library com.downloader: the SQLite table of
// stored downloads, one row per download id.
package com.downloader.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class AppDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "prdownloader.db";
    private static final String TABLE = "downloads";
    private static final String ID = "id";
    private static final String URL = "url";
    private static final String DIR_PATH = "dir_path";
    private static final String FILE_NAME = "file_name";
    private static final String DOWNLOADED_BYTES = "downloaded_bytes";
    private static final String TOTAL_BYTES = "total_bytes";
    private static final String LAST_MODIFIED_AT = "last_modified_at";
    private static final String DOWNLOAD_TYPE = "download_type";
    private static final String SEC_LINK = "sec_link";

    public AppDbHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is not the rowid, so rows list in the order they were first stored.
        db.execSQL("CREATE TABLE " + TABLE + " (" + ID + " INTEGER UNIQUE, " + URL + " TEXT, "
                + DIR_PATH + " TEXT, " + FILE_NAME + " TEXT, " + DOWNLOADED_BYTES + " INTEGER, "
                + TOTAL_BYTES + " INTEGER, " + LAST_MODIFIED_AT + " INTEGER, "
                + DOWNLOAD_TYPE + " TEXT, " + SEC_LINK + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public DownloadModel find(int id) {
        List<DownloadModel> models = query(ID + " = ?", new String[]{String.valueOf(id)});
        return models.isEmpty() ? null : models.get(0);
    }

    public List<DownloadModel> getAllModels() {
        return query(null, null);
    }

    public List<DownloadModel> getModelsOlderThan(long time) {
        return query(LAST_MODIFIED_AT + " < ?", new String[]{String.valueOf(time)});
    }

    // Updates the row of the model's id, or adds one if there is none.
    public void save(DownloadModel model) {
        ContentValues values = new ContentValues();
        values.put(URL, model.getUrl());
        values.put(DIR_PATH, model.getDirPath());
        values.put(FILE_NAME, model.getFileName());
        values.put(DOWNLOADED_BYTES, model.getDownloadedBytes());
        values.put(TOTAL_BYTES, model.getTotalBytes());
        values.put(LAST_MODIFIED_AT, model.getLastModifiedAt());
        values.put(DOWNLOAD_TYPE, model.getDownloadType());
        values.put(SEC_LINK, model.getSecLink());
        SQLiteDatabase db = getWritableDatabase();
        if (db.update(TABLE, values, ID + " = ?", new String[]{String.valueOf(model.getId())}) == 0) {
            values.put(ID, model.getId());
            db.insert(TABLE, null, values);
        }
    }

    public void updateProgress(int id, long downloadedBytes, long totalBytes, long lastModifiedAt) {
        ContentValues values = new ContentValues();
        values.put(DOWNLOADED_BYTES, downloadedBytes);
        values.put(TOTAL_BYTES, totalBytes);
        values.put(LAST_MODIFIED_AT, lastModifiedAt);
        getWritableDatabase().update(TABLE, values, ID + " = ?", new String[]{String.valueOf(id)});
    }

    public void remove(int id) {
        getWritableDatabase().delete(TABLE, ID + " = ?", new String[]{String.valueOf(id)});
    }

    public void clear() {
        getWritableDatabase().delete(TABLE, null, null);
    }

    private List<DownloadModel> query(String selection, String[] selectionArgs) {
        ArrayList<DownloadModel> models = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE, null, selection, selectionArgs,
                null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                models.add(new DownloadModel(
                        cursor.getInt(cursor.getColumnIndexOrThrow(ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(URL)),
                        cursor.getString(cursor.getColumnIndexOrThrow(DIR_PATH)),
                        cursor.getString(cursor.getColumnIndexOrThrow(FILE_NAME)),
                        cursor.getLong(cursor.getColumnIndexOrThrow(DOWNLOADED_BYTES)),
                        cursor.getLong(cursor.getColumnIndexOrThrow(TOTAL_BYTES)),
                        cursor.getLong(cursor.getColumnIndexOrThrow(LAST_MODIFIED_AT)),
                        cursor.getString(cursor.getColumnIndexOrThrow(DOWNLOAD_TYPE)),
                        cursor.getString(cursor.getColumnIndexOrThrow(SEC_LINK))));
            }
        } finally {
            cursor.close();
        }
        return models;
    }
}
