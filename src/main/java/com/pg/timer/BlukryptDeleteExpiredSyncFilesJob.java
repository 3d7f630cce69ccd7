/*
 * Quartz job that purges expired sync files for cloud 1, but only when the cloud carries a
 * customisable detail named "Expired Files Delete Enabled". For each user with a sync policy whose
 * purge period is positive, it loads that user's revisions older than now minus that many days.
 * For each revision, it removes the chunk data through the sync upload service and local chunk
 * files, the shared-file entry, the revision and its size counters, and the temp-db backup record.
 * It then lowers the daily sync overview. If any revision was processed, the shared chunk folder
 * is swept of files older than the longest purge period seen. The PG, database and overview steps
 * catch their own errors; the shared-file and temp-db steps do not, so a failure there ends the
 * whole run.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.CloudCustomisableDetails;
import com.parablu.pcbd.domain.FileRevision;
import com.parablu.pcbd.domain.SyncPolicy;
import com.parablu.pcbd.domain.User;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.GeneralHelperConstant;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;
import com.pg.sync.service.SyncCloudUploadService;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.AgeFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang.time.DateUtils;
import org.bson.types.ObjectId;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class BlukryptDeleteExpiredSyncFilesJob extends QuartzJobBean {

	private static Logger logger = LoggerFactory.getLogger(BlukryptDeleteExpiredSyncFilesJob.class);

	/**
	 * Read once when the class loads; handed to deleteUploadedFiles as the gateway name.
	 */
	private static final String GATEWAY_NAME = PCHelperConstant.getPropertyFileValueForLocalDBUrl();

	private UtilService utilService;

	private static final String ERROR_TRYING_TO_DELETE = " error trying to delete ..... ";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int; it is long, so noOfDays * DAY_IN_MS
	 * below is computed in long and cannot overflow.
	 */
	private static final long DAY_IN_MS = 1000 * 60 * 60 * 24;

	private SyncCloudUploadService syncCloudUploadService;

	private static final String ERROR_TRYING_TO_DELETE_FILES_FROM_PG = " error trying to delete files from pg .......";

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	public void setSyncCloudUploadService(SyncCloudUploadService syncCloudUploadService) {
		this.syncCloudUploadService = syncCloudUploadService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {

		if (!PCHelperConstant.isJobEnabled("blukryptDeleteExpiredSyncFilesTrigger")) {
			logger.debug("BlukryptDeleteExpiredSyncFilesJob ............. disabled");
			return;
		}

		logger.debug("Start of BlukryptDeleteExpiredSyncFilesJob ...................");

		int cloudId = 1;
		int noOfDays = 0;
		int purgeDays = 0;
		// Set only when some user had a non-empty expired list, so the folder sweep runs only
		// after real deletions.
		boolean expiredFilesDeleted = false;
		long filesExpiredDate;
		String path, cloudName;
		Cloud cloud;

		// The cloud is dereferenced without a null check, so a missing cloud throws out of the
		// job.
		cloud = utilService.getCloud(cloudId);
		cloudName = cloud.getCloudName();
		boolean isExpiredFileDeleteEnabled = isExpiredFileDeleteEnabledForCloud(cloud);
		if (isExpiredFileDeleteEnabled) {
			// the chunk folder is shared by all users: it is purged once, with the longest purge period
			path = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName) + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "chunk";
			// get all users details based on cloud id
			List<User> users = utilService.getAllUser(cloudId);
			for (User user : users) {
				if (!StringUtils.isEmpty(user.getSyncPolicyName())) {
					SyncPolicy syncPolicy = utilService.getSyncpolicyByName(cloudId, user.getSyncPolicyName());
					if (syncPolicy != null) {
						noOfDays = syncPolicy.getNoOfDaysToPurgeFile();
						if (noOfDays > 0) {

							// purgeDays keeps the largest period across users: with policies of 7
							// and 30 days it ends at 30, so the shared sweep never removes chunks
							// a 30-day user may still need.
							purgeDays = Math.max(purgeDays, noOfDays);
							// For 30 days the cutoff is now minus 2,592,000,000 ms; revisions last
							// touched before that are returned.
							filesExpiredDate = System.currentTimeMillis() - (noOfDays * DAY_IN_MS);

							List<FileRevision> files = utilService.getAllSyncFilesToBeDeletedByUserName(cloudId, filesExpiredDate, user.getUserName());
							if (!CollectionUtils.isEmpty(files)) {
								for (FileRevision fileRevision : files) {
									// Null entries in the returned list are skipped rather than
									// failing the loop.
									if (fileRevision == null)
										continue;
									deleteFilesFromPGOrCloud(cloud, fileRevision.getId());
									deleteFileEntryIfFileShared(fileRevision);
									deleteFilesFromDb(cloud, fileRevision);
									utilService.removeBackupFromTempDb(cloud, fileRevision.getId(), true);
									// Each revision's size is subtracted from the overview row for
									// the cutoff's calendar day, not the revision's own date.
									updateDailySyncOverView(cloudId, filesExpiredDate, fileRevision.getSize());
								}
								expiredFilesDeleted = true;
							}
							logger.error("@@@@End of BlukryptDeleteExpiredSyncFilesJob ..... ");
						}
					}
				}
			}
			if (expiredFilesDeleted) {
				deleteFiles(path, purgeDays);
			}
		}
	}

	/**
	 * Normalises the cutoff to midnight before the update, and logs any failure so one bad
	 * overview update does not stop the remaining revisions.
	 */
	private void updateDailySyncOverView(int cloudId, long filesExpiredDate, double size) {
		try {
			filesExpiredDate = convertDateWithTimeStampToDate(filesExpiredDate);
			utilService.updateDailySyncOverView(cloudId, filesExpiredDate, size);
		} catch (Exception e) {
			logger.error("Exception:" + e);
			logger.trace("Exception" + e.getMessage());
		}
	}

	/**
	 * Pattern letters keep year, month and day, while "00.00.00" is literal text; formatting then
	 * parsing therefore drops the time of day, so a value at 15:42 comes back as 00:00 of the same
	 * day in the JVM's default time zone.
	 */
	private long convertDateWithTimeStampToDate(long filesExpiredDate) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd.00.00.00");
		Date resultdate = new Date(filesExpiredDate);
		String formattedDate = sdf.format(resultdate);
		Date date = sdf.parse(formattedDate);
		return date.getTime();

	}

	/**
	 * The outer catch covers the debug line, which dereferences the consolidated image; the inner
	 * catch covers the service calls.
	 */
	private void deleteFilesFromDb(Cloud cloud, FileRevision revision) {
		try {
			logger.debug(revision.getLastModifiedTime() + " deleteFilesFromDb............. " + revision.getConsolidatedImage().getFileName() + " ... user name ...." + revision.getUserName());
			try {
				// The revision is deleted first, and both overview counters drop by its size only
				// if that delete succeeded, because a throw skips the next two lines.
				utilService.deleteRevision(cloud.getCloudId(), revision.getId().toString(), revision.getConsolidatedImage().getId().toString());
				utilService.updateUserSyncOverview(revision.getUserName(), revision.getSize());
				utilService.updateSyncOverview(revision.getSize());
			} catch (Exception e) {
				logger.debug(ERROR_TRYING_TO_DELETE + e);
				logger.error(ERROR_TRYING_TO_DELETE + e.getMessage());
			}
		} catch (Exception e) {
			logger.debug(ERROR_TRYING_TO_DELETE_FILES_FROM_PG + e);
			logger.error(ERROR_TRYING_TO_DELETE_FILES_FROM_PG + e.getMessage());
		}
	}

	/**
	 * Looks up the file's PG record by revision id, then handles each chunk name under the upload
	 * path joined directly with the device UUID, followed by the separator and "chunk". If the
	 * record is null, nothing is deleted.
	 */
	private void deleteFilesFromPGOrCloud(Cloud cloud, ObjectId fileId) {
		String cloudName, deviceTempPath, chunkFilePath;
		File file;
		try {
			cloudName = cloud.getCloudName();
			FileInfo fileInfo = syncCloudUploadService.getFileFromPG(cloudName, fileId.toString(), true);
			logger.debug("file recieved from pg ......" + fileInfo);
			if (fileInfo != null) {
				deviceTempPath = PCHelperConstant.getPropertyFileValueDefaultSyncUploadPath(cloudName) + fileInfo.getDeviceUUID();
				chunkFilePath = deviceTempPath + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + "chunk";
				for (String fileName : fileInfo.getChunkFiles()) {
					String destPath;
					int dedupCount;
					try {
						logger.debug("Cloud upload  FILE started ..... " + fileName);
						file = new File(chunkFilePath + "/" + fileName);
						// A missing chunk file triggers dereferanceSyncTable instead, once for
						// every missing chunk of the file.
						if (file.exists()) {
							logger.debug(" file exists............." + file.getPath() + "......." + file.getName());
							logger.debug(fileInfo.getUploadedTimestamp() + " files to be deleted ............. " + fileInfo.getFileName() + " ... user name ...." + fileInfo.getUserName());

							try {
								// Called once per existing chunk with the whole FileInfo; a
								// failure is logged and the local chunk is still deleted below.
								syncCloudUploadService.deleteUploadedFiles(fileInfo, cloudName, GATEWAY_NAME);
							} catch (Exception e) {
								logger.debug(ERROR_TRYING_TO_DELETE + e);
								logger.error(ERROR_TRYING_TO_DELETE + e.getMessage());
							}
							// After the chunk is removed, its numbered copies shift down one slot.
							// With c, c_1 and c_2 present: c_1 is copied to c and deleted; c_2 is
							// copied to c_1 and deleted; c_3 is absent, so the loop stops and the
							// numbering stays contiguous.
							file.delete();
							// shift the numbered dedup copies (_1, _2, ...) down into the freed slots
							dedupCount = 1;
							destPath = file.getPath() + "_" + dedupCount;
							String path = file.getPath();
							while (new File(destPath).exists()) {
								File dedupFile = new File(destPath);
								if (dedupFile.exists()) {
									if (dedupCount >= 2) {
										// From the second copy on, the target is the previous
										// numbered slot rather than the original name.
										file = new File(path + "_" + (dedupCount - 1));
									}
									FileUtils.copyFile(dedupFile, file);
									dedupFile.delete();
									dedupCount = dedupCount + 1;
									destPath = path + "_" + dedupCount;
								}
							}
						} else {
							utilService.dereferanceSyncTable(cloud.getCloudId(), cloud.getCloudName(), fileInfo.getUserName(), fileInfo.getFileName(), fileInfo.getFilePath());
						}
					} catch (Exception e) {
						logger.debug(" error trying to delete local file ......." + e);
						logger.error(" error trying to delete local file ......." + e.getMessage());
					}
				}
			}
			logger.debug(" after deleting  files from pg ... ");
		} catch (Exception e) {
			logger.debug(ERROR_TRYING_TO_DELETE_FILES_FROM_PG + e);
			logger.error(ERROR_TRYING_TO_DELETE_FILES_FROM_PG + e.getMessage());
		}
	}

	/**
	 * Presence of a detail with that name, in any letter case, enables purging; its value is not
	 * read. Nulls are removed from the getter's list before scanning, and a null list throws.
	 */
	private boolean isExpiredFileDeleteEnabledForCloud(Cloud cl) {
		boolean isExpiredFileDeleteEnabled = false;
		List<CloudCustomisableDetails> list = cl.getCloudCustomisableDetails();
		list.removeAll(Collections.singleton(null));
		if (!CollectionUtils.isEmpty(list)) {
			for (CloudCustomisableDetails cloudPluginDetails : list) {
				if (cloudPluginDetails != null) {
					if (!StringUtils.isEmpty(cloudPluginDetails.getName()) && "Expired Files Delete Enabled".equalsIgnoreCase(cloudPluginDetails.getName())) {
						isExpiredFileDeleteEnabled = true;
						break;
					}
				}
			}
		}
		return isExpiredFileDeleteEnabled;
	}

	/**
	 * Passes the consolidated image's device path and file name with the user name; a null image
	 * throws out of the job.
	 */
	private void deleteFileEntryIfFileShared(FileRevision fileRevision) {
		utilService.deleteSharedFileImage(fileRevision.getConsolidatedImage().getDevicePath(), fileRevision.getConsolidatedImage().getFileName(), fileRevision.getUserName());
	}

	/**
	 * Deletes every file under path, recursing into all subdirectories via TrueFileFilter, whose
	 * last-modified time is older than now minus noOfDays; directories themselves are kept. A path
	 * that is not a directory is left alone.
	 */
	@SuppressWarnings("unchecked")
	private void deleteFiles(String path, int noOfDays) {

		Date oldestAllowedFileDate = DateUtils.addDays(new Date(), -noOfDays);

		File targetDir = new File(path);
		logger.debug(" Target Directory path to delete old files ........." + path);
		if (targetDir.isDirectory()) {

			Iterator<File> filesToDelete = FileUtils.iterateFiles(targetDir, new AgeFileFilter(oldestAllowedFileDate), TrueFileFilter.INSTANCE);

			while (filesToDelete.hasNext()) {

				File fileToDelete = filesToDelete.next();

				FileUtils.deleteQuietly(fileToDelete);
			}
		}
	}
}
