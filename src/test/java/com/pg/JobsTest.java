/*
 * Boots the real Spring context once and runs each scheduled job end to end by seeding MongoDB
 * documents and files, firing the job's trigger by key and polling until the effect shows. All
 * tests share one context, one pair of databases and one temp folder, so each uses its own user
 * names, device ids and chunk names to stay clear of the others' leftovers. A Quartz job listener
 * records finished runs in ended, which tests poll when a job leaves nothing else to observe or
 * must be seen to fail.
 */
package com.pg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.stubs.StandIns;
import com.pg.timer.FileThreadUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.bson.Document;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.quartz.listeners.JobListenerSupport;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.BasicQuery;

/**
 * Each job as the program joins it: stand-ins on free ports, a test copy of the settings whose crons
 * never fire, the real applicationContext.xml; a test puts documents and files in, fires the job
 * through the scheduler by its key and waits for the result.
 */
public class JobsTest {

	/**
	 * Taken once at class load so the "today" and age-based fixtures all measure from the same
	 * instant.
	 */
	private static final long NOW = System.currentTimeMillis();

	private static File dir;

	private static ClassPathXmlApplicationContext context;

	private static MongoTemplate main;

	private static MongoTemplate local;

	/** The name of each job run that ended, with " failed" when it handed Quartz a failure. */
	private static final List<String> ended = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void startProgram() throws Exception {
		dir = Files.createTempDirectory("jobs").toFile();
		// StandIns supplies the MongoDB and central server ports that the settings below point at.
		StandIns standIns = new StandIns(0, 0, "pcbd");
		Properties settings = new Properties();
		settings.load(JobsTest.class.getResourceAsStream("/privacygateway.properties"));
		// Every .cron setting becomes one far-future moment, so no job fires by schedule and each
		// runs only when a test fires it.
		settings.replaceAll((key, value) -> key.toString().endsWith(".cron") ? "0 0 0 1 1 ? 2099" : value);
		settings.setProperty("mainDBUrl", "mongodb://127.0.0.1:" + standIns.getMongoPort() + "/pcbd");
		// Both DBs live on the same server under different database names.
		settings.setProperty("localDBUrl", "mongodb://127.0.0.1:" + standIns.getMongoPort() + "/pgtemp");
		settings.setProperty("paracloudUrl", "http://127.0.0.1:" + standIns.getCentralPort());
		// Trailing separators matter because PCHelperConstant appends the cloud name to these
		// paths by plain concatenation.
		settings.setProperty("folderBasePath", dir + "/folders/");
		settings.setProperty("externalStoragePath", dir + "/external/");
		File config = new File(dir, "privacygateway.properties");
		try (OutputStream out = new FileOutputStream(config)) {
			settings.store(out, null);
		}
		// Must be set before PCHelperConstant is first used, since its static block reads the
		// settings file only once.
		System.setProperty("privacygateway.config", config.getPath());
		context = new ClassPathXmlApplicationContext("applicationContext.xml");
		main = context.getBean("mainMongoTemplate", MongoTemplate.class);
		local = context.getBean("localMongoTemplate", MongoTemplate.class);
		// The listener sees every run of every job, so ended records failed runs too, by job name.
		context.getBean(Scheduler.class).getListenerManager().addJobListener(new JobListenerSupport() {
			@Override
			public String getName() {
				return "ended";
			}

			@Override
			public void jobWasExecuted(JobExecutionContext run, JobExecutionException failure) {
				// failure is non-null when the run ended with an exception, which is how the
				// deleted-users test sees "deleteExternalStorageDataJob failed".
				ended.add(run.getJobDetail().getKey().getName() + (failure == null ? "" : " failed"));
			}
		});
		// The only cloud, c1, which every job works on; its details list holds a null element
		// before the "Expired Files Delete Enabled" entry, so the jobs must cope with null
		// elements there.
		insert(main, "CLOUD", "{cloudId: 1, cloudName: 'c1', cloudCustomisableDetails: [null, {name: 'Expired Files Delete Enabled'}]}");
	}

