/*
 * Lists the phone-book contact accounts and lets the user pick one. onCreate binds the views, and
 * initialize takes the shared ApplicationData singleton and starts a background task that reads
 * the accounts into it. When the task finishes, the list is fetched again from ApplicationData,
 * sorted and bound to a view-holder adapter. A progress view is visible while the task runs, and
 * closeScreen ignores back and navigation presses until it is hidden. Tapping a row notifies the
 * app-wide account change listener if one is set, stores the account as the current one and closes
 * the screen.
 */
package com.ellario.ui.contacts;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellario.customview.CustomActivity;
import com.ellario.data.ApplicationData;
import com.ellario.data.ContactAccount;
import com.google.android.gms.ads.AdView;
import com.nortevia.contactmanager.lite.ContactManager;
import com.nortevia.contactmanager.lite.R;

import java.util.ArrayList;
import java.util.Collections;

public class ContactAccountsActivity extends CustomActivity implements AdapterView.OnItemClickListener {

	private ApplicationData appData;
	private ListView listView;
	private ArrayList<ContactAccount> contactAccounts;
	private ListAdapter adapter;

	private Context context;
	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_accounts);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		listView = (ListView) findViewById(R.id.listView);

		initialize();
	}

	private void initialize() {
		context = ContactManager.getAppContext();
		appData = ApplicationData.getSharedInstance();
		appData.setActivityOrientation(this);
		setToolbar();
		// This only fills the field early; nothing is shown until onPostExecute calls setList and
		// attaches the adapter.
		contactAccounts = appData.getPhoneBookContactAccounts();
		readContactAccounts();
		loadAds();
	}

	private void loadAds() {
		loadBannerAd((AdView) findViewById(R.id.adView));
	}

	private void setToolbar() {

		setSupportActionBar(toolbar);

		getSupportActionBar().setTitle(getString(R.string.title_contact_accounts));

		toolbar.setTitleTextColor(ContextCompat.getColor(ContactAccountsActivity.this, R.color.toolbar_title_txt_color));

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

	@Override
	public void onBackPressed() {
		closeScreen();
	}

	private void closeScreen() {
		// While the accounts are still being read, back and navigation presses do nothing, so the
		// screen cannot close mid-load.
		if (findViewById(R.id.viewProgress).getVisibility() == View.VISIBLE) {
			return;
		}
		finish();
		overridePendingTransition(R.anim.anim_left_in, R.anim.anim_right_out);
	}

	private void setList() {
		// Sorts in place by ContactAccount's own ordering, so the row positions the adapter draws
		// match the indexes onItemClick reads from the same list.
		Collections.sort(contactAccounts);
		// The adapter and click listener are attached only once; later calls just refresh the
		// rows.
		if (adapter == null) {
			adapter = new ListAdapter();
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(this);
		}
		adapter.notifyDataSetChanged();
	}

	private void readContactAccounts() {
		ReadContactAccountTask readContactAccountTask = new ReadContactAccountTask();
		// From Honeycomb on, plain execute() runs tasks one at a time on a single thread, so the
		// thread pool lets this read run alongside other AsyncTasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			readContactAccountTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			readContactAccountTask.execute();
		}
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread,
	 * so the progress view is shown before the read and hidden only after the list is bound.
	 */
	private class ReadContactAccountTask extends AsyncTask<Void, Void, Void> {
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog();
		}

		@Override
		protected Void doInBackground(Void... params) {
			appData.readPhoneBookContactAccounts();
			return null;
		}

		protected void onPostExecute(Void param) {
			super.onPostExecute(param);
			// Fetched again because readPhoneBookContactAccounts has just refreshed the accounts
			// held by ApplicationData.
			contactAccounts = appData.getPhoneBookContactAccounts();
			setList();
			cancelProgressDialog();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes the same sorted list that the adapter renders.
		ContactAccount contactAccount = contactAccounts.get(position);

		if (appData.getAccountChangeListener() != null) {
			appData.getAccountChangeListener().accountChanged(contactAccount);
		}

		appData.setContactAccount(contactAccount);
		closeScreen();
	}

	/**
	 * Reads the activity's contactAccounts field on every call, so reassigning the field takes
	 * effect at the next notifyDataSetChanged.
	 */
	private class ListAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public ListAdapter() {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return contactAccounts.size();
		}

		@Override
		public Object getItem(int position) {
			return contactAccounts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			CellHolder holder;

			// New rows inflate the cell and cache its views in a tag; recycled rows reuse the
			// cached views and only rebind the text and icon.
			if (convertView == null) {
				holder = new CellHolder();
				convertView = inflater.inflate(R.layout.cell_contact_accounts, parent, false);
				holder.imgIcon = (ImageView) convertView.findViewById(R.id.iconAccount);
				holder.txtAccountName = (TextView) convertView.findViewById(R.id.txtAccountName);
				holder.txtAccountType = (TextView) convertView.findViewById(R.id.txtAccountType);
				holder.txtCount = (TextView) convertView.findViewById(R.id.txtCount);
				convertView.setTag(holder);
			} else {
				holder = (CellHolder) convertView.getTag();
			}

			ContactAccount contactAccount = contactAccounts.get(position);

			holder.txtAccountName.setText(contactAccount.getAccountDisplayName());
			holder.txtAccountType.setText(contactAccount.getAccountName());
			holder.txtCount.setText(Integer.toString(contactAccount.getContactCount()));
			holder.imgIcon.setImageDrawable(contactAccount.getAccountIcon());

			return convertView;
		}

		private class CellHolder {
			private TextView txtAccountName;
			private TextView txtAccountType;
			private TextView txtCount;
			private ImageView imgIcon;
		}
	}

	private void showProgressDialog() {
		findViewById(R.id.viewProgress).setVisibility(View.VISIBLE);
	}

	private void cancelProgressDialog() {
		findViewById(R.id.viewProgress).setVisibility(View.GONE);
	}
}
