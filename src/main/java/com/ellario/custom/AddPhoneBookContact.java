/*
 * Builds one batch of content-provider operations that inserts a new raw contact plus its name,
 * nickname, note, organization, photo and grouped field rows from a Contact, then applies it
 * through ContactsContract. The constructor captures the contact, its group list and the shared
 * ApplicationData. addContact fills the shared ops list in a fixed order: first the raw contact,
 * then data rows that point back to it. After a successful batch it stores the new raw contact id
 * on the contact and registers it with ApplicationData. When the contact has usage history, it
 * hands the contact to UpdatePhoneBookContact to write that history in a second batch.
 */
package com.ellario.custom;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.ellario.data.AppConstant;
import com.ellario.data.ApplicationData;
import com.ellario.data.Contact;
import com.ellario.data.ContactAccount;
import com.ellario.data.Field;
import com.ellario.data.Group;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * The Class AddPhoneBookContact is custom class to do add operation in PhoneBook.
 */
public class AddPhoneBookContact {

	/** The context. */
	private Context context;

	/** The contact. */
	private Contact contact;

	/** The group. */
	private Group group; 

	/** The group list. */
	private ArrayList<Group> groupList;

	/** The account. */
	private ContactAccount account;

	/** The ops. */
	private ArrayList<ContentProviderOperation> ops;

	/** The app data. */
	private ApplicationData appData;

	/**
	 * Instantiates a new adds the phone book contact.
	 *
	 * @param act the context
	 * @param incontact the contact to add
	 */
	public AddPhoneBookContact(Context act, Contact incontact) {
		context = act;
		contact = incontact;
		groupList = contact.getGroupList();
		ops = new ArrayList<ContentProviderOperation>();
		appData = ApplicationData.getSharedInstance();
		// The account is read here but addContact only logs it; the inserted raw contact does not
		// use it.
		account = appData.getContactAccount();
	}

