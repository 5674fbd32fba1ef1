/*
 * Exposes the Dolby audio effect's state and per-profile settings to other apps through content
 * URIs, and lets them change it through update. Both query and update match the URI to an integer
 * code, make sure a DolbyAudioEffect instance exists (and for some writes, that it holds control),
 * then delegate to DolbyAudioEffectHelper. The result comes back as a one-row MatrixCursor or a
 * row count. Successful writes notify observers on the matching contract URI, with the profile
 * number appended for per-profile settings. Supported profile names and GEQ presets are loaded
 * once into static caches, and a static flag marks user-settings operations while they run.
 */
package com.zalsalin.daxservice.dolbyprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import com.zalsalin.dax.dolbyprovider.base.GeqPresetDefinition;
import com.zalsalin.dax.dolbyprovider.v3.DolbyProviderContract$DolbyProfileSettings;
import com.zalsalin.dax.dolbyprovider.v3.DolbyProviderContract$DolbyState;
import com.zalsalin.daxservice.DefaultValues;
import com.zalsalin.daxservice.DolbyAudioEffect;
import com.zalsalin.daxservice.DsTuning;
import com.zalsalin.daxservice.DsTuningMapping;
import com.zalsalin.daxservice.geqparser.GeqPresetReader;
import com.zalsalin.daxservice.tws.TwsModeDetector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A ContentProvider which allows curious devices to access DS state.
 * 
 */
public class DolbyProvider extends ContentProvider {

    /**
     * Log tag shared by every message in this class.
     */
    private static final String TAG = "DolbyProvider";

    /**
     * Authority under which every URI pattern below is registered, so a URI with any other
     * authority gets NO_MATCH and reaches the default branch of query and update.
     */
    private static final String AUTHORITY = "com.zalsalin.daxservice.dolbyprovider";

    /**
     * Fixed map from profile name to the integer profile id reported in the supported-profiles
     * cursor. It is filtered against the names found in the device tuning file, so a name appears
     * in results only when both maps contain it as exactly the same string, case included.
     */
    private static final Map<String, Integer> ALL_PROFILES = new HashMap<String, Integer>();
    static {
        // Ids are not inserted in ascending order, and in any case HashMap iteration order, not
        // insertion order, decides the row order of the supported-profiles cursor.
        ALL_PROFILES.put("Dynamic", 0);
        ALL_PROFILES.put("Music", 2);
        ALL_PROFILES.put("Movie", 1);
        ALL_PROFILES.put("SpatialAudio", 4);
        ALL_PROFILES.put("Custom", 3);
        ALL_PROFILES.put("Game", 8);
        ALL_PROFILES.put("Voice", 9);
    }

    /**
     * URI matching integer codes
     */
    private static final int DOLBY_STATUS = 1;
    private static final int DOLBY_ACTIVE_ENABLED = 2;
    /**
     * Write form of the active URI, whose trailing numeric segment carries the requested state;
     * only update handles it, while query uses DOLBY_ACTIVE_ENABLED.
     */
    private static final int DOLBY_ACTIVE_ENABLED_STATE = 3;
    private static final int DOLBY_PROFILE_CODE = 4;
    /**
     * Write form of the profile URI; update parses its numeric segment as the profile to select,
     * and query has no branch for it.
     */
    private static final int DOLBY_PROFILE_STATE = 5;
    private static final int IS_MONO_SPEAKER = 6;
    private static final int DOLBY_VERSION = 7;
    private static final int SUPPORTED_PROFILES = 8;
    private static final int DEFAULT_PROFILE = 9;
    private static final int HT_SUPPORTED = 10;
    private static final int HT_ENABLED = 11;
    /**
     * Write form of the headtracking URI, handled only by update; the read form is HT_ENABLED.
     */
    private static final int HT_ENABLED_URI_CODE = 12;
    /**
     * Codes from 1000 are mostly per-profile settings whose URIs end with the profile number; the
     * reset codes are handled only by update and the GEQ presets code only by query.
     */
    private static final int EQUALIZER_GAINS = 1000;
    private static final int VOLUME_LEVELER = 1001;
    private static final int SPEAKER_SURROUND_VIRTUALIZER = 1002;
    private static final int HEADPHONE_SURROUND_VIRTUALIZER = 1003;
    private static final int DIALOG_ENHANCER = 1004;
    private static final int INTELLIGENT_EQUALIZER_PRESET = 1005;
    private static final int IS_PROFILE_MODIFIED = 1006;
    private static final int RESET_AUDIO_DEFAULT_VALUES = 1007;
    private static final int RESET_EQ_GAIN = 1008;
    private static final int GEQ_PRESETS_DEFINITION = 1009;
    private static final int TWS_MODE_ACTIVE = 1010;
    /**
     * Codes from 10001 cover user-settings storage and instance restart; only update acts on them,
     * so querying them reaches the default branch and returns null.
     */
    private static final int STORE_USER_SETTINGS = 10001;
    private static final int RESTORE_USER_SETTINGS = 10002;
    private static final int INIT_USER_SETTINGS = 10003;
    private static final int RESTART_DOLBY_INSTANCE = 10004;
    /**
     * Handled only by update, which passes the numeric last segment to the effect together with
     * DOLBY_PARAM_ROTATION.
     */
    private static final int ROTATION_SENSOR = 19999;

    /**
     * Cursor columns and values
     */
    private static final String DOLBY_STATUS_COLUMN = "dolby_status";
    private static final String DOLBY_PROFILE_COLUMN = "dolby_profile";
    private static final String DOLBY_PROFILE_NAME_COLUMN = "dolby_profile_name";
    private static final String DOLBY_VERSION_COLUMN = "dolby_version";
    private static final String TWS_ACTIVE_COLUMN = "tws_active";
    /**
     * String values, not booleans, are placed in the TWS column: "1" when active and "0"
     * otherwise.
     */
    private static final String TWS_ACTIVE_COLUMN_TRUE_STATE = "1";
    private static final String TWS_ACTIVE_COLUMN_FALSE_STATE = "0";
    /**
     * Returned as-is in the single row of the dolby_version query; it is a constant and is not
     * read from the effect.
     */
    private static final int DOLBY_PROVIDER_VERSION = 8;

    // Dolby rotation parameter id
    private static final int DOLBY_PARAM_ROTATION = 234881024;

    /**
     * Static, so it is shared by every provider instance in the process. It is set to true only
     * inside the synchronized user-settings branches of update and cleared in their finally
     * blocks, so an exception still resets it. Other code reads it through isLoadingUser.
     */
    private static boolean sIsLoadingUser = false;
    /**
     * Created in onCreate from the provider's context; only the DEFAULT_PROFILE query reads it.
     */
    private DefaultValues mDefaultValueConfiguration;

