/*
 * Robolectric tests of the Dolby content provider, driven only through ContentResolver queries and
 * updates on URIs under BASE, as a client app would. Engine, spatializer and provider caches are
 * reset before each test, and vendor tuning files are removed after it. Reads return a cursor
 * whose named column holds the value as text. A write returns 1 when applied and 0 when the value
 * is refused, and applied writes notify their URI, which notified() lets tests check. The tests
 * cover status and profile, per-profile settings, reset and modification tracking, head tracking,
 * rotation, restart, user settings, errors and default GEQ presets.
 */
package com.zalsalin.daxservice.dolbyprovider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioDeviceInfo;
import android.media.Spatializer;
import android.net.Uri;

import com.zalsalin.dax.dolbyprovider.base.GeqPresetDefinition;
import com.zalsalin.daxservice.DolbyAudioEffect;
import com.zalsalin.daxservice.TestDevice;
import com.zalsalin.stubs.BudsApp;
import com.zalsalin.stubs.ShadowDeviceSpatializer;
import com.zalsalin.stubs.ShadowDolbyEngine;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Calls the provider as a client app does: through a ContentResolver, the manifest creating it. */
@RunWith(RobolectricTestRunner.class)
public class DolbyProviderTest {
    private static final String BASE = "content://com.zalsalin.daxservice.dolbyprovider/";
    /**
     * Twenty zeros in Arrays.toString form, "[0, 0, ..., 0]", which is what an unmodified
     * profile's gains read as.
     */
    private static final String ZERO_GAINS = Arrays.toString(new int[20]);
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    @Before
    public void setUp() throws ReflectiveOperationException {
        TestDevice.reset();
        DolbyAudioEffectHelper.setActiveUserId(0);
    }

    @After
    public void tearDown() throws Exception {
        TestDevice.clearVendorFiles();
    }

    /**
     * Passes no projection or selection, so the path after BASE alone selects the operation.
     */
    private Cursor query(String path) {
        return resolver.query(Uri.parse(BASE + path), null, null, null, null);
    }

    /**
     * Fails with the path as its message when the cursor has no row, and looks the column up by
     * name.
     */
    private String read(String path, String column) {
        try (Cursor cursor = query(path)) {
            assertTrue(path, cursor.moveToFirst());
            return cursor.getString(cursor.getColumnIndexOrThrow(column));
        }
    }

    /**
     * For writes that carry their value in the path, such as 3/profile/2, with empty
     * ContentValues.
     */
    private int write(String path) {
        return resolver.update(Uri.parse(BASE + path), new ContentValues(), null, null);
    }

    /**
     * For writes that take their value as a query parameter, as the per-profile settings do.
     */
    private int write(String path, String parameter, String value) {
        Uri uri = Uri.parse(BASE + path).buildUpon().appendQueryParameter(parameter, value).build();
        return resolver.update(uri, new ContentValues(), null, null);
    }

    /**
     * Every URI the resolver notified during the test, with BASE stripped for comparison against
     * short paths.
     */
    private List<String> notified() {
        return shadowOf(resolver).getNotifiedUris().stream()
                .map(notifiedUri -> notifiedUri.uri.toString().substring(BASE.length()))
                .collect(Collectors.toList());
    }

    @Test
    public void statusProfileAndActiveFollowWrites() {
        // A fresh engine reports Dolby on with profile 0. Profile 5 is not among the supported
        // profiles, so writing it returns 0 and profile 2 stays.
        assertEquals("1", read("3/status", "dolby_status"));
        assertEquals("0", read("3/status", "dolby_profile"));
        assertEquals(1, write("3/profile/2"));
        assertEquals("2", read("3/profile", "dolby_profile"));
        assertEquals(0, write("3/profile/5"));
        assertEquals("2", read("3/status", "dolby_profile"));
        // active/0 turns Dolby off and active/1 back on, and status reflects each.
        assertEquals(1, write("3/active/0"));
        assertEquals("0", read("3/active", "dolby_status"));
        assertEquals(1, write("3/active/1"));
        assertEquals("1", read("3/status", "dolby_status"));
        assertTrue(notified().containsAll(List.of("3/profile", "3/active")));
    }

