/*
 * Maps a USER document; syncPolicyName names the SyncPolicy whose purge days apply to that user.
 */
package com.parablu.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "USER")
public class User {

	private String userName;
	private String syncPolicyName;

	public String getUserName() {
		return userName;
	}

	public String getSyncPolicyName() {
		return syncPolicyName;
	}
}
