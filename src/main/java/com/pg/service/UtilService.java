/*
 * Query and update wrappers over two MongoTemplates, the main DB for shared records and the local
 * DB for the gateway's queues and temp files, plus two loops that also delete files on disk.
 * getCloud turns a cloudId into the cloud name that disk paths need. deleteUnReferencedChunks
 * works in rounds with DeleteExternalStorageDataService, which fetches batches of unreferenced
 * chunks and deletes them one by one.
 */
package com.pg.service;

import com.parablu.pcbd.domain.BlackListUser;
import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.DailyUserBackupOverView;
import com.parablu.pcbd.domain.Device;
import com.parablu.pcbd.domain.FailedFileInfo;
import com.parablu.pcbd.domain.FileImage;
import com.parablu.pcbd.domain.FileRevision;
import com.parablu.pcbd.domain.SyncPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.domain.FileInfo;
import com.pg.element.DeletedUser;
import com.pg.element.DeletedUsersElement;
import com.pg.helper.constant.PCHelperConstant;

import java.io.File;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

/**
 * The lookups and changes that the jobs make on the main DB and on the gateway's local (temp) DB.
 */
public class UtilService {

	private static Logger logger = LoggerFactory.getLogger(UtilService.class);

	private static final String BACKUP_FILE = "BACKUP_FILE";
	private static final String SHARED_FILE = "SHARED_FILE";
	private static final String FAILED_FILE = "FAILED_FILE";
	private static final String FAILED_SYNC_FILE = "FAILED_SYNC_FILE";
	private static final String CHUNK_DETAIL = "CHUNK_DETAIL";
	private static final String THREAD_SIZE = "THREAD_SIZE";
	private static final String USER_SYNC_OVERVIEW = "USER_SYNC_OVERVIEW";
	private static final String SYNC_OVERVIEW = "SYNC_OVERVIEW";
	private static final String DAILY_SYNC_OVERVIEW = "DAILY_SYNC_OVERVIEW";
	/**
	 * BACKUP_QUEUE, SYNC_QUEUE and the two TEMP_ collections are used only through
	 * localMongoTemplate; the other names belong to the main DB.
	 */
	private static final String BACKUP_QUEUE = "BACKUP_QUEUE";
	private static final String SYNC_QUEUE = "SYNC_QUEUE";
	private static final String TEMP_BACKUP_FILE = "TEMP_BACKUP_FILE";
	private static final String TEMP_SYNC_FILE = "TEMP_SYNC_FILE";
	private static final String USER_NAME = "userName";
	private static final String SIZE = "size";

	private MongoTemplate mainMongoTemplate;

	private MongoTemplate localMongoTemplate;

	/**
	 * Supplies the batches of unreferenced chunks and the per-chunk delete that
	 * deleteUnReferencedChunks loops over.
	 */
	private DeleteExternalStorageDataService deleteExternalStorageDataService;

	public void setMainMongoTemplate(MongoTemplate mainMongoTemplate) {
		this.mainMongoTemplate = mainMongoTemplate;
	}

	public void setLocalMongoTemplate(MongoTemplate localMongoTemplate) {
		this.localMongoTemplate = localMongoTemplate;
	}

	public void setDeleteExternalStorageDataService(DeleteExternalStorageDataService deleteExternalStorageDataService) {
		this.deleteExternalStorageDataService = deleteExternalStorageDataService;
	}

	public Cloud getCloud(int cloudId) {
		// findOne gives null for an unknown cloudId, and the methods here that call getCloudName
		// on the result then throw NullPointerException.
		return mainMongoTemplate.findOne(new Query(Criteria.where("cloudId").is(cloudId)), Cloud.class);
	}

	public List<User> getAllUser(int cloudId) {
		return mainMongoTemplate.findAll(User.class);
	}

	public SyncPolicy getSyncpolicyByName(int cloudId, String policyName) {
		return mainMongoTemplate.findOne(new Query(Criteria.where("policyName").is(policyName)), SyncPolicy.class);
	}

	public List<FileRevision> getAllSyncFilesToBeDeletedByUserName(int cloudId, long filesExpiredDate, String userName) {
		// lt is strict: a revision modified exactly at filesExpiredDate stays.
		return mainMongoTemplate.find(new Query(Criteria.where(USER_NAME).is(userName).and("lastModifiedTime").lt(filesExpiredDate)), FileRevision.class);
	}

	public void deleteRevision(int cloudId, String revisionId, String imageId) {
		// Both ids must be 24-character hex strings or new ObjectId throws
		// IllegalArgumentException; the revision goes first, so a bad imageId leaves the revision
		// already removed.
		mainMongoTemplate.remove(new Query(Criteria.where("_id").is(new ObjectId(revisionId))), FileRevision.class);
		mainMongoTemplate.remove(new Query(Criteria.where("_id").is(new ObjectId(imageId))), FileImage.class);
	}

