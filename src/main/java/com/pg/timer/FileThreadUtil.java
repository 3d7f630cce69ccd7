/*
 * A single shared instance tracks uploads in progress in two concurrent sets, one of FileInfo
 * objects and one of parent file IDs, and lazily builds one shared thread pool.
 * isFileReadyForUpload claims a file and removeFileFromProgressList releases it. addFile and
 * removeFile bracket a parent upload, and isParentFileUploaded reports whether that parent ID is
 * no longer in progress.
 */
package com.pg.timer;

import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;

import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class FileThreadUtil {

	/**
	 * getExecutor reads the thread size through this on every call, so it must be set first.
	 */
	private UtilService utilService;

	/** The singleton. */
	private static FileThreadUtil singleton = new FileThreadUtil();

	/** The logger. */
	private static Logger logger = Logger.getLogger(FileThreadUtil.class);

	/** set of files currently queued for upload */
	private Set<FileInfo> filesInProgress = ConcurrentHashMap.newKeySet();

	/** set of parentFileIDs currently queued for upload */
	private Set<String> parentFilesInProgress = ConcurrentHashMap.newKeySet();

	/**
	 * Built on the first getExecutor call and returned unchanged after that.
	 */
	ThreadPoolExecutor executor = null;

	private FileThreadUtil() {
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	/**
	 * Gets the single instance of FileThreadUtil.
	 *
	 * @return the single instance of FileThreadUtil
	 */
	public static FileThreadUtil getInstance() {
		return singleton;
	}

	public boolean isFileReadyForUpload(FileInfo fileInfo) {

		// Membership relies on FileInfo's equals and hashCode; this returns true only for a file
		// that was not already in the set.
		if (filesInProgress.add(fileInfo)) {
			return true;
		}
		return false;
	}

	public void removeFileFromProgressList(FileInfo fileInfo) {

		filesInProgress.remove(fileInfo);
	}

	/**
	 * Add parent fileID in progress before initiating upload.
	 *
	 * @param fileId
	 *            the file id
	 */
	public void addFile(String fileId) {
		if (!parentFilesInProgress.contains(fileId)) {
			parentFilesInProgress.add(fileId);
		}
	}

	/**
	 * Remove parent fileID from progress after upload is completed.
	 *
	 * @param fileId
	 *            the file id
	 */
	public void removeFile(String fileId) {
		if (parentFilesInProgress.contains(fileId)) {
			parentFilesInProgress.remove(fileId);

		}
	}

	/**
	 * Checks if is parent file uploaded.
	 *
	 * @param fileId
	 *            a file id
	 * @return true, if is parent file uploaded
	 */
	public boolean isParentFileUploaded(String fileId) {
		// Also returns true for IDs that were never added.
		if (!parentFilesInProgress.contains(fileId)) {
			return true;
		}
		return false;
	}

	/**
	 * Gets the executor.
	 *
	 * @return the executor
	 */
	public ThreadPoolExecutor getExecutor() {
		// Read on every call but used only when the pool is first built, so later changes do not
		// resize an existing pool.
		long threadSize = utilService.getThreadSize(1, "");
		if (threadSize == 0) {
			threadSize = PCHelperConstant.getThreadLimit();
		}
		if (executor == null) {
			logger.debug(" executor is null");
			BlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(
					100);
			// With a threadSize of 5, five threads run tasks and the next 100 wait in the queue.
			// Up to 10 more threads start after that, and any further submission is rejected by
			// the default abort policy. Extra threads end as soon as they are idle.
			executor = new ThreadPoolExecutor((int) threadSize,
					(int) threadSize + 10, 0L, TimeUnit.MILLISECONDS, queue);
			logger.debug(" NEWEXECUTOR CREATED>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		} else {
			logger.debug(" NEWEXECUTOR already assigned>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		}

		return executor;

	}

}
