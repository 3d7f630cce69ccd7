package com.pg.service;

import com.parablu.pcbd.domain.Cloud;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;

/**
 * Uploads again to external storage the backup files whose upload failed.
 */
public class UploadService {

	private static Logger logger = LoggerFactory.getLogger(UploadService.class);

	private static final String FAILED_BACKUP = "FAILED_BACKUP";

	private MongoTemplate localMongoTemplate;

	public void setLocalMongoTemplate(MongoTemplate localMongoTemplate) {
		this.localMongoTemplate = localMongoTemplate;
	}

	public List<FileInfo> getFaileFilesForReUpload(String cloudName) {
		return localMongoTemplate.findAll(FileInfo.class, FAILED_BACKUP);
	}

	public boolean restoreFailedFiles(FileInfo fileInfo, Cloud cloud) throws IOException {
		return uploadChunks(fileInfo, cloud, PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloud.getCloudName()), FAILED_BACKUP);
	}

	/**
	 * Copies each chunk of the file from the device's chunk folder under uploadPath to the cloud's
	 * external storage, then removes the file's record from failedCollection. A missing chunk leaves
	 * the record and gives false.
	 */
	public boolean uploadChunks(FileInfo fileInfo, Cloud cloud, String uploadPath, String failedCollection) throws IOException {
		File chunkFolder = new File(uploadPath + fileInfo.getDeviceUUID(), "chunk");
		File externalFolder = new File(PCHelperConstant.getExternalStoragePath(cloud.getCloudName()) + fileInfo.getDeviceUUID());
		for (String chunkFile : fileInfo.getChunkFiles()) {
			File chunk = new File(chunkFolder, chunkFile);
			if (!chunk.isFile()) {
				logger.error("chunk missing, upload left for a later run ...." + chunk);
				return false;
			}
			FileUtils.copyFileToDirectory(chunk, externalFolder);
		}
		localMongoTemplate.remove(fileInfo, failedCollection);
		return true;
	}
}