	public void deleteSharedFileImage(String devicePath, String fileName, String userName) {
		mainMongoTemplate.remove(new Query(Criteria.where("devicePath").is(devicePath).and("fileName").is(fileName).and(USER_NAME).is(userName)), SHARED_FILE);
	}

	public void updateUserSyncOverview(String userName, long size) {
		// inc by -size lowers the total, so 500 with size 100 gives 400; upsert creates the user's
		// document with size -size when none exists.
		mainMongoTemplate.upsert(new Query(Criteria.where(USER_NAME).is(userName)), new Update().inc(SIZE, -size), USER_SYNC_OVERVIEW);
	}

	public void updateSyncOverview(long size) {
		// The empty query matches any document, so a single SYNC_OVERVIEW document carries the
		// global total; with none, one is created holding -size.
		mainMongoTemplate.upsert(new Query(), new Update().inc(SIZE, -size), SYNC_OVERVIEW);
	}

	public void updateDailySyncOverView(int cloudId, long storageDate, double size) {
		// Keyed by storageDate: the first decrement for a date creates its document with the
		// negated size, such as -100 for a size-100 revision.
		mainMongoTemplate.upsert(new Query(Criteria.where("storageDate").is(storageDate)), new Update().inc(SIZE, -size), DAILY_SYNC_OVERVIEW);
	}

	public void removeBackupFromTempDb(Cloud cloud, ObjectId fileId, boolean sync) {
		localMongoTemplate.remove(new Query(Criteria.where("_id").is(fileId)), sync ? TEMP_SYNC_FILE : TEMP_BACKUP_FILE);
	}

	public void dereferanceSyncTable(int cloudId, String cloudName, String userName, String fileName, String filePath) {
		// Removes every temp sync record with this user, name and path, not just the first.
		localMongoTemplate.remove(new Query(Criteria.where(USER_NAME).is(userName).and("fileName").is(fileName).and("filePath").is(filePath)), TEMP_SYNC_FILE);
	}

	public List<BlackListUser> getAllBlackListUsers(int cloudId) {
		return mainMongoTemplate.findAll(BlackListUser.class);
	}

	public boolean checkBackupFileExistForUserByName(String userName) {
		return mainMongoTemplate.exists(new Query(Criteria.where(USER_NAME).is(userName)), BACKUP_FILE);
	}

	public boolean isFileUploadedToday(String userName) {
		// Start of the current day in the JVM's default time zone, in epoch milliseconds; an
		// upload at or after it counts as today, so one two days old does not.
		long startOfToday = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
		return mainMongoTemplate.exists(new Query(Criteria.where(USER_NAME).is(userName).and("uploadedTimestamp").gte(startOfToday)), BACKUP_FILE);
	}

	public void deleteBlackListUser(int cloudId, String userName, String componentName) {
		// Both fields must match, so the same user listed under another component stays listed.
		mainMongoTemplate.remove(new Query(Criteria.where(USER_NAME).is(userName).and("componentName").is(componentName)), BlackListUser.class);
	}

	/**
	 * Deletes each backed-up file that its user deleted: its chunks in the device's chunk folder,
	 * their copies in external storage, then its record.
	 */
	public void deleteAllDeletedBackupFiles(int cloudId) {
		// The cloud name is resolved once for both path roots; an unknown cloudId fails here,
		// before any file or record is touched.
		String cloudName = getCloud(cloudId).getCloudName();
		// Every record flagged deleted is loaded at once; each must carry chunkFiles, which the
		// inner loop iterates.
		for (FileInfo fileInfo : mainMongoTemplate.find(new Query(Criteria.where("deleted").is(true)), FileInfo.class, BACKUP_FILE)) {
			File chunkFolder = new File(PCHelperConstant.getPropertyFileValueDefaultUploadPath(cloudName) + fileInfo.getDeviceUUID(), "chunk");
			File externalFolder = new File(PCHelperConstant.getExternalStoragePath(cloudName) + fileInfo.getDeviceUUID());
			for (String chunkFile : fileInfo.getChunkFiles()) {
				// deleteQuietly ignores absent files and failures, so a chunk present in only one
				// of the two places does not stop the loop.
				FileUtils.deleteQuietly(new File(chunkFolder, chunkFile));
				FileUtils.deleteQuietly(new File(externalFolder, chunkFile));
			}
			// Removal by entity matches the record's id, and comes after its chunks are gone.
			mainMongoTemplate.remove(fileInfo, BACKUP_FILE);
			logger.debug("deleted backup file ...." + fileInfo.getFileName());
		}
	}

