/*
 * Quartz job that fetches all cloud names from the paracloud service over HTTP. For each name in
 * that order, it asks CleanAndMovePGInfoService to move info from the local PG into the main
 * database, passing the gateway name taken from the local DB url property. A single try covers the
 * fetch and the loop, so any exception is logged once and ends the run, skipping the clouds not
 * yet handled.
 */
package com.pg.timer;

import com.pg.helper.constant.PCHelperConstant;
import com.pg.httpclient.util.HttpClientUtil;
import com.pg.service.CleanAndMovePGInfoService;

import java.util.ArrayList;
import java.util.List;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.PersistJobDataAfterExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.scheduling.quartz.QuartzJobBean;
import org.springframework.web.client.RestTemplate;

@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class CleanAndMovePGInfoTimer extends QuartzJobBean implements Job {

	private static Logger logger = LoggerFactory.getLogger(CleanAndMovePGInfoTimer.class);

	/**
	 * Resolved once when the class loads and shared by every run.
	 */
	private static final String GATEWAY_NAME = PCHelperConstant.getPropertyFileValueForLocalDBUrl();

	private CleanAndMovePGInfoService cleanAndMovePGInfoService;

	public void setCleanAndMovePGInfoService(CleanAndMovePGInfoService cleanAndMovePGInfoService) {
		this.cleanAndMovePGInfoService = cleanAndMovePGInfoService;
	}

	@Override
	protected void executeInternal(JobExecutionContext context) throws JobExecutionException {

		if (!PCHelperConstant.isJobEnabled("pgInfoCleanJobTrigger")) {
			logger.debug("CleanAndMovePGInfoTimer ............ disabled");
			return;
		}

		try {
			logger.debug("Entering to get PG INFO........@@@@");
			List<String> cloudNames = getAllCloudNames();
			for (String cloudName : cloudNames) {
				logger.debug(" Enter cloudName ..... " + cloudName);
				cleanAndMovePGInfoService.getInfoFromLocalPGAndSaveToMainDB(cloudName, GATEWAY_NAME);
			}
		} catch (Exception e) {
			logger.error("Error in clean and move pg info...", e);
		}
	}

	/**
	 * Issues a GET to the paracloud url plus "/paracloud/load/all/cloudNames/" and reads the body
	 * as a String array. The converter list is replaced, so only the Jackson converter handles the
	 * response. The request factory is destroyed afterwards.
	 */
	private List<String> getAllCloudNames() {
		logger.debug("Entering get cloudNames................");
		HttpComponentsClientHttpRequestFactory reqFactory = HttpClientUtil.getHttpRequestFactory();
		RestTemplate restTemplate = new RestTemplate(reqFactory);
		List<String> cloudNames = new ArrayList<String>();
		List<HttpMessageConverter<?>> messageConverters = new ArrayList<>();
		messageConverters.add(new MappingJackson2HttpMessageConverter());
		restTemplate.setMessageConverters(messageConverters);
		HttpHeaders headers = new HttpHeaders();
		// The entity carries the body "parameters" and empty headers even though the request is a
		// GET.
		HttpEntity<String> entity = new HttpEntity<String>("parameters", headers);
		String url = PCHelperConstant.getPropertyFileValueForParacloudUrl() + "/paracloud/load/all/cloudNames/";
		ResponseEntity<String[]> result = restTemplate.exchange(url, HttpMethod.GET, entity, String[].class);
		// A null body throws here, which executeInternal catches and logs.
		for (String cloudName : result.getBody()) {
			cloudNames.add(cloudName);
		}
		try {
			// Destroying the factory releases its HTTP client; a failure here is only logged at
			// debug level, and if the exchange throws earlier, this step is skipped.
			reqFactory.destroy();
		} catch (Exception e) {
			logger.debug("" + e);
		}
		return cloudNames;
	}
}
