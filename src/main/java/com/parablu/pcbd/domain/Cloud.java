/*
 * Maps a CLOUD document: the numeric cloudId that jobs look clouds up by, the cloudName used in
 * every storage path, and a list of named detail entries.
 */
package com.parablu.pcbd.domain;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "CLOUD")
public class Cloud {

	private int cloudId;
	private String cloudName;
	private List<CloudCustomisableDetails> cloudCustomisableDetails = new ArrayList<>();

	public int getCloudId() {
		return cloudId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public List<CloudCustomisableDetails> getCloudCustomisableDetails() {
		return cloudCustomisableDetails;
	}
}
