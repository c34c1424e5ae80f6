/*
 * Turns AndroidCustomField into the text of an X-ANDROID-CUSTOM line and back. The prefixed kind
 * comes first and each value follows, all separated by semicolons and escaped so a value may
 * itself contain one.
 */
package com.ellario.custom;

import ezvcard.VCardDataType;
import ezvcard.VCardVersion;
import ezvcard.io.scribe.VCardPropertyScribe;
import ezvcard.parameter.VCardParameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes and reads AndroidCustomField as
 * X-ANDROID-CUSTOM:vnd.android.cursor.dir/Contact_SIPAddress;3;Work;sip@x.example
 */
public class AndroidCustomFieldScribe extends VCardPropertyScribe<AndroidCustomField> {

	public AndroidCustomFieldScribe() {
		super(AndroidCustomField.class, "X-ANDROID-CUSTOM");
	}

	@Override
	protected VCardDataType _defaultDataType(VCardVersion version) {
		return VCardDataType.TEXT;
	}

	@Override
	protected String _writeText(AndroidCustomField property, VCardVersion version) {
		// The prefix and kind are escaped together as one part. A null value becomes an empty
		// part, so values ("3", null, "Work") write as "…;3;;Work" and every value keeps its
		// position.
		StringBuilder text = new StringBuilder(escape(AndroidCustomField.DIR_PREFIX + property.getType()));
		for (String value : property.getValues()) {
			text.append(';').append(value == null ? "" : escape(value));
		}
		return text.toString();
	}

	@Override
	protected AndroidCustomField _parseText(String value, VCardDataType dataType, VCardVersion version,
			VCardParameters parameters, List<String> warnings) {
		List<String> parts = splitter(';').unescape(true).split(value);
		String type = parts.isEmpty() ? "" : parts.get(0);
		// A first part without the prefix is kept whole as the kind, and input with no parts gives
		// the kind "".
		if (type.startsWith(AndroidCustomField.DIR_PREFIX)) {
			type = type.substring(AndroidCustomField.DIR_PREFIX.length());
		}
		// Everything after the first part is a value; the constructor copies this sub-list view
		// into the property's own list.
		List<String> values = parts.size() > 1 ? parts.subList(1, parts.size()) : new ArrayList<String>();
		return new AndroidCustomField(type, values);
	}

}
