package com.zalsalin.stubs;

import static com.zalsalin.daxservice.DolbyAudioEffect.*;

import android.media.audiofx.AudioEffect;
import android.os.Parcel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the device's Dolby audio engine, a device part that is not rebuilt here. It is a
 * Robolectric shadow of AudioEffect's native layer (setup, release, control and parameters),
 * registered with shadows= in robolectric.properties. As on a device, one engine serves every
 * effect instance, and control goes to the newest live instance among those of the highest
 * priority; only that instance may set parameters. It holds a small tuning of its own; a value
 * that is set is read back, and each profile's settings compare against the tuning's defaults.
 */
@Implements(AudioEffect.class)
public class ShadowDolbyEngine {
    /** Profiles of the tuning, by index, and the profile id of each. */
    private static final String[] PROFILE_NAMES =
            {"Dynamic", "Movie", "Music", "Custom", "SpatialAudio", "Game", "Voice"};
    private static final int[] PROFILE_IDS = {0, 1, 2, 3, 4, 8, 9};
    /** Tuning devices of each output port: internal speaker, headphone, bluetooth, usb. */
    private static final String[][] TUNING_DEVICES = {
            {"default_internal_speaker", "music_internal_speaker", "music_internal_speaker_270",
                    "movie_internal_speaker", "movie_internal_speaker_270", "game_internal_speaker",
                    "game_internal_speaker_270", "default_internal_speaker_270",
                    "spatialaudio_internal_speaker", "spatialaudio_internal_speaker_270"},
            {"default_headphone", "spatialaudio_headphone"},
            {"default_bluetooth", "spatialaudio_bluetooth"},
            {"default_usb"}};
    private static final int PARAM_ROTATION = 234881024;
    private static final int GEQ_BANDS = 20;

    private static final List<ShadowDolbyEngine> liveInstances = new ArrayList<>();
    /** Values set, by key (the parameter id, then profile and port where the setting has them). */
    private static final Map<List<Integer>, byte[]> values = new HashMap<>();
    private static boolean monoSpeaker;
    private static int lastId;

    private int priority;

    /** Lets a run say whether the device's speaker is mono. */
    public static void setMonoSpeaker(boolean mono) {
        monoSpeaker = mono;
    }

    /** A fresh engine; tests call it, as Robolectric resets only the shadows it provides itself. */
    public static void reset() {
        liveInstances.clear();
        values.clear();
        monoSpeaker = false;
    }

    @Implementation
    protected int native_setup(Object weakSelf, String type, String uuid, int priority,
            int audioSession, int deviceType, String deviceAddress, int[] id, Object[] desc,
            Parcel attributionSource, boolean probe) {
        this.priority = priority;
        liveInstances.add(this);
        id[0] = ++lastId;
        return AudioEffect.SUCCESS;
    }

    @Implementation
    protected void native_release() {
        liveInstances.remove(this);
    }

    @Implementation
    protected boolean native_hasControl() {
        ShadowDolbyEngine controller = null;
        for (ShadowDolbyEngine instance : liveInstances) {
            if (controller == null || instance.priority >= controller.priority) {
                controller = instance;
            }
        }
        return controller == this;
    }

    @Implementation
    protected int native_getParameter(int paramSize, byte[] param, int valueSize, byte[] value) {
        List<Integer> key = toInts(param, paramSize);
        byte[] answer = values.containsKey(key) ? values.get(key) : computed(key);
        if (answer == null || answer.length > valueSize) {
            return AudioEffect.ERROR_BAD_VALUE;
        }
        System.arraycopy(answer, 0, value, 0, answer.length);
        return answer.length;
    }

    @Implementation
    protected int native_setParameter(int paramSize, byte[] param, int valueSize, byte[] value) {
        if (!native_hasControl()) {
            return AudioEffect.ERROR_INVALID_OPERATION;
        }
        List<Integer> key = toInts(param, paramSize);
        byte[] newValue = Arrays.copyOf(value, valueSize);
        switch (key.get(0)) {
            case PARAM_PROFILE:
                if (indexOfProfile(AudioEffect.byteArrayToInt(newValue)) < 0) {
                    return AudioEffect.ERROR_BAD_VALUE;
                }
                break;
            case PARAM_RESET_PROFILE:
                if (key.size() != 2 || indexOfProfile(key.get(1)) < 0) {
                    return AudioEffect.ERROR_BAD_VALUE;
                }
                values.keySet().removeIf(k -> isSettingOf(k, key.get(1)));
                return AudioEffect.SUCCESS;
            case PARAM_SELECTED_TUNING_DEVICE:
                if (key.size() != 2 || !validPort(key.get(1)) || !Arrays.asList(
                        TUNING_DEVICES[key.get(1)]).contains(new String(newValue, StandardCharsets.UTF_8))) {
                    return AudioEffect.ERROR_BAD_VALUE;
                }
                values.put(key, newValue);
                return AudioEffect.SUCCESS;
        }
        byte[] current = defaultValue(key);
        if (current == null || current.length != newValue.length) {
            return AudioEffect.ERROR_BAD_VALUE;
        }
        values.put(key, newValue);
        return AudioEffect.SUCCESS;
    }

