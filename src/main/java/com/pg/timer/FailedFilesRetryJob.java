/*
 * It retries failed file uploads for cloud 1. If another instance is already running on the same
 * trigger, this run leaves at once. Otherwise it loops without end: it takes the failed files of
 * the first eligible user from UtilService, copies each into a FileInfo, puts it back on its
 * upload queue and deletes the failed record. When no user has failed files, it sleeps for 30
 * minutes. The loop ends only when an exception is thrown, and the logged exception marks the end
 * of the run.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.FailedFileInfo;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.helper.utils.MemoryStore;
import com.pg.service.UtilService;

import java.util.ArrayList;
import java.util.List;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.util.CollectionUtils;

/**
 * The Class FailedFilesRetryJob.
 *
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class FailedFilesRetryJob extends QuartzJobBean implements Job {

	/** The logger. */
	private static Logger logger = LoggerFactory.getLogger(FailedFilesRetryJob.class);
	
	/** The util service. */
	private UtilService utilService;
	
	/**
	 * Sets the util service.
	 *
	 * @param utilService the new util service
	 */
	public void setUtilService(UtilService utilService) {
		// Must be set before executeInternal, which uses it for every lookup, restore and delete.
		this.utilService = utilService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context)
			throws JobExecutionException {
		
		
		if (!PCHelperConstant.isJobEnabled("failedFilesRetryJobTrigger")) {
			logger.debug("FailedFilesRetryJob ........ disabled");
			return;
		}

		try {
			// The list of running jobs includes this execution, so a different instance on the
			// same trigger means an overlapping run. A SchedulerException is only logged, and the
			// run goes on.
			List<JobExecutionContext> jobs = context.getScheduler()
					.getCurrentlyExecutingJobs();
			if (jobs != null && !jobs.isEmpty()) {
				for (JobExecutionContext job : jobs) {
					if (job.getTrigger().equals(context.getTrigger())) {
						if (!(job.getJobInstance().equals(this))) {
							/**
							 * there's another instance running!!! lets get out
							 * of here
							 */
							logger.debug("There's another instance running,"
									+ "SO skipping>>>>>>>>>>>>> : " + this);
							return;
						}
					}
				}
			}
		} catch (final SchedulerException e) {
			logger.debug("" +e);
			logger.error("" + e.getCause());
		}
		logger.debug("@@@@FailedFilesRetryJob  started ........................................... ");

		 // Cloud 1 is hard-coded here for the failed-file lookups and deletions.
		 int cloudId = 1;
		final Cloud cloud = utilService.getCloud(cloudId);
		List<String> unMappedUsers = new ArrayList<>();
		// Collects the MemoryStore keys that carry the "404_" prefix, the same "404_" + user form
		// that getFailedFiles checks.
		List<Object> values = MemoryStore.keys();
		for(Object obj : values) {
			String userName = obj.toString();
			if(userName.startsWith("404_")) {
				unMappedUsers.add(userName);
			}
		}
		try {
			// There is no break, so only an exception ends the loop, including an
			// InterruptedException from the sleep. While the loop runs,
			// DisallowConcurrentExecution keeps the trigger from starting another run.
			while (true) {
				List<FailedFileInfo> list = getFailedFiles(cloudId, unMappedUsers);			
				// An empty result means no eligible user has failed files, so the thread sleeps
				// for 30 × 60 × 1000 = 1,800,000 ms before asking again.
				if (!CollectionUtils.isEmpty(list)) {
					for (FailedFileInfo failedFileInfo : list) {
						logger.debug(" moving files back to " + "backup job....");
						FileInfo fileInfo = new FileInfo();
						// Properties with matching names and types are copied, and the id is
						// converted with toString and set separately.
						BeanUtils.copyProperties(failedFileInfo, fileInfo);
						fileInfo.setId(failedFileInfo.getId().toString());

						/**
						 * Restore failed file into its respective machine
						 * queue
						 */
						utilService.restoreQueue(fileInfo, cloud);
						// The record is deleted only after restoreQueue returns, so if the restore
						// throws, the failed record stays for a later run.
						utilService.deleteFailedFile(cloudId, fileInfo.getId());
					}
				} else {
					// if all the failed files for the cloud are backed up
					// sleep for 30 minutes
					Thread.sleep(30 * 60 * 1000);
				}
			}
		} catch (Exception e) {
			logger.debug("Exception ........" + e.getMessage());
			logger.debug("Exception ........" + e);
			logger.debug("@@@@FailedFilesRetryJob  completed ."
					+ "with executorFileThreadutil policy..................... ");
		}
	
}

	/**
	 * Gets the failed files of the first mapped user that has any.
	 *
	 * @param cloudId            ID of the cloud
	 * @param unMappedUsers unmapped users found in the memory store
	 * @return the failed files
	 */
	private List<FailedFileInfo> getFailedFiles(int cloudId,
			List<String> unMappedUsers) {
		// Starts empty so that the caller gets an empty list when no user qualifies.
		List<FailedFileInfo> list = new ArrayList<>();
		List<String> users = utilService.getUnMappedUsersForOneDrive(cloudId);
		for(String user : users) {
			logger.debug(" check if the user is mapped ..... " + user);
			// A user whose "404_" + name key is present in MemoryStore is skipped.
			if(null == MemoryStore.get("404_" + user)) {
				list = utilService.getFailedFiles(cloudId, user);
				if (!CollectionUtils.isEmpty(list)) {
					// Returns the first user's non-empty batch; later users are reached once that
					// user's records have all been deleted.
					return list;
				}
			} 
		} 
		
		return list;
	}
}
