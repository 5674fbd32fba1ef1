/*
 * Listens for package install, removal and data-clear broadcasts and reports availability changes
 * of the companion package to one optional listener. register() and unregister() are guarded by
 * mIsRegistered, so repeated calls do nothing. onReceive filters by package name before
 * dispatching. TwsModeDetector sets the listener and registers the receiver in start(), and
 * reverses both in stop().
 */
package com.zalsalin.daxservice.tws;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

public class TwsPackageMonitor extends BroadcastReceiver {

    public interface OnPackageAvailabilityUpdated {
        void onPackageAvailabilityUpdated(boolean newStatus);
    }

    private boolean mIsRegistered = false;
    private OnPackageAvailabilityUpdated mRegisteredListener;

    public void register(Context context, Handler handler) {
        if (mIsRegistered) {
            return;
        }

        mIsRegistered = true;

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_DATA_CLEARED);
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // Package broadcasts carry a package: data URI, so the filter needs this scheme. Without
        // it, none of these broadcasts would match.
        filter.addDataScheme("package");

        // With no Handler, onReceive runs on the main thread. RECEIVER_EXPORTED lets system
        // broadcasts reach the receiver.
        if (handler == null) {
            context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(this, filter, null, handler, Context.RECEIVER_EXPORTED);
        }
    }

    public void unregister(Context context) {
        if (!mIsRegistered) {
            return;
        }

        try {
            context.unregisterReceiver(this);
        } catch (RuntimeException unused) {
            Log.w("TwsPackageMonitor", "unregister, Broadcast is not registered");
        }
        mIsRegistered = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // getEncodedSchemeSpecificPart yields the package name from the package: URI. During an
        // app update the system sends removed and then added, so the listener sees false followed
        // by true.
        if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            if ("com.motorola.motobuds".equals(intent.getData().getEncodedSchemeSpecificPart())) {
                Log.d("TwsPackageMonitor", "onReceive, on TWS package removed");
                dispatchTwsPackageAvailabilityUpdated(false);
            }
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            if ("com.motorola.motobuds".equals(intent.getData().getEncodedSchemeSpecificPart())) {
                Log.d("TwsPackageMonitor", "onReceive, on TWS package installed");
                dispatchTwsPackageAvailabilityUpdated(true);
            }
        } else if (Intent.ACTION_PACKAGE_DATA_CLEARED.equals(action)) {
            if ("com.motorola.motobuds".equals(intent.getData().getEncodedSchemeSpecificPart())) {
                Log.d("TwsPackageMonitor", "onReceive, on TWS package data reset");
                dispatchTwsPackageAvailabilityUpdated(true);
            }
        } else {
            Log.e("TwsPackageMonitor", "onReceive, unexpected action: " + action);
        }
    }

    private void dispatchTwsPackageAvailabilityUpdated(boolean newState) {
        Log.d("TwsPackageMonitor", "dispatchTwsPackageAvailabilityUpdated, installed=" + newState);
        // The listener is copied to a local so a clearListener between the null check and the call
        // can't turn it into a call on null.
        OnPackageAvailabilityUpdated listener = mRegisteredListener;
        if (null != listener) {
            listener.onPackageAvailabilityUpdated(newState);
        }
    }

    public void setListener(OnPackageAvailabilityUpdated listener) {
        mRegisteredListener = listener;
    }

    public void clearListener() {
        mRegisteredListener = null;
    }
}
