package com.zalsalin.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * STAND-IN for the buds app: its package com.motorola.motobuds is installed, cleared and removed
 * through Robolectric's package manager with the package broadcasts that a device sends, and its
 * connection provider is a StatusAppProvider, gone with the package.
 */
public class BudsApp {
    public static final String PACKAGE = "com.motorola.motobuds";
    private static final String AUTHORITY = "com.motorola.motobuds.connection.provider";
    private static final String KEY = "KEY_MOTOBUDS_CONNECTED_STATUS";
    private static final Uri STATUS_URI = Uri.parse("content://" + AUTHORITY + "/" + KEY);

    /** Installs the app, whose provider starts with the given connection status. */
    public static void install(Context context, boolean connected) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        shadowOf(context.getPackageManager()).installPackage(info);
        Robolectric.setupContentProvider(StatusAppProvider.class, AUTHORITY);
        setConnected(context, connected);
        broadcast(context, Intent.ACTION_PACKAGE_ADDED);
    }

    public static void clearData(Context context) {
        broadcast(context, Intent.ACTION_PACKAGE_DATA_CLEARED);
    }

    public static void remove(Context context) {
        shadowOf(context.getPackageManager()).removePackage(PACKAGE);
        ShadowContentResolver.registerProviderInternal(AUTHORITY, null);
        broadcast(context, Intent.ACTION_PACKAGE_REMOVED);
    }

    /** The buds app reports its connection status: "true" or "false". */
    public static void setConnected(Context context, boolean connected) {
        ContentValues values = new ContentValues();
        values.put(KEY, String.valueOf(connected));
        context.getContentResolver().update(STATUS_URI, values, null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void broadcast(Context context, String action) {
        context.sendBroadcast(new Intent(action, Uri.fromParts("package", PACKAGE, null)));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
