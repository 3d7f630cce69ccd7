/*
 * Groups one cloud's id and name with its deleted users; UtilService.getAllDeletedUsers builds
 * exactly one, holding every DELETED_USER record.
 */
package com.pg.element;

import java.util.List;

public class DeletedUsersElement {

	private int cloudId;
	private String cloudName;
	private List<DeletedUser> deletedUsers;

	public DeletedUsersElement(int cloudId, String cloudName, List<DeletedUser> deletedUsers) {
		this.cloudId = cloudId;
		this.cloudName = cloudName;
		this.deletedUsers = deletedUsers;
	}

	public int getCloudId() {
		return cloudId;
	}

	public String getCloudName() {
		return cloudName;
	}

	public List<DeletedUser> getDeletedUsers() {
		return deletedUsers;
	}
}
