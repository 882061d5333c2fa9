/*
 * Lists kinds of device identifier; their ordinals key the identifier maps, and DEVID_UNSET is
 * skipped.
 */
package com.rsa.securidlib.android.device;

public enum DeviceIdType {
    DEVID_UNSET, DEVID_IMEI, DEVID_MAC, DEVID_HWSN;

    public static DeviceIdType[] cloneValues() {
        return values().clone();
    }
}
