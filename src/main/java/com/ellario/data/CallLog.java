/*
 * Models one call-log entry for display: contact name, number, call type, duration, call time as
 * text, SIM name, country code and circle colour, plus a list of further CallLog entries and a
 * repeating flag. Both the constructor and compareTo read the shared ApplicationData instance, so
 * it must be set up with a context before any CallLog is created or sorted. compareTo reads the
 * current sort type from that instance on every call, so changing the type between two sorts
 * changes the order without touching the entries.
 */
package com.ellario.data;

import android.graphics.Color;

import com.nortevia.contactmanager.lite.R;

import java.util.ArrayList;
import java.util.Date;

public class CallLog implements Comparable<CallLog> {

	// Log ID
	private int ID = -1;

	// Database row ID
	private int rowID = -1;

	// Contact Name
	private String contactName = "";

	// Contact Phone Number
	private String phoneNumber = "";

	// Call type
	private int callType = -1;

	// Call Duration
	private long callDuration = 0;

	// Call Time
	private String callTime = "";

	// SIM Name
	private String simName = "";

	/**
	 * This list is reachable only through getLogList, which returns this same object, so callers
	 * fill it in place.
	 */
	private ArrayList<CallLog> logList = new ArrayList<CallLog>();

	private boolean isRepeating = false;

	private String countryCode = "";

	private int contactImgCircleColor = Color.RED;

	public int getID() {
		return ID;
	}

	public void setID(int ID) {
		this.ID = ID;
	}

	public int getRowID() {
		return rowID;
	}

	public void setRowID(int rowID) {
		this.rowID = rowID;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public int getCallType() {
		return callType;
	}

	public void setCallType(int callType) {
		this.callType = callType;
	}

	public long getCallDuration() {
		return callDuration;
	}

	public void setCallDuration(long callDuration) {
		this.callDuration = callDuration;
	}

	public String getCallTime() {
		return callTime;
	}

	public void setCallTime(String callTime) {
		this.callTime = callTime;
	}

	public String getSimName() {
		return simName;
	}

	public void setSimName(String simName) {
		this.simName = simName;
	}

	public ArrayList<CallLog> getLogList() {
		return logList;
	}

	public CallLog() {
		super();
		// The default name comes from the app's unknown-label resource, so an entry that is never
		// matched to a contact still shows a name.
		this.contactName = ApplicationData.getSharedInstance().getContext().getString(R.string.lbl_unknown);
	}

	public boolean isRepeating() {
		return isRepeating;
	}

	public void setRepeating(boolean isRepeating) {
		this.isRepeating = isRepeating;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public int getContactImgCircleColor() {
		return contactImgCircleColor;
	}

	public void setContactImgCircleColor(int contactImgCircleColor) {
		this.contactImgCircleColor = contactImgCircleColor;
	}

	/*
	 * Sorts according to the selected call logs sorting type: latest call time first (also for unknown types),
	 * higher row ID first, or the existing order for number sorting.
	 */
	@Override
	public int compareTo(CallLog another) {

		// Stays 0 when either call time does not yield a date, and the two entries then compare as
		// equal.
		int value = 0;

		ApplicationData appData = ApplicationData.getSharedInstance();
		int callLogSortingType = appData.getCallLogsSortingType();
		switch (callLogSortingType) {

		case AppConstant.CALL_LOGS_SORT_ON_DATE:
		default:

			Date date = ApplicationData.getSharedInstance().getDateFromdateString(
					AppConstant.CALL_LOG_READ_DATE_TIME_FORMAT, this.callTime);
			Date anotherDate = ApplicationData.getSharedInstance().getDateFromdateString(
					AppConstant.CALL_LOG_READ_DATE_TIME_FORMAT, another.getCallTime());

			if (date != null && anotherDate != null) {

				value = date.compareTo(anotherDate);
			}

			break;

		// Returning 0 for every pair makes all entries equal, so a stable sort such as
		// Collections.sort keeps the incoming order.
		case AppConstant.CALL_LOGS_SORT_ON_NUMBER:

			// keeps the existing order
			return value;

		case AppConstant.CALL_LOGS_SORT_ON_ID:

			// Example: rowID 7 against 3 gives 1, which is negated to -1 below, so the higher row
			// id sorts first.
			value = this.rowID > another.rowID ? 1 : (this.rowID < another.rowID ? -1 : 0);
			break;
		}

		// Negation turns the ascending comparisons above into descending order, so the later call
		// time and the higher row id come first.
		return -value;
	}
}
