/*
 * Stand-in phone's seed loader: reads a phone book seed file (stubs/phone/data/phonebook.txt; its
 * head describes the line format) and stores its contacts and calls through the ContentResolver
 * into the stand-in providers (ContactsStandInProvider, CallLogStandInProvider), which must be
 * registered first. Times are relative to now.
 */
package standin.phone;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class PhoneBookSeed {

	private static final long HOUR = 60L * 60L * 1000L;
	private static final long DAY = 24L * HOUR;

	private PhoneBookSeed() {
	}

	/** Stores every contact and call of the seed; the stream is read to its end, not closed. */
	public static void load(Context context, InputStream seed) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(seed, StandardCharsets.UTF_8));
		long now = System.currentTimeMillis();
		String line;
		while ((line = reader.readLine()) != null) {
			if (line.trim().length() == 0 || line.startsWith("#")) {
				continue;
			}
			String[] f = line.split("\\|", -1);
			try {
				if (f[0].equals("contact")) {
					addContact(context, f, now);
				} else if (f[0].equals("call")) {
					addCall(context, f, now);
				} else {
					throw new IOException("Unknown seed record: " + line);
				}
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				throw new IOException("Bad seed line: " + line, e);
			}
		}
	}

	// contact|account type|account name|given|family|phones|emails|addresses|organization|times contacted|days since last contact|photo
	private static void addContact(Context context, String[] f, long now) throws Exception {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder raw = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, orNull(field(f, 1)))
				.withValue(RawContacts.ACCOUNT_NAME, orNull(field(f, 2)));
		String times = field(f, 9);
		String days = field(f, 10);
		raw.withValue(ContactsContract.Contacts.TIMES_CONTACTED, times.length() > 0 ? Integer.parseInt(times) : 0);
		if (days.length() > 0) {
			raw.withValue(ContactsContract.Contacts.LAST_TIME_CONTACTED, now - Long.parseLong(days) * DAY);
		}
		ops.add(raw.build());

		String given = field(f, 3);
		String family = field(f, 4);
		if (given.length() > 0 || family.length() > 0) {
			ops.add(data(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.GIVEN_NAME, orNull(given))
					.withValue(StructuredName.FAMILY_NAME, orNull(family)).build());
		}
		for (String phone : list(field(f, 5))) {
			ops.add(data(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, value(phone))
					.withValue(Phone.TYPE, type(phone, Phone.TYPE_MOBILE, Phone.TYPE_HOME, Phone.TYPE_MOBILE, Phone.TYPE_WORK,
							Phone.TYPE_OTHER)).build());
		}
		for (String email : list(field(f, 6))) {
			ops.add(data(Email.CONTENT_ITEM_TYPE).withValue(Email.ADDRESS, value(email))
					.withValue(Email.TYPE, type(email, Email.TYPE_HOME, Email.TYPE_HOME, Email.TYPE_MOBILE, Email.TYPE_WORK,
							Email.TYPE_OTHER)).build());
		}
		for (String address : list(field(f, 7))) {
			ops.add(data(StructuredPostal.CONTENT_ITEM_TYPE).withValue(StructuredPostal.FORMATTED_ADDRESS, value(address))
					.withValue(StructuredPostal.TYPE, type(address, StructuredPostal.TYPE_HOME, StructuredPostal.TYPE_HOME,
							StructuredPostal.TYPE_OTHER, StructuredPostal.TYPE_WORK, StructuredPostal.TYPE_OTHER)).build());
		}
		String organization = field(f, 8);
		if (organization.length() > 0) {
			ops.add(data(Organization.CONTENT_ITEM_TYPE).withValue(Organization.COMPANY, organization).build());
		}
		String photo = field(f, 11);
		if (photo.length() > 0) {
			ops.add(data(Photo.CONTENT_ITEM_TYPE).withValue(Photo.PHOTO, solidPng(Integer.parseInt(photo.substring(1), 16), 96))
					.build());
		}
		context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
	}

	// call|number|type|hours ago|duration in seconds|cached name|phone account id
	private static void addCall(Context context, String[] f, long now) {
		String type = field(f, 2);
		int callType = type.equals("incoming") ? CallLog.Calls.INCOMING_TYPE
				: type.equals("outgoing") ? CallLog.Calls.OUTGOING_TYPE
				: type.equals("missed") ? CallLog.Calls.MISSED_TYPE : Integer.parseInt(type);
		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, field(f, 1));
		values.put(CallLog.Calls.TYPE, callType);
		values.put(CallLog.Calls.DATE, now - (long) (Double.parseDouble(field(f, 3)) * HOUR));
		values.put(CallLog.Calls.DURATION, Long.parseLong(field(f, 4)));
		values.put(CallLog.Calls.CACHED_NAME, orNull(field(f, 5)));
		values.put(CallLog.Calls.PHONE_ACCOUNT_ID, orNull(field(f, 6)));
		values.put(CallLog.Calls.NEW, callType == CallLog.Calls.MISSED_TYPE ? 1 : 0);
		values.put(CallLog.Calls.IS_READ, callType == CallLog.Calls.MISSED_TYPE ? 0 : 1);
		context.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
	}

	private static ContentProviderOperation.Builder data(String mimeType) {
		return ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, mimeType);
	}

	private static String field(String[] f, int i) {
		return i < f.length ? f[i].trim() : "";
	}

	private static String orNull(String s) {
		return s.length() > 0 ? s : null;
	}

	private static String[] list(String s) {
		return s.length() > 0 ? s.split(";") : new String[0];
	}

	/** The entry without its leading type word ("work:..."). */
	private static String value(String entry) {
		int colon = entry.indexOf(':');
		return colon > 0 && typeWord(entry.substring(0, colon)) ? entry.substring(colon + 1).trim() : entry.trim();
	}

	/** The TYPE for the entry's type word (home, mobile, work, other), or the default without one. */
	private static int type(String entry, int defaultType, int home, int mobile, int work, int other) {
		int colon = entry.indexOf(':');
		String word = colon > 0 ? entry.substring(0, colon).trim() : "";
		switch (word) {
		case "home":
			return home;
		case "mobile":
			return mobile;
		case "work":
			return work;
		case "other":
			return other;
		default:
			return defaultType;
		}
	}

	private static boolean typeWord(String word) {
		word = word.trim();
		return word.equals("home") || word.equals("mobile") || word.equals("work") || word.equals("other");
	}

	/** A size x size PNG of one colour (0xRRGGBB). */
	static byte[] solidPng(int rgb, int size) throws IOException {
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
		for (int y = 0; y < size; y++) {
			deflater.write(0);
			for (int x = 0; x < size; x++) {
				deflater.write((rgb >> 16) & 0xFF);
				deflater.write((rgb >> 8) & 0xFF);
				deflater.write(rgb & 0xFF);
			}
		}
		deflater.close();

		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(header);
		h.writeInt(size);
		h.writeInt(size);
		h.write(new byte[] { 8, 2, 0, 0, 0 });

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", pixels.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] body) throws IOException {
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(body);
		out.writeInt(body.length);
		out.write(name);
		out.write(body);
		out.writeInt((int) crc.getValue());
	}
}
