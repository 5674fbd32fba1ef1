/*
 * Robolectric tests of DolbyAudioEffectHelper's static operations, which keep per-user settings in
 * SharedPreferences files named dap_settings_<userId>. They cover the active output device,
 * default and per-profile settings, removing a user's file, and choosing and selecting tuning
 * devices from port, profile and orientation. Each test starts from a reset engine and provider
 * cache, with user 0 active and a new effect instance on the global mix that is released
 * afterwards. The last test reaches the helper through the provider's content URI to observe its
 * loading flag.
 */
package com.zalsalin.daxservice.dolbyprovider;

import static com.zalsalin.daxservice.dolbyprovider.DolbyAudioEffectHelper.getSuggestTuningDevice;
import static org.junit.Assert.*;

import android.app.QueuedWork;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.net.Uri;

import com.zalsalin.daxservice.DolbyAudioEffect;
import com.zalsalin.daxservice.DsTuning;
import com.zalsalin.daxservice.TestDevice;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DolbyAudioEffectHelperTest {
    /**
     * Port indexes are DsTuning ordinals, used to read the tuning device selected on each port.
     */
    private static final int SPEAKER = DsTuning.internal_speaker.toInt();
    private static final int HEADPHONE = DsTuning.headphone.toInt();
    private final Context context = RuntimeEnvironment.getApplication();
    private DolbyAudioEffect dax;

    @Before
    public void setUp() throws ReflectiveOperationException {
        // Clears engine and spatializer state and the provider's static caches so nothing carries
        // over between tests.
        TestDevice.reset();
        // The active user is static state in the helper, so it is set back to 0 for every test.
        DolbyAudioEffectHelper.setActiveUserId(0);
        dax = new DolbyAudioEffect(0, 0);
    }

    @After
    public void tearDown() {
        dax.release();
    }

    /**
     * Opens the same per-user file that the helper writes, so its stored keys can be inspected.
     */
    private SharedPreferences settings(int userId) {
        return context.getSharedPreferences("dap_settings_" + userId, Context.MODE_PRIVATE);
    }

    @Test
    public void activeOutputDeviceIsStoredForTheActiveUser() {
        // User 5 has nothing stored, so the getter falls back to the built-in speaker. The write
        // lands under active_device_type in user 5's file only, and user 6 sees the default again.
        DolbyAudioEffectHelper.setActiveUserId(5);
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, DolbyAudioEffectHelper.getActiveOutputDevice(context));
        DolbyAudioEffectHelper.setActiveOutputDevice(context, AudioDeviceInfo.TYPE_WIRED_HEADPHONES);
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, DolbyAudioEffectHelper.getActiveOutputDevice(context));
        assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, settings(5).getInt("active_device_type", -1));
        DolbyAudioEffectHelper.setActiveUserId(6);
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, DolbyAudioEffectHelper.getActiveOutputDevice(context));
    }

    @Test
    public void defaultSettingsHoldTheStateAndEachProfileButSpatialAudio() {
        // Engine state set before initialising: Dolby off, and the volume leveler on for profile
        // 9, which the stored keys name Voice.
        dax.setDsOn(false);
        dax.setVolumeLevelerEnabled(9, true);
        DolbyAudioEffectHelper.initDefaultDaxSettings(context, dax, 3);
        SharedPreferences settings = settings(3);
        assertFalse(settings.getBoolean("dsState", true));
        assertTrue(settings.getBoolean("VolumeLevelerEnabledVoice", false));
        // Profiles 0, 1, 2, 3, 8 and 9 get GEQ keys by name, while profile 4, SpatialAudio, gets
        // none.
        for (String profile : new String[] {"Dynamic", "Movie", "Music", "Custom", "Game", "Voice"}) {
            assertTrue(profile, settings.contains("GeqGainsFor" + profile));
        }
        assertFalse(settings.contains("GeqGainsForSpatialAudio"));

        // with no usable instance, the state and gains come from the device's defaults
        DolbyAudioEffectHelper.initDefaultDaxSettings(context, null, 7);
        // Without an instance, dsState comes out true and the gains are twenty zeros written
        // without spaces.
        assertTrue(settings(7).getBoolean("dsState", false));
        assertEquals("[0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0]", settings(7).getString("GeqGainsForMusic", null));
    }

    @Test
    public void storeForCurrentProfileStoresThatProfileAndTheEnginesProfile() {
        // dsProfile records the engine's profile 2, while the IEQ preset is stored for the profile
        // passed in, 8 (Game). No key is written for Music, profile 2.
        dax.setProfile(2);
        dax.setIeqPreset(8, 3, HEADPHONE);
        assertTrue(DolbyAudioEffectHelper.storeDaxSettingsForCurrentProfile(context, dax, 4, 8));
        SharedPreferences settings = settings(4);
        assertEquals(2, settings.getInt("dsProfile", -1));
        assertEquals(3, settings.getInt("headphoneIeqPresetForGame", -1));
        assertFalse(settings.contains("headphoneIeqPresetForMusic"));

        // Once the instance is released, storing reports false.
        dax.release();
        assertFalse(DolbyAudioEffectHelper.storeDaxSettingsForCurrentProfile(context, dax, 4, 2));
    }

    @Test
    public void removeAllUserSettingsDeletesTheUsersFile() {
        assertTrue(DolbyAudioEffectHelper.storeDaxSettingsForUser(context, dax, 9));
        // Flushes pending SharedPreferences disk writes so the file exists before it is checked.
        QueuedWork.waitToFinish();
        // Preference files sit in shared_prefs beside the files directory, named after the
        // preferences name.
        File file = new File(context.getFilesDir().getParent(), "shared_prefs/dap_settings_9.xml");
        assertTrue(file.exists());
        DolbyAudioEffectHelper.removeAllUserSettings(context, 9);
        assertFalse(file.exists());
    }

    @Test
    public void suggestedTuningDeviceFollowsPortProfileAndOrientation() {
        // The engine's tuning device list must be read before suggestions are asked for.
        DolbyAudioEffectHelper.parseTuningDevicesList(dax);
        // On the speaker, Music in landscape at 270 gives the _270 variant, but at 90 or in
        // portrait the plain name. Game (8) keeps its own name, while Custom (3) and Dynamic (0)
        // use default. Headphone ignores orientation, and USB uses default even for SpatialAudio
        // (4).
        String[][] cases = {
                // port, profile, landscape, rotation, suggested tuning device
                {"0", "2", "false", "0", "music_internal_speaker"},
                {"0", "2", "true", "270", "music_internal_speaker_270"},
                {"0", "2", "true", "90", "music_internal_speaker"},
                {"0", "1", "true", "270", "movie_internal_speaker_270"},
                {"0", "8", "false", "270", "game_internal_speaker"},
                {"0", "4", "false", "0", "spatialaudio_internal_speaker"},
                {"0", "4", "true", "270", "spatialaudio_internal_speaker_270"},
                {"0", "0", "false", "0", "default_internal_speaker"},
                {"0", "3", "true", "270", "default_internal_speaker_270"},
                {"1", "0", "true", "270", "default_headphone"},
                {"1", "4", "false", "0", "spatialaudio_headphone"},
                {"3", "4", "false", "0", "default_usb"},
        };
        for (String[] c : cases) {
            // The joined row is the failure message, so a failing case names itself.
            assertEquals(String.join(" ", c), c[4], getSuggestTuningDevice(Integer.parseInt(c[0]),
                    Integer.parseInt(c[1]), Boolean.parseBoolean(c[2]), Integer.parseInt(c[3])));
        }
    }

    @Test
    public void updateTuningDeviceSelectsTheSuggestionForTheActivePort() {
        DolbyAudioEffectHelper.parseTuningDevicesList(dax);
        // The speaker is the active output by default, so Music in landscape at 270 selects the
        // rotated speaker tuning.
        DolbyAudioEffectHelper.updateTuningDeviceIfNeeded(context, dax, 2, true, 270);
        assertEquals("music_internal_speaker_270", dax.getSelectedTuningDevice(SPEAKER));

        // After switching to a wired headset, only the headphone port takes the SpatialAudio
        // suggestion, and the speaker keeps its earlier selection.
        DolbyAudioEffectHelper.setActiveOutputDevice(context, AudioDeviceInfo.TYPE_WIRED_HEADSET);
        // A separate instance reads the selections, so they are checked as engine state rather
        // than through dax itself.
        DolbyAudioEffect controller = new DolbyAudioEffect(0, 0);
        DolbyAudioEffectHelper.updateTuningDeviceIfNeeded(context, dax, 4, false, 0);
        assertEquals("spatialaudio_headphone", controller.getSelectedTuningDevice(HEADPHONE));
        assertEquals("music_internal_speaker_270", controller.getSelectedTuningDevice(SPEAKER));
        controller.release();
    }

    @Test
    public void isLoadingUserOnlyDuringAUserSettingsOperation() {
        // Records isLoadingUser() at each change that the provider makes while storing user 12's
        // settings.
        List<Boolean> loadingWhileWriting = new ArrayList<>();
        SharedPreferences.OnSharedPreferenceChangeListener listener =
                (preferences, key) -> loadingWhileWriting.add(DolbyProvider.isLoadingUser());
        settings(12).registerOnSharedPreferenceChangeListener(listener);
        // Path prefix 8 with store_user_settings/12 stores the current settings for user 12.
        context.getContentResolver().update(
                Uri.parse("content://com.zalsalin.daxservice.dolbyprovider/8/store_user_settings/12"),
                new ContentValues(), null, null);
        // At least one key must have changed, loading must have been true for each change, and it
        // must be false once the update returns.
        assertFalse(loadingWhileWriting.isEmpty());
        assertFalse(loadingWhileWriting.contains(false));
        assertFalse(DolbyProvider.isLoadingUser());
    }
}
