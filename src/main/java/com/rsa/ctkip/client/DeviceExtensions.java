package com.rsa.ctkip.client;

import com.rsa.securidlib.DeviceIdentity;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;

/**
 * DeviceExtensions
 * 
 * An instance of this class represents a set of CTKIP Extensions that
 * contains the device binding id and the device class id of the host
 * platform, ready to be added to a ClientHello request message.
 *
 */
class DeviceExtensions
{
	final TokenImporter importer;

	/** A string for xml extensions to the ctkip client hello message */
	private String extensionsXml;

	/** To hold the DeviceIdentity instance to get the device id and classid */
	private DeviceIdentity deviceIdentity;

	/**
	 * Create container for CTKIP extensions.
	 * @param deviceIdentity A DeviceIdentity instance
	 *        used for getting the device id and classid 
	 */
	public DeviceExtensions(TokenImporter importer, DeviceIdentity deviceIdentity)
	{
		this.importer = importer;
		this.extensionsXml = "";
		this.deviceIdentity = deviceIdentity;

		if(deviceIdentity != null)	
		{
			String deviceID = "";
			try
			{
				deviceID = deviceIdentity.getDeviceId();
			} catch(DeviceIDInaccessibleException ex) {
				// Silent catch for DeviceId Inaccessible,
				// an empty device id is used.
			}
			
			this.extensionsXml =
				// begin extensions section
				"<Extensions>" +

				// extension tag id 1: DeviceBindingId
				"<Extension>" +
				"<DeviceBindingId>" + deviceID + "</DeviceBindingId>" +
				"</Extension>" +

				// extension tag id 2: DeviceClassId
				"<Extension>" +
				"<DeviceClassId>" + this.deviceIdentity.getDeviceClassId() + "</DeviceClassId>" +
				"</Extension>" +

				// end extensions section
				"</Extensions>";
		}
	}

	/**
	 * Get the extension information encoded as a string with xml elements.
	 * @return - The contents of the xml extensions section formatted and ready
	 * to be added to a ClientHello request message.
	 */
	@Override
	public String toString( )
	{
		return this.extensionsXml;
	}
}
