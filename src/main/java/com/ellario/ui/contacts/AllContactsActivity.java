/*
 * Shows the device's phone-book contacts in a list split into first-letter sections, with a strip
 * of letters for jumping and a live name filter. On create, the shared contact list from
 * ApplicationData is shown at once. If it is empty, a background task first fills it from the
 * contacts provider under a progress dialog and then shows it. showContacts builds the parallel
 * index lists cellPositions, sectionIndexes and alphabets, which the inner adapter reads to tell
 * header rows from contact rows. Typing switches the adapter to searchList, and the isSearchList
 * flag makes it ignore those indexes; tapping a contact opens it in the system contacts viewer.
 */
package com.ellario.ui.contacts;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ellario.custom.AppDebugLog;
import com.ellario.customview.ContactImageView;
import com.ellario.customview.CustomActivity;
import com.ellario.data.AppConstant;
import com.ellario.data.ApplicationData;
import com.ellario.data.PhoneBookContact;
import com.ellario.interfaces.ActivityInterface;
import com.google.android.gms.ads.AdView;
import com.nortevia.contactmanager.lite.ContactManager;
import com.nortevia.contactmanager.lite.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * Acts as its own listener for list item clicks, touches on the list, and clicks on the cancel
 * button and the letter views, routing those clicks by view id in onClick.
 */
public class AllContactsActivity extends CustomActivity implements AdapterView.OnItemClickListener, ActivityInterface, View.OnClickListener, View.OnTouchListener {