	/**
	 * Deletes the unreferenced chunks of CHUNK_DETAIL; a chunk that cannot be deleted is left for a
	 * later run.
	 */
	public void deleteUnReferencedChunks(int cloudId) {
		Cloud cloud = getCloud(cloudId);
		List<ObjectId> failedChunkIds = new ArrayList<>();
		List<ChunkDetail> chunks;
		// Each round asks for up to 100 chunks with referenceCount 0 whose ids are not in
		// failedChunkIds; deleted ones leave the collection and failed ones join the exclusion
		// list, so the loop ends once a round finds nothing new. With 250 deletable chunks the
		// rounds return 100, 100, 50, then none.
		while (!(chunks = deleteExternalStorageDataService.getUnreferencedChunks(cloudId, CHUNK_DETAIL, failedChunkIds, 100)).isEmpty()) {
			for (ChunkDetail chunkDetail : chunks) {
				// False means the record was kept; without adding its id the next round would
				// return the same chunk and the loop would never end.
				if (!deleteExternalStorageDataService.deleteChunkFromCloud(cloud, chunkDetail, new ArrayList<>()).isDeleteStatus()) {
					failedChunkIds.add(chunkDetail.getId());
				}
			}
		}
	}

	public Map<String, List<Device>> getAllDeviceForUser(int cloudId) {
		// groupingBy throws NullPointerException for a device whose userName is null.
		return mainMongoTemplate.findAll(Device.class).stream().collect(Collectors.groupingBy(Device::getUserName));
	}

	public void saveDailyUserBackupOverView(int cloudId, DailyUserBackupOverView dailyUserBackupOverView) {
		// insert, not save: each call adds a document, so two calls for one day store two records.
		mainMongoTemplate.insert(dailyUserBackupOverView);
	}

	public List<DeletedUsersElement> getAllDeletedUsers(int cloudId) {
		// Always a one-element list for the given cloud, holding every DELETED_USER record of the
		// main DB.
		return Collections.singletonList(new DeletedUsersElement(cloudId, getCloud(cloudId).getCloudName(), mainMongoTemplate.findAll(DeletedUser.class)));
	}

	public List<String> getUnMappedUsersForOneDrive(int cloudId) {
		return mainMongoTemplate.findDistinct(new Query(), USER_NAME, FAILED_FILE, String.class);
	}

	public List<String> getUnMappedSyncUsersForOneDrive(int cloudId) {
		return mainMongoTemplate.findDistinct(new Query(), USER_NAME, FAILED_SYNC_FILE, String.class);
	}

	public List<FailedFileInfo> getFailedFiles(int cloudId, String userName) {
		return mainMongoTemplate.find(new Query(Criteria.where(USER_NAME).is(userName)), FailedFileInfo.class, FAILED_FILE);
	}

	public List<FailedFileInfo> getSyncFailedFiles(int cloudId, String userName) {
		return mainMongoTemplate.find(new Query(Criteria.where(USER_NAME).is(userName)), FailedFileInfo.class, FAILED_SYNC_FILE);
	}

	public void restoreQueue(FileInfo fileInfo, Cloud cloud) {
		// Inserts under the FileInfo's own id, so the queued document keeps the failed record's
		// _id; inserting an id already in the queue fails with a duplicate key error.
		localMongoTemplate.insert(fileInfo, BACKUP_QUEUE);
	}

	public void restoreSyncQueue(FileInfo fileInfo, Cloud cloud) {
		localMongoTemplate.insert(fileInfo, SYNC_QUEUE);
	}

	public void deleteFailedFile(int cloudId, String fileId) {
		// fileId must be a 24-character hex string, or new ObjectId throws
		// IllegalArgumentException.
		mainMongoTemplate.remove(new Query(Criteria.where("_id").is(new ObjectId(fileId))), FAILED_FILE);
	}

	public void deleteSyncFailedFile(int cloudId, String fileId) {
		mainMongoTemplate.remove(new Query(Criteria.where("_id").is(new ObjectId(fileId))), FAILED_SYNC_FILE);
	}

	public long getThreadSize(int cloudId, String gatewayName) {
		Document threadSize = mainMongoTemplate.findOne(new Query(Criteria.where("gatewayName").is(gatewayName)), Document.class, THREAD_SIZE);
		// 0 when the gateway has no THREAD_SIZE document; reading through Number accepts an int,
		// long or double field.
		return threadSize == null ? 0 : ((Number) threadSize.get("threadSize")).longValue();
	}
}
