/*
 * Quartz job that moves files whose sync failed for cloud 1 back onto the sync queue.
 * executeInternal stops early if the trigger is disabled or another instance on the same trigger
 * is running, then loops: getSyncFailedFiles returns one user's batch of failed records, each
 * record is copied into a FileInfo, requeued and then deleted, and an empty batch makes the thread
 * sleep 30 minutes. The loop ends only when an exception is thrown, which is logged.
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
 * DisallowConcurrentExecution stops Quartz from running this job detail twice at once, and
 * PersistJobDataAfterExecution saves the JobDataMap after each run.
 */
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class SyncFailedFilesRetryJob extends QuartzJobBean implements Job {
	
	private static Logger logger = LoggerFactory.getLogger(SyncFailedFilesRetryJob.class);
	
	/**
	 * Filled through the setter below, since QuartzJobBean applies job data and scheduler context
	 * entries as bean properties before executeInternal runs.
	 */
	private UtilService utilService;
	
	public void setUtilService(UtilService utilService) {
        this.utilService = utilService;
    }


	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {

		if (!PCHelperConstant.isJobEnabled("syncFailedFilesRetryJobTrigger")) {
            logger.debug("FailedFilesRetryJob ........ disabled");
            return;
        }

        //this check is to not to run multiple instances of this job
        try {
            // Another running context with the same trigger but a different job instance means a
            // duplicate run, so this one returns before doing any work.
            List<JobExecutionContext> jobs = context.getScheduler().getCurrentlyExecutingJobs();
            if (jobs != null && !jobs.isEmpty()) {
                for (JobExecutionContext job : jobs) {
                    if (job.getTrigger().equals(context.getTrigger())  //same triggers !
                            && !job.getJobInstance().equals(this)  //different instances
                            ) {
                        logger.debug("There's another instance running,SO skipping>>>>>>>>>>>>> : " + this);
                        return; //SKIP
                    }
                }
            }
        } catch (SchedulerException e) {
            logger.debug("" + e);
            logger.error("" + e.getCause());
        }
		
		logger.debug("@@@@FailedFilesRetryJob  started ........................................... ");
		
		 // The same fixed id is used for the cloud lookup, the failed-file query and the deletion.
		 int cloudId = 1;
		
		 Cloud cloud = utilService.getCloud(cloudId);

		 List<String> unMappedUsers = new ArrayList<>();
		 
		 List<Object> values = MemoryStore.keys();
		 
		 for (Object obj : values) {
			 String userName = obj.toString();

	            if (userName.startsWith("404_")) {
	            	unMappedUsers.add(userName);
	            }
		 }

		 
		 try {
	            
	            // There is no break, so this loop exits only through an exception, including an
	            // InterruptedException from the sleep.
	            while (true) {
	                //get sync failed files of the cloud
	            	List<FailedFileInfo> list = getSyncFailedFiles(cloudId, unMappedUsers);
	                if (!CollectionUtils.isEmpty(list)) {
	                    for (FailedFileInfo failedFileInfo : list) {
	                    	logger.debug(" moving files back to backup job....");
	                    	
	                        FileInfo fileInfo = new FileInfo();
	                        // The id is set separately and converted to String, because FileInfo
	                        // holds it as a String.
	                        BeanUtils.copyProperties(failedFileInfo, fileInfo);
	                        fileInfo.setId(failedFileInfo.getId().toString());
	                       
	                        utilService.restoreSyncQueue(fileInfo, cloud);

	                        // Deletion comes after requeueing, so if restoreSyncQueue throws, the
	                        // failed record is kept.
	                        utilService.deleteSyncFailedFile(cloudId, fileInfo.getId());
	    
	                    }
	                } else {
	                    //taking a rest for 30 minutes and will start from begining
	                    Thread.sleep(1000 * 60 * 30);
	                }
	            }
	        } catch (Exception e) {
	            logger.debug("Exception ........" + e.getMessage());
	            logger.debug("Exception ........" + e);
	        }

	        logger.debug("@@@@FailedFilesRetryJob  completed .with executorFileThreadutil policy..................... ");
		
	}
	
	 /**
	  * Returns the first non-empty list of failed files found for a user with no "404_" entry in
	  * MemoryStore, or an empty list if no such user has any.
	  */
	 private List<FailedFileInfo> getSyncFailedFiles(int cloudId, List<String> unMappedUsers) {
			
			List<FailedFileInfo> list = new ArrayList<>();
			List<String> users = utilService.getUnMappedSyncUsersForOneDrive(cloudId);

			for (String user : users) {
				

			logger.debug(" check if the user is mapped ..... " +user);

		       // Users that have a "404_"-prefixed key in MemoryStore are skipped.
		       if (MemoryStore.get("404_"+user) == null) {
			
			 list = utilService.getSyncFailedFiles(cloudId,user);

			 if (!CollectionUtils.isEmpty(list)) {
					return list; 
			}
		}
	}

		return list;
	}
	
	
}
