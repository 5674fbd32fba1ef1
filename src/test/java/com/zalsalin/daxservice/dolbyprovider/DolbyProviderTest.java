package com.zalsalin.daxservice.dolbyprovider;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DolbyProviderTest {
    private static final String BASE = "content://com.zalsalin.daxservice.dolbyprovider/";
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private String read(String path, String column) {
        try (Cursor cursor = resolver.query(Uri.parse(BASE + path), null, null, null, null)) {
            assertTrue(path, cursor.moveToFirst());
            return cursor.getString(cursor.getColumnIndexOrThrow(column));
        }
    }

    private int write(String path) {
        return resolver.update(Uri.parse(BASE + path), new ContentValues(), null, null);
    }

    @Test
    public void statusProfileAndActiveFollowWrites() {
        assertEquals("1", read("3/status", "dolby_status"));
        assertEquals("0", read("3/status", "dolby_profile"));
        assertEquals(1, write("3/profile/2"));
        assertEquals("2", read("3/profile", "dolby_profile"));
        assertEquals(1, write("3/active/0"));
        assertEquals("0", read("3/active", "dolby_status"));
    }
}
