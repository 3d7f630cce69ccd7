/*
 * Maps a FILE_REVISION document; UtilService selects a user's revisions with lastModifiedTime
 * strictly before a cutoff, and the purge test expects a size-100 revision to lower its user's
 * sync total by 100.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "FILE_REVISION")
public class FileRevision {

	private ObjectId id;
	private String userName;
	private long size;
	private long lastModifiedTime;
	private FileImage consolidatedImage;

	public ObjectId getId() {
		return id;
	}

	public String getUserName() {
		return userName;
	}

	public long getSize() {
		return size;
	}

	public long getLastModifiedTime() {
		return lastModifiedTime;
	}

	public FileImage getConsolidatedImage() {
		return consolidatedImage;
	}
}
