/*
 * Quartz job that, when its trigger is enabled, has the utility service delete the unreferenced
 * chunks of cloud 1, logging start and end at error level. Nothing is caught, so a service
 * exception propagates to Quartz.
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
 * Job data persists between runs and two runs of this job detail never overlap.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class ChunkDeletionJob extends QuartzJobBean implements Job {

	private static Logger logger = LoggerFactory.getLogger(ChunkDeletionJob.class);

	private UtilService utilService;

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {

		if (!PCHelperConstant.isJobEnabled("chunkDeletionJobTrigger")) {
			logger.debug("ChunkDeletionJob ........... disabled");
			return;
		}

		logger.error("@@@@ChunkDeletionJob started ..... ");
		// The cloud id is fixed at 1, as in the other timer jobs.
		int cloudId = 1;
		utilService.deleteUnReferencedChunks(cloudId);
		logger.error("@@@@End of ChunkDeletionJob ..... ");
	}
}
