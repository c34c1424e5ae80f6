/*
 * Stand-in for the phone's system contacts provider (authority com.android.contacts). A device is
 * not rebuilt here: this provider lets the app's code run on a host. It keeps raw contacts and
 * their data rows in SQLite and serves, through SQL views with the standard column names, the
 * URIs the app uses: contacts (by id and by lookup key, with photo), raw contacts, data and its
 * phone/email/postal views, and phone lookup. Each raw contact is its own contact (contact _id =
 * raw contact _id). It is registered by the host's side, never by the app's manifest.
 */
package standin.phone;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class ContactsStandInProvider extends ContentProvider {

	public static final String DATABASE_NAME = "standin_contacts.db";

	private static final int CONTACTS = 1;
	private static final int CONTACTS_ID = 2;
	private static final int CONTACTS_LOOKUP = 3;
	private static final int CONTACTS_LOOKUP_ID = 4;
	private static final int CONTACTS_PHOTO = 5;
	private static final int CONTACTS_DISPLAY_PHOTO = 6;
	private static final int RAW_CONTACTS = 10;
	private static final int RAW_CONTACTS_ID = 11;
	private static final int DATA = 20;
	private static final int DATA_ID = 21;
	private static final int PHONES = 22;
	private static final int PHONES_ID = 23;
	private static final int EMAILS = 24;
	private static final int EMAILS_ID = 25;
	private static final int POSTALS = 26;
	private static final int POSTALS_ID = 27;
	private static final int PHONE_LOOKUP = 30;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		String a = ContactsContract.AUTHORITY;
		MATCHER.addURI(a, "contacts", CONTACTS);
		MATCHER.addURI(a, "contacts/#", CONTACTS_ID);
		MATCHER.addURI(a, "contacts/#/photo", CONTACTS_PHOTO);
		MATCHER.addURI(a, "contacts/#/display_photo", CONTACTS_DISPLAY_PHOTO);
		MATCHER.addURI(a, "contacts/lookup/*", CONTACTS_LOOKUP);
		MATCHER.addURI(a, "contacts/lookup/*/#", CONTACTS_LOOKUP_ID);
		MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
		MATCHER.addURI(a, "raw_contacts/#", RAW_CONTACTS_ID);
		MATCHER.addURI(a, "data", DATA);
		MATCHER.addURI(a, "data/#", DATA_ID);
		MATCHER.addURI(a, "data/phones", PHONES);
		MATCHER.addURI(a, "data/phones/#", PHONES_ID);
		MATCHER.addURI(a, "data/emails", EMAILS);
		MATCHER.addURI(a, "data/emails/#", EMAILS_ID);
		MATCHER.addURI(a, "data/postals", POSTALS);
		MATCHER.addURI(a, "data/postals/#", POSTALS_ID);
		MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
	}

	private static final String DATA_COLUMNS = "data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, "
			+ "data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB";

	private static final String PHOTO_ID_OF_R = "(SELECT ph._id FROM data ph WHERE ph.raw_contact_id = r._id AND ph.mimetype = '"
			+ Photo.CONTENT_ITEM_TYPE + "' AND ph.data15 IS NOT NULL ORDER BY ph.is_super_primary DESC, ph._id LIMIT 1)";

	private DatabaseHelper helper;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Real tables.
			db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT, "
					+ "data_set TEXT, sourceid TEXT, version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0, "
					+ "deleted INTEGER NOT NULL DEFAULT 0, times_contacted INTEGER NOT NULL DEFAULT 0, last_time_contacted INTEGER, "
					+ "starred INTEGER NOT NULL DEFAULT 0, pinned INTEGER NOT NULL DEFAULT 0, custom_ringtone TEXT, "
					+ "send_to_voicemail INTEGER NOT NULL DEFAULT 0, display_name TEXT, display_name_alt TEXT, "
					+ "display_name_source INTEGER NOT NULL DEFAULT 0, lookup TEXT, contact_last_updated_timestamp INTEGER)");
			db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, "
					+ "mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0, "
					+ "is_read_only INTEGER NOT NULL DEFAULT 0, data_version INTEGER NOT NULL DEFAULT 0, " + DATA_COLUMNS + ", "
					+ "data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)");
			db.execSQL("CREATE INDEX data_raw_contact_id ON data (raw_contact_id)");

			// Views with the standard column names, so projections, selections and sort orders pass
			// straight to SQLite.
			db.execSQL("CREATE VIEW view_contacts AS SELECT r._id AS _id, r._id AS name_raw_contact_id, "
					+ "r.display_name AS display_name, r.display_name_alt AS display_name_alt, "
					+ "r.display_name_source AS display_name_source, r.display_name AS sort_key, r.display_name_alt AS sort_key_alt, "
					+ "r.lookup AS lookup, "
					+ "EXISTS (SELECT 1 FROM data p WHERE p.raw_contact_id = r._id AND p.mimetype = '" + Phone.CONTENT_ITEM_TYPE
					+ "') AS has_phone_number, "
					+ PHOTO_ID_OF_R + " AS photo_id, NULL AS photo_file_id, "
					+ "CASE WHEN " + PHOTO_ID_OF_R + " IS NULL THEN NULL ELSE 'content://" + ContactsContract.AUTHORITY
					+ "/contacts/' || r._id || '/display_photo' END AS photo_uri, "
					+ "CASE WHEN " + PHOTO_ID_OF_R + " IS NULL THEN NULL ELSE 'content://" + ContactsContract.AUTHORITY
					+ "/contacts/' || r._id || '/photo' END AS photo_thumb_uri, "
					+ "r.times_contacted AS times_contacted, r.last_time_contacted AS last_time_contacted, "
					+ "r.starred AS starred, r.pinned AS pinned, r.custom_ringtone AS custom_ringtone, "
					+ "r.send_to_voicemail AS send_to_voicemail, 1 AS in_visible_group, 1 AS in_default_directory, "
					+ "0 AS is_user_profile, r.contact_last_updated_timestamp AS contact_last_updated_timestamp "
					+ "FROM raw_contacts r WHERE r.deleted = 0");
			// aggregation_mode and raw_contact_is_read_only always read as 0. raw_contacts has no
			// such columns, so inserting a raw contact with AGGREGATION_MODE fails with an SQLite
			// error here, while the phone stores it.
			db.execSQL("CREATE VIEW view_raw_contacts AS SELECT r._id AS _id, r._id AS contact_id, "
					+ "r.account_type AS account_type, r.account_name AS account_name, r.data_set AS data_set, "
					+ "CASE WHEN r.data_set IS NULL THEN r.account_type ELSE r.account_type || '/' || r.data_set END "
					+ "AS account_type_and_data_set, r.sourceid AS sourceid, r.version AS version, r.dirty AS dirty, "
					+ "r.deleted AS deleted, 0 AS aggregation_mode, 0 AS raw_contact_is_read_only, "
					+ "r.times_contacted AS times_contacted, r.last_time_contacted AS last_time_contacted, "
					+ "r.starred AS starred, r.pinned AS pinned, r.custom_ringtone AS custom_ringtone, "
					+ "r.send_to_voicemail AS send_to_voicemail, r.display_name AS display_name, "
					+ "r.display_name_alt AS display_name_alt, r.display_name_source AS display_name_source, "
					+ "r.display_name AS sort_key, r.display_name_alt AS sort_key_alt FROM raw_contacts r");
			db.execSQL("CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id, c._id AS contact_id, "
					+ "d.mimetype AS mimetype, d.is_primary AS is_primary, d.is_super_primary AS is_super_primary, "
					+ "d.is_read_only AS is_read_only, d.data_version AS data_version, "
					+ "d.data1 AS data1, d.data2 AS data2, d.data3 AS data3, d.data4 AS data4, d.data5 AS data5, "
					+ "d.data6 AS data6, d.data7 AS data7, d.data8 AS data8, d.data9 AS data9, d.data10 AS data10, "
					+ "d.data11 AS data11, d.data12 AS data12, d.data13 AS data13, d.data14 AS data14, d.data15 AS data15, "
					+ "d.data_sync1 AS data_sync1, d.data_sync2 AS data_sync2, d.data_sync3 AS data_sync3, d.data_sync4 AS data_sync4, "
					+ "r.account_type AS account_type, r.account_name AS account_name, r.data_set AS data_set, "
					+ "r.sourceid AS sourceid, r.version AS version, r.dirty AS dirty, "
					+ "c.display_name AS display_name, c.display_name_alt AS display_name_alt, "
					+ "c.display_name_source AS display_name_source, c.sort_key AS sort_key, c.sort_key_alt AS sort_key_alt, "
					+ "c.lookup AS lookup, c.has_phone_number AS has_phone_number, c.photo_id AS photo_id, "
					+ "c.photo_file_id AS photo_file_id, c.photo_uri AS photo_uri, c.photo_thumb_uri AS photo_thumb_uri, "
					+ "c.name_raw_contact_id AS name_raw_contact_id, c.times_contacted AS times_contacted, "
					+ "c.last_time_contacted AS last_time_contacted, c.starred AS starred, c.pinned AS pinned, "
					+ "c.custom_ringtone AS custom_ringtone, c.send_to_voicemail AS send_to_voicemail, "
					+ "c.in_visible_group AS in_visible_group, c.in_default_directory AS in_default_directory, "
					+ "0 AS times_used, NULL AS last_time_used "
					+ "FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id JOIN view_contacts c ON c._id = d.raw_contact_id");
			db.execSQL("CREATE VIEW view_phone_lookup AS SELECT c._id AS _id, c._id AS contact_id, d._id AS data_id, "
					+ "c.lookup AS lookup, c.display_name AS display_name, c.display_name_alt AS display_name_alt, "
					+ "c.photo_id AS photo_id, c.photo_uri AS photo_uri, c.photo_thumb_uri AS photo_thumb_uri, "
					+ "c.has_phone_number AS has_phone_number, c.times_contacted AS times_contacted, "
					+ "c.last_time_contacted AS last_time_contacted, c.starred AS starred, c.in_visible_group AS in_visible_group, "
					+ "c.in_default_directory AS in_default_directory, c.custom_ringtone AS custom_ringtone, "
					+ "c.send_to_voicemail AS send_to_voicemail, d.data1 AS number, d.data2 AS type, d.data3 AS label, "
					+ "d.data4 AS normalized_number FROM data d JOIN view_contacts c ON c._id = d.raw_contact_id "
					+ "WHERE d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		helper = new DatabaseHelper(getContext());
		return true;
	}

	// ---------------------------------------------------------------- query

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper.getReadableDatabase();
		int match = MATCHER.match(uri);
		switch (match) {
		case CONTACTS:
			return select(db, "view_contacts", projection, null, null, selection, selectionArgs, sortOrder);
		case CONTACTS_ID:
			return select(db, "view_contacts", projection, "_id = ?", args(uri.getPathSegments().get(1)), selection,
					selectionArgs, sortOrder);
		case CONTACTS_LOOKUP:
		case CONTACTS_LOOKUP_ID: {
			String id = lookupContactId(db, uri);
			return select(db, "view_contacts", projection, "_id = ?", args(id == null ? "-1" : id), selection,
					selectionArgs, sortOrder);
		}
		case CONTACTS_PHOTO:
			// Contacts.Photo: the data row that is the contact's photo.
			return select(db, "view_data", projection, "contact_id = ? AND _id = photo_id", args(uri.getPathSegments().get(1)),
					selection, selectionArgs, sortOrder);
		case RAW_CONTACTS:
			return select(db, "view_raw_contacts", projection, null, null, selection, selectionArgs, sortOrder);
		case RAW_CONTACTS_ID:
			return select(db, "view_raw_contacts", projection, "_id = ?", args(uri.getLastPathSegment()), selection,
					selectionArgs, sortOrder);
		case DATA:
			return select(db, "view_data", projection, null, null, selection, selectionArgs, sortOrder);
		case DATA_ID:
			return select(db, "view_data", projection, "_id = ?", args(uri.getLastPathSegment()), selection, selectionArgs,
					sortOrder);
		case PHONES:
		case EMAILS:
		case POSTALS:
			return select(db, "view_data", projection, "mimetype = ?", args(mimeTypeOf(match)), selection, selectionArgs,
					sortOrder);
		case PHONES_ID:
		case EMAILS_ID:
		case POSTALS_ID:
			return select(db, "view_data", projection, "mimetype = ? AND _id = ?",
					args(mimeTypeOf(match), uri.getLastPathSegment()), selection, selectionArgs, sortOrder);
		case PHONE_LOOKUP: {
			// Numbers match by their digits, as the phone compares them loosely: equal, or one ending
			// with the other when the shorter one still has at least 7 digits.
			ArrayList<String> ids = new ArrayList<String>();
			String wanted = digits(uri.getPathSegments().get(1));
			Cursor phones = db.rawQuery("SELECT _id, data1 FROM data WHERE mimetype = ?", args(Phone.CONTENT_ITEM_TYPE));
			try {
				while (phones.moveToNext()) {
					if (numbersMatch(wanted, digits(phones.getString(1)))) {
						ids.add(phones.getString(0));
					}
				}
			} finally {
				phones.close();
			}
			StringBuilder where = new StringBuilder("data_id IN (");
			for (int i = 0; i < ids.size(); i++) {
				where.append(i == 0 ? "?" : ", ?");
			}
			where.append(")");
			return select(db, "view_phone_lookup", projection, where.toString(), ids.toArray(new String[0]), selection,
					selectionArgs, sortOrder);
		}
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private Cursor select(SQLiteDatabase db, String view, String[] projection, String where, String[] whereArgs,
			String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = db.query(view, projection, combine(where, selection), combine(whereArgs, selectionArgs), null, null,
				sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
		return cursor;
	}

	// ---------------------------------------------------------------- insert

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
		Uri result;
		switch (MATCHER.match(uri)) {
		case RAW_CONTACTS: {
			v.put("contact_last_updated_timestamp", System.currentTimeMillis());
			long id = db.insertOrThrow("raw_contacts", null, v);
			ContentValues lookup = new ContentValues();
			// The lookup key is 0r plus the new id, set once and never changed when the name
			// changes. The phone encodes the account and the source id or display name into its
			// keys, so a key made on a phone finds a contact here only through the id fallback in
			// lookupContactId.
			lookup.put("lookup", "0r" + id);
			db.update("raw_contacts", lookup, "_id = ?", args(String.valueOf(id)));
			result = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
			break;
		}
		case DATA: {
			// Only joins the name parts into a display name. The phone also splits a DISPLAY_NAME
			// given alone into prefix, given, middle, family and suffix, which stay empty here.
			// Photo rows are stored as given, with no thumbnail scaling and no separate display
			// photo file.
			fillStructuredName(v);
			long id = db.insertOrThrow("data", null, v);
			refreshDisplayName(db, v.getAsLong("raw_contact_id"));
			result = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
			break;
		}
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		notifyChange();
		return result;
	}

	// ---------------------------------------------------------------- update

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int match = MATCHER.match(uri);
		int count;
		switch (match) {
		case CONTACTS:
		case CONTACTS_ID:
		case CONTACTS_LOOKUP:
		case CONTACTS_LOOKUP_ID:
		case RAW_CONTACTS:
		case RAW_CONTACTS_ID: {
			// Contact options (times contacted, last time contacted, starred, ...) live on the raw
			// contact, which is the contact here.
			ArrayList<String> ids = selectIds(db, uri, match, selection, selectionArgs);
			count = 0;
			for (String id : ids) {
				// Rows change without a version bump or a dirty flag, here and in the data updates
				// and inserts; the phone increments version and marks the raw contact dirty for
				// changes not made as a sync adapter.
				count += db.update("raw_contacts", values, "_id = ?", args(id));
			}
			break;
		}
		case DATA:
		case DATA_ID: {
			ArrayList<String> ids = selectIds(db, uri, match, selection, selectionArgs);
			Set<Long> rawIds = rawContactIdsOfData(db, ids);
			// fillStructuredName runs only on insert. An update that changes a StructuredName's
			// parts but not its DISPLAY_NAME therefore leaves data1 as it was, while the phone
			// recomputes the display name from the parts.
			ContentValues v = new ContentValues(values);
			count = 0;
			for (String id : ids) {
				count += db.update("data", v, "_id = ?", args(id));
			}
			for (Long rawId : rawIds) {
				refreshDisplayName(db, rawId);
			}
			break;
		}
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	// ---------------------------------------------------------------- delete

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int match = MATCHER.match(uri);
		int count = 0;
		switch (match) {
		case CONTACTS:
		case CONTACTS_ID:
		case CONTACTS_LOOKUP:
		case CONTACTS_LOOKUP_ID:
		case RAW_CONTACTS:
		case RAW_CONTACTS_ID: {
			// No sync adapter runs here, so a deleted contact is removed at once, with its data rows,
			// whether or not the caller acts as a sync adapter.
			ArrayList<String> ids = selectIds(db, uri, match, selection, selectionArgs);
			db.beginTransaction();
			try {
				for (String id : ids) {
					db.delete("data", "raw_contact_id = ?", args(id));
					count += db.delete("raw_contacts", "_id = ?", args(id));
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			break;
		}
		case DATA:
		case DATA_ID: {
			ArrayList<String> ids = selectIds(db, uri, match, selection, selectionArgs);
			Set<Long> rawIds = rawContactIdsOfData(db, ids);
			for (String id : ids) {
				count += db.delete("data", "_id = ?", args(id));
			}
			for (Long rawId : rawIds) {
				refreshDisplayName(db, rawId);
			}
			break;
		}
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	// ---------------------------------------------------------------- batch, type, photo files

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		// One transaction per batch, as on the phone: a failing operation leaves nothing behind.
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public String getType(Uri uri) {
		switch (MATCHER.match(uri)) {
		case CONTACTS:
			return ContactsContract.Contacts.CONTENT_TYPE;
		case CONTACTS_ID:
		case CONTACTS_LOOKUP:
		case CONTACTS_LOOKUP_ID:
			return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
		case CONTACTS_PHOTO:
			return Photo.CONTENT_ITEM_TYPE;
		case CONTACTS_DISPLAY_PHOTO:
			return "image/png";
		case RAW_CONTACTS:
			return ContactsContract.RawContacts.CONTENT_TYPE;
		case RAW_CONTACTS_ID:
			return ContactsContract.RawContacts.CONTENT_ITEM_TYPE;
		case DATA:
			return ContactsContract.Data.CONTENT_TYPE;
		case PHONES:
			return Phone.CONTENT_TYPE;
		case PHONES_ID:
			return Phone.CONTENT_ITEM_TYPE;
		case EMAILS:
			return Email.CONTENT_TYPE;
		case EMAILS_ID:
			return Email.CONTENT_ITEM_TYPE;
		case POSTALS:
			return StructuredPostal.CONTENT_TYPE;
		case POSTALS_ID:
			return StructuredPostal.CONTENT_ITEM_TYPE;
		case PHONE_LOOKUP:
			return ContactsContract.PhoneLookup.CONTENT_TYPE;
		default:
			return null;
		}
	}

	/**
	 * contacts/#/photo and contacts/#/display_photo as files: the contact's photo bytes (the
	 * Photo data row's PHOTO), so openContactPhotoInputStream and openInputStream on the photo
	 * URIs find a photo stored as a data row. No photo: FileNotFoundException, as on the phone.
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		int match = MATCHER.match(uri);
		if (match != CONTACTS_PHOTO && match != CONTACTS_DISPLAY_PHOTO) {
			throw new FileNotFoundException("No file at " + uri);
		}
		// Writing is refused here. On the phone, a display photo is written through
		// raw_contacts/#/display_photo, which this stub does not match, so that URI gets
		// FileNotFoundException from the check above.
		if (!"r".equals(mode)) {
			throw new FileNotFoundException("Read-only: " + uri);
		}
		byte[] photo = null;
		// contacts/#/display_photo serves the same data15 bytes as contacts/#/photo here. The
		// phone keeps a larger display photo in a separate file (PHOTO_FILE_ID, NULL in
		// view_contacts) and serves that one.
		Cursor cursor = helper.getReadableDatabase().rawQuery(
				"SELECT data15 FROM view_data WHERE contact_id = ? AND _id = photo_id", args(uri.getPathSegments().get(1)));
		try {
			if (cursor.moveToFirst()) {
				photo = cursor.getBlob(0);
			}
		} finally {
			cursor.close();
		}
		if (photo == null) {
			throw new FileNotFoundException("No photo at " + uri);
		}
		try {
			// The bytes go to a file that is unlinked once open: the descriptor still reads it.
			File file = File.createTempFile("standin_photo", ".png", getContext().getCacheDir());
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(photo);
			} finally {
				out.close();
			}
			ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			file.delete();
			return descriptor;
		} catch (IOException e) {
			throw new FileNotFoundException(e.toString());
		}
	}

	// ---------------------------------------------------------------- helpers

	/** Ids of the rows (of the table behind this URI's view) that the URI and selection pick. */
	private ArrayList<String> selectIds(SQLiteDatabase db, Uri uri, int match, String selection, String[] selectionArgs) {
		String view;
		String where = null;
		String[] whereArgs = null;
		switch (match) {
		case CONTACTS_ID:
			where = "_id = ?";
			whereArgs = args(uri.getLastPathSegment());
			// fall through
		case CONTACTS:
			view = "view_contacts";
			break;
		case CONTACTS_LOOKUP:
		case CONTACTS_LOOKUP_ID: {
			String id = lookupContactId(db, uri);
			where = "_id = ?";
			whereArgs = args(id == null ? "-1" : id);
			view = "view_contacts";
			break;
		}
		case RAW_CONTACTS_ID:
			where = "_id = ?";
			whereArgs = args(uri.getLastPathSegment());
			// fall through
		case RAW_CONTACTS:
			view = "view_raw_contacts";
			break;
		case DATA_ID:
			where = "_id = ?";
			whereArgs = args(uri.getLastPathSegment());
			// fall through
		default:
			view = "view_data";
			break;
		}
		ArrayList<String> ids = new ArrayList<String>();
		Cursor cursor = db.query(view, new String[] { "_id" }, combine(where, selection), combine(whereArgs, selectionArgs),
				null, null, null);
		try {
			while (cursor.moveToNext()) {
				ids.add(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		return ids;
	}

	/**
	 * The contact of contacts/lookup/KEY[/ID]: the one with that lookup key, else (as on the phone,
	 * when the key no longer matches) the one with that id; null if none.
	 */
	private String lookupContactId(SQLiteDatabase db, Uri uri) {
		String key = uri.getPathSegments().get(2);
		Cursor cursor = db.rawQuery("SELECT _id FROM view_contacts WHERE lookup = ?", args(key));
		try {
			if (cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} finally {
			cursor.close();
		}
		if (uri.getPathSegments().size() > 3) {
			String id = uri.getPathSegments().get(3);
			cursor = db.rawQuery("SELECT _id FROM view_contacts WHERE _id = ?", args(id));
			try {
				if (cursor.moveToFirst()) {
					return cursor.getString(0);
				}
			} finally {
				cursor.close();
			}
		}
		return null;
	}

	private Set<Long> rawContactIdsOfData(SQLiteDatabase db, ArrayList<String> dataIds) {
		Set<Long> rawIds = new LinkedHashSet<Long>();
		for (String id : dataIds) {
			Cursor cursor = db.rawQuery("SELECT raw_contact_id FROM data WHERE _id = ?", args(id));
			try {
				if (cursor.moveToFirst()) {
					rawIds.add(cursor.getLong(0));
				}
			} finally {
				cursor.close();
			}
		}
		return rawIds;
	}

	/** A StructuredName row without a display name (DATA1) gets one made of its parts. */
	private static void fillStructuredName(ContentValues v) {
		if (!StructuredName.CONTENT_ITEM_TYPE.equals(v.getAsString("mimetype"))) {
			return;
		}
		String displayName = v.getAsString(StructuredName.DISPLAY_NAME);
		if (displayName != null && displayName.trim().length() > 0) {
			return;
		}
		StringBuilder name = new StringBuilder();
		for (String part : new String[] { StructuredName.PREFIX, StructuredName.GIVEN_NAME, StructuredName.MIDDLE_NAME,
				StructuredName.FAMILY_NAME, StructuredName.SUFFIX }) {
			String value = v.getAsString(part);
			if (value != null && value.trim().length() > 0) {
				if (name.length() > 0) {
					name.append(' ');
				}
				name.append(value.trim());
			}
		}
		if (name.length() > 0) {
			v.put(StructuredName.DISPLAY_NAME, name.toString());
		}
	}

	/**
	 * The contact's display name, as the phone picks it: the structured name, else the nickname,
	 * the organization, a phone number, an e-mail address; null when it has none of them.
	 */
	private void refreshDisplayName(SQLiteDatabase db, Long rawContactId) {
		if (rawContactId == null) {
			return;
		}
		String id = String.valueOf(rawContactId);
		String name = null;
		String alt = null;
		// Phonetic names are never consulted. The phone ranks STRUCTURED_PHONETIC_NAME between the
		// structured name and the nickname, so a contact whose only name is phonetic gets its
		// nickname or a later source here.
		int source = ContactsContract.DisplayNameSources.UNDEFINED;
		Cursor cursor = db.rawQuery("SELECT data1, data2, data3 FROM data WHERE raw_contact_id = ? AND mimetype = ? "
				+ "ORDER BY is_super_primary DESC, is_primary DESC, _id", args(id, StructuredName.CONTENT_ITEM_TYPE));
		try {
			while (name == null && cursor.moveToNext()) {
				name = nonEmpty(cursor.getString(0));
				if (name != null) {
					String given = nonEmpty(cursor.getString(1));
					String family = nonEmpty(cursor.getString(2));
					alt = given != null && family != null ? family + ", " + given : name;
					source = ContactsContract.DisplayNameSources.STRUCTURED_NAME;
				}
			}
		} finally {
			cursor.close();
		}
		Object[][] fallbacks = { { Nickname.CONTENT_ITEM_TYPE, ContactsContract.DisplayNameSources.NICKNAME },
				{ Organization.CONTENT_ITEM_TYPE, ContactsContract.DisplayNameSources.ORGANIZATION },
				{ Phone.CONTENT_ITEM_TYPE, ContactsContract.DisplayNameSources.PHONE },
				{ Email.CONTENT_ITEM_TYPE, ContactsContract.DisplayNameSources.EMAIL } };
		for (int i = 0; name == null && i < fallbacks.length; i++) {
			cursor = db.rawQuery("SELECT data1 FROM data WHERE raw_contact_id = ? AND mimetype = ? "
					+ "ORDER BY is_super_primary DESC, is_primary DESC, _id", args(id, (String) fallbacks[i][0]));
			try {
				while (name == null && cursor.moveToNext()) {
					name = nonEmpty(cursor.getString(0));
				}
			} finally {
				cursor.close();
			}
			if (name != null) {
				alt = name;
				source = (Integer) fallbacks[i][1];
			}
		}
		ContentValues v = new ContentValues();
		v.put("display_name", name);
		v.put("display_name_alt", alt);
		v.put("display_name_source", source);
		v.put("contact_last_updated_timestamp", System.currentTimeMillis());
		db.update("raw_contacts", v, "_id = ?", args(id));
	}

	private static String nonEmpty(String s) {
		if (s == null || s.trim().length() == 0) {
			return null;
		}
		return s.trim();
	}

	private static String mimeTypeOf(int match) {
		switch (match) {
		case PHONES:
		case PHONES_ID:
			return Phone.CONTENT_ITEM_TYPE;
		case EMAILS:
		case EMAILS_ID:
			return Email.CONTENT_ITEM_TYPE;
		default:
			return StructuredPostal.CONTENT_ITEM_TYPE;
		}
	}

	static String digits(String number) {
		StringBuilder digits = new StringBuilder();
		if (number != null) {
			for (int i = 0; i < number.length(); i++) {
				char c = number.charAt(i);
				if (c >= '0' && c <= '9') {
					digits.append(c);
				}
			}
		}
		return digits.toString();
	}

	private static boolean numbersMatch(String a, String b) {
		if (a.length() == 0 || b.length() == 0) {
			return false;
		}
		if (a.equals(b)) {
			return true;
		}
		String shorter = a.length() < b.length() ? a : b;
		String longer = a.length() < b.length() ? b : a;
		return shorter.length() >= 7 && longer.endsWith(shorter);
	}

	private static String[] args(String... values) {
		return values;
	}

	private static String combine(String a, String b) {
		boolean hasA = a != null && a.length() > 0;
		boolean hasB = b != null && b.length() > 0;
		if (hasA && hasB) {
			return "(" + a + ") AND (" + b + ")";
		}
		return hasA ? a : (hasB ? b : null);
	}

	private static String[] combine(String[] a, String[] b) {
		if (a == null || a.length == 0) {
			return b;
		}
		if (b == null || b.length == 0) {
			return a;
		}
		String[] all = new String[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null, false);
	}
}
