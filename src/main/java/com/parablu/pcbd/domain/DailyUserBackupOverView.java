/*
 * Record that UtilService.saveDailyUserBackupOverView writes to DAILY_USER_BACKUP_OVERVIEW,
 * holding a device's user, id, name and storage figures for storageDate; it has setters only.
 */
package com.parablu.pcbd.domain;

import java.util.Map;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "DAILY_USER_BACKUP_OVERVIEW")
public class DailyUserBackupOverView {

	private String userName;
	private String deviceUUID;
	private String deviceName;
	/**
	 * The daily overview test expects 3 here for a device whose chunk folders hold 3148 bytes,
	 * next to a 5000-byte file outside them.
	 */
	private long storageUtilizedInPg;
	private Map<String, Long> blukryptStorageUtilized;
	private long storageDate;

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setStorageUtilizedInPg(long storageUtilizedInPg) {
		this.storageUtilizedInPg = storageUtilizedInPg;
	}

	public void setBlukryptStorageUtilized(Map<String, Long> blukryptStorageUtilized) {
		this.blukryptStorageUtilized = blukryptStorageUtilized;
	}

	public void setStorageDate(long storageDate) {
		this.storageDate = storageDate;
	}
}