	private Context context;
	private ApplicationData appData;
	private LayoutInflater inflater;
	private Toolbar toolbar;
	private ImageView btnCancelSearch;
	/**
	 * isDetailCase is set once a contact screen is started so onResume can play the return
	 * animation; isSearchList decides which list the adapter and the click handler use.
	 */
	private boolean isDetailCase, isSearchList;
	/**
	 * contacts is the list object held by ApplicationData, so the background read adds into that
	 * shared list; searchList holds the filter matches and is rebuilt on every text change.
	 */
	private ArrayList<PhoneBookContact> contacts, searchList;
	private ListView listView;
	private PhoneBookAdapter adapter;
	/**
	 * cellPositions has one entry per list row: a header row stores an index into alphabets and a
	 * contact row stores an index into contacts. sectionIndexes holds the row positions that are
	 * headers, in the same order as alphabets.
	 */
	private ArrayList<Integer> cellPositions, sectionIndexes;
	private ArrayList<String> alphabets;
	private ProgressDialog mProgressDialog;
	private EditText searchText;
	private LinearLayout alphabetContainer;
	private TextInputLayout searchInputLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_all_contacts);

		toolbar = (Toolbar) findViewById(R.id.toolbar);

		listView = (ListView) findViewById(R.id.listView);
		alphabetContainer = (LinearLayout) findViewById(R.id.alphabets);
		btnCancelSearch = (ImageView) findViewById(R.id.btnCancel);
		searchText = (EditText) findViewById(R.id.searchText);
		searchInputLayout = (TextInputLayout) findViewById(R.id.searchContainer);

		initialize();
	}

	private void initialize() {

		setToolbar();

		// Later string lookups, the inflater and the content resolver all go through this
		// application context.
		context = ContactManager.getAppContext();
		inflater = LayoutInflater.from(context);

		appData = ApplicationData.getSharedInstance();
		appData.setActivityOrientation(this);

		isDetailCase = false;
		isSearchList = false;

		alphabetContainer.setVisibility(View.GONE);

		contacts = appData.getPhoneBookContacts();
		searchList = new ArrayList<PhoneBookContact>();

		cellPositions = new ArrayList<Integer>();
		sectionIndexes = new ArrayList<Integer>();
		alphabets = new ArrayList<String>();

		searchInputLayout.setHint(String.format(context.getString(R.string.hint_search), contacts.size()));

		// A non-empty shared list means contacts were already read, so the provider query is
		// skipped; an empty list starts the background read, which calls showContacts when it
		// finishes.
		if (contacts.size() > 0) {

			showContacts();
		} else {

			readPhoneBookContacts();
		}

		// The text watcher returns early while the adapter does not yet exist, so typing during
		// the background read has no effect.
		setListeners();
		loadAds();
	}

	private void loadAds() {

		super.loadBannerAd((AdView) findViewById(R.id.adView));
	}

	private void setToolbar() {

		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getString(R.string.title_all_contacts));

		toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));

		Drawable btnNavigation = ContextCompat.getDrawable(this, R.drawable.icon_back);
		btnNavigation.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_nav_icon_color), PorterDuff.Mode.SRC_ATOP);
		toolbar.setNavigationIcon(btnNavigation);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				closeScreen();
			}
		});
	}

	private void closeScreen() {

		finish();
		overridePendingTransition(R.anim.anim_left_in, R.anim.anim_right_out);
	}

	private void setListeners() {

		btnCancelSearch.setOnClickListener(this);
		listView.setOnTouchListener(this);

		listView.setOnItemClickListener(this);

		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// The adapter is created only in showContacts, so edits made before then are
				// ignored.
				if (contacts == null || adapter == null || searchList == null) {
					return;
				}

				// The result list is rebuilt from scratch on each change. An empty string matches
				// every contact, so searchList then holds all of them, but isSearchList is false
				// and the full sectioned list is shown instead.
				searchList.clear();

				String searchString = searchText.getText().toString();

				if (searchString.length() > 0) {
					btnCancelSearch.setVisibility(View.VISIBLE);
				} else {
					btnCancelSearch.setVisibility(View.GONE);
				}

				PhoneBookContact tmpContact;

				for (int i = 0; i < contacts.size(); i++) {

					tmpContact = contacts.get(i);

					checkContactForSearchResult(searchString, tmpContact);
				}

				// The letter strip is hidden while filtering because the header row positions
				// describe only the full list.
				if (searchString.length() > 0) {
					isSearchList = true;
					alphabetContainer.setVisibility(View.GONE);
				} else {
					isSearchList = false;
					alphabetContainer.setVisibility(View.VISIBLE);
				}

				setContactCount();

				if (adapter != null) {
					adapter.updateContacts(isSearchList ? searchList : contacts);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	/**
	 * Matches when the typed text appears anywhere in the name, ignoring case; Pattern.quote makes
	 * characters such as '.' or '(' match literally. For example, 'an' matches both 'Dan Brown'
	 * and 'ANNA'. The contains check keeps a contact from being added twice.
	 */
	private void checkContactForSearchResult(String searchString, PhoneBookContact contact) {

		boolean isMatchFound = false;
		String contactName = contact.getName().toString();

		Pattern p = Pattern.compile(Pattern.quote(searchString), Pattern.CASE_INSENSITIVE);
		isMatchFound = p.matcher(contactName).find();

		if (isMatchFound && !searchList.contains(contact)) {
			searchList.add(contact);
		}
	}

	/**
	 * Puts the size of the visible list into the search hint and shows the letter strip only for a
	 * non-empty full list.
	 */
	private void setContactCount() {

		int count;

		if (isSearchList) {
			count = searchList.size();
		} else {
			count = contacts.size();
		}

		searchInputLayout.setHint(String.format(context.getString(R.string.hint_search), count));

		if (!isSearchList && alphabetContainer != null) {

			alphabetContainer.setVisibility(View.VISIBLE);

			if (contacts.size() <= 0) {

				alphabetContainer.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Order matters here: the index lists must be built before setList notifies the adapter,
	 * because getCount and getItemViewType read them.
	 */
	private void showContacts() {

		generateContactMap();

		setContactCount();

		setList();
	}

	/**
	 * The adapter is created once and reused; later calls only swap its list and notify the view.
	 */
	private void setList() {

		if (adapter == null) {

			adapter = new PhoneBookAdapter(this);
			listView.setAdapter(adapter);
		}

		adapter.updateContacts(contacts);
	}

	/**
	 * Walks contacts in order and adds a header row the first time each upper-cased first letter
	 * appears, then a row for each contact. Names that start with a non-letter share the '#'
	 * section, and contacts with an empty name get no row. For example, names Ann, Bob, Ben and
	 * 7even give alphabets [A, B, #], cellPositions [0, 0, 1, 1, 2, 2, 3] and sectionIndexes [0,
	 * 2, 5].
	 */
	private void generateContactMap() {

		alphabets.clear();
		cellPositions.clear();
		sectionIndexes.clear();

		for (int i = 0; i < contacts.size(); i++) {

			PhoneBookContact record = contacts.get(i);

			if (record.getName().length() > 0) {

				String startLetter = record.getName().substring(0, 1).toUpperCase();

				if (!Character.isLetter(startLetter.charAt(0))) {
					startLetter = "#";
				}

				if (alphabets.indexOf(startLetter) == -1) {

					// A section header cell points into the alphabet list
					sectionIndexes.add(cellPositions.size());
					cellPositions.add(alphabets.size());
					alphabets.add(startLetter);
				}

				cellPositions.add(i);
			}
		}

		// The letter strip is rebuilt from alphabets. Each letter view's tag holds the row
		// position of its header, which alphabetClicked passes to setSelection.
		alphabetContainer.removeAllViews();

		TextView txtAlphabet;

		for (String alphabet : alphabets) {

			// alphabets and sectionIndexes grow together, so the header row of the n-th letter is
			// the n-th entry of sectionIndexes.
			int sectionIndex = sectionIndexes.get(alphabets.indexOf(alphabet));

			txtAlphabet = (TextView) inflater.inflate(R.layout.view_alphabet, alphabetContainer, false);
			txtAlphabet.setText(alphabet);
			txtAlphabet.setTag(R.id.txtAplhabet, sectionIndex);
			txtAlphabet.setOnClickListener(this);

			alphabetContainer.addView(txtAlphabet);
		}
	}

	private void alphabetClicked(View v) {

		TextView txtV = (TextView) v;
		// The tag holds the Integer header row position set in generateContactMap.
		int sectionIndex = Integer.parseInt(txtV.getTag(R.id.txtAplhabet).toString());

		listView.setSelection(sectionIndex);
	}

	private void clearSearchResult() {

		// Clearing the text fires the text watcher, which restores the hint, the letter strip and
		// the full list.
		searchText.setText("");
		searchList.clear();

		isSearchList = false;

		if (adapter != null) {

			adapter.updateContacts(contacts);
		}
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();

		switch (id) {
		case R.id.txtAplhabet:
			alphabetClicked(v);
			break;

		case R.id.btnCancel:
			clearSearchResult();
			break;
		}
	}

	/**
	 * Falls back to the search field when nothing has focus, so a window token is still available
	 * for hiding the keyboard.
	 */
	private void hideSoftKeyBoard() {

		View view = getCurrentFocus();

		if (view == null) {
			view = searchText;
		}

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Hides the keyboard at the start of each touch on the list; returning false lets the list
	 * still handle scrolling and item clicks.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
			hideSoftKeyBoard();
			break;
		}

		return false;
	}

	/**
	 * In search mode the row position indexes searchList directly; in the full list it is mapped
	 * through cellPositions to an index into contacts. Header rows report isEnabled as false, so
	 * clicks normally reach this method only for contact rows.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		try {

			PhoneBookContact clickedContact = null;

			if (isSearchList) {
				clickedContact = searchList.get(position);
			} else {
				clickedContact = adapter.getContacts().get(cellPositions.get(position));
			}

			if (clickedContact != null) {

				String rowId = clickedContact.getRowId();
				AppDebugLog.println("contactId in onItemClick : " + rowId);

				// A contact without a row id is not opened. The id is appended to the provider's
				// contacts URI, and ACTION_VIEW hands that URI to whichever app views contacts.
				if (rowId != null && rowId.length() > 0) {

					Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(clickedContact.getRowId()));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);

					overridePendingTransition(R.anim.anim_right_in, R.anim.anim_left_out);

					isDetailCase = true;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			AppDebugLog.println("Exception In onItemClick : " + e.getLocalizedMessage());
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Plays the reverse animation only when returning from a contact that onItemClick opened.
		if (isDetailCase) {
			isDetailCase = false;
			overridePendingTransition(R.anim.anim_left_in, R.anim.anim_right_out);
		}
	}

	@Override
	public void setProgressBar(final String msg, int maxCount, int progressCount) {

		// Nothing is updated until showProgressDialog has created the dialog.
		if (mProgressDialog != null) {

			// An empty message keeps the previous one. The read calls this from its worker
			// thread, so the message view is changed on the UI thread.
			if (msg.length() > 0) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						mProgressDialog.setMessage(msg);
					}
				});
			}

			mProgressDialog.setMax(maxCount);
			mProgressDialog.setProgress(progressCount);
		}
	}

	/**
	 * The dialog is created once and reused. The message passed in becomes its title, while the
	 * name of each contact read arrives later as its message through setProgressBar. The dialog is
	 * not shown while the activity is finishing.
	 */
	private void showProgressDialog(String msg) {

		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setCancelable(false);
			mProgressDialog.setTitle(msg);
		}

		if (!isFinishing()) {
			mProgressDialog.show();
		}
	}

	private void cancelProgressDialog() {

		if (!isFinishing() && mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.cancel();
		}
	}

	/**
	 * From API level 11 the task runs on the thread-pool executor instead of the default serial
	 * executor.
	 */
	private void readPhoneBookContacts() {

		ReadPhoneBookContactsTask readPhoneBookContactsTask = new ReadPhoneBookContactsTask();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			readPhoneBookContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			readPhoneBookContactsTask.execute();
		}
	}

	/**
	 * Returns the trimmed display name from the contact's structured-name data rows, or an empty
	 * string when there is no such row or the query fails. If several rows match, the last one
	 * read wins.
	 */
	private String getContactDisplayName(String id) {

		ContentResolver cr = context.getContentResolver();

		String displayName = "";
		Cursor name_Cursor = null;
		String[] nameProjections = new String[] { ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME };
		String whereName = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = " + id;
		String[] whereNameParams = new String[] { ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE };

		try {

			name_Cursor = cr.query(ContactsContract.Data.CONTENT_URI, nameProjections, whereName, whereNameParams, null);

			while (name_Cursor != null && name_Cursor.moveToNext()) {

				displayName = name_Cursor.getString(name_Cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));

				if (displayName == null) {
					displayName = "";
				}

				displayName = displayName.trim();
			}

		} catch (Exception e) {
			e.printStackTrace();
			AppDebugLog.println("Exception in setContactName : " + e.getLocalizedMessage());
		} finally {

			if (name_Cursor != null) {
				name_Cursor.close();
			}
		}

		return displayName;
	}

	/**
	 * Reads the provider off the UI thread. onPreExecute shows the dialog, doInBackground fills
	 * the shared contacts list, and onPostExecute, back on the UI thread, closes the dialog and
	 * builds the sectioned list.
	 */
	private class ReadPhoneBookContactsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {

			showProgressDialog(context.getString(R.string.msg_reading_contacts));
		}

		@Override
		protected Void doInBackground(Void... params) {

			ContentResolver cr = context.getContentResolver();
			Cursor cursor = null;
			int totalContacts, readContactIndex;

			try {

				String[] projections = new String[] { ContactsContract.Contacts._ID };
				// Only ids are read here, ordered by display name; each name is fetched by a
				// separate query in getContactDisplayName.
				cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, projections, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");

				readContactIndex = 0;
				// A null cursor throws here; the exception is caught below and the list stays as
				// it was.
				totalContacts = cursor.getCount();

				AppDebugLog.println("totalContacts in ReadPhoneBookContactsTask  : " + totalContacts);

				if (cursor.getCount() > 0) {

					String id, name;
					PhoneBookContact contact;

					while (cursor != null && cursor.moveToNext()) {

						// The counter goes up for every row, skipped ones included, so progress
						// reaches totalContacts on the last row.
						readContactIndex += 1;
						id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));

						if (id.length() > 0) {

							contact = new PhoneBookContact();
							contact.setRowId(id);

							name = getContactDisplayName(id);
							contact.setName(name);
							// Each contact gets a circle colour from ApplicationData, which is
							// used when no photo is cached.
							contact.setContactImgCircleColor(appData.getContactImgCircleColor());

							// An empty name leaves the dialog's previous message in place, because
							// setProgressBar skips empty messages.
							setProgressBar(name, totalContacts, readContactIndex);

							AppDebugLog.println("PhoneBookContact in ReadPhoneBookContactsTask  : " + id + " : " + name);

							contacts.add(contact);
						}
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				AppDebugLog.println("Exception In readPhoneBookContacts : " + e.getLocalizedMessage());
			} finally {

				if (cursor != null) {
					cursor.close();
				}
			}

			// Sorting runs even after a failed read, so the list is in PhoneBookContact's natural
			// order before the sections are built.
			Collections.sort(contacts);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			AppDebugLog.println("contacts In onPostExecute of readPhoneBookContacts : " + contacts.size());

			cancelProgressDialog();
			showContacts();
		}
	}

	/**
	 * Adapter over either the full sectioned list or searchList, as chosen by the outer
	 * isSearchList. In full mode, row positions are mapped through the outer cellPositions,
	 * sectionIndexes and alphabets.
	 */
	private class PhoneBookAdapter extends BaseAdapter implements SectionIndexer {

		public final int CELL_TYPE_SECTION = 0;
		public final int CELL_TYPE_GENERAL = 1;
		private HashMap<String, Integer> alphaIndexer;
		private String[] sections;

		public PhoneBookAdapter(Context context) {
			alphaIndexer = new HashMap<String, Integer>();
		}

		private ArrayList<PhoneBookContact> contacts;

		public ArrayList<PhoneBookContact> getContacts() {
			return contacts;
		}

		public void updateContacts(ArrayList<PhoneBookContact> contacts) {

			this.contacts = contacts;

			notifyDataSetChanged();
		}

		@Override
		public int getCount() {

			// Full mode counts header rows as well as contact rows.
			return isSearchList ? contacts.size() : cellPositions.size();
		}

		@Override
		public Object getItem(int position) {

			// Header rows yield their letter; other rows yield the contact whose index is stored
			// in cellPositions.
			return sectionIndexes.indexOf(position) != -1 ? alphabets.get(cellPositions.get(position)) : contacts.get(cellPositions.get(position));
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private View getSectionCell(int position, View convertView, ViewGroup parent) {

			cellHolder holder = null;

			if (convertView == null) {

				convertView = inflater.inflate(R.layout.section_contacts_list, parent, false);

				holder = new cellHolder();

				holder.name = (TextView) convertView.findViewById(R.id.txtTitle);

				convertView.setTag(holder);

			} else {
				holder = (cellHolder) convertView.getTag();
			}

			holder.name.setText(alphabets.get(cellPositions.get(position)));

			return convertView;
		}

		private View getGeneralCell(int position, View convertView, ViewGroup parent) {

			cellHolder holder = null;

			if (convertView == null) {

				convertView = inflater.inflate(R.layout.cell_contacts_list, parent, false);

				holder = new cellHolder();

				holder.name = (TextView) convertView.findViewById(R.id.txtName);
				holder.contactImage = (ImageView) convertView.findViewById(R.id.contactImage);
				holder.contactCircle = (ContactImageView) convertView.findViewById(R.id.contactImageCircle);

				convertView.setTag(holder);

			} else {
				holder = (cellHolder) convertView.getTag();
			}

			// In search mode the position indexes the list directly; otherwise it goes through
			// cellPositions.
			PhoneBookContact contact = null;

			if (isSearchList) {
				contact = contacts.get(position);

			} else {

				int index = -1;

				if (cellPositions.size() > position) {
					index = cellPositions.get(position);
				}

				if (contacts.size() > index) {
					contact = contacts.get(index);
				}
			}

			if (contact != null) {

				String id = contact.getRowId();
				String contactName = contact.getName();

				holder.name.setText(contactName);
				// Both image views are hidden first because a recycled row may still show the
				// other one.
				holder.contactImage.setVisibility(View.GONE);
				holder.contactCircle.setVisibility(View.GONE);

				// A cached photo from ApplicationData is shown and stored on the contact. Without
				// a photo, the circle shows the first character of the name, or a fixed
				// placeholder letter when the name is empty.
				Bitmap bitmap = appData.getContactImage(id);

				if (bitmap == null) {

					holder.contactCircle.setVisibility(View.VISIBLE);

					contactName = contactName.length() > 0 ? contactName : AppConstant.CONTACT_CIRCLE_FIRST_LETTER_NO_NAME;
					String firstLetterStr = contactName.substring(0, 1);

					holder.contactCircle.setFirstLetter(firstLetterStr);
					holder.contactCircle.setCircleColor(contact.getContactImgCircleColor());
				} else {

					contact.setImage(bitmap);

					holder.contactImage.setVisibility(View.VISIBLE);
					holder.contactImage.setImageBitmap(bitmap);
				}
			}

			return convertView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			int type = getItemViewType(position);

			switch (type) {

			case CELL_TYPE_SECTION:
				convertView = getSectionCell(position, convertView, parent);
				break;

			case CELL_TYPE_GENERAL:
				convertView = getGeneralCell(position, convertView, parent);
				break;
			}

			return convertView;
		}

		private class cellHolder {

			TextView name;
			ImageView contactImage;
			ContactImageView contactCircle;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {

			// Every row is a contact row while searching; otherwise only positions listed in
			// sectionIndexes are headers.
			return isSearchList ? CELL_TYPE_GENERAL : sectionIndexes.indexOf(position) != -1 ? CELL_TYPE_SECTION : CELL_TYPE_GENERAL;
		}

		@Override
		public boolean isEnabled(int position) {

			// Disabling header rows keeps them from being clicked or selected.
			return getItemViewType(position) == CELL_TYPE_SECTION ? false : true;
		}

		@Override
		public int getPositionForSection(int section) {
			String letter = sections[section];
			return alphaIndexer.get(letter);
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		@Override
		public Object[] getSections() {
			return sections;
		}
	}
}
