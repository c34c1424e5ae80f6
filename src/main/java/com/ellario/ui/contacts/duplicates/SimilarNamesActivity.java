/*
 * Lists groups of contacts with similar names, read from lists that the shared ApplicationData
 * instance has already built, and lets the user merge them. A group is merged either by itself in
 * SelectContactsForMergeActivity or in bulk by a background task. Each entry of the sorted key
 * list carries a map key after the duplicate-contacts separator, and the hash map gives that
 * group's contacts; the adapter, the merge task and onResume all split entries the same way and
 * remove a group from both structures together. A bulk merge goes from confirmation dialog to
 * progress dialog to MergeContactsTask, then to an interstitial ad whose closing may finish the
 * screen.
 */
package com.ellario.ui.contacts.duplicates;

import android.annotation.SuppressLint;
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

public class SimilarNamesActivity extends CustomActivity implements View.OnClickListener, DialogInterface.OnClickListener, AdapterView.OnItemClickListener, InterstitialAdInterface {

    private Toolbar toolbar;
    private ListView listview;
    /**
     * Entries are split on AppConstant.DUPLICATE_CONTACTS_KEY_SEPARATOR and the second part is the
     * key into similarNamesHashMap; entries without a second part are skipped wherever they are
     * read.
     */
    private ArrayList<String> sortedNameKeyList;
    /**
     * Maps a group key to the contacts in that group; if it is null at start the screen finishes
     * at once.
     */
    private HashMap<String, ArrayList<Contact>> similarNamesHashMap;
    private SimilarNamesAdapter adapter;
    private boolean isSelectAll;
    /**
     * Both items are first assigned in onCreateOptionsMenu, and every selection change afterwards
     * sets their icon or visibility, so selection relies on the menu having been created.
     */
    private MenuItem btnCheckBox, btnMerge;
    /**
     * Number of selected groups, kept equal to selectedContactKeys.size() by both checkBoxClicked
     * methods; the merge item is visible only while it is above zero.
     */
    private int selectCount;
    /**
     * Holds whole key-list entries, separator included, not bare map keys, because row checkbox
     * tags and the checked-state test in getView use the full entry.
     */
    private ArrayList<String> selectedContactKeys;
    private ApplicationData appData;

