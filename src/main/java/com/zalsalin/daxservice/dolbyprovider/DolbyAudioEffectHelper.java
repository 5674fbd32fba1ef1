package com.zalsalin.daxservice.dolbyprovider;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.Spatializer;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import com.zalsalin.daxservice.DefaultValues;
import com.zalsalin.daxservice.DolbyAudioEffect;
import com.zalsalin.daxservice.DsCommon;
import com.zalsalin.daxservice.DsTuning;
import com.zalsalin.daxservice.DsTuningMapping;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * DolbyAudioEffectHelper class allows to perform Dolby settings on  DolbyAudioEffect native instance and also provides
 * capabilities to persist and load Dolby settings on user basis. To load/save the settings new user id have to be set first
 * by {@link DolbyAudioEffectHelper#setActiveUserId(int)} method.
 */
public class DolbyAudioEffectHelper {
    private static final String TAG = "DolbyAudioEffectHelper";
    private static final String DAP_SETTINGS_USER_PREFIX = "dap_settings_";
    /**
     * Twenty gains, all 0, used by resetEqualizerGains. The same array object is passed each time,
     * so it must not be modified.
     */
    private static final int[] DEFAULT_EQUALIZER_GAINS = new int[20];

    /**
     * Active user id
     */
    private static int mUserId;

    /**
     * This is the index of the internal speaker in the tuning arrays below.
     */
    private static final int DEFAULT_SPEAKER_PORT = DsTuning.internal_speaker.toInt();

    private static boolean mSpkrDevLand270Supported = false;

    private static boolean mSpkrDevForMusicSupported = false;
    private static String mSpkrDevDefaultForMusic = null;
    private static String mSpkrDevLand270ForMusic = null;

    private static boolean mSpkrDevForMovieSupported = false;
    private static String mSpkrDevDefaultForMovie = null;
    private static String mSpkrDevLand270ForMovie = null;

    private static boolean mSpkrDevForGameSupported = false;
    private static String mSpkrDevDefaultForGame = null;
    private static String mSpkrDevLand270ForGame = null;

    /**
     * Both arrays are indexed by DsTuning.toInt(), so every value must be below
     * DsTuning.values().length.
     */
    private static String[] mSpatialAudioTuningDevicesList = new String[DsTuning.values().length];
    private static String[] mDefaultTuningDevicesList = new String[DsTuning.values().length];
    private static String mSpkrDevLand270ForSpatialAudio = null;

    /**
     * Update step implementation which has to be executed with synchronized DolbyAudioEffect instance.
     */
    public interface DolbyUpdateProcess {

        /**
         * Executed when DolbyAudioEffect instance is ready for operation.
         * @param dAudio - {@link DolbyAudioEffect} instance.
         */
        boolean onDolbyInstanceReady(DolbyAudioEffect dAudio);
    }

    /**
     * Sets active user id.
     */
    public static void setActiveUserId(int userId){
        mUserId = userId;
    }

    /**
     * Checks dolby status(on/off) and current profile.
     * @param dolbyAudio Synchronized instance of {@link DolbyAudioEffect}.
     * @return Pair of boolean and int objects: boolean means Dolby on/off, int means current profile id.
     * Null - if the Dolby instance is not accessible.
     */
    public static Pair<Boolean, Integer> getDolbyStatus(DolbyAudioEffect dolbyAudio){
        // Returns null only when the instance is unusable. A failed read returns (false, -1).
        if(isDolbyAudioEffectInaccessible(dolbyAudio)){
            Log.e(TAG, "getDolbyStatus, Dolby instance is not accessible");
            return null;
        }

        boolean isDsOn = false;
        int profile = -1;
        try {
            isDsOn = dolbyAudio.getDsOn();
            profile = dolbyAudio.getProfile();
            Log.d(TAG, "getDolbyStatus enabled="+isDsOn+" profile="+profile);
        } catch(RuntimeException ex){
            Log.e(TAG, "getDolbyStatus, unable to get Dolby state", ex);
        }

        return new Pair<>(isDsOn, profile);
    }

    public static boolean isSpatializerSupported(Context context) {
        AudioManager audioManager = context.getSystemService(AudioManager.class);
        // An immersive level other than NONE is treated as spatializer support.
        return audioManager.getSpatializer().getImmersiveAudioLevel() != Spatializer.SPATIALIZER_IMMERSIVE_LEVEL_NONE;
    }

    /**
     * Checks if dolby uses mono speaker.
     * @param dolbyAudio Synchronized instance of {@link DolbyAudioEffect}.
     * @return Boolean value: if dolby uses mono speaker "true" will be returned, otherwise - "false".
     * Null - if the Dolby instance is not accessible.
     */
    public static Boolean getDolbyIsMonoSpeaker(DolbyAudioEffect dolbyAudio){
        if(isDolbyAudioEffectInaccessible(dolbyAudio)){
            Log.e(TAG, "getDolbyStatus, Dolby instance is not accessible");
            return null;
        }

        // A failed read returns false, the same as a non-mono speaker.
        boolean isMonoSpeaker = false;
        try {
            isMonoSpeaker = dolbyAudio.isMonoSpeaker();
        } catch(RuntimeException ex){
            Log.e(TAG, "getDolbyStatus, unable to check is Dolby uses mono speaker", ex);
        }
        return isMonoSpeaker;
    }

    /**
     * Enables/Disables Dolby Audio Processing for current user's session.
     * @param dolbyAudioEffect - instance of {@link DolbyAudioEffect} to be used for update process execution.
     * @param enable - "true" to enable Dolby audio effect, "false" to disable.
     * @return "true" - if Dolby Audio effect successfully enabled, "false" fail to execute setDsOn on Dolby instance.
     */
    public static boolean setDolbyEnabled(DolbyAudioEffect dolbyAudioEffect, final boolean enable) {
        boolean result = false;
        if(isDolbyAudioEffectInaccessible(dolbyAudioEffect)){
            Log.e(TAG, "setDolbyEnabled(), Dolby instance is not accessible.");
            return result;
        }

        // This holds the engine's current on state. Equal values return true without waiting for
        // control. This getter is outside the try, so its exceptions reach the caller.
        boolean isDsOn = dolbyAudioEffect.getDsOn();
        if (isDsOn == enable) {
            Log.d(TAG, "setDolbyEnabled(), same value: " + enable);
            return true;
        }
        try {
            if (waitForDolbyControl(dolbyAudioEffect)) {
                dolbyAudioEffect.setDsOn(enable);
                result = true;
            } else {
                Log.w(TAG, "setDolbyEnabled() Dolby is not under control");
            }
        } catch(RuntimeException ex){
            Log.e(TAG, "setDolbyEnabled() unable to update Dolby's state", ex);
        }

        return result;
    }

    /**
     * Changes current dolby profile.
     * @param profileId new profile id.
     * @param dolbyAudioEffect - instance of {@link DolbyAudioEffect} to be used for update process execution.
     * @return true if profile successfully updated;
     */
    public static boolean setDolbyProfile(int profileId, DolbyAudioEffect dolbyAudioEffect){
        boolean result = false;
        if(isDolbyAudioEffectInaccessible(dolbyAudioEffect)){
            Log.e(TAG, "setDolbyProfile(), Dolby instance is not accessible.");
            return result;
        }
        try {
            if(profileId == dolbyAudioEffect.getProfile()){
                Log.d(TAG, "setDolbyProfile() same profile, ignore");
                return true;
            }

            if (waitForDolbyControl(dolbyAudioEffect)) {
                dolbyAudioEffect.setProfile(profileId);
                result = true;
            } else {
                Log.w(TAG, "setDolbyProfile() Dolby is not under control");
            }
        } catch(RuntimeException ex){
            Log.e(TAG, "setDolbyProfile() unable to update Dolby's state", ex);
        }

        return result;
    }

    public static boolean setHeadtrackingEnabled(Context context, DolbyAudioEffect dolbyAudioEffect, final boolean enable) {
        boolean result = false;
        if(isDolbyAudioEffectInaccessible(dolbyAudioEffect)){
            Log.e(TAG, "setHeadtrackingEnabled(), Dolby instance is not accessible.");
            return result;
        }

        // Mode 1 means enabled and 0 disabled. isHeadtrackingEnabled treats any other mode as
        // disabled.
        final int mode = enable ? 1 : 0;
        try {
            if(mode == dolbyAudioEffect.getHeadTrackingMode()){
                Log.d(TAG, "setHeadtrackingEnabled() same HT mode, ignore");
                return true;
            }

            if (waitForDolbyControl(dolbyAudioEffect)) {
                dolbyAudioEffect.setHeadTrackingMode(mode);
                result = true;
            } else {
                Log.w(TAG, "setHeadtrackingEnabled() Dolby is not under control");
            }
        } catch(RuntimeException ex){
            Log.e(TAG, "setHeadtrackingEnabled() unable to update headtracking state", ex);
        }

        return result;
    }

    public static boolean isHeadtrackingEnabled(DolbyAudioEffect dolbyAudioEffect) {
        if(isDolbyAudioEffectInaccessible(dolbyAudioEffect)){
            Log.e(TAG, "isHeadtrackingEnabled(), Dolby instance is not accessible.");
            return false;
        }

        final int mode = dolbyAudioEffect.getHeadTrackingMode();
        return mode == 1;
    }

    /**
     * Returns profile's names which are persisted in currently loaded DAX tuning file.
     * @param dolbyAudioEffect - instance of {@link DolbyAudioEffect} to be used for update process execution.
     * @return map of all profile names as keys and internal profile indexes as values.
     */
    public static HashMap<String, Integer> getProfileNamesAtTuningFile(DolbyAudioEffect dolbyAudioEffect){
        if(isDolbyAudioEffectInaccessible(dolbyAudioEffect)){
            Log.e(TAG, "getProfileNamesAtTuningFile, unable to execute, dolby audio is null");
            return null;
        }

        final HashMap<String, Integer> profileNames = new HashMap<>();
        final int numberOfProfilesInTuningFile = dolbyAudioEffect.getNumOfProfiles();

        Log.d(TAG, "getProfileNamesAtTuningFile, numOfProfiles="+numberOfProfilesInTuningFile);

        for (int i = 0; i < numberOfProfilesInTuningFile; i++) {
            try {
                final String profileName = dolbyAudioEffect.getProfileName(i);
                // A duplicate name keeps the later index. Indexes whose name cannot be read are
                // left out, and zero profiles give an empty map.
                profileNames.put(profileName, i);

                Log.d(TAG, "getProfileNamesAtTuningFile, i="+i+", profileName="+profileName);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "getProfileNamesAtTuningFile," +
                        "unable to get profile name for index=" + i);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "getProfileNamesAtTuningFile," +
                        "unexpected profile name's encoding for index=" + i);
            }
        }
        return profileNames;
    }

    /**
     * Returns current Dolby's state (enabled/disabled).
     * @param dolbyAudioEffect - instance of {@link DolbyAudioEffect} to be used for state check operation.
     * @return true - if dolby audio effect is active, otherwise - false.
     */
    public static boolean getDolbyEnabled(DolbyAudioEffect dolbyAudioEffect) {
        if (isDolbyAudioEffectInaccessible(dolbyAudioEffect)) {
            Log.e(TAG, "getDolbyEnabled, unable to execute, dolby audio is null");
            return false;
        }

        return dolbyAudioEffect.getDsOn();
    }

    /**
     * Dialog Enhancement effect enable/disable setter.
     *
     * @param dolbyAudioEffect - instance of {@link DolbyAudioEffect} to be used for update process execution.
     * @param enable           boolean: true for enable, false for disable.
     */
    public static synchronized boolean setDialogEnhancerEnabled(DolbyAudioEffect dolbyAudioEffect, int profileId, boolean enable) {
        if (isDolbyAudioEffectInaccessible(dolbyAudioEffect)) {
            Log.e(TAG, "setDialogEnhancerEnabled(), Dolby instance has been released");
            return false;
        }

        if(dolbyAudioEffect.getDialogEnhancerEnabled(profileId) == enable){
            Log.d(TAG, "setDialogEnhancerEnabled(), same value: "+enable);
            return true;
        }

        if (waitForDolbyControl(dolbyAudioEffect)) {
            dolbyAudioEffect.setDialogEnhancerEnabled(profileId, enable);
            // Enabling sets the amount to 15 and disabling sets it to 0, replacing any earlier
            // amount.
            dolbyAudioEffect.setDialogEnhancerAmount(profileId, enable? 15 : 0);
        } else {
            Log.e(TAG, "setDialogEnhancerEnabled,Dolby Audio Effect native reference is not under control");
            return false;
        }

        return true;
    }

    /**
     * Check Dialog Enhancer status
     *
     * @param dolbyAudioEffect - instance of {@link DolbyAudioEffect} to be used for the state.
     * @return "true" if Dialog Enhancer was already enabled/turned on;
     * "false" if Dialog Enhancer was already disabled/turned off.
     */
    public static boolean isDialogEnhancerEnabled(DolbyAudioEffect dolbyAudioEffect, int profileId) {
        if (isDolbyAudioEffectInaccessible(dolbyAudioEffect)) {
            Log.e(TAG, "isDialogEnhancerEnabled, DolbyAudioEffects is not accessible");
            return false;
        }
        else
            return dolbyAudioEffect.getDialogEnhancerEnabled(profileId);
    }

    /**
     * Check Dialog Enhancer amount
     *
     * @param dolbyAudioEffect - instance of {@link DolbyAudioEffect} to be used for the state.
     * @return "int" Dax native value.
     */
    public static int getDialogEnhancerAmount(DolbyAudioEffect dolbyAudioEffect, int profileId) {
        if (isDolbyAudioEffectInaccessible(dolbyAudioEffect)) {
            Log.e(TAG, "isDialogEnhancerEnabled, DolbyAudioEffects is not accessible");
            // Returns -1 when inaccessible.
            return -1;
        } else
            return dolbyAudioEffect.getDialogEnhancerAmount(profileId);
    }

    /**
     * HeadphoneVirtualizer enable/disable setter. Turn on/off head virtualizer for target profile.
     *
     * @param dolbyAudioEffect - instance of {@link DolbyAudioEffect} to be used for update process execution.
     * @param enable           true: turn on, false: turn off
     */
    public static synchronized boolean setHeadphoneVirtualizerEnabled(DolbyAudioEffect dolbyAudioEffect, int profileId, boolean enable) {
        if(isDolbyAudioEffectInaccessible(dolbyAudioEffect)){
            Log.e(TAG, "setHeadphoneVirtualizerEnabled(), Dolby instance has been released");
            return false;
        }
        if(dolbyAudioEffect.getHeadphoneVirtualizerEnabled(profileId) == enable){
            Log.d(TAG, "setHeadphoneVirtualizerEnabled(), same value: "+enable);
            return true;
        }
        if(waitForDolbyControl(dolbyAudioEffect)){
            dolbyAudioEffect.setHeadphoneVirtualizerEnabled(profileId, enable);
        }
        else{
            Log.e(TAG, "setHeadphoneVirtualizerEnabled, DolbyAudioEffects is not accessible");
            return false;
        }

        return true;
    }

    /**
     * Headset virtualizer state getter
     *
     * @param dolbyAudioEffect - instance of {@link DolbyAudioEffect} to be used for state check operation.
     * @return value - Return state of headset virtualizer for the given profile.
     */
    public static boolean isHeadphoneVirtualizerOn(DolbyAudioEffect dolbyAudioEffect, int profileId) {
        if(isDolbyAudioEffectInaccessible(dolbyAudioEffect)){
            Log.e(TAG, "isHeadphoneVirtualizerOn, DolbyAudioEffects is not accessible");
            return false;
        }
        else
            return dolbyAudioEffect.getHeadphoneVirtualizerEnabled(profileId);
    }

    /**
     * SpeakerVirtualizer enable/disable setter. Turn on/off speaker virtualizer for target profile.
     *
     * @param dolbyAudioEffect - instance of {@link DolbyAudioEffect} to be used for update process execution.
     * @param enable           true: turn on, false: turn off
     */
    public static synchronized boolean setSpeakerVirtualizerEnabled(DolbyAudioEffect dolbyAudioEffect, int profileId, boolean enable) {
        if(isDolbyAudioEffectInaccessible(dolbyAudioEffect)){
            Log.e(TAG, "setSpeakerVirtualizerEnabled(), Dolby instance has been released");
            return false;
        }
        if(dolbyAudioEffect.getSpeakerVirtualizerEnabled(profileId) == enable){
            Log.d(TAG, "setSpeakerVirtualizerEnabled(), same value: "+enable);
            return true;
        }
        if(waitForDolbyControl(dolbyAudioEffect)){
            dolbyAudioEffect.setSpeakerVirtualizerEnabled(profileId, enable);
        }
        else{
            Log.e(TAG, "setSpeakerVirtualizerEnabled, DolbyAudioEffects is not accessible");
            return false;
        }

        return true;
    }

    /**
     * SpeakerVirtualizer enable/disable getter. Return on/off speaker virtualizer state for target profile.
     *
     * @param dolbyAudioEffect - instance of {@link DolbyAudioEffect} to be used for state check operation.
     * @return value - Return state of speaker virtualizer for the given profile. Returns false if not available
     */
    public static boolean isSpeakerVirtualizerOn(DolbyAudioEffect dolbyAudioEffect, int profileId) {
        if(isDolbyAudioEffectInaccessible(dolbyAudioEffect)){
            Log.e(TAG, "isSpeakerVirtualizerOn, DolbyAudioEffects is not accessible");
            return false;
        }
        else
            return dolbyAudioEffect.getSpeakerVirtualizerEnabled(profileId);
    }

    /**
     * Graphic Equalizer band gain setter. Sets all band gain values at once.
     *
     * @param dolbyAudioEffect - instance of {@link DolbyAudioEffect} to be used for update process execution.
     * @param values Array containing new values for Graphic Equalizer bands. The length of the array is "Number of bands".
     */
    public static synchronized boolean setGraphicEqualizerBandGains(DolbyAudioEffect dolbyAudioEffect, int profileId, int[] values) {
        if(isDolbyAudioEffectInaccessible(dolbyAudioEffect)){
            Log.e(TAG, "setGraphicEqualizerBandGains(), Dolby instance has been released");
            return false;
        }
        int[] geqBandGains = dolbyAudioEffect.getGeqBandGains(profileId);
        // Identical arrays skip the write. Two nulls also count as identical.
        if(Arrays.equals(geqBandGains, values)){
            Log.d(TAG, "setSpeakerVirtualizerEnabled(), same value: "+Arrays.toString(geqBandGains));
            return true;
        }
        if(waitForDolbyControl(dolbyAudioEffect)){
            try{
                dolbyAudioEffect.setGeqBandGains(profileId, values);
            }
            catch (RuntimeException ex){
                Log.w(TAG, "setGraphicEqualizerBandGains, unable to set values for profile. Unexpected error. values: ["+ Arrays.toString(values)+"]", ex);
                return false;
            }
        }
        else{
            Log.e(TAG, "setGraphicEqualizerBandGains, DolbyAudioEffects is not accessible");
            return false;
        }

        return true;
    }

    /**
     * Graphic Equalizer band gain getter. Returns all band gain values.
     *
     * @param dolbyAudioEffect - instance of {@link DolbyAudioEffect} to be used for state check operation.
     * @return value -  An array containing values for GEQ band. The length of the array is "Number of bands".
     */
    public static int[] getGraphicEqualizerBandGains(DolbyAudioEffect dolbyAudioEffect, int profileId) {
        if(isDolbyAudioEffectInaccessible(dolbyAudioEffect)){
            Log.e(TAG, "getGraphicEqualizerBandGains, DolbyAudioEffects is not accessible");
            return null;
        }
        else
            return dolbyAudioEffect.getGeqBandGains(profileId);
    }

    /**
     * Volume Leveler enable/disable setter. Turn on/off Volume Leveler for target profile.
     *
     * @param dolbyAudioEffect - instance of {@link DolbyAudioEffect} to be used for update process execution.
     * @param enable           true: turn on, false: turn off
     */
    public static synchronized boolean setVolumeLevellerEnabled(DolbyAudioEffect dolbyAudioEffect, int profileId, boolean enable) {
        if(isDolbyAudioEffectInaccessible(dolbyAudioEffect)){
            Log.e(TAG, "setVolumeLevellerEnabled(), Dolby instance has been released");
            return false;
        }
        if(dolbyAudioEffect.getVolumeLevelerEnabled(profileId) == enable){
            Log.d(TAG, "setVolumeLevellerEnabled(), same value: "+enable);
            return true;
        }
        if(waitForDolbyControl(dolbyAudioEffect)){
            dolbyAudioEffect.setVolumeLevelerEnabled(profileId, enable);
        }
        else{
            Log.e(TAG, "setVolumeLevellerEnabled, DolbyAudioEffects is not accessible");
            return false;
        }

        return true;
    }

    /**
     * Volume Leveler enable/disable getter. Return on/off Volume Leveler state for target profile.
     *
     * @param dolbyAudioEffect - instance of {@link DolbyAudioEffect} to be used for state check operation.
     * @return value - Return state of Volume Leveler for the given profile. Returns false if not available
     */
    public static boolean isVolumeLevellerEnabled(DolbyAudioEffect dolbyAudioEffect, int profileId) {
        if(isDolbyAudioEffectInaccessible(dolbyAudioEffect)){
            Log.e(TAG, "isVolumeLevellerEnabled, DolbyAudioEffects is not accessible");
            return false;
        }
        else
            return dolbyAudioEffect.getVolumeLevelerEnabled(profileId);
    }

    /**
     * Intelligent Equalizer setting setter.
     *
     * @param dolbyAudioEffect - instance of {@link DolbyAudioEffect} to be used for update process execution.
     * @param presetIndex      Predefined set of band gain values index.
     *                         Range of the index expected from 0 to 3.
     */
    public static synchronized boolean setIeqPreset(DolbyAudioEffect dolbyAudioEffect, int profileId, DsTuning tuningDevice, int presetIndex) {
        // The range is checked before accessibility, so an out-of-range index throws even with a
        // null instance.
        if (presetIndex < 0 || presetIndex > 3) {
            throw new IllegalArgumentException("Invalid intelligent equalizer preset: " + presetIndex);
        }
        if (isDolbyAudioEffectInaccessible(dolbyAudioEffect)) {
            Log.e(TAG, "setIeqPreset, DolbyAudioEffects is not accessible");
            return false;
        }

        // The engine is written only when the preset differs for this profile and tuning device.
        if(dolbyAudioEffect.getIeqPreset(profileId, tuningDevice.toInt()) != presetIndex) {
            if (waitForDolbyControl(dolbyAudioEffect)) {
                dolbyAudioEffect.setIeqPreset(profileId, presetIndex, tuningDevice.toInt());
            } else {
                Log.e(TAG, "setIeqPreset, DolbyAudioEffects is not accessible");
                return false;
            }
        }
        return true;
    }

    /**
     * Intelligent Equalizer preset getter.
     *
     * @param dolbyAudioEffect - instance of {@link DolbyAudioEffect} to be used for state check operation.
     * @param tuningDevice tuning device.
     * @return value - Index of the current preset.
     */
    public static int getIeqPreset(DolbyAudioEffect dolbyAudioEffect, int profileId, DsTuning tuningDevice) {
        if(isDolbyAudioEffectInaccessible(dolbyAudioEffect)){
            Log.e(TAG, "getIeqPreset, DolbyAudioEffects is not accessible");
            // Returns 0 when inaccessible, which cannot be told apart from preset 0.
            return 0;
        }
        else
            return dolbyAudioEffect.getIeqPreset(profileId, tuningDevice.toInt());
    }

    /**
     * Check that profile configuration was changed from state at DAX tuning file.
     * @param profileId - profile identifier.
     * @return "true" if profile settings has been modified from DAX defaults, otherwise - "false"
     */
    public static boolean isProfileSettingsModified(DolbyAudioEffect dolbyAudioEffect, int profileId) {
        if(isDolbyAudioEffectInaccessible(dolbyAudioEffect)){
            Log.e(TAG, "isVolumeLevellerEnabled, DolbyAudioEffects is not accessible");
            return false;
        }
        else
            return dolbyAudioEffect.isProfileSpecificSettingsModified(profileId);
    }

    /**
     * Reset current profile to default state determined by DAX tuning file.
     * @param profileId - profile identifier.
     * @return "true" if profile settings has been reset to DAX defaults.
     */
    public static synchronized boolean resetProfileSettings(DolbyAudioEffect dolbyAudioEffect, int profileId) {
        if(isDolbyAudioEffectInaccessible(dolbyAudioEffect)){
            Log.e(TAG, "resetProfileSettings(), Dolby instance has been released");
            return false;
        }
        if(!dolbyAudioEffect.isProfileSpecificSettingsModified(profileId)){
            Log.d(TAG, "resetProfileSettings(), profile has not been modified");
            return true;
        }

        if(waitForDolbyControl(dolbyAudioEffect)){
            dolbyAudioEffect.resetProfileSpecificSettings(profileId);
        }
        else{
            Log.e(TAG, "isVolumeLevellerEnabled, DolbyAudioEffects is not accessible");
            return false;
        }

        return true;
    }

    /**
     * Reset equalizer gains for the given profile.
     * @return "true" if equalizer setting has been reset.
     */
    public static synchronized boolean resetEqualizerGains(DolbyAudioEffect dolbyAudioEffect, int profileId) {
        if(isDolbyAudioEffectInaccessible(dolbyAudioEffect)){
            Log.e(TAG, "resetEqualizerGains(), Dolby instance has been released");
            return false;
        }

        if(waitForDolbyControl(dolbyAudioEffect)){
            // Unlike the other setters, this always writes, without comparing to current gains.
            dolbyAudioEffect.setGeqBandGains(profileId, DEFAULT_EQUALIZER_GAINS);
        }
        else{
            Log.e(TAG, "resetEqualizerGains, DolbyAudioEffects is not accessible");
            return false;
        }

        return true;
    }

    /**
     * Applies the default profile to the Dolby instance and stores it as the user's selected profile.
     * @param context Application {@link Context}. Must not be null.
     * @param dolbyAudioEffect Synchronized instance of {@link DolbyAudioEffect}. Must not be null.
     * @param userId Current foreground user id.
     * @return "true" if the default profile was applied and stored, otherwise to - "false".
     */
    public static synchronized boolean initDaxInitialProfile(Context context, DolbyAudioEffect dolbyAudioEffect, int userId){
        Log.d(TAG, "initDaxInitialProfile, userId = "+userId);
        DefaultValues defaultValues = new DefaultValues(context);
        SharedPreferences daxSettings = context.getSharedPreferences(DAP_SETTINGS_USER_PREFIX + userId, Context.MODE_PRIVATE);

        Log.d(TAG, "initDaxInitialProfile, Create the effect with control major priority");

        int profileId = defaultValues.getDefaultDsProfile();
        // getProfile is called before any accessibility check, so a null instance throws here.
        if(dolbyAudioEffect.getProfile() != profileId) {
            if (setDolbyProfile(profileId, dolbyAudioEffect)) {
                Log.d(TAG, "initDaxInitialProfile, using profile: " + profileId);
                // apply writes asynchronously, so the new value may not be on disk when this
                // method returns.
                daxSettings.edit().putInt("dsProfile", profileId).apply();
            } else {
                Log.e(TAG, "initDaxInitialProfile, unable to set current profile:" + profileId);
                return false;
            }
        } else {
            Log.d(TAG, "initDaxInitialProfile, already using profile: " + profileId);
            // Being on the default profile already returns false and stores nothing. True means
            // the profile was changed and saved.
            return false;
        }

        return true;
    }

    /**
     * Loads stored settings for current selected profile to timing critical components.
     * @param context Application {@link Context}. Must not be null.
     * @param dolbyAudioEffect Synchronized instance of {@link DolbyAudioEffect}. Returns "false" if it is not accessible.
     * @param userId Current foreground user id.
     * @return "true" if current user's settings was loaded, otherwise to - "false".
     */
    public static boolean loadDaxSettingsForUser(final Context context, DolbyAudioEffect dolbyAudioEffect, final int userId){
        Log.d(TAG, "loadDaxSettingsForUser, userId = "+userId);
        if(isDolbyAudioEffectInaccessible(dolbyAudioEffect)){
            Log.e(TAG, "loadDaxSettingsForUser, Dolby instance is not accessible");
            return false;
        }
        // The instance was checked above, so the temporary-instance path of
        // executeDolbyUpdateProcess is not taken from here.
        return executeDolbyUpdateProcess(dolbyAudioEffect, new DolbyUpdateProcess() {

            @Override
            public boolean onDolbyInstanceReady(DolbyAudioEffect dAudio) {
                return internalLoadDaxSettingsForUser(context, dAudio, userId);
            }
        });
    }

    public static void initDefaultDaxSettings(Context context, DolbyAudioEffect dolbyAudioEffect, int userId) {
        DefaultValues defaultValues = new DefaultValues(context);
        SharedPreferences daxSettings = context.getSharedPreferences(DAP_SETTINGS_USER_PREFIX + userId, Context.MODE_PRIVATE);
        final SharedPreferences.Editor settingsEditor = daxSettings.edit();
        JSONArray jsonArray = new JSONArray();
        int[] geqBandGainsDefaults = defaultValues.getDefaultGeqGains();
        for (int gain : geqBandGainsDefaults) {
            jsonArray.put(gain);
        }

        // With no usable instance, the on/off state and the GEQ gains come from DefaultValues
        // instead of the engine.
        if (isDolbyAudioEffectInaccessible(dolbyAudioEffect)) {
            settingsEditor.putBoolean("dsState", defaultValues.getDefaultDsState());
        } else {
            settingsEditor.putBoolean("dsState", dolbyAudioEffect.getDsOn());
        }

        // profile 4 (spatial audio) has no stored per-profile settings
        for (int profile : DsCommon.SUPPORTED_PROFILE_IDS) {
            if (profile != 4) {
                if (isDolbyAudioEffectInaccessible(dolbyAudioEffect)) {
                    settingsEditor.putString(getPreferenceNameforProfileSetting(profile, DsCommon.SupportedProfileSettingsType.GRAPHIC_EQUALIZER_BAND_GAINS), jsonArray.toString());
                } else {
                    fillDaxSettingsForProfile(settingsEditor, dolbyAudioEffect, profile);
                }
            }
        }
        settingsEditor.apply();
    }

    /**
     * Internally loads stored settings for current selected profile to timing critical components.
     * @param context Application {@link Context}. Must not be null.
     * @param dolbyAudioEffect Synchronized instance of {@link DolbyAudioEffect}. Must not be null.
     * @param userId Current foreground user id.
     * @return "true" if current user's settings was loaded, otherwise to - "false".
     */
    synchronized private static boolean internalLoadDaxSettingsForUser(Context context, DolbyAudioEffect dolbyAudioEffect, int userId) {
        Log.d(TAG, "internalLoadDaxSettingsForUser, userId = "+userId);
        try{
            DefaultValues defaultValues = new DefaultValues(context);
            SharedPreferences daxUserSettings = context.getSharedPreferences(DAP_SETTINGS_USER_PREFIX + userId, Context.MODE_PRIVATE);
            SharedPreferences defaultUserSettings = context.getSharedPreferences("dap_settings_default", Context.MODE_PRIVATE);

            // The on/off state falls back from the user file to "dap_settings_default", then to
            // DefaultValues.
            boolean isDsOn = daxUserSettings.getBoolean("dsState", defaultUserSettings.getBoolean("dsState", defaultValues.getDefaultDsState()));
            dolbyAudioEffect.setDsOn(isDsOn);
            for(int profile : DsCommon.SUPPORTED_PROFILE_IDS) {
                if (profile != 4) {
                    loadDolbyProfileSettingsFromDaxUserSettings(context, dolbyAudioEffect, profile, daxUserSettings, defaultUserSettings);
                }
            }

            // The active profile is selected only after every profile's settings have been
            // written. A failure to select it is logged and the load still returns true.
            int profileId = daxUserSettings.getInt("dsProfile", defaultValues.getDefaultDsProfile());

            try {
                dolbyAudioEffect.setProfile(profileId);
                Log.d(TAG, "internalLoadDaxSettingsForUser, using profile: "+profileId);
            } catch (RuntimeException ex){
                Log.e(TAG, "internalLoadDaxSettingsForUser, unable to set current profile:"+profileId, ex);
            }
        } catch (Exception ex){
            Log.e(TAG, "internalLoadDaxSettingsForUser, unexpected error", ex);
            return false;
        }

        return true;
    }

    /**
     * Applies one profile's stored settings to the engine without checking for control or
     * comparing values. Callers run it from a path that has already waited for control.
     */
    private static void loadDolbyProfileSettingsFromDaxUserSettings(Context context,
                                                                    DolbyAudioEffect dolbyAudioEffect,
                                                                    int profileId,
                                                                    SharedPreferences daxUserSettings,
                                                                    SharedPreferences daxDefaultSettings) throws JSONException{
        DefaultValues defaultValues = new DefaultValues(context);
        int[] defaultBandGains = defaultValues.getDefaultGeqGains();
        final String currentSpeakerIeqPresetName = getPreferenceNameforProfileSetting(profileId, DsCommon.SupportedProfileSettingsType.INTELLIGENT_EQUALIZER_PRESET);
        final String currentHeadphoneIeqPresetName = getPreferenceNameforProfileSetting(profileId, DsCommon.SupportedProfileSettingsType.INTELLIGENT_EQUALIZER_PRESET_HEADPHONE);
        final String isDialogEnhancerEnabledName = getPreferenceNameforProfileSetting(profileId, DsCommon.SupportedProfileSettingsType.DIALOG_ENHANCER_ENABLED);
        final String dialogEnhancerAmountName = getPreferenceNameforProfileSetting(profileId, DsCommon.SupportedProfileSettingsType.DIALOG_ENHANCER_AMOUNT);
        final String isSpeakerVirtualizerEnabledName = getPreferenceNameforProfileSetting(profileId, DsCommon.SupportedProfileSettingsType.SPEAKER_VIRTUALIZER_ENABLED);
        final String isHeadphoneVirtualizerEnabledName = getPreferenceNameforProfileSetting(profileId, DsCommon.SupportedProfileSettingsType.HEADPHONE_VIRTUALIZER_ENABLED);
        final String isVolumeLevellerEnabledName = getPreferenceNameforProfileSetting(profileId, DsCommon.SupportedProfileSettingsType.VOLUME_LEVELER_ENABLED);
        final String geqBandGainsName = getPreferenceNameforProfileSetting(profileId, DsCommon.SupportedProfileSettingsType.GRAPHIC_EQUALIZER_BAND_GAINS);

        // IEQ presets fall back from the user file to "dap_settings_default", then to
        // DefaultValues. The other settings below use the same three-level order.
        final int defaultSpeakerIeqPreset = daxDefaultSettings.getInt(currentSpeakerIeqPresetName, defaultValues.getDefaultIeqPresetSpeaker());
        final int defaultHeadphoneIeqPreset = daxDefaultSettings.getInt(currentHeadphoneIeqPresetName, defaultValues.getDefaultIeqPresetHeadphone());

        final int currentSpeakerIeqPreset = daxUserSettings.getInt(currentSpeakerIeqPresetName, defaultSpeakerIeqPreset);
        final int currentHeadphoneIeqPreset = daxUserSettings.getInt(currentHeadphoneIeqPresetName, defaultHeadphoneIeqPreset);

        final int dialogEnhancerAmount = daxUserSettings.getInt(dialogEnhancerAmountName, daxDefaultSettings.getInt(dialogEnhancerAmountName, defaultValues.getDefaultDEAmount()));
        final boolean isDialogEnhancerEnabled = daxUserSettings.getBoolean(isDialogEnhancerEnabledName, daxDefaultSettings.getBoolean(isDialogEnhancerEnabledName, defaultValues.getDefaultDEEnabled()));
        final boolean isSpeakerVirtualizerEnabled = daxUserSettings.getBoolean(isSpeakerVirtualizerEnabledName, daxDefaultSettings.getBoolean(isSpeakerVirtualizerEnabledName, defaultValues.getDefaultSpeakerVirtualizerEnabled()));
        final boolean isHeadphoneVirtualizerEnabled = daxUserSettings.getBoolean(isHeadphoneVirtualizerEnabledName, daxDefaultSettings.getBoolean(isHeadphoneVirtualizerEnabledName, defaultValues.getDefaultSpeakerVirtualizerEnabled()));
        final boolean isVolumeLevellerEnabled = daxUserSettings.getBoolean(isVolumeLevellerEnabledName, daxDefaultSettings.getBoolean(isVolumeLevellerEnabledName, defaultValues.getDefaultVolumeLevelerEnabled()));
        // Stored gains are copied into a fixed array of 20. A shorter stored array leaves the
        // trailing bands at 0. A longer one throws an index exception outside the try below, which
        // aborts the whole load in internalLoadDaxSettingsForUser.
        int[] geqBandGains = new int[20];
        // The fallback order is: user file, then "dap_settings_default", then "[]". An empty array
        // selects the gains from DefaultValues. Malformed JSON throws JSONException to the caller.
        JSONArray jsonArray = new JSONArray(daxUserSettings.getString(geqBandGainsName, daxDefaultSettings.getString(geqBandGainsName,"[]")));
        if(jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                geqBandGains[i] = jsonArray.getInt(i);
            }
        } else {
            Log.d(TAG, "loadDolbyProfileSettingsFromDaxUserSettings, using default gains for ["+geqBandGainsName+"]");
            geqBandGains = defaultBandGains;
        }

        // A runtime failure here skips the remaining settings of this profile only. It is caught,
        // so the caller continues with the next profile.
        try {
            for(DsTuning tItem : DsTuning.values()) {
                int tValue = tItem.toInt();
                // the speaker port takes the speaker preset, all others the headphone preset
                dolbyAudioEffect.setIeqPreset(profileId, tValue == DEFAULT_SPEAKER_PORT ? currentSpeakerIeqPreset : currentHeadphoneIeqPreset, tValue);
            }
            dolbyAudioEffect.setGeqBandGains(profileId, geqBandGains);
            dolbyAudioEffect.setDialogEnhancerEnabled(profileId, isDialogEnhancerEnabled);

            // The amount is written only when it differs from the engine's current value.
            if(dolbyAudioEffect.getDialogEnhancerAmount(profileId) != dialogEnhancerAmount)
                dolbyAudioEffect.setDialogEnhancerAmount(profileId, dialogEnhancerAmount);

            dolbyAudioEffect.setHeadphoneVirtualizerEnabled(profileId, isHeadphoneVirtualizerEnabled);
            // On a mono speaker the stored speaker virtualizer value is not applied.
            if( !dolbyAudioEffect.isMonoSpeaker() )
                dolbyAudioEffect.setSpeakerVirtualizerEnabled(profileId, isSpeakerVirtualizerEnabled);
            dolbyAudioEffect.setVolumeLevelerEnabled(profileId, isVolumeLevellerEnabled);
            Log.d(TAG, "loadDolbyProfileSettingsFromDaxUserSettings, profileId: "+profileId+", " +
                    isDialogEnhancerEnabledName+": "+isDialogEnhancerEnabled+", "+
                    dialogEnhancerAmountName+": "+dialogEnhancerAmount+", "+
                    currentSpeakerIeqPresetName+": "+currentSpeakerIeqPreset+", "+
                    isVolumeLevellerEnabledName+": "+isVolumeLevellerEnabled+", "+
                    isSpeakerVirtualizerEnabledName+": "+isSpeakerVirtualizerEnabled+", "+
                    isHeadphoneVirtualizerEnabledName+": "+isHeadphoneVirtualizerEnabled+", "+
                    geqBandGainsName+": "+Arrays.toString(geqBandGains));
        }
        catch(RuntimeException ex){
           Log.e(TAG, "loadDolbyProfileSettingsFromDaxUserSettings, unable to set parameters for Custom profile", ex);
        }
    }

    /**
     * Store/persist all current settings from Dolby engine to shared settings.
     * @param dolbyAudioEffect Synchronized instance of {@link DolbyAudioEffect}. Must not be null.
     * @param userId Target user id.
     * @return "true" if settings where stored, otherwise to - "false".
     */
    synchronized public static boolean storeDaxSettingsForUser(Context context, DolbyAudioEffect dolbyAudioEffect, int userId){
        Log.d(TAG, "storeDaxSettingsForUser: userId = "+userId);
        if(isDolbyAudioEffectInaccessible(dolbyAudioEffect)){
            Log.e(TAG, "storeDaxSettingsForUser, unable to store user settings.DolbyAudioEffects is not accessible");
            return false;
        }

        SharedPreferences daxSettings = context.getSharedPreferences(DAP_SETTINGS_USER_PREFIX + userId, Context.MODE_PRIVATE);
        final SharedPreferences.Editor settingsEditor = daxSettings.edit();
        try{
            Log.d(TAG, "storeDaxSettingsForUser(): Create the effect with control major priority");

            int profileId = dolbyAudioEffect.getProfile();
            settingsEditor.putBoolean("dsState", dolbyAudioEffect.getDsOn());
            settingsEditor.putInt("dsProfile", profileId);

            // Profile 4 is skipped, matching the load side.
            for(int profile : DsCommon.SUPPORTED_PROFILE_IDS){
                if(profile != 4) {
                    fillDaxSettingsForProfile(settingsEditor, dolbyAudioEffect, profile);
                }
            }
        }
        catch(Exception ex){
            Log.e(TAG, "storeDaxSettingsForUser, unexpected error.", ex);
            return false;
        }
        finally {
            // apply runs even after an exception, so keys written before the failure are persisted
            // while the method returns false.
            settingsEditor.apply();
        }

        return true;
    }

    /**
     * Store/persist all current settings from Dolby engine to shared settings.
     * @param dolbyAudioEffect Synchronized instance of {@link DolbyAudioEffect}. Must not be null.
     * @param userId Target user id.
     * @param profileId Target profile id.
     * @return "true" if settings where stored, otherwise to - "false".
     */
    synchronized public static boolean storeDaxSettingsForCurrentProfile(Context context, DolbyAudioEffect dolbyAudioEffect, int userId, int profileId){
        Log.d(TAG, "storeDaxSettingsForCurrentProfile: userId = "+userId);
        if(isDolbyAudioEffectInaccessible(dolbyAudioEffect)){
            Log.e(TAG, "storeDaxSettingsForCurrentProfile, unable to store user settings.DolbyAudioEffects is not accessible");
            return false;
        }

        SharedPreferences daxSettings = context.getSharedPreferences(DAP_SETTINGS_USER_PREFIX + userId, Context.MODE_PRIVATE);
        final SharedPreferences.Editor settingsEditor = daxSettings.edit();
        try{
            Log.d(TAG, "storeDaxSettingsForCurrentProfile(), Create the effect with control major priority");
            int currentProfileId = dolbyAudioEffect.getProfile();
            // The engine's current profile is saved as "dsProfile", which may differ from the
            // profileId whose settings are filled below.
            settingsEditor.putInt("dsProfile", currentProfileId);

            fillDaxSettingsForProfile(settingsEditor, dolbyAudioEffect, profileId);
        }
        catch(Exception ex){
            Log.e(TAG, "storeDaxSettingsForCurrentProfile, unexpected error.", ex);
            return false;
        }
        finally {
            settingsEditor.apply();
        }

        return true;
    }


    /**
     * Reads eight settings of one profile from the engine into the editor without committing. An
     * unsupported profile id throws IllegalArgumentException from the key builder.
     */
    private static void fillDaxSettingsForProfile(SharedPreferences.Editor settingsEditor, DolbyAudioEffect dolbyAudioEffect, int profileId){
        final String currentIeqPresetName = getPreferenceNameforProfileSetting(profileId, DsCommon.SupportedProfileSettingsType.INTELLIGENT_EQUALIZER_PRESET);
        final String currentHeadphoneIeqPresetName = getPreferenceNameforProfileSetting(profileId, DsCommon.SupportedProfileSettingsType.INTELLIGENT_EQUALIZER_PRESET_HEADPHONE);
        final String isDialogEnhancerEnabledName = getPreferenceNameforProfileSetting(profileId, DsCommon.SupportedProfileSettingsType.DIALOG_ENHANCER_ENABLED);
        final String dialogEnhancerAmountName = getPreferenceNameforProfileSetting(profileId, DsCommon.SupportedProfileSettingsType.DIALOG_ENHANCER_AMOUNT);
        final String isSpeakerVirtualizerEnabledName = getPreferenceNameforProfileSetting(profileId, DsCommon.SupportedProfileSettingsType.SPEAKER_VIRTUALIZER_ENABLED);
        final String isHeadphoneVirtualizerEnabledName = getPreferenceNameforProfileSetting(profileId, DsCommon.SupportedProfileSettingsType.HEADPHONE_VIRTUALIZER_ENABLED);
        final String isVolumeLevellerEnabledName = getPreferenceNameforProfileSetting(profileId, DsCommon.SupportedProfileSettingsType.VOLUME_LEVELER_ENABLED);
        final String geqBandGainsName = getPreferenceNameforProfileSetting(profileId, DsCommon.SupportedProfileSettingsType.GRAPHIC_EQUALIZER_BAND_GAINS);

        boolean isVolumeLevellerEnabled = dolbyAudioEffect.getVolumeLevelerEnabled(profileId);
        boolean isSpeakerVirtualizerEnabled = dolbyAudioEffect.getSpeakerVirtualizerEnabled(profileId);
        boolean isHeadphoneVirtualizerEnabled = dolbyAudioEffect.getHeadphoneVirtualizerEnabled(profileId);
        boolean isDialogEnhancerEnabled = dolbyAudioEffect.getDialogEnhancerEnabled(profileId);
        int dialogEnhancerAmount = dolbyAudioEffect.getDialogEnhancerAmount(profileId);
        // read from the ports that the load side writes each preset to
        int currentIeqPreset = dolbyAudioEffect.getIeqPreset(profileId, DsTuning.internal_speaker.toInt());
        int currentHeadphoneIeqPreset = dolbyAudioEffect.getIeqPreset(profileId, DsTuning.headphone.toInt());
        int[] geqBandGains = dolbyAudioEffect.getGeqBandGains(profileId);

        JSONArray jsonArray = new JSONArray();
        for (int band : geqBandGains) {
            jsonArray.put(band);
        }

        settingsEditor.putBoolean(isDialogEnhancerEnabledName, isDialogEnhancerEnabled);
        settingsEditor.putInt(dialogEnhancerAmountName, dialogEnhancerAmount);
        settingsEditor.putInt(currentIeqPresetName, currentIeqPreset);
        settingsEditor.putInt(currentHeadphoneIeqPresetName, currentHeadphoneIeqPreset);
        settingsEditor.putBoolean(isVolumeLevellerEnabledName, isVolumeLevellerEnabled);
        settingsEditor.putBoolean(isSpeakerVirtualizerEnabledName, isSpeakerVirtualizerEnabled);
        settingsEditor.putBoolean(isHeadphoneVirtualizerEnabledName, isHeadphoneVirtualizerEnabled);
        settingsEditor.putString(geqBandGainsName, jsonArray.toString());
        Log.d(TAG, "fillDaxSettingsForProfile, profileId: "+profileId+", "+
                currentIeqPresetName+": "+currentIeqPreset+", "+
                isDialogEnhancerEnabledName+": "+isDialogEnhancerEnabled+", "+
                dialogEnhancerAmountName+": "+dialogEnhancerAmount+", "+
                isVolumeLevellerEnabledName+": "+isVolumeLevellerEnabled+", "+
                isSpeakerVirtualizerEnabledName+": "+isSpeakerVirtualizerEnabled+", "+
                isHeadphoneVirtualizerEnabledName+": "+isHeadphoneVirtualizerEnabled+", "+
                geqBandGainsName+": "+jsonArray.toString());
    }

    /**
     * Waits up to about one second for the Dolby engine to regain control.
     * @param dolbyAudioEffect - instance of {@link DolbyAudioEffect} to be checked.
     * @return "true" if DolbyAudioEffect's native instance is under control, otherwise to - "false".
     */
    public static boolean waitForDolbyControl(DolbyAudioEffect dolbyAudioEffect) {
        // Checks control once, then polls up to 10 more times at 100 ms each, about one second in
        // all. A null or uninitialized instance is not waited on.
        if(!isDolbyAudioEffectInaccessible(dolbyAudioEffect)) {
            if(!dolbyAudioEffect.hasControl()) {
                int i = 0;
                while (i < 10 && !dolbyAudioEffect.hasControl()) {
                    i++;
                    Log.d(TAG, "waitForDolbyControl waiting Dolby recovers the control");
                    SystemClock.sleep(100);
                }
            }
        }
        // The result is the control state after waiting. It is false for null.
        return dolbyAudioEffect != null && dolbyAudioEffect.hasControl();
    }

    /**
     * Runs process with control held. If the given instance is unusable, a temporary one is
     * created for the run and released afterwards.
     */
    private static boolean executeDolbyUpdateProcess(DolbyAudioEffect dolbyAudioEffect, DolbyUpdateProcess process){
        boolean instanceCreatedNow = false;
        DolbyAudioEffect dAudio = dolbyAudioEffect;
        if(isDolbyAudioEffectInaccessible(dAudio)) {
            Log.d(TAG, "executeDolbyUpdateProcess, Create the effect with control major priority");
            dAudio = new DolbyAudioEffect(100, 0);
            instanceCreatedNow = true;
        }
        if(waitForDolbyControl(dAudio)) {
            try {
                Log.d(TAG, "executeDolbyUpdateProcess, executing process with DolbyAudioEffect");
                return process.onDolbyInstanceReady(dAudio);
            } finally {
                // Only the instance created here is released. A caller's instance stays alive.
                if(instanceCreatedNow)
                    dAudio.release();
            }
        } else {
            Log.e(TAG, "executeDolbyUpdateProcess, unable to execute update process on Dolby. DolbyAudioEffects' instance is out of control");
        }

        return false;
    }

    private static boolean isDolbyAudioEffectInaccessible(DolbyAudioEffect dAudio){
        return dAudio == null || !dAudio.isInitialized();
    }

    /**
     * Keys are the setting prefix followed by the profile name. Example: profile 2 with
     * GRAPHIC_EQUALIZER_BAND_GAINS gives "GeqGainsForMusic", and profile 0 with
     * VOLUME_LEVELER_ENABLED gives "VolumeLevelerEnabledDynamic". Renaming either part orphans
     * values already stored.
     */
    private static String getPreferenceNameforProfileSetting(int profileId, DsCommon.SupportedProfileSettingsType settingsType){
        String key;
        switch(settingsType) {
            case INTELLIGENT_EQUALIZER_PRESET:
                key = "IeqPresetFor"; break;
            case INTELLIGENT_EQUALIZER_PRESET_HEADPHONE:
                key = "headphoneIeqPresetFor"; break;
            case VOLUME_LEVELER_ENABLED:
                key = "VolumeLevelerEnabled"; break;
            case DIALOG_ENHANCER_AMOUNT:
                key = "DialogEnhancerAmountFor"; break;
            case DIALOG_ENHANCER_ENABLED:
                key = "DialogEnhancerEnabledFor"; break;
            case HEADPHONE_VIRTUALIZER_ENABLED:
                key = "HeadphoneVirtualizerEnabled"; break;
            case SPEAKER_VIRTUALIZER_ENABLED:
                key = "SpeakerVirtualizerEnabled"; break;
            case GRAPHIC_EQUALIZER_BAND_GAINS:
                key = "GeqGainsFor"; break;
            default:
                throw new IllegalArgumentException("Unsupported settings type: "+settingsType);
        }

        String profileName;
        switch (profileId){
            case 0:
                profileName = "Dynamic"; break;
            case 1:
                profileName = "Movie"; break;
            case 2:
                profileName = "Music"; break;
            case 3:
                profileName = "Custom"; break;
            case 8:
                profileName = "Game"; break;
            case 9:
                profileName = "Voice"; break;
            case 4:
                profileName = "SpatialAudio"; break;
            default:
                throw new IllegalArgumentException("Unsupported profile ID: "+profileId);
        }

        return key + profileName;
    }

    public static void setActiveOutputDevice(Context context, int activeDeviceId) {
        // The file is chosen by the static mUserId, not by a parameter.
        SharedPreferences daxSettings = context.getSharedPreferences(DAP_SETTINGS_USER_PREFIX+mUserId, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = daxSettings.edit();
        editor.putInt("active_device_type", activeDeviceId);
        editor.apply();
    }

    public static int getActiveOutputDevice(Context context) {
        SharedPreferences daxSettings = context.getSharedPreferences(DAP_SETTINGS_USER_PREFIX+mUserId, Context.MODE_PRIVATE);
        // Returns the built-in speaker when no device type has been stored.
        return daxSettings.getInt("active_device_type", AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    }

    public static void removeAllUserSettings(Context context, int userId){
        String daxSettingsFileName = DAP_SETTINGS_USER_PREFIX + userId;
        // Removes the backing XML file of the user's preferences under the app's shared_prefs
        // directory.
        String daxSettingsPath = context.getApplicationContext().getFilesDir().getParent() +
                "/shared_prefs/" + daxSettingsFileName + ".xml";
        File file = new File(daxSettingsPath);
        // empties the preferences loaded in this process too, so they can't write the file again
        context.getSharedPreferences(daxSettingsFileName, Context.MODE_PRIVATE).edit().clear().commit();
        file.delete();
    }

    public static void parseTuningDevicesList(DolbyAudioEffect dolbyAudioEffect) {
        if (dolbyAudioEffect != null) {
            try{
                Log.i(TAG,"Set internal_speaker tuning dev for default: default_internal_speaker");
                // The internal speaker slot of the default list is filled only here. The speaker
                // branch below never writes mDefaultTuningDevicesList.
                mDefaultTuningDevicesList[DEFAULT_SPEAKER_PORT] = "default_internal_speaker";
                for(DsTuning tItem : DsTuning.values()) {
                    int tuningDev = tItem.toInt();
                    // Both flags are reset for each tuning device. Only the break below reads
                    // them.
                    boolean foundSpatial = false;
                    boolean foundDefault = false;
                    String[] tDevList = dolbyAudioEffect.getTuningDevicesList(tuningDev);
                    // A null or empty list leaves every slot for this device as it was.
                    if(tDevList != null && tDevList.length > 0) {
                        for (int i = 0; i < tDevList.length; i++) {
                            // Internal speaker names are sorted by keyword in a fixed order:
                            // music, movie, game, "default_internal_speaker_270", then
                            // spatialaudio. A name matching several keywords goes to the first
                            // one, so "music_spatialaudio_270" becomes the music land270 entry.
                            if(tuningDev == DEFAULT_SPEAKER_PORT) {
                                if(tDevList[i].toLowerCase(Locale.ROOT).contains("music")) {
                                    if(tDevList[i].contains("270")) {
                                        // Each speaker field is set only while it is null, so the
                                        // first matching name wins. Nothing in this class clears
                                        // these static fields, so values from an earlier parse
                                        // survive a later call.
                                        if(mSpkrDevLand270ForMusic == null) {
                                            Log.i(TAG,"Spkr tuning dev for music land270: "+tDevList[i]);
                                            mSpkrDevLand270ForMusic = tDevList[i];
                                        }
                                    } else {
                                        if(mSpkrDevDefaultForMusic == null) {
                                            Log.i(TAG,"Spkr tuning dev for music default: "+tDevList[i]);
                                            mSpkrDevDefaultForMusic = tDevList[i];
                                            // The music "supported" flag is raised only by a name
                                            // without "270". A lone land270 name is stored but
                                            // never returned, because
                                            // getSuggestTuningDeviceForSpkr first requires the
                                            // flag.
                                            mSpkrDevForMusicSupported = true;
                                        }
                                    }
                                } else if(tDevList[i].toLowerCase(Locale.ROOT).contains("movie")) {
                                    if(tDevList[i].contains("270")) {
                                        if(mSpkrDevLand270ForMovie == null) {
                                            Log.i(TAG,"Spkr tuning dev for movie land270: "+tDevList[i]);
                                            mSpkrDevLand270ForMovie = tDevList[i];
                                        }
                                    } else {
                                        if(mSpkrDevDefaultForMovie == null) {
                                            Log.i(TAG,"Spkr tuning dev for movie default: "+tDevList[i]);
                                            mSpkrDevDefaultForMovie = tDevList[i];
                                            mSpkrDevForMovieSupported = true;
                                        }
                                    }
                                } else if(tDevList[i].toLowerCase(Locale.ROOT).contains("game")) {
                                    if(tDevList[i].contains("270")) {
                                        if(mSpkrDevLand270ForGame == null) {
                                            Log.i(TAG,"Spkr tuning dev for game land270: "+tDevList[i]);
                                            mSpkrDevLand270ForGame = tDevList[i];
                                        }
                                    } else {
                                        if(mSpkrDevDefaultForGame == null) {
                                            Log.i(TAG,"Spkr tuning dev for game default: "+tDevList[i]);
                                            mSpkrDevDefaultForGame = tDevList[i];
                                            mSpkrDevForGameSupported = true;
                                        }
                                    }
                                } else if(tDevList[i].toLowerCase(Locale.ROOT).contains("default_internal_speaker_270")) {
                                    Log.i(TAG,"Spkr tuning dev land270: default_internal_speaker_270");
                                    mSpkrDevLand270Supported = true;
                                } else if(tDevList[i].toLowerCase(Locale.ROOT).contains("spatialaudio")) {
                                    if(tDevList[i].contains("270")) {
                                        if(mSpkrDevLand270ForSpatialAudio == null) {
                                            Log.i(TAG,"Spkr tuning dev for spatialaudio land270: "+tDevList[i]);
                                            mSpkrDevLand270ForSpatialAudio = tDevList[i];
                                        }
                                    } else {
                                        // The speaker's default spatial name is kept in the
                                        // spatial array at the speaker index. The profile 4 path
                                        // of getSuggestTuningDeviceForSpkr reads it from there.
                                        if(mSpatialAudioTuningDevicesList[tuningDev] == null ||
                                                (mSpatialAudioTuningDevicesList[tuningDev]).isEmpty()) {
                                            Log.i(TAG,"Spkr tuning dev for spatialaudio default: "+tDevList[i]);
                                            mSpatialAudioTuningDevicesList[tuningDev] = tDevList[i];
                                            foundSpatial = true;
                                        }
                                    }
                                }
                            } else if(tDevList[i].toLowerCase(Locale.ROOT).contains("spatialaudio") &&
                                    (mSpatialAudioTuningDevicesList[tuningDev] == null ||
                                    (mSpatialAudioTuningDevicesList[tuningDev]).isEmpty())) {
                                Log.i(TAG,tItem.toString()+" tuning dev for spatialaudio: "+tDevList[i]);
                                mSpatialAudioTuningDevicesList[tuningDev] = tDevList[i];
                                foundSpatial = true;
                            } else if(mDefaultTuningDevicesList[tuningDev] == null ||
                                    (!(mDefaultTuningDevicesList[tuningDev]).toLowerCase(Locale.ROOT).contains("default") &&
                                    tDevList[i].toLowerCase(Locale.ROOT).contains("default"))) {
                                Log.i(TAG,tItem.toString()+" tuning dev for default: "+tDevList[i]);
                                mDefaultTuningDevicesList[tuningDev] = tDevList[i];
                                foundDefault = true;
                            }

                            // The early exit applies only to non-speaker ports, and only when both
                            // slots were filled during this call. On a repeated call the slots are
                            // already set, so the flags stay false and the whole list is scanned.
                            if(tuningDev != DEFAULT_SPEAKER_PORT &&
                                    foundSpatial && foundDefault) {
                                break;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "getTuningDevicesList failed: " + ex);
            }
        }
    }

    /**
     * Picks the speaker tuning name for a profile and orientation. The land270 variant is chosen
     * only when isLandscape is true and rotation is exactly 270. Profiles 2, 1 and 8 need their
     * "supported" flag, and profile 4 needs none. For 2, 1 and 8 without the flag, the chain falls
     * through to the generic land270 check. Example: profile 2 with both music names found gives
     * the land270 music name at rotation 270 and the default music name at rotation 90.
     */
    public static String getSuggestTuningDeviceForSpkr(int profile, boolean isLandscape, int rotation) {
        if(profile == 2 && mSpkrDevForMusicSupported) {
            if(isLandscape && rotation == 270 && mSpkrDevLand270ForMusic != null) {
                return mSpkrDevLand270ForMusic;
            } else {
                if(mSpkrDevDefaultForMusic != null) {
                    return mSpkrDevDefaultForMusic;
                }
            }
        } else if(profile == 1 && mSpkrDevForMovieSupported) {
            if(isLandscape && rotation == 270 && mSpkrDevLand270ForMovie != null) {
                return mSpkrDevLand270ForMovie;
            } else {
                if(mSpkrDevDefaultForMovie != null) {
                    return mSpkrDevDefaultForMovie;
                }
            }
        } else if(profile == 8 && mSpkrDevForGameSupported) {
            if(isLandscape && rotation == 270 && mSpkrDevLand270ForGame != null) {
                return mSpkrDevLand270ForGame;
            } else {
                if(mSpkrDevDefaultForGame != null) {
                    return mSpkrDevDefaultForGame;
                }
            }
        } else if(profile == 4) {
            if(isLandscape && rotation == 270 && mSpkrDevLand270ForSpatialAudio != null) {
                return mSpkrDevLand270ForSpatialAudio;
            } else {
                if(mSpatialAudioTuningDevicesList[DEFAULT_SPEAKER_PORT] != null &&
                        !(mSpatialAudioTuningDevicesList[DEFAULT_SPEAKER_PORT]).isEmpty()) {
                    return mSpatialAudioTuningDevicesList[DEFAULT_SPEAKER_PORT];
                }
            }
        } else if(isLandscape && rotation == 270 &&
                mSpkrDevLand270Supported) {
            // This name is returned only when it appeared in the speaker list during parsing.
            return "default_internal_speaker_270";
        }

        // This is the fallback for every case above that found no stored name.
        return "default_internal_speaker";
    }

    /**
     * activeDevice is used directly as an array index, so it must lie within 0 to
     * DsTuning.values().length - 1. The speaker index delegates to the speaker logic. Profile 4
     * prefers the spatial entry for the device, then the device's default entry. A device with
     * neither gets the internal speaker name.
     */
    public static String getSuggestTuningDevice(int activeDevice, int profile, boolean isLandscape, int rotation) {
        if(activeDevice == DEFAULT_SPEAKER_PORT) {
            return getSuggestTuningDeviceForSpkr(profile, isLandscape, rotation);
        } else if(profile == 4 && mSpatialAudioTuningDevicesList[activeDevice] != null &&
                !(mSpatialAudioTuningDevicesList[activeDevice]).isEmpty()) {
            return mSpatialAudioTuningDevicesList[activeDevice];
        } else {
            if(mDefaultTuningDevicesList[activeDevice] != null &&
                    !(mDefaultTuningDevicesList[activeDevice]).isEmpty()) {
                return mDefaultTuningDevicesList[activeDevice];
            } else {
                return "default_internal_speaker";
            }
        }
    }

    public static void updateTuningDeviceIfNeeded(Context context, DolbyAudioEffect dax, int profile,
                                                  boolean isLandscape, int rotation) {
        // Only a null instance is skipped here. An uninitialized instance still goes through the
        // calls below.
        if (dax != null) {
            // The stored output device type (the built-in speaker by default) is mapped through
            // DsTuningMapping to a tuning index before lookup.
            int selectedDevice = DsTuningMapping.getActiveDevice(DolbyAudioEffectHelper.getActiveOutputDevice(context)).toInt();

            String newTuningDev = getSuggestTuningDevice(selectedDevice, profile, isLandscape, rotation);
            Log.d(TAG,"getSuggestTuningDevice["+selectedDevice+"]: "+newTuningDev+
                    ", profile="+profile+", swapLR="+isLandscape+", rotation="+rotation);

            try {
                // A null result throws on equals. That exception is caught below and only logged.
                String tuningDev = dax.getSelectedTuningDevice(selectedDevice);
                // The engine is written only when the suggested name differs from the one already
                // selected.
                if (!tuningDev.equals(newTuningDev)) {
                    if(dax.hasControl()) {
                        Log.d(TAG,"setSelectedTuningDevice from "+ tuningDev +" to "+newTuningDev);
                        dax.setSelectedTuningDevice(selectedDevice, newTuningDev);
                    } else {
                        // Without control on the given instance, a separate instance is created
                        // for this single write and then released.
                        DolbyAudioEffect tempDax = new DolbyAudioEffect(0, 0);
                        Log.d(TAG,"setSelectedTuningDevice from "+ tuningDev +" to "+newTuningDev);
                        tempDax.setSelectedTuningDevice(selectedDevice, newTuningDev);
                        tempDax.release();
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "updateTuningDeviceIfNeeded failed: " + ex);
            }
        }
    }
}
