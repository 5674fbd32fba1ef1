/*
 * Tests that GameModeDetector reports each game-mode status written to the status URI as a
 * Boolean, only between start() and stop(), and only when the device has the game-mode system
 * feature. A status write goes to the StatusAppProvider registered under the URI's authority. That
 * provider's update() notifies the URI, and the helper drains the main looper so the detector sees
 * the change before the next step.
 */
package com.zalsalin.daxservice.gamemode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.zalsalin.stubs.StatusAppProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameModeDetectorTest {
    private static final String KEY = "MOTO_GAME_MODE_ACTIVE_STATUS";
    private static final Uri STATUS_URI = Uri.parse("content://com.motorola.gamemode.provider/" + KEY);
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Boolean> reports = new ArrayList<>();
    /**
     * The listener appends every report, so each assertion compares the full ordered sequence of
     * reports.
     */
    private final GameModeDetector detector = new GameModeDetector(context, reports::add);

    @Before
    public void setUp() {
        // Registered before each test so the detector's queries and observer reach a provider
        // under this authority.
        Robolectric.setupContentProvider(StatusAppProvider.class, STATUS_URI.getAuthority());
    }

    private void setGameModeStatus(String value) {
        ContentValues values = new ContentValues();
        values.put(KEY, value);
        context.getContentResolver().update(STATUS_URI, values, null, null);
        // Change notifications run on the main looper; without idling it, the detector would not
        // have reported before the next step or assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportsEachChangeFromStartToStop() {
        shadowOf(context.getPackageManager()).setSystemFeature("com.motorola.software.game_mode", true);
        detector.start();
        setGameModeStatus("true");
        setGameModeStatus("false");
        detector.stop();
        // This write comes after stop(), so only the two earlier values, true then false, are
        // expected.
        setGameModeStatus("true");
        assertEquals(List.of(true, false), reports);
    }

    @Test
    public void withoutTheFeatureNothingIsReported() {
        // The feature is not set here, so a written status still leaves the reports empty.
        detector.start();
        setGameModeStatus("true");
        assertEquals(List.of(), reports);
    }
}
