/*
 * Deletes unreferenced chunks from the storage of cloud 1 using ten worker threads that share one
 * static batch list. The first Quartz trigger loads a batch, builds the chunk collection names,
 * starts a Timer and submits ten workers. Later triggers return at once because the static timer
 * is already set. Each worker takes chunks one at a time under this object's lock and asks
 * DeleteExternalStorageDataService to delete each one, recording the ids whose delete fails. Once
 * a refill comes back empty, the worker sleeps an hour and ends, and the timer submits a
 * replacement for each worker that ends.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.BlocklistedFolders;
import com.parablu.pcbd.domain.ChunkDetail;
import com.parablu.pcbd.domain.Cloud;
import com.pg.element.FileStatusElement;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.DeleteExternalStorageDataService;
import com.pg.service.UtilService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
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
public class LatestChunkDeleteJob extends QuartzJobBean implements Job {

	private static Logger logger = LoggerFactory.getLogger(LatestChunkDeleteJob.class);
	private UtilService utilService;
	/**
	 * Static, so they outlive any one job instance; a non-null timer marks that workers were
	 * started and makes every later trigger return.
	 */
	private static TimerTask backupTimerTask = null;
	private static Timer backupTimer = null;
	/**
	 * Collections still to be searched; names moved to deletedChunkCollectionNames are removed
	 * from here on the next refill.
	 */
	private List<String> chunkCollectionNames = new ArrayList<>();
	private List<BlocklistedFolders> blockListFolders = new ArrayList<>();
	private List<String> deletedChunkCollectionNames = new ArrayList<>();
	/**
	 * Ids whose delete reported false; passed to getUnreferencedChunks and replaced by an empty
	 * list whenever a collection returns nothing.
	 */
	private List<ObjectId> failedChunkIds = new ArrayList<>();
	/**
	 * Ids a worker has taken but not finished; getFileForProcessing drops a head entry already in
	 * this set, so two workers do not delete the same chunk at once.
	 */
	private Set<String> chunksUnderProcess = ConcurrentHashMap.newKeySet();
	private DeleteExternalStorageDataService deleteExternalStorageDataService;

	public DeleteExternalStorageDataService getDeleteExternalStorageDataService() {
		return deleteExternalStorageDataService;
	}

	public void setDeleteExternalStorageDataService(DeleteExternalStorageDataService deleteExternalStorageDataService) {
		this.deleteExternalStorageDataService = deleteExternalStorageDataService;
	}

	/**
	 * Batch shared by all ten workers; takes and refills happen inside the synchronized
	 * getFileForProcessing.
	 */
	private static List<ChunkDetail> chunkDetailList = null;
	public final static String CHUNK_DETAIL = "CHUNK_DETAIL";

	public UtilService getUtilService() {
		return utilService;
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {

		boolean stopJobsEnabled;
		if(!PCHelperConstant.isJobEnabled("backupUploadLatestJobTrigger")){
			logger.debug("LatestChunkDeleteJob ............. disabled");
			return;
		}
		ExecutorService executor = null;
		try {
			 stopJobsEnabled = PCHelperConstant.isJobsStopEnabled();
			if (stopJobsEnabled) {
				logger.debug("stopJobsEnabled in privacygateway.properties so return");
				return;
			}
			// the workers and the timer of the first run keep going; a later trigger starts no others
			if (backupTimer != null) {
				return;
			}
			Cloud cloud = utilService.getCloud(1);
			int threadSizeVal = 10;
			executor = Executors.newFixedThreadPool(threadSizeVal);
			// chunkCollectionNames is still empty here, so getChunksToDelete builds the names
			// before querying.
			chunkDetailList = getChunksToDelete(cloud);
			
			CompletionService<String> pool = new ExecutorCompletionService<String>(executor);
			// Appends the names a second time; a later removeAll of an exhausted name drops every
			// copy of it.
			getAllChunkBucketNames();
		
			// The timer task blocks on pool.take(), so it acts only after one of the workers
			// submitted below has finished.
			checkThreadStatusAndStartUpload(cloud, executor, pool);

			for (int i = 0; i < threadSizeVal; i++) {
				logger.debug("Creating thread for first time>>>>>>>>> i value::" + i);
				callDeleteChunks(cloud, executor, pool);
				
			}
			logger.debug(" exit upload part..........");
		} catch (Exception e) {
			logger.error(" exception in backup upload job......." + e.getMessage());
			logger.trace("exception in backup upload job ......." + e);
		}

	}

	private void callDeleteChunks(Cloud cloud, ExecutorService executor, CompletionService<String> pool) {
		logger.debug("Files to delete ............... :" );
	
		Runnable deleteJob = () -> deleteChunks(cloud, executor, pool);
		// The empty-string result only gives take() a Future that completes when deleteChunks
		// returns.
		pool.submit(deleteJob, "");

	}
	
	public void checkThreadStatusAndStartUpload(Cloud cloud,ExecutorService executor,CompletionService<String> pool) {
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
						// Blocks the Timer thread until some worker ends, so each run submits one
						// replacement per finished worker and ten workers stay submitted.
						Future<String> future = pool.take();
						if(future.isDone()) {
						logger.debug("Thread is completed so assign new task>>>>>>>>>>>");
						callDeleteChunks(cloud, executor, pool);
					}
					} catch (Exception e) {
						logger.error("Error in checkThreadStatusAndStartUpload", e);
						logger.trace(""+e);
					}
				}
			};
			// First run after 1000 ms, then runs 1000 ms apart in fixed-delay mode.
			backupTimer.schedule(backupTimerTask, 1000, 1000);
		}

	}

	private void deleteChunks(Cloud cloud, ExecutorService executor, CompletionService<String> pool) {
		
		// A null from getFileForProcessing after it refilled the list does not end the loop; the
		// loop carries on while the refilled list has entries.
		do {
			logger.debug("....inside while loop..........");
			ChunkDetail chunkDetail = null;
			try {
				
				logger.debug("message list......................................."+chunkDetailList.size());
				chunkDetail=getFileForProcessing(cloud);
				
				if(chunkDetail!=null) {
					processMessage(chunkDetail,cloud);
					logger.error(chunkDetail.getId()+" %%%%%%% upload completed for file ...." + chunkDetail.getCloudChunkName());
				}
				logger.debug("Thread ready for next File .... "+chunkDetailList.size());
				
				
			} catch (Exception e) {
				logger.error("exception inside BackupUploadJob .... " + e.getMessage());
				logger.trace("exception inside BackupUploadJob ...." + e);

			}
			// Frees the id even when the delete failed, so it can be taken again if it appears in
			// a later batch.
			if(chunkDetail!=null && StringUtils.isNotEmpty(chunkDetail.getId().toString())) {
				chunksUnderProcess.remove(chunkDetail.getId().toString());
			}
		} while (!CollectionUtils.isEmpty(chunkDetailList));
		
		logger.error("no files to upload so wait and then retry>>>>");
		try {
			// Only after this hour does the Future complete and the timer submit a fresh worker.
			Thread.sleep(TimeUnit.MINUTES.toMillis(60));
		} catch (InterruptedException e) {
			
		} 
	}

	public void processMessage(ChunkDetail chunkDetail,Cloud cloud) {
		try {
			logger.debug("Processing " + chunkDetail.getCloudChunkName());
			boolean isChunkDeleted = deleteChunk(chunkDetail, cloud);
			logger.debug(" message status.............. " + isChunkDeleted);
			
			// Records the id under this object's lock, the same lock that guards the refill
			// reading failedChunkIds.
			if (!isChunkDeleted) {
				synchronized (this) {
					failedChunkIds.add(chunkDetail.getId());
				}
			}

		} catch (Exception e) {

			logger.trace(""+e);
			logger.error("Exception inside BackupUploadJob Processor " + "PooledConnectionFactory !" + e.getMessage());

		}
	}

	private boolean deleteChunk(ChunkDetail chunkDetail, Cloud cloud) {
		
		// If deleteChunkFromCloud throws, the status of this freshly built element is returned
		// instead.
		FileStatusElement fileStatusElement = new FileStatusElement();
		try {
			fileStatusElement = deleteExternalStorageDataService.deleteChunkFromCloud(cloud, chunkDetail, blockListFolders);
		} catch (Exception e) {
			logger.debug(""+e);
			
		}
		return fileStatusElement.isDeleteStatus();
	}

	/**
	 * Example: with list [A, B] and A's id in chunksUnderProcess, A is removed, the call recurses
	 * and returns B, and the list is left empty.
	 */
	private synchronized ChunkDetail getFileForProcessing(Cloud cloud) {
		
		// On an empty or null list it refills and returns null; the caller's loop then checks the
		// new list.
		if(CollectionUtils.isEmpty(chunkDetailList)) {
			chunkDetailList = getChunksToDelete(cloud);
			return null;
		}
		ChunkDetail chunkDetail =chunkDetailList.get(0);
		if(chunkDetail!=null) {
			if(chunksUnderProcess.contains(chunkDetail.getId().toString())) {
				
				chunkDetailList.remove(chunkDetail);
				return getFileForProcessing(cloud);
			}
			chunkDetailList.remove(chunkDetail);
			chunksUnderProcess.add(chunkDetail.getId().toString());
		}
		
		logger.debug("...after list size....."+chunkDetailList.size());
		return chunkDetail;
	}
	
	private void getAllChunkBucketNames() {
		// Example: two buckets with the base query on gives CHUNK_DETAIL, CHUNK_DETAIL_0 and
		// CHUNK_DETAIL_1.
		int totalChunkBuckets = PCHelperConstant.getChunkTotalBuckets();
		
		if(PCHelperConstant.isChunkCollectionQueryRequired()) {
			chunkCollectionNames.add(CHUNK_DETAIL);
		}
		
		for(int chunkBucket=0;chunkBucket<totalChunkBuckets;chunkBucket++) {
			String chunkBucketName = CHUNK_DETAIL+"_"+chunkBucket;
			chunkCollectionNames.add(chunkBucketName);
			
		}
	}
	
	private List<ChunkDetail> getChunksToDelete(Cloud cloud){
		logger.debug("...Inside getChunksToDelete....");
		List<ChunkDetail> chunksToDelete = new ArrayList<ChunkDetail>();
		// Once every collection is exhausted, the names are rebuilt and the exhausted list is
		// cleared, which starts a new pass.
		chunkCollectionNames.removeAll(deletedChunkCollectionNames);
		if(CollectionUtils.isEmpty(chunkCollectionNames)) {
			getAllChunkBucketNames();
			deletedChunkCollectionNames = new ArrayList<>();
		}
		for (String coll : chunkCollectionNames) { 
			// Each call replaces chunksToDelete, so the result is the first non-empty batch, or
			// else the last empty one.
			chunksToDelete = deleteExternalStorageDataService.getUnreferencedChunks(cloud.getCloudId(), coll, failedChunkIds, 10);
			
			if(CollectionUtils.isEmpty(chunksToDelete)) {
				// Example: if _0 is empty and _1 is not, _0 is marked exhausted, failedChunkIds is
				// cleared and _1's batch is returned.
				deletedChunkCollectionNames.add(coll);
				failedChunkIds = new ArrayList<>();
			}
			else {
				break;
			}
				
		}
		return chunksToDelete;
		
	}
}
