/*
 * Opens the SQLite file bookmarks.db through SQLiteOpenHelper, which calls onCreate once, when the
 * file has no tables yet, to make the bookmarks table with an integer primary key id, a title and
 * a url.
 */
package com.fensabex.browser;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the database, which holds the table bookmarks.
 */
public class BookmarkDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "bookmarks.db";
    /**
     * SQLiteOpenHelper calls onUpgrade when this number is higher than the version stored in the
     * file.
     */
    private static final int DATABASE_VERSION = 1;

    public BookmarkDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE bookmarks (id INTEGER PRIMARY KEY, title TEXT, url TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
