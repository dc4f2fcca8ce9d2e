package com.elvator.storage;

import com.elvator.device.DeviceInfo;

/**
 * Another name for DeviceInfo: StorageUtils.getStoragePaths is DeviceInfo.getStoragePaths.
 */
public final class StorageUtils extends DeviceInfo {
    private StorageUtils() {
    }
}
