/*
 * Shows a single contact: a header with the name, an optional nickname, organization and title,
 * and either the full photo or an initials circle, followed by a list of the contact's groups and
 * their fields. The contact comes from ApplicationData's shared list, at the index passed in the
 * intent; if there is none, the activity finishes. setContactDetails fills the header, gives each
 * group an index from its name, then flattens the groups into two lists aligned by position.
 * listItems holds group-name strings and Field objects, and fieldTypes holds each field's group
 * name. The adapter reads both lists to pick one of two row types and to decorate account rows.
 */
package com.ellario.ui.contacts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellario.custom.AppDebugLog;
import com.ellario.customview.ContactImageView;
import com.ellario.customview.CustomActivity;
import com.ellario.data.AppConstant;
import com.ellario.data.ApplicationData;
import com.ellario.data.Contact;
import com.ellario.data.ContactAccount;
import com.ellario.data.Field;
import com.ellario.data.Group;
import com.google.android.gms.ads.AdView;
import com.nortevia.contactmanager.lite.R;

import java.util.ArrayList;
import java.util.Collections;

public class ContactDetailsActivity extends CustomActivity {

	private TextView contactName, title, nickName, organization;
	private ContactImageView contactCircle;
	private ImageView contactImage;
	private ListView listView;
	private PhoneBookDetailsAdapter adapter;

