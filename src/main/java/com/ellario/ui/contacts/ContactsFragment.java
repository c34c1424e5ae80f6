/*
 * Shows a list of contact clean-up options (all contacts, account choice, duplicate groups,
 * contacts missing a name, phone or email, and contacts unused for a period), with a count beside
 * each cell, and opens a detail activity when a row is tapped. The view is built once; initialize
 * registers the fragment for account changes and builds the adapter, which seeds one count slot
 * per option. When an account arrives, ReadContactsTask loads its contacts if it has none yet and
 * then starts DuplicateFindTask. Otherwise DuplicateFindTask starts directly. That task sorts the
 * contacts in the background, fills the per-option maps and lists, and writes counts into the
 * shared contactsCounts list, which setList redraws afterwards. A tap copies the matching map or
 * list into ApplicationData before starting the activity.
 */
package com.ellario.ui.contacts;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellario.custom.AppDebugLog;
import com.ellario.data.AppConstant;
import com.ellario.data.ApplicationData;
import com.ellario.data.Contact;
import com.ellario.data.ContactAccount;
import com.ellario.data.Field;
import com.ellario.data.Group;
import com.ellario.interfaces.AccountChangeListener;
import com.ellario.interfaces.ActivityInterface;
import com.ellario.ui.MainActivity;
import com.ellario.ui.contacts.duplicates.DuplicateContactsActivity;
import com.ellario.ui.contacts.duplicates.DuplicateEmailsActivity;
import com.ellario.ui.contacts.duplicates.DuplicatePhonesActivity;
import com.ellario.ui.contacts.duplicates.InsideDuplicacy;
import com.ellario.ui.contacts.duplicates.SimilarNamesActivity;
import com.nortevia.contactmanager.lite.ContactManager;
import com.nortevia.contactmanager.lite.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The fragment is its own list click listener and its own account-change listener. The two
 * ActivityInterface methods below do nothing here.
 */