	private static void insert(MongoTemplate template, String collection, String... documents) {
		for (String document : documents) {
			// Document.parse reads extended JSON, so {$oid: ...} values become real ObjectIds.
			template.insert(Document.parse(document), collection);
		}
	}

	private static long count(MongoTemplate template, String collection, String query) {
		return template.count(new BasicQuery(query), collection);
	}

	/** A file under the test folder: folders/c1/... for the gateway's disk, external/c1/... for external storage. */
	private static File file(String path, String content) throws Exception {
		File file = new File(dir, path);
		// writeStringToFile creates missing parent folders, so a fixture path can be of any depth.
		FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
		return file;
	}

	private static File file(String path) {
		// Only builds the path and creates nothing, so exists() shows what a job left.
		return new File(dir, path);
	}

	private static void fire(String key) throws Exception {
		Scheduler scheduler = context.getBean(Scheduler.class);
		// The trigger is looked up only to find its job, which then runs at once; an unknown key
		// gives a null trigger and a NullPointerException.
		scheduler.triggerJob(scheduler.getTrigger(TriggerKey.triggerKey(key)).getJobKey());
	}

	/** Fires a job whose workers run already once more; that run must start no thread of its own. */
	private static void assertRefireStartsNoThreads(String key, String jobName) throws Exception {
		long threads = workerThreads();
		// Counting earlier runs of the same name keeps a previous run from satisfying the wait.
		int runs = Collections.frequency(ended, jobName);
		fire(key);
		await(() -> Collections.frequency(ended, jobName) > runs);
		assertEquals(threads, workerThreads());
	}

	private static long workerThreads() {
		// Timer-N and pool-N-thread-M are the default thread names of java.util.Timer and the
		// Executors thread factory, so these count the jobs' worker threads.
		return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().matches("(Timer|pool)-.*")).count();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	@Test
	public void backupFilesDeletionJobDeletesDeletedFilesWithTheirChunks() throws Exception {
		// Two records on one device, one flagged deleted, so only the flagged record's chunks may
		// go, from both the upload chunk folder and external storage.
		insert(main, "BACKUP_FILE", "{userName: 'bd-keep', deviceUUID: 'bd1', chunkFiles: ['k1']}",
				"{userName: 'bd-gone', deviceUUID: 'bd1', chunkFiles: ['g1', 'g2'], deleted: true}");
		File[] kept = { file("folders/c1/upload/bd1/chunk/k1", "k"), file("external/c1/bd1/k1", "k") };
		File[] gone = { file("folders/c1/upload/bd1/chunk/g1", "g"), file("folders/c1/upload/bd1/chunk/g2", "g"), file("external/c1/bd1/g1", "g"), file("external/c1/bd1/g2", "g") };
		fire("backupFilesDeletionTrigger");
		// The job removes the record after its chunk deletes, so once it is gone the files can be
		// checked.
		await(() -> count(main, "BACKUP_FILE", "{userName: 'bd-gone'}") == 0);
		for (File chunk : gone) {
			assertFalse(chunk.exists());
		}
		assertTrue(kept[0].exists() && kept[1].exists());
		assertEquals(1, count(main, "BACKUP_FILE", "{userName: 'bd-keep'}"));
	}

