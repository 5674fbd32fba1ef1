/*
 * Gathers the content URIs for the overall effect state (status, version, active flag, speaker
 * layout, default and current profile, and supported profiles) with the text values those settings
 * use. The fields are set once in the static block when the class is first used, and later
 * versions inherit them.
 */
package com.zalsalin.dax.dolbyprovider.v3;

import android.net.Uri;

public class DolbyProviderContract$DolbyState {
  public static final Uri CONTENT_URI_DOLBY_STATUS;
  
  public static final Uri CONTENT_URI_DOLBY_VERSION;
  
  public static final Uri CONTENT_URI_IS_MONO_SPEAKER;
  
  public static final Uri CONTENT_URI_DOLBY_ACTIVE;
  
  public static final Uri CONTENT_URI_DEFAULT_PROFILE;
  
  public static final Uri CONTENT_URI_PROFILE;
  
  public static final Uri CONTENT_URI_SUPPORTED_PROFILES;
  
  public static String STATE_ENABLED;
  
  public static String STATE_DISABLED;
  
  public static String DOLBY_IS_MONO_SPEAKER;
  
  public static String DOLBY_IS_STEREO_SPEAKER;
  
  static {
    CONTENT_URI_DOLBY_STATUS = Uri.parse("content://com.zalsalin.daxservice.dolbyprovider/3/status");
    // Unlike the rest, the version URI has no "/3" segment, so its path does not depend on the
    // contract version.
    CONTENT_URI_DOLBY_VERSION = Uri.parse("content://com.zalsalin.daxservice.dolbyprovider/dolby_version");
    CONTENT_URI_IS_MONO_SPEAKER = Uri.parse("content://com.zalsalin.daxservice.dolbyprovider/3/is_mono_speaker");
    CONTENT_URI_DOLBY_ACTIVE = Uri.parse("content://com.zalsalin.daxservice.dolbyprovider/3/active");
    CONTENT_URI_DEFAULT_PROFILE = Uri.parse("content://com.zalsalin.daxservice.dolbyprovider/3/default_profile");
    CONTENT_URI_PROFILE = Uri.parse("content://com.zalsalin.daxservice.dolbyprovider/3/profile");
    CONTENT_URI_SUPPORTED_PROFILES = Uri.parse("content://com.zalsalin.daxservice.dolbyprovider/3/supported_profiles");
    STATE_ENABLED = "1";
    STATE_DISABLED = "0";
    // Speaker layout is text, "mono" or "stereo", rather than the "1"/"0" pair.
    DOLBY_IS_MONO_SPEAKER = "mono";
    DOLBY_IS_STEREO_SPEAKER = "stereo";
  }
}