public class ContactsFragment extends Fragment implements AdapterView.OnItemClickListener,
		AccountChangeListener, ActivityInterface {

	private MainActivity mainActivity;
	private ListView listView;
	private Context context;
	private ProgressDialog mProgressDialog;
	/**
	 * Holds one count per option, at the same index as its list row. The ListAdapter constructor
	 * fills it with -1, which the cell shows as blank. The adapter returns this same list from
	 * getContactsCounts, so the background task writes straight into what getView reads.
	 */
	private ArrayList<Integer> contactsCounts;
	private ListAdapter adapter;
	private ApplicationData appData;
	private ContactAccount contactAccount;
	/**
	 * Phone book total from ApplicationData. Both setAllContactsCount and DuplicateFindTask write
	 * it into the INDEX_ALL_CONTACTS slot.
	 */
	private int totalContacts;
	private View view = null;

	/**
	 * Reused by getDuplicateEmails and getDuplicatePhones. Element i holds the list of values of
	 * contact i, so its indices line up with the contact list passed in. Each of those methods
	 * clears it before refilling.
	 */
	private ArrayList fields;
	/**
	 * Contacts already placed in insideDuplicacyHashMap during the current
	 * getInsideDuplicatePhones run. Each contact is therefore recorded under at most one key.
	 */
	private ArrayList<Contact> tmpList;

	/**
	 * Maps an option index (the missing-field and unused options) to the contacts listed for it.
	 * DuplicateFindTask creates each list on first use. The getter methods clear and refill it,
	 * and onItemClick copies it into ApplicationData.
	 */
	private HashMap<Integer, ArrayList<Contact>> contactsMap;
	/**
	 * First-character buckets built by createContactsMap. With CASE_INSENSITIVE_ORDER, "anna" and
	 * "Anna" share the bucket "a". getDuplicateContacts and getSimilarNames compare contacts only
	 * within a bucket.
	 */
	private Map<String, ArrayList<Contact>> duplicateContactsMap;
	/**
	 * Maps a display name to the contacts whose names are equal ignoring case. Filled by
	 * getSimilarNames.
	 */
	private Map<String, ArrayList<Contact>> similarNamesHashMap;
	/**
	 * Maps an exact phone value to the contacts that share it. Filled by getDuplicatePhones.
	 */
	private Map<String, ArrayList<Contact>> duplicatePhonesHashMap;
	/**
	 * Maps an exact email value to the contacts that share it. Filled by getDuplicateEmails.
	 */
	private Map<String, ArrayList<Contact>> duplicateEmailsHashMap;
	/**
	 * Maps a key made of the label, the display name and the group count to the contacts that
	 * match on every compared field. Filled by getDuplicateContacts.
	 */
	private Map<String, ArrayList<Contact>> duplicateContactsHashMap;
	/**
	 * Maps a phone value to the contacts that hold a repeated or contained number inside their own
	 * phone group.
	 */
	private Map<String, ArrayList<Contact>> insideDuplicacyHashMap;

	/**
	 * Row positions in the contact_screen_options array. getItemViewType, onItemClick and
	 * DuplicateFindTask all switch on these values, so the order must match the array. Rows 0, 3,
	 * 9 and 13 are section headers, and row 2 is the account selector.
	 */
	private final int INDEX_PHONE_BOOK = 0;
	private final int INDEX_ALL_CONTACTS = 1;
	private final int INDEX_ACCOUNT = 2;
	private final int INDEX_DUPLICATES = 3;
	private final int INDEX_DUPLICATE_CONTACTS = 4;
	private final int INDEX_DUPLICATE_PHONES = 5;
	private final int INDEX_DUPLICATE_EMAILS = 6;
	private final int INDEX_SIMILAR_NAMES = 7;
	private final int INDEX_INSIDE_DUPLICITY = 8;
	private final int INDEX_UNNECESSARY_CONTACTS = 9;
	private final int INDEX_NO_NAME = 10;
	private final int INDEX_NO_PHONE = 11;
	private final int INDEX_NO_EMAIL = 12;
	private final int INDEX_UNUSED_CONTACTS = 13;
	private final int INDEX_NOT_USED_LAST_3_MONTHS = 14;
	private final int INDEX_NOT_USED_LAST_6_MONTHS = 15;
	private final int INDEX_NOT_USED_LAST_12_MONTHS = 16;
	private final int INDEX_USED_NEVER = 17;

	public void tabChanged() {
	}

	public void tabUnSelected() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The view is inflated and initialize runs only on the first call. Later calls return the
		// cached view, so the adapter and the counts survive view recreation.
		if (view == null) {
			view = inflater
					.inflate(R.layout.fragment_contacts, container, false);
			listView = (ListView) view.findViewById(R.id.listView);
			initialize();
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		AppDebugLog.println("In onResume of ContactsFragment : "
				+ appData.isAnyContactDeleted);
		// appData is set in initialize, which onCreateView runs before the first onResume. The
		// flag is reset before the refresh, so a single deletion triggers only one recount.
		if (appData.isAnyContactDeleted) {
			appData.isAnyContactDeleted = false;
			setAllContactsCount();
			findDuplicates();
		}
	}

	private void initialize() {
		context = ContactManager.getAppContext();
		appData = ApplicationData.getSharedInstance();
		mainActivity = ((MainActivity) getActivity());
		// After this call, accountChanged is invoked with the selected account.
		appData.setAccountChangeListener(ContactsFragment.this);
		contactsCounts = new ArrayList<Integer>();
		fields = new ArrayList();
		tmpList = new ArrayList<Contact>();
		duplicateContactsMap = new TreeMap<String, ArrayList<Contact>>(
				String.CASE_INSENSITIVE_ORDER);
		similarNamesHashMap = new HashMap<String, ArrayList<Contact>>();
		duplicatePhonesHashMap = new HashMap<String, ArrayList<Contact>>();
		duplicateEmailsHashMap = new HashMap<String, ArrayList<Contact>>();
		duplicateContactsHashMap = new HashMap<String, ArrayList<Contact>>();
		insideDuplicacyHashMap = new HashMap<String, ArrayList<Contact>>();
		contactsMap = new HashMap<Integer, ArrayList<Contact>>();
		// setList must come first. The adapter constructor seeds contactsCounts with one -1 per
		// option, and setAllContactsCount sets INDEX_ALL_CONTACTS, which throws
		// IndexOutOfBoundsException on an empty list.
		setList();
		setAllContactsCount();
	}

	/**
	 * No notify happens here. The new count appears when the list next draws or when setList runs.
	 */
	private void setAllContactsCount() {
		totalContacts = appData.getPhoneBookContactsCount();
		contactsCounts.set(INDEX_ALL_CONTACTS, totalContacts);
		AppDebugLog
				.println("totalContacts in setAllContactsCount : " + totalContacts);
	}

	/**
	 * The first call creates the adapter, which also seeds contactsCounts. Later calls only ask
	 * the list to redraw.
	 */
	private void setList() {
		if (adapter == null) {
			adapter = new ListAdapter();
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
			listView.setEmptyView(view.findViewById(R.id.noRecords));
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void accountChanged(ContactAccount contactAccount) {
		AppDebugLog.println("contactAccount In accountChanged : "
				+ contactAccount);
		// A null account is ignored. setList runs first so that getCount switches from 3 rows to
		// every option now that contactAccount is set. An account with no loaded contacts is read
		// first, and ReadContactsTask then chains to DuplicateFindTask.
		if (contactAccount != null) {
			this.contactAccount = contactAccount;
			setList();
			if (this.contactAccount.getContacts().size() > 0) {
				findDuplicates();
			} else {
				readContacts();
			}
		}
	}

	private void readContacts() {
		ReadContactsTask readContactsTask = new ReadContactsTask();
		// From Honeycomb on, plain execute runs tasks one at a time. The thread pool lets this
		// task run alongside other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			readContactsTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		else
			readContactsTask.execute(new Void[0]);
	}

	/**
	 * Each call starts a fresh task that recomputes every count and every shared map.
	 */
	private void findDuplicates() {
		DuplicateFindTask duplicateFindTask = new DuplicateFindTask();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			duplicateFindTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		else
			duplicateFindTask.execute(new Void[0]);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// intent stays null for positions with no case: the section headers and the phone book
		// row. Those taps do nothing.
		Intent intent = null;
		switch (position) {
		case INDEX_ALL_CONTACTS:
			intent = new Intent(mainActivity, AllContactsActivity.class);
			break;
		case INDEX_ACCOUNT:
			intent = new Intent(mainActivity, ContactAccountsActivity.class);
			break;
		case INDEX_DUPLICATE_CONTACTS:
			// The duplicate map is handed over through ApplicationData rather than through the
			// Intent.
			appData.setSharedHashMap(duplicateContactsHashMap);
			intent = new Intent(mainActivity, DuplicateContactsActivity.class);
			break;
		case INDEX_DUPLICATE_PHONES:
			appData.setSharedHashMap(duplicatePhonesHashMap);
			intent = new Intent(mainActivity, DuplicatePhonesActivity.class);
			break;
		case INDEX_DUPLICATE_EMAILS:
			appData.setSharedHashMap(duplicateEmailsHashMap);
			intent = new Intent(mainActivity, DuplicateEmailsActivity.class);
			break;
		case INDEX_SIMILAR_NAMES:
			appData.setSharedHashMap(similarNamesHashMap);
			intent = new Intent(mainActivity, SimilarNamesActivity.class);
			break;
		case INDEX_INSIDE_DUPLICITY:
			appData.setSharedHashMap(insideDuplicacyHashMap);
			intent = new Intent(mainActivity, InsideDuplicacy.class);
			break;
		case INDEX_NO_NAME:
		case INDEX_NO_PHONE:
		case INDEX_NO_EMAIL:
			// The list for this position exists only after DuplicateFindTask has run; until then
			// the click does nothing. The shared list is cleared first so entries from an earlier
			// selection do not remain.
			if (!contactsMap.containsKey(position)) {
				break;
			}
			appData.getMissingFieldContacts().clear();
			appData.getMissingFieldContacts()
					.addAll(contactsMap.get(position));
			intent = new Intent(mainActivity, MissingFieldActivity.class);
			// Tells MissingFieldActivity which of the three missing-field options it is showing.
			intent.putExtra(AppConstant.KEY_POSITION, position);
			break;
		case INDEX_NOT_USED_LAST_3_MONTHS:
		case INDEX_NOT_USED_LAST_6_MONTHS:
		case INDEX_NOT_USED_LAST_12_MONTHS:
		case INDEX_USED_NEVER:
			// Same guard as for the missing-field options. The list exists only after
			// DuplicateFindTask has created it.
			if (!contactsMap.containsKey(position)) {
				break;
			}
			appData.getUnUsedContacts().clear();
			appData.getUnUsedContacts().addAll(contactsMap.get(position));
			intent = new Intent(mainActivity, UnUsedContactsActivity.class);
			intent.putExtra(AppConstant.KEY_POSITION, position);
			break;
		}
		if (intent != null) {
			mainActivity.startActivity(intent);
			mainActivity.overridePendingTransition(R.anim.anim_right_in,
					R.anim.anim_left_out);
		}
	}

	/**
	 * Runs on the background thread from the get* methods. It does nothing until
	 * showProgressDialog has created the dialog. For example, size 200 and currentIndex 50 show 50
	 * of 200.
	 */
	public void setProgressBar(String msg, int maxCount, int progressCount) {
		if (mProgressDialog != null) {
			mProgressDialog.setMax(maxCount);
			mProgressDialog.setProgress(progressCount);
		}
	}

	/**
	 * This is called from doInBackground, so creating and showing the dialog is posted to the UI
	 * thread. A single dialog is reused and only its message changes for each step. isAdded and
	 * isFinishing are checked again inside run because the fragment may detach between posting and
	 * running. The dialog is not cancelable, so the user cannot dismiss it mid-scan.
	 */
	private void showProgressDialog(final String msg) {
		if (isAdded()) {
			if (mainActivity == null) {
				mainActivity = ((MainActivity) getActivity());
			}
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mProgressDialog == null) {
						mProgressDialog = new ProgressDialog(mainActivity);
						mProgressDialog
								.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						mProgressDialog.setCancelable(false);
					}
					mProgressDialog.setMessage(msg);
					if (isAdded() && mainActivity != null
							&& !mainActivity.isFinishing()) {
						mProgressDialog.show();
					}
				}
			});
		}
	}

	/**
	 * Runs from onPostExecute on the UI thread. It closes the dialog only while the fragment is
	 * attached and the dialog is showing.
	 */
	private void cancelProgressDialog() {
		if (isAdded() && mainActivity != null && !mainActivity.isFinishing()) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.cancel();
			}
		}
	}

	/**
	 * Shows the reading message, then loads the selected account's contacts through
	 * ApplicationData, passing this fragment along. It assigns circle colors to the loaded list,
	 * then closes the dialog and starts DuplicateFindTask on the UI thread.
	 */
	private class ReadContactsTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			showProgressDialog(context
					.getString(R.string.msg_reading_contacts));
		}

		@Override
		protected Void doInBackground(Void... params) {
			Date startTime = new Date();
			appData.readContactsAccountWise(ContactsFragment.this,
					contactAccount);
			appData.setContactImgCircleColors(contactAccount.getContacts());
			Date endTime = new Date();
			// Logs the elapsed time in milliseconds and in whole seconds. For example, 2500 ms
			// logs as "2500 : 2".
			AppDebugLog.println("Time for ReadContactsTask : "
					+ (endTime.getTime() - startTime.getTime()) + " : "
					+ (endTime.getTime() - startTime.getTime()) / 1000);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			cancelProgressDialog();
			findDuplicates();
		}
	}

	private class DuplicateFindTask extends AsyncTask<Void, Void, Void> {

		/**
		 * No dialog is opened here. Each get* method opens its own dialog with its own message.
		 */
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			// With no account selected, every count is left as it was.
			if (contactAccount != null) {
				ArrayList<Contact> contacts = contactAccount.getContacts();
				// Sorts the account's own list in place. The resulting order decides the bucket
				// contents, which contact of a pair comes first, and the front entry of the email
				// and phone groups.
				Collections.sort(contacts);
				// count defaults to -1 for rows with no case (headers, phone book, account), so
				// their counts stay blank. The loop bound is the full option array.
				for (int i = 0; i < adapter.getListItems().size(); i++) {
					int count = -1;
					switch (i) {
					case INDEX_ALL_CONTACTS:
						count = totalContacts;
						break;
					case INDEX_DUPLICATE_CONTACTS:
						// The buckets are rebuilt from the same sorted list before each of the
						// five duplicate checks, so each check sees identical buckets.
						createContactsMap(contacts);
						count = getDuplicateContacts(contacts);
						break;
					case INDEX_DUPLICATE_PHONES:
						createContactsMap(contacts);
						count = getDuplicatePhones(contacts);
						break;
					case INDEX_DUPLICATE_EMAILS:
						createContactsMap(contacts);
						count = getDuplicateEmails(contacts);
						break;
					case INDEX_SIMILAR_NAMES:
						createContactsMap(contacts);
						count = getSimilarNames(contacts);
						break;
					case INDEX_INSIDE_DUPLICITY:
						createContactsMap(contacts);
						count = getInsideDuplicatePhones(contacts);
						break;
					case INDEX_NO_NAME:
						// The getter calls clear on contactsMap.get(...), so the list must exist
						// before it runs.
						if (!contactsMap.containsKey(INDEX_NO_NAME)) {
							contactsMap.put(INDEX_NO_NAME,
									new ArrayList<Contact>());
						}
						count = getMissingNameContacts(contacts);
						break;
					case INDEX_NO_PHONE:
						if (!contactsMap.containsKey(INDEX_NO_PHONE)) {
							contactsMap.put(INDEX_NO_PHONE,
									new ArrayList<Contact>());
						}
						count = getMissingPhoneContacts(contacts);
						break;
					case INDEX_NO_EMAIL:
						if (!contactsMap.containsKey(INDEX_NO_EMAIL)) {
							contactsMap.put(INDEX_NO_EMAIL,
									new ArrayList<Contact>());
						}
						count = getMissingEmailContacts(contacts);
						break;
					case INDEX_NOT_USED_LAST_3_MONTHS:
						if (!contactsMap.containsKey(INDEX_NOT_USED_LAST_3_MONTHS)) {
							contactsMap.put(INDEX_NOT_USED_LAST_3_MONTHS,
									new ArrayList<Contact>());
						}
						count = getUnUsedContacts(INDEX_NOT_USED_LAST_3_MONTHS,
								contacts);
						break;
					case INDEX_NOT_USED_LAST_6_MONTHS:
						if (!contactsMap.containsKey(INDEX_NOT_USED_LAST_6_MONTHS)) {
							contactsMap.put(INDEX_NOT_USED_LAST_6_MONTHS,
									new ArrayList<Contact>());
						}
						count = getUnUsedContacts(INDEX_NOT_USED_LAST_6_MONTHS,
								contacts);
						break;
					case INDEX_NOT_USED_LAST_12_MONTHS:
						if (!contactsMap
								.containsKey(INDEX_NOT_USED_LAST_12_MONTHS)) {
							contactsMap.put(INDEX_NOT_USED_LAST_12_MONTHS,
									new ArrayList<Contact>());
						}
						count = getUnUsedContacts(
								INDEX_NOT_USED_LAST_12_MONTHS, contacts);
						break;
					case INDEX_USED_NEVER:
						if (!contactsMap.containsKey(INDEX_USED_NEVER)) {
							contactsMap.put(INDEX_USED_NEVER,
									new ArrayList<Contact>());
						}
						count = getUnUsedContacts(INDEX_USED_NEVER, contacts);
						break;
					}
					// Written from the background thread. The value appears after onPostExecute
					// calls setList.
					adapter.getContactsCounts().set(i, count);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			// Closes the dialog left open by the last get* method. setList then redraws every row
			// with the new counts.
			cancelProgressDialog();
			setList();
		}
	}

	/**
	 * Equal ignoring case, and false if either side is null. For example, "Bob" and "BOB" match,
	 * but null and null do not. getDuplicateContacts therefore pairs only contacts whose name,
	 * nickname, organization and title are all non-null.
	 */
	public boolean compare(String s1, String s2) {
		return s1 != null && s2 != null && s1.equalsIgnoreCase(s2);
	}

	// Groups match when type, name and field count are equal and each field has a match in g2
	private boolean compareGroup(Group g1, Group g2) {
		// The result stays false if type, name or field count differ. With equal counts, each g1
		// field only needs some equal field in g2, so {A, A} matches {A, B}. Two groups with no
		// fields and the same type and name match.
		boolean isFieldMatch = false;
		if (compare(g1.getGroupType(), g2.getGroupType())) {
			if (compare(g1.getGroupName(), g2.getGroupName())) {
				if (g1.getFields().size() == g2.getFields().size()) {
					isFieldMatch = true;
					for (Field f1 : g1.getFields()) {
						isFieldMatch = false;
						for (Field f2 : g2.getFields()) {
							if (compareField(f1, f2)) {
								isFieldMatch = true;
								break;
							}
						}
						if (!isFieldMatch) {
							break;
						}
					}
				}
			}
		}
		return isFieldMatch;
	}

	/**
	 * The field type must be identical by ==. Label and value must be non-null and equal ignoring
	 * case.
	 */
	private boolean compareField(Field f1, Field f2) {
		return f1.getFieldType() == f2.getFieldType()
				&& compare(f1.getFieldLabel(), f2.getFieldLabel())
				&& compare(f1.getFieldValue(), f2.getFieldValue());
	}

	// Buckets contacts by the first character of their display name
	private void createContactsMap(ArrayList accountContacts) {
		// Cleared so that buckets from an earlier run or account do not remain.
		duplicateContactsMap.clear();
		for (int i = 0; i < accountContacts.size(); i++) {
			Contact selectedContact = (Contact) accountContacts.get(i);
			String displayName = selectedContact.getDisplayName();
			// The display name must be non-null here. An empty name is bucketed under "#" because
			// charAt(0) would fail on it.
			displayName = displayName.length() > 0 ? displayName : "#";
			String key = Character.toString(displayName.charAt(0));
			ArrayList<Contact> contacts;
			if (duplicateContactsMap.containsKey(key)) {
				contacts = duplicateContactsMap.get(key);
			} else {
				contacts = new ArrayList<Contact>();
				duplicateContactsMap.put(key, contacts);
			}
			// Keeps each contact (by equals) in a bucket once.
			if (!contacts.contains(selectedContact)) {
				contacts.add(selectedContact);
			}
		}
	}

	/**
	 * Compares every pair within each first-character bucket on name, nickname, organization,
	 * title and all groups. Pairs that match everywhere are merged under one key. For example,
	 * three identical contacts A, B and C named Ann with 2 groups form the pairs AB, AC and BC,
	 * all with the same key. The result is one group [A, B, C] and a count of 1, because the count
	 * rises only when a new key is created.
	 */
	private int getDuplicateContacts(ArrayList<Contact> accountContacts) {
		int duplicateContactCount = 0;
		Date startTime = new Date();
		showProgressDialog(context
				.getString(R.string.msg_finding_duplicate_contacts));
		String lblBase = context.getString(R.string.lbl_all_fields_match);
		duplicateContactsHashMap.clear();
		int size = accountContacts.size();
		int currentIndex = 0;
		AppDebugLog.println("size In getDuplicateContacts : "
				+ accountContacts.size() + " : " + duplicateContactsMap.size());
		// Reassigning key further down does not change the iteration, because each bucket list is
		// fetched at the start of its pass.
		for (String key : duplicateContactsMap.keySet()) {
			ArrayList<Contact> contacts = duplicateContactsMap.get(key);
			for (int i = 0; i < contacts.size(); i++) {
				Contact selectedContact = contacts.get(i);
				// Counts contacts across all buckets, so progress ends at size once every bucket
				// has been visited.
				currentIndex++;
				setProgressBar("", size, currentIndex);
				// Starting at i + 1 visits each unordered pair once and never pairs a contact with
				// itself.
				for (int j = i + 1; j < contacts.size(); j++) {
					Contact secondContact = contacts.get(j);
					if (compare(selectedContact.getDisplayName(),
							secondContact.getDisplayName())
							&& compare(selectedContact.getNickName(),
									secondContact.getNickName())
							&& compare(selectedContact.getOrganization(),
									secondContact.getOrganization())
							&& compare(selectedContact.getTitle(),
									secondContact.getTitle())) {

						ArrayList<Group> selectedContactGroupList = selectedContact
								.getGroupList();
						ArrayList<Group> secondContactGroupList = secondContact
								.getGroupList();

						// Needs equal group counts, and each group of the first contact needs some
						// matching group in the second. The match is not one-to-one, just as in
						// compareGroup.
						if (selectedContactGroupList.size() == secondContactGroupList
								.size()) {
							boolean isAllGroupFieldMatch = true;
							for (Group g1 : selectedContactGroupList) {
								isAllGroupFieldMatch = false;
								for (Group g2 : secondContactGroupList) {
									if (compareGroup(g1, g2)) {
										isAllGroupFieldMatch = true;
										break;
									}
								}
								if (!isAllGroupFieldMatch) {
									break;
								}
							}
							if (isAllGroupFieldMatch) {
								// The key is the label followed by the first contact's display
								// name and its group count. Contacts with the same name but a
								// different number of groups fall under different keys.
								key = lblBase
										+ selectedContact.getDisplayName()
										+ selectedContactGroupList.size();
								ArrayList<Contact> duplicateContacts;
								if (duplicateContactsHashMap.containsKey(key)) {
									duplicateContacts = duplicateContactsHashMap
											.get(key);
								} else {
									duplicateContacts = new ArrayList<Contact>();
									duplicateContactsHashMap.put(key,
											duplicateContacts);
									duplicateContactCount++;
								}
								if (!duplicateContacts.contains(selectedContact)) {
									duplicateContacts.add(selectedContact);
								}
								if (!duplicateContacts.contains(secondContact)) {
									duplicateContacts.add(secondContact);
								}
							}
						}
					}
				}
			}
		}
		Date endTime = new Date();
		AppDebugLog
				.println("Contacts count & Time for Duplicate Contacts : "
						+ duplicateContactCount
						+ " : "
						+ (endTime.getTime() - startTime.getTime())
						+ " : "
						+ ((endTime.getTime() - startTime.getTime()) / 1000));
		return duplicateContactCount;
	}

	/**
	 * Builds a list of email values for each contact, in the same order as accountContacts. For
	 * each contact i, each email is looked up in the later contacts using exact, case-sensitive
	 * string equality. On the first hit, both contacts go under that email as the key. For
	 * example, with A{x}, B{x} and C{x}: i=0 gives [A, B], i=1 adds C to make [A, B, C], and the
	 * count is 1.
	 */
	private int getDuplicateEmails(ArrayList<Contact> accountContacts) {
		int duplicateEmailCount = 0;
		Date startTime = new Date();
		showProgressDialog(context
				.getString(R.string.msg_finding_duplicate_emails));
		String key;
		duplicateEmailsHashMap.clear();
		int size = accountContacts.size();
		int currentIndex;
		fields.clear();
		for (Contact contact : accountContacts) {
			ArrayList values = new ArrayList<String>();
			fields.add(values);
			Group group = appData.getGroupByName(contact, AppConstant.CONTACT_GROUP_EMAIL);
			if (group != null) {
				for (Field field : group.getFields()) {
					String email = field.getFieldValue();
					values.add(email);
				}
			}
		}
		for (int i = 0; i < fields.size(); i++) {
			Contact sourceContact = accountContacts.get(i);
			currentIndex = i + 1;
			setProgressBar("", size, currentIndex);
			ArrayList values = (ArrayList) fields.get(i);
			for (int k = 0; k < values.size(); k++) {
				String selectedEmail = (String) values.get(k);
				Contact destinationContact = null;
				boolean isDuplicateFound = false;
				// Only the first later contact holding the value becomes the destination. The
				// others are added when their own earlier partner is processed as i.
				for (int j = i + 1; j < fields.size(); j++) {
					destinationContact = accountContacts.get(j);
					ArrayList emails = (ArrayList) fields.get(j);
					if (emails.contains(selectedEmail)) {
						isDuplicateFound = true;
						break;
					}
				}
				if (isDuplicateFound) {
					key = selectedEmail;
					ArrayList<Contact> duplicateContacts;
					if (duplicateEmailsHashMap.containsKey(key)) {
						duplicateContacts = duplicateEmailsHashMap.get(key);
					} else {
						duplicateContacts = new ArrayList<Contact>();
						duplicateEmailsHashMap.put(key, duplicateContacts);
						duplicateEmailCount++;
					}
					if (!duplicateContacts.contains(sourceContact)) {
						// The source goes to the front, so the earliest contact in sorted order
						// usually leads the group.
						duplicateContacts.add(0, sourceContact);
					}
					if (!duplicateContacts.contains(destinationContact)) {
						duplicateContacts.add(destinationContact);
					}
					// Only the first duplicated email of contact i is recorded. Its other emails
					// are not checked in this pass.
					break;
				}
			}
		}
		Date endTime = new Date();
		AppDebugLog.println("Contacts count & Time for Duplicate Emails : "
				+ duplicateEmailCount + " : "
				+ (endTime.getTime() - startTime.getTime()) + " : "
				+ ((endTime.getTime() - startTime.getTime()) / 1000));
		return duplicateEmailCount;
	}

	/**
	 * Same two-pass algorithm as getDuplicateEmails, applied to the phone group. Values must be
	 * equal as strings, so differently formatted versions of the same number are not grouped here.
	 */
	private int getDuplicatePhones(ArrayList<Contact> accountContacts) {
		int duplicatePhoneCount = 0;
		Date startTime = new Date();
		showProgressDialog(context
				.getString(R.string.msg_finding_duplicate_phones));
		String key;
		duplicatePhonesHashMap.clear();
		int size = accountContacts.size();
		int currentIndex;
		fields.clear();
		for (Contact contact : accountContacts) {
			ArrayList values = new ArrayList<String>();
			fields.add(values);
			Group group = appData.getGroupByName(contact, AppConstant.CONTACT_GROUP_PHONE);
			if (group != null) {
				for (Field field : group.getFields()) {
					String phone = field.getFieldValue();
					values.add(phone);
				}
			}
		}
		for (int i = 0; i < fields.size(); i++) {
			Contact sourceContact = accountContacts.get(i);
			currentIndex = i + 1;
			setProgressBar("", size, currentIndex);
			ArrayList values = (ArrayList) fields.get(i);
			for (int k = 0; k < values.size(); k++) {
				String selectedPhone = (String) values.get(k);
				Contact destinationContact = null;
				boolean isDuplicateFound = false;
				for (int j = i + 1; j < fields.size(); j++) {
					destinationContact = accountContacts.get(j);
					ArrayList phones = (ArrayList) fields.get(j);
					if (phones.contains(selectedPhone)) {
						isDuplicateFound = true;
						break;
					}
				}
				if (isDuplicateFound) {
					key = selectedPhone;
					ArrayList<Contact> duplicateContacts;
					if (duplicatePhonesHashMap.containsKey(key)) {
						duplicateContacts = duplicatePhonesHashMap.get(key);
					} else {
						duplicateContacts = new ArrayList<Contact>();
						duplicatePhonesHashMap.put(key, duplicateContacts);
						duplicatePhoneCount++;
					}
					if (!duplicateContacts.contains(sourceContact)) {
						duplicateContacts.add(0, sourceContact);
					}
					if (!duplicateContacts.contains(destinationContact)) {
						duplicateContacts.add(destinationContact);
					}
					break;
				}
			}
		}
		Date endTime = new Date();
		AppDebugLog.println("Contacts Count & Time for Duplicate Phones : "
				+ duplicatePhoneCount + " : "
				+ (endTime.getTime() - startTime.getTime()) + " : "
				+ ((endTime.getTime() - startTime.getTime()) / 1000));
		return duplicatePhoneCount;
	}

	/**
	 * Within each bucket, pairs display names that are equal ignoring case. Null and empty names
	 * are skipped even though they sit in the "#" bucket. The key is the spelling of the earlier
	 * contact in the pair, and the HashMap compares keys case-sensitively. For example, [ann, Ann,
	 * ANN] gives the keys "ann" (from pairs 0-1 and 0-2) and "Ann" (from pair 1-2), so the count
	 * is 2.
	 */
	private int getSimilarNames(ArrayList<Contact> accountContacts) {
		int similarNamesCount = 0;
		Date startTime = new Date();
		showProgressDialog(context.getString(R.string.msg_finding_similar_names));
		similarNamesHashMap.clear();
		int size = accountContacts.size();
		int currentIndex = 0;
		for (String key : duplicateContactsMap.keySet()) {
			ArrayList<Contact> contacts = duplicateContactsMap.get(key);
			for (int i = 0; i < contacts.size(); i++) {
				currentIndex++;
				setProgressBar("", size, currentIndex);
				Contact selectedContact = contacts.get(i);
				String displayName = selectedContact.getDisplayName();
				if (displayName != null && displayName.length() > 0) {
					for (int j = i + 1; j < contacts.size(); j++) {
						Contact secondContact = contacts.get(j);
						String secondDisplayName = secondContact
								.getDisplayName();
						if (secondDisplayName != null
								&& secondDisplayName.length() > 0
								&& displayName
										.equalsIgnoreCase(secondDisplayName)) {
							key = displayName;
							ArrayList<Contact> duplicateContacts;
							if (similarNamesHashMap.containsKey(key)) {
								duplicateContacts = similarNamesHashMap
										.get(key);
							} else {
								duplicateContacts = new ArrayList<Contact>();
								similarNamesHashMap.put(key, duplicateContacts);
								similarNamesCount++;
							}
							if (!duplicateContacts.contains(selectedContact)) {
								duplicateContacts.add(selectedContact);
							}
							if (!duplicateContacts.contains(secondContact)) {
								duplicateContacts.add(secondContact);
							}
						}
					}
				}
			}
		}

		Date endTime = new Date();
		AppDebugLog
				.println("Contacts Count & Time for Similar Names : "
						+ similarNamesCount + " : "
						+ (endTime.getTime() - startTime.getTime()) + " : "
						+ ((endTime.getTime() - startTime.getTime()) / 1000));
		return similarNamesCount;
	}

	/**
	 * Looks inside each contact's own phone group for two distinct fields whose values are equal
	 * or, after stripping, one contains the other. On the first such pair, the contact is filed
	 * under the first of the two values and added to tmpList, and both field loops stop. Each
	 * contact is therefore counted in at most one group, and the count rises once per new key.
	 */
	private int getInsideDuplicatePhones(ArrayList<Contact> accountContacts) {
		int insideDuplicityCount = 0;
		String key;
		int currentIndex;
		Date startTime = new Date();
		showProgressDialog(context
				.getString(R.string.msg_finding_inside_duplicity));
		insideDuplicacyHashMap.clear();
		int size = accountContacts.size();
		tmpList.clear();
		for (Contact contact : accountContacts) {
			// indexOf returns the first equal contact's position. Here it only feeds the progress
			// bar as a 1-based position.
			currentIndex = accountContacts.indexOf(contact) + 1;
			setProgressBar("", size, currentIndex);
			if (!tmpList.contains(contact)) {
				Group group = appData.getGroupByName(contact, AppConstant.CONTACT_GROUP_PHONE);
				if (group != null) {
					for (Field field1 : group.getFields()) {
						for (Field field2 : group.getFields()) {
							// The reference check skips comparing a field with itself. Two
							// separate fields holding the same number are still compared.
							if (field1 != field2) {
								String phone1 = field1.getFieldValue();
								String phone2 = field2.getFieldValue();
								boolean isInsideDuplicacy = false;
								boolean isDuplicacyFound = false;
								// Field values are expected to be non-null, because equals is
								// called on phone1.
								if (phone1.equals(phone2)) {
									isInsideDuplicacy = true;
								} else {
									isInsideDuplicacy = checkForDuplicacyWithoutSpecialCharacters(
											phone1, phone2);
								}
								if (isInsideDuplicacy) {
									key = phone1;
									ArrayList<Contact> duplicateContacts;
									if (insideDuplicacyHashMap
											.containsKey(key)) {
										duplicateContacts = insideDuplicacyHashMap
												.get(key);
									} else {
										insideDuplicityCount++;
										duplicateContacts = new ArrayList<Contact>();
										insideDuplicacyHashMap.put(key,
												duplicateContacts);
									}
									if (!duplicateContacts.contains(contact)) {
										duplicateContacts.add(contact);
									}
									isDuplicacyFound = true;
								}
								if (isDuplicacyFound) {
									if (!tmpList.contains(contact)) {
										tmpList.add(contact);
									}
									break;
								}
							}
						}
						// Leaves the outer loop once the inner loop has recorded this contact.
						if (tmpList.contains(contact)) {
							break;
						}
					}
				}
			}
		}

		Date endTime = new Date();
		AppDebugLog.println("Contacts Count & Time for Inside Duplicity : "
				+ insideDuplicityCount + " : "
				+ (endTime.getTime() - startTime.getTime()) + " :"
				+ ((endTime.getTime() - startTime.getTime()) / 1000));
		return insideDuplicityCount;
	}

	// Phones count as duplicates when, stripped of special characters, the longer one contains the shorter
	private boolean checkForDuplicacyWithoutSpecialCharacters(String s1, String s2) {
		// When the stripped lengths are equal, s1 counts as the smaller, so containment reduces to
		// equality. If the stripped values are 12345 and 2345, the longer contains the shorter and
		// the result is true. An empty stripped value is contained in every string.
		boolean isInsideDuplicacy = false;
		String smallerString;
		String biggerString;

		String phone1WithoutSpecialCharacters = appData
				.getPhoneWithoutSpecialChar(s1);
		String phone2WithoutSpecialCharacters = appData
				.getPhoneWithoutSpecialChar(s2);

		if (phone1WithoutSpecialCharacters.length() > phone2WithoutSpecialCharacters
				.length()) {
			smallerString = phone2WithoutSpecialCharacters;
			biggerString = phone1WithoutSpecialCharacters;
		} else {
			smallerString = phone1WithoutSpecialCharacters;
			biggerString = phone2WithoutSpecialCharacters;
		}

		if (biggerString.contains(smallerString)) {
			isInsideDuplicacy = true;
		}
		return isInsideDuplicacy;
	}

	/**
	 * Lists contacts with no phone group, or a phone group with no fields. The value only needs to
	 * be non-null, since length() is never negative, so a field holding an empty string still
	 * counts as having a phone. The list comes from contactsMap and is cleared before refilling.
	 */
	private int getMissingPhoneContacts(ArrayList<Contact> accountContacts) {
		int missingPhoneContacts = 0;
		Date startTime = new Date();
		showProgressDialog(context.getString(R.string.msg_finding_missing_phones));
		ArrayList<Contact> contacts = contactsMap.get(INDEX_NO_PHONE);
		contacts.clear();
		int size = accountContacts.size();
		int currentIndex;
		for (Contact contact : accountContacts) {
			currentIndex = accountContacts.indexOf(contact) + 1;
			setProgressBar("", size, currentIndex);
			boolean isAnyPhone = false;
			Group group = appData.getGroupByName(contact, AppConstant.CONTACT_GROUP_PHONE);
			if (group != null) {
				for (Field field : group.getFields()) {
					String phone = field.getFieldValue();
					if (phone.length() >= 0) {
						isAnyPhone = true;
						break;
					}
				}
			}
			// The count rises only when the contact is actually added, so the count equals the
			// list size.
			if (!contacts.contains(contact) && !isAnyPhone) {
				missingPhoneContacts++;
				contacts.add(contact);
			}
		}
		Date endTime = new Date();
		AppDebugLog.println("Contacts Count & Time for Missing Phone : "
				+ missingPhoneContacts + " : "
				+ (endTime.getTime() - startTime.getTime()) + " :"
				+ ((endTime.getTime() - startTime.getTime()) / 1000));
		return missingPhoneContacts;
	}

	/**
	 * Same rule as getMissingPhoneContacts, applied to the email group: a contact is listed only
	 * if it has no email group, or its email group has no fields.
	 */
	private int getMissingEmailContacts(ArrayList<Contact> accountContacts) {
		int missingEmailContactsCount = 0;
		Date startTime = new Date();
		showProgressDialog(context.getString(R.string.msg_finding_missing_emails));
		ArrayList<Contact> contacts = contactsMap.get(INDEX_NO_EMAIL);
		contacts.clear();
		int size = accountContacts.size();
		int currentIndex;
		for (Contact contact : accountContacts) {
			currentIndex = accountContacts.indexOf(contact) + 1;
			setProgressBar("", size, currentIndex);
			boolean isAnyEmail = false;
			Group group = appData.getGroupByName(contact, AppConstant.CONTACT_GROUP_EMAIL);
			if (group != null) {
				for (Field field : group.getFields()) {
					String email = field.getFieldValue();
					if (email.length() >= 0) {
						isAnyEmail = true;
						break;
					}
				}
			}
			if (!contacts.contains(contact) && !isAnyEmail) {
				missingEmailContactsCount++;
				contacts.add(contact);
			}
		}
		Date endTime = new Date();
		AppDebugLog.println("Contacts Count & Time for Missing Email : "
				+ missingEmailContactsCount + " : "
				+ (endTime.getTime() - startTime.getTime()) + " :"
				+ ((endTime.getTime() - startTime.getTime()) / 1000));
		return missingEmailContactsCount;
	}

	/**
	 * Lists contacts whose display name is null or empty. As with the other getters, the count
	 * equals the number added to the cleared list.
	 */
	private int getMissingNameContacts(ArrayList<Contact> accountContacts) {
		int missingNameContactsCount = 0;
		Date startTime = new Date();
		showProgressDialog(context.getString(R.string.msg_finding_missing_names));
		ArrayList<Contact> contacts = contactsMap.get(INDEX_NO_NAME);
		contacts.clear();
		int size = accountContacts.size();
		int currentIndex;
		for (Contact contact : accountContacts) {
			currentIndex = accountContacts.indexOf(contact) + 1;
			setProgressBar("", size, currentIndex);
			if ((contact.getDisplayName() == null || contact.getDisplayName()
					.length() <= 0) && !contacts.contains(contact)) {
				missingNameContactsCount++;
				contacts.add(contact);
			}
		}
		Date endTime = new Date();
		AppDebugLog.println("Contacts Count & Time for Missing Name : "
				+ missingNameContactsCount
				+ " : "
				+ (endTime.getTime() - startTime.getTime())
				+ " :"
				+ ((endTime.getTime() - startTime.getTime()) / 1000));
		return missingNameContactsCount;
	}

	/**
	 * For the 3, 6 and 12 month options, the cutoff is now minus that many months. A contact is
	 * counted unless it was last used after the cutoff. For example, with the 3-month option, a
	 * contact last used 2 months ago is skipped, while one used 4 months ago, or with an empty
	 * last-used string, is counted. The never-used option counts only contacts whose string is
	 * empty. getLastUsedDateTimeStr must not return null, because length() is called on it.
	 */
	private int getUnUsedContacts(int unUsedOptionIndex,
			ArrayList<Contact> accountContacts) {
		Date startTime = new Date();
		ArrayList<Contact> contacts = contactsMap.get(unUsedOptionIndex);
		contacts.clear();
		int unUsedContactCount = 0;
		for (int i = 0; i < accountContacts.size(); i++) {
			Contact contact = accountContacts.get(i);
			// A new Calendar is created for each contact, so the month offset is applied to the
			// current time only once per contact.
			Calendar calendar = Calendar.getInstance();
			String lastUsedDatStr = contact.getLastUsedDateTimeStr();
			switch (unUsedOptionIndex) {
			case INDEX_NOT_USED_LAST_3_MONTHS:
				calendar.add(Calendar.MONTH, -3);
				break;
			case INDEX_NOT_USED_LAST_6_MONTHS:
				calendar.add(Calendar.MONTH, -6);
				break;
			case INDEX_NOT_USED_LAST_12_MONTHS:
				calendar.add(Calendar.MONTH, -12);
				break;
			case INDEX_USED_NEVER:
				if (lastUsedDatStr.length() > 0)
					continue;
			}
			if (lastUsedDatStr.length() > 0) {
				Date lastUsedDate = appData.getDateFromdateString(
						AppConstant.dateFormat, lastUsedDatStr);
				// The cutoff is formatted and parsed with the same AppConstant.dateFormat as the
				// stored value, so both dates have the same precision when compared.
				Date targetDate = appData.getDateFromdateString(
						AppConstant.dateFormat,
						appData.getDateStringFromDate(AppConstant.dateFormat,
								calendar.getTime()));
				if (lastUsedDate.after(targetDate))
					continue;
			}
			// This increments whether or not the contact was already in the list. Only the add
			// itself is guarded against repeats.
			unUsedContactCount++;
			if (!contacts.contains(contact)) {
				contacts.add(contact);
			}
		}

		Date endTime = new Date();

		AppDebugLog.println("Contacts Count & Time for UnUsed Contacts : "
				+ unUsedContactCount + " : "
				+ (endTime.getTime() - startTime.getTime()) + " :"
				+ ((endTime.getTime() - startTime.getTime()) / 1000));

		return unUsedContactCount;
	}

	/**
	 * Shows one row per option in contact_screen_options using three view types: section header,
	 * account selector, and a cell with an icon, a label and a count. It is created once, from
	 * setList, so its constructor runs once per fragment.
	 */
	private class ListAdapter extends BaseAdapter {

		private int TYPE_SELECTION = 0;
		private int TYPE_SECTION = 1;
		private int TYPE_CELL = 2;

		private LayoutInflater inflater;
		private ArrayList<String> listItems;

		public ListAdapter() {
			inflater = LayoutInflater.from(context);
			listItems = new ArrayList<String>(Arrays.asList(getResources()
					.getStringArray(R.array.contact_screen_options)));
			// Adds one -1 per option to the fragment's contactsCounts. The slots must exist before
			// setAllContactsCount or DuplicateFindTask call set on them.
			for (String option : listItems) {
				contactsCounts.add(-1);
			}
		}

		public ArrayList<String> getListItems() {
			return listItems;
		}

		public ArrayList<Integer> getContactsCounts() {
			return contactsCounts;
		}

		@Override
		public int getCount() {
			// With no account, only the phone book header, All Contacts and the account selector
			// are shown. All rows appear after accountChanged sets the account and calls setList.
			return contactAccount == null ? 3 : listItems.size();
		}

		@Override
		public Object getItem(int position) {
			return listItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			int type = TYPE_CELL;
			// Header rows; these must agree with the INDEX constants and the option array.
			if (position == INDEX_PHONE_BOOK || position == INDEX_DUPLICATES || position==INDEX_UNNECESSARY_CONTACTS || position==INDEX_UNUSED_CONTACTS) {
				type = TYPE_SECTION;
			} else if (position == INDEX_ACCOUNT) {
				type = TYPE_SELECTION;
			}

			return type;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);
			if (type == TYPE_SELECTION) {
				SelectionHolder holder;
				if (convertView == null) {
					holder = new SelectionHolder();
					convertView = inflater.inflate(
							R.layout.view_select_account, parent, false);
					holder.imgIcon = (ImageView) convertView
							.findViewById(R.id.icon);
					holder.txtSection = (TextView) convertView
							.findViewById(R.id.txtSection);
					convertView.setTag(holder);
				} else {
					holder = (SelectionHolder) convertView.getTag();
				}
				// The icon is hidden first so that a recycled row never keeps an earlier account's
				// icon.
				holder.imgIcon.setVisibility(View.GONE);
				if (contactAccount != null) {
					if (contactAccount.getAccountIcon() != null) {
						holder.imgIcon.setVisibility(View.VISIBLE);
						holder.imgIcon.setImageDrawable(contactAccount
								.getAccountIcon());
					}
					// Shown as the display name followed by the account name in parentheses.
					holder.txtSection.setText(contactAccount
							.getAccountDisplayName() + " ("
							+ contactAccount.getAccountName() + ")");
				}
			} else if (type == TYPE_SECTION) {
				SectionHolder holder;
				if (convertView == null) {
					holder = new SectionHolder();
					convertView = inflater.inflate(
							R.layout.section_contacts_fragment, parent, false);
					holder.txtSection = (TextView) convertView
							.findViewById(R.id.txtSection);
					convertView.setTag(holder);
				} else {
					holder = (SectionHolder) convertView.getTag();
				}
				holder.txtSection.setText(listItems.get(position));
			} else {
				CellHolder holder;
				if (convertView == null) {
					holder = new CellHolder();
					convertView = inflater.inflate(
							R.layout.cell_contacts_fragment, parent, false);
					holder.imgIcon = (ImageView) convertView
							.findViewById(R.id.icon);
					holder.txtCount = (TextView) convertView
							.findViewById(R.id.txtCount);
					holder.txtLbl = (TextView) convertView
							.findViewById(R.id.txtLbl);
					convertView.setTag(holder);
				} else {
					holder = (CellHolder) convertView.getTag();
				}
				// The icon is found by name from the position. For example, position 5 looks up
				// contacts_options_5. If -1 comes back, no image is set.
				String imgName = "contacts_options_" + position;
				int imgId = appData.getResId(imgName, context, R.drawable.class);
				if (imgId != -1) {
					holder.imgIcon.setImageResource(imgId);
				}

				holder.txtLbl.setText(listItems.get(position));
				// A count below zero (for example, the -1 seed before the task has run) shows as
				// an empty string.
				if (contactsCounts.size() > position) {
					int contactCount = contactsCounts.get(position);
					if (contactCount >= 0) {
						holder.txtCount.setText(Integer.toString(contactCount));
					} else {
						holder.txtCount.setText("");
					}
				}
			}
			return convertView;
		}

		/**
		 * The holders store a row's child views via setTag so that findViewById runs once per
		 * inflated row. getViewTypeCount returning 3 keeps recycled rows matched to their holder
		 * type.
		 */
		private class CellHolder {
			ImageView imgIcon;
			TextView txtLbl;
			TextView txtCount;
		}

		private class SectionHolder {
			TextView txtSection;
		}

		private class SelectionHolder {
			ImageView imgIcon;
			TextView txtSection;
		}

	}

}
