/*
 * Stand-in for the phone's system call log provider (authority call_log). A device is not rebuilt
 * here: this provider lets the app's code run on a host. It keeps calls in SQLite under the
 * standard CallLog.Calls column names and serves calls and calls/# (query, insert, update,
 * delete); with no sort order, calls come latest first (Calls.DEFAULT_SORT_ORDER). It is
 * registered by the host's side, never by the app's manifest.
 */
package standin.phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.CallLog;

public class CallLogStandInProvider extends ContentProvider {

	public static final String DATABASE_NAME = "standin_calllog.db";

	private static final int CALLS = 1;
	private static final int CALLS_ID = 2;

	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		MATCHER.addURI(CallLog.AUTHORITY, "calls", CALLS);
		// Only these two paths are matched; calls/filter/<number>, which the phone's provider
		// serves, throws IllegalArgumentException here.
		MATCHER.addURI(CallLog.AUTHORITY, "calls/#", CALLS_ID);
	}

	private DatabaseHelper helper;

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, "
					+ "presentation INTEGER NOT NULL DEFAULT 1, post_dial_digits TEXT NOT NULL DEFAULT '', "
					+ "via_number TEXT NOT NULL DEFAULT '', date INTEGER, duration INTEGER, data_usage INTEGER, type INTEGER, "
					+ "features INTEGER NOT NULL DEFAULT 0, subscription_component_name TEXT, subscription_id TEXT, "
					+ "phone_account_address TEXT, phone_account_hidden INTEGER NOT NULL DEFAULT 0, "
					+ "sub_id INTEGER DEFAULT -1, new INTEGER, name TEXT, numbertype INTEGER, numberlabel TEXT, countryiso TEXT, "
					+ "voicemail_uri TEXT, is_read INTEGER, geocoded_location TEXT, lookup_uri TEXT, matched_number TEXT, "
					+ "normalized_number TEXT, photo_id INTEGER NOT NULL DEFAULT 0, photo_uri TEXT, formatted_number TEXT, "
					+ "transcription TEXT, last_modified INTEGER DEFAULT 0)");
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

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String where = where(uri, selection);
		String[] args = args(uri, selectionArgs);
		// Query parameters on the URI are never read, so a limit or offset parameter
		// (Calls.LIMIT_PARAM_KEY, Calls.OFFSET_PARAM_KEY) returns every matching call here, while
		// the phone's provider applies them.
		Cursor cursor = helper.getReadableDatabase().query("calls", projection, where, args, null, null,
				sortOrder == null ? CallLog.Calls.DEFAULT_SORT_ORDER : sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), CallLog.CONTENT_URI);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (MATCHER.match(uri) != CALLS) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
		v.put(CallLog.Calls.LAST_MODIFIED, System.currentTimeMillis());
		long id = helper.getWritableDatabase().insertOrThrow("calls", null, v);
		notifyChange();
		return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		ContentValues v = new ContentValues(values);
		v.put(CallLog.Calls.LAST_MODIFIED, System.currentTimeMillis());
		int count = helper.getWritableDatabase().update("calls", v, where(uri, selection), args(uri, selectionArgs));
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().delete("calls", where(uri, selection), args(uri, selectionArgs));
		if (count > 0) {
			notifyChange();
		}
		return count;
	}

	@Override
	public String getType(Uri uri) {
		switch (MATCHER.match(uri)) {
		case CALLS:
			return CallLog.Calls.CONTENT_TYPE;
		case CALLS_ID:
			return CallLog.Calls.CONTENT_ITEM_TYPE;
		default:
			return null;
		}
	}

	/** The caller's selection, narrowed to one call for calls/#. */
	private static String where(Uri uri, String selection) {
		switch (MATCHER.match(uri)) {
		case CALLS:
			return selection;
		case CALLS_ID:
			return selection == null || selection.length() == 0 ? "_id = ?" : "(_id = ?) AND (" + selection + ")";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		if (MATCHER.match(uri) != CALLS_ID) {
			return selectionArgs;
		}
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] all = new String[n + 1];
		all[0] = String.valueOf(ContentUris.parseId(uri));
		if (n > 0) {
			System.arraycopy(selectionArgs, 0, all, 1, n);
		}
		return all;
	}

	private void notifyChange() {
		getContext().getContentResolver().notifyChange(CallLog.CONTENT_URI, null, false);
	}
}
