/*
 * Finds a file in the local temp collections by id and deletes that file's chunks from its device
 * folder in the cloud's external storage.
 */
package com.pg.sync.service;

import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * The files the gateway still holds, and their uploaded chunks in the cloud's external storage.
 */
public class SyncCloudUploadService {

	private MongoTemplate localMongoTemplate;

	public void setLocalMongoTemplate(MongoTemplate localMongoTemplate) {
		this.localMongoTemplate = localMongoTemplate;
	}

	public FileInfo getFileFromPG(String cloudName, String fileId, boolean sync) {
		// The flag picks TEMP_SYNC_FILE or TEMP_BACKUP_FILE; findById returns null when no
		// document has that id.
		return localMongoTemplate.findById(fileId, FileInfo.class, sync ? "TEMP_SYNC_FILE" : "TEMP_BACKUP_FILE");
	}

	public void deleteUploadedFiles(FileInfo fileInfo, String cloudName, String gatewayName) {
		File externalFolder = new File(PCHelperConstant.getExternalStoragePath(cloudName) + fileInfo.getDeviceUUID());
		for (String chunkFile : fileInfo.getChunkFiles()) {
			// deleteQuietly ignores absent files, so a partly uploaded file or a second call does
			// not throw.
			FileUtils.deleteQuietly(new File(externalFolder, chunkFile));
		}
	}
}
