/*
 * Opens the SQLite database named images4 at schema version 5 and turns off write-ahead logging
 * each time it is opened.
 */
package com.zalretro.book.giaotieptiengduc.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ImageDbHelper extends SQLiteOpenHelper {

    public ImageDbHelper(Context context, SQLiteDatabase.CursorFactory cursorFactory) {
        super(context, "images4", cursorFactory, 5);
        // Opens the database as soon as the helper is built, creating an empty file if none exists
        // yet.
        getReadableDatabase();
    }

    /**
     * The create and upgrade hooks are empty, so no tables are made or changed here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override public synchronized void close() {
        super.close();
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Runs after the base open setup, on every open.
        db.disableWriteAheadLogging();
    }
}