    private ProgressDialog mProgressDialog;
    private String progressBarMsg = "";
    /**
     * Row index opened in SelectContactsForMergeActivity, or -1 when none; onResume uses it to
     * drop that group after a merge.
     */
    private int clickedPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duplicate_contacts);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        listview = (ListView) findViewById(R.id.listView);

        initialize();
    }

    /**
     * Reads the shared key list and map after setting up the toolbar; with no map the activity
     * finishes and returns before the adapter, selection and ads are set up.
     */
    private void initialize() {
        appData = ApplicationData.getSharedInstance();
        appData.setActivityOrientation(this);

        clickedPosition = -1;

        setToolbar();

        sortedNameKeyList = appData.getSortedNameKeyList();
        similarNamesHashMap = appData.getSharedHashMap();

        if (similarNamesHashMap == null) {
            finish();
            return;
        }

        isSelectAll = false;
        selectCount = 0;

        selectedContactKeys = new ArrayList<String>();


        setList();

        loadAds();
    }

    /**
     * Runs when the interstitial ad shown after a bulk merge is closed. Records in ApplicationData
     * that contacts were merged and deleted, and leaves the screen only when no groups remain, so
     * unmerged groups stay listed.
     */
    private void closeScreen() {
        AppDebugLog.println("In closeScreen of SimilarNamesActivity : " + similarNamesHashMap.size());
        appData.isAnyContactMerged = true;
        appData.isAnyContactDeleted = true;

        if (similarNamesHashMap.size() <= 0) {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        AppDebugLog.println("In onResume of SimilarNamesActivity : " + appData.isAnyContactMerged + " : " + clickedPosition + " : " + similarNamesHashMap.size());

        // A set merge flag plus a valid clickedPosition means the group opened from this row was
        // merged, so its entry and map key are dropped and the list redrawn; the bound check
        // covers a list that has shrunk meanwhile.
        if (appData.isAnyContactMerged && clickedPosition != -1 && clickedPosition < sortedNameKeyList.size()) {
            String keyStr, keyArr[], key;
            keyStr = sortedNameKeyList.get(clickedPosition);
            keyArr = keyStr.split(AppConstant.DUPLICATE_CONTACTS_KEY_SEPARATOR);

            if (keyArr.length > 1) {
                key = keyArr[1];

                // Removal happens only when the map still holds the key, so an entry already
                // removed elsewhere is not touched twice.
                if (similarNamesHashMap.containsKey(key)) {
                    sortedNameKeyList.remove(keyStr);
                    similarNamesHashMap.remove(key);

                    AppDebugLog.println("After In onResume of SimilarNamesActivity : " + clickedPosition + " : " + similarNamesHashMap.size());

                    setList();
                }
            }

            // Both are reset whether or not a group was removed, so a later resume cannot remove a
            // different group.
            appData.isAnyContactMerged = false;

            clickedPosition = -1;
        }
    }

    private void setToolbar() {
        /* To populate the Toolbar with our options */
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_similar_names));
        toolbar.setTitleTextColor(ContextCompat
                .getColor(this, R.color.toolbar_title_txt_color));

        // The back icon is tinted with SRC_ATOP to the nav icon colour; tapping it finishes the
        // activity.
        Drawable btnBack = ContextCompat.getDrawable(this, R.drawable.icon_back);
        btnBack.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_nav_icon_color), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(btnBack);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backClicked();
            }
        });
    }

    private void backClicked() {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_merge_with_selection, menu);

        btnMerge = menu.findItem(R.id.action_merge);
        appData.setToolBarIcon(this, btnMerge, R.drawable.icon_merge, R.color.toolbar_icon_color);
        // Merge stays hidden until a group is selected; the select-all box is hidden when there
        // are no groups at all.
        btnMerge.setVisible(false);

        btnCheckBox = menu.findItem(R.id.action_checkbox);
        appData.setToolBarIcon(this, btnCheckBox, R.drawable.icon_checkbox_unchecked, R.color.toolbar_icon_color);
        if (similarNamesHashMap.size() <= 0) {
            btnCheckBox.setVisible(false);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = true;

        switch (item.getItemId()) {
            case R.id.action_checkbox:
                btnCheckBox = item;
                checkBoxClicked();
                break;
            case R.id.action_merge:
                btnMerge = item;
                mergeClicked();
                break;
            default:
                // Unknown items return false so the framework's default handling still applies.
                flag = false;
                break;
        }

        return flag;
    }

    private void mergeClicked() {
        // The confirmation appears only with at least one group selected; this activity is passed
        // as the listener, so its positive button arrives in onClick(DialogInterface, int).
        if (selectedContactKeys.size() > 0) {
            appData.showConfirmationAlert(this, getString(R.string.alert_title_confirm), getString(R.string.alert_body_auto_merge), getString(R.string.btn_ok), getString(R.string.btn_cancel), this, this);
        }
    }

    private void checkBoxClicked() {
        // Selection is cleared first so selecting all never adds an entry twice. Example: with 4
        // groups, the first press adds all 4 entries, sets selectCount to 4 and shows merge; a
        // second press leaves the selection empty, sets the count to 0 and hides merge.
        selectedContactKeys.clear();

        if (!(isSelectAll)) {
            isSelectAll = true;

            appData.setToolBarIcon(this, btnCheckBox, R.drawable.icon_checkbox_checked, R.color.toolbar_icon_color);
            for (String key : sortedNameKeyList) {
                selectedContactKeys.add(key);
            }

            selectCount = selectedContactKeys.size();
        } else {
            selectCount = 0;
            isSelectAll = false;
            appData.setToolBarIcon(this, btnCheckBox, R.drawable.icon_checkbox_unchecked, R.color.toolbar_icon_color);
        }

        if (selectCount > 0) {
            btnMerge.setVisible(true);
        } else {
            btnMerge.setVisible(false);
        }

        // Redrawing updates every row's checkbox icon to match the new selection.
        setList();
    }

    /**
     * Creates the adapter, click listener and empty-text view once; later calls only redraw rows
     * from the current list, map and selection.
     */
    private void setList() {
        if (adapter == null) {
            adapter = new SimilarNamesAdapter(this);
            listview.setAdapter(adapter);
            listview.setOnItemClickListener(this);

            TextView txtNoRecords = (TextView) findViewById(R.id.txtNoRecords);
            txtNoRecords.setText(getString(R.string.noSimilarNames));

            listview.setEmptyView(txtNoRecords);
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Toggles one group from its row checkbox, whose tag is the full entry set in getView. Ticking
     * the last unticked group turns on select-all: with 3 groups and 2 ticked, the third makes
     * selectCount 3 and checks the toolbar box. Unticking any group always clears select-all.
     */
    private void checkBoxClicked(View view) {
        ImageView checkBox = (ImageView) view;

        String key = (String) checkBox.getTag();

        boolean isChecked = selectedContactKeys.contains(key);

        if (!(isChecked)) {
            selectCount++;
            selectedContactKeys.add(key);

            if (selectCount == sortedNameKeyList.size()) {
                isSelectAll = true;
                appData.setToolBarIcon(this, btnCheckBox, R.drawable.icon_checkbox_checked, R.color.toolbar_icon_color);
            }
        } else {
            selectCount--;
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

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        clickedPosition = position;
        // A merge flag left by an earlier bulk merge is cleared, so only a merge made from this
        // group removes it on return.
        appData.isAnyContactMerged = false;

        // The row position goes out as an extra and stays in clickedPosition so onResume can find
        // the group again.
        Intent i = new Intent(this, SelectContactsForMergeActivity.class);
        i.putExtra(AppConstant.KEY_POSITION, clickedPosition);
        startActivity(i);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button starts the merge; the progress dialog is shown before the task
        // starts so onPreExecute can set the maximum on an existing dialog.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            dialog.cancel();

            progressBarMsg = (getResources().getString(R.string.alert_body_similar_names_merging));

            showProgressDialog();

            // launch the background task
            MergeContactsTask mergeContactsTask = new MergeContactsTask();
            mergeContactsTask.execute();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.checkBox:
                checkBoxClicked(view);
                break;
            default:
                break;
        }
    }

    private void showProgressDialog() {
        // An existing dialog is reused; its maximum starts at 0 and MergeContactsTask.onPreExecute
        // sets it to the number of selected groups. It cannot be cancelled, so the user waits for
        // the task.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }

        mProgressDialog.setMessage(progressBarMsg);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgress(0);
        mProgressDialog.setMax(0);

        if (!(isFinishing())) {
            mProgressDialog.show();
        }
    }

    /**
     * Dismisses only while the activity is alive and the dialog showing; clearing the field makes
     * the next showProgressDialog build a new dialog.
     */
    private void cancelProgressDialog() {
        if (!(isFinishing())) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.cancel();

                mProgressDialog = null;
            }
        }
    }

    private void loadAds() {
        super.loadBannerAd((AdView) findViewById(R.id.adView));
        // This activity is passed as the InterstitialAdInterface, so closing the ad calls
        // interstitialAdClosed.
        super.loadInterstitialAd(getString(R.string.contacts_interstitial_ad_unit_id), false, this);
    }

    @Override
    public void interstitialAdClosed() {
        closeScreen();
    }

    /**
     * onPreExecute, onProgressUpdate and onPostExecute run on the UI thread; doInBackground runs
     * on a worker thread and reaches the shared list and map only through runOnUiThread.
     */
    private class MergeContactsTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            int total = selectedContactKeys.size();
            AppDebugLog.println("total in onPreExecute of MergeContactsTask : " + total);

            mProgressDialog.setMax(total);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A backup of every selected group is taken before any contact is deleted.
            appData.getMergeContactBackUp(selectedContactKeys, similarNamesHashMap);

            int index, deletedContacts, totalDeletedContacts = 0;

            String key, keyArr[];
            ArrayList<Contact> contacts;
            Contact contact;

            for (String selectedKey : selectedContactKeys) {
                // Entries in the selection are unique, since both selection paths check or clear
                // first, so indexOf gives this entry's own position. Example: the third of five
                // selected groups publishes progress 3 of 5.
                index = selectedContactKeys.indexOf(selectedKey);
                keyArr = selectedKey.split(AppConstant.DUPLICATE_CONTACTS_KEY_SEPARATOR);

                if (keyArr.length > 1) {
                    key = keyArr[1];
                    AppDebugLog.println("key in MergeContactsTask : " + selectedKey);

                    contacts = similarNamesHashMap.get(key);
                    AppDebugLog.println("contacts in MergeContactsTask : " + contacts);

                    // A group missing from the map or empty publishes no progress; a null merged
                    // contact skips deletion and removal but still publishes progress.
                    if (contacts != null && contacts.size() > 0) {
                        Contact mergedContact = appData.getMergedContact(contacts);

                        if (mergedContact != null) {
                            AppDebugLog.println("Merged Contact in MergeContactsTask : " + mergedContact.getDisplayName());

                            // Originals are deleted from the phone book and from the account's
                            // in-memory list before the merged contact is added; the merged
                            // contact joins that list only when addContact returns a positive
                            // result.
                            for (int i = 0; i < contacts.size(); i++) {
                                contact = contacts.get(i);
                                deletedContacts = appData.deleteContactFromPhoneBook(contact);
                                totalDeletedContacts += deletedContacts;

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

                            // Remove the merged entry from the key list and the map, on the UI
                            // thread where the adapter reads them
                            final String mergedKey = key;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    sortedNameKeyList.remove(selectedKey);
                                    // Only the list and map are changed here, not
                                    // selectedContactKeys, which the loop iterates over.
                                    similarNamesHashMap.remove(mergedKey);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }

                        publishProgress((index + 1));
                    }
                }
            }

            AppDebugLog.println("totalDeletedContacts in MergeContactsTask : " + totalDeletedContacts);

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // The field is checked because cancelProgressDialog sets it to null.
            if (mProgressDialog != null) {
                mProgressDialog.setProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Void flag) {
            AppDebugLog.println("In onPostExecute : " + sortedNameKeyList.size() + " : " + similarNamesHashMap.size());

            // Setting isSelectAll true makes checkBoxClicked take its deselect branch: the
            // selection is emptied, the count zeroed, the toolbar box unchecked, merge hidden and
            // the list redrawn. The dialog is then closed and the interstitial shown, whose
            // closing leads to closeScreen.
            isSelectAll = true;
            checkBoxClicked();

            cancelProgressDialog();

            showInterstitialAd();
        }
    }

    /**
     * Draws one row per group and reads the activity's key list, map and selection directly, so
     * any change to them shows after notifyDataSetChanged.
     */
    private class SimilarNamesAdapter extends BaseAdapter {
        Context context;
        LayoutInflater mInflater;
        ArrayList<Contact> similarContacts;

        public SimilarNamesAdapter(Context context) {
            super();

            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The count comes from the map while rows are read by position from the key list, so
            // both must stay the same size; each removal in this activity drops one entry from
            // each.
            return similarNamesHashMap.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns that group's contact list, or null when the entry has no key part.
            String subStr[] = sortedNameKeyList.get(position).split(AppConstant.DUPLICATE_CONTACTS_KEY_SEPARATOR);
            return subStr.length >= 2 ? similarNamesHashMap.get(subStr[1]) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            cellHolder holder;

            // New rows are inflated once and their views cached in a cellHolder tag; recycled rows
            // reuse the holder.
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

            String subStr[] = listEntry.split(AppConstant.DUPLICATE_CONTACTS_KEY_SEPARATOR);

            if (subStr.length >= 2) {
                String key = subStr[1];

                similarContacts = similarNamesHashMap.get(key);

                // The first contact gives the heading and the rest are joined with single spaces.
                // Example: contacts A, B, C show heading "A" and line "B C"; a one-contact group
                // shows an empty second line.
                if (similarContacts != null && similarContacts.size() > 0) {
                    String similarNames = "";

                    // set name heading
                    holder.nameHeading.setText(similarContacts.get(0).getDisplayName());

                    for (int i = 1; i < similarContacts.size(); i++) {
                        Contact contact = similarContacts.get(i);

                        if (i == 1) {
                            similarNames += contact.getDisplayName();
                        } else {
                            similarNames += " " + contact.getDisplayName();
                        }
                    }

                    // set similar names
                    holder.similarNames.setText(similarNames);

                    // set key
                    holder.key.setText(getString(R.string.lbl_key_name) + " " + key);

                    // show checkbox
                    holder.checkbox.setVisibility(View.VISIBLE);

                    // Both image views are hidden first because a recycled row may have shown
                    // either; exactly one is made visible below.
                    holder.image.setVisibility(View.GONE);
                    holder.contactCircle.setVisibility(View.GONE);

                    Bitmap bm = similarContacts.get(0).getContactImage();

                    if (bm == null) {
                        holder.contactCircle.setVisibility(View.VISIBLE);

                        String name = similarContacts.get(0).getDisplayName();
                        // An empty display name is replaced with a constant so substring(0, 1) has
                        // a character to take.
                        if (!(name.length() > 0)) {
                            name = AppConstant.CONTACT_CIRCLE_FIRST_LETTER_NO_NAME;
                        }

                        String firstLetterStr = name.substring(0, 1);
                        holder.contactCircle.setFirstLetter(firstLetterStr);
                        holder.contactCircle.setCircleColor(similarContacts.get(0).getContactImgCircleColor());

                        holder.contactCircle.setTag(position);
                    } else {
                        holder.image.setVisibility(View.VISIBLE);
                        holder.image.setImageBitmap(bm);
                        holder.image.setTag(position);
                    }

                    // Checked state is tested with the full entry, the same form the checkbox tag
                    // and the selection list use.
                    boolean isChecked = selectedContactKeys.contains(listEntry);
                    if (isChecked) {
                        holder.checkbox.setImageResource(R.drawable.icon_checkbox_checked);
                    } else {
                        holder.checkbox.setImageResource(R.drawable.icon_checkbox_unchecked);
                    }

                    holder.checkbox.setColorFilter(ContextCompat
                            .getColor(SimilarNamesActivity.this, R.color.cell_checkbox_color));

                    // The tag lets checkBoxClicked(View) know which group the tapped box belongs
                    // to.
                    holder.checkbox.setTag(listEntry);
                    holder.checkbox.setOnClickListener(SimilarNamesActivity.this);
                }
            }

            return convertView;
        }

        /**
         * Cached child views of one row, stored as the row's tag.
         */
        private class cellHolder {
            private TextView nameHeading, similarNames, key;
            private ImageView image, checkbox;
            private ContactImageView contactCircle;
        }
    }
}
