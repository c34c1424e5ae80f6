/*
 * Holds one listed application: a title, description, package name, app link and icon link, plus
 * an id. Every string starts empty, so the getters return empty text rather than null until a
 * setter stores something else.
 */
package com.ellario.data;

public class LPSApplication {

	private int id = 0;
	private String title = "";
	private String description = "";
	private String packageName = "";
	private String appUrl = "";
	private String appIconUrl = "";

	// getters && setters
	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * The app link and the id can only be set here, since neither has a getter.
	 */
	public void setAppUrl(String appUrl) {
		this.appUrl = appUrl;
	}

	public String getAppIconUrl() {
		return appIconUrl;
	}

	public void setAppIconUrl(String appIconUrl) {
		this.appIconUrl = appIconUrl;
	}
}
