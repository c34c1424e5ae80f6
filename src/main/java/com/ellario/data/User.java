/*
 * Pairs a mobile number and a password with a list of Version objects; getVersions returns the
 * live list, so callers add to it in place.
 */
package com.ellario.data;

import java.util.ArrayList;

public class User {

	private String mobNumber = "";
	private String pwd = "";

	private ArrayList<Version> versions = new ArrayList<>();

	// getters && setters
	public String getMobNumber() {
		return mobNumber;
	}

	public void setMobNumber(String mobNumber) {
		this.mobNumber = mobNumber;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public ArrayList<Version> getVersions() {
		return versions;
	}

}
