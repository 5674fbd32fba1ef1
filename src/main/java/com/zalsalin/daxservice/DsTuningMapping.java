package com.zalsalin.daxservice;

import android.media.AudioDeviceInfo;

public class DsTuningMapping {
    /**
     * Maps an AudioDeviceInfo type to the engine port that tunes it. Types without a port of
     * their own, the built-in speaker among them, map to the internal speaker.
     */
    public static DsTuning getActiveDevice(int deviceType) {
        switch (deviceType) {
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                return DsTuning.headphone;
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
                return DsTuning.bluetooth;
            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return DsTuning.usb;
            default:
                return DsTuning.internal_speaker;
        }
    }
}