	private Contact contact;
	private ArrayList listItems;
	private ApplicationData appData;
	private ArrayList<String> fieldTypes;
	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_details);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		contactName = (TextView) findViewById(R.id.name);
		nickName = (TextView) findViewById(R.id.nickName);
		organization = (TextView) findViewById(R.id.organization);
		title = (TextView) findViewById(R.id.title);
		listView = (ListView) findViewById(R.id.listView);
		contactImage = (ImageView) findViewById(R.id.contactImage);
		contactCircle = (ContactImageView) findViewById(R.id.contactImageCircle);

		initialize();
	}

	private void initialize() {
		appData = ApplicationData.getSharedInstance();
		appData.setActivityOrientation(this);

		Intent intent = getIntent();
		// Without this extra, contact stays null and the activity finishes below.
		if (intent.hasExtra(AppConstant.KEY_POSITION)) {
			int position = intent.getIntExtra(AppConstant.KEY_POSITION, 0);
			contact = appData.getSharedArrayList().get(position);
		}

		AppDebugLog.println("contact In initialize of ContactDetailsActivity : " + contact);
		// finish() does not stop this method, so the else branch keeps the null contact from being
		// used.
		if (contact == null) {
			finish();
		} else {
			setToolbar();
			listItems = new ArrayList();
			fieldTypes = new ArrayList<String>();
			setContactDetails();
			loadAds();
		}
	}

	private void loadAds() {
		loadBannerAd((AdView) findViewById(R.id.adView));
	}

	private void setToolbar() {

		setSupportActionBar(toolbar);

		getSupportActionBar().setTitle(contact.getDisplayName());

		toolbar.setTitleTextColor(ContextCompat.getColor(ContactDetailsActivity.this, R.color.toolbar_title_txt_color));

		Drawable btnBack = ContextCompat.getDrawable(this, R.drawable.icon_back);
		btnBack.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_nav_icon_color), PorterDuff.Mode.SRC_ATOP);
		toolbar.setNavigationIcon(btnBack);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backClicked();
			}
		});
	}

	private void backClicked() {
		finish();
	}

	private void setContactDetails() {
		contactName.setText(contact.getDisplayName());

		// length() is called on the nickname, organization and title directly, so these getters
		// must not return null; each view is made visible only for a non-empty value.
		if (contact.getNickName().length() > 0) {
			nickName.setVisibility(View.VISIBLE);
			nickName.setText(contact.getNickName());
		}

		if (contact.getOrganization().length() > 0) {
			organization.setVisibility(View.VISIBLE);
			organization.setText(contact.getOrganization());
		}

		if (contact.getTitle().length() > 0) {
			title.setVisibility(View.VISIBLE);
			title.setText(contact.getTitle());
		}

		contactImage.setVisibility(View.GONE);
		contactCircle.setVisibility(View.GONE);

		// When no full image is cached on the contact, ApplicationData is asked to load it onto
		// the contact, and the contact is then read again.
		Bitmap bmp = contact.getContactFullImage();
		if (bmp == null) {
			appData.getContactFullSizePhoto(contact);
			bmp = contact.getContactFullImage();
		}

		if (bmp == null) {
			contactCircle.setVisibility(View.VISIBLE);

			String displayName = contact.getDisplayName();
			// An empty name is replaced by the placeholder constant so that substring(0, 1) cannot
			// throw.
			if (displayName.length() <= 0) {
				displayName = AppConstant.CONTACT_CIRCLE_FIRST_LETTER_NO_NAME;
			}

			// For example, display name "Anna Berg" with last name "Berg" gives "AB"; with an
			// empty last name only "A" is used.
			String initials = displayName.substring(0, 1);
			if (contact.getLastName().length() > 0) {
				initials += contact.getLastName().substring(0, 1);
			}

			contactCircle.setFirstLetter(initials);
			contactCircle.setCircleColor(contact.getContactImgCircleColor());
		} else {
			contactImage.setVisibility(View.VISIBLE);
			contactImage.setImageBitmap(bmp);
		}

		// Runs before setList, which sorts the groups, so every group already carries its index
		// when it is sorted.
		setContactGroupIndexes(contact);
		setList();
	}

	private void setListItems() {
		listItems.clear();
		fieldTypes.clear();

		Collections.sort(contact.getGroupList());

		for (Group group : contact.getGroupList()) {
			AppDebugLog.println("Contact Group : " + group.getIndex() + " : " + group.getGroupName() + " : " + group.getGroupType());
		}

		// Example: groups Phone with fields f1 and f2, and Email with f3, give listItems ["Phone",
		// f1, f2, "Email", f3] and fieldTypes ["", "Phone", "Phone", "", "Email"]. Both lists
		// always have the same length.
		for (Group group : contact.getGroupList()) {
			listItems.add(group.getGroupName());
			fieldTypes.add("");
			for (Field field : group.getFields()) {
				fieldTypes.add(group.getGroupName());
				listItems.add(field);
			}
		}
	}

	private void setList() {
		setListItems();
		if (adapter == null) {
			adapter = new PhoneBookDetailsAdapter(this);
			listView.setAdapter(adapter);
		}
		adapter.notifyDataSetChanged();
	}

	private class PhoneBookDetailsAdapter extends BaseAdapter {

		private static final int TYPE_GROUP = 0;
		private static final int TYPE_FIELD = 1;

		LayoutInflater mInflater;

		public PhoneBookDetailsAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getItemViewType(int position) {
			// Header rows are stored as String and field rows as Field, so the element's class
			// alone decides the row type.
			return listItems.get(position) instanceof Field ? TYPE_FIELD : TYPE_GROUP;
		}

		@Override
		public int getViewTypeCount() {
			// Declaring two types makes the ListView hand back only a convertView of the same
			// type, so the holder found in its tag matches the cast below.
			return 2;
		}

		@Override
		public int getCount() {
			return listItems.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			int type = getItemViewType(position);

			switch (type) {
			case TYPE_GROUP:

				GroupHolder groupHolder;

				if (convertView == null) {
					groupHolder = new GroupHolder();
					convertView = mInflater.inflate(R.layout.cell_group_contact_details, null);
					groupHolder.txtGroupName = (TextView) convertView.findViewById(R.id.groupName);
					convertView.setTag(groupHolder);

				} else {
					groupHolder = (GroupHolder) convertView.getTag();
				}

				groupHolder.txtGroupName.setText((String) listItems.get(position));

				break;

			case TYPE_FIELD:

				FieldHolder fieldHolder;

				if (convertView == null) {
					fieldHolder = new FieldHolder();
					convertView = mInflater.inflate(R.layout.cell_field_contact_details, null);
					fieldHolder.txtField = (TextView) convertView.findViewById(R.id.field);
					fieldHolder.imgIcon = (ImageView) convertView.findViewById(R.id.icon);
					convertView.setTag(fieldHolder);

				} else {
					fieldHolder = (FieldHolder) convertView.getTag();
				}

				Field field = (Field) listItems.get(position);

				String fieldStr = field.getFieldLabel() + "  " + field.getFieldValue();

				fieldHolder.txtField.setText(fieldStr);
				// The icon is hidden on every bind because recycled rows may still show an icon
				// from an account row; only account-group fields show it again.
				fieldHolder.imgIcon.setVisibility(View.GONE);

				String fieldTypeStr = fieldTypes.get(position);

				// Only fields of the account group get special handling; other groups keep the
				// plain label and value text.
				switch (fieldTypeStr) {
				case AppConstant.CONTACT_GROUP_ACCOUNT:
					fieldHolder.imgIcon.setVisibility(View.VISIBLE);
					fieldHolder.imgIcon.setImageResource(R.drawable.group_icon);
					fieldHolder.imgIcon.setColorFilter(Color.argb(0, 0, 0, 0));

					int index = fieldStr.indexOf(" ");

					String accountType = fieldStr.substring(0, index).trim();
					String accountName = fieldStr.substring(fieldStr.lastIndexOf(" ") + 1).trim();
					ContactAccount contactAccount = appData.getContactAccountByAccountNameType(accountName, accountType);

					fieldHolder.txtField.setText(accountName);

					AppDebugLog.println("ContactAccount in details : " + contact.getDisplayName() + " : " + accountName + " : " + accountType + " : " + contactAccount);

					// When no account matches and both parts are empty, the row shows the phone
					// label. Any other unmatched row keeps the account name with the generic group
					// icon.
					if (contactAccount == null) {
						if (accountName.length() <= 0 && accountType.length() <= 0) {
							fieldHolder.txtField.setText(getString(R.string.lbl_phone));
						}
					} else {
						// Fills in the account's details before its icon is read.
						appData.setContactAccountDetails(contactAccount);
						fieldHolder.imgIcon.setImageDrawable(contactAccount.getAccountIcon());
					}
					break;
				}
				break;
			}

			return convertView;
		}

		private class GroupHolder {
			public TextView txtGroupName;
		}

		private class FieldHolder {
			public TextView txtField;
			private ImageView imgIcon;
		}
	}

	/**
	 * Compares each group name against the known group constants, ignoring case. An unmatched name
	 * keeps the OTHER index, and the index is written back onto the group.
	 */
	private void setContactGroupIndexes(Contact c) {
		for (Group group : c.getGroupList()) {
			int index = AppConstant.INDEX_CONTACT_GROUP_OTHER;

			if (group.getGroupName().equalsIgnoreCase(AppConstant.CONTACT_GROUP_ACCOUNT)) {
				index = AppConstant.INDEX_CONTACT_GROUP_ACCOUNT;
			}

			if (group.getGroupName().equalsIgnoreCase(AppConstant.CONTACT_GROUP_PHONE)) {
				index = AppConstant.INDEX_CONTACT_GROUP_PHONE;
			}

			if (group.getGroupName().equalsIgnoreCase(AppConstant.CONTACT_GROUP_EMAIL)) {
				index = AppConstant.INDEX_CONTACT_GROUP_EMAIL;
			}

			if (group.getGroupName().equalsIgnoreCase(AppConstant.CONTACT_GROUP_WEBSITE)) {
				index = AppConstant.INDEX_CONTACT_GROUP_WEBSITE;
			}

			if (group.getGroupName().equalsIgnoreCase(AppConstant.CONTACT_GROUP_IM)) {
				index = AppConstant.INDEX_CONTACT_GROUP_IM;
			}

			if (group.getGroupName().equalsIgnoreCase(AppConstant.CONTACT_GROUP_ADDRESS)) {
				index = AppConstant.INDEX_CONTACT_GROUP_ADDRESS;
			}

			if (group.getGroupName().equalsIgnoreCase(AppConstant.CONTACT_GROUP_EVENT)) {
				index = AppConstant.INDEX_CONTACT_GROUP_EVENT;
			}

			if (group.getGroupName().equalsIgnoreCase(AppConstant.CONTACT_GROUP_RELATION)) {
				index = AppConstant.INDEX_CONTACT_GROUP_RELATION;
			}

			if (group.getGroupName().equalsIgnoreCase(AppConstant.CONTACT_GROUP_SIP)) {
				index = AppConstant.INDEX_CONTACT_GROUP_SIP;
			}

			group.setIndex(index);

			AppDebugLog.println("Contact Group in setContactGroupIndexes : " + group.getIndex() + " : " + group.getGroupName() + " : " + group.getGroupType());
		}
	}
}
