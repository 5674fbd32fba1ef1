/*
 * Tests that TwsModeDetector follows the buds app's connection status. It observes the status URI
 * only while the app is installed, adds or drops that observer on package broadcasts, reports each
 * status as a Boolean, and on stop() ends both observing and package monitoring. BudsApp installs,
 * clears and removes the package and writes statuses through its provider.
 */
package com.zalsalin.daxservice.tws;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;

import com.zalsalin.stubs.BudsApp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TwsModeDetectorTest {
    private static final Uri STATUS_URI =
            Uri.parse("content://com.motorola.motobuds.connection.provider/KEY_MOTOBUDS_CONNECTED_STATUS");
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Boolean> reports = new ArrayList<>();
    private final TwsModeDetector detector = new TwsModeDetector(context, reports::add);

    /**
     * True when at least one content observer is registered for the status URI.
     */
    private boolean observed() {
        return !shadowOf(context.getContentResolver()).getContentObservers(STATUS_URI).isEmpty();
    }

    @Test
    public void reportsConnectionChangesOfTheInstalledBudsApp() {
        // Without the app installed there is no provider, so the state is null.
        assertNull(TwsModeDetector.getTwsModeState(context));
        BudsApp.install(context, false);
        detector.start();
        BudsApp.setConnected(context, true);
        // The false written at install precedes start(), so only the later true is reported.
        assertEquals(List.of(true), reports);
    }

    @Test
    public void followsTheBudsPackageAfterStart() {
        detector.start();
        assertFalse(observed());
        BudsApp.install(context, true);
        assertTrue(observed());
        BudsApp.setConnected(context, false);
        BudsApp.clearData(context);
        // The true comes from the package-added broadcast, since the observer did not exist when
        // install wrote the status. A false follows from the status write, and another false comes
        // after the data-cleared broadcast.
        assertEquals(List.of(true, false, false), reports);
        BudsApp.remove(context);
        assertFalse(observed());
        // Removing the package drops the observer without adding a report.
        assertEquals(3, reports.size());
    }

    @Test
    public void stopEndsObserverAndPackageMonitor() {
        BudsApp.install(context, false);
        detector.start();
        detector.stop();
        assertFalse(observed());
        BudsApp.setConnected(context, true);
        BudsApp.install(context, true);
        // After stop(), neither a status write nor a fresh install broadcast produces a report.
        assertEquals(List.of(), reports);
    }
}
