/*
 * Maps a SYNC_POLICY document found by policyName; its day count is the sync purge age.
 */
package com.parablu.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "SYNC_POLICY")
public class SyncPolicy {

	private String policyName;
	private int noOfDaysToPurgeFile;

	public int getNoOfDaysToPurgeFile() {
		return noOfDaysToPurgeFile;
	}
}
