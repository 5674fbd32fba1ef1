package com.zalsalin.stubs;

import android.media.Spatializer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the device's spatializer, a device part: a Robolectric shadow of
 * Spatializer#getImmersiveAudioLevel, registered in robolectric.properties. The level is the one
 * a run gives it, none by default.
 */
@Implements(Spatializer.class)
public class ShadowDeviceSpatializer {
    private static int immersiveAudioLevel = Spatializer.SPATIALIZER_IMMERSIVE_LEVEL_NONE;

    public static void setImmersiveAudioLevel(int level) {
        immersiveAudioLevel = level;
    }

    /** No immersive level; tests call it, as Robolectric resets only its own shadows. */
    public static void reset() {
        immersiveAudioLevel = Spatializer.SPATIALIZER_IMMERSIVE_LEVEL_NONE;
    }

    @Implementation
    protected int getImmersiveAudioLevel() {
        return immersiveAudioLevel;
    }
}
