/*
 * Holds one address-book contact: name parts, organization, title, nickname, note, thumbnail and
 * full images, usage count, last-used time, a selection flag, and lists of Group and
 * ContactAccount objects. Most string setters ignore null, so those fields are never null.
 * getDisplayName builds a name on demand and caches it. compareTo orders contacts alphabetically
 * by that name, falling back to firstFieldValue, and reset returns the object to its initial state
 * so it can be reused.
 */
package com.ellario.data;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.ArrayList;

public class Contact implements Comparable<Contact> {

	// Variables
	private String contactRowId = "";
	private String lookupKey = "";
	private String firstFieldValue = "";

	// Contact Name
	private String firstName = "";
	private String middleName = "";
	private String lastName = "";
	private String displayName = "";
	private String organization = "";
	private String title = "";
	private String nickName = "";
	private String note = "";

	// Contact Image
	private Bitmap contactImage = null;
	// Contact full screen Image
	private Bitmap contactFullImage = null;

	private int contactImgCircleColor = Color.WHITE;

	private int noOfTimesUsed = 0;
	private String lastUsedDateTimeStr = "";

	// To specify if this contact is selected by user
	public boolean isChecked = false;

	// Array Lists
	protected ArrayList<Group> groupList = new ArrayList<>();
	protected ArrayList<ContactAccount> contactAccounts = new ArrayList<>();

	// getters && setters

	public void reset() {

		// The lists are cleared in place rather than replaced, so a reference obtained earlier
		// from getGroupList or getContactAccounts sees them emptied too.
		this.groupList.clear();
		this.contactAccounts.clear();
		this.note = "";
		this.firstName = "";
		this.lastName = "";
		this.middleName = "";
		this.displayName = "";
		this.organization = "";
		this.title = "";
		this.nickName = "";
		this.contactRowId = "";
		this.contactImage = null;
		this.contactFullImage = null;
		this.firstFieldValue = "";
		this.lookupKey = "";
		this.contactImgCircleColor = Color.WHITE;
		this.noOfTimesUsed = 0;
		this.lastUsedDateTimeStr = "";
		this.isChecked = false;

	}

	public String getContactRowId() {
		return contactRowId;
	}

	public void setContactRowId(String contactRowId) {
		this.contactRowId = contactRowId;
	}

	public String getLookupKey() {
		return lookupKey;
	}

	public void setLookupKey(String lookupKey) {
		this.lookupKey = lookupKey;
	}

	public String getFirstFieldValue() {
		return firstFieldValue;
	}

	public void setFirstFieldValue(String firstFieldValue) {
		this.firstFieldValue = firstFieldValue;
	}

	public String getDisplayName() {

		// The built name is written back into displayName and so is cached: a later setFirstName
		// or setLastName does not change it until reset or setDisplayName replaces it. When both
		// parts are empty nothing is stored, and the check runs again on the next call.
		if (this.displayName.length() == 0) {

			if (firstName.length() > 0 && lastName.length() > 0) {

				// The middle name is left out; for example, first name Ann and last name Lee give
				// Ann Lee.
				this.displayName = this.firstName + AppConstant.SPACE_CHARACTER + this.lastName;

			} else if (firstName.length() > 0) {

				this.displayName = this.firstName;

			} else if (lastName.length() > 0) {
				this.displayName = this.lastName;
			}
		}

		return this.displayName;
	}

	public void setDisplayName(String name) {

		// Ignoring null keeps displayName non-null, which the length() calls in getDisplayName and
		// compareTo rely on.
		if (name != null) {
			this.displayName = name;
		}
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String name) {

		if (name != null) {
			this.nickName = name;
		}
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String name) {

		// Null is ignored so that firstName stays non-null for the length() checks in
		// getDisplayName; setLastName below does the same for lastName.
		if (name != null) {
			this.firstName = name;
		}
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String name) {

		if (name != null) {
			this.lastName = name;
		}
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public Bitmap getContactImage() {
		return contactImage;
	}

	public void setContactImage(Bitmap contactImage) {
		this.contactImage = contactImage;
	}

	public Bitmap getContactFullImage() {
		return contactFullImage;
	}

	public void setContactFullImage(Bitmap contactFullImage) {
		this.contactFullImage = contactFullImage;
	}

	public ArrayList<Group> getGroupList() {
		return groupList;
	}

	// Organization Name setter and getter

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		if (organization != null) {
			this.organization = organization;
		}
	}

	// Organization Title setter and getter

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		if (title != null) {
			this.title = title;
		}
	}

	// contactAccounts Array List getter

	public ArrayList<ContactAccount> getContactAccounts() {
		return contactAccounts;
	}

	// Contact Image circle color setter and getter

	public int getContactImgCircleColor() {
		return contactImgCircleColor;
	}

	public void setContactImgCircleColor(int contactImgCircleColor) {
		this.contactImgCircleColor = contactImgCircleColor;
	}

	public int getNoOfTimesUsed() {
		return noOfTimesUsed;
	}

	public void setNoOfTimesUsed(int noOfTimesUsed) {
		this.noOfTimesUsed = noOfTimesUsed;
	}

	public String getLastUsedDateTimeStr() {
		return lastUsedDateTimeStr;
	}

	public void setLastUsedDateTimeStr(String lastUsedDateTimeStr) {
		this.lastUsedDateTimeStr = lastUsedDateTimeStr;
	}

	@Override
	public int compareTo(Contact other) {

		// Calling getDisplayName here may build and cache the name as a side effect of sorting.
		String firstDisplayName = this.getDisplayName();
		String secondDisplayName = other.getDisplayName();

		String firstContactFirstFieldValue = this.getFirstFieldValue();
		String secondContactFirstFieldValue = other.getFirstFieldValue();

		// An empty display name falls back to firstFieldValue. Example: a contact named bob
		// against one with no name but first field value Alice gives a positive result, so Alice
		// sorts first because case is ignored.
		String firstValueToCompare = firstDisplayName;
		if (firstValueToCompare.length() <= 0) {
			firstValueToCompare = firstContactFirstFieldValue;
		}

		String secondValueToCompare = secondDisplayName;
		if (secondValueToCompare.length() <= 0) {
			secondValueToCompare = secondContactFirstFieldValue;
		}

		return firstValueToCompare.compareToIgnoreCase(secondValueToCompare);
	}
}
