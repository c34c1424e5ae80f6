/*
 * Lists groups of duplicate contacts taken from shared application data and lets the user open one
 * group to merge by hand or merge every group at once. The sorted key list and the map come from
 * ApplicationData; each list entry is split on a separator, and its second part is the map key for
 * that group's contacts. Tapping a row stores its position and opens
 * SelectContactsForMergeActivity, and onResume drops that group if the shared merge flag was set
 * meanwhile. The toolbar merge action asks for confirmation, then a background task deletes each
 * group's contacts from the phone book, adds one merged contact, and removes the group on the UI
 * thread while a progress dialog counts groups. Closing the interstitial ad shown afterwards sets
 * the shared change flags and finishes the screen once the map is empty.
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

public class DuplicateContactsActivity extends CustomActivity
        implements DialogInterface.OnClickListener,AdapterView.OnItemClickListener, InterstitialAdInterface {

    /**
     * Groups of contacts keyed by the second part of a sortedNameKeyList entry; the adapter counts
     * rows from this map.
     */
    private HashMap<String,ArrayList<Contact>> duplicateContactHashMap;
    /**
     * Display order of the groups; the adapter reads row data by position from this list, so it
     * must hold the same number of groups as the map.
     */
    private ArrayList<String> sortedNameKeyList;

    private ListView listview;
    private ProgressDialog mProgressDialog;
    /**
     * Message applied to the progress dialog each time it is shown.
     */
    private String progressBarMsg;
    private Toolbar toolbar;

    /**
     * Row opened for a manual merge, or -1 when none; set in onItemClick and consumed and reset in
     * onResume.
     */
    private int clickedPosition;

    private ApplicationData appData;
    private DuplicateContactAdapter adapter;
    /**
     * Kept so the merge item can be hidden when there are no groups at menu creation.
     */
    private MenuItem btnMerge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_duplicate_contacts);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        listview = (ListView) findViewById(R.id.listView);

        // Runs after both views are found, because setToolbar uses the toolbar and setList uses
        // the list view.
        initialize();

    }

    private void initialize() {

        setToolbar();

        appData=ApplicationData.getSharedInstance();
        appData.setActivityOrientation(this);

        clickedPosition=-1;
        progressBarMsg="";

        // Both structures come from the shared instance; groups removed below are removed from
        // these same references.
        sortedNameKeyList=appData.getSortedNameKeyList();
        duplicateContactHashMap = appData.getSharedHashMap();

        // Without a map there is nothing to show, so the screen closes without building the list
        // or loading ads.
        if(duplicateContactHashMap==null) {
            finish();
        }
        else {
            setList();
            loadAds();
        }

    }

    public void onResume() {
        super.onResume();

        AppDebugLog.println("In onResume of DuplicateContactsActivity : " + appData.isAnyContactMerged + " : " + clickedPosition + " : " + duplicateContactHashMap.size());

        // Acts only when a merge was flagged after a row was opened; the size check stops a stale
        // position from indexing past a list that has since shrunk.
        if (appData.isAnyContactMerged && clickedPosition != -1 && clickedPosition < sortedNameKeyList.size()) {

            String keyStr = sortedNameKeyList.get(clickedPosition);

            // An entry made of a prefix, the separator and a key splits into two parts; the second
            // is the map key, and an entry with no separator is left alone.
            String[] keyParts = keyStr.split(AppConstant.DUPLICATE_CONTACTS_KEY_SEPARATOR);
            if (keyParts.length > 1) {

                String key = keyParts[1];

                if (duplicateContactHashMap.containsKey(key)) {

                    // Removed from both structures so the adapter's count from the map and its
                    // indexing into the list stay in step.
                    sortedNameKeyList.remove(keyStr);
                    duplicateContactHashMap.remove(key);

                    AppDebugLog.println("After In onResume of DuplicateContactsActivity : " + clickedPosition + " : " + duplicateContactHashMap.size());

                    setList();
                }

            }

            // Reset whether or not the key was found, so a later resume does not try to remove a
            // group again.
            appData.isAnyContactMerged = false;
            clickedPosition = -1;
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////// Toolbar Methods ///////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////

    private void setToolbar() {
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(getString(R.string.title_duplicate_contacts));

        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));

        final Drawable btnBack = ContextCompat.getDrawable(this, R.drawable.icon_back);
        // SRC_ATOP recolours the back icon's opaque pixels with the toolbar navigation colour.
        btnBack.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_nav_icon_color), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(btnBack);

        // The back arrow closes the screen, the same as backClicked.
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

        getMenuInflater().inflate(R.menu.menu_merge, menu);

        btnMerge = menu.findItem(R.id.action_merge);
        appData.setToolBarIcon(this, btnMerge, R.drawable.icon_merge, R.color.toolbar_icon_color);

        // With an empty map there is nothing to merge, so the action is not offered.
        if(duplicateContactHashMap.size()<=0)
            btnMerge.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean flag;

        switch (item.getItemId()) {
            case R.id.action_merge:
                // Returns true only for the merge action; any other item returns false and is left
                // to default handling.
                btnMerge = item;
                mergeClicked();
                flag = true;
                break;
            default:
                flag = false;
                break;
        }

        return flag;
    }
    //////////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////// Toolbar methods Ends Here //////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////////

    private void mergeClicked() {

        // The confirmation is shown only while at least one group remains; the merge itself starts
        // from onClick when the positive button is chosen.
        if(duplicateContactHashMap.size()>0)
            appData.showConfirmationAlert(this,
                    getString(R.string.alert_title_confirm),
                    getString(R.string.alert_body_auto_merge),
                    getString(R.string.btn_ok),
                    getString(R.string.btn_cancel),
                    this,
                    this);

    }

    private void setList() {
        // The adapter is built once; later calls only tell it the data changed.
        if (adapter==null) {
            adapter=new DuplicateContactAdapter(this);
            listview.setAdapter(adapter);
            listview.setOnItemClickListener(this);

            TextView txtNoRecords=(TextView)findViewById(R.id.txtNoRecords);
            txtNoRecords.setText(getString(R.string.noDuplicateContact));
            // The list view swaps to this text whenever the adapter count is zero.
            listview.setEmptyView(txtNoRecords);
        }
        adapter.notifyDataSetChanged();
    }

    private void closeScreen() {

        // Both shared flags are raised so code reading them knows the phone book changed.
        appData.isAnyContactMerged = true;
        appData.isAnyContactDeleted = true;

        // The screen stays open when some groups could not be merged and are still in the map.
        if(duplicateContactHashMap.size()<=0) {
            finish();
        }
    }


    /////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////// Dialog Interface Method /////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Only the positive button starts work; any other button does nothing here.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:{

                // The confirmation is dismissed before the progress dialog replaces it.
                dialog.cancel();

                progressBarMsg=getResources().getString(R.string.alert_body_merging);

                this.showProgressDialog();

                // A new task is created on each confirmation because an AsyncTask instance can be
                // executed only once.
                MergeAllDuplicateContactsTask mergeAllDuplicateContactsTask = new MergeAllDuplicateContactsTask();
                mergeAllDuplicateContactsTask.execute();

                break;

            }

        }
    }
    ///////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////Merge All Duplicate Contacts Async Task//////////////
    /////////////////////////////////////////////////////////////////////////////////////////
     private class MergeAllDuplicateContactsTask extends AsyncTask<Void,Integer,Void> {

         protected void onPreExecute() {
             super.onPreExecute();

             // Runs on the UI thread after showProgressDialog, replacing its max of 0 with the
             // number of groups.
             int total = sortedNameKeyList.size();
             mProgressDialog.setMax(total);
         }

         protected Void doInBackground(Void... params) {

             // The backup call comes before the loop, so it sees every group before any contact is
             // deleted.
             appData.getMergeContactBackUp(sortedNameKeyList, duplicateContactHashMap);
             // Counts groups that reached the merge step, for the progress bar; values are
             // published before the increment, so three groups report 0, 1 and 2.
             int index = 0;

             int totalDeletedContacts = 0;

             // The loop walks a copy, because merged entries are removed from the list itself on
             // the UI thread, where the adapter reads it.
             ArrayList<String> keyList = new ArrayList<>(sortedNameKeyList);
             for (int k = 0; k < keyList.size(); k++) {

                 String keyStr = keyList.get(k);
                 String[] parts = keyStr.split(AppConstant.DUPLICATE_CONTACTS_KEY_SEPARATOR);

                 if (parts.length > 1) {
                     String key = parts[1];

                    // Only groups with at least one contact are processed and advance the progress
                    // count.
                    ArrayList<Contact> contacts =duplicateContactHashMap.get(key);

                    if(contacts!=null && contacts.size()>0) {

                        Contact mergedContact = appData.getMergedContact(contacts);

                        // When no merged contact can be built, the group stays in the list and
                        // map.
                        if(mergedContact!=null) {

                            AppDebugLog.println("Merged Contact in MergeAllDuplicateContactsTask : " + mergedContact.getDisplayName());

                            int deletedContacts = 0;
                            Contact contact;

                            // Every contact of the group is deleted from the phone book, the
                            // deletion counts are summed, and the contact is dropped from the
                            // in-memory account list when present.
                            for (int i = 0; i < contacts.size(); i++) {

                                contact = contacts.get(i);

                                deletedContacts = appData.deleteContactFromPhoneBook(contact);
                                totalDeletedContacts = totalDeletedContacts + deletedContacts;

                                if (appData.getContactAccount().getContacts().contains(contact))
                                    appData.getContactAccount().getContacts().remove(contact);

                            }

                            // The merged contact is added as a new phone book entry after the
                            // originals are deleted.
                            AddPhoneBookContact phoneBook = new AddPhoneBookContact(appData.getContext(), mergedContact);

                            int result = phoneBook.addContact();

                            AppDebugLog.println("result in MergeAllDuplicateContactsTask :" + result);

                            // The in-memory account list gets the merged contact only when the add
                            // reports a positive result.
                            if (result > 0) {
                                appData.getContactAccount().getContacts().add(mergedContact);
                            }

                            // The entry is removed from both structures on the UI thread so the
                            // adapter, which counts the map and indexes the list, sees the same
                            // number of groups, and is told of the change.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    sortedNameKeyList.remove(keyStr);

                                    duplicateContactHashMap.remove(key);

                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }

                        publishProgress(index++);
                    }

                 }
             }

             AppDebugLog.println("totalDeletedContacts in MergeAllDuplicateContactsTask : " + totalDeletedContacts);

             return null;
         }

         @Override
         protected void onProgressUpdate(Integer... values) {

             super.onProgressUpdate(values);

             // The field can already be null after cancelProgressDialog, so the update is skipped
             // then.
             if(mProgressDialog!=null)
                    mProgressDialog.setProgress(values[0]);
         }

         protected void onPostExecute(Void flag) {

             AppDebugLog.println("In onPostExecute : " + sortedNameKeyList.size() + " : " + duplicateContactHashMap.size());

             // Closes the dialog before the interstitial; the remaining close logic runs from
             // interstitialAdClosed.
             cancelProgressDialog();

             showInterstitialAd();
         }
     }

    private void showProgressDialog() {

        // An existing dialog is reused, and its progress and max are reset so a new merge starts
        // from zero.
        if (mProgressDialog == null) {

            mProgressDialog = new ProgressDialog(this);
        }

        mProgressDialog.setMessage(progressBarMsg);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgress(0);
        mProgressDialog.setMax(0);

        // Showing a dialog on a finishing activity is avoided.
        if (!isFinishing()) {
            mProgressDialog.show();
        }
    }

    private void cancelProgressDialog() {
        // The field is nulled after cancelling so the next showProgressDialog builds a fresh
        // dialog.
        if (!isFinishing()) {

            if (mProgressDialog != null && mProgressDialog.isShowing()) {

                mProgressDialog.cancel();
                mProgressDialog = null;
            }

        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////// ListView Adapter Class ///////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////////

    private class DuplicateContactAdapter extends BaseAdapter {

        Context context;
        LayoutInflater mInflater;
        ArrayList<Contact> similarContacts;

        public DuplicateContactAdapter(Context  context) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The count comes from the map while rows are read from sortedNameKeyList by position,
            // so both must hold the same groups.
            return duplicateContactHashMap.size();
        }

        @Override
        public Object getItem(int position) {
            String[] parts = sortedNameKeyList.get(position).split(AppConstant.DUPLICATE_CONTACTS_KEY_SEPARATOR);
            // Returns the group's contact list, or null for an entry without a key part.
            return parts.length >= 2 ? duplicateContactHashMap.get(parts[1]) : null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            cellHolder holder;

            // A new row is inflated only when no recycled view is given; its child views are found
            // once and kept in the tag.
            if (convertView == null) {

                convertView = mInflater.inflate(R.layout.cell_duplicate_contacts, null);

                holder = new cellHolder();

                holder.nameHeading=(TextView) convertView.findViewById(R.id.txtHeader);
                holder.similarNames=(TextView) convertView.findViewById(R.id.txtSubHeaer);
                holder.key=(TextView) convertView.findViewById(R.id.keyDuplicateContact);
                holder.contactCircle=(ContactImageView) convertView.findViewById(R.id.contactImageCircle);
                holder.image=(ImageView) convertView.findViewById(R.id.contactImage);
                holder.imgArrow = (ImageView) convertView.findViewById(R.id.imgArrow);

                convertView.setTag(holder);

            } else {
                holder = (cellHolder) convertView.getTag();
            }

            String keyStr = sortedNameKeyList.get(position);
            String[] parts = keyStr.split(AppConstant.DUPLICATE_CONTACTS_KEY_SEPARATOR);

            if(parts.length>=2){

                String key=parts[1];
                similarContacts=duplicateContactHashMap.get(key);

                if(similarContacts!=null && similarContacts.size()>0){

                    String similarNames="";

                    // The first contact of the group heads the row.
                    holder.nameHeading.setText(similarContacts.get(0).getDisplayName());

                    // The remaining names are joined by single spaces from index 1: a group named
                    // A, B and C shows heading A and subheading B C.
                    for (int i = 1; i < similarContacts.size(); i++) {

                        Contact contact=similarContacts.get(i);

                        if(i==1){
                            similarNames +=contact.getDisplayName();
                        }
                        else{
                            similarNames +=" " +contact.getDisplayName();
                        }
                    }

                    holder.similarNames.setText(similarNames);
                    holder.key.setText(getString(R.string.lbl_all_fields_match));

                    holder.imgArrow.setVisibility(View.VISIBLE);

                    // Both image views are hidden first and one is shown below, so a recycled row
                    // does not keep the previous row's choice.
                    holder.image.setVisibility(View.GONE);

                    holder.contactCircle.setVisibility(View.GONE);

                    Bitmap bitmap =similarContacts.get(0).getContactImage();

                    if(bitmap==null){
                        holder.contactCircle.setVisibility(View.VISIBLE);

                        String  name = similarContacts.get(0).getDisplayName();
                        // An empty display name is replaced so substring(0, 1) has a character to
                        // take.
                        if(name.length()<=0)
                            name =AppConstant.CONTACT_CIRCLE_FIRST_LETTER_NO_NAME;

                        String firstLetterStr =name.substring(0, 1);

                        holder.contactCircle.setFirstLetter(firstLetterStr);
                        holder.contactCircle.setCircleColor(similarContacts.get(0).getContactImgCircleColor());
                    }
                    else{
                        holder.image.setVisibility(View.VISIBLE);
                        holder.image.setImageBitmap(bitmap);
                    }

                }

            }

            return convertView;
        }

        /**
         * Holds the row's child views so getView does not look them up on each recycle.
         */
        private class cellHolder {

            private TextView nameHeading;
            private TextView similarNames;
            private TextView key;

            private ContactImageView contactCircle;
            private ImageView image;
            private ImageView imgArrow;
        }

    } // ListView Adapter Ends Here

    //////////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////// ListView Click Listener ///////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

        // Stored so onResume can find this group's key when the merge screen returns.
        clickedPosition=position;
        // A merge flag left by an earlier bulk merge is cleared, so only a merge made from this
        // group removes it on return.
        appData.isAnyContactMerged = false;

        Intent i =new Intent(this,SelectContactsForMergeActivity.class);
        // The row position is handed to the merge screen as an extra.
        i.putExtra(AppConstant.KEY_POSITION,clickedPosition);
        startActivity(i);

    }


    //////////////////////////////// Interstitial Ad Interface Method /////////////////////////

    private void loadAds() {

        super.loadBannerAd((AdView) findViewById(R.id.adView));

        // The activity is passed as the ad callback, so closing the interstitial reaches
        // interstitialAdClosed.
        super.loadInterstitialAd(getString(R.string.contacts_interstitial_ad_unit_id),false,this);
    }

    @Override
    public void interstitialAdClosed() {
        // Runs after the bulk merge's interstitial is closed, marking the shared flags and
        // finishing when no groups remain.
        closeScreen();
    }
}
