/*
 * Lists groups of contacts that share a key from the application's shared map, lets the user tick
 * groups, and merges each ticked group into one phone-book contact in the background. Rows follow
 * sortedNameKeyList. Each entry is split on DUPLICATE_CONTACTS_KEY_SEPARATOR and its second
 * segment is the map key, while selections store the whole entry string. Tapping a row opens
 * SelectContactsForMergeActivity for that position, and onResume drops that group if the shared
 * merge flag was set. A bulk merge is confirmed through a dialog; MergeContactsTask then prunes
 * overlapping selections, backs up, deletes and re-adds contacts, and removes each finished group
 * from the list and map on the UI thread.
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
 * The activity is also the row checkbox listener, the confirmation dialog listener, the list item
 * listener and the interstitial ad listener, so each callback below feeds back into the same
 * selection state.
 */
public class DuplicatePhonesActivity extends CustomActivity implements View.OnClickListener, DialogInterface.OnClickListener, AdapterView.OnItemClickListener, InterstitialAdInterface {

    private ApplicationData appData;
    /**
     * True while the toolbar checkbox shows checked. checkBoxClicked sets it when every row is
     * ticked and clears it on any untick.
     */
    private boolean isSelectAll;
    /**
     * These menu items exist only after onCreateOptionsMenu runs; the selection handlers toggle
     * btnMerge visibility through them.
     */
    private MenuItem btnMerge, btnCheckBox;
    private DuplicatePhoneAdapter adapter;
    private ProgressDialog mProgressDialog;
    /**
     * Message shown by showProgressDialog; it is set just before the dialog is shown.
     */
    private String progressBarMsg = "";
    private ListView listview;
    /**
     * Maps a group key to the contacts in that group; rows and the merge task look groups up here
     * and remove them once merged.
     */
    private HashMap<String, ArrayList<Contact>> duplicatePhoneHashmap;
    /**
     * Count of ticked rows, kept equal to the size of selectedContactKeys by the checkbox handlers
     * and used to show or hide the merge action.
     */
    private int selectCount;
    private Set<String> keys;
    private ArrayList<String> keyList;
    /**
     * Holds whole sortedNameKeyList entries, not bare map keys, so any lookup here must use the
     * unsplit string.
     */
    private ArrayList<String> selectedContactKeys;
    /**
     * Scratch list that setRevisedMap rebuilds with selected entries dropped from a merge because
     * they share a contact with an earlier selected group.
     */
    private ArrayList<String> removedKeys;
    private Toolbar toolbar;
    /**
     * Position of the row last opened for a manual merge, or -1 when none is pending; onResume
     * consumes it and resets it.
     */
    private int clickedPosition;
    /**
     * Sets the row order. Each entry splits on DUPLICATE_CONTACTS_KEY_SEPARATOR, and its second
     * segment is the key into duplicatePhoneHashmap.
     */
    private ArrayList<String> sortedNameKeyList;