	@Test
	public void blackListUserCleanerJobRemovesUsersBackInService() throws Exception {
		// Backups: one very old, one from now and one two days old, which is before the start of
		// today.
		insert(main, "BACKUP_FILE", "{userName: 'bl404-with-backup', uploadedTimestamp: 1}",
				"{userName: 'bl401-today', uploadedTimestamp: " + NOW + "}",
				"{userName: 'bl401-earlier', uploadedTimestamp: " + (NOW - 2 * 86400000L) + "}");
		// The expected outcome: a 404 user is cleared when any backup exists, a 401 user only when
		// a backup was uploaded today, and users without such a backup stay listed.
		insert(main, "BLACKLIST_USER", "{userName: 'bl404-without-backup', responseCode: '404', componentName: 'gateway1'}",
				"{userName: 'bl401-earlier', responseCode: '401', componentName: 'gateway1'}",
				"{userName: 'bl404-with-backup', responseCode: '404', componentName: 'gateway1'}",
				"{userName: 'bl401-today', responseCode: '401', componentName: 'gateway1'}");
		fire("blackListUserCleanerJobTrigger");
		await(() -> count(main, "BLACKLIST_USER", "{userName: 'bl401-today'}") == 0);
		assertEquals(0, count(main, "BLACKLIST_USER", "{userName: 'bl404-with-backup'}"));
		assertEquals(2, count(main, "BLACKLIST_USER", "{userName: {$in: ['bl404-without-backup', 'bl401-earlier']}}"));
	}

	@Test
	public void blukryptDeleteExpiredSyncFilesJobPurgesExpiredRevisions() throws Exception {
		String expired = "5f0000000000000000000001", image = "5f0000000000000000000002";
		insert(main, "USER", "{userName: 'sam', syncPolicyName: 'purge30'}", "{userName: 'sue', syncPolicyName: 'purge1'}");
		insert(main, "SYNC_POLICY", "{policyName: 'purge30', noOfDaysToPurgeFile: 30}", "{policyName: 'purge1', noOfDaysToPurgeFile: 1}");
		insert(main, "FILE_IMAGE", "{_id: {$oid: '" + image + "'}, fileName: 'a.txt', devicePath: '/docs'}");
		// One of sam's revisions expired long ago and one is current; only the expired one may go.
		insert(main, "FILE_REVISION", "{_id: {$oid: '" + expired + "'}, userName: 'sam', size: 100, lastModifiedTime: 1, consolidatedImage: {_id: {$oid: '" + image + "'}, fileName: 'a.txt', devicePath: '/docs'}}",
				"{userName: 'sam', size: 7, lastModifiedTime: " + NOW + ", consolidatedImage: {_id: {$oid: '5f0000000000000000000003'}, fileName: 'b.txt', devicePath: '/docs'}}");
		insert(main, "SHARED_FILE", "{devicePath: '/docs', fileName: 'a.txt', userName: 'sam'}");
		insert(main, "USER_SYNC_OVERVIEW", "{userName: 'sam', size: 500}");
		insert(main, "SYNC_OVERVIEW", "{size: 500}");
		// The temp sync record shares the expired revision's id and points at chunk s1, present
		// both in the device's syncupload chunk folder and in external storage.
		insert(local, "TEMP_SYNC_FILE", "{_id: {$oid: '" + expired + "'}, userName: 'sam', fileName: 'a.txt', filePath: '/docs', deviceUUID: 'sd1', chunkFiles: ['s1']}");
		File chunk = file("folders/c1/syncupload/sd1/chunk/s1", "expired");
		// After the purge s1 is expected to hold this content and s1_1 to be gone, the numbered
		// copy taking the deleted chunk's place.
		file("folders/c1/syncupload/sd1/chunk/s1_1", "dedup copy");
		File external = file("external/c1/sd1/s1", "expired");
		// sue's expired size-1 revision has no image document; it still lowers the global sync
		// total.
		insert(main, "FILE_REVISION", "{userName: 'sue', size: 1, lastModifiedTime: 1, consolidatedImage: {_id: {$oid: '5f0000000000000000000004'}, fileName: 'c.txt', devicePath: '/docs'}}");
		// Chunks outside any device folder, aged 10 and 40 days through their modification times;
		// per the message below, sam's 30-day policy and not sue's 1-day one decides whether they
		// go.
		File[] sharedChunks = { file("folders/c1/syncupload/chunk/10-days-old", "x"), file("folders/c1/syncupload/chunk/40-days-old", "x") };
		sharedChunks[0].setLastModified(NOW - 10 * 86400000L);
		sharedChunks[1].setLastModified(NOW - 40 * 86400000L);
		fire("blukryptDeleteExpiredSyncFilesTrigger");
		// The job leaves no single record to wait on, so the test waits for its run to end.
		await(() -> ended.contains("blukryptDeleteExpiredSyncFilesJob"));
		assertEquals(1, count(main, "DAILY_SYNC_OVERVIEW", "{size: -100}"));
		assertTrue("kept for sam's 30 days, not purged by sue's 1", sharedChunks[0].exists());
		assertFalse(sharedChunks[1].exists());
		assertEquals(1, count(main, "FILE_REVISION", "{userName: 'sam'}"));
		assertEquals(0, count(main, "FILE_REVISION", "{_id: {$oid: '" + expired + "'}}"));
		// The sum is 0 only if all three collections are empty.
		assertEquals(0, count(main, "FILE_IMAGE", "{}") + count(main, "SHARED_FILE", "{}") + count(local, "TEMP_SYNC_FILE", "{}"));
		// The product is 1 only if both counts are 1: sam's total drops by 100, the global one by
		// 101 because sue's revision counts too.
		assertEquals(1, count(main, "USER_SYNC_OVERVIEW", "{userName: 'sam', size: 400}") * count(main, "SYNC_OVERVIEW", "{size: 399}"));
		assertFalse(external.exists());
		assertEquals("dedup copy", FileUtils.readFileToString(chunk, StandardCharsets.UTF_8));
		assertFalse(file("folders/c1/syncupload/sd1/chunk/s1_1").exists());
	}

