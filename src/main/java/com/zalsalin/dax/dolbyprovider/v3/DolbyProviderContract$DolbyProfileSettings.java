/*
 * Gathers the content URIs, column names and state strings used to read and change one audio
 * profile's settings through the provider's version 3 profile paths. It also has a parser that
 * turns a gains string back into an int array. All constants are set in the static block, which
 * runs once when the class is first used. For example, "[3, -2, 0]" is trimmed, cut to "3, -2, 0",
 * split into three parts and returned as {3, -2, 0}.
 */
package com.zalsalin.dax.dolbyprovider.v3;

import android.net.Uri;
import android.text.TextUtils;

public class DolbyProviderContract$DolbyProfileSettings {
  public static final Uri CONTENT_URI_EQ_GAIN;
  
  public static final Uri CONTENT_URI_VOLUME_LEVELER_ENABLED;
  
  public static final Uri CONTENT_URI_SPEAKER_SURROUND_VIRTUALIZER;
  
  public static final Uri CONTENT_URI_HEADPHONE_SURROUND_VIRTUALIZER;
  
  public static final Uri CONTENT_URI_DIALOG_ENHANCER;
  
  public static final Uri CONTENT_URI_INTELLIGENT_EQUALIZER_PRESET;
  
  public static final Uri CONTENT_URI_RESET_PROFILE;
  
  public static final Uri CONTENT_URI_RESET_EQ_GAIN;
  
  public static final Uri CONTENT_URI_PROFILE_MODIFIED;
  
  public static String COL_EQUALIZER_GAINS;
  
  public static String COL_DIALOG_ENHANCER;
  
  public static String COL_DIALOG_ENHANCER_AMOUNT;
  
  public static String COL_VOLUME_LEVELER;
  
  public static String COL_IEQ_PRESET;
  
  public static String COL_SURROUND_VIRTUALIZER_ENABLED;
  
  public static String COL_IS_PROFILE_MODIFIED;
  
  public static String STATE_ENABLED;
  
  public static String STATE_DISABLED;
  
  // Parses a bracketed, comma-separated list such as "[1, 2, 3]".
  public static int[] convertGainsFromString(String str) {
    // A null str throws NullPointerException from trim. Empty or blank input is rejected here.
    // Brackets are not checked: the first and last characters left after trim are always dropped.
    str = str.trim();
    if (TextUtils.isEmpty(str))
      throw new IllegalArgumentException("invalid equalizer gains string format: " + str + ". Please use, for instance: [1, 2, 3, ..., 20]"); 
    // Splitting needs exactly a comma and a space. "[1,2]" yields the one part "1,2", and "[]"
    // yields one empty part, and both make parseInt throw NumberFormatException. A one-character
    // string makes substring throw.
    String[] parts = str.substring(1, str.length() - 1).split(", ");
    int[] gains = new int[parts.length];
    for (int index = 0; index < parts.length; index++) {
      // Trimming each part tolerates extra spaces, so "[1,  2]" still gives {1, 2}.
      gains[index] = Integer.parseInt(parts[index].trim());
    }
    return gains;
  }
  
  static {
    // Every settings URI shares the provider authority and the "/3/profile/" prefix; only the last
    // segment picks the setting.
    CONTENT_URI_EQ_GAIN = Uri.parse("content://com.zalsalin.daxservice.dolbyprovider/3/profile/eq_gain");
    CONTENT_URI_VOLUME_LEVELER_ENABLED = Uri.parse("content://com.zalsalin.daxservice.dolbyprovider/3/profile/vl");
    CONTENT_URI_SPEAKER_SURROUND_VIRTUALIZER = Uri.parse("content://com.zalsalin.daxservice.dolbyprovider/3/profile/speaker_sv");
    CONTENT_URI_HEADPHONE_SURROUND_VIRTUALIZER = Uri.parse("content://com.zalsalin.daxservice.dolbyprovider/3/profile/headphone_sv");
    CONTENT_URI_DIALOG_ENHANCER = Uri.parse("content://com.zalsalin.daxservice.dolbyprovider/3/profile/de");
    CONTENT_URI_INTELLIGENT_EQUALIZER_PRESET = Uri.parse("content://com.zalsalin.daxservice.dolbyprovider/3/profile/ieq");
    CONTENT_URI_RESET_PROFILE = Uri.parse("content://com.zalsalin.daxservice.dolbyprovider/3/profile/reset");
    CONTENT_URI_RESET_EQ_GAIN = Uri.parse("content://com.zalsalin.daxservice.dolbyprovider/3/profile/reset_eq_gain");
    CONTENT_URI_PROFILE_MODIFIED = Uri.parse("content://com.zalsalin.daxservice.dolbyprovider/3/profile/is_modified");
    COL_EQUALIZER_GAINS = "eq_gains";
    COL_DIALOG_ENHANCER = "dialog_enhancer";
    COL_DIALOG_ENHANCER_AMOUNT = "dialog_enhancer_amount";
    COL_VOLUME_LEVELER = "volume_leveler";
    COL_IEQ_PRESET = "ieq_preset";
    COL_SURROUND_VIRTUALIZER_ENABLED = "surround_virtualizer";
    COL_IS_PROFILE_MODIFIED = "is_modified";
    // Enabled and disabled are carried as the text "1" and "0", not as booleans.
    STATE_ENABLED = "1";
    STATE_DISABLED = "0";
  }
}