    /**
     * The toolbar and list view are found before initialize because setToolbar and setList use
     * them directly.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duplicate_contacts);
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        this.listview = (ListView) findViewById(R.id.listView);
        initialize();
    }

    private void initialize() {
        this.appData = ApplicationData.getSharedInstance();
        this.appData.setActivityOrientation(this);
        // Starting at -1 keeps the first onResume after creation from removing any row.
        this.clickedPosition = -1;
        setToolbar();
        this.duplicatePhoneHashmap = this.appData.getSharedHashMap();
        // Without a shared map there is nothing to list, so the screen closes and the rest of the
        // setup is skipped.
        if (duplicatePhoneHashmap == null)
            finish();
        else {
            keys = duplicatePhoneHashmap.keySet();
            keyList = new ArrayList<String>(keys);
            this.isSelectAll = false;
            this.selectCount = 0;
            this.selectedContactKeys = new ArrayList<String>();
            this.removedKeys = new ArrayList<>();
            // Row order is taken from the shared data object rather than built here.
            this.sortedNameKeyList = this.appData.getSortedNameKeyList();
            setList();
            loadAds();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppDebugLog.println("In onResume of DuplicatePhonesActivity : "+this.appData.isAnyContactMerged+" : "+this.clickedPosition+" : "+this.duplicatePhoneHashmap.size());
        // Runs only after a row was opened and the other screen set the merge flag; on the first
        // resume after creation, clickedPosition is -1, so nothing happens.
        if (this.appData.isAnyContactMerged && this.clickedPosition!=-1) {
            if (this.clickedPosition < this.sortedNameKeyList.size()) {
                String keyStr = this.sortedNameKeyList.get(this.clickedPosition);
                // Example: if clickedPosition is 2, entry 2 is split and its second segment is the
                // map key; an entry without that segment is left in place.
                String[] keyParts = keyStr.split(AppConstant.DUPLICATE_CONTACTS_KEY_SEPARATOR);
                if (keyParts.length > 1) {
                    String key = keyParts[1];
                    // Removal happens only while the key is still mapped, so a group that is
                    // already gone is not touched twice.
                    if (duplicatePhoneHashmap.containsKey(key)) {
                        this.sortedNameKeyList.remove(keyStr);
                        duplicatePhoneHashmap.remove(key);
                        AppDebugLog.println("After In onResume of DuplicatePhonesActivity : "+this.clickedPosition+" : "+this.duplicatePhoneHashmap.size());
                        setList();
                    }
                }
            }
            // The flag and position are reset even when nothing was removed, so a later resume
            // cannot remove a row through a stale position.
            this.appData.isAnyContactMerged = false;
            this.clickedPosition = -1;
        }
    }

    private void setToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_duplicate_phones));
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
        this.btnMerge = menu.findItem(R.id.action_merge);
        this.appData.setToolBarIcon(this,this.btnMerge, R.drawable.icon_merge, R.color.toolbar_icon_color);
        // Merge stays hidden until at least one group is ticked, and the select-all checkbox is
        // hidden when there are no groups at all.
        this.btnMerge.setVisible(false);
        this.btnCheckBox = menu.findItem(R.id.action_checkbox);
        this.appData.setToolBarIcon(this,this.btnCheckBox, R.drawable.icon_checkbox_unchecked, R.color.toolbar_icon_color);
        if(this.duplicatePhoneHashmap.size()<=0)
        btnCheckBox.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_merge:
                this.btnMerge = item;
                mergeClicked();
                break;
            case R.id.action_checkbox:
                this.btnCheckBox = item;
                toolbarCheckBoxClicked();
                break;
            default:
                return false;
        }

        return true;
    }

    private void mergeClicked() {
        // With nothing ticked the tap is ignored; otherwise the dialog's buttons report back to
        // onClick(DialogInterface, int).
        if (this.selectedContactKeys.size() > 0) {
            this.appData.showConfirmationAlert(this, getString(R.string.alert_title_confirm), getString(R.string.alert_body_auto_merge), getString(R.string.btn_ok), getString(R.string.btn_cancel), this, this);
        }
    }

    /**
     * Toggles between ticking every row and ticking none. The selection is cleared first in both
     * cases, so select-all rebuilds it from sortedNameKeyList in row order. Example: with three
     * rows, select-all leaves three entries and selectCount 3, which shows merge; the next tap
     * leaves both empty and hides merge. onPostExecute relies on the second branch to reset the
     * screen after a merge.
     */
    private void toolbarCheckBoxClicked() {
        this.selectedContactKeys.clear();
        if (!this.isSelectAll) {
            this.isSelectAll = true;
            this.appData.setToolBarIcon(this,this.btnCheckBox, R.drawable.icon_checkbox_checked, R.color.toolbar_icon_color);
            for (String key : this.sortedNameKeyList) {
                this.selectedContactKeys.add(key);
            }
            selectCount = this.selectedContactKeys.size();
        } else {
            selectCount = 0;
            this.isSelectAll = false;
            this.appData.setToolBarIcon(this,this.btnCheckBox, R.drawable.icon_checkbox_unchecked, R.color.toolbar_icon_color);
        }
        if (selectCount > 0) {
            btnMerge.setVisible(true);
        } else {
            btnMerge.setVisible(false);
        }
        setList();
    }

