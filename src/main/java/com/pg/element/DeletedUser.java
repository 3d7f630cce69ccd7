/*
 * Maps a DELETED_USER document; toString returns the user name, so printing a list shows names.
 */
package com.pg.element;

import java.util.List;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "DELETED_USER")
public class DeletedUser {

	private String userName;
	private List<String> deviceUUIDs;

	public List<String> getDeviceUUIDs() {
		return deviceUUIDs;
	}

	@Override
	public String toString() {
		return userName;
	}
}
