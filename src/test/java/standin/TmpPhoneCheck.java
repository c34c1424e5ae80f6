package standin;

import static org.junit.Assert.*;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.*;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.*;
import java.util.ArrayList;

import standin.phone.PhoneStandIns;
import com.ellario.custom.AddPhoneBookContact;
import com.ellario.data.ApplicationData;
import com.ellario.data.Contact;
import com.ellario.data.ContactAccount;
import com.ellario.data.Field;
import com.ellario.data.Group;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TmpPhoneCheck {

	private static String dump(Cursor c) { String s = DatabaseUtils.dumpCursorToString(c); c.close(); return s; }

	@Test
	public void all() throws Exception {
		PhoneStandIns.installSeeded();
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

		Cursor c = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
		System.out.println("contacts: " + c.getCount());
		System.out.println(dump(c));
		c = cr.query(RawContacts.CONTENT_URI, new String[]{RawContacts._ID, RawContacts.CONTACT_ID, RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME}, null, null, null);
		System.out.println(dump(c));
		// Data by contact_id with text arg
		c = cr.query(Data.CONTENT_URI, new String[]{Phone.NUMBER, Phone.TYPE, Data.MIMETYPE}, Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?", new String[]{"10", Phone.CONTENT_ITEM_TYPE}, null);
		assertEquals(2, c.getCount()); System.out.println(dump(c));
		c = cr.query(Data.CONTENT_URI, new String[]{StructuredName.DISPLAY_NAME}, Data.MIMETYPE + " = ? AND " + StructuredName.CONTACT_ID + " = 1", new String[]{StructuredName.CONTENT_ITEM_TYPE}, null);
		assertTrue(c.moveToFirst()); assertEquals("Ann Lee", c.getString(0)); c.close();
		c = cr.query(Phone.CONTENT_URI, new String[]{Phone.TYPE, Phone.LABEL, Phone.NUMBER}, "contact_id=" + 13, null, null);
		System.out.println(dump(c));
		c = cr.query(Email.CONTENT_URI, new String[]{Email.TYPE, Email.LABEL, Email.DATA}, "contact_id=" + 13, null, null);
		System.out.println(dump(c));
		c = cr.query(StructuredPostal.CONTENT_URI, new String[]{StructuredPostal.TYPE, StructuredPostal.LABEL, StructuredPostal.FORMATTED_ADDRESS}, "contact_id=" + 13, null, null);
		assertEquals(1, c.getCount()); System.out.println(dump(c));
		// phone lookup
		c = cr.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode("+442079460958")), new String[]{ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.NUMBER}, null, null, null);
		System.out.println(dump(c));
		c = cr.query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode("555 0999")), null, null, null, null);
		assertEquals(0, c.getCount()); c.close();
		// photo
		InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(cr, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 13), true);
		assertNotNull(in); byte[] b = in.readAllBytes(); System.out.println("photo bytes hi-res " + b.length + " " + (b[1] == 'P'));
		in = ContactsContract.Contacts.openContactPhotoInputStream(cr, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 13), false);
		assertNotNull(in); System.out.println("photo bytes thumb " + in.readAllBytes().length);
		assertNull(ContactsContract.Contacts.openContactPhotoInputStream(cr, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 1), true));
		c = cr.query(Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 13), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY), new String[]{ContactsContract.Contacts.Photo.PHOTO}, null, null, null);
		assertTrue(c.moveToFirst()); assertNotNull(c.getBlob(0)); c.close();
		try { InputStream s2 = cr.openInputStream(Uri.parse("content://com.android.contacts/contacts/13/photo")); System.out.println("openInputStream: " + s2 + " " + s2.readAllBytes().length); } catch (Exception e) { System.out.println("openInputStream fails: " + e); }
		android.graphics.Bitmap bm = android.graphics.BitmapFactory.decodeStream(ContactsContract.Contacts.openContactPhotoInputStream(cr, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 13), true));
		System.out.println("bitmap " + bm + (bm == null ? "" : " " + bm.getWidth()));

		// insert like AddPhoneBookContact
		ArrayList<ContentProviderOperation> ops = new ArrayList<>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, "").withValue(StructuredName.FAMILY_NAME, "Zed").withValue(StructuredName.GIVEN_NAME, "Zoe").build());
		ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0).withValue(Data.MIMETYPE, "vnd.android.cursor.item/im").withValue(Data.DATA1, "zoe").withValue(Data.DATA2, 3).withValue(Data.DATA3, "x").withValue(Data.DATA5, 1).build());
		ContentProviderResult[] r = cr.applyBatch(ContactsContract.AUTHORITY, ops);
		assertEquals(3, r.length);
		long id = ContentUris.parseId(r[0].uri);
		System.out.println("new " + r[0].uri + " " + r[1].uri);
		c = cr.query(ContactsContract.Contacts.CONTENT_URI, new String[]{"_id", "display_name", "lookup", "has_phone_number"}, "_id=?", new String[]{"" + id}, null);
		assertTrue(c.moveToFirst()); assertEquals("Zoe Zed", c.getString(1)); String lookup = c.getString(2); c.close();
		// im read
		c = cr.query(Data.CONTENT_URI, new String[]{Im.PROTOCOL, Im.TYPE, Im.LABEL, Im.DATA}, Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?", new String[]{"" + id, Im.CONTENT_ITEM_TYPE}, null);
		assertTrue(c.moveToFirst()); assertEquals(1, c.getInt(0)); c.close();
		// update usage like UpdatePhoneBookContact
		ops.clear();
		ops.add(ContentProviderOperation.newUpdate(ContactsContract.Contacts.CONTENT_URI).withSelection(ContactsContract.Contacts._ID + "=?", new String[]{"" + id}).withValue(ContactsContract.Contacts.TIMES_CONTACTED, 4).withValue(ContactsContract.Contacts.LAST_TIME_CONTACTED, 12345L).build());
		r = cr.applyBatch(ContactsContract.AUTHORITY, ops);
		assertEquals(1, (int) r[0].count);
		c = cr.query(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id), new String[]{"times_contacted", "last_time_contacted"}, null, null, null);
		assertTrue(c.moveToFirst()); assertEquals(4, c.getInt(0)); assertEquals(12345L, c.getLong(1)); c.close();
		// lookup query & delete
		c = cr.query(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookup), new String[]{"_id"}, null, null, null);
		assertEquals(1, c.getCount()); c.close();
		Uri del = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookup).buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
		assertEquals(1, cr.delete(del, null, null));
		c = cr.query(Data.CONTENT_URI, null, "raw_contact_id=?", new String[]{"" + id}, null);
		assertEquals(0, c.getCount()); c.close();
		// delete by id
		assertEquals(1, cr.delete(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 12), null, null));
		assertEquals(1, cr.delete(RawContacts.CONTENT_URI, RawContacts._ID + " = ?", new String[]{"11"}));
		c = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		assertEquals(11, c.getCount()); c.close();

		// ApplicationData-style queries
		c = cr.query(Data.CONTENT_URI, new String[]{Data.CONTACT_ID, Data._ID, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA15}, null, null, Data._ID + " ASC");
		System.out.println("data rows " + c.getCount()); c.close();
		c = cr.query(RawContacts.CONTENT_URI, new String[]{RawContacts.CONTACT_ID}, RawContacts._ID + "=?", new String[]{"13"}, null);
		assertTrue(c.moveToFirst()); assertEquals("13", c.getString(0)); c.close();
		assertEquals(1, cr.delete(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, "0r10"), null, null));
		assertEquals(0, cr.delete(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, "0r10"), null, null));
		// calls
		c = cr.query(CallLog.Calls.CONTENT_URI, null, null, null, null);
		System.out.println(dump(c));
		c = cr.query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls._ID}, CallLog.Calls._ID + " > ?", new String[]{"5"}, null);
		assertEquals(3, c.getCount()); c.close();
		assertEquals(1, cr.delete(ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, 2), null, null));
		assertEquals(1, cr.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + "=?", new String[]{"3"}));
		ContentValues v = new ContentValues(); v.put(CallLog.Calls.NUMBER, "123"); v.put(CallLog.Calls.TYPE, 1); v.put(CallLog.Calls.DATE, System.currentTimeMillis());
		System.out.println(cr.insert(CallLog.Calls.CONTENT_URI, v));
		c = cr.query(CallLog.Calls.CONTENT_URI, null, null, null, null);
		assertEquals(7, c.getCount()); c.close();
	}

	@Test
	public void app() throws Exception {
		PhoneStandIns.installSeeded();
		ApplicationData.setSharedInstance(null);
		ApplicationData appData = ApplicationData.getSharedInstance();
		assertEquals(13, appData.getPhoneBookContactsCount());
		appData.readPhoneBookContactAccounts();
		ContactAccount local = null;
		for (ContactAccount a : appData.getPhoneBookContactAccounts()) {
			System.out.println("account " + a.getAccountType() + " / " + a.getAccountName() + " : " + a.getContactCount());
			if (a.getAccountType() == null) local = a;
		}
		assertEquals(2, appData.getPhoneBookContactAccounts().size());
		assertEquals(6, local.getContactCount());
		appData.readContactsAccountWise((n, t, i) -> {}, local);
		for (Contact c : local.getContacts()) {
			StringBuilder sb = new StringBuilder("contact " + c.getContactRowId() + " " + c.getLookupKey() + " [" + c.getDisplayName() + "] org=" + c.getOrganization() + " used=" + c.getNoOfTimesUsed() + " last=" + c.getLastUsedDateTimeStr() + " img=" + (c.getContactImage() != null));
			for (Group g : c.getGroupList()) { sb.append(" | " + g.getGroupName() + ":"); for (Field f : g.getFields()) sb.append(" " + f.getFieldType() + "/" + f.getFieldLabel() + "=" + f.getFieldValue()); }
			System.out.println(sb);
		}
		assertEquals(6, local.getContacts().size());
		assertNotNull(appData.getContactImage("13"));

		appData.setContactAccount(local);
		Contact copy = local.getContacts().get(local.getContacts().size() - 1);
		int n = new AddPhoneBookContact(RuntimeEnvironment.getApplication(), copy).addContact();
		System.out.println("added ops " + n + " -> id " + copy.getContactRowId() + " lookup " + copy.getLookupKey());
		assertTrue(n > 0);
		assertEquals(14, appData.getPhoneBookContactsCount());
		appData.readContactsAccountWise((a, t, i) -> {}, local);
		for (Contact c : local.getContacts()) {
			if (c.getContactRowId().equals(copy.getContactRowId())) System.out.println("re-read " + c.getDisplayName() + " used=" + c.getNoOfTimesUsed() + " last=" + c.getLastUsedDateTimeStr() + " groups=" + c.getGroupList().size());
		}
		assertEquals(1, appData.deleteContactFromPhoneBook(copy));
		assertEquals(13, appData.getPhoneBookContactsCount());

		appData.readPhoneBookCallLogs(RuntimeEnvironment.getApplication(), (a, t, i) -> {});
		for (com.ellario.data.CallLog l : appData.getCallLogs()) System.out.println("call " + l.getRowID() + " " + l.getPhoneNumber() + " " + l.getCallType() + " " + l.getCallTime() + " " + l.getContactName() + " sim=" + l.getSimName());
		assertEquals(8, appData.getCallLogs().size());
	}
}
