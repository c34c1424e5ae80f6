/*
 * Host side of the stand-in phone: registers the stand-in contacts provider (authority
 * com.android.contacts) and call log provider (authority call_log) with Robolectric for the
 * current test application, and optionally fills them from a seed file (PhoneBookSeed).
 */
package standin.phone;

import android.provider.CallLog;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class PhoneStandIns {

	/** The seed file, relative to the project folder (the working folder of a Maven test run). */
	public static final File SEED_FILE = new File("stubs/phone/data/phonebook.txt");

	private PhoneStandIns() {
	}

	/** Registers both stand-in providers, empty. */
	public static void install() {
		Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(CallLogStandInProvider.class, CallLog.AUTHORITY);
	}

	/** Registers both stand-in providers and stores the seed's contacts and calls in them. */
	public static void install(InputStream seed) throws IOException {
		install();
		PhoneBookSeed.load(RuntimeEnvironment.getApplication(), seed);
	}

	/** Registers both stand-in providers filled from {@link #SEED_FILE}. */
	public static void installSeeded() throws IOException {
		InputStream seed = new FileInputStream(SEED_FILE);
		try {
			install(seed);
		} finally {
			seed.close();
		}
	}
}
