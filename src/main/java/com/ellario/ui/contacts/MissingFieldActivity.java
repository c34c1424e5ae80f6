/*
 * Lists the contacts that ApplicationData reports as having a missing field. The user can tick
 * them one at a time or all at once from the toolbar, then delete the ticked ones after a yes/no
 * dialog. Tick state lives on each Contact's isChecked, selectedContacts mirrors it as a list, and
 * isCheckedAll records which icon the toolbar box shows; each click handler updates all three
 * together. Deletion runs in an AsyncTask, and its UI-thread finish step removes the same objects
 * from this screen's list and the account's list, then clears the selection. Tapping a row opens
 * that contact in the system contacts viewer, and ads load at start.
 */
package com.ellario.ui.contacts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.ellario.interfaces.ActivityInterface;
import com.ellario.interfaces.InterstitialAdInterface;
import com.google.android.gms.ads.AdView;
import com.nortevia.contactmanager.lite.R;

import java.util.ArrayList;

public class MissingFieldActivity extends CustomActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener, DialogInterface.OnClickListener, ActivityInterface, InterstitialAdInterface {

    /**
     * Created lazily by showProgressDialog and nulled by cancelProgressDialog, so setProgressBar
     * only has an effect while a delete is running.
     */
    private ProgressDialog mProgressDialog;
    private Contact clickedContact;
    private ApplicationData appData;
    private ListView listview;
    private ListAdapter adapter;
    /**
     * The list the adapter reads; setList re-reads it from ApplicationData before each refresh.
     */
    private ArrayList<Contact> missingFieldContacts;
    /**
     * Holds the same Contact objects as missingFieldContacts, which is what lets removeAll in
     * onPostExecute find and drop them from both lists.
     */
    private ArrayList<Contact> selectedContacts;
    private Toolbar toolbar;
    /**
     * Captured in onCreateOptionsMenu; the selection handlers call methods on them, so they stay
     * null until the menu exists.
     */
    private MenuItem btnSelection, btnDelete;
    /**
     * True while the toolbar box shows checked; toolbarCheckBoxClicked flips it, so setting it to
     * true first forces the clearing branch.
     */
    private boolean isCheckedAll;
    private String titleStr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_missing_field);

        toolbar = (Toolbar) findViewById((R.id.toolbar));

        this.listview = (ListView) findViewById(R.id.listView);
        this.listview.setEmptyView(findViewById(R.id.txtNoRecords));
        this.initialize();
    }

    private void initialize() {
        this.appData = ApplicationData.getSharedInstance();

        this.appData.setActivityOrientation(this);

        titleStr = "";
        // The extra is an index into contact_screen_options that picks the toolbar title; without
        // it the title stays empty.
        if (this.getIntent().hasExtra(AppConstant.KEY_POSITION)) {
            Resources res = getResources();
            String[] stringArray = res.getStringArray(R.array.contact_screen_options);
            titleStr = stringArray[getIntent().getIntExtra(AppConstant.KEY_POSITION, 0)];
        }
        // Must run after titleStr is set, because setToolbar reads it.
        this.setToolbar();

        this.clickedContact = null;
        this.missingFieldContacts = this.appData.getMissingFieldContacts();
        this.selectedContacts = new ArrayList<>();

        // isChecked lives on Contact objects shared through ApplicationData, so ticks left from an
        // earlier visit are cleared here to match the empty selectedContacts.
        for (int i = 0; i < this.missingFieldContacts.size(); i++) {
            Contact contact = this.missingFieldContacts.get(i);
            contact.isChecked = false;
        }

        this.setList();

        // The interstitial is reloaded again in interstitialAdClosed after each close.
        this.loadAds();
    }

    private void setToolbar() {
        this.setSupportActionBar(this.toolbar);
        this.getSupportActionBar().setTitle(titleStr);
        this.toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));

        Drawable btnBack = ContextCompat.getDrawable(this, R.drawable.icon_back);
        btnBack.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_nav_icon_color), PorterDuff.Mode.SRC_ATOP);
        this.toolbar.setNavigationIcon(btnBack);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backClicked();
            }
        });
    }

    private void backClicked() {
        this.finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_unused_contacts, menu);
        this.btnSelection = menu.findItem(R.id.action_select);
        this.btnDelete = menu.findItem(R.id.action_delete);

        Drawable delete = ContextCompat.getDrawable(this, R.drawable.icon_delete);
        delete.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
        this.btnDelete.setIcon(delete);
        // The menu can be built after the list is known: delete stays hidden with no selection,
        // and select-all stays hidden when there are no rows.
        if (this.selectedContacts.size() <= 0) {
            this.btnDelete.setVisible(false);
        }

        Drawable selection = ContextCompat.getDrawable(this, R.drawable.icon_checkbox_unchecked);
        selection.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color),
                PorterDuff.Mode.SRC_ATOP);
        this.btnSelection.setIcon(selection);
        if (this.missingFieldContacts.size() <= 0) {
            this.btnSelection.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;

        int id = item.getItemId();
        switch (id) {
            case R.id.action_select:
                // Re-captures the item so the icon changes in toolbarCheckBoxClicked apply to the
                // item actually shown.
                btnSelection = item;
                this.toolbarCheckBoxClicked();
                break;
            case R.id.action_delete:
                btnDelete = item;
                this.deleteClicked();
                break;
            default:
                // Returning false leaves unknown items to other handlers.
                retVal = false;
                break;
        }
        return retVal;
    }

    private void setList() {
        // The adapter and row listener are attached only once; later calls just re-read the list
        // and notify.
        if (this.adapter == null) {
            this.adapter = new ListAdapter(this);
            this.listview.setAdapter(this.adapter);
            this.listview.setOnItemClickListener(this);
        }
        this.missingFieldContacts = this.appData.getMissingFieldContacts();
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Yes hides the delete item while the task runs, then starts the background delete.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            this.btnDelete.setVisible(false);
            // If User press yes then Progres Dialog will open
            dialog.cancel();

            DeleteContactsTask deletePhoneBookContactsTask = new DeleteContactsTask();
            deletePhoneBookContactsTask.execute();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            // If User press no Dialog box will Cancel and the selection is cleared
            dialog.cancel();
            // Setting isCheckedAll to true makes toolbarCheckBoxClicked take its clearing branch:
            // every row is unticked, selectedContacts is emptied and delete is hidden.
            this.isCheckedAll = true;
            this.toolbarCheckBoxClicked();
        }
    }

    private void deleteClicked() {
        // Does nothing when nothing is ticked; both dialog buttons route back to
        // onClick(DialogInterface, int).
        if (this.selectedContacts.size() > 0) {
            // Alert Dialog object
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Set Title of the Dialog
            builder.setTitle(R.string.alert_title_confirm)
                    .setMessage(R.string.alert_body_delete_confirm)
                    .setPositiveButton(R.string.btn_yes, this)
                    .setNegativeButton(R.string.btn_no, this);

            Dialog dialog = builder.create();

            // Display the alert
            dialog.show();
        }
    }

    private void toolbarCheckBoxClicked() {

        if (this.adapter != null) {
            if (!this.isCheckedAll) {

                this.isCheckedAll = true;
                // With an empty list, select-all leaves selectedContacts empty, so delete stays
                // hidden.
                this.btnDelete.setVisible(this.missingFieldContacts.size() > 0);

                Drawable selection = ContextCompat.getDrawable(this, R.drawable.icon_checkbox_checked);
                selection.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
                this.btnSelection.setIcon(selection);

                this.selectedContacts.clear();
                // The list was just cleared, so adding at index 0 gives a copy of every listed
                // contact.
                this.selectedContacts.addAll(0, this.missingFieldContacts);

                for (Contact contact : this.missingFieldContacts) {
                    contact.isChecked = true;
                }
                // Rows are redrawn from each contact's isChecked, so the flags must be set before
                // this call.
                this.adapter.notifyDataSetChanged();
            } else {
                this.isCheckedAll = false;
                this.btnDelete.setVisible(false);

                Drawable selection = ContextCompat.getDrawable(this, R.drawable.icon_checkbox_unchecked);
                selection.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
                this.btnSelection.setIcon(selection);

                for (Contact contact : this.missingFieldContacts) {
                    contact.isChecked = false;
                }

                this.adapter.notifyDataSetChanged();
                this.selectedContacts.clear();
            }
        }
    }

    /**
     * Toggles one row. The ImageView's tag, set in getView, carries its Contact. Unticking always
     * clears isCheckedAll and resets the toolbar icon. Ticking marks all checked once the counts
     * match, for example the third tick in a list of 3. Because this is a size comparison, it
     * assumes selectedContacts holds no duplicates.
     */
    private void checkBoxClicked(View view) {
        ImageView checkBox = (ImageView) view;
        Contact contact = (Contact) checkBox.getTag();

        boolean isChecked = contact.isChecked;
        if (isChecked) {
            contact.isChecked = false;
            this.isCheckedAll = false;

            // Updates only the clicked view instead of rebinding the whole list.
            checkBox.setImageResource(R.drawable.icon_checkbox_unchecked);
            checkBox.setColorFilter(ContextCompat.getColor(this, R.color.cell_checkbox_color));

            Drawable selection = ContextCompat.getDrawable(this, R.drawable.icon_checkbox_unchecked);
            selection.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
            this.btnSelection.setIcon(selection);
            this.selectedContacts.remove(contact);

            // Removing the last tick hides delete again.
            if (this.selectedContacts.size() <= 0) {
                this.btnDelete.setVisible(false);
            }
        } else {
            contact.isChecked = true;
            this.btnDelete.setVisible(true);

            checkBox.setImageResource(R.drawable.icon_checkbox_checked);
            checkBox.setColorFilter(ContextCompat.getColor(this, R.color.cell_checkbox_color));
            this.selectedContacts.add(contact);

            if (this.selectedContacts.size() == this.missingFieldContacts.size()) {
                this.isCheckedAll = true;

                Drawable selection = ContextCompat.getDrawable(this, R.drawable.icon_checkbox_checked);
                selection.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
                this.btnSelection.setIcon(selection);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            // Only the per-row checkbox uses this listener; taps on the row itself go to
            // onItemClick.
            case R.id.checkBox:
                this.checkBoxClicked(v);
                break;
        }
    }

    /**
     * Reads the outer missingFieldContacts field directly, so getCount, getItem and getView follow
     * the list that setList reassigns.
     */
    private class ListAdapter extends BaseAdapter {

        Context context;
        LayoutInflater mInflater;

        public ListAdapter(Context context) {
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            cellHolder holder;

            // View-holder pattern: a new row is inflated once and its child views are cached in
            // its tag, while recycled rows reuse that cache.
            if (convertView == null) {

                convertView = this.mInflater.inflate(R.layout.cell_missing_field_contactlist, null);
                holder = new cellHolder();

                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.contactCircle = (ContactImageView) convertView.findViewById(R.id.contactImageCircle);
                holder.image = (ImageView) convertView.findViewById(R.id.contactImage);
                holder.checkBox = (ImageView) convertView.findViewById(R.id.checkBox);

                convertView.setTag(holder);
            } else {
                holder = (cellHolder) convertView.getTag();
            }

            Contact contact = missingFieldContacts.get(position);

            String name = contact.getDisplayName();
            // An empty display name falls back to the contact's first field value.
            if (name.length() <= 0) {
                holder.name.setText(contact.getFirstFieldValue());
            } else {
                holder.name.setText(name);
            }

            // Both image views start hidden because a recycled row may still show the other one.
            holder.image.setVisibility(View.GONE);
            holder.contactCircle.setVisibility(View.GONE);

            Bitmap bitmap = contact.getContactImage();
            if (bitmap == null) {
                holder.contactCircle.setVisibility(View.VISIBLE);

                String nameStr = contact.getDisplayName();
                // Empty names use a constant as the circle letter; otherwise the first character
                // is taken, for example "Ana" gives "A".
                if (nameStr.length() <= 0) {
                    nameStr = AppConstant.CONTACT_CIRCLE_FIRST_LETTER_NO_NAME;
                }

                String firstLetterStr = nameStr.substring(0, 1);
                holder.contactCircle.setFirstLetter(firstLetterStr);
                holder.contactCircle.setCircleColor(contact.getContactImgCircleColor());
            } else {
                holder.image.setVisibility(View.VISIBLE);
                holder.image.setImageBitmap(bitmap);
            }

            // The tick icon is set on every bind because recycled rows keep the previous row's
            // image.
            if (contact.isChecked) {
                holder.checkBox.setImageResource(R.drawable.icon_checkbox_checked);
            } else {
                holder.checkBox.setImageResource(R.drawable.icon_checkbox_unchecked);
            }
            holder.checkBox.setColorFilter(ContextCompat.getColor(MissingFieldActivity.this, R.color.cell_checkbox_color));
            // The tag links the checkbox back to its contact for checkBoxClicked.
            holder.checkBox.setTag(contact);
            holder.checkBox.setOnClickListener(MissingFieldActivity.this);

            return convertView;
        }

        @Override
        public int getCount() {
            return missingFieldContacts.size();
        }

        @Override
        public Object getItem(int position) {
            return missingFieldContacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as IDs, so IDs are not stable after deletions.
            return position;
        }

        private class cellHolder {
            TextView name;
            ContactImageView contactCircle;
            ImageView image;
            ImageView checkBox;
        }
    }

    private void showProgressDialog(String msg) {
        AppDebugLog.println("In showProgressDialog : " + this.mProgressDialog + " : " + msg);
        // An existing dialog is reused, and each show resets it to 0 of 100. It is not cancelable,
        // so it stays up until cancelProgressDialog.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        mProgressDialog.setMessage(msg);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgress(0);
        mProgressDialog.setMax(100);
        mProgressDialog.show();
    }

    private void cancelProgressDialog() {
        AppDebugLog.println("In cancelProgressDialog : ");
        if (this.mProgressDialog != null) {
            this.mProgressDialog.cancel();
            mProgressDialog = null;
        }
    }

    @Override
    public void setProgressBar(String msg, int maxCount, int progressCount) {
        if (this.mProgressDialog != null) {
            this.mProgressDialog.setMax(maxCount);
            this.mProgressDialog.setProgress(progressCount);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            this.clickedContact = this.missingFieldContacts.get(position);
            String rowId = this.clickedContact.getContactRowId();
            AppDebugLog.println("contactId in onItemClick : " + rowId);
            // A null or empty row id does nothing. Otherwise the id is appended to the Contacts
            // content URI, so id "42" opens .../contacts/42. A failure such as having no viewer
            // app is caught and logged.
            if (rowId != null && rowId.length() > 0) {
                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(this.clickedContact.getContactRowId()));
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                this.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppDebugLog.println("Exception In onItemClick : " + e.getLocalizedMessage());
        }
    }

    private void loadAds() {
        super.loadBannerAd((AdView) findViewById(R.id.adView));
        super.loadInterstitialAd(this.getString(R.string.contacts_interstitial_ad_unit_id), false, this);
    }

    @Override
    public void interstitialAdClosed() {
        // Loads the next interstitial so one is ready for the next showInterstitialAd call.
        super.loadInterstitialAd(this.getString(R.string.contacts_interstitial_ad_unit_id), false, this);
    }

    /**
     * onPreExecute shows the progress dialog on the UI thread, doInBackground performs the delete
     * on a worker thread, and onPostExecute updates the lists and UI back on the UI thread.
     */
    private class DeleteContactsTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            showProgressDialog(getResources().getString(R.string.msg_deleting_contacts));
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // Reads selectedContacts from the worker thread; delete was hidden before the task
            // started.
            appData.deleteMultipleContacts(MissingFieldActivity.this, selectedContacts);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Removes the deleted contacts from both this screen's list and the account's full
            // list, so both match without a reload. This relies on selectedContacts holding the
            // same Contact objects as those lists. It runs here, on the UI thread that draws the
            // list, and setList below tells the adapter.
            missingFieldContacts.removeAll(selectedContacts);
            appData.getContactAccount().getContacts().removeAll(selectedContacts);
            AppDebugLog.println("In PostExecute Of DeleteContactsTask : " + missingFieldContacts.size());
            // Forces the clearing branch, which empties selectedContacts, so it must come after
            // both removeAll calls that still need the selection.
            isCheckedAll = true;
            toolbarCheckBoxClicked();

            cancelProgressDialog();
            appData.isAnyContactDeleted = true;

            // Re-reads the shared list and notifies the adapter, so the deleted rows disappear.
            setList();

            // Shown only once the delete has finished and the list has been refreshed.
            showInterstitialAd();

        }
    }

}
