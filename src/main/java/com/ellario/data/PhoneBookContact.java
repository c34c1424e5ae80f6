/*
 * Holds one phone-book contact's row id, name, circle color and image, and sorts contacts so every
 * name starting with a letter comes before every other name, with each group ordered
 * case-insensitively.
 */
package com.ellario.data;

import android.graphics.Bitmap;
import android.graphics.Color;

public class PhoneBookContact implements Comparable<PhoneBookContact> {

	private String rowId = "";
	private String name = "";
	private int contactImgCircleColor = Color.WHITE;
	private Bitmap image = null;

	// getters && setters
	public String getRowId() {
		return rowId;
	}

	public void setRowId(String rowId) {
		this.rowId = rowId;
	}

	public String getName() {
		return name;
	}

	// Never null: a missing name is kept as ""
	public void setName(String name) {
		this.name = name != null ? name : "";
	}

	public int getContactImgCircleColor() {
		return contactImgCircleColor;
	}

	public void setContactImgCircleColor(int contactImgCircleColor) {
		this.contactImgCircleColor = contactImgCircleColor;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	/**
	 * By name ignoring case, with names not starting with a letter kept together after the
	 * letters, so each first letter (and "#") forms one run.
	 */
	@Override
	public int compareTo(PhoneBookContact another) {
		// An empty name counts as not starting with a letter, so it joins the trailing group; for
		// example, "9Lives" compared with "adam" gives 1, which puts adam first.
		boolean isLetter = this.name.length() > 0 && Character.isLetter(this.name.charAt(0));
		boolean isAnotherLetter = another.name.length() > 0 && Character.isLetter(another.name.charAt(0));
		if (isLetter != isAnotherLetter) {
			return isLetter ? -1 : 1;
		}
		return this.name.compareToIgnoreCase(another.name);
	}
}