    @Test
    public void versionAndDefaultProfileAreFixed() {
        // dolby_version has no numeric prefix and reads 8, while the default profile is fixed at
        // 0.
        assertEquals("8", read("dolby_version", "dolby_version"));
        assertEquals("0", read("3/default_profile", "dolby_profile"));
    }

    @Test
    public void monoSpeakerFollowsTheEngine() {
        // Reported as the text stereo or mono rather than as a number.
        assertEquals("stereo", read("3/is_mono_speaker", "dolby_is_mono_speaker"));
        ShadowDolbyEngine.setMonoSpeaker(true);
        assertEquals("mono", read("3/is_mono_speaker", "dolby_is_mono_speaker"));
    }

    @Test
    public void supportedProfilesOnAFreshProviderListTheTuningsProfiles() {
        // Column 0 holds the profile index and column 1 its name; indexes 5, 6 and 7 are absent.
        Map<Integer, String> profiles = new HashMap<>();
        try (Cursor cursor = query("3/supported_profiles")) {
            while (cursor.moveToNext()) {
                profiles.put(cursor.getInt(0), cursor.getString(1));
            }
        }
        assertEquals(Map.of(0, "Dynamic", 1, "Movie", 2, "Music", 3, "Custom", 4, "SpatialAudio",
                8, "Game", 9, "Voice"), profiles);
    }

    @Test
    public void eqGainsChangeOnlyTheirProfileAndResetToZero() {
        // Written in the same Arrays.toString format that the read returns, so the strings compare
        // directly.
        String gains = "[1, 2, 3, 4, 5, 6, 7, 8, 9, 10, -1, -2, -3, -4, -5, -6, -7, -8, -9, -10]";
        // Writing profile 2 also notifies is_modified for it, and profile 0 keeps zero gains.
        assertEquals(1, write("3/profile/eq_gain/2", "eq_gains", gains));
        assertEquals(gains, read("3/profile/eq_gain/2", "eq_gains"));
        assertEquals(ZERO_GAINS, read("3/profile/eq_gain/0", "eq_gains"));
        assertTrue(notified().containsAll(List.of("3/profile/eq_gain/2", "3/profile/is_modified/2")));

        // A list of two gains instead of twenty is refused, with or without a space, and the
        // stored gains stay unchanged.
        assertEquals(0, write("3/profile/eq_gain/2", "eq_gains", "[1,2]"));
        assertEquals(0, write("3/profile/eq_gain/2", "eq_gains", "[1, 2]"));
        assertEquals(gains, read("3/profile/eq_gain/2", "eq_gains"));

        // reset_eq_gain sets only the gains of profile 2 back to twenty zeros.
        assertEquals(1, write("3/profile/reset_eq_gain/2"));
        assertEquals(ZERO_GAINS, read("3/profile/eq_gain/2", "eq_gains"));
    }

    /** Switches the setting of profile 2 away from profile 0's value and back. */
    private void assertSwitchChangesOnlyProfile2(String setting, String column) {
        // Profile 0 is the reference: profile 2 is flipped to the other of 0 and 1 and back, and
        // profile 0 must still hold its first value.
        String initial = read("3/profile/" + setting + "/0", column);
        String other = initial.equals("1") ? "0" : "1";
        for (String value : new String[] {other, initial}) {
            assertEquals(1, write("3/profile/" + setting + "/2", column, value));
            assertEquals(value, read("3/profile/" + setting + "/2", column));
        }
        assertEquals(initial, read("3/profile/" + setting + "/0", column));
        assertTrue(notified().contains("3/profile/" + setting + "/2"));
    }

    @Test
    public void volumeLevelerChangesItsProfile() {
        assertSwitchChangesOnlyProfile2("vl", "volume_leveler");
    }

    @Test
    public void speakerVirtualizerChangesItsProfile() {
        assertSwitchChangesOnlyProfile2("speaker_sv", "surround_virtualizer");
    }

    @Test
    public void headphoneVirtualizerChangesItsProfile() {
        // Speaker and headphone virtualizers are separate paths that share the column
        // surround_virtualizer.
        assertSwitchChangesOnlyProfile2("headphone_sv", "surround_virtualizer");
    }

