/*
 * Reports whether a companion package's content provider says its device is connected. start()
 * registers a TwsPackageMonitor and, if the package is installed, creates and registers a
 * ContentObserver on the status URI. Later install and removal broadcasts create, register or
 * unregister that observer. Observer changes and package changes both go through
 * notifyTwsModeStatusValue, which calls getTwsModeState and forwards non-null results to the
 * listener. mIsRegistered keeps register and unregister from repeating, and stop() tears down the
 * package monitor before the observer.
 */
package com.zalsalin.daxservice.tws;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class TwsModeDetector {
    private static final String TAG = TwsModeDetector.class.getSimpleName();

    private static final Uri TWS_MODE_BASE_URI = Uri
            .parse("content://com.motorola.motobuds.connection.provider");
    private static final Uri TWS_MODE_ACTIVE_STATUS_URI = TWS_MODE_BASE_URI.buildUpon()
            .appendPath("KEY_MOTOBUDS_CONNECTED_STATUS")
            .build();

    private Context mContext;
    /**
     * Set once registration has been attempted. It guards both registerTwsObserver and
     * unregisterTwsObserver.
     */
    private boolean mIsRegistered = false;
    private ContentObserver mObserver;
    private TwsModeStateListener mListener;

    private TwsPackageMonitor twsPackageMonitor = new TwsPackageMonitor();

    public interface TwsModeStateListener {
        void onTwsModeStateUpdated(boolean status);
    }

    public TwsModeDetector(Context context, TwsModeStateListener listener) {
        mContext = context;
        mListener = listener;
    }

    private boolean isAvailable() {
        return isPackageInstalled(mContext, "com.motorola.motobuds");
    }

    /**
     * Runs on each broadcast about the companion package: true for an install or data clear, false
     * for removal. After changing the observer it queries the state at once. If the provider gives
     * nothing back, getTwsModeState yields null and the listener is not called.
     */
    private TwsPackageMonitor.OnPackageAvailabilityUpdated twsPackageStateListener = (newState) -> {
        if (newState) {
            // The package may have been installed after start(), so the observer may not exist yet
            initObserver();
            registerTwsObserver();
        } else {
            unregisterTwsObserver();
        }

        notifyTwsModeStatusValue();
    };

    public void start() {
        // The monitor is registered even when the package is absent, so a later install can still
        // enable the observer. Passing a null handler makes broadcasts arrive on the main thread.
        twsPackageMonitor.setListener(twsPackageStateListener);
        twsPackageMonitor.register(mContext, null);

        if (isAvailable()) {
            initObserver();
            registerTwsObserver();
        } else {
            Log.d(TAG, "start, TwsMode feature is not available.");
        }
    }

    private void initObserver() {
        if (mObserver != null) {
            return;
        }

        Log.d(TAG, "initObserver");
        // The observer is created lazily and kept for the detector's lifetime, so re-registering
        // after a reinstall reuses it. As in GameModeDetector, calls without a URI are ignored.
        mObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                onChange(selfChange, null);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                if (null != uri) {
                    try {
                        notifyTwsModeStatusValue();
                    } catch (Exception e) {
                        Log.e(TAG, "onChange, unexpected error", e);
                    }
                }
            }
        };
    }

    private void registerTwsObserver() {
        if (mIsRegistered) {
            return;
        }

        // The flag is set before the attempt. If registration throws, later calls skip it until
        // unregisterTwsObserver clears the flag.
        mIsRegistered = true;
        try {
            mContext.getContentResolver().registerContentObserver(TWS_MODE_ACTIVE_STATUS_URI, false, mObserver);
            Log.d(TAG, "registerTwsObserver, content observer has been registered.");
        } catch (Exception e) {
            Log.w(TAG, "registerTwsObserver, unable to register content provider, uri=" + TWS_MODE_ACTIVE_STATUS_URI + ", error=" + e.getMessage());
        }
    }

    public void stop() {
        // The listener is cleared first so a broadcast arriving during teardown isn't dispatched.
        // The observer is unregistered here only while the package is installed; a removal has
        // already unregistered it through the package listener.
        twsPackageMonitor.clearListener();
        twsPackageMonitor.unregister(mContext);

        if (isAvailable()) {
            unregisterTwsObserver();
        }
    }

    private void unregisterTwsObserver() {
        if (!mIsRegistered) {
            return;
        }

        mIsRegistered = false;
        mContext.getContentResolver().unregisterContentObserver(mObserver);
        Log.d(TAG, "stop, content observer has been unregistered.");
    }

    private void notifyTwsModeStatusValue() {
        Boolean state = getTwsModeState(mContext);

        if (state != null) {
            mListener.onTwsModeStateUpdated(state);
        }
    }

    /**
     * Static so it can be called without a detector. It returns null when the query gives no
     * cursor or no row, when the value is empty, or when a RuntimeException occurs. Otherwise
     * "true" in any case gives TRUE and any other text gives FALSE. A non-null cursor is closed in
     * finally.
     */
    public static Boolean getTwsModeState(Context context) {
        Cursor cur = null;
        Boolean result = null;

        try {
            cur = context.getContentResolver().query(TWS_MODE_ACTIVE_STATUS_URI, null, null, null);
            if (cur != null) {
                if (cur.moveToFirst()) {
                    String value = cur.getString(cur.getColumnIndex("KEY_MOTOBUDS_CONNECTED_STATUS"));
                    Log.d(TAG, "getTwsModeState, notifyTwsModeStatusValue: value=" + value);
                    if (!TextUtils.isEmpty(value)) {
                        result = Boolean.valueOf(value);
                    }
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "getTwsModeState, unable to obtain TWS state. Error=" + e.getMessage());
        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        return result;
    }

    private static boolean isPackageInstalled(Context context, String packageName) {
        PackageInfo pi = null;
        try {
            // GET_META_DATA only affects what is returned. A NameNotFoundException means the
            // package is not installed and leaves pi null.
            pi = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return pi != null;
    }
}