	@Test
	public void chunkDeletionJobDeletesUnreferencedChunks() throws Exception {
		// cd-undeletable is a non-empty folder, which File.delete cannot remove, so its record
		// must stay and be excluded from later batches or the job would never end; cd-unused2 has
		// no file and is still removed, as an absent file counts as deleted.
		insert(main, "CHUNK_DETAIL", "{cloudChunkName: 'cd-undeletable', referenceCount: 0}", "{cloudChunkName: 'cd-used', referenceCount: 1}",
				"{cloudChunkName: 'cd-unused1', referenceCount: 0}", "{cloudChunkName: 'cd-unused2', referenceCount: 0}");
		File undeletable = file("external/c1/cd-undeletable/inside", "a folder is not deleted as a chunk");
		File used = file("external/c1/cd-used", "u");
		File unused = file("external/c1/cd-unused1", "u");
		fire("chunkDeletionJobTrigger");
		// Waiting for the run to end as well ensures the kept records are checked after the last
		// batch.
		await(() -> count(main, "CHUNK_DETAIL", "{cloudChunkName: {$in: ['cd-unused1', 'cd-unused2']}}") == 0 && ended.contains("chunkDeletionJob"));
		assertFalse(unused.exists());
		assertTrue(used.exists() && undeletable.exists());
		assertEquals(2, count(main, "CHUNK_DETAIL", "{cloudChunkName: {$in: ['cd-used', 'cd-undeletable']}}"));
	}

	@Test
	public void cleanAndMovePGInfoTimerMovesInfoOfTheListedClouds() throws Exception {
		// 'unlisted' names no cloud, so its document must stay in the local DB.
		insert(local, "PG_INFO", "{cloudName: 'c1', info: 'a'}", "{cloudName: 'unlisted', info: 'b'}");
		fire("pgInfoCleanJobTrigger");
		await(() -> count(main, "PG_INFO", "{cloudName: 'c1', info: 'a'}") == 1);
		// The gateway name stamped on moved documents is expected to equal the localDBUrl setting.
		assertEquals(PCHelperConstant.getPropertyFileValueForLocalDBUrl(), main.findOne(new BasicQuery("{cloudName: 'c1'}"), Document.class, "PG_INFO").get("gatewayName"));
		assertEquals(0, count(local, "PG_INFO", "{cloudName: 'c1'}"));
		assertEquals(1, count(local, "PG_INFO", "{cloudName: 'unlisted'}"));
	}