    @Test
    public void dialogEnhancerChangesItsProfileAndSetsItsAmount() {
        assertSwitchChangesOnlyProfile2("de", "dialog_enhancer");
        // Enabling the dialog enhancer sets its amount to 15, and disabling it sets the amount to
        // 0.
        assertEquals(1, write("3/profile/de/2", "dialog_enhancer", "1"));
        assertEquals("15", read("3/profile/de/2", "dialog_enhancer_amount"));
        assertEquals(1, write("3/profile/de/2", "dialog_enhancer", "0"));
        assertEquals("0", read("3/profile/de/2", "dialog_enhancer_amount"));
    }

    @Test
    public void ieqPresetTakesOnlyPresetsZeroToThree() {
        // Preset 3 is accepted and 5 refused, leaving 3; profile 0 keeps preset 0.
        assertEquals(1, write("3/profile/ieq/1", "ieq_preset", "3"));
        assertEquals("3", read("3/profile/ieq/1", "ieq_preset"));
        assertEquals(0, write("3/profile/ieq/1", "ieq_preset", "5"));
        assertEquals("3", read("3/profile/ieq/1", "ieq_preset"));
        assertEquals("0", read("3/profile/ieq/0", "ieq_preset"));
        assertTrue(notified().contains("3/profile/ieq/1"));
    }

    @Test
    public void resetBringsAModifiedProfileBackToItsDefaults() {
        // Any per-profile write marks the profile modified. Reset clears that flag and the
        // settings, then notifies every per-profile URI of profile 3.
        assertEquals("0", read("3/profile/is_modified/3", "is_modified"));
        assertEquals(1, write("3/profile/vl/3", "volume_leveler", "1"));
        assertEquals(1, write("3/profile/ieq/3", "ieq_preset", "2"));
        assertEquals("1", read("3/profile/is_modified/3", "is_modified"));
        assertTrue(notified().contains("3/profile/is_modified/3"));

        assertEquals(1, write("3/profile/reset/3"));
        assertEquals("0", read("3/profile/is_modified/3", "is_modified"));
        assertEquals("0", read("3/profile/vl/3", "volume_leveler"));
        assertEquals("0", read("3/profile/ieq/3", "ieq_preset"));
        assertTrue(notified().containsAll(List.of("3/profile/reset/3", "3/profile/eq_gain/3",
                "3/profile/vl/3", "3/profile/speaker_sv/3", "3/profile/headphone_sv/3",
                "3/profile/de/3", "3/profile/ieq/3")));
    }

    @Test
    public void headtrackingFollowsWrites() {
        // Head tracking lives under prefix 7 in the column enabled, and it starts off.
        assertEquals("0", read("7/ht_enabled", "enabled"));
        assertEquals(1, write("7/ht_enabled/1"));
        assertEquals("1", read("7/ht_enabled", "enabled"));
        assertEquals(1, write("7/ht_enabled/0"));
        assertEquals("0", read("7/ht_enabled", "enabled"));
        assertTrue(notified().contains("7/ht_enabled"));
    }

    @Test
    public void headtrackingIsSupportedWithAnImmersiveLevel() {
        // Reports 0 by default and 1 once the spatializer's immersive level is multichannel.
        assertEquals("0", read("7/ht_supported", "supported"));
        ShadowDeviceSpatializer.setImmersiveAudioLevel(Spatializer.SPATIALIZER_IMMERSIVE_LEVEL_MULTICHANNEL);
        assertEquals("1", read("7/ht_supported", "supported"));
    }

    @Test
    public void rotationReachesTheEngine() {
        // Each rotation written through the provider is read back by a new instance as one int of
        // that engine parameter.
        for (int rotation : new int[] {90, 270}) {
            write("8/rotation/" + rotation);
            DolbyAudioEffect effect = new DolbyAudioEffect(0, 0);
            int[] value = new int[1];
            assertEquals(1, effect.getParameter(new int[] {234881024}, value));
            effect.release();
            assertEquals(rotation, value[0]);
        }
    }

    @Test
    public void restartKeepsTheEnginesSettings() {
        // After restart_dolby, profile 3's volume leveler is still on and further writes are still
        // accepted.
        assertEquals(1, write("3/profile/vl/3", "volume_leveler", "1"));
        assertEquals(1, write("8/restart_dolby"));
        assertEquals("1", read("3/profile/vl/3", "volume_leveler"));
        assertEquals(1, write("3/profile/2"));
    }

