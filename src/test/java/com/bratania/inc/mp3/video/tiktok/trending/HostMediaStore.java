/*
 * Serves the "media" authority to the app's ContentResolver. insert appends a copy of the values
 * and returns the uri with the row count as its id; update, query and getType address a row by
 * that id. openFile opens a file named by the id in a temporary directory created in onCreate.
 * query always returns exactly one row with the requested columns, and delete removes nothing.
 */
package com.bratania.inc.mp3.video.tiktok.trending;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store (authority "media"), a host part that Robolectric lacks: rows are kept
 * in memory, and each row's bytes in a file of its own.
 */
public class HostMediaStore extends ContentProvider {

    private final List<ContentValues> rows = new ArrayList<>();
    private File dir;

    /** Installs an empty media store for the test's app. */
    public static HostMediaStore install() {
        return Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
    }

    /** The bytes written to a row. */
    public byte[] bytes(Uri uri) throws IOException {
        return Files.readAllBytes(file(uri).toPath());
    }

    private ContentValues row(Uri uri) {
        // Ids are 1-based: the first insert returns id 1, which reads rows.get(0). An id with no
        // row throws IndexOutOfBoundsException.
        return rows.get((int) ContentUris.parseId(uri) - 1);
    }

    private File file(Uri uri) {
        // The file name is the id alone, whatever table the uri names; no file exists until
        // something opens it in a mode that creates it.
        return new File(dir, String.valueOf(ContentUris.parseId(uri)));
    }

    @Override
    public boolean onCreate() {
        try {
            dir = Files.createTempDirectory("media").toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The values are copied, so changes the caller makes later don't reach the stored row.
        rows.add(new ContentValues(values));
        // The list size just after adding is the new row's id: the third insert returns id 3.
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        row(uri).putAll(values);
        return 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // projection must be non-null; selection, its arguments and sortOrder are ignored.
        MatrixCursor cursor = new MatrixCursor(projection);
        Object[] values = new Object[projection.length];
        for (int i = 0; i < projection.length; i++) {
            Object value = row(uri).get(projection[i]);
            // Like SQLite, the store keeps a boolean as 1 or 0.
            values[i] = value instanceof Boolean ? ((Boolean) value ? 1 : 0) : value;
        }
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // A row whose values have no MIME_TYPE gives null.
        return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }
}
