/*
 * Shows groups of contacts that share an email address, read from a map held by ApplicationData,
 * and lets the user merge them into single phone-book contacts. Each row comes from an entry of
 * sortedNameKeyList whose second part, after splitting on the key separator, is the map key of one
 * group; selections are kept as those whole entries. Tapping a row opens
 * SelectContactsForMergeActivity for that group, and onResume drops the group if the shared merge
 * flag is set on return. A bulk merge goes from a confirmation dialog to MergeContactsTask, which
 * prunes overlapping selections, backs them up, replaces each group's contacts with one merged
 * contact and shrinks the list. When the task ends, an interstitial ad is shown, and closing that
 * ad finishes the screen once no groups remain.
 */
package com.ellario.ui.contacts.duplicates;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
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

import com.ellario.custom.AddPhoneBookContact;
import com.ellario.custom.AppDebugLog;
import com.ellario.customview.ContactImageView;
import com.ellario.customview.CustomActivity;
import com.ellario.data.AppConstant;
import com.ellario.data.ApplicationData;
import com.ellario.data.Contact;
import com.ellario.interfaces.InterstitialAdInterface;
import com.google.android.gms.ads.AdView;
import com.nortevia.contactmanager.lite.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Screen for duplicate-email groups; it is its own listener for row taps, checkbox taps, the merge
 * confirmation dialog and the interstitial ad closing.
 */
public class DuplicateEmailsActivity extends CustomActivity implements View.OnClickListener, DialogInterface.OnClickListener, AdapterView.OnItemClickListener, InterstitialAdInterface {

    
    private ListView listview;
    
    private Toolbar toolbar;
    private MenuItem btnCheckBox;
    private MenuItem btnMerge;
    
    private ProgressDialog mProgressDialog;
    /**
     * Message for the progress dialog; it must be set before showProgressDialog is called.
     */
    private String progressBarMsg = "";

    private boolean isTablet;
    /**
     * Mirrors the toolbar checkbox icon: true only while every row is selected.
     */
    private boolean isSelectAll;

    /**
     * Number of selected rows, kept equal to the size of selectedContactKeys by checkBoxClicked
     * and toolbarCheckBoxClicked.
     */
    private int selectCount;
    /**
     * Row last opened for a single merge, or -1 when none is pending.
     */
    private int clickedPosition;

    private Set<String> keys;
    private ArrayList<String> keyList;
    /**
     * Holds whole entries of sortedNameKeyList, separator included, not bare map keys.
     */
    private ArrayList<String> selectedContactKeys;
    /**
     * List entries that order the rows; entries are removed here as their groups are merged.
     */
    private ArrayList<String> sortedNameKeyList;
    /**
     * Scratch list for setRevisedMap, cleared on each call.
     */
    private ArrayList<String> removedKeys;
    /**
     * Email key to the contacts sharing it; rows are counted from this map.
     */
    private HashMap<String, ArrayList<Contact>> duplicateEmailHashmap;

    private DuplicateEmailAdapter adapter;

