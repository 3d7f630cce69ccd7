/*
 * Maps a DEVICE document; UtilService.getAllDeviceForUser groups these by user name, so each needs
 * a non-null userName.
 */
package com.parablu.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "DEVICE")
public class Device {

	private String userName;
	private String deviceUUID;
	private String deviceName;

	public String getUserName() {
		return userName;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public String getDeviceName() {
		return deviceName;
	}
}
