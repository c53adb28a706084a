/*
 * Called once per device found, then once more when the search time ends.
 */
package com.tortebex.easylink.listener;

import com.tortebex.easylink.device.DeviceInfo;

public interface SearchDeviceListener {
    void onSearchResult(DeviceInfo deviceInfo);

    void onSearchComplete();
}
