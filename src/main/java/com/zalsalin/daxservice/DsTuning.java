package com.zalsalin.daxservice;

/**
 * Output ports of the Dolby engine. The ordinal is the port index that the engine and the
 * helper's tuning arrays use; the internal speaker is index 0.
 */
public enum DsTuning {
    internal_speaker, headphone, bluetooth, usb;

    public int toInt() {
        return ordinal();
    }
}
