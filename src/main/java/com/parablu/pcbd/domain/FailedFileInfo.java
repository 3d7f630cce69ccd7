/*
 * Read-only view of a failed backup or sync record, fetched per user from FAILED_FILE or
 * FAILED_SYNC_FILE by UtilService; deleteFailedFile and deleteSyncFailedFile later remove such a
 * record by an ObjectId built from a hex id string.
 */
package com.parablu.pcbd.domain;

import java.util.List;

import org.bson.types.ObjectId;

/**
 * A FAILED_FILE or FAILED_SYNC_FILE record; its getters carry the FileInfo fields through BeanUtils.copyProperties.
 */
public class FailedFileInfo {

	private ObjectId id;
	private String userName;
	private String fileName;
	private String filePath;
	private String deviceUUID;
	private List<String> chunkFiles;
	private long uploadedTimestamp;

	public ObjectId getId() {
		return id;
	}

	public String getUserName() {
		return userName;
	}

	public String getFileName() {
		return fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public List<String> getChunkFiles() {
		return chunkFiles;
	}

	public long getUploadedTimestamp() {
		return uploadedTimestamp;
	}
}