	@Test
	public void dailyUserStorageOverviewTimerSavesTheSizeOfEachDevice() throws Exception {
		insert(main, "DEVICE", "{userName: 'du', deviceUUID: 'dd1', deviceName: 'laptop'}");
		// NUL characters are one byte each in UTF-8, so file sizes equal the char counts: 2048 +
		// 1100 = 3148 bytes in chunk folders at any depth, recorded as 3, while the 5000-byte file
		// outside them must not count.
		file("folders/c1/upload/dd1/chunk/a", new String(new char[2048]));
		file("folders/c1/upload/dd1/sub/chunk/b", new String(new char[1100]));
		file("folders/c1/upload/dd1/other/c", new String(new char[5000]));
		fire("dailyUserBackupOverviewTrigger");
		await(() -> count(main, "DAILY_USER_BACKUP_OVERVIEW", "{deviceUUID: 'dd1'}") == 1);
		assertEquals(1, count(main, "DAILY_USER_BACKUP_OVERVIEW", "{userName: 'du', deviceName: 'laptop', storageUtilizedInPg: 3}"));
	}

	@Test
	public void deleteExternalStorageDataTimerDeletesDeletedUsersDevices() throws Exception {
		// Both the external and the upload folders of gd1 and gd2 must go; kd1 belongs to no
		// deleted user and keeps both.
		insert(main, "DELETED_USER", "{userName: 'gone', deviceUUIDs: ['gd1', 'gd2']}");
		File[] gone = { file("external/c1/gd1/x", "x"), file("external/c1/gd2/x", "x"), file("folders/c1/upload/gd1/chunk/x", "x"), file("folders/c1/upload/gd2/chunk/x", "x") };
		File[] kept = { file("external/c1/kd1/x", "x"), file("folders/c1/upload/kd1/chunk/x", "x") };
		fire("deleteExternalStorageDataTimer");
		await(() -> !file("folders/c1/upload/gd2").exists());
		for (File deleted : gone) {
			assertFalse(deleted.exists());
		}
		assertTrue(kept[0].exists() && kept[1].exists());
		// A deleted user without deviceUUIDs: the run is expected to end as a failure rather than
		// skip the user.
		insert(main, "DELETED_USER", "{userName: 'without-devices'}");
		fire("deleteExternalStorageDataTimer");
		await(() -> ended.contains("deleteExternalStorageDataJob failed"));
	}

	private static void assertRequeued(String key, String failedCollection, String queue) throws Exception {
		// A full record with a fixed id and a long timestamp, so the requeued copy can be compared
		// on every field and type.
		String failed = "{_id: {$oid: '5f00000000000000000000f1'}, userName: 'fr', fileName: 'f.txt', filePath: '/f', deviceUUID: 'fd', chunkFiles: ['c1', 'c2'], uploadedTimestamp: 1700000000000}";
		insert(main, failedCollection, failed);
		fire(key);
		await(() -> count(main, failedCollection, "{}") == 0);
		Document requeued = local.findOne(new BasicQuery("{}"), Document.class, queue);
		// _class is the type hint Spring Data adds when it writes the FileInfo; removing it leaves
		// only the copied fields.
		requeued.remove("_class");
		// Document equality compares values with their types, so the id must stay an ObjectId and
		// the timestamp a long.
		assertEquals(Document.parse(failed), requeued);
	}

	@Test
	public void failedFilesRetryJobPutsFailedFilesBackOnTheBackupQueue() throws Exception {
		assertRequeued("failedFilesRetryJobTrigger", "FAILED_FILE", "BACKUP_QUEUE");
	}

	@Test
	public void syncFailedFilesRetryJobPutsFailedFilesBackOnTheSyncQueue() throws Exception {
		assertRequeued("syncFailedFilesRetryJobTrigger", "FAILED_SYNC_FILE", "SYNC_QUEUE");
	}

