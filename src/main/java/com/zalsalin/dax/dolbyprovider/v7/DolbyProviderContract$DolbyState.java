/*
 * Extends the inherited state contract with head-tracking URIs under the provider's "/7/" paths,
 * "0"/"1" strings for whether a feature is supported, and a fixed list of audio profile ids.
 */
package com.zalsalin.dax.dolbyprovider.v7;

import android.net.Uri;

public class DolbyProviderContract$DolbyState extends com.zalsalin.dax.dolbyprovider.v6.DolbyProviderContract$DolbyState {
  public static final Uri CONTENT_URI_HEADTRACKING_SUPPORTED;
  
  public static final Uri CONTENT_URI_HEADTRACKING_ENABLED;
  
  public static String FEATURE_NOT_SUPPORTED;
  
  public static String FEATURE_SUPPORTED;
  
  public static interface AudioProfiles {
    /**
     * Seven ids in ascending order; 5, 6 and 7 are skipped.
     */
    public static final int[] VALUES = new int[] { 0, 1, 2, 3, 4, 8, 9 };
  }
  
  static {
    CONTENT_URI_HEADTRACKING_SUPPORTED = Uri.parse("content://com.zalsalin.daxservice.dolbyprovider/7/ht_supported");
    CONTENT_URI_HEADTRACKING_ENABLED = Uri.parse("content://com.zalsalin.daxservice.dolbyprovider/7/ht_enabled");
    FEATURE_NOT_SUPPORTED = "0";
    FEATURE_SUPPORTED = "1";
  }
}