    /**
     * Built once in the static block below. Both query and update dispatch on its match result,
     * and an unregistered URI yields NO_MATCH, which both send to their default branch.
     */
    private static final UriMatcher uriMatcher;
    static {
        // NO_MATCH is also the code given to the root, so the authority with no path matches
        // nothing handled here.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // A '#' segment in the patterns below matches digits only, so for example
        // /3/profile/vl/abc does not match VOLUME_LEVELER and falls to the default branch.
        uriMatcher.addURI(AUTHORITY, "/dolby_version", DOLBY_VERSION);
        uriMatcher.addURI(AUTHORITY, "/3/status", DOLBY_STATUS);
        uriMatcher.addURI(AUTHORITY, "/3/supported_profiles", SUPPORTED_PROFILES);
        uriMatcher.addURI(AUTHORITY, "/3/default_profile", DEFAULT_PROFILE);
        uriMatcher.addURI(AUTHORITY, "/3/active", DOLBY_ACTIVE_ENABLED);
        // The '#' forces a numeric state segment. Update compares it as text with STATE_ENABLED,
        // so any other number requests disabling.
        uriMatcher.addURI(AUTHORITY, "/3/active/#", DOLBY_ACTIVE_ENABLED_STATE);
        uriMatcher.addURI(AUTHORITY, "/3/profile", DOLBY_PROFILE_CODE);
        // Same prefix as /3/profile plus a numeric segment. Patterns with a different number of
        // segments, such as /3/profile/reset/#, cannot collide with it.
        uriMatcher.addURI(AUTHORITY, "/3/profile/#", DOLBY_PROFILE_STATE);
        uriMatcher.addURI(AUTHORITY, "/3/is_mono_speaker", IS_MONO_SPEAKER);
        // Resets every setting of the numbered profile; handled by update only.
        uriMatcher.addURI(AUTHORITY, "/3/profile/reset/#", RESET_AUDIO_DEFAULT_VALUES);

        /** Graphic Equalizer related paths */
        uriMatcher.addURI(AUTHORITY, "/3/profile/reset_eq_gain/#", RESET_EQ_GAIN);

        /** Modified profile related paths */
        uriMatcher.addURI(AUTHORITY, "/3/profile/is_modified/#", IS_PROFILE_MODIFIED);

        // Read and written per profile; update takes the gains from a query parameter rather than
        // from ContentValues.
        uriMatcher.addURI(AUTHORITY, "/3/profile/eq_gain/#", EQUALIZER_GAINS);

        /** Volume Leveler related paths */
        uriMatcher.addURI(AUTHORITY, "/3/profile/vl/#", VOLUME_LEVELER);

        /** Speaker Surround Virtualizer related paths */
        uriMatcher.addURI(AUTHORITY, "/3/profile/speaker_sv/#", SPEAKER_SURROUND_VIRTUALIZER);

        /** Headphones Surround Virtualizer related paths */
        uriMatcher.addURI(AUTHORITY, "/3/profile/headphone_sv/#", HEADPHONE_SURROUND_VIRTUALIZER);

        /** Dialog Enhancer related paths */
        uriMatcher.addURI(AUTHORITY, "/3/profile/de/#", DIALOG_ENHANCER);

        /** Intelligent Equalizer related paths */
        uriMatcher.addURI(AUTHORITY, "/3/profile/ieq/#", INTELLIGENT_EQUALIZER_PRESET);

        /** Get GEQ custom presets definition*/
        uriMatcher.addURI(AUTHORITY, "/5/default_geq_presets", GEQ_PRESETS_DEFINITION);

        /** Headtracking*/
        uriMatcher.addURI(AUTHORITY, "/7/ht_supported", HT_SUPPORTED);

        // Read form only; the numeric variant below is the write form used by update.
        uriMatcher.addURI(AUTHORITY, "/7/ht_enabled", HT_ENABLED);

        uriMatcher.addURI(AUTHORITY, "/7/ht_enabled/#", HT_ENABLED_URI_CODE);

        // Answered by TwsModeDetector alone, without creating or checking the Dolby effect.
        uriMatcher.addURI(AUTHORITY, "/8/tws_mode_active", TWS_MODE_ACTIVE);

        //restart DS instance
        uriMatcher.addURI(AUTHORITY, "/8/restart_dolby", RESTART_DOLBY_INSTANCE);

        // For the three user-settings paths, the numeric segment is parsed as an int and handed to
        // the helper's user-settings methods. Update holds the provider lock and raises the
        // loading flag while they run.
        uriMatcher.addURI(AUTHORITY, "/8/store_user_settings/#", STORE_USER_SETTINGS);

        // Restoring uses the stricter control check, unlike storing and init, which only check
        // that the effect is initialized.
        uriMatcher.addURI(AUTHORITY, "/8/restore_user_settings/#", RESTORE_USER_SETTINGS);

        uriMatcher.addURI(AUTHORITY, "/8/init_user_settings/#", INIT_USER_SETTINGS);

        // set Dolby rotation
        uriMatcher.addURI(AUTHORITY, "/8/rotation/#", ROTATION_SENSOR);
    }

    /**
     * Effect instance shared by all queries and updates of this provider. It is null until the
     * first check call creates it, and it is replaced whenever restartDolbyInstance runs.
     */
    private DolbyAudioEffect mDolbyAudio;
    // Profiles supported by device at tuning file
    private static HashMap<String, Integer> sDeviceSupportedProfilesWithIdx = null;
    // GEQ custom presets definition
    private static List<GeqPresetDefinition> sGeqPresetsDefinition = null;

    /**
     * Only prepares access to default values; the Dolby effect is not created here but lazily by
     * the check methods on the first request that needs it. Returning true reports successful
     * creation to the framework.
     */
    @Override
    public boolean onCreate() {
        Log.d(TAG, "onCreate do dolby provider");
        mDefaultValueConfiguration = new DefaultValues(getContext());
        return true;
    }

