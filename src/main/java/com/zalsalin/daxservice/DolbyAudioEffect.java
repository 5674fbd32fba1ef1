package com.zalsalin.daxservice;

import android.media.audiofx.AudioEffect;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * The app's handle on the Dolby audio effect. Every setting is a parameter of the effect: the key
 * is the parameter id, followed by the profile and the output port where the setting has them;
 * values are ints in the byte order of AudioEffect's own conversions, or UTF-8 text.
 */
public class DolbyAudioEffect extends AudioEffect {
    /** Type of the Dolby audio effect. */
    public static final UUID EFFECT_TYPE_DOLBY = UUID.fromString("bae43d14-be9a-4c7f-917f-11a6e7a81afb");

    // Dolby parameter ids
    public static final int PARAM_DS_ON = 16777216;
    public static final int PARAM_PROFILE = 33554432;
    public static final int PARAM_NUM_PROFILES = 50331648;
    public static final int PARAM_PROFILE_NAME = 67108864;
    public static final int PARAM_MONO_SPEAKER = 83886080;
    public static final int PARAM_HEAD_TRACKING_MODE = 100663296;
    public static final int PARAM_GEQ_BAND_GAINS = 117440512;
    public static final int PARAM_VOLUME_LEVELER = 134217728;
    public static final int PARAM_SPEAKER_VIRTUALIZER = 150994944;
    public static final int PARAM_HEADPHONE_VIRTUALIZER = 167772160;
    public static final int PARAM_DIALOG_ENHANCER = 184549376;
    public static final int PARAM_DIALOG_ENHANCER_AMOUNT = 201326592;
    public static final int PARAM_IEQ_PRESET = 218103808;
    public static final int PARAM_PROFILE_MODIFIED = 251658240;
    public static final int PARAM_RESET_PROFILE = 268435456;
    public static final int PARAM_TUNING_DEVICES = 285212672;
    public static final int PARAM_SELECTED_TUNING_DEVICE = 301989888;

    /** Number of graphic equalizer bands. */
    private static final int GEQ_BAND_COUNT = 20;
    /** Room for the longest text that the engine answers. */
    private static final int MAX_TEXT_BYTES = 1024;
    /** Separates the names of the tuning devices list. */
    private static final String TUNING_DEVICES_SEPARATOR = ",";

    /**
     * @param priority control priority; the highest priority instance controls the engine.
     * @param audioSession audio session to attach to, 0 for the global output mix.
     */
    public DolbyAudioEffect(int priority, int audioSession) {
        super(EFFECT_TYPE_DOLBY, EFFECT_TYPE_NULL, priority, audioSession);
    }

    /**
     * @return false once the instance has been released.
     */
    public boolean isInitialized() {
        try {
            getId();
            return true;
        } catch (IllegalStateException e) {
            return false;
        }
    }

    public boolean getDsOn() {
        return getBoolean(PARAM_DS_ON);
    }

    public void setDsOn(boolean on) {
        setBoolean(on, PARAM_DS_ON);
    }

    public int getProfile() {
        return getInt(PARAM_PROFILE);
    }

    public void setProfile(int profile) {
        setInt(profile, PARAM_PROFILE);
    }

    public int getNumOfProfiles() {
        return getInt(PARAM_NUM_PROFILES);
    }

    /**
     * @param index profile index in the engine's tuning.
     * @throws IllegalArgumentException for an index outside the tuning.
     */
    public String getProfileName(int index) throws UnsupportedEncodingException {
        return new String(getParam(MAX_TEXT_BYTES, PARAM_PROFILE_NAME, index), "UTF-8");
    }

    public boolean isMonoSpeaker() {
        return getBoolean(PARAM_MONO_SPEAKER);
    }

    public int getHeadTrackingMode() {
        return getInt(PARAM_HEAD_TRACKING_MODE);
    }

    public void setHeadTrackingMode(int mode) {
        setInt(mode, PARAM_HEAD_TRACKING_MODE);
    }

    public int[] getGeqBandGains(int profile) {
        byte[] value = getParam(GEQ_BAND_COUNT * 4, PARAM_GEQ_BAND_GAINS, profile);
        int[] gains = new int[value.length / 4];
        for (int i = 0; i < gains.length; i++) {
            gains[i] = byteArrayToInt(value, i * 4);
        }
        return gains;
    }

