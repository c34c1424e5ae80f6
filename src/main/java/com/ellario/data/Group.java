/*
 * Holds a named, typed group of Field entries with an id and an ordering index. compareTo sorts
 * groups by that index in ascending order, and getFields returns the live list, so callers add
 * fields to it directly.
 */
package com.ellario.data;

import java.util.ArrayList;

public class Group implements Comparable<Group> {

	private long id;
	private int index;
	private String name = AppConstant.NULL_STRING;
	private String type = AppConstant.NULL_STRING;
	protected ArrayList<Field> fieldList = new ArrayList<>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public ArrayList<Field> getFields() {
		return fieldList;
	}

	// getters && setters

	public String getGroupName() {
		return name;
	}

	public void setGroupName(String groupName) {
		if (groupName != null) {
			this.name = groupName;
		}
	}

	public String getGroupType() {
		return type;
	}

	public void setGroupType(String grouptype) {
		if (grouptype != null) {
			this.type = grouptype;
		}
	}

	@Override
	public int compareTo(Group another) {

		// Example: index 1 against 2 returns -1, so the lower index comes first; groups with equal
		// indices compare as equal.
		int returnValue = 0;

		if (this.index > another.getIndex()) {
			returnValue = 1;
		} else if (this.index < another.getIndex()) {
			returnValue = -1;
		}

		return returnValue;
	}
}
