/*
 * Holds one Android contact data row as a vCard property: a kind name plus its values in order,
 * which AndroidCustomFieldScribe writes behind the directory prefix as one semicolon-separated
 * line.
 */
package com.ellario.custom;

import ezvcard.property.VCardProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An Android data row written as X-ANDROID-CUSTOM, e.g. a SIP address as
 * dir("Contact_SIPAddress", type, label, address).
 */
public class AndroidCustomField extends VCardProperty {

	/**
	 * Put in front of the kind when writing and taken off again when parsing, so the type field
	 * only ever holds the part after it.
	 */
	public static final String DIR_PREFIX = "vnd.android.cursor.dir/";

	private String type;
	/**
	 * The constructor copies the given list into this one, so later changes to the caller's list
	 * don't reach the property; getValues hands out this list itself, so changes made through it
	 * do.
	 */
	private List<String> values = new ArrayList<>();

	public AndroidCustomField(String type, List<String> values) {
		this.type = type;
		this.values.addAll(values);
	}

	public static AndroidCustomField dir(String type, String... values) {
		return new AndroidCustomField(type, Arrays.asList(values));
	}

	public String getType() {
		return type;
	}

	public List<String> getValues() {
		return values;
	}

}
