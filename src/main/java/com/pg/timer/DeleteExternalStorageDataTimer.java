/*
 * When the job is enabled and the global stop flag is off, it first asks
 * DeleteExternalStorageDataService to delete external storage data for cloud 1. Then, for each
 * deleted user of cloud 1, it removes every one of that user's device upload directories from
 * local disk. Any exception ends the run, is logged as an error and is handed to Quartz as the
 * job's failure.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.Cloud;
import com.pg.element.DeletedUser;
import com.pg.element.DeletedUsersElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.DeleteExternalStorageDataService;
import com.pg.service.UtilService;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.StatefulJob;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Because this is a StatefulJob, Quartz does not start a new execution while one is still running.
 */
public class DeleteExternalStorageDataTimer extends QuartzJobBean implements StatefulJob {
	private static Logger logger = LoggerFactory.getLogger(DeleteExternalStorageDataTimer.class);
	
	private DeleteExternalStorageDataService deleteExternalStorageDataService;
	private UtilService utilService;
	
	
	public void setDeleteExternalStorageDataService(
			DeleteExternalStorageDataService deleteExternalStorageDataService) {
		this.deleteExternalStorageDataService = deleteExternalStorageDataService;
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context)
			throws JobExecutionException {
		
		if(!PCHelperConstant.isJobEnabled("deleteExternalStorageDataTimer")){
			logger.debug("DeleteExternalStorageDataTimer ........... disabled");
			return;
		}
		logger.debug("@@@ Delete JOB STARTED for delete blob...");
		
		// This catch covers every step after the enabled check, so one failure skips all the
		// remaining users.
		try {
			//check stopProp enabled or not,if disabled then only load and execute remaining part of job
			boolean isJobsShouldStop=PCHelperConstant.isJobsStopEnabled();
			// This check runs after the per-job enable check, so the global stop flag overrides a
			// job that is enabled.
			if (isJobsShouldStop) {
				logger.debug("stopJobsEnabled in privacygateway.properties so return");
				return;
			}			
			
			Cloud cloud = utilService.getCloud(1);
			List<DeletedUsersElement> usersForCloud = utilService.getAllDeletedUsers(1);
			// The external deletion runs before any local directory is removed; if it throws, no
			// directories are deleted in this run.
			deleteExternalStorageDataService.deleteExternalStorageData(cloud);
			for(DeletedUsersElement cloudUsersElement : usersForCloud) {
				int cloudId = cloudUsersElement.getCloudId();
				String cloudName = cloudUsersElement.getCloudName();
				for(DeletedUser user : cloudUsersElement.getDeletedUsers()) {
					logger.debug(user + "<<<<<<<<<<username for delete");
					triggerJobToDeleteUserData(cloudId, cloudName, user,cloud);
				}
			}

			logger.debug("@@@@ Delete JOB ENDED...");
		} catch(Exception e) {
			logger.error("Error in Delete JOB", e);
			throw new JobExecutionException(e);
		}
	}

	private void triggerJobToDeleteUserData(int cloudId, String cloudName,
			DeletedUser user,Cloud cloud) {

		deleteMntPathForUser(cloudId, cloudName, user);
		
		
	}

	private void deleteMntPathForUser(int cloudId, String cloudName,
			DeletedUser user) {
		List<String> deviceUUIDs = user.getDeviceUUIDs();
		for(String deviceUUID : deviceUUIDs) {
			// For cloud "c1" and device "abc", the path is base + "c1/upload/abc", so the base
			// path must end with a separator.
			String mntPath=PCHelperConstant.getParabluFolderBasePath()+cloudName+"/upload/"+deviceUUID;
			try {
				// Commons IO deletes the folder recursively and returns without error when the
				// directory does not exist, so users who were already cleaned up are no problem.
				FileUtils.deleteDirectory(new File(mntPath));
			} catch (IOException e) {
				// A failure on one device is logged, and the loop goes on to the user's next
				// device.
				logger.debug("" + e);
				logger.error("Error in deleting Directory");
			}
		}
	}
}
