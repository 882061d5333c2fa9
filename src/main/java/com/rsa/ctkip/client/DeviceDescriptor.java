/*
 * Builds the Version, Manufacturer and FormFactor XML fragment that describes the device, and
 * toString returns it as the provisioning input. Version and FormFactor are filled from DeviceInfo
 * only when both values are present; otherwise they stay empty elements.
 */
package com.rsa.ctkip.client;

import com.rsa.securidlib.DeviceInfo;

class DeviceDescriptor 
{
	private String description;
	final TokenImporter importer;
	private DeviceInfo device = null;
	

	public DeviceDescriptor(TokenImporter importer, DeviceInfo deviceInfo) 
	{
		this.importer = importer;
		
		this.description = "<Version></Version>" +
		   	"<Manufacturer>Example Vendor Ltd.</Manufacturer>" +
		    "<FormFactor></FormFactor>";	
		
		this.device = deviceInfo;
		
		if ( this.device != null )
		{
			// Both values are needed; if either is null, both elements stay empty.
			if (this.device.getVersion() != null && this.device.getPlatformName() != null)
			{
				this.description = "<Version>" + this.device.getVersion() + "</Version>" +
				   	"<Manufacturer>Example Vendor Ltd.</Manufacturer>" +
				    "<FormFactor>" + this.device.getPlatformName() + "</FormFactor>";
			}
		}
	}

	public String toString() 
	{
		return description;
	}
}
