/*
 * Describes one contact account, with its id, icon, display name, name and type, the contacts and
 * contact ids it holds, and a contact count. Sorting a list of accounts puts the account with the
 * most contacts first.
 */
package com.ellario.data;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public class ContactAccount implements Comparable<ContactAccount> {

	private int id = -1;
	private Drawable accountIcon;
	private String accountDisplayName = "";
	/**
	 * This count is set separately and is never derived from the sizes of contacts or contactIds,
	 * so it orders accounts only once it has been assigned.
	 */
	private int contactCount = 0;
	private String accountName = "";
	private String accountType;

	private ArrayList<Contact> contacts = new ArrayList<>();
	private ArrayList<String> contactIds = new ArrayList<>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Drawable getAccountIcon() {
		return accountIcon;
	}

	public void setAccountIcon(Drawable accountIcon) {
		this.accountIcon = accountIcon;
	}

	public String getAccountDisplayName() {
		return accountDisplayName;
	}

	public void setAccountDisplayName(String displayName) {
		this.accountDisplayName = displayName;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getAccountType() {
		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public int getContactCount() {
		return contactCount;
	}

	public void setContactCount(int contactCount) {
		this.contactCount = contactCount;
	}

	public ArrayList<Contact> getContacts() {
		return contacts;
	}

	public ArrayList<String> getContactIds() {
		return contactIds;
	}

	@Override
	public int compareTo(ContactAccount another) {

		// Sorts descending by count: 10 against 4 returns -1, so the larger account comes first;
		// equal counts return 0 and keep their relative order under a stable sort.
		int returnValue = 0;

		if (this.contactCount > another.getContactCount()) {
			returnValue = -1;
		} else if (this.contactCount < another.getContactCount()) {
			returnValue = 1;
		}

		return returnValue;
	}
}
