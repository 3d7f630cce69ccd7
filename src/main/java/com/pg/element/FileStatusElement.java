/*
 * Holds a deletion result: false until the delete step sets it true.
 */
package com.pg.element;

public class FileStatusElement {

	private boolean deleteStatus;

	public boolean isDeleteStatus() {
		return deleteStatus;
	}

	public void setDeleteStatus(boolean deleteStatus) {
		this.deleteStatus = deleteStatus;
	}
}
