/*
 * Sync counterpart of UploadService's retry: it reads the local FAILED_SYNC collection and hands
 * each file to UploadService.uploadChunks with the syncupload folder, so one copy routine serves
 * both backups and syncs.
 */
package com.pg.sync.service;

import com.parablu.pcbd.domain.Cloud;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UploadService;

import java.io.IOException;
import java.util.List;

import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * Uploads again to external storage the sync files whose upload failed.
 */
public class SyncUploadService {

	private static final String FAILED_SYNC = "FAILED_SYNC";

	private MongoTemplate localMongoTemplate;

	private UploadService uploadService;

	public void setLocalMongoTemplate(MongoTemplate localMongoTemplate) {
		this.localMongoTemplate = localMongoTemplate;
	}

	public void setUploadService(UploadService uploadService) {
		this.uploadService = uploadService;
	}

	public List<FileInfo> getSyncFailFilesForReUpload(String cloudName) {
		return localMongoTemplate.findAll(FileInfo.class, FAILED_SYNC);
	}

	public boolean restoreSyncFailedFiles(FileInfo fileInfo, Cloud cloud) throws IOException {
		// uploadChunks removes the record from FAILED_SYNC only after copying every chunk; when a
		// chunk file is absent it returns false and the record stays for a later run.
		return uploadService.uploadChunks(fileInfo, cloud, PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloud.getCloudName()), FAILED_SYNC);
	}
}
