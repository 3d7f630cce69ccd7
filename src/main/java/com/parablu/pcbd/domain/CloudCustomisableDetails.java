/*
 * One named entry in a cloud's list of customisable details.
 */
package com.parablu.pcbd.domain;

public class CloudCustomisableDetails {

	private String name;

	public String getName() {
		return name;
	}
}
