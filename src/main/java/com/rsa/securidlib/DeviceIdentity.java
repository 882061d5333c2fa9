package com.rsa.securidlib;

import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;

/**
 * What a server is told of this device: its id and its device class.
 */
public interface DeviceIdentity {

	String getDeviceId() throws DeviceIDInaccessibleException;

	String getDeviceClassId();
}