    /**
     * The first call creates the adapter, wires item clicks and sets the empty-state text; every
     * call then redraws rows from the current list, map and selection.
     */
    private void setList() {
        if (adapter == null) {
            this.adapter = new DuplicatePhoneAdapter(this);
            this.listview.setAdapter(this.adapter);
            this.listview.setOnItemClickListener(this);
            TextView txtNoRecords = (TextView) findViewById(R.id.txtNoRecords);
            txtNoRecords.setText(getString(R.string.noDuplicatePhone));
            this.listview.setEmptyView(txtNoRecords);
        }
        this.adapter.notifyDataSetChanged();
    }

    /**
     * The tapped checkbox carries its row's whole list entry as its tag, set in getView, which is
     * the same value stored in selectedContactKeys.
     */
    private void checkBoxClicked(View view) {
        ImageView checkBox = (ImageView) view;
        String key = (String) checkBox.getTag();
        boolean isChecked = this.selectedContactKeys.contains(key);
        if (!isChecked) {
            selectCount++;
            this.selectedContactKeys.add(key);
            // When the count reaches the number of rows, the toolbar checkbox switches to checked,
            // matching what select-all would show.
            if (selectCount == this.sortedNameKeyList.size()) {
                this.isSelectAll = true;
                this.appData.setToolBarIcon(this,this.btnCheckBox, R.drawable.icon_checkbox_checked, R.color.toolbar_icon_color);
            }
        } else {
            selectCount--;
            this.selectedContactKeys.remove(key);
            // Any untick clears select-all, so the next toolbar tap selects everything again
            // instead of clearing.
            this.isSelectAll = false;
            this.appData.setToolBarIcon(this,this.btnCheckBox, R.drawable.icon_checkbox_unchecked, R.color.toolbar_icon_color);
        }
        if (selectCount > 0) {
            btnMerge.setVisible(true);
        } else {
            btnMerge.setVisible(false);
        }
        setList();
    }