    @Test
    public void restoreGivesEachProfileBackItsStoredSettings() {
        // IEQ presets are kept per port: 2 is written while the speaker is active, and 3 after
        // switching to wired headphones. Then profile 8's speaker virtualizer is turned off,
        // profile 2 is selected, and everything is stored for user 7.
        assertEquals(1, write("3/profile/ieq/1", "ieq_preset", "2"));
        DolbyAudioEffectHelper.setActiveOutputDevice(context, AudioDeviceInfo.TYPE_WIRED_HEADPHONES);
        assertEquals(1, write("3/profile/ieq/1", "ieq_preset", "3"));
        assertEquals(1, write("3/profile/speaker_sv/8", "surround_virtualizer", "0"));
        assertEquals(1, write("3/profile/2"));
        assertEquals(1, write("8/store_user_settings/7"));

        // Resets and a profile change overwrite what was stored, so the restore must bring it all
        // back.
        assertEquals(1, write("3/profile/reset/1"));
        assertEquals(1, write("3/profile/reset/8"));
        assertEquals(1, write("3/profile/0"));
        assertEquals(1, write("8/restore_user_settings/7"));

        assertEquals("3", read("3/profile/ieq/1", "ieq_preset"));
        // Switching back to the speaker reads that port's preset, showing both port values were
        // restored.
        DolbyAudioEffectHelper.setActiveOutputDevice(context, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
        assertEquals("2", read("3/profile/ieq/1", "ieq_preset"));
        assertEquals("0", read("3/profile/speaker_sv/8", "surround_virtualizer"));
        assertEquals("2", read("3/profile", "dolby_profile"));
    }

    @Test
    public void initUserSettingsAppliesAndStoresTheDefaultProfile() {
        assertEquals(1, write("3/profile/2"));
        // Initialising user 11 puts the engine back on default profile 0 and stores 0 as dsProfile
        // in that user's file.
        assertEquals(1, write("8/init_user_settings/11"));
        assertEquals("0", read("3/profile", "dolby_profile"));
        assertEquals(0, context.getSharedPreferences("dap_settings_11", Context.MODE_PRIVATE)
                .getInt("dsProfile", -1));
    }

    @Test
    public void unknownPathsAndUnsupportedOperationsAreRefused() {
        // For an unknown path, query returns null, while update, getType, insert and delete throw
        // IllegalStateException.
        assertNull(query("3/unknown"));
        Uri unknown = Uri.parse(BASE + "3/unknown");
        assertThrows(IllegalStateException.class, () -> write("3/unknown"));
        assertThrows(IllegalStateException.class, () -> resolver.getType(unknown));
        assertThrows(IllegalStateException.class, () -> resolver.insert(unknown, new ContentValues()));
        assertThrows(IllegalStateException.class, () -> resolver.delete(unknown, null, null));
    }

    @Test
    public void twsModeActiveFollowsTheBudsApp() {
        // tws_active reads 1 while the installed buds app reports itself connected, and 0 once it
        // does not.
        BudsApp.install(context, true);
        assertEquals("1", read("8/tws_mode_active", "tws_active"));
        BudsApp.setConnected(context, false);
        assertEquals("0", read("8/tws_mode_active", "tws_active"));
    }

    @Test
    public void defaultGeqPresetsAreTheDevicesPresetsSerialized() throws Exception {
        // Copied under /vendor/etc/dolby, where tearDown removes it.
        TestDevice.putVendorFile("dax-default.xml", Paths.get("stubs/dax-default.xml"));
        try (Cursor cursor = query("5/default_geq_presets")) {
            // Each row holds one GeqPresetDefinition as a Java-serialized blob in column 0; the
            // second row is checked.
            assertEquals(2, cursor.getCount());
            cursor.moveToPosition(1);
            GeqPresetDefinition preset;
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(0)))) {
                preset = (GeqPresetDefinition) in.readObject();
            }
            assertEquals("Bass", preset.getName());
            assertEquals(Integer.valueOf(1), preset.getId());
            assertEquals(Integer.valueOf(10), preset.getMaxGain());
            assertEquals(Integer.valueOf(-8), preset.getMinGain());
            // Twenty gains in band order, matching the engine's band count.
            assertEquals(List.of(6, 5, 4, 3, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1),
                    preset.getGains());
        }
    }
}
