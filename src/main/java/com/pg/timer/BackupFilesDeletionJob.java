/*
 * Quartz job that, when its trigger is enabled, asks the utility service to delete every backup
 * file marked as deleted for cloud 1. Any exception from that call is logged and swallowed, so the
 * job always finishes normally from Quartz's point of view.
 */
package com.pg.timer;

import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Quartz keeps this job's data map after each run and never starts two runs of this job detail at
 * once.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class BackupFilesDeletionJob extends QuartzJobBean implements Job {

	private static Logger logger = LoggerFactory.getLogger(BackupFilesDeletionJob.class);

	private UtilService utilService;

	public UtilService getUtilService() {
		return utilService;
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {

		// Checked on every firing; a disabled trigger returns before the service is touched.
		if (!PCHelperConstant.isJobEnabled("backupFilesDeletionTrigger")) {
			logger.debug("BackupFilesDeletionJob ............. disabled");
			return;
		}

		try {

			logger.debug("@@@BackupFilesDeletionJob job started");

			int cloudId = 1;

			utilService.deleteAllDeletedBackupFiles(cloudId);

			logger.debug("@@@BackupFilesDeletionJob job end");
		} catch (Exception e) {
			logger.trace("Eception" + e);
			logger.error("Exception" + e.getMessage());
		}
	}

}