    /**
     * Maps the URI to a code and builds a MatrixCursor whose columns depend on that code. Most
     * cases return one row, while a failure to read state leaves the cursor empty. Any
     * RuntimeException is logged and becomes a null return instead of reaching the caller: a
     * non-numeric or overflowing profile segment, an unsupported URI from the default branch, or a
     * serialization failure. Projection, selection, arguments and sort order are ignored.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        try {
            MatrixCursor matrixCursor;
            // Codes handled only by update, such as DOLBY_PROFILE_STATE or RESTART_DOLBY_INSTANCE,
            // fall to the default branch here.
            switch (uriMatcher.match(uri)) {
                case GEQ_PRESETS_DEFINITION:
                    Log.d(TAG, "query, get Graphic Equalizer presets definition");
                    matrixCursor = new MatrixCursor(
                            new String[] {
                                "GEQ_PRESET_DEFINITION"
                            });
                    // The preset list is loaded once and cached statically; an empty list gives a
                    // cursor with the column but no rows.
                    for (GeqPresetDefinition geqPresetDefinition: getGeqPresetsDefinition(getContext())) {
                         byte[] defaultGeqPresetsDefinition;
                         try {
                            // Each preset becomes one row holding its serialized bytes, so readers
                            // must deserialize the value with the matching GeqPresetDefinition
                            // type.
                            defaultGeqPresetsDefinition =
                                    GeqPresetDefinition.serializeObject(geqPresetDefinition);
                         } catch (IOException e) {
                            Log.e(TAG, "query, unable to serialize GeqPresetDefinition", e);
                            // Rethrown as unchecked so the outer catch logs it and the whole query
                            // returns null rather than a partial list.
                            throw new RuntimeException("unable to serialize GeqPresetDefinition", e);
                         }
                        matrixCursor.addRow(new Object[] {
                            defaultGeqPresetsDefinition
                        });
                    }
                    return matrixCursor;
                case DOLBY_ACTIVE_ENABLED:
                    Log.d(TAG, "query() get dolby enabled");
                    // Creates or recreates the effect if it is missing or not initialized; control
                    // is not required just to read state.
                    checkDolbyInstance();
                    boolean isDolbyEnabled = DolbyAudioEffectHelper.getDolbyEnabled(mDolbyAudio); // retrieve dolby state
                    matrixCursor = new MatrixCursor(new String[] { DOLBY_STATUS_COLUMN });
                    // Reports the contract's STATE constants rather than a raw boolean, so readers
                    // compare against the same constants that update accepts.
                    matrixCursor.addRow(new Object[] {
                        isDolbyEnabled ? DolbyProviderContract$DolbyState.STATE_ENABLED
                                : DolbyProviderContract$DolbyState.STATE_DISABLED
                    });
                    return matrixCursor;
                case DOLBY_STATUS:
                    Log.d(TAG, "query() get dolby status");
                    checkDolbyInstance();
                    // retrieve current state of Dolby (enabled state and active profile)
                    Pair<Boolean, Integer> dsMode =
                            DolbyAudioEffectHelper.getDolbyStatus(mDolbyAudio);
                    matrixCursor = new MatrixCursor(new String[] {
                            DOLBY_STATUS_COLUMN, DOLBY_PROFILE_COLUMN
                    });
                    // A null status leaves the cursor with its two columns and no rows, so callers
                    // must check the row count before reading.
                    if (dsMode != null) {
                        matrixCursor.addRow(new Object[] {
                                dsMode.first ? DolbyProviderContract$DolbyState.STATE_ENABLED
                                        : DolbyProviderContract$DolbyState.STATE_DISABLED,
                                dsMode.second
                        });
                    } else {
                        Log.e(TAG, "query, unable to obtain Dolby's state");
                    }
                    return matrixCursor;
                case DOLBY_PROFILE_CODE:
                    Log.d(TAG, "query() get dolby profile");
                    checkDolbyInstance();
                    // Reuses the status call and keeps only the profile half of the pair; a null
                    // pair again gives an empty cursor.
                    dsMode = DolbyAudioEffectHelper.getDolbyStatus(mDolbyAudio);
                    matrixCursor = new MatrixCursor(new String[] {
                        DOLBY_PROFILE_COLUMN
                    });
                    if (dsMode != null) {
                        matrixCursor.addRow(new Object[] {
                            dsMode.second
                        });
                    } else {
                        Log.e(TAG, "query, unable to obtain Dolby's profile");
                    }
                    return matrixCursor;
                case TWS_MODE_ACTIVE:
                    Log.d(TAG, "query() get TWS mode enabled");
                    // A null Boolean here would fail on unboxing below, and the outer catch would
                    // then return null.
                    Boolean twsModeActive = TwsModeDetector.getTwsModeState(getContext());
                    matrixCursor = new MatrixCursor(new String[] { TWS_ACTIVE_COLUMN });
                    matrixCursor.addRow(new Object[] {
                        twsModeActive ? TWS_ACTIVE_COLUMN_TRUE_STATE : TWS_ACTIVE_COLUMN_FALSE_STATE
                    });
                    return matrixCursor;
                // Answered from the constant, with no effect instance needed.
                case DOLBY_VERSION:
                    Log.d(TAG, "query() get dolby version");
                    matrixCursor = new MatrixCursor(new String[] {
                        DOLBY_VERSION_COLUMN
                    });
                    matrixCursor.addRow(new Object[] {
                        DOLBY_PROVIDER_VERSION
                    });
                    return matrixCursor;
                case EQUALIZER_GAINS:
                    // The profile comes from the last path segment, e.g. /3/profile/eq_gain/2
                    // gives 2. The '#' pattern guarantees digits, but a value beyond int range
                    // such as 9999999999 still throws here, before any effect check, and the query
                    // returns null.
                    int eqGainsProfile = Integer.parseInt(uri.getLastPathSegment());
                    checkDolbyInstance();
                    int[] gains =
                            DolbyAudioEffectHelper.getGraphicEqualizerBandGains(mDolbyAudio,
                                    eqGainsProfile);
                    matrixCursor = new MatrixCursor(new String[] {
                            DolbyProviderContract$DolbyProfileSettings.COL_EQUALIZER_GAINS
                    });
                    // Gains are sent as the text from Arrays.toString, for example [0, 2, -1], not
                    // as separate columns. A null array would come out as the text null.
                    matrixCursor.addRow(new Object[] {
                            Arrays.toString(gains)
                    });
                    return matrixCursor;
                case VOLUME_LEVELER:
                    int volLevelProfile = Integer.parseInt(uri.getLastPathSegment());
                    checkDolbyInstance();
                    boolean volumeLevelerEnabled =
                            DolbyAudioEffectHelper.isVolumeLevellerEnabled(mDolbyAudio,
                                    volLevelProfile);
                    matrixCursor = new MatrixCursor(new String[] {
                            DolbyProviderContract$DolbyProfileSettings.COL_VOLUME_LEVELER
                    });
                    matrixCursor.addRow(new Object[] {
                            volumeLevelerEnabled ? DolbyProviderContract$DolbyProfileSettings.STATE_ENABLED
                                    : DolbyProviderContract$DolbyProfileSettings.STATE_DISABLED
                    });
                    return matrixCursor;
                case SPEAKER_SURROUND_VIRTUALIZER:
                    int surroundSpeakerProfile = Integer.parseInt(uri.getLastPathSegment());
                    checkDolbyInstance();
                    boolean speakerVirtualizerEnabled =
                            DolbyAudioEffectHelper.isSpeakerVirtualizerOn(mDolbyAudio,
                                    surroundSpeakerProfile);
                    // The boolean is turned into the profile-settings STATE constants, the same
                    // ones the matching update branch compares its parameter against.
                    matrixCursor = new MatrixCursor(new String[] {
                            DolbyProviderContract$DolbyProfileSettings.COL_SURROUND_VIRTUALIZER_ENABLED
                    });
                    matrixCursor.addRow(new Object[] {
                            speakerVirtualizerEnabled ? DolbyProviderContract$DolbyProfileSettings.STATE_ENABLED
                                    : DolbyProviderContract$DolbyProfileSettings.STATE_DISABLED
                    });
                    return matrixCursor;
                case HEADPHONE_SURROUND_VIRTUALIZER:
                    int surroundHeadphonesProfile = Integer.parseInt(uri.getLastPathSegment());
                    checkDolbyInstance();
                    boolean headphoneVirtualizerEnabled =
                            DolbyAudioEffectHelper.isHeadphoneVirtualizerOn(mDolbyAudio,
                                    surroundHeadphonesProfile);
                    // Shares its column name with the speaker case, so the URI, not the column,
                    // tells which virtualizer the value belongs to.
                    matrixCursor = new MatrixCursor(new String[] {
                            DolbyProviderContract$DolbyProfileSettings.COL_SURROUND_VIRTUALIZER_ENABLED
                    });
                    matrixCursor.addRow(new Object[] {
                            headphoneVirtualizerEnabled ? DolbyProviderContract$DolbyProfileSettings.STATE_ENABLED
                                    : DolbyProviderContract$DolbyProfileSettings.STATE_DISABLED
                    });
                    return matrixCursor;
                case DIALOG_ENHANCER:
                    int dialogEnhancerProfile = Integer.parseInt(uri.getLastPathSegment());
                    checkDolbyInstance();
                    boolean dialogEnhancerEnable =
                            DolbyAudioEffectHelper.isDialogEnhancerEnabled(mDolbyAudio,
                                    dialogEnhancerProfile);
                    // Enabled state and amount are read in two separate helper calls and returned
                    // as two columns of the same row.
                    int dialogEnhancerAmount =
                            DolbyAudioEffectHelper.getDialogEnhancerAmount(mDolbyAudio,
                                    dialogEnhancerProfile);
                    matrixCursor = new MatrixCursor(new String[] {
                            DolbyProviderContract$DolbyProfileSettings.COL_DIALOG_ENHANCER,
                            DolbyProviderContract$DolbyProfileSettings.COL_DIALOG_ENHANCER_AMOUNT
                    });
                    matrixCursor.addRow(new Object[] {
                            dialogEnhancerEnable ? DolbyProviderContract$DolbyProfileSettings.STATE_ENABLED
                                    : DolbyProviderContract$DolbyProfileSettings.STATE_DISABLED,
                            dialogEnhancerAmount
                    });
                    return matrixCursor;
                case INTELLIGENT_EQUALIZER_PRESET:
                    int ieqProfile = Integer.parseInt(uri.getLastPathSegment());
                    checkDolbyInstance();
                    // The IEQ preset is looked up for the tuning of the current output device, so
                    // the same profile can report different presets when the output changes.
                    DsTuning ieqTuningDevice =
                            DsTuningMapping.getActiveDevice(DolbyAudioEffectHelper
                                    .getActiveOutputDevice(getContext()));
                    matrixCursor = new MatrixCursor(new String[] {
                        DolbyProviderContract$DolbyProfileSettings.COL_IEQ_PRESET
                    });
                    int ieqPreset;
                    // Errors from the helper are caught here rather than by the outer catch,
                    // giving an empty cursor instead of null.
                    try {
                        ieqPreset =
                                DolbyAudioEffectHelper.getIeqPreset(mDolbyAudio, ieqProfile,
                                        ieqTuningDevice);
                        matrixCursor.addRow(new Object[] {
                            ieqPreset
                        });
                    } catch (RuntimeException e) {
                        Log.e(TAG, "getIeqPreset, unexpected error when accessing DolbyAudioEffects",
                                e);
                    }
                    return matrixCursor;
                case IS_PROFILE_MODIFIED:
                    int profile = Integer.parseInt(uri.getLastPathSegment());
                    checkDolbyInstance();
                    boolean isProfileModified =
                            DolbyAudioEffectHelper.isProfileSettingsModified(mDolbyAudio, profile);
                    // The modified flag is reported with the profile-settings STATE constants, the
                    // same flag that update compares before and after each per-profile write.
                    matrixCursor = new MatrixCursor(new String[] {
                        DolbyProviderContract$DolbyProfileSettings.COL_IS_PROFILE_MODIFIED
                    });
                    matrixCursor.addRow(new Object[] {
                            isProfileModified ? DolbyProviderContract$DolbyProfileSettings.STATE_ENABLED
                                    : DolbyProviderContract$DolbyProfileSettings.STATE_DISABLED
                    });
                    return matrixCursor;
                case SUPPORTED_PROFILES:
                    Log.d(TAG, "query() get dolby version");
                    matrixCursor = new MatrixCursor(new String[] {
                            DOLBY_PROFILE_COLUMN,DOLBY_PROFILE_NAME_COLUMN
                    });

                    // The supported set is cached statically after the first successful load.
                    // While it is null, each query retries, and the effect is checked only when a
                    // load is needed.
                    if(sDeviceSupportedProfilesWithIdx == null){
                        checkDolbyInstance();
                        loadProfilesSupportedByDevice();
                    }
                    // Still null means the load failed, and the cursor is returned with its
                    // columns but no rows.
                    if(sDeviceSupportedProfilesWithIdx != null){
                        // build cursor with supported profiles by device
                        for(String profileName: ALL_PROFILES.keySet()){
                            // Only names present in both maps are emitted, with the id taken from
                            // ALL_PROFILES and not from the tuning file's index; e.g. a tuning
                            // file listing Music gives the row (2, Music). Row order follows
                            // HashMap iteration and is not fixed.
                            if (sDeviceSupportedProfilesWithIdx.containsKey(profileName))
                                matrixCursor.addRow(new Object[] {
                                    ALL_PROFILES.get(profileName),
                                    profileName
                                });
                        }
                    }
                    return matrixCursor;
                case DEFAULT_PROFILE:
                    Log.d(TAG, "query() get default profile");
                    matrixCursor = new MatrixCursor(new String[] {
                        DOLBY_PROFILE_COLUMN
                    });
                    // The default comes from the DefaultValues configuration, not from the effect,
                    // so no instance check is made.
                    matrixCursor.addRow(new Object[] {
                        mDefaultValueConfiguration.getDefaultDsProfile()
                    });
                    return matrixCursor;
                case  HT_SUPPORTED:
                    Log.d(TAG, "query() get headtracking is supported");
                    checkDolbyInstance();
                    // Support is read from the context, but the effect is still checked first. The
                    // column name is a plain literal, and the values come from the v7 contract.
                    boolean htSupported = DolbyAudioEffectHelper.isSpatializerSupported(getContext());
                    matrixCursor = new MatrixCursor(new String[] {
                        "supported"
                    });
                    matrixCursor.addRow(new Object[] {
                        htSupported ? com.zalsalin.dax.dolbyprovider.v7.DolbyProviderContract$DolbyState.FEATURE_SUPPORTED :
                            com.zalsalin.dax.dolbyprovider.v7.DolbyProviderContract$DolbyState.FEATURE_NOT_SUPPORTED
                    });
                    return matrixCursor;
                case  HT_ENABLED:
                    Log.d(TAG, "query() get headtracking state");
                    checkDolbyInstance();
                    // The enabled state uses the v3 state constants, while the support query above
                    // uses v7 constants.
                    boolean htEnabled = DolbyAudioEffectHelper.isHeadtrackingEnabled(mDolbyAudio);
                    matrixCursor = new MatrixCursor(new String[] {
                        "enabled"
                    });
                    matrixCursor.addRow(new Object[] {
                        htEnabled ? DolbyProviderContract$DolbyState.STATE_ENABLED :
                            DolbyProviderContract$DolbyState.STATE_DISABLED
                    });
                    return matrixCursor;
                case  IS_MONO_SPEAKER:
                    Log.d(TAG, "query() get is_mono_speaker");
                    checkDolbyInstance();
                    // Null means the speaker layout could not be determined; the cursor then has
                    // its column but no rows.
                    Boolean isMonoSpeaker = DolbyAudioEffectHelper.getDolbyIsMonoSpeaker(mDolbyAudio);
                    matrixCursor = new MatrixCursor(new String[]{
                        "dolby_is_mono_speaker"
                    });
                    if(isMonoSpeaker != null ){
                        matrixCursor.addRow(new Object[]{
                            isMonoSpeaker ? DolbyProviderContract$DolbyState.DOLBY_IS_MONO_SPEAKER :
                                DolbyProviderContract$DolbyState.DOLBY_IS_STEREO_SPEAKER
                        });
                    }else{
                        Log.e(TAG, "query, unable to identify if device is mono speaker");
                    }
                    return matrixCursor;
                default:
                    // Thrown into the catch below, so an unknown URI yields null rather than an
                    // exception for the caller.
                    throw new IllegalStateException("Unsupported query operation: " + uri.toString());
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Unexpected error on processing: " + uri.toString(), e);
        }
        // Reached only after an exception; every successful case returns from inside the switch.
        return null;
    }

    /**
     * Unlike query, getType, insert and delete do not catch their own exception, so the
     * IllegalStateException propagates to the resolver caller for any URI.
     */
    @Override
    public String getType(Uri uri) {
        throw new IllegalStateException("Unsupported operation: " + uri.toString());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new IllegalStateException("Unsupported insert operation: " + uri.toString());
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new IllegalStateException("Unsupported delete operation: " + uri.toString());
    }

