package com.zalsalin.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the status provider of another app on the device: the game-mode app's
 * (com.motorola.gamemode.provider) and the buds app's (com.motorola.motobuds.connection.provider).
 * A run registers it under the app's authority and gives it a status by update(); a query of
 * .../KEY answers one row whose column KEY holds the value last given, and no row before that.
 * Each change notifies the status URI, as the app does.
 */
public class StatusAppProvider extends ContentProvider {
    private final Map<String, String> statuses = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String key = uri.getLastPathSegment();
        MatrixCursor cursor = new MatrixCursor(new String[] {key});
        if (statuses.containsKey(key)) {
            cursor.addRow(new Object[] {statuses.get(key)});
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String key = uri.getLastPathSegment();
        statuses.put(key, values.getAsString(key));
        getContext().getContentResolver().notifyChange(uri, null);
        return 1;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
