/*
 * Maps a BLACKLIST_USER document: a user name, a response code and the component name it is kept
 * under.
 */
package com.parablu.pcbd.domain;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "BLACKLIST_USER")
public class BlackListUser {

	private String userName;
	private String responseCode;
	private String componentName;

	public String getUserName() {
		return userName;
	}

	public String getResponseCode() {
		return responseCode;
	}
}