    public void setGeqBandGains(int profile, int[] gains) {
        setParam(toBytes(gains), PARAM_GEQ_BAND_GAINS, profile);
    }

    public boolean getVolumeLevelerEnabled(int profile) {
        return getBoolean(PARAM_VOLUME_LEVELER, profile);
    }

    public void setVolumeLevelerEnabled(int profile, boolean enable) {
        setBoolean(enable, PARAM_VOLUME_LEVELER, profile);
    }

    public boolean getSpeakerVirtualizerEnabled(int profile) {
        return getBoolean(PARAM_SPEAKER_VIRTUALIZER, profile);
    }

    public void setSpeakerVirtualizerEnabled(int profile, boolean enable) {
        setBoolean(enable, PARAM_SPEAKER_VIRTUALIZER, profile);
    }

    public boolean getHeadphoneVirtualizerEnabled(int profile) {
        return getBoolean(PARAM_HEADPHONE_VIRTUALIZER, profile);
    }

    public void setHeadphoneVirtualizerEnabled(int profile, boolean enable) {
        setBoolean(enable, PARAM_HEADPHONE_VIRTUALIZER, profile);
    }

    public boolean getDialogEnhancerEnabled(int profile) {
        return getBoolean(PARAM_DIALOG_ENHANCER, profile);
    }

    public void setDialogEnhancerEnabled(int profile, boolean enable) {
        setBoolean(enable, PARAM_DIALOG_ENHANCER, profile);
    }

    public int getDialogEnhancerAmount(int profile) {
        return getInt(PARAM_DIALOG_ENHANCER_AMOUNT, profile);
    }

    public void setDialogEnhancerAmount(int profile, int amount) {
        setInt(amount, PARAM_DIALOG_ENHANCER_AMOUNT, profile);
    }

    public int getIeqPreset(int profile, int port) {
        return getInt(PARAM_IEQ_PRESET, profile, port);
    }

    public void setIeqPreset(int profile, int preset, int port) {
        setInt(preset, PARAM_IEQ_PRESET, profile, port);
    }

    public boolean isProfileSpecificSettingsModified(int profile) {
        return getBoolean(PARAM_PROFILE_MODIFIED, profile);
    }

    public void resetProfileSpecificSettings(int profile) {
        setInt(1, PARAM_RESET_PROFILE, profile);
    }

    /**
     * @return names of the tuning devices that the engine's tuning holds for the port.
     */
    public String[] getTuningDevicesList(int port) {
        return getText(PARAM_TUNING_DEVICES, port).split(TUNING_DEVICES_SEPARATOR);
    }

    public String getSelectedTuningDevice(int port) {
        return getText(PARAM_SELECTED_TUNING_DEVICE, port);
    }

    public void setSelectedTuningDevice(int port, String name) {
        setParam(name.getBytes(StandardCharsets.UTF_8), PARAM_SELECTED_TUNING_DEVICE, port);
    }

    public void setRotationParam(int param, int value) {
        setInt(value, param);
    }

    private byte[] getParam(int capacity, int... key) {
        byte[] value = new byte[capacity];
        int length = getParameter(toBytes(key), value);
        checkStatus(length);
        return Arrays.copyOf(value, length);
    }

    private int getInt(int... key) {
        return byteArrayToInt(getParam(4, key));
    }

    private boolean getBoolean(int... key) {
        return getInt(key) != 0;
    }

    private String getText(int... key) {
        return new String(getParam(MAX_TEXT_BYTES, key), StandardCharsets.UTF_8);
    }

    private void setParam(byte[] value, int... key) {
        checkStatus(setParameter(toBytes(key), value));
    }

    private void setInt(int value, int... key) {
        setParam(intToByteArray(value), key);
    }

    private void setBoolean(boolean value, int... key) {
        setInt(value ? 1 : 0, key);
    }

    private static byte[] toBytes(int... values) {
        byte[][] parts = new byte[values.length][];
        for (int i = 0; i < values.length; i++) {
            parts[i] = intToByteArray(values[i]);
        }
        return concatArrays(parts);
    }
}
