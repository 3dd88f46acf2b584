/*
 * Serves local files as content URIs for tests: a URI's path is the file's absolute path. query
 * answers a single row with a display name and a size, getType answers the "type" parameter, and
 * openFile opens the file read-only. The parameters let a test fake a wrong size, a missing name
 * or a chosen MIME type without needing a file that matches. insert, update and delete change
 * nothing.
 */
package com.im.codes;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves local files as content://AUTHORITY/absolute/path, the way a sharing app's provider does.
 * Query parameters change what it reports: size (declared size), noname (no display name), type.
 */
public class SharedFileProvider extends ContentProvider {
    public static final String AUTHORITY = "com.im.codes.shared.files";

    public static Uri uriFor(File file, String query) {
        return Uri.parse("content://" + AUTHORITY + file.getAbsolutePath() + (query.isEmpty() ? "" : "?" + query));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // getPath excludes the query, so the parameters never reach the file name.
        File file = new File(uri.getPath());
        String size = uri.getQueryParameter("size");
        MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        // The projection is ignored and both columns are always returned; noname=1 gives a null
        // name, size must parse as a long, and otherwise File.length() reports 0 for a missing
        // file.
        cursor.addRow(new Object[] {
            uri.getBooleanQueryParameter("noname", false) ? null : file.getName(),
            size != null ? Long.parseLong(size) : file.length() });
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // With no type parameter this is null, so the reader has to settle the type itself.
        return uri.getQueryParameter("type");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The requested mode is ignored, and a missing file makes open throw
        // FileNotFoundException.
        return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * None of the write operations changes anything: insert returns null, and delete and update
     * report zero rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
