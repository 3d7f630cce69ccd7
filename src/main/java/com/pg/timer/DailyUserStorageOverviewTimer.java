/*
 * When the job is enabled, it walks every device of every user in cloud 1 and adds up the sizes of
 * the files that sit directly inside any directory named "chunk" under that device's upload
 * folder. It converts the total to KB and saves one DailyUserBackupOverView per device, stamped
 * with the UTC start of the current day and keyed by this machine's host name. The annotations
 * stop Quartz from running two executions at once, so the scans never overlap.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.Cloud;
import com.parablu.pcbd.domain.DailyUserBackupOverView;
import com.parablu.pcbd.domain.Device;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.util.CollectionUtils;

/**
 * Timer to gather daily user backup details.
 * 
 */

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class DailyUserStorageOverviewTimer extends QuartzJobBean {

	private static Logger logger = LoggerFactory.getLogger(DailyUserStorageOverviewTimer.class);
	/**
	 * Injected through the setter; executeInternal uses it for every lookup and save, so it must
	 * be set before the first run.
	 */
	private UtilService utilService;

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	/**
	 * Recursively traverse all the directories to find chunk directory for
	 * given device path
	 * 
	 * @param name
	 *            name of the directory to find
	 * @param file
	 *            file object
	 * @return list of directories that matches the give name
	 */
	public static List<File> findDirectoriesWithGivenName(final String name, final File file) {
		// Collects matches at any depth, and a matching directory is still searched, so both
		// a/chunk and a/chunk/x/chunk are returned.
		final List<File> result = new ArrayList<File>();

		// The only caller passes an existing device directory, and each recursive call passes only
		// an entry that isDirectory() has already confirmed.
		for (final File child : file.listFiles()) {
			if (child.isDirectory()) {
				if (child.getName().equals(name)) {
					result.add(child);
				}
				result.addAll(findDirectoriesWithGivenName(name, child));
			}
		}
		return result;
	}

	/**
	 * get the timestamp for the strat of the day in utc time
	 * 
	 * @param millis
	 *            date in utc time millis
	 * @return
	 */
	private static long getStartofDay(final long millis) {
		// Using a UTC calendar makes midnight UTC midnight whatever the server's default zone is;
		// for example, 14:35:20.123 UTC becomes 00:00:00.000 of the same UTC day.
		final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		cal.setTimeInMillis(millis);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTimeInMillis();
	}

	@Override
	protected void executeInternal(final JobExecutionContext context) throws JobExecutionException {

		// The job is switched on or off by the "dailyUserBackupOverviewTrigger" key, and the check
		// runs on every firing.
		if (!PCHelperConstant.isJobEnabled("dailyUserBackupOverviewTrigger")) {
			logger.debug("DailyUserStorageOverviewTimer ................. diisabled");
			return;
		}

		final Cloud cloud = utilService.getCloud(1);
		final Map<String, List<Device>> userAndDevices = utilService.getAllDeviceForUser(cloud.getCloudId());
		for (final Map.Entry<String, List<Device>> entry : userAndDevices.entrySet()) {
			final List<Device> devices = entry.getValue();
			final String userName = entry.getKey();
			if (!CollectionUtils.isEmpty(devices)) {
				for (final Device device : devices) {
					final String deviceUUID = device.getDeviceUUID();
					final String deviceName = device.getDeviceName();
					// No separator is inserted, so the configured base path must end with one for
					// the UUID to become a child folder.
					final String deviceBaseUploadPath = PCHelperConstant
							.getPropertyFileValueDefaultUploadPath(cloud.getCloudName()) + deviceUUID;
					final File deviceUUIDPath = new File(deviceBaseUploadPath);
					logger.debug(userName + " device path&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&&& "
							+ deviceBaseUploadPath);
					// The total starts again at zero for each device, so every record holds the
					// size of one device only.
					long totalFilesSize = 0;

					if (deviceUUIDPath.exists()) {
						final List<File> list = findDirectoriesWithGivenName("chunk", deviceUUIDPath);

						for (final File f : list) {

							// Only entries directly inside a chunk directory are summed; nested
							// chunk directories were already returned as separate list entries.
							for (final File file : f.listFiles()) {
								final long fileSizeInBytes = file.length();
								totalFilesSize += fileSizeInBytes;
							}
						}
					}
					// if the total file size is more than zero the convert it
					// to KB
					if (totalFilesSize > 0) {
						// Integer division truncates, so 1500 bytes becomes 1 KB and 1023 bytes
						// becomes 0.
						totalFilesSize = totalFilesSize / 1024;
					}
					final DailyUserBackupOverView dailyUserBackupOverView = new DailyUserBackupOverView();
					dailyUserBackupOverView.setUserName(userName);
					dailyUserBackupOverView.setDeviceUUID(deviceUUID);
					dailyUserBackupOverView.setDeviceName(deviceName);
					dailyUserBackupOverView.setStorageUtilizedInPg(totalFilesSize);
					final Map<String, Long> blukryptStorageMap = new HashMap<String, Long>();
					// The host name is looked up once per device, but every record gets the same
					// single-entry map key: this host and its KB total.
					final String blukryptNameFromMachine = getBlukryptNameFromMachine();
					logger.debug("Blukrypt machine name......" + blukryptNameFromMachine);
					blukryptStorageMap.put(blukryptNameFromMachine, totalFilesSize);
					dailyUserBackupOverView.setBlukryptStorageUtilized(blukryptStorageMap);
					// Every run on the same UTC day stamps the same storage date.
					dailyUserBackupOverView.setStorageDate(getStartofDay(System.currentTimeMillis()));
					utilService.saveDailyUserBackupOverView(cloud.getCloudId(), dailyUserBackupOverView);
				}
			}
		}

	}

	/**
	 * get the current machine name
	 * 
	 * @return
	 */
	private String getBlukryptNameFromMachine() {
		// Stays empty if the lookup throws UnknownHostException, and that empty string then
		// becomes the map key.
		String blukryptName = "";
		InetAddress myHost = null;
		try {
			myHost = InetAddress.getLocalHost();
			if (null != myHost) {
				// The canonical (fully qualified) name is preferred, and the plain host name is
				// used only when the canonical one is empty.
				if (!StringUtils.isEmpty(myHost.getCanonicalHostName())) {
					blukryptName = myHost.getCanonicalHostName();
				} else {
					blukryptName = myHost.getHostName();
				}
			}
		} catch (final UnknownHostException e) {
			logger.error("unable to get host name......... " + e.getMessage());
			logger.trace("exception ... " + e);
		}
		// Dots become hyphens, so "node.lan" turns into "node-lan".
		blukryptName = blukryptName.replace(".", "-");
		return blukryptName;
	}
}