    /**
     * Writes one setting or triggers an action selected by the URI. The profile is in the last
     * path segment, and for setting URIs the new value is in a query parameter; ContentValues,
     * selection and arguments are ignored. It returns 1 when the helper reports success and 0
     * otherwise, and notifies observers only on success. Unlike query, most parse and helper
     * exceptions propagate to the caller.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Stays 0 unless a branch sets it, so a failed helper call returns 0 without throwing.
        int updatedRows = 0;
        // Holds the last path segment for per-profile branches. It is parsed again after the
        // switch, so it must hold a numeric profile whenever profileSuccessfully is true.
        String profile = null;
        // Captured before each per-profile write or reset and compared after the switch with the
        // state that follows it.
        boolean isProfileModifiedBeforeUpdate = false;
        // Only the per-profile setting and reset branches set this; every other branch leaves it
        // false and so skips the modified-state check at the end.
        boolean profileSuccessfully = false;

        switch (uriMatcher.match(uri)) {
            case DOLBY_ACTIVE_ENABLED_STATE:
                Log.d(TAG, "update() set dolby_state_enabled");
                // The numeric segment is compared as text with STATE_ENABLED; any other value
                // requests disabling.
                String enabled = uri.getLastPathSegment();
                checkDolbyInstance();
                boolean enabledResult =
                        DolbyAudioEffectHelper
                                .setDolbyEnabled(mDolbyAudio,
                                        DolbyProviderContract$DolbyState.STATE_ENABLED
                                                .equals(enabled));
                // Observers of the active URI are told only when the helper reports success.
                if (enabledResult) {
                    updatedRows = 1;
                    getContext().getContentResolver().notifyChange(
                            DolbyProviderContract$DolbyState.CONTENT_URI_DOLBY_ACTIVE, null);
                }
                break;
            case DOLBY_PROFILE_STATE:
                Log.d(TAG, "update() set dolby profile to " + uri.getLastPathSegment());
                String dsMode = uri.getLastPathSegment();
                // Changing the profile needs an instance that also has control, so this stricter
                // check may recreate the effect even when it is initialized.
                checkDolbyInstanceControl();
                // The segment is a digit string by the pattern but can still overflow int; that
                // NumberFormatException is not caught in this branch.
                boolean dsModeResult =
                        DolbyAudioEffectHelper.setDolbyProfile(Integer.parseInt(dsMode),
                                mDolbyAudio);
                if (dsModeResult) {
                    updatedRows = 1;
                    // short pause before notifying the profile change
                    SystemClock.sleep(50);
                    getContext().getContentResolver().notifyChange(
                            DolbyProviderContract$DolbyState.CONTENT_URI_PROFILE, null);
                }
                break;

            case EQUALIZER_GAINS:
                profile = uri.getLastPathSegment();
                Log.d(TAG, "update() set equalizer_gains to " + profile);
                // Gains travel in a query parameter and are parsed by the contract's
                // convertGainsFromString. When parsing throws NumberFormatException, the catch
                // below logs it, and the update returns zero rows with no notification.
                String gainsString =
                        uri.getQueryParameter(DolbyProviderContract$DolbyProfileSettings.COL_EQUALIZER_GAINS);
                try {
                    int[] gains =
                            DolbyProviderContract$DolbyProfileSettings
                                    .convertGainsFromString(gainsString);
                    checkDolbyInstance();
                    // Read before the write, as in every per-profile branch, so the end of update
                    // can compare it with the state after the write.
                    isProfileModifiedBeforeUpdate =
                            DolbyAudioEffectHelper.isProfileSettingsModified(mDolbyAudio,
                                                            Integer.parseInt(profile));
                    profileSuccessfully =
                            DolbyAudioEffectHelper.setGraphicEqualizerBandGains(mDolbyAudio,
                                    Integer.parseInt(profile), gains);
                    if (profileSuccessfully) {
                        updatedRows = 1;
                        // The notification goes to the EQ gain content URI with the profile
                        // appended, so an observer can watch a single profile's gains.
                        getContext()
                                .getContentResolver()
                                .notifyChange(
                                        DolbyProviderContract$DolbyProfileSettings.CONTENT_URI_EQ_GAIN
                                                .buildUpon().appendPath(profile).build(), null);
                    }
                } catch (NumberFormatException e) {
                    Log.e(TAG, "query(), unable to update equalizer gains. Invalid data format: "
                            + gainsString);
                }
                break;
            case VOLUME_LEVELER:
                profile = uri.getLastPathSegment();
                Log.d(TAG, "update() set volume_leveler to " + profile);
                // A missing parameter gives null, which does not equal STATE_ENABLED, so it
                // requests disabling rather than failing.
                String volumeLeveler =
                        uri.getQueryParameter(DolbyProviderContract$DolbyProfileSettings.COL_VOLUME_LEVELER);
                checkDolbyInstance();
                isProfileModifiedBeforeUpdate =
                        DolbyAudioEffectHelper.isProfileSettingsModified(mDolbyAudio,
                                                        Integer.parseInt(profile));
                profileSuccessfully =
                        DolbyAudioEffectHelper.setVolumeLevellerEnabled(mDolbyAudio,
                                Integer.parseInt(profile),
                                DolbyProviderContract$DolbyProfileSettings.STATE_ENABLED
                                        .equals(volumeLeveler));

                if (profileSuccessfully) {
                    updatedRows = 1;
                    getContext()
                            .getContentResolver()
                            .notifyChange(
                                    DolbyProviderContract$DolbyProfileSettings.CONTENT_URI_VOLUME_LEVELER_ENABLED
                                            .buildUpon().appendPath(profile).build(), null);
                } else {
                    Log.e(TAG, "update(), unable to update volume leveler");
                }
                break;
            case SPEAKER_SURROUND_VIRTUALIZER:
                profile = uri.getLastPathSegment();
                Log.d(TAG, "update() set speaker_surround_virtualizer to " + profile);
                // Read from the same query parameter name as the headphone branch; only the URI
                // code separates the two.
                String speakerSV =
                        uri.getQueryParameter(DolbyProviderContract$DolbyProfileSettings.COL_SURROUND_VIRTUALIZER_ENABLED);
                checkDolbyInstance();
                isProfileModifiedBeforeUpdate =
                        DolbyAudioEffectHelper.isProfileSettingsModified(mDolbyAudio,
                                                        Integer.parseInt(profile));
                profileSuccessfully =
                        DolbyAudioEffectHelper.setSpeakerVirtualizerEnabled(mDolbyAudio,
                                Integer.parseInt(profile),
                                DolbyProviderContract$DolbyProfileSettings.STATE_ENABLED
                                        .equals(speakerSV));

                if (profileSuccessfully) {
                    updatedRows = 1;
                    getContext()
                            .getContentResolver()
                            .notifyChange(
                                    DolbyProviderContract$DolbyProfileSettings.CONTENT_URI_SPEAKER_SURROUND_VIRTUALIZER
                                            .buildUpon().appendPath(profile).build(), null);
                } else {
                    Log.e(TAG, "update(), unable to update speaker_surround_virtualizer");
                }
                break;
            case HEADPHONE_SURROUND_VIRTUALIZER:
                profile = uri.getLastPathSegment();
                Log.d(TAG, "update() set headphone_surround_virtualizer to " + profile);
                String headphoneSV =
                        uri.getQueryParameter(DolbyProviderContract$DolbyProfileSettings.COL_SURROUND_VIRTUALIZER_ENABLED);
                checkDolbyInstance();
                isProfileModifiedBeforeUpdate =
                        DolbyAudioEffectHelper.isProfileSettingsModified(mDolbyAudio,
                                                        Integer.parseInt(profile));
                profileSuccessfully =
                        DolbyAudioEffectHelper.setHeadphoneVirtualizerEnabled(mDolbyAudio,
                                Integer.parseInt(profile),
                                DolbyProviderContract$DolbyProfileSettings.STATE_ENABLED
                                        .equals(headphoneSV));

                if (profileSuccessfully) {
                    updatedRows = 1;
                    getContext()
                            .getContentResolver()
                            .notifyChange(
                                    DolbyProviderContract$DolbyProfileSettings.CONTENT_URI_HEADPHONE_SURROUND_VIRTUALIZER
                                            .buildUpon().appendPath(profile).build(), null);
                } else {
                    Log.e(TAG, "update(), unable to update headphone_surround_virtualizer");
                }
                break;
            case DIALOG_ENHANCER:
                profile = uri.getLastPathSegment();
                Log.d(TAG, "update() set dialog_enhancer to " + profile);
                // As in the other on/off branches, anything other than STATE_ENABLED, including a
                // missing parameter, requests disabling.
                String dialogEnhancer =
                        uri.getQueryParameter(DolbyProviderContract$DolbyProfileSettings.COL_DIALOG_ENHANCER);
                checkDolbyInstance();
                isProfileModifiedBeforeUpdate =
                        DolbyAudioEffectHelper.isProfileSettingsModified(mDolbyAudio,
                                                        Integer.parseInt(profile));
                profileSuccessfully =
                        DolbyAudioEffectHelper.setDialogEnhancerEnabled(mDolbyAudio,
                                Integer.parseInt(profile),
                                DolbyProviderContract$DolbyProfileSettings.STATE_ENABLED
                                        .equals(dialogEnhancer));

                if (profileSuccessfully) {
                    updatedRows = 1;
                    getContext()
                            .getContentResolver()
                            .notifyChange(
                                    DolbyProviderContract$DolbyProfileSettings.CONTENT_URI_DIALOG_ENHANCER
                                            .buildUpon().appendPath(profile).build(), null);
                } else {
                    Log.e(TAG, "update(), unable to update headphone_surround_virtualizer");
                }
                break;
            case INTELLIGENT_EQUALIZER_PRESET:
                // The segment is trimmed before use here, unlike in the other branches.
                profile = uri.getLastPathSegment().trim();
                Log.d(TAG, "update() set intelligent_eq_preset to " + profile);
                String newPreset =
                        uri.getQueryParameter(DolbyProviderContract$DolbyProfileSettings.COL_IEQ_PRESET);
                checkDolbyInstance();
                isProfileModifiedBeforeUpdate =
                        DolbyAudioEffectHelper.isProfileSettingsModified(mDolbyAudio,
                                Integer.parseInt(profile));
                // As in the IEQ query, the preset applies to the tuning of the current output
                // device.
                DsTuning ieqTuningDevice =
                        DsTuningMapping.getActiveDevice(DolbyAudioEffectHelper
                                .getActiveOutputDevice(getContext()));

                // A missing or non-numeric preset parameter makes Integer.parseInt throw. That is
                // caught together with effect errors, giving zero rows and no notifications.
                try {
                    profileSuccessfully =
                            DolbyAudioEffectHelper.setIeqPreset(mDolbyAudio,
                                    Integer.parseInt(profile), ieqTuningDevice, Integer.parseInt(newPreset));
                    if (profileSuccessfully) {
                        updatedRows = 1;
                        getContext()
                                .getContentResolver()
                                .notifyChange(
                                        DolbyProviderContract$DolbyProfileSettings.CONTENT_URI_INTELLIGENT_EQUALIZER_PRESET
                                                .buildUpon().appendPath(profile).build(), null);
                    } else {
                        Log.e(TAG, "update(), unable to update intelligent_eq_preset");
                    }
                } catch (RuntimeException e) {
                    Log.e(TAG, "setIeqPreset, unexpected error when accessing DolbyAudioEffects", e);
                }
                break;
            case RESET_AUDIO_DEFAULT_VALUES:
                profile = uri.getLastPathSegment();
                Log.d(TAG, "update() execute reset_profile to " + profile);
                // Reset holds the same monitor as restartDolbyInstance and the user-settings
                // branches, so on this instance it does not run alongside them; the single-setting
                // writes do not take the lock.
                synchronized (this) {
                    checkDolbyInstance();
                    isProfileModifiedBeforeUpdate =
                            DolbyAudioEffectHelper.isProfileSettingsModified(mDolbyAudio,
                                                    Integer.parseInt(profile));
                    profileSuccessfully =
                            DolbyAudioEffectHelper.resetProfileSettings(mDolbyAudio,
                                    Integer.parseInt(profile));

                    if (profileSuccessfully) {
                        updatedRows = 1;
                        getContext()
                                .getContentResolver()
                                .notifyChange(
                                        DolbyProviderContract$DolbyProfileSettings.CONTENT_URI_RESET_PROFILE
                                                .buildUpon().appendPath(profile).build(), null);
                        // fire notification for each DS audio parameter
                        for (Uri audioParamUri : new Uri[] {
                                DolbyProviderContract$DolbyProfileSettings.CONTENT_URI_EQ_GAIN,
                                DolbyProviderContract$DolbyProfileSettings.CONTENT_URI_VOLUME_LEVELER_ENABLED,
                                DolbyProviderContract$DolbyProfileSettings.CONTENT_URI_SPEAKER_SURROUND_VIRTUALIZER,
                                DolbyProviderContract$DolbyProfileSettings.CONTENT_URI_HEADPHONE_SURROUND_VIRTUALIZER,
                                DolbyProviderContract$DolbyProfileSettings.CONTENT_URI_DIALOG_ENHANCER,
                                DolbyProviderContract$DolbyProfileSettings.CONTENT_URI_INTELLIGENT_EQUALIZER_PRESET,}) {
                            getContext().getContentResolver().notifyChange(
                                    audioParamUri.buildUpon().appendPath(profile).build(), null);
                        }
                    } else {
                        Log.e(TAG, "update(), unable to execute reset_profile");
                    }
                }
                break;
            case RESET_EQ_GAIN:
                profile = uri.getLastPathSegment();
                Log.d(TAG, "update() execute reset_intelligent_equalizer_gains to " + profile);
                checkDolbyInstance();
                isProfileModifiedBeforeUpdate =
                        DolbyAudioEffectHelper.isProfileSettingsModified(mDolbyAudio,
                                                Integer.parseInt(profile));
                // Only the equalizer gains are reset here, so only the EQ gain URI is notified for
                // the profile.
                profileSuccessfully =
                        DolbyAudioEffectHelper.resetEqualizerGains(mDolbyAudio,
                                Integer.parseInt(profile));

                if (profileSuccessfully) {
                    updatedRows = 1;
                    getContext()
                            .getContentResolver()
                            .notifyChange(
                                    DolbyProviderContract$DolbyProfileSettings.CONTENT_URI_EQ_GAIN
                                            .buildUpon().appendPath(profile).build(), null);
                } else {
                    Log.e(TAG, "update(), unable to execute reset_intelligent_equalizer_gains");
                }
                break;
            case HT_ENABLED_URI_CODE:
                Log.d(TAG, "update() set set_headtracking_enabled, ");
                String htEnabled = uri.getLastPathSegment();
                checkDolbyInstance();
                // The helper also receives the context; on success, observers are notified on the
                // v7 headtracking URI rather than a v3 one.
                boolean htEnabledResult = DolbyAudioEffectHelper.setHeadtrackingEnabled(getContext(),
                        mDolbyAudio, DolbyProviderContract$DolbyState.STATE_ENABLED.equals(htEnabled));
                if (htEnabledResult) {
                    updatedRows = 1;
                    getContext()
                    .getContentResolver()
                    .notifyChange(
                            com.zalsalin.dax.dolbyprovider.v7.DolbyProviderContract$DolbyState.CONTENT_URI_HEADTRACKING_ENABLED,
                            null);
                }
                break;
            case ROTATION_SENSOR:
                String rotationMode = uri.getLastPathSegment();
                Log.d(TAG, "update() set dolby rotation to " + rotationMode);
                checkDolbyInstance();
                // The rotation segment goes to the effect directly, with no helper and no result
                // check. This branch returns 0 rows and sends no notification.
                mDolbyAudio.setRotationParam(
                        DOLBY_PARAM_ROTATION,
                        Integer.parseInt(rotationMode));
                updatedRows = 0;
                break;
            case RESTORE_USER_SETTINGS:
                profile = uri.getLastPathSegment();
                Log.d(TAG, "update() execute load_user_settings to " + profile);
                // flag the user settings operation while it runs
                synchronized (this) {
                    try {
                        sIsLoadingUser = true;
                        // Restoring applies settings and then notifies the profile URI, so it uses
                        // the stricter check that requires control.
                        checkDolbyInstanceControl();
                        if (DolbyAudioEffectHelper.loadDaxSettingsForUser(getContext(),
                                mDolbyAudio, Integer.parseInt(profile))) {
                            getContext().getContentResolver().notifyChange(
                                    DolbyProviderContract$DolbyState.CONTENT_URI_PROFILE, null);
                            updatedRows = 1;
                        } else {
                            Log.e(TAG, "update(), unable to load user settings");
                        }
                    } finally {
                        sIsLoadingUser = false;
                    }
                }
                // profileSuccessfully was never set in this branch, so clearing profile is
                // harmless: the end of update does not parse it.
                profile = null;
                break;
            case STORE_USER_SETTINGS:
                profile = uri.getLastPathSegment();
                Log.d(TAG, "update() execute store_user_settings to " + profile);
                // flag the user settings operation while it runs
                synchronized (this) {
                    try {
                        sIsLoadingUser = true;
                        // Storing needs only an initialized instance, and no notification is sent
                        // after it.
                        checkDolbyInstance();
                        if (DolbyAudioEffectHelper.storeDaxSettingsForUser(getContext(),
                                mDolbyAudio, Integer.parseInt(profile))) {
                            updatedRows = 1;
                        } else {
                            Log.e(TAG, "update(), unable to store user settings");
                        }
                    } finally {
                        sIsLoadingUser = false;
                    }
                }
                profile = null;
                break;
            case INIT_USER_SETTINGS:
                profile = uri.getLastPathSegment();
                Log.d(TAG, "update() execute init_user_settings to " + profile);
                // flag the user settings operation while it runs
                synchronized (this) {
                    try {
                        sIsLoadingUser = true;
                        checkDolbyInstance();
                        try {
                            // The initial profile is applied first and observers of the profile
                            // URI are told; only then are the resulting settings stored for the
                            // user, and the row count reflects that store step.
                            DolbyAudioEffectHelper.initDaxInitialProfile(getContext(), mDolbyAudio,
                                    Integer.parseInt(profile));
                            getContext().getContentResolver().notifyChange(
                                    DolbyProviderContract$DolbyState.CONTENT_URI_PROFILE, null);
                            if (DolbyAudioEffectHelper.storeDaxSettingsForUser(getContext(),
                                    mDolbyAudio, Integer.parseInt(profile))) {
                                updatedRows = 1;
                            } else {
                                Log.e(TAG, "update(), unable to store user settings");
                            }
                        } catch (Exception ex) {
                            Log.e(TAG, "update(), unable to initialize settings for user: "
                                    + profile);
                        }
                    } finally {
                        sIsLoadingUser = false;
                    }
                }
                profile = null;
                break;
            case RESTART_DOLBY_INSTANCE:
                Log.d(TAG, "update() restart Dolby's instance");
                // Release and recreation happen whatever the current state, and the branch reports
                // 1 row without checking the new instance.
                restartDolbyInstance();
                updatedRows = 1;
                break;
            default:
                // Not caught inside update, so an unsupported URI throws to the caller.
                throw new IllegalStateException("Unsupported updated operation: " + uri.toString());
        }

        // Runs only after a successful per-profile write or reset. It re-reads the modified state
        // and notifies the profile-modified URI only when the state changed. Example: a profile at
        // false receives new EQ gains and now reads true, so one notification goes to that URI
        // with the profile appended; a second gain change keeps it true and sends none.
        if (profileSuccessfully) {
            final boolean isProfileModifiedAfterUpdate =
                    DolbyAudioEffectHelper.isProfileSettingsModified(mDolbyAudio,
                                            Integer.parseInt(profile));
            if (isProfileModifiedAfterUpdate != isProfileModifiedBeforeUpdate) {
                getContext()
                .getContentResolver()
                .notifyChange(
                        DolbyProviderContract$DolbyProfileSettings.CONTENT_URI_PROFILE_MODIFIED
                        .buildUpon().appendPath(profile).build(), null);
            }
        }

        return updatedRows;
    }

    /**
     * Gets if Dolby settings are being loaded
     *
     * @return true if settings are being loaded
     */
    public static boolean isLoadingUser() {
        // Because the flag is static, this reports an operation running in any instance of the
        // provider within the process.
        return sIsLoadingUser;
    }

