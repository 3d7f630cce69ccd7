/*
 * Mutable bean passed between the failed collections, the local queues and temp collections, and
 * the upload and delete steps, which join deviceUUID and each chunk name into file paths.
 */
package com.pg.domain;

import java.util.List;
import java.util.Objects;

/**
 * A file of a device, as kept in the upload queues and the failed and temp collections; equal by id.
 */
public class FileInfo {

	private String id;
	private String userName;
	private String fileName;
	private String filePath;
	private String deviceUUID;
	/**
	 * Chunk file names inside the device's chunk folder; the upload and delete loops iterate it
	 * directly, so it must not be null there.
	 */
	private List<String> chunkFiles;
	private long uploadedTimestamp;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public List<String> getChunkFiles() {
		return chunkFiles;
	}

	public void setChunkFiles(List<String> chunkFiles) {
		this.chunkFiles = chunkFiles;
	}

	public long getUploadedTimestamp() {
		return uploadedTimestamp;
	}

	public void setUploadedTimestamp(long uploadedTimestamp) {
		this.uploadedTimestamp = uploadedTimestamp;
	}

	@Override
	public boolean equals(Object other) {
		// Only id decides, so two instances with the same id count as one in a set or map, and two
		// null ids are equal.
		return other instanceof FileInfo && Objects.equals(id, ((FileInfo) other).id);
	}

	@Override
	public int hashCode() {
		// Matches equals: the hash of id, or 0 when id is null.
		return Objects.hashCode(id);
	}
}