	/**
	 * Adds the contact.
	 *
	 * @return the number of applied operations
	 */
	@SuppressWarnings("deprecation")
	public int addContact() {
		int count = 0;
		// Clearing makes each call build a fresh batch, so the index taken next is always 0, the
		// position of the raw contact insert.
		ops.clear();
		// Worked example: with index 0, every withValueBackReference below fills RAW_CONTACT_ID
		// with the id returned by operation 0 when the batch runs, so all data rows attach to the
		// new raw contact.
		int rawContactID = ops.size();

		// Adding insert operation to operations list
		// to insert a new raw contact in the table ContactsContract.RawContacts
		ContentProviderOperation.Builder op = ContentProviderOperation
				.newInsert(RawContacts.CONTENT_URI);

		String tempaccnttype = null;
		String tempaccntname = null;

		AppDebugLog.println("Target Account in AddPhoneBookContact : "+account+" : "+tempaccnttype+" : "+tempaccntname);

		// Both account columns are null here, so the raw contact is inserted with no account type
		// or name.
		op.withValue(RawContacts.ACCOUNT_TYPE, tempaccnttype).withValue(RawContacts.ACCOUNT_NAME, tempaccntname);

		// This must stay the first operation, because every back reference below points at index
		// rawContactID.
		ops.add(op.build());

        // Name            
		if (contact.getDisplayName() != null) {
			ops.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID,rawContactID)
					.withValue(Data.MIMETYPE,StructuredName.CONTENT_ITEM_TYPE)
					.withValue(StructuredName.DISPLAY_NAME, contact.getDisplayName())
					.withValue(StructuredName.FAMILY_NAME, contact.getLastName())
					.withValue(StructuredName.GIVEN_NAME, contact.getFirstName())
					.withValue(StructuredName.MIDDLE_NAME, contact.getMiddleName())
					.build());
		}

		// Nick Name
		if (contact.getNickName() != null) {
			ops.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(
							Data.RAW_CONTACT_ID,rawContactID)
							.withValue(
									Data.MIMETYPE,
									Nickname.CONTENT_ITEM_TYPE)
									.withValue(Nickname.NAME,
											contact.getNickName()).build());
		}

		// Note
		if (contact.getNote() != null && contact.getNote().length() > 0) {
			ops.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(
							Data.RAW_CONTACT_ID,rawContactID)
							.withValue(
									Data.MIMETYPE,
									Note.CONTENT_ITEM_TYPE)
									.withValue(Note.NOTE,
											contact.getNote()).build());
		}

		// Organization
		if (contact.getOrganization() != null) {
			ops.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(
							Data.RAW_CONTACT_ID,rawContactID)
							.withValue(
									Data.MIMETYPE,
									Organization.CONTENT_ITEM_TYPE)
									.withValue(Organization.COMPANY, contact.getOrganization())
									.withValue(Organization.TITLE, contact.getTitle()).build());
		}
		
		// The full image is preferred, and the smaller image is used only when no full image
		// exists, so at most one photo row is added.
		Bitmap contactImage = contact.getContactFullImage();
		if (contactImage != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// The bitmap is encoded to PNG bytes, which are stored in the Photo.PHOTO column.
			contactImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] imageBytes = stream.toByteArray();

			ops.add(ContentProviderOperation
					.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID,rawContactID)
					.withValue(Data.MIMETYPE,Photo.CONTENT_ITEM_TYPE)
					.withValue(Photo.PHOTO, imageBytes).build());
		} else {
			contactImage = contact.getContactImage();
			if (contactImage != null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				contactImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
				byte[] imageBytes = stream.toByteArray();

				ops.add(ContentProviderOperation
						.newInsert(Data.CONTENT_URI)
						.withValueBackReference(
								Data.RAW_CONTACT_ID,rawContactID)
								.withValue(
										Data.MIMETYPE,
										Photo.CONTENT_ITEM_TYPE)
										.withValue(Photo.PHOTO, imageBytes).build());
			}
		}

		for (int i = 0; i < groupList.size(); i++) {
			group = groupList.get(i);
			String groupType = group.getGroupType();

			// Groups marked as account groups, by either type or name, add no rows.
			if(groupType.equalsIgnoreCase(AppConstant.CONTACT_GROUP_ACCOUNT) || group.getGroupName().equalsIgnoreCase(AppConstant.CONTACT_GROUP_ACCOUNT)) {
				// Account groups are not stored as data rows
			}else{

				ArrayList<Field> fieldList = group.getFields();

				if(fieldList.size() > 0){

					for (int j = 0; j < fieldList.size(); j++) {

						Field field = fieldList.get(j);

						int fieldType = field.getFieldType();
						String fieldLabel = field.getFieldLabel();
						String fieldValue = field.getFieldValue();

						// A null value is replaced by an empty string, so DATA1 always holds a
						// string.
						if(fieldValue == null){
							fieldValue ="";
						}

						Builder insertOp = null;

						// The group type doubles as the row's MIME type. IM rows put a fixed IM
						// type in DATA2, the label in DATA3 and the field type in DATA5, the
						// column Im uses for the protocol; all other kinds put the field type in
						// DATA2 and the label in DATA3.
						if(groupType.equalsIgnoreCase(Im.CONTENT_ITEM_TYPE)){

							insertOp = ContentProviderOperation.newInsert(Data.CONTENT_URI)
									.withValueBackReference(Data.RAW_CONTACT_ID,rawContactID)
									.withValue(Data.MIMETYPE, groupType)
									.withValue(Data.DATA1, fieldValue)
									.withValue(Data.DATA2, AppConstant.FIELD_IM_TYPE)
									.withValue(Data.DATA3, fieldLabel)
									.withValue(Data.DATA5, fieldType);

						}else{

							insertOp = ContentProviderOperation.newInsert(Data.CONTENT_URI)
									.withValueBackReference(Data.RAW_CONTACT_ID,rawContactID)
									.withValue(Data.MIMETYPE, groupType)
									.withValue(Data.DATA1, fieldValue)
									.withValue(Data.DATA2, fieldType)
									.withValue(Data.DATA3, fieldLabel);
						}

						ops.add(insertOp.build());
					}	
				}	
			}
		}

		try {
			// All operations run as one batch. If it throws, the error is only logged and count
			// stays 0.
			ContentProviderResult[] result = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);	
			count = result.length;

			if(result.length > 0){
				// result[0] belongs to the raw contact insert, so its URI id is the new raw
				// contact id, and it is stored as both the row id and the lookup key.
				String strRowID = Long.toString(ContentUris.parseId(result[0].uri));
				AppDebugLog.println("New Added PhoneBook Contact : "+ strRowID + " : "+ result[0].uri.getLastPathSegment() + " : "+result[0].uri);
				contact.setContactRowId(strRowID);
				contact.setLookupKey(strRowID);
				appData.setIdOfContact(contact);

				// Usage data is written in a separate batch because it needs the row id set just
				// above. This line expects getLastUsedDateTimeStr to be non-null.
				if(contact.getNoOfTimesUsed() > 0 || contact.getLastUsedDateTimeStr().length() > 0){
					//Update PhoneBook Contact  
					UpdatePhoneBookContact upc = new UpdatePhoneBookContact(context, contact, AppConstant.CONTACT_UPDATE_USAGES);
					upc.updateContact();	
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			AppDebugLog.println("Exception in  Add PhoneBook Contact : "+e.getLocalizedMessage());
		}

		// Returns the number of batch results, which is one more than the number of data rows
		// added.
		return count;
	}	
}