    /**
     * Releases the current effect, if any, and then creates a fresh one. It is synchronized on the
     * provider, so two callers cannot release and recreate at the same time. Errors from release,
     * including any Throwable, are only logged, so the new instance is still made.
     */
    private synchronized void restartDolbyInstance() {
        // force the release
        try {
            if (mDolbyAudio != null) {
                Log.d(TAG, "restartDolbyInstance,  Releasing current instance...");
                mDolbyAudio.release();
            }
        } catch (Throwable t) {
            Log.e(TAG, "restartDolbyInstance, error when releasing Dolby's instance", t);
        }

        Log.d(TAG, "restartDolbyInstance, Creating a new instance...");
        // The new instance is not checked here; the check methods call this again on a later
        // request if it is still not initialized.
        mDolbyAudio = new DolbyAudioEffect(0, 0);
    }

    /**
     * Recreates the effect when it is missing or not initialized, and is called before most effect
     * reads and writes. It does not require control.
     */
    private synchronized void checkDolbyInstance() {
        if (mDolbyAudio == null || !mDolbyAudio.isInitialized()) {
            restartDolbyInstance();
        }
    }

    /**
     * Stricter variant that also recreates the effect when the instance lacks control; used for
     * profile selection and for restoring user settings.
     */
    private synchronized void checkDolbyInstanceControl() {
        if (mDolbyAudio == null || !mDolbyAudio.isInitialized() || !mDolbyAudio.hasControl()) {
            restartDolbyInstance();
        }
    }

