/*
 * Holds the image URL, package name and device type of an application; the type starts as
 * DEVICE_ALL until it is set.
 */
package com.ellario.data;

public class LatestApplication {

	private String appImgUrl = "";
	private String appPakageName = "";
	private int type = AppConstant.DEVICE_ALL;

	// getters && setters
	public String getAppImgUrl() {
		return appImgUrl;
	}

	public void setAppImgUrl(String appImgUrl) {
		this.appImgUrl = appImgUrl;
	}

	public String getAppPakageName() {
		return appPakageName;
	}

	public void setAppPakageName(String appPakageName) {
		this.appPakageName = appPakageName;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

}
