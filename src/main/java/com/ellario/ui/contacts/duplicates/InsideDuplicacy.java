/*
 * Shows groups of contacts that share a key, taken from ApplicationData's shared sorted key list
 * and hash map, and merges them either one group at a time or all at once. Each entry of
 * sortedNameKeyList splits on the separator, and its second part is the map key; the adapter,
 * onResume and the merge task all depend on this. Tapping a row opens
 * SelectContactsForMergeActivity with its position, and onResume drops that group when the shared
 * merge flag comes back set. The merge action asks for confirmation. A background task then merges
 * every group, deleting the originals from the phone book and adding the merged contact, while the
 * list and map lose each group on the UI thread. After the task the interstitial is shown, and its
 * close callback finishes the screen once no group is left.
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

/**
 * Acts as its own dialog button listener, row click listener and interstitial callback, so
 * onClick, onItemClick and interstitialAdClosed all land in this class.
 */
public class InsideDuplicacy extends CustomActivity implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener, InterstitialAdInterface {

    private Toolbar toolbar;
    private ListView listview;
    /**
     * Taken from appData's getter; each entry carries the map key after the separator, and entries
     * are removed only on the UI thread because the adapter reads this list.
     */
    private ArrayList<String> sortedNameKeyList;
    /**
     * Maps a group key to its contacts; every removal in this class drops the key from both this
     * map and sortedNameKeyList, keeping the two in step.
     */
    private HashMap<String, ArrayList<Contact>> insideDuplicatePhoneHashmap;
    private ProgressDialog mProgressDialog;
    private String progressBarMsg = "";
    private ApplicationData appData;
    private MenuItem btnMerge;
    /**
     * Row last tapped, or -1 when none is pending; onResume uses it to find the group to drop
     * after a single merge.
     */
    private int clickedPosition;
    private InsideDuplicatePhoneAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_duplicate_contacts);
        toolbar = findViewById(R.id.toolbar);
        listview = findViewById(R.id.listView);

        initialize();
    }

    private void initialize() {
        appData = ApplicationData.getSharedInstance();
        appData.setActivityOrientation(this);

        clickedPosition = -1;
        setToolbar();

        sortedNameKeyList = appData.getSortedNameKeyList();
        insideDuplicatePhoneHashmap = appData.getSharedHashMap();
        // A null map leaves nothing to show, so the activity finishes without building the list or
        // loading ads.
        if (insideDuplicatePhoneHashmap == null)
            finish();
        else {
            setList();
            loadAds();
        }
    }

    private void closeScreen() {
        // Runs from the interstitial close callback after merge-all, and finishes only when every
        // group was removed, so groups whose merge returned null stay on screen.
        AppDebugLog.println("In closeScreen of InsideDuplicacy : " + insideDuplicatePhoneHashmap.size());
        // Both shared flags are set here whatever the merge-all outcome was.
        appData.isAnyContactMerged = true;
        appData.isAnyContactDeleted = true;
        if (insideDuplicatePhoneHashmap.size() <= 0)
            finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        AppDebugLog.println("In onResume of InsideDuplicacy : " + appData.isAnyContactMerged + " : " + clickedPosition + " : " + insideDuplicatePhoneHashmap.size());
        // Acts only when a row was tapped and the merge screen left the shared flag set; the size
        // check guards against a list that shrank in the meantime.
        if (appData.isAnyContactMerged && clickedPosition != -1) {
            if (clickedPosition < sortedNameKeyList.size()) {
                String keyStr = sortedNameKeyList.get(clickedPosition);
                String[] keyParts = keyStr.split(AppConstant.DUPLICATE_CONTACTS_KEY_SEPARATOR);
                if (keyParts.length > 1) {
                    // When the tapped entry splits into at least two parts, the second names the
                    // map entry; both it and the list entry are removed before the rows are
                    // redrawn.
                    String key = keyParts[1];
                    if (insideDuplicatePhoneHashmap.containsKey(key)) {
                        sortedNameKeyList.remove(keyStr);
                        insideDuplicatePhoneHashmap.remove(key);
                        AppDebugLog.println("After In onResume of InsideDuplicacy : " + clickedPosition + " : " + insideDuplicatePhoneHashmap.size());
                        setList();
                    }
                }
                // Flag and position are reset even when the key was already gone from the map, so
                // a later resume removes nothing.
                appData.isAnyContactMerged = false;
                clickedPosition = -1;
            }
        }

    }

    private void setToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_activity_inside_duplicacy));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));

        Drawable btnBack = ContextCompat.getDrawable(this, R.drawable.icon_back);
        // Tints the back icon with the toolbar colour before it becomes the navigation icon.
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
        getMenuInflater().inflate(R.menu.menu_merge, menu);
        btnMerge = menu.findItem(R.id.action_merge);
        appData.setToolBarIcon(this, btnMerge, R.drawable.icon_merge, R.color.toolbar_icon_color);
        // With no groups left the merge action is hidden.
        if (insideDuplicatePhoneHashmap.size() <= 0)
            btnMerge.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.action_merge:
                btnMerge = item;
                mergeClicked();
                break;

            default:
                // Unhandled items return false without calling the superclass.
                isHandled = false;
        }
        return isHandled;
    }

    private void mergeClicked() {
        if (insideDuplicatePhoneHashmap.size() > 0) {
            // This activity is passed as both button listeners; onClick acts only on the positive
            // button, so cancel simply closes the alert.
            appData.showConfirmationAlert(this, getString(R.string.alert_title_confirm), getString(R.string.alert_body_auto_merge),
                    getString(R.string.btn_ok), getString(R.string.btn_cancel), this, this);
        }
    }

    private void setList() {
        // The adapter, click listener and empty view are set up once; later calls only refresh the
        // rows.
        if (adapter == null) {
            adapter = new InsideDuplicatePhoneAdapter(this);
            listview.setAdapter(adapter);
            listview.setOnItemClickListener(this);
            TextView txtNoRecords = (TextView) findViewById(R.id.txtNoRecords);
            txtNoRecords.setText(getString(R.string.noInsideDuplicatePhone));
            // When the adapter count is zero, the ListView shows the no-records text instead of
            // rows.
            listview.setEmptyView(txtNoRecords);
        }
        adapter.notifyDataSetChanged();

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        clickedPosition = position;
        // A merge flag left by an earlier merge-all is cleared, so only a merge made from this
        // group removes it on return.
        appData.isAnyContactMerged = false;
        Intent i = new Intent(this, SelectContactsForMergeActivity.class);
        // Only the row position travels in the intent.
        i.putExtra(AppConstant.KEY_POSITION, clickedPosition);
        startActivity(i);

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The confirmation is closed before the progress dialog appears, and the merge itself
            // runs off the UI thread.
            dialog.cancel();
            progressBarMsg = getResources().getString(R.string.msg_inside_duplicacy_merging);
            showProgressDialog();
            MergeAllDuplicateContactsTask mergeAllDuplicateContactsTask = new MergeAllDuplicateContactsTask();
            mergeAllDuplicateContactsTask.execute();
        }
    }

    private void showProgressDialog() {
        if (mProgressDialog == null)
            mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(progressBarMsg);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgress(0);
        // Max starts at 0 here and is set to the number of groups in onPreExecute.
        mProgressDialog.setMax(0);
        // The dialog is not shown on a finishing activity, whose window may already be going away.
        if (!isFinishing())
            mProgressDialog.show();
    }

    private void cancelProgressDialog() {
        if (!isFinishing() && mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
            // The reference is dropped so the next showProgressDialog builds a fresh dialog.
            mProgressDialog = null;
        }
    }

    private void loadAds() {
        super.loadBannerAd((AdView) findViewById(R.id.adView));
        // This activity is the InterstitialAdInterface callback, so closing the ad leads to
        // closeScreen.
        super.loadInterstitialAd(getString(R.string.contacts_interstitial_ad_unit_id), false, this);
    }

    @Override
    public void interstitialAdClosed() {
        closeScreen();

    }

    private class MergeAllDuplicateContactsTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Progress max equals the number of groups at the start; for example, 4 keys give a
            // max of 4.
            int total = sortedNameKeyList.size();

            mProgressDialog.setMax(total);

        }

        @Override
        protected Void doInBackground(Void... params) {
            int index = 0, totalDeletedContacts = 0;
            // Called with the full list and map before any contact is deleted.
            appData.getMergeContactBackUp(sortedNameKeyList, insideDuplicatePhoneHashmap);
            // The loop walks a copy, because each merged key is removed from sortedNameKeyList
            // on the UI thread, where the adapter reads it. A group whose merge returns null
            // stays in the list.
            ArrayList<String> keyList = new ArrayList<>(sortedNameKeyList);
            for (int k = 0; k < keyList.size(); k++) {
                String keyStr = keyList.get(k);
                String[] parts = keyStr.split(AppConstant.DUPLICATE_CONTACTS_KEY_SEPARATOR);
                if (parts.length > 1) {
                    String key = parts[1];
                    ArrayList<Contact> contacts = insideDuplicatePhoneHashmap.get(key);
                    // Groups that are missing or empty are skipped without a progress step.
                    if (contacts != null && contacts.size() > 0) {
                        Contact mergedContact = appData.getMergedContact(contacts);
                        if (mergedContact != null) {
                            AppDebugLog.println("Remove Duplicate Contacts in MergeContactsTask of InsideDuplicacy : " + contacts.size());
                            // Each original is deleted from the phone book and, if present,
                            // removed from the in-memory account list; the returned counts only
                            // feed the total logged at the end.
                            for (int i = 0; i < contacts.size(); i++) {
                                Contact contact = contacts.get(i);
                                int deletedContacts = appData.deleteContactFromPhoneBook(contact);
                                totalDeletedContacts += deletedContacts;
                                if (appData.getContactAccount().getContacts().contains(contact))
                                    appData.getContactAccount().getContacts().remove(contact);
                            }
                            AppDebugLog.println("Merged Contact in MergeContactsTask of InsideDuplicacy : " + mergedContact.getDisplayName());
                            AddPhoneBookContact phoneBook = new AddPhoneBookContact(appData.getContext(), mergedContact);
                            int result = phoneBook.addContact();
                            AppDebugLog.println("result in MergeContactsTask of InsideDuplicacy :" + result);
                            // The merged contact enters the in-memory account only when the phone
                            // book insert returns a positive result. The group's key is removed
                            // either way, on the UI thread, and the list is redrawn.
                            if (result > 0)
                                appData.getContactAccount().getContacts().add(mergedContact);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    sortedNameKeyList.remove(keyStr);
                                    insideDuplicatePhoneHashmap.remove(key);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                        // index is published before it is incremented, so for 3 groups the bar
                        // shows 0, 1 and 2; a group whose merge returned null still takes a step.
                        publishProgress(index++);
                    }
                }
            }
            AppDebugLog.println("totalDeletedContacts in MergeContactsTask of InsideDuplicacy : " + totalDeletedContacts);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // The dialog may already be null after cancelProgressDialog, so the update is skipped
            // then.
            if (mProgressDialog != null)
                mProgressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void flag) {
            AppDebugLog.println("In onPostExecute : " + sortedNameKeyList.size() + " : " + insideDuplicatePhoneHashmap.size());
            cancelProgressDialog();
            // The interstitial's close callback then runs closeScreen.
            showInterstitialAd();
        }
    }

    private class InsideDuplicatePhoneAdapter extends BaseAdapter {

        Context context;
        ArrayList<Contact> similarContacts;
        LayoutInflater mInflater;

        public InsideDuplicatePhoneAdapter(Context context) {
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The count comes from the map while getItem and getView index sortedNameKeyList, so
            // both must hold the same groups.
            return insideDuplicatePhoneHashmap.size();
        }

        @Override
        public Object getItem(int position) {
            String[] parts = sortedNameKeyList.get(position).split(AppConstant.DUPLICATE_CONTACTS_KEY_SEPARATOR);
            // An entry without a second part yields null.
            return parts.length >= 2 ? insideDuplicatePhoneHashmap.get(parts[1]) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            cellHolder holder = null;
            // A new row inflates its views once and keeps them in a holder tag; recycled rows
            // reuse that holder.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.cell_duplicate_contacts, null);
                holder = new cellHolder();
                holder.nameHeading = (TextView) convertView.findViewById(R.id.txtHeader);
                holder.similarNames = (TextView) convertView.findViewById(R.id.txtSubHeaer);
                holder.key = (TextView) convertView.findViewById(R.id.keyDuplicateContact);
                holder.image = (ImageView) convertView.findViewById(R.id.contactImage);
                holder.contactCircle = (ContactImageView) convertView.findViewById(R.id.contactImageCircle);
                holder.imgArrow = (ImageView) convertView.findViewById(R.id.imgArrow);
                convertView.setTag(holder);
            } else {
                holder = (cellHolder) convertView.getTag();
            }
            String[] parts = sortedNameKeyList.get(position).split(AppConstant.DUPLICATE_CONTACTS_KEY_SEPARATOR);
            String key;
            // An entry that does not split in two leaves a recycled row showing its old content.
            if (parts.length >= 2) {
                key = parts[1];
                similarContacts = insideDuplicatePhoneHashmap.get(key);
                if (similarContacts != null && similarContacts.size() > 0) {
                    Contact contact;
                    String similarNames = "";
                    // The first contact's name is the heading; the rest are joined with single
                    // spaces, so names B and C give "B C", though that text is hidden.
                    holder.nameHeading.setText(similarContacts.get(0).getDisplayName());
                    for (int i = 1; i < similarContacts.size(); i++) {
                        contact = similarContacts.get(i);
                        if (i == 1)
                            similarNames += contact.getDisplayName();
                        else
                            similarNames += " " + contact.getDisplayName();
                    }
                    holder.similarNames.setText(similarNames);
                    holder.similarNames.setVisibility(View.GONE);
                    // The row shows the group key after the phone key label.
                    holder.key.setText(getString(R.string.lbl_key_phone) + " " + key);

                    holder.imgArrow.setVisibility(View.VISIBLE);


                    //set contact's image
                    holder.image.setVisibility(View.GONE);
                    holder.contactCircle.setVisibility(View.GONE);

                    Bitmap bitmap = similarContacts.get(0).getContactImage();
                    // Without a photo the circle shows the name's first letter; an empty name
                    // takes the no-name constant, so substring(0, 1) has a character to read.
                    if (bitmap == null) {
                        holder.contactCircle.setVisibility(View.VISIBLE);

                        String name = similarContacts.get(0).getDisplayName();
                        if (name.length() <= 0)
                            name = AppConstant.CONTACT_CIRCLE_FIRST_LETTER_NO_NAME;
                        String firstLetterStr = name.substring(0, 1);
                        holder.contactCircle.setFirstLetter(firstLetterStr);
                        holder.contactCircle.setCircleColor(similarContacts.get(0).getContactImgCircleColor());
                        // The view is tagged with its row position.
                        holder.contactCircle.setTag(position);
                    } else {
                        holder.image.setVisibility(View.VISIBLE);
                        holder.image.setImageBitmap(bitmap);
                        holder.image.setTag(position);
                    }
                }
            }

            return convertView;

        }

        /**
         * Holds the row's looked-up views so getView does not search for them again on recycled
         * rows.
         */
        private class cellHolder {
            private TextView nameHeading;
            private TextView similarNames;
            private TextView key;
            private ImageView image;
            private ContactImageView contactCircle;
            private ImageView imgArrow;
        }

    }
}
