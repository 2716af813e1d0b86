/*
 * A content provider over one SQLite table. Every call ignores the URI's path and acts on the
 * items table, passing the caller's selection, arguments and sort order straight to
 * SQLiteDatabase. The open helper creates the table the first time the database is opened.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.bratania.inc.mp3.video.tiktok.trending.YouTubeContract.ItemsTable;

/**
 * Keeps the videos of the feeds (YouTubeContract.ItemsTable) in an SQLite database.
 */
public class YouTubeProvider extends ContentProvider {

    /**
     * Created in onCreate; the database file is opened lazily, on the first query or write.
     */
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No notification URI is set on the cursor, so it does not refresh itself and clients
        // query again.
        return helper.getReadableDatabase().query(ItemsTable.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Always a directory type, whatever the URI.
        return "vnd.android.cursor.dir/vnd." + YouTubeContract.AUTHORITY + "." + ItemsTable.TABLE_NAME;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns the new row id, or -1 on failure, and that id is appended
        // to the URI as it is.
        return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insert(ItemsTable.TABLE_NAME, null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(ItemsTable.TABLE_NAME, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(ItemsTable.TABLE_NAME, values, selection, selectionArgs);
    }

    private static final class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // Version 1: SQLiteOpenHelper calls onCreate only when the database does not exist
            // yet.
            super(context, "youtube.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // There is no unique constraint on channel and video id; YouTubeFeedLoader.store
            // avoids duplicates by trying an update first.
            db.execSQL("CREATE TABLE " + ItemsTable.TABLE_NAME + " (" + ItemsTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + ItemsTable.CHANNEL_ID + " INTEGER, " + ItemsTable.VIDEO_ID + " TEXT, " + ItemsTable.TITLE + " TEXT, "
                    + ItemsTable.DESCRIPTION + " TEXT, " + ItemsTable.PUBLISHED_AT + " TEXT, " + ItemsTable.THUMBNAIL_URL + " TEXT, "
                    + ItemsTable.POSITION + " INTEGER, " + ItemsTable.LAST_UPDATE + " TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
