/*
 * Backs theme rows with empty files under the app's files folder: insert names each new file by
 * the count of existing files plus one (two files present gives row 3), and openFile opens that
 * file in the given mode. Query, update and delete throw, and getType gives null.
 */
package com.skt.sptagentgl;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the agent's theme provider, which these machines don't have. An insert on "themes"
 * makes a new row, and each row is one file in the provider's files folder, opened by openFile.
 */
public class ThemeProvider extends ContentProvider {
    public static final String AUTHORITY = "com.skt.sptagentgl.ThemeProvider";
    private static final int THEMES = 1;
    private static final int THEME_ROW = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "themes", THEMES);
        MATCHER.addURI(AUTHORITY, "themes/#", THEME_ROW);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != THEMES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        File dir = new File(getContext().getFilesDir(), "themes");
        dir.mkdirs();
        long id = dir.list().length + 1;
        try {
            new File(dir, String.valueOf(id)).createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot make row " + id, e);
        }
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != THEME_ROW) {
            throw new FileNotFoundException("Unknown URI " + uri);
        }
        File row = new File(new File(getContext().getFilesDir(), "themes"), uri.getLastPathSegment());
        if (!row.exists()) {
            throw new FileNotFoundException("No row at " + uri);
        }
        return ParcelFileDescriptor.open(row, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException("query");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("delete");
    }
}