    /** Answers of parameters that are read only, then the defaults of the settable ones. */
    private static byte[] computed(List<Integer> key) {
        int id = key.get(0);
        switch (id) {
            case PARAM_NUM_PROFILES:
                return AudioEffect.intToByteArray(PROFILE_NAMES.length);
            case PARAM_PROFILE_NAME:
                return key.size() == 2 && key.get(1) >= 0 && key.get(1) < PROFILE_NAMES.length
                        ? PROFILE_NAMES[key.get(1)].getBytes(StandardCharsets.UTF_8) : null;
            case PARAM_MONO_SPEAKER:
                return AudioEffect.intToByteArray(monoSpeaker ? 1 : 0);
            case PARAM_TUNING_DEVICES:
                return key.size() == 2 && validPort(key.get(1))
                        ? String.join(",", TUNING_DEVICES[key.get(1)]).getBytes(StandardCharsets.UTF_8) : null;
            case PARAM_SELECTED_TUNING_DEVICE:
                return key.size() == 2 && validPort(key.get(1))
                        ? TUNING_DEVICES[key.get(1)][0].getBytes(StandardCharsets.UTF_8) : null;
            case PARAM_PROFILE_MODIFIED:
                if (key.size() != 2 || indexOfProfile(key.get(1)) < 0) {
                    return null;
                }
                boolean modified = false;
                for (Map.Entry<List<Integer>, byte[]> entry : values.entrySet()) {
                    List<Integer> k = entry.getKey();
                    modified |= isSettingOf(k, key.get(1)) && !Arrays.equals(entry.getValue(), defaultValue(k));
                }
                return AudioEffect.intToByteArray(modified ? 1 : 0);
            default:
                return defaultValue(key);
        }
    }

    /** The tuning's value of a settable parameter, or null where the key names none. */
    private static byte[] defaultValue(List<Integer> key) {
        int id = key.get(0);
        if (isProfileSetting(id)) {
            int keySize = id == PARAM_IEQ_PRESET ? 3 : 2;
            if (key.size() != keySize || indexOfProfile(key.get(1)) < 0
                    || (keySize == 3 && !validPort(key.get(2)))) {
                return null;
            }
        } else if (key.size() != 1) {
            return null;
        }
        switch (id) {
            case PARAM_DS_ON:
            case PARAM_SPEAKER_VIRTUALIZER:
            case PARAM_HEADPHONE_VIRTUALIZER:
                return AudioEffect.intToByteArray(1);
            case PARAM_PROFILE:
            case PARAM_HEAD_TRACKING_MODE:
            case PARAM_ROTATION:
            case PARAM_VOLUME_LEVELER:
            case PARAM_DIALOG_ENHANCER:
            case PARAM_DIALOG_ENHANCER_AMOUNT:
            case PARAM_IEQ_PRESET:
                return AudioEffect.intToByteArray(0);
            case PARAM_GEQ_BAND_GAINS:
                return new byte[GEQ_BANDS * 4];
            default:
                return null;
        }
    }

    private static boolean isProfileSetting(int id) {
        switch (id) {
            case PARAM_GEQ_BAND_GAINS:
            case PARAM_VOLUME_LEVELER:
            case PARAM_SPEAKER_VIRTUALIZER:
            case PARAM_HEADPHONE_VIRTUALIZER:
            case PARAM_DIALOG_ENHANCER:
            case PARAM_DIALOG_ENHANCER_AMOUNT:
            case PARAM_IEQ_PRESET:
                return true;
            default:
                return false;
        }
    }

    /** Whether the key names a setting of the given profile. */
    private static boolean isSettingOf(List<Integer> key, int profileId) {
        return key.size() > 1 && isProfileSetting(key.get(0)) && key.get(1) == profileId;
    }

    private static int indexOfProfile(int profileId) {
        for (int i = 0; i < PROFILE_IDS.length; i++) {
            if (PROFILE_IDS[i] == profileId) {
                return i;
            }
        }
        return -1;
    }

    private static boolean validPort(int port) {
        return port >= 0 && port < TUNING_DEVICES.length;
    }

    private static List<Integer> toInts(byte[] bytes, int size) {
        List<Integer> ints = new ArrayList<>();
        for (int offset = 0; offset + 4 <= size; offset += 4) {
            ints.add(AudioEffect.byteArrayToInt(bytes, offset));
        }
        return ints;
    }
}
