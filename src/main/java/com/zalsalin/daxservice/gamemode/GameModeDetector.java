/*
 * Watches a system content provider for a game-mode active flag and forwards its value to a
 * listener. The constructor builds a ContentObserver. start() registers it on the status URI only
 * when the device declares the feature, and stop() unregisters it under the same check. Each
 * change notification that carries a URI runs notifyGameModeStatusValue, which queries the
 * provider and reports the parsed boolean. Call start() before expecting callbacks, and call
 * stop() to release the observer.
 */
package com.zalsalin.daxservice.gamemode;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

public class GameModeDetector {
    private static final String TAG = GameModeDetector.class.getSimpleName();

    private final String GAME_MODE_FEATURE_FLAG = "com.motorola.software.game_mode";

    private final Uri GAME_MODE_BASE_URI = Uri
            .parse("content://com.motorola.gamemode.provider");
    private final String KEY_GAME_MODE_ACTIVE_STATUS = "MOTO_GAME_MODE_ACTIVE_STATUS";

    /**
     * The status URI is the provider base with the key appended as one path segment. The same key
     * also names the column read back from the query.
     */
    private final Uri GAME_MODE_ACTIVE_STATUS_URI = GAME_MODE_BASE_URI.buildUpon()
            .appendPath(KEY_GAME_MODE_ACTIVE_STATUS)
            .build();

    private Context mContext;
    private ContentObserver mObserver;
    private GameModeStateListener mListener;

    public interface GameModeStateListener {
        void onGameModeStateUpdated(boolean status);
    }

    public GameModeDetector(Context context, GameModeStateListener listener) {
        // new Handler() takes the Looper of the thread running the constructor, so that thread
        // must have one, and onChange runs there.
        mObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                onChange(selfChange, null);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // The single-argument overload passes a null URI, so only notifications that carry
                // a URI lead to a query. Any exception from the query is logged instead of
                // propagating into the looper that dispatched the change.
                if (null != uri) {
                    try {
                        notifyGameModeStatusValue();
                    } catch (Exception e) {
                        Log.e(TAG, "onChange, unexpected error", e);
                    }
                }
            }
        };

        mContext = context;
        mListener = listener;
    }

    private boolean isAvailable() {
        return mContext.getPackageManager().hasSystemFeature(GAME_MODE_FEATURE_FLAG);
    }

    public void start() {
        if (isAvailable()) {
            try {
                mContext.getContentResolver().registerContentObserver(GAME_MODE_ACTIVE_STATUS_URI, false, mObserver);
                Log.d(TAG, "start, content observer has been registered.");
            } catch (Exception e) {
                Log.e(TAG, "start, unable to register content provider, uri=" + GAME_MODE_ACTIVE_STATUS_URI);
            }
        } else {
            Log.d(TAG, "start, GameMode feature is not available.");
        }
    }

    public void stop() {
        if (isAvailable()) {
            mContext.getContentResolver().unregisterContentObserver(mObserver);
            Log.d(TAG, "stop, content observer has been unregistered.");
        }
    }

    private void notifyGameModeStatusValue() {
        Cursor cur = mContext.getContentResolver().query(GAME_MODE_ACTIVE_STATUS_URI, null, null, null);

        if (cur != null) {
            try {
                // Only the first row is read. An empty or null value skips the callback. Otherwise
                // Boolean.valueOf maps "true" in any letter case to true and everything else, for
                // example "1", to false.
                if (cur.moveToFirst()) {
                    String value = cur.getString(cur.getColumnIndex(KEY_GAME_MODE_ACTIVE_STATUS));
                    Log.d(TAG, "notifyGameModeStatusValue, value=" + value);
                    if (!TextUtils.isEmpty(value)) {
                        boolean isActive = Boolean.valueOf(value);
                        mListener.onGameModeStateUpdated(isActive);
                    }
                }
            } finally {
                cur.close();
            }
        }
    }
}