    /**
     * Drops from the selection every group that shares a contact with an earlier selected group
     * still in the merge, so no contact is merged by two groups in one run. Example: selected A
     * {x,y}, B {y,z}, C {w}. Checking A finds y in B, so B is marked; B is then skipped as a
     * starting group, and C has no later group. The selection becomes A, C, and B stays listed
     * unmerged. Matching uses contains, so it follows Contact's equals.
     */
    private void setRevisedMap() {
        this.removedKeys.clear();
        AppDebugLog.println("Before selectedContactKeys in setRevisedMap : "+this.selectedContactKeys.size());
        for(String key : this.selectedContactKeys)
        {
            AppDebugLog.println("selectedContactKey in setRevisedMap : "+key);
        }
        for (int i = 0; i < this.selectedContactKeys.size(); i++) {
            String key = this.selectedContactKeys.get(i);
            if (!this.removedKeys.contains(key)) {
                String[] keyParts = key.split(AppConstant.DUPLICATE_CONTACTS_KEY_SEPARATOR);
                if (keyParts.length > 1) {
                    key = keyParts[1];
                    ArrayList<Contact> contacts = this.duplicatePhoneHashmap.get(key);
                    if (contacts != null) {
                        // The enhanced for loop keeps its own iterator over the starting group, so
                        // reassigning contacts and key inside the inner loop does not change which
                        // contacts are checked here.
                        for (Contact contact : contacts) {
                            for (int j = (i + 1); j < this.selectedContactKeys.size(); j++) {
                                keyParts = this.selectedContactKeys.get(j).split(AppConstant.DUPLICATE_CONTACTS_KEY_SEPARATOR);
                                if (keyParts.length > 1) {
                                    key = keyParts[1];
                                    contacts = this.duplicatePhoneHashmap.get(key);
                                    if (contacts != null) {
                                        if (contacts.contains(contact)) {
                                            // Each dropped entry is recorded once, even when
                                            // several contacts match.
                                            if (!this.removedKeys.contains(this.selectedContactKeys.get(j)))
                                                this.removedKeys.add(this.selectedContactKeys.get(j));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        AppDebugLog.println("removedKeys in setRevisedMap : "+this.removedKeys.size());
        // Entries are removed only after the scan, so indexes in selectedContactKeys stay stable
        // while the nested loops run.
        for(String key : this.removedKeys)
        {
            AppDebugLog.println("removedKey in setRevisedMap : "+key);
            if (this.selectedContactKeys.contains(key))
                this.selectedContactKeys.remove(key);
        }
        AppDebugLog.println("After selectedContactKeys in setRevisedMap : "+this.selectedContactKeys.size());
    }


    /**
     * Sets both shared flags, and leaves the screen only when no groups remain, so a user with
     * groups left stays on the list.
     */
    private void closeScreen() {
        this.appData.isAnyContactMerged = true;
        this.appData.isAnyContactDeleted = true;
        if(this.duplicatePhoneHashmap.size()<=0)
            finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The stored position lets onResume find this row's entry; it is also passed to the merge
        // screen under KEY_POSITION.
        this.clickedPosition = position;
        // A merge flag left by an earlier bulk merge is cleared, so only a merge made from this
        // group removes it on return.
        this.appData.isAnyContactMerged = false;
        Intent i = new Intent(this, SelectContactsForMergeActivity.class);
        i.putExtra(AppConstant.KEY_POSITION,this.clickedPosition);
        startActivity(i);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button starts a merge; any other button does nothing here.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                // The confirmation dialog is dismissed before the progress dialog appears.
                dialog.cancel();
                progressBarMsg = getResources().getString(R.string.alert_body_duplicate_phones_merging);
                showProgressDialog();
                MergeContactsTask mergeContactsTask = new MergeContactsTask();
                mergeContactsTask.execute();
                break;

        }
    }

    /**
     * Reuses the existing dialog or creates one, then resets progress and max to zero. The real
     * max is set in MergeContactsTask.onPreExecute, which runs on the UI thread before the
     * background work. The dialog cannot be cancelled, so the user cannot leave it during a merge,
     * and it is not shown once the activity is finishing.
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
        if (!isFinishing()) {
            mProgressDialog.show();
        }
    }

    /**
     * Nulling the field after cancelling makes the next showProgressDialog build a fresh dialog;
     * while the activity is finishing, the dialog is left as it is.
     */
    private void cancelProgressDialog() {
        if (!isFinishing()) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.cancel();
                mProgressDialog = null;
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            // Only row checkboxes reach this branch, because getView registers the activity as
            // their click listener.
            case R.id.checkBox:
                checkBoxClicked(view);
                break;
            default:
                break;
        }
    }


    /**
     * Rows are bound by sortedNameKeyList position and resolved through duplicatePhoneHashmap,
     * while the row count comes from the map size; the removal code elsewhere removes from both
     * together.
     */
    private class DuplicatePhoneAdapter extends BaseAdapter {

        Context context;
        LayoutInflater mInflater;
        /**
         * Set on each getView call to the group being bound; it keeps nothing between rows.
         */
        ArrayList<Contact> similarContacts;


        public DuplicatePhoneAdapter(Context context) {
            this.context = context;
            this.mInflater = LayoutInflater.from(this.context);
        }

        @Override
        public int getCount() {
            return DuplicatePhonesActivity.this.duplicatePhoneHashmap.size();
        }

        @Override
        public Object getItem(int position) {
            String[] parts = sortedNameKeyList.get(position).split(AppConstant.DUPLICATE_CONTACTS_KEY_SEPARATOR);
            // Returns null when the entry has no second segment.
            return parts.length >= 2 ? duplicatePhoneHashmap.get(parts[1]) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            cellHolder holder;
            // Views are inflated and cached on first use; a recycled row reuses the cellHolder
            // stored in its tag.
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
            String[] parts = listEntry.split(AppConstant.DUPLICATE_CONTACTS_KEY_SEPARATOR);
            if(parts.length>=2) {
                String key = parts[1];
                this.similarContacts = duplicatePhoneHashmap.get(key);
                if (this.similarContacts != null) {
                    if (this.similarContacts.size() > 0) {
                        // The heading is the first contact's name and the rest are joined with
                        // single spaces. Example: [Ann, Bob, Cy] gives heading Ann and subheading
                        // "Bob Cy"; a one-contact group gets an empty subheading.
                        String similarNames = "";
                        holder.nameHeading.setText(this.similarContacts.get(0).getDisplayName());
                        for (int i = 1; i < this.similarContacts.size(); i++) {
                            Contact contact = this.similarContacts.get(i);
                            if (i == 1) {
                                similarNames += contact.getDisplayName();
                            } else {
                                similarNames += (" " + contact.getDisplayName());
                            }
                        }
                        holder.similarNames.setText(similarNames);
                        holder.key.setText(getString(R.string.lbl_key_phone)+" "+key);
                        holder.checkbox.setVisibility(View.VISIBLE);
                        // Both avatar views are hidden before one is shown again, because a
                        // recycled row may still show the previous row's picture or circle.
                        holder.image.setVisibility(View.GONE);
                        holder.contactCircle.setVisibility(ImageView.GONE);

                        Bitmap bitmap = this.similarContacts.get(0).getContactImage();
                        if(bitmap == null){
                            holder.contactCircle.setVisibility(ContactImageView.VISIBLE);
                            String name = this.similarContacts.get(0).getDisplayName();
                            // An empty display name falls back to
                            // CONTACT_CIRCLE_FIRST_LETTER_NO_NAME before its first character is
                            // taken.
                            if(name.length()<=0)
                                name = AppConstant.CONTACT_CIRCLE_FIRST_LETTER_NO_NAME;
                            String firstLetterStr = name.substring(0, 1);
                            holder.contactCircle.setFirstLetter(firstLetterStr);
                            holder.contactCircle.setCircleColor(this.similarContacts.get(0).getContactImgCircleColor());
                            holder.contactCircle.setTag(position);
                        } else {
                            holder.image.setVisibility(ImageView.VISIBLE);
                            holder.image.setImageBitmap(bitmap);
                            holder.image.setTag(position);
                        }
                        boolean isChecked = selectedContactKeys.contains(listEntry);
                        if (isChecked) {
                            holder.checkbox.setImageResource(R.drawable.icon_checkbox_checked);
                        } else {
                            holder.checkbox.setImageResource(R.drawable.icon_checkbox_unchecked);
                        }
                        holder.checkbox.setColorFilter(ContextCompat.getColor(DuplicatePhonesActivity.this, R.color.cell_checkbox_color));
                        // The tag is the whole list entry, so checkBoxClicked stores the same
                        // string that sets the checked state above.
                        holder.checkbox.setTag(listEntry);
                        holder.checkbox.setOnClickListener(DuplicatePhonesActivity.this);
                    }
                }
            }
            return convertView;
        }

        /**
         * Holds the row's views so that recycled rows skip findViewById.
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


    /**
     * Runs one merge pass over the pruned selection: onPreExecute sizes the progress bar,
     * doInBackground merges group by group, and onPostExecute resets the selection and shows an
     * interstitial ad.
     */
    private class MergeContactsTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            int total = selectedContactKeys.size();
            AppDebugLog.println("total in onPreExecute of MergeContactsTask : " + total);
            // Max is the number of selected entries at this point; doInBackground reports index +
            // 1 after each group.
            mProgressDialog.setMax(total);

        }

        @Override
        protected Void doInBackground(Void... args) {
            // Pruning runs before the backup and the loop so that both see the same reduced
            // selection.
            DuplicatePhonesActivity.this.setRevisedMap();
            DuplicatePhonesActivity.this.appData.getMergeContactBackUp(selectedContactKeys, duplicatePhoneHashmap);
            int totalDeletedContacts = 0;
            for (String keyStr : selectedContactKeys) {
                // indexOf gives the first matching position, and progress is reported as index +
                // 1, so the third entry reports 3.
                int index = selectedContactKeys.indexOf(keyStr);
                String[] keyParts = keyStr.split(AppConstant.DUPLICATE_CONTACTS_KEY_SEPARATOR);
                if (keyParts.length > 1) {
                    String key = keyParts[1];
                    AppDebugLog.println("key in MergeContactsTask : "+key);
                    ArrayList<Contact> contacts = duplicatePhoneHashmap.get(key);
                    AppDebugLog.println("contacts in MergeContactsTask : "+contacts);
                    if (contacts != null) {
                        if (contacts.size() > 0) {
                            // A null merged contact skips deletion and re-adding for that group
                            // and leaves it in the list and map, but progress is still published.
                            Contact mergedContact = DuplicatePhonesActivity.this.appData.getMergedContact(contacts);
                            if (mergedContact != null) {
                                AppDebugLog.println("Merged Contact in MergeContactsTask : " + mergedContact.getDisplayName());
                                for (int i = 0; i < contacts.size(); i++) {
                                    Contact contact = contacts.get(i);
                                    // Each original is deleted from the phone book and from the
                                    // shared account's list; the per-contact counts are summed
                                    // only for the final log line.
                                    int deletedContacts = DuplicatePhonesActivity.this.appData.deleteContactFromPhoneBook(contact);
                                    totalDeletedContacts += deletedContacts;
                                    if (DuplicatePhonesActivity.this.appData.getContactAccount().getContacts().contains(contact)) {
                                        DuplicatePhonesActivity.this.appData.getContactAccount().getContacts().remove(contact);
                                    }
                                }

                                AddPhoneBookContact phoneBook = new AddPhoneBookContact(appData.getContext(), mergedContact);
                                int result = phoneBook.addContact();
                                AppDebugLog.println("result in MergeContactsTask :" + result);
                                // The merged contact joins the shared account's list only when
                                // addContact returns a positive result.
                                if (result > 0) {
                                    DuplicatePhonesActivity.this.appData.getContactAccount().getContacts().add(mergedContact);
                                }
                                // The group leaves both the list and the map whenever a merged
                                // contact was produced, even if adding it failed. That happens on
                                // the UI thread, where the adapter reads them.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DuplicatePhonesActivity.this.sortedNameKeyList.remove(keyStr);
                                        DuplicatePhonesActivity.this.duplicatePhoneHashmap.remove(key);
                                        DuplicatePhonesActivity.this.adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                            publishProgress(index + 1);
                        }
                    }
                }
            }
            AppDebugLog.println("totalDeletedContacts in MergeContactsTask : "+totalDeletedContacts);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... args) {
            super.onProgressUpdate(args);
            // The null check covers a dialog that has already been cancelled and cleared.
            if (mProgressDialog != null)
                mProgressDialog.setProgress(args[0]);

        }

        @Override
        protected void onPostExecute(Void flag) {
            AppDebugLog.println("In onPostExecute : "+DuplicatePhonesActivity.this.sortedNameKeyList.size()+" : "+DuplicatePhonesActivity.this.duplicatePhoneHashmap.size());
            // Setting isSelectAll first makes toolbarCheckBoxClicked take its clearing branch: the
            // selection is emptied, the toolbar checkbox is unchecked, merge is hidden and rows
            // are redrawn.
            DuplicatePhonesActivity.this.isSelectAll = true;
            DuplicatePhonesActivity.this.toolbarCheckBoxClicked();
            cancelProgressDialog();
            // The ad's close is reported through interstitialAdClosed, which leads to closeScreen.
            DuplicatePhonesActivity.super.showInterstitialAd();
        }
    }


    /*Admob Ads implementation*/

    private void loadAds() {
        // Registers this activity as the interstitial listener, so interstitialAdClosed receives
        // the close report.
        super.loadBannerAd((AdView) findViewById(R.id.adView));
        super.loadInterstitialAd(getString(R.string.contacts_interstitial_ad_unit_id), false, this);
    }

    @Override
    public void interstitialAdClosed() {
        // Once the registered listener reports the ad closed, the flags are set, and the screen
        // closes only if every group has been merged.
        closeScreen();
    }

}