    private ApplicationData appData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duplicate_contacts);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        listview = (ListView) findViewById(R.id.listView);
        // The toolbar and list view must be found first, because initialize uses both through
        // setToolbar and setList.
        initialize();

    }

    /**
     * Without a shared map there is nothing to show, so the screen finishes. Otherwise selection
     * state starts empty, the row order is taken from appData, the list is filled and ads are
     * loaded.
     */
    private void initialize() {

        appData = ApplicationData.getSharedInstance();
        appData.setActivityOrientation(this);
        clickedPosition = -1;
        setToolbar();

        duplicateEmailHashmap = ApplicationData.getSharedInstance().getSharedHashMap();
        if (duplicateEmailHashmap == null) {
            finish();
        } else {
            keyList = new ArrayList<>(duplicateEmailHashmap.keySet());
            keys = duplicateEmailHashmap.keySet();
            isSelectAll = false;
            selectCount = 0;
            selectedContactKeys = new ArrayList<>();
            sortedNameKeyList = appData.getSortedNameKeyList();
            removedKeys = new ArrayList<>();
            setList();
            loadAds();
        }
    }

    /**
     * Runs when the interstitial ad closes and sets both shared flags on appData. The screen
     * closes only if every group has been merged away; otherwise the user stays on the remaining
     * rows.
     */
    private void closeScreen() {
        AppDebugLog.println("In closeScreen of DuplicateEmailsActivity : " + duplicateEmailHashmap.size());
        appData.isAnyContactMerged = true;
        appData.isAnyContactDeleted = true;
        if (duplicateEmailHashmap.size() <= 0) {
            finish();
        }

    }
    /**
     * On return from a single-group merge, the opened row's group is removed from both the list
     * and the map. For example, clickedPosition 2 reads entry 2, splits it and removes map key
     * part [1] if it is still present. The flag and position are reset only when the position is
     * valid; with -1, a set flag stays set.
     */
    @Override
    public void onResume() {
        super.onResume();
        AppDebugLog.println("In onResume of DuplicateEmailsActivity : " + appData.isAnyContactMerged + " : " + clickedPosition + " : " + duplicateEmailHashmap.size());
        if (appData.isAnyContactMerged) {
            if (clickedPosition != -1 && clickedPosition < sortedNameKeyList.size()) {
                String keyStr = sortedNameKeyList.get(clickedPosition);
                String[] keyParts = keyStr.split(AppConstant.DUPLICATE_CONTACTS_KEY_SEPARATOR);
                if (keyParts.length > 1) {
                    String key = keyParts[1];
                    if (duplicateEmailHashmap.containsKey(key)) {
                        sortedNameKeyList.remove(keyStr);
                        duplicateEmailHashmap.remove(key);
                        AppDebugLog.println("After In onResume of DuplicateEmailsActivity : " + clickedPosition + " : " + duplicateEmailHashmap.size());
                        setList();
                    }
                }
                appData.isAnyContactMerged = false;
                clickedPosition = -1;
            }
        }
    }

    private void setToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_duplicate_emails));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));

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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_merge_with_selection, menu);
        // Merge stays hidden until at least one row is selected.
        btnMerge = menu.findItem(R.id.action_merge);
        appData.setToolBarIcon(this, btnMerge, R.drawable.icon_merge, R.color.toolbar_icon_color);
        btnMerge.setVisible(false);

        btnCheckBox = menu.findItem(R.id.action_checkbox);
        appData.setToolBarIcon(this, btnCheckBox, R.drawable.icon_checkbox_unchecked, R.color.toolbar_icon_color);

        // With no groups, select-all has nothing to act on, so it is hidden.
        if (duplicateEmailHashmap.size() <= 0) {
            btnCheckBox.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {

            case R.id.action_checkbox:

                // The chosen items are stored again so the icon and visibility updates below act
                // on the items the menu reports.
                btnCheckBox = item;
                toolbarCheckBoxClicked();
                return true;

            case R.id.action_merge:
                btnMerge = item;
                mergeClicked();
                return true;
        }

        return false;
    }

    /**
     * Does nothing with an empty selection. Otherwise it asks for confirmation and hands this
     * activity to the alert for context and listeners.
     */
    private void mergeClicked() {

        if (selectedContactKeys.size() > 0) {
            appData.showConfirmationAlert(this, getString(R.string.alert_title_confirm), getString(R.string.alert_body_auto_merge), getString(R.string.btn_ok), getString(R.string.btn_cancel), this, this);
        }

    }

    /**
     * Toggles select-all. The selection is cleared first, so both branches start from empty.
     * Selecting copies every list entry: with 3 rows, selectCount becomes 3 and merge is shown.
     * Deselecting leaves the selection empty and hides merge.
     */
    private void toolbarCheckBoxClicked() {

        selectedContactKeys.clear();

        if (!isSelectAll) {
            isSelectAll = true;

            appData.setToolBarIcon(this, btnCheckBox, R.drawable.icon_checkbox_checked, R.color.toolbar_icon_color);
            for (String key : sortedNameKeyList) {
                selectedContactKeys.add(key);
            }
            selectCount = selectedContactKeys.size();
        } else {

            isSelectAll = false;
            selectCount = 0;
            appData.setToolBarIcon(this, btnCheckBox, R.drawable.icon_checkbox_unchecked, R.color.toolbar_icon_color);
        }

        if (selectCount > 0) {
            btnMerge.setVisible(true);
        } else {
            btnMerge.setVisible(false);
        }
        setList();
    }

    /**
     * The adapter is created and wired once, with the empty-view text. Later calls only refresh
     * the rows from the current map and list.
     */
    private void setList() {

        if (adapter == null) {
            adapter = new DuplicateEmailAdapter(this);
            listview.setAdapter(adapter);
            listview.setOnItemClickListener(this);
            TextView txtNoRecords = (TextView) findViewById(R.id.txtNoRecords);
            txtNoRecords.setText(getString(R.string.noDuplicateEmail));
            listview.setEmptyView(txtNoRecords);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The checkbox tag is the row's full list entry, set in getView. Adding one can complete the
     * selection: with 3 rows and 2 selected, a third tap makes selectCount 3, so select-all turns
     * on and its icon is checked. Any removal turns select-all off.
     */
    private void checkBoxClicked(View view) {

        ImageView checkBox = (ImageView) view;
        String key = (String) (checkBox.getTag());

        boolean isChecked = selectedContactKeys.contains(key);
        AppDebugLog.println("In checkBoxClicked : "  + key);

        if (!isChecked) {
            selectCount += 1;
            selectedContactKeys.add(key);

            if (selectCount == sortedNameKeyList.size()) {
                isSelectAll = true;
                appData.setToolBarIcon(this, btnCheckBox, R.drawable.icon_checkbox_checked, R.color.toolbar_icon_color);
            }
        } else {
            selectCount -= 1;
            selectedContactKeys.remove(key);

            isSelectAll = false;
            appData.setToolBarIcon(this, btnCheckBox, R.drawable.icon_checkbox_unchecked, R.color.toolbar_icon_color);
        }

        if (selectCount > 0) {
            btnMerge.setVisible(true);
        } else {
            btnMerge.setVisible(false);
        }

        setList();

    }

    /**
     * Drops selected groups that share a contact with an earlier selected group, so each contact
     * is merged in only one group. For each kept entry i, every contact of its group is looked up
     * in the groups of later entries j, and a match marks entry j removed. For example, A holding
     * c1 and c2 and B holding c2 and c3, both selected, leave only A selected.
     */
    private void setRevisedMap() {
        removedKeys.clear();
        AppDebugLog.println("Before selectedContactKeys in setRevisedMap : " + selectedContactKeys.size());

        // Logs the selection before pruning; it changes nothing.
        for (String key : selectedContactKeys) {
            AppDebugLog.println("selectedContactKey in setRevisedMap : " + key);
        }

        for (int i = 0; i < selectedContactKeys.size(); i++) {

            String key = selectedContactKeys.get(i);
            // An entry already marked removed is skipped, so its contacts never mark further
            // entries.
            if (!removedKeys.contains(key)) {

                String[] parts = key.split(AppConstant.DUPLICATE_CONTACTS_KEY_SEPARATOR);
                if (parts.length > 1) {

                    key = parts[1];
                    ArrayList<Contact> contacts = duplicateEmailHashmap.get(key);

                    if (contacts != null) {
                        for (Contact contact : contacts) {

                            for (int j = i + 1; j < selectedContactKeys.size(); j++) {
                                parts = selectedContactKeys.get(j).split(AppConstant.DUPLICATE_CONTACTS_KEY_SEPARATOR);
                                if (parts.length > 1) {

                                    String key2 = parts[1];
                                    ArrayList<Contact> contacts2 = duplicateEmailHashmap.get(key2);
                                    if (contacts2 != null && contacts2.contains(contact)) {

                                        if (!removedKeys.contains(selectedContactKeys.get(j))) {
                                            removedKeys.add(selectedContactKeys.get(j));
                                        }

                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        AppDebugLog.println("removedKeys in setRevisedMap : " + removedKeys.size());
        // Marked entries are removed only after the scan, because removing them during the indexed
        // loops would shift the later indices.
        for (String key : removedKeys) {
            AppDebugLog.println("removedKey in setRevisedMap : " + key);

            if (selectedContactKeys.contains(key)) {
                selectedContactKeys.remove(key);
            }
        }

        AppDebugLog.println("After selectedContactKeys in setRevisedMap : " + selectedContactKeys.size());
    }

    @Override
    public void onClick(View view) {

        // Only the row checkboxes are routed here; other views are ignored.
        int id = view.getId();
        switch (id) {
            case R.id.checkBox:
                checkBoxClicked(view);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Kept so onResume can find and remove this group once the merge screen returns.
        clickedPosition = position;
        // A merge flag left by an earlier bulk merge is cleared, so only a merge made from this
        // group removes it on return.
        appData.isAnyContactMerged = false;

        Intent i = new Intent(this, SelectContactsForMergeActivity.class);
        // The merge screen receives only the row position, not the group itself.
        i.putExtra(AppConstant.KEY_POSITION, clickedPosition);
        startActivity(i);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Only the positive button starts the merge. The dialog closes before the progress dialog
        // appears and the task runs off the UI thread.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            dialog.cancel();
            progressBarMsg = getResources().getString(R.string.alert_body_duplicate_emails_merging);
            showProgressDialog();
            MergeContactsTask mergeContactsTask = new MergeContactsTask();
            mergeContactsTask.execute();
        }
    }

    /**
     * Reuses an existing dialog or makes a new one. Max starts at 0 here and is set to the
     * selection size in onPreExecute. The dialog is not shown while the activity is finishing.
     */
    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        mProgressDialog.setMessage(progressBarMsg);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgress(0);
        mProgressDialog.setMax(0);

        if (!isFinishing())
            mProgressDialog.show();

    }

    /**
     * Nulls the dialog after cancelling it, so the next showProgressDialog builds a fresh one.
     */
    private void cancelProgressDialog() {
        if (!isFinishing() && mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
            mProgressDialog = null;
        }
    }

    /**
     * This activity is the interstitial listener, so closing that ad reaches interstitialAdClosed
     * and then closeScreen.
     */
    private void loadAds() {

        super.loadBannerAd((AdView) findViewById(R.id.adView));
        super.loadInterstitialAd(getString(R.string.contacts_interstitial_ad_unit_id), false, this);
    }

    @Override
    public void interstitialAdClosed() {
        closeScreen();
    }

    //MergeContactsTask
    private class MergeContactsTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Runs on the UI thread before doInBackground. The progress maximum is the selection size
         * before setRevisedMap prunes it.
         */
        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            final int total = selectedContactKeys.size();
            AppDebugLog.println("total in onPreExecute of MergeContactsTask : " + total);
            mProgressDialog.setMax(total);
        }

        /**
         * Pruning comes first, so the backup and the merges see only groups with no shared
         * contacts. The backup is taken before any contact is deleted. For each group, a merged
         * contact is built, every original is deleted from the phone book and from the account's
         * in-memory list, and the merged contact is added to both when addContact returns a
         * positive result.
         */
        @Override
        protected Void doInBackground(Void... params) {

            setRevisedMap();

            appData.getMergeContactBackUp(selectedContactKeys, duplicateEmailHashmap);

            int totalDeletedContacts = 0;
            for (String keyStr : selectedContactKeys) {

                // The position in the pruned selection drives progress: the third group publishes
                // 3.
                int index = selectedContactKeys.indexOf(keyStr);
                String[] keyParts = keyStr.split(AppConstant.DUPLICATE_CONTACTS_KEY_SEPARATOR);
                if (keyParts.length > 1) {

                    String key = keyParts[1];
                    AppDebugLog.println("key in MergeContactsTask : " + key);

                    ArrayList<Contact> contacts = duplicateEmailHashmap.get(key);
                    AppDebugLog.println("contacts in MergeContactsTask : " + contacts);

                    if (contacts != null && contacts.size() > 0) {

                        Contact mergedContact = appData.getMergedContact(contacts);
                        // A null merge leaves the group's contacts and its row untouched, but
                        // progress is still published.
                        if (mergedContact != null) {
                            AppDebugLog.println("Merged Contact in MergeContactsTask : " + mergedContact.getDisplayName());

                            for (int i = 0; i < contacts.size(); i++) {
                                Contact contact = contacts.get(i);
                                int deletedContacts = appData.deleteContactFromPhoneBook(contact);

                                totalDeletedContacts += deletedContacts;
                                // The account's in-memory list is kept in line with the phone
                                // book, so later screens do not show deleted contacts.
                                if (appData.getContactAccount().getContacts().contains(contact)) {
                                    appData.getContactAccount().getContacts().remove(contact);
                                }
                            }

                            AddPhoneBookContact phoneBook = new AddPhoneBookContact(appData.getContext(), mergedContact);
                            int result = phoneBook.addContact();
                            AppDebugLog.println("result in MergeContactsTask :" + result);
                            if (result > 0) {
                                appData.getContactAccount().getContacts().add(mergedContact);
                            }
                            // sortedNameKeyList and the map shrink together on the UI thread,
                            // because the adapter counts rows from the map but reads each row from
                            // sortedNameKeyList.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    sortedNameKeyList.remove(keyStr);
                                    duplicateEmailHashmap.remove(key);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }

                        // Reported for every non-empty group, whether or not the merge succeeded.
                        publishProgress(index + 1);

                    }
                }
            }

            AppDebugLog.println("totalDeletedContacts in MergeContactsTask : " + totalDeletedContacts);
            return null;
        }

        /**
         * The dialog may already be cancelled and nulled, so it is checked first.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {

            super.onProgressUpdate(values);
            if (mProgressDialog != null) {
                mProgressDialog.setProgress(values[0]);
            }

        }

        /**
         * Forcing isSelectAll true makes toolbarCheckBoxClicked take its deselect branch. That
         * clears the selection, sets the count to zero, unchecks the icon, hides merge and
         * refreshes the rows. Then the dialog closes and the interstitial ad is shown.
         */
        @Override
        protected void onPostExecute(Void flag) {

            AppDebugLog.println("In onPostExecute : " + sortedNameKeyList.size() + " : " + duplicateEmailHashmap.size());
            isSelectAll = true;
            toolbarCheckBoxClicked();
            cancelProgressDialog();    //hide the progress dialog indicator
            DuplicateEmailsActivity.super.showInterstitialAd();
        }
    }

    //Adapter class
    private class DuplicateEmailAdapter extends BaseAdapter {

        Context context;
        LayoutInflater mInflater;
        /**
         * Group of the row most recently bound by getView; it is overwritten on every call.
         */
        ArrayList<Contact> similarContacts;

        public DuplicateEmailAdapter(Context context) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Row count is the number of groups still in the map.
         */
        @Override
        public int getCount() {
            return duplicateEmailHashmap.size();
        }

        /**
         * Returns the row's contact group, or null when its entry has no second part.
         */
        @Override
        public Object getItem(int position) {
            String[] parts = sortedNameKeyList.get(position).split(AppConstant.DUPLICATE_CONTACTS_KEY_SEPARATOR);
            return parts.length >= 2 ? duplicateEmailHashmap.get(parts[1]) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Uses the view-holder pattern, so recycled rows skip inflation and lookups. A row shows
         * the first contact's name as heading and the rest joined by spaces: Ann, Bob and Cy give
         * "Ann" and "Bob Cy". Rows whose entry or group is missing are returned without being
         * rebound.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            cellHolder holder;

            if (convertView == null) {

                convertView = mInflater.inflate(R.layout.cell_duplicate_contacts, null);

                holder = new cellHolder();
                holder.nameHeading = (TextView) convertView.findViewById(R.id.txtHeader);
                holder.similarNames = (TextView) convertView.findViewById(R.id.txtSubHeaer);
                holder.key = (TextView) convertView.findViewById(R.id.keyDuplicateContact);
                holder.image = (ImageView) convertView.findViewById(R.id.contactImage);
                holder.checkbox = (ImageView) convertView.findViewById(R.id.checkBox);
                holder.contactCircle = (ContactImageView) convertView.findViewById(R.id.contactImageCircle);

                convertView.setTag(holder);
            } else {
                holder = (cellHolder) convertView.getTag();
            }

            String listEntry = sortedNameKeyList.get(position);
            String key;
            String[] parts = listEntry.split(AppConstant.DUPLICATE_CONTACTS_KEY_SEPARATOR);
            if (parts.length >= 2) {

                key = parts[1];
                similarContacts = duplicateEmailHashmap.get(key);
                if (similarContacts != null && similarContacts.size() > 0) {

                    String similarNames = "";
                    holder.nameHeading.setText(similarContacts.get(0).getDisplayName());

                    for (int i = 1; i < similarContacts.size(); i++) {
                        Contact contact = similarContacts.get(i);
                        if (i == 1) {
                            similarNames += contact.getDisplayName();
                        } else {
                            similarNames += " " + contact.getDisplayName();
                        }
                    }
                    holder.similarNames.setText(similarNames);
                    holder.key.setText(getString(R.string.lbl_key_email) + " " + key);
                    holder.checkbox.setVisibility(View.VISIBLE);
                    // Both image views are hidden first, because a recycled row may have shown
                    // either one, and then exactly one is shown again.
                    holder.image.setVisibility(View.GONE);
                    holder.contactCircle.setVisibility(View.GONE);
                    Bitmap bitmap = similarContacts.get(0).getContactImage();
                    if (bitmap == null) {
                        holder.contactCircle.setVisibility(View.VISIBLE);
                        String name = similarContacts.get(0).getDisplayName();
                        // An empty display name is replaced by a constant, so substring(0, 1)
                        // always has a character to take.
                        if (name.length() <= 0) {
                            name = AppConstant.CONTACT_CIRCLE_FIRST_LETTER_NO_NAME;
                        }
                        String firstLetterStr = name.substring(0, 1);
                        holder.contactCircle.setFirstLetter(firstLetterStr);
                        holder.contactCircle.setCircleColor(similarContacts.get(0).getContactImgCircleColor());
                        holder.contactCircle.setTag(position);
                    } else {
                        holder.image.setVisibility(View.VISIBLE);
                        holder.image.setImageBitmap(bitmap);
                        holder.image.setTag(position);
                    }


                    // Selection is matched by the full list entry, the same value stored as the
                    // checkbox tag below.
                    boolean isChecked = selectedContactKeys.contains(listEntry);

                    if (isChecked) {
                        holder.checkbox.setImageResource(R.drawable.icon_checkbox_checked);
                    } else {
                        holder.checkbox.setImageResource(R.drawable.icon_checkbox_unchecked);
                    }

                    holder.checkbox.setColorFilter(ContextCompat.getColor(DuplicateEmailsActivity.this, R.color.cell_checkbox_color));
                    // checkBoxClicked reads this tag to learn which entry was toggled.
                    holder.checkbox.setTag(listEntry);
                    holder.checkbox.setOnClickListener(DuplicateEmailsActivity.this);
                }
            }
            return convertView;
        }

        /**
         * Caches one row's views, stored as the row view's tag.
         */
        private class cellHolder {
            private TextView nameHeading;
            private TextView similarNames;
            private TextView key;
            private ImageView image;
            private ImageView checkbox;
            private ContactImageView contactCircle;

        }
    }
}
