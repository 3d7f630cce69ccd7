/*
 * Quartz job that walks the black-listed users of cloud 1 and removes each entry from the black
 * list once a per-entry condition holds. For an entry whose response code is "404", a backup file
 * must exist under that user name; for any other code, a file must have been uploaded today.
 * Entries that fail their condition stay on the list and are only logged. No exception is caught,
 * so a service failure ends the run for the remaining users.
 */
package com.pg.timer;

import com.parablu.pcbd.domain.BlackListUser;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;

import java.util.List;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.util.CollectionUtils;

@DisallowConcurrentExecution
public class BlackListUserCleanerJob extends QuartzJobBean {

	private static Logger logger = LoggerFactory.getLogger(BlackListUserCleanerJob.class);

	private UtilService utilService;

	public UtilService getUtilService() {
		return utilService;
	}

	public void setUtilService(UtilService utilService) {
		this.utilService = utilService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {

		if (!PCHelperConstant.isJobEnabled("blackListUserCleanerJobTrigger")) {
			logger.debug("BlackListUserCleanerJob ............... disabled");
			return;
		}

		int cloudId = 1;
		List<BlackListUser> blackListUsers = utilService.getAllBlackListUsers(cloudId);
		logger.debug("************* Black List User Cleaner Job started ***********" + CollectionUtils.isEmpty(blackListUsers));
		// A null or empty list means there is nothing to clean, and the run ends here.
		if (!CollectionUtils.isEmpty(blackListUsers)) {
			for (BlackListUser blackListUser : blackListUsers) {
				logger.debug("............" + blackListUser.getResponseCode());
				// equalsIgnoreCase is called on the response code itself, so a null code throws
				// and aborts the loop for all later users.
				if (blackListUser.getResponseCode().equalsIgnoreCase("404")) {
					if (utilService.checkBackupFileExistForUserByName(blackListUser.getUserName()))
						utilService.deleteBlackListUser(cloudId, blackListUser.getUserName(), PCHelperConstant.getComponentName());
					else
						logger.debug("...checkBackupFileExistForUserByName..." + blackListUser.getUserName() + "..is false...");
				} else if (utilService.isFileUploadedToday(blackListUser.getUserName())) {
					// Every branch that removes a user uses the fixed cloud id and the component
					// name from the constants helper.
					utilService.deleteBlackListUser(cloudId, blackListUser.getUserName(), PCHelperConstant.getComponentName());
				} else {
					logger.debug(System.currentTimeMillis() + "...isFileUploadedToday..." + blackListUser.getUserName() + "..is false...");
				}
			}
		}

	}
}
