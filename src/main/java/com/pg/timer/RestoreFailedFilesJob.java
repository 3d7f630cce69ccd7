/*
 * Retries uploads of previously failed files for cloud 1, using a single worker thread and a
 * Timer. The first Quartz trigger loads the failed-file list from UploadService, starts the timer
 * and submits the worker. Later triggers return because the static timer is set. The worker takes
 * up to ten files from the shared static list, passes each to restoreFailedFiles, sleeps two
 * seconds and ends, and the timer then submits a new worker. Whenever the list is empty, the next
 * take fetches it again from the service.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.Cloud;
import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UploadService;
import com.pg.service.UtilService;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class RestoreFailedFilesJob extends QuartzJobBean implements Job {

	private static Logger logger = LoggerFactory.getLogger(RestoreFailedFilesJob.class);

	public final static String ENCRYPTED = "/encrypted/";
	public final static String CHUNK = "/chunk/";
	/**
	 * Shared queue of failed files; getListToProcess cuts batches from its front and removes them
	 * from it.
	 */
	private static List<FileInfo> fileInfoList = null;
	/**
	 * Static so they survive across job instances; a set timer stops later triggers from starting
	 * a second worker.
	 */
	private static TimerTask backupTimerTask = null;
	private static Timer backupTimer = null;
	private UploadService uploadService;
	private UtilService utilService;

	public void setUploadService(UploadService uploadService) {
		this.uploadService = uploadService;
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {
		if(!PCHelperConstant.isJobEnabled("restoreFailedLatestJobTrigger")){
			logger.debug("RestoreFailedFilesJob ............ disabled");
			return;
		}
		logger.debug("@@@@RestoreFailedFilesJob started ..... " + PCHelperConstant.getODBCallFrequency());
		ExecutorService executor = null;
		try {
			// the worker and the timer of the first run keep going; a later trigger starts no others
			if (backupTimer != null) {
				return;
			}
			Cloud cloud = utilService.getCloud(1);
			// With one thread, batches are handled strictly one after another.
			int threadSizeVal = 1;
			executor = Executors.newFixedThreadPool(threadSizeVal);
			// Initial load; getListToProcess fetches again whenever this list is empty.
			fileInfoList = uploadService.getFaileFilesForReUpload(cloud.getCloudName());
			
			CompletionService<String> pool = new ExecutorCompletionService<String>(executor);
			
		
			// The timer task waits on pool.take(), so it submits the next worker only after the
			// one submitted below has returned.
			checkThreadStatusAndStartUpload(cloud, executor, pool);

			for (int i = 0; i < threadSizeVal; i++) {
				logger.debug("Creating thread for first time>>>>>>>>> i value::" + i);
				callUploadFiles(cloud, executor, pool);
				
			}
			logger.debug(" exit upload part..........");
		} catch (Exception e) {
			logger.error(" exception in backup upload job......." + e.getMessage());
			logger.trace("exception in backup upload job ......." + e);
		}

	}

	private void callUploadFiles(Cloud cloud, ExecutorService executor, CompletionService<String> pool) {
		logger.debug("Files to backup ............... :" );
	
		Runnable uploadJob = () -> uploadFiles(cloud, executor, pool);
		// The empty-string result only gives the timer's take() a Future that completes when
		// uploadFiles returns.
		pool.submit(uploadJob, "");

	}

	private void uploadFiles(Cloud cloud, ExecutorService executor, CompletionService<String> pool) {
		try {
			List<FileInfo> filesList=getListToProcess(cloud);
			logger.debug("message list......................................."+filesList.size());
			

			if (!CollectionUtils.isEmpty(filesList)) {
				int i = 0;
				for (FileInfo fileInfo : filesList) {
					// The upload result is only logged; a file that fails here stays out of the
					// shared list until a later fetch returns it.
					processMessage(fileInfo,cloud);
					logger.error(i+"..files processing ..." + fileInfo.getId() +
							" %%%%%%% completed file name ...."+ fileInfo.getFileName());
					i++;
				}
			  
				logger.debug(" session commited.......with 2 sec delay.....");
				try {
					// Both branches pause two seconds before returning, and this sets the gap
					// before the timer's next submission.
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					logger.error("Exception..........."+e.getMessage());
				}
				
			}
			else {
				logger.error("no files to upload so wait and then retry>>>>");
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					
				} 
			}
			logger.debug("message upload completed for restore bkp queue..... ");
		} catch (Exception e) {
			logger.error("exception inside RestoreFailedFilesJob .... " + e.getMessage());
			logger.trace("exception inside RestoreFailedFilesJob ...." + e);

		}
		
	}

	/**
	 * Synchronized on the job instance. Example: 25 files give batches of 10, 10 and 5, and the
	 * next call, finding the list empty, fetches again.
	 */
	private synchronized List<FileInfo> getListToProcess(Cloud cloud) {

		int limitValue=10;
		if(CollectionUtils.isEmpty(fileInfoList)) {
			fileInfoList=getMessagesToProcess(cloud);
		}
		logger.debug("..... getListToProcess....."+fileInfoList.size());
		List<FileInfo> list ;
		if(fileInfoList.size()>=limitValue) {
			list = new ArrayList<>(fileInfoList
							.stream()
							.limit(limitValue)
							.collect(Collectors.toList()));
		}
		else {
			 // Must be a copy, because removing a list's contents from itself would also empty the
			 // batch being returned.
			 list = new ArrayList<>(fileInfoList);
		}
		
		// removeAll matches by equals, so a later entry equal to a batch member is removed as
		// well.
		fileInfoList.removeAll(list);
		return list;
	}

	private List<FileInfo> getMessagesToProcess(Cloud cloud) {
		
		List<FileInfo> latestList=uploadService.getFaileFilesForReUpload(cloud.getCloudName());
		logger.debug("..... getmessageToProcess....."+latestList.size());
		// Also stores the result in the static field, so the caller's assignment refers to the
		// same list.
		fileInfoList = latestList;
		return fileInfoList;
	}

	public void checkThreadStatusAndStartUpload(Cloud cloud, ExecutorService executor,
			CompletionService<String> pool) {
		if (backupTimer == null) {
			backupTimer = new Timer();
		}
		if (backupTimerTask == null) {
			// every second, wait for a finished task and submit a replacement
			backupTimerTask = new TimerTask() {
				
				@Override
				public void run() {
					try {
						logger.error("Check the task is completed>>>>>>>>");
						// Blocks the timer thread until the worker ends; that finished future is
						// then replaced by a fresh submission.
						Future<String> future = pool.take();
						if(future.isDone()) {
						logger.debug("Thread is completed so assign new task>>>>>>>>>>>");
						callUploadFiles(cloud, executor, pool);
					}
					} catch (Exception e) {
						logger.error("Error in checkThreadStatusAndStartUpload", e);
						logger.trace(""+e);
					}
				}
			};
			// First run after one second, then one second between runs in fixed-delay mode.
			backupTimer.schedule(backupTimerTask, 1000, 1000);
		}
	}

	private boolean uploadFile(FileInfo fileInfo,Cloud cloud) {

		boolean isFileUploaded = false;
		
			try {
		
				// An exception counts as not uploaded and is logged with the file name.
				isFileUploaded = uploadService.restoreFailedFiles(fileInfo,cloud);
			} catch (Exception e) {
				logger.debug(""+e);
				logger.error(fileInfo.getFileName()+ "#####FILE NOT UPLOADED SUCCESSFULLY .. " + e.getMessage());
			}
		 
		

		return isFileUploaded;
	}
	
	public void processMessage(FileInfo fileInfo,Cloud cloud) {
		try {
			logger.debug("Processing " + fileInfo.getFileName());
			boolean isFileUploaded = uploadFile(fileInfo,cloud);
			logger.debug(" message status.............. " + isFileUploaded);
			

		} catch (Exception e) {

			logger.trace(""+e);
			logger.error("Exception inside RestoreFailedFilesJob Processor " + "PooledConnectionFactory !" + e.getMessage());

		}
	}
}
