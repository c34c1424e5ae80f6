/*
 * Holds one contact backup record: its row id, type code, contact count, timestamp text and file
 * path. Fields start at zero or empty strings, so an unset record never holds null. Its natural
 * ordering lets a list of backups be sorted in descending id order.
 */
package com.ellario.data;

public class ContactBackUp implements Comparable<ContactBackUp> {

	private int id = 0;
	// 1 initial, 2 full, 3 merge, 4 server backup
	private int type = 0;
	private int contactsCount = 0;
	private String dateTime = "";
	private String filePath = "";

	// getters && setters
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getContactsCount() {
		return contactsCount;
	}

	public void setContactsCount(int contactsCount) {
		this.contactsCount = contactsCount;
	}

	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * Newest first: row ids grow with each saved backup.
	 */
	@Override
	public int compareTo(ContactBackUp another) {
		// Example: with this.id 3 and another.id 7, Integer.compare(7, 3) returns 1, so 3 sorts
		// after 7. Integer.compare is used instead of subtraction, which could overflow for
		// extreme ids.
		return Integer.compare(another.id, this.id);
	}
}