	@Test
	public void fileThreadUtilSizesItsExecutorAndClaimsAFileOnce() {
		// The executor's core size of 3 is expected to come from this THREAD_SIZE document.
		insert(main, "THREAD_SIZE", "{gatewayName: '', threadSize: 3}");
		FileThreadUtil fileThreadUtil = context.getBean(FileThreadUtil.class);
		assertEquals(3, fileThreadUtil.getExecutor().getCorePoolSize());
		FileInfo fileInfo = new FileInfo();
		fileInfo.setId("file1");
		FileInfo sameFile = new FileInfo();
		sameFile.setId("file1");
		// Two distinct objects with the same id: since FileInfo equals by id, the first claim
		// succeeds and the second is refused.
		assertTrue(fileThreadUtil.isFileReadyForUpload(fileInfo));
		assertFalse(fileThreadUtil.isFileReadyForUpload(sameFile));
	}

	@Test
	public void latestChunkDeleteJobDeletesUnreferencedChunksOfTheBuckets() throws Exception {
		// Unreferenced chunks in two bucket collections must all go, while lb-used with
		// referenceCount 3 stays with its file.
		insert(main, "CHUNK_DETAIL_0", "{cloudChunkName: 'lb-0a', referenceCount: 0}", "{cloudChunkName: 'lb-0b', referenceCount: 0}");
		insert(main, "CHUNK_DETAIL_1", "{cloudChunkName: 'lb-used', referenceCount: 3}", "{cloudChunkName: 'lb-1a', referenceCount: 0}");
		File[] gone = { file("external/c1/lb-0a", "x"), file("external/c1/lb-0b", "x"), file("external/c1/lb-1a", "x") };
		File used = file("external/c1/lb-used", "x");
		fire("backupUploadLatestJobTrigger");
		await(() -> count(main, "CHUNK_DETAIL_0", "{}") + count(main, "CHUNK_DETAIL_1", "{}") == 1);
		for (File chunk : gone) {
			assertFalse(chunk.exists());
		}
		assertTrue(used.exists());
		assertEquals(1, count(main, "CHUNK_DETAIL_1", "{cloudChunkName: 'lb-used'}"));
		// Firing again once the work is done must not leave extra worker threads behind.
		assertRefireStartsNoThreads("backupUploadLatestJobTrigger", "latestChunkDeleteJob");
	}

	private static void assertRestored(String key, String jobName, String failedCollection, String uploadFolder) throws Exception {
		// 'missing' lists a chunk that has no file, so its record must stay for a later run;
		// 'complete' is copied and its record removed, and r1 reaches external storage either way
		// since 'complete' copies it.
		insert(local, failedCollection, "{fileName: 'missing', deviceUUID: 'rd', chunkFiles: ['r1', 'absent']}",
				"{fileName: 'complete', deviceUUID: 'rd', chunkFiles: ['r1', 'r2']}");
		file("folders/c1/" + uploadFolder + "/rd/chunk/r1", "r1");
		file("folders/c1/" + uploadFolder + "/rd/chunk/r2", "r2");
		fire(key);
		await(() -> count(local, failedCollection, "{fileName: 'complete'}") == 0);
		// Reading the content shows the chunk was copied, not just created.
		assertEquals("r2", FileUtils.readFileToString(file("external/c1/rd/r2"), StandardCharsets.UTF_8));
		assertTrue(file("external/c1/rd/r1").exists());
		assertEquals(1, count(local, failedCollection, "{fileName: 'missing'}"));
		assertRefireStartsNoThreads(key, jobName);
	}

	@Test
	public void restoreFailedFilesJobUploadsFailedBackups() throws Exception {
		assertRestored("restoreFailedLatestJobTrigger", "restoreFailedFilesJob", "FAILED_BACKUP", "upload");
	}

	@Test
	public void restoreSyncFailedFilesJobUploadsFailedSyncs() throws Exception {
		assertRestored("restoreSyncFailedLatestJobTrigger", "restoreSyncFailedFilesJob", "FAILED_SYNC", "syncupload");
	}
}
