package com.pg.service;

import com.parablu.pcbd.domain.BlocklistedFolders;
import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.Cloud;
import com.pg.element.DeletedUser;
import com.pg.element.FileStatusElement;
import com.pg.helper.constant.PCHelperConstant;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Deletes from a cloud's external storage (the folder PCHelperConstant.getExternalStoragePath names)
 * the device folders of deleted users and the chunks that no file references.
 */
public class DeleteExternalStorageDataService {

	private static Logger logger = LoggerFactory.getLogger(DeleteExternalStorageDataService.class);

	private static final String CHUNK_DETAIL = "CHUNK_DETAIL";

	private MongoTemplate mainMongoTemplate;

	public void setMainMongoTemplate(MongoTemplate mainMongoTemplate) {
		this.mainMongoTemplate = mainMongoTemplate;
	}

	public void deleteExternalStorageData(Cloud cloud) throws IOException {
		String externalStoragePath = PCHelperConstant.getExternalStoragePath(cloud.getCloudName());
		for (DeletedUser deletedUser : mainMongoTemplate.findAll(DeletedUser.class)) {
			for (String deviceUUID : deletedUser.getDeviceUUIDs()) {
				FileUtils.deleteDirectory(new File(externalStoragePath + deviceUUID));
			}
		}
	}

	public List<ChunkDetail> getUnreferencedChunks(int cloudId, String collectionName, List<ObjectId> excludedIds, int limit) {
		return mainMongoTemplate.find(new Query(Criteria.where("referenceCount").is(0).and("_id").nin(excludedIds)).limit(limit), ChunkDetail.class, collectionName);
	}

	/**
	 * Deletes the chunk's external object, then its record from the chunk collection that holds it.
	 * When the object cannot be deleted the record stays and the status is false.
	 */
	public FileStatusElement deleteChunkFromCloud(Cloud cloud, ChunkDetail chunkDetail, List<BlocklistedFolders> blocklistedFolders) {
		FileStatusElement fileStatusElement = new FileStatusElement();
		File chunk = new File(PCHelperConstant.getExternalStoragePath(cloud.getCloudName()) + chunkDetail.getCloudChunkName());
		if (chunk.exists() && !chunk.delete()) {
			logger.error("could not delete chunk ...." + chunk);
			return fileStatusElement;
		}
		for (String collectionName : mainMongoTemplate.getCollectionNames()) {
			if (collectionName.startsWith(CHUNK_DETAIL)) {
				mainMongoTemplate.remove(new Query(Criteria.where("_id").is(chunkDetail.getId())), collectionName);
			}
		}
		fileStatusElement.setDeleteStatus(true);
		return fileStatusElement;
	}
}