    /**
     * Stores the tuning file's profile names in the static map only when the helper returns
     * non-null. On failure the cache stays null, so the next supported-profiles query retries.
     */
    private void loadProfilesSupportedByDevice(){
        HashMap<String, Integer> profileNamesAtTuningFile = DolbyAudioEffectHelper.getProfileNamesAtTuningFile(mDolbyAudio);
        if(profileNamesAtTuningFile != null){
            sDeviceSupportedProfilesWithIdx = profileNamesAtTuningFile;
        }else{
            Log.e(TAG, "query, unable to get profiles supported at audio tuning file");
        }
    }

    /**
     * Loads GEQ presets from the DAX settings once per process and caches them statically. A null
     * result is cached as an empty list, so a failed read is not attempted again and later queries
     * return no rows.
     */
    private List<GeqPresetDefinition> getGeqPresetsDefinition(Context context) {
        //get GEQ presets object array
        if (sGeqPresetsDefinition == null) {
            Log.d(TAG, "getGeqPresetsDefinition(), load GeqPresets");
            List<GeqPresetDefinition> geqPresets = GeqPresetReader.readGeqPresetsFromDaxSettings();
            if (geqPresets != null) {
                sGeqPresetsDefinition = geqPresets;
            } else {
                sGeqPresetsDefinition = new ArrayList<GeqPresetDefinition>();
            }
        }
        return sGeqPresetsDefinition;
    }
}
