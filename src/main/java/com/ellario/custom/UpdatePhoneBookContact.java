/*
 * Applies changes to an existing phone book contact, chosen by an update case given at
 * construction. updateContact clears the batch, lets the matching case add operations, and then
 * applies them through ContactsContract. Only the usage case is handled. It writes the times-used
 * count and the last-used time onto the contacts row whose _ID equals the contact's row id.
 */
package com.ellario.custom;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentProviderResult;
import android.content.Context;
import android.provider.ContactsContract;

import com.ellario.data.AppConstant;
import com.ellario.data.ApplicationData;
import com.ellario.data.Contact;
import com.ellario.data.Group;

import java.util.ArrayList;
import java.util.Date;

public class UpdatePhoneBookContact {

	/** The context. */
	private Context context;
	
	/** The contact. */
	private Contact contact;

	/** The group list. */
	private ArrayList<Group> groupList;
	
	/** The ops. */
	private ArrayList<ContentProviderOperation> ops;
	
	private ApplicationData appData;
	
	private String selection, selectionArgs[];
	private int updateCase;
	
	
	public UpdatePhoneBookContact(Context incontext, Contact incontact, int updateCase) {
		context = incontext;
		contact = incontact;
		this.updateCase = updateCase;
		groupList = contact.getGroupList();
		ops = new ArrayList<ContentProviderOperation>();
		
		appData = ApplicationData.getSharedInstance();
	}

	public void updateContact(){
		
		ops.clear();
		
		// Any other updateCase leaves ops empty, and the empty batch is still applied.
		switch (updateCase) {
		case AppConstant.CONTACT_UPDATE_USAGES:
			updateContactUsages();
			break;
		}

		try {

			ContentProviderResult[] result = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);	
			AppDebugLog.println("UpdatePhoneBook results size : "+result.length+" : "+contact.getDisplayName());

		}catch(Exception e){
			// Failures are only logged; the caller gets no result or signal.
			e.printStackTrace();
			AppDebugLog.println("Exception in UpdatePhoneBookContact : "+e.getLocalizedMessage());
		}

	}
	
	@SuppressWarnings("deprecation")
	private void updateContactUsages(){
		
		selection = ContactsContract.Contacts._ID + "=?";
		// The row id must already be set on the contact, as AddPhoneBookContact does before
		// calling here.
		selectionArgs =  new String[] {contact.getContactRowId()};
		
		AppDebugLog.println("selection In updateContactUsages : "+selection+" : "+selectionArgs[0]);
		
		Builder updateOp = null;
		
		int noOfTimesUsed = contact.getNoOfTimesUsed();
		// If the string does not parse with AppConstant.dateTimeFormat, the date is null and no
		// operation is added, so neither column changes even when a count exists.
		Date timesUsedTime = appData.getDateFromdateString(AppConstant.dateTimeFormat, contact.getLastUsedDateTimeStr());
		
		if(timesUsedTime != null){
			updateOp = ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI)
					   .withSelection(selection, selectionArgs)
				        .withValue(ContactsContract.Contacts.TIMES_CONTACTED, noOfTimesUsed)
				       .withValue(ContactsContract.Contacts.LAST_TIME_CONTACTED, timesUsedTime.getTime());
					   
			ops.add(updateOp.build());
		}	
	}
}
