/*
 * Keeps a local SQLite database with one recordings table and appends a row for each clip through
 * insertRecording.
 */
package com.callenor.khotba.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The recorded clips: one row a clip, with its file's path and its duration as shown.
 */
public class AudioRepository extends SQLiteOpenHelper {
    public AudioRepository(Context context) {
        // Nothing is opened here: onCreate runs on the first getWritableDatabase or
        // getReadableDatabase call.
        super(context, "khotba.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE recordings (_id INTEGER PRIMARY KEY AUTOINCREMENT, path TEXT NOT NULL, duration TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertRecording(String path, String duration) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("duration", duration);
        // Each call adds a new row with a fresh _id, so the same path given twice gives two rows.
        getWritableDatabase().insert("recordings", null, values);
    }
}
