/*
 * Exposes the audio profile IDs from the provider contract, their count, and the kinds of setting
 * each profile can hold.
 */
package com.zalsalin.daxservice;

import com.zalsalin.dax.dolbyprovider.v7.DolbyProviderContract$DolbyState;

public class DsCommon {
    public static final int[] SUPPORTED_PROFILE_IDS = DolbyProviderContract$DolbyState.AudioProfiles.VALUES;
    /**
     * Computed once at class load from the shared array's length.
     */
    public static final int PROFILE_NUM = SUPPORTED_PROFILE_IDS.length;

    public static enum SupportedProfileSettingsType {
        INTELLIGENT_EQUALIZER_PRESET, INTELLIGENT_EQUALIZER_PRESET_HEADPHONE, VOLUME_LEVELER_ENABLED, DIALOG_ENHANCER_ENABLED, DIALOG_ENHANCER_AMOUNT, SPEAKER_VIRTUALIZER_ENABLED, HEADPHONE_VIRTUALIZER_ENABLED, GRAPHIC_EQUALIZER_BAND_GAINS
    }
}
