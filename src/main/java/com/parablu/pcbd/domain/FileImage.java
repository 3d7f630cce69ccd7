/*
 * Maps a FILE_IMAGE document; a FileRevision embeds a copy as consolidatedImage, and
 * UtilService.deleteRevision removes the image by its id.
 */
package com.parablu.pcbd.domain;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "FILE_IMAGE")
public class FileImage {

	private ObjectId id;
	private String fileName;
	private String devicePath;

	public ObjectId getId() {
		return id;
	}

	public String getFileName() {
		return fileName;
	}

	public String getDevicePath() {
		return devicePath;
	}
}
