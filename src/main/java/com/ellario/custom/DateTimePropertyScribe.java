package com.ellario.custom;

import ezvcard.io.scribe.DateOrTimePropertyScribe;
import ezvcard.property.DateOrTimeProperty;
import ezvcard.util.PartialDate;

import java.util.Date;

/**
 * Registered in VCFGenerator so the DateOrTimeProperty events it adds are written under the
 * X-ANDROID-DateOrTime name.
 */
public class DateTimePropertyScribe extends DateOrTimePropertyScribe<DateOrTimeProperty> {

	public DateTimePropertyScribe() {
		super(DateOrTimeProperty.class, "X-ANDROID-DateOrTime");
	}

	@Override
	protected DateOrTimeProperty newInstance(PartialDate partialDate) {
		return null;
	}

	@Override
	protected DateOrTimeProperty newInstance(Date date, boolean hasTime) {
		return null;
	}

	@Override
	protected DateOrTimeProperty newInstance(String text) {
		return null;
	}

}
