/*
 * A single callback that receives the DeviceInfo of the terminal that was lost.
 */
package com.tortebex.easylink.listener;

import com.tortebex.easylink.device.DeviceInfo;

/**
 * Told when a connected device goes away unasked.
 */
public interface IDeviceStateChangeListener {
    void onDisconnected(DeviceInfo deviceInfo);
}
