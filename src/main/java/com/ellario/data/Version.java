/*
 * Describes one saved contacts version from the server (id, date, platform type and contact count)
 * and holds the contacts filled in when that version is downloaded. Versions sort newest first.
 */
package com.ellario.data;

import java.util.ArrayList;

public class Version implements Comparable<Version> {

	private int ID = 0;
	private String date = "";
	// 1 iOS, 2 Android
	private int type = 0;
	private int contactsCount = 0;

	// Filled by the version download
	private ArrayList<Contact> contacts = new ArrayList<>();

	// getters && setters
	public int getID() {
		return ID;
	}

	public void setID(int ID) {
		this.ID = ID;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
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

	public ArrayList<Contact> getContacts() {
		return contacts;
	}

	/**
	 * Newest first: by date (yyyy-MM-dd from the server), then by id.
	 */
	@Override
	public int compareTo(Version another) {
		// The arguments are swapped so that a later date sorts first. Plain string order equals
		// date order only because the format is fixed-width. When dates are equal, the higher id
		// comes first.
		int value = another.date.compareTo(this.date);
		if (value == 0) {
			value = Integer.compare(another.ID, this.ID);
		}
		return value;
	}
}
