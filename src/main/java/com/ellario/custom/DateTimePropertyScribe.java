/*
 * Lets ez-vcard read and write DateOrTimeProperty under the property name X-ANDROID-DateOrTime,
 * keeping the value as escaped text instead of parsing it as a date.
 */
package com.ellario.custom;

import ezvcard.VCardDataType;
import ezvcard.VCardVersion;
import ezvcard.io.scribe.DateOrTimePropertyScribe;
import ezvcard.parameter.VCardParameters;
import ezvcard.property.DateOrTimeProperty;
import ezvcard.util.PartialDate;

import java.util.Date;
import java.util.List;

public class DateTimePropertyScribe extends DateOrTimePropertyScribe<DateOrTimeProperty> {

	public DateTimePropertyScribe() {
		super(DateOrTimeProperty.class, "X-ANDROID-DateOrTime");
	}

	@Override
	protected DateOrTimeProperty newInstance(PartialDate partialDate) {
		return new DateOrTimeProperty(partialDate);
	}

	@Override
	protected DateOrTimeProperty newInstance(Date date, boolean hasTime) {
		return new DateOrTimeProperty(date, hasTime);
	}

	@Override
	protected DateOrTimeProperty newInstance(String text) {
		return new DateOrTimeProperty(text);
	}

	@Override
	protected String _writeText(DateOrTimeProperty p, VCardVersion v) {
		// A text value is escaped and written as it is; only properties with no text fall back to
		// the superclass's date formatting.
		return p.getText() != null ? escape(p.getText()) : super._writeText(p, v);
	}

	@Override
	protected DateOrTimeProperty _parseText(String value, VCardDataType t, VCardVersion v, VCardParameters ps, List<String> w) {
		// The data type and parameters are ignored, and the result is always a text-valued
		// property, so a written date comes back as a string.
		return newInstance(unescape(value));
	}

}
