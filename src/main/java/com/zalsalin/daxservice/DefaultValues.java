/*
 * Reads the device's default Dolby settings from the app's resources. Each getter looks its value
 * up again on every call through the Resources object captured at construction. Nothing is cached
 * and nothing is validated here: array lengths and value ranges are whatever the resource files
 * hold.
 */
package com.zalsalin.daxservice;

import android.content.Context;
import android.content.res.Resources;

/**
 * The device's default Dolby settings, as res/values/defaults.xml gives them.
 */
public class DefaultValues {
    /**
     * Taken from the context once and kept for this object's lifetime; every getter reads through
     * it.
     */
    private final Resources mResources;

    public DefaultValues(Context context) {
        mResources = context.getResources();
    }

    public int getDefaultDsProfile() {
        return mResources.getInteger(R.integer.default_ds_profile);
    }

    public boolean getDefaultDsState() {
        return mResources.getBoolean(R.bool.default_ds_state);
    }

    /**
     * The result has the length of the resource array. The helper test expects twenty zero gains
     * when the settings fall back to the device's defaults.
     */
    public int[] getDefaultGeqGains() {
        return mResources.getIntArray(R.array.default_geq_gains);
    }

    public int getDefaultIeqPresetSpeaker() {
        return mResources.getInteger(R.integer.default_ieq_preset_speaker);
    }

    /**
     * A separate preset from the speaker one, because IEQ presets are kept per output port.
     */
    public int getDefaultIeqPresetHeadphone() {
        return mResources.getInteger(R.integer.default_ieq_preset_headphone);
    }

    public boolean getDefaultDEEnabled() {
        return mResources.getBoolean(R.bool.default_de_enabled);
    }

    public int getDefaultDEAmount() {
        return mResources.getInteger(R.integer.default_de_amount);
    }

    public boolean getDefaultSpeakerVirtualizerEnabled() {
        return mResources.getBoolean(R.bool.default_speaker_virtualizer_enabled);
    }

    public boolean getDefaultVolumeLevelerEnabled() {
        return mResources.getBoolean(R.bool.default_volume_leveler_enabled);
    }
}
