/*
 * Lists the contacts that appData reports as unused, lets the user check some or all of them,
 * deletes the checked ones in a background task and opens a tapped row in the system contacts app.
 * The list is sorted so never-used contacts come first, then the rest from oldest last use to
 * newest. The contacts list, selectedContacts, each Contact's isChecked flag and isCheckedAll are
 * shared state that checkBoxClicked, toolbarCheckBoxClicked and the delete flow keep in step. The
 * toolbar menu items must exist, created in onCreateOptionsMenu, before any selection change can
 * set their icons or visibility. After a deletion the removed contacts leave both lists, the
 * selection is cleared, the list is refreshed and an interstitial ad is shown.
 */
package com.ellario.ui.contacts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * One instance serves as listener for row taps, checkbox taps (View.OnClickListener),
 * delete-dialog buttons (DialogInterface.OnClickListener) and progress updates, so each callback
 * below works on the same fields.
 */
public class UnUsedContactsActivity extends CustomActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener, DialogInterface.OnClickListener, ActivityInterface, InterstitialAdInterface {
    
    private ListAdapter adapter;
    private Toolbar toolbar;
    private ApplicationData appData;
    /**
     * Rows the adapter shows; ListAdapter reads this field directly, so reassigning it changes
     * what is drawn after the next notifyDataSetChanged.
     */
    private ArrayList<Contact> contacts;
    /**
     * Checked contacts. They are the same Contact objects as in contacts, and each has isChecked
     * set to true.
     */
    private ArrayList<Contact> selectedContacts;
    private ListView listview;
    private ProgressDialog mProgressDialog;
    private String titleStr;
    /**
     * Last tapped row's contact, kept only for onItemClick.
     */
    private Contact clickedContact;
    private MenuItem btnSelection;
    private MenuItem btnDelete;
    /**
     * True when every row is checked; it decides which branch the next toolbarCheckBoxClicked
     * takes.
     */
    private boolean isCheckedAll;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_un_used_contacts);
        
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        
        listview = (ListView) findViewById(R.id.listView);
        listview.setEmptyView(findViewById(R.id.txtNoRecords));
        
        initialize();
    }
    
    private void initialize() {
        appData = ApplicationData.getSharedInstance();
        appData.setActivityOrientation(this);
        
        titleStr = "";
        
        // The title is the contact_screen_options entry at index KEY_POSITION; without that extra
        // the title stays empty.
        if (getIntent().hasExtra(AppConstant.KEY_POSITION)) {
            String[] titles = getResources().getStringArray(R.array.contact_screen_options);
            titleStr = titles[getIntent().getIntExtra(AppConstant.KEY_POSITION, 0)];
        }
        
        setToolbar();
        
        contacts = appData.getUnUsedContacts();
        
        // The comparator puts contacts with no last-used string first, ordered by display name;
        // dated contacts follow in ascending date order.
        Collections.sort(contacts, new Comparator<Contact>() {
            
            @Override
            public int compare(Contact contact1, Contact contact2) {
                
                // If parsing or any other step throws, the catch leaves this starting value, so
                // the comparison reports 1.
                int result = 1;
                try {
                    String lastUsed1 = contact1.getLastUsedDateTimeStr();
                    String lastUsed2 = contact2.getLastUsedDateTimeStr();
                    
                    if (lastUsed1.length() > 0 && lastUsed2.length() > 0) {
                        Date date1 = appData.getDateFromdateString(AppConstant.dateTimeFormat, lastUsed1);
                        Date date2 = appData.getDateFromdateString(AppConstant.dateTimeFormat, lastUsed2);
                        
                        // Ascending order puts the oldest use first; a contact used three days ago
                        // sorts before one used yesterday.
                        result = date1.compareTo(date2);
                    } else if (lastUsed1.length() <= 0 && lastUsed2.length() <= 0) {
                        // Both never used, so display name alone decides; the early return skips
                        // the debug log below.
                        result = contact1.getDisplayName().compareTo(contact2.getDisplayName());
                        return result;
                    } else {
                        // Exactly one side is empty here. For lastUsed1 = "" and lastUsed2 set,
                        // only the second test matches and gives -1, so the never-used contact1
                        // goes first.
                        if (lastUsed2.length() <= 0) {
                            result = 1;
                        }
                        if (lastUsed1.length() <= 0) {
                            result = -1;
                        }
                    }
                    
                    AppDebugLog.println("In Sort : " + result + " : " + lastUsed1 + " : " + lastUsed2 + " : "
                            + contact1.getDisplayName() + " : " + contact2.getDisplayName());
                } catch (Exception e) {
                    e.printStackTrace();
                    AppDebugLog.println("Exception In Sort Of UnUsedContactsActivity : " + e.getLocalizedMessage());
                }
                return result;
            }
        });
        
        selectedContacts = new ArrayList<>();
        
        // Unchecks every contact so no row starts checked, matching the empty selectedContacts
        // created just above.
        for (Contact contact : contacts) {
            contact.isChecked = false;
        }
        
        setList();
        
        loadAds();
    }
    
    /**
     * Method will initialize toolbar views and set event listener to respective views.
     */
    private void setToolbar() {
        setSupportActionBar(toolbar);
        // getSupportActionBar is only available after setSupportActionBar on the line above.
        getSupportActionBar().setTitle(titleStr);
        toolbar.setTitleTextColor(
                ContextCompat.getColor(UnUsedContactsActivity.this, R.color.toolbar_title_txt_color));
        
        Drawable btnBack = ContextCompat.getDrawable(UnUsedContactsActivity.this, R.drawable.icon_back);
        btnBack.setColorFilter(ContextCompat.getColor(UnUsedContactsActivity.this, R.color.toolbar_nav_icon_color),
                PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(btnBack);
        
        // Set onClick listener
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                backClicked();
            }
        });
        
    }
    
    @SuppressWarnings("static-method")
    private void backClicked() {
        
        finish();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_unused_contacts, menu);
        
        // Kept so selection code can later change icons and visibility; both stay null until this
        // menu is created.
        btnSelection = menu.findItem(R.id.action_select);
        btnDelete = menu.findItem(R.id.action_delete);
        
        Drawable delete = ContextCompat.getDrawable(UnUsedContactsActivity.this, R.drawable.icon_delete);
        delete.setColorFilter(ContextCompat.getColor(UnUsedContactsActivity.this, R.color.toolbar_icon_color),
                PorterDuff.Mode.SRC_ATOP);
        btnDelete.setIcon(delete);
        
        // Delete is hidden while nothing is selected and shows once a checkbox or select-all adds
        // a contact.
        if (selectedContacts.size() <= 0) {
            btnDelete.setVisible(false);
        }
        
        Drawable selection = ContextCompat.getDrawable(UnUsedContactsActivity.this, R.drawable.icon_checkbox_unchecked);
        selection.setColorFilter(ContextCompat.getColor(UnUsedContactsActivity.this, R.color.toolbar_icon_color),
                PorterDuff.Mode.SRC_ATOP);
        btnSelection.setIcon(selection);
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        
        switch (id) {
            case R.id.action_select:
                // The items are stored again from the click, so later icon and visibility changes
                // apply to the item that was just tapped.
                btnSelection = item;
                toolbarCheckBoxClicked();
                break;
            
            case R.id.action_delete:
                btnDelete = item;
                deleteClicked();
                break;
            
            default:
                return false;
        }
        
        return true;
    }
    
    private void setList() {
        
        // The adapter and row listener are set once; later calls only reload and refresh.
        if (adapter == null) {
            adapter = new ListAdapter(this);
            listview.setAdapter(adapter);
            listview.setOnItemClickListener(this);
        }
        
        // Reloads contacts from appData before notifying, so the adapter draws whatever that call
        // now returns.
        contacts = appData.getUnUsedContacts();
        
        adapter.notifyDataSetChanged();
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Delete is hidden while the task runs; the task's onPostExecute then clears the
            // selection.
            btnDelete.setVisible(false);
            dialog.cancel();
            DeleteContactsTask deletePhoneBookContactsTask = new DeleteContactsTask();
            deletePhoneBookContactsTask.execute();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            dialog.cancel();
            // Forcing true makes the toggle take its clearing branch, so answering No unchecks
            // everything instead of selecting all.
            isCheckedAll = true;
            toolbarCheckBoxClicked();
        }
        
    }
    
    private void deleteClicked() {
        
        // No dialog is shown when nothing is selected.
        if (selectedContacts.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.alert_title_confirm).setMessage(R.string.alert_body_delete_confirm)
            .setPositiveButton(R.string.btn_yes, this).setNegativeButton(R.string.btn_no, this);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
    
    /**
     * Toggles between all selected and none selected. Selecting all copies every contact into
     * selectedContacts and shows Delete if there is any; clearing resets every isChecked flag and
     * empties the selection.
     */
    private void toolbarCheckBoxClicked() {
        
        if (adapter != null) {
            if (!isCheckedAll) {
                isCheckedAll = true;
                // Delete is shown only if there is something to select; with an empty list
                // select-all leaves it hidden.
                btnDelete.setVisible(contacts.size() > 0);
                Drawable selection = ContextCompat.getDrawable(UnUsedContactsActivity.this,
                        R.drawable.icon_checkbox_checked);
                selection.setColorFilter(ContextCompat.getColor(UnUsedContactsActivity.this, R.color.toolbar_icon_color),
                        PorterDuff.Mode.SRC_ATOP);
                btnSelection.setIcon(selection);
                
                selectedContacts.clear();
                // Copies references to the same Contact objects, so the flags set below are the
                // flags of the selected entries.
                selectedContacts.addAll(0, contacts);
                
                for (Contact contact : contacts) {
                    contact.isChecked = true;
                }
                
                adapter.notifyDataSetChanged();
            } else {
                isCheckedAll = false;
                btnDelete.setVisible(false);
                Drawable selection = ContextCompat.getDrawable(UnUsedContactsActivity.this,
                        R.drawable.icon_checkbox_unchecked);
                selection.setColorFilter(ContextCompat.getColor(UnUsedContactsActivity.this, R.color.toolbar_icon_color),
                        PorterDuff.Mode.SRC_ATOP);
                btnSelection.setIcon(selection);
                
                for (Contact contact : contacts) {
                    contact.isChecked = false;
                }
                
                adapter.notifyDataSetChanged();
                
                // Cleared after the refresh; either order leaves the same state, because the rows
                // read only isChecked.
                selectedContacts.clear();
            }
        }
    }
    
    /**
     * Delete phone book contacts in background task
     */
    private class DeleteContactsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            
            // onPreExecute runs on the UI thread before doInBackground, so the dialog is up before
            // deletion starts.
            showProgressDialog(getResources().getString(R.string.msg_deleting_contacts));
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            
            // Runs off the UI thread and reads selectedContacts, which must still hold the checked
            // contacts until onPostExecute has used them.
            appData.deleteMultipleContacts(UnUsedContactsActivity.this, selectedContacts);
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            // Removes the same contacts from this screen's list and from the account's contact
            // list after deleting them, so neither still shows deleted entries. This runs on the UI
            // thread that draws the list, and setList below tells the adapter.
            contacts.removeAll(selectedContacts);
            appData.getContactAccount().getContacts().removeAll(selectedContacts);
            AppDebugLog.println("In PostExecute Of DeleteContactsTask : " + contacts.size());
            // The selection is cleared only after the two removeAll calls above have used it;
            // clearing first would leave them nothing to remove.
            isCheckedAll = true;
            toolbarCheckBoxClicked();
            cancelProgressDialog();
            // Records on the shared appData that a deletion has happened.
            appData.isAnyContactDeleted = true;
            setList();
            
            // The ad is shown only after the list has been refreshed and the progress dialog
            // closed.
            showInterstitialAd();
        }
    }
    
    private void checkBoxClicked(View view) {
        ImageView checkBox = (ImageView) view;
        // The tag is the Contact that getView bound to this checkbox for its current row.
        Contact contact = (Contact) checkBox.getTag();
        
        boolean isChecked = contact.isChecked;
        if (isChecked) {
            contact.isChecked = false;
            
            // Any uncheck means not all rows are checked, so the toolbar box goes back to
            // unchecked.
            isCheckedAll = false;
            
            checkBox.setImageResource(R.drawable.icon_checkbox_unchecked);
            checkBox.setColorFilter(ContextCompat.getColor(this, R.color.cell_checkbox_color));
            
            Drawable selection = ContextCompat.getDrawable(this, R.drawable.icon_checkbox_unchecked);
            selection.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
            btnSelection.setIcon(selection);
            
            selectedContacts.remove(contact);
            
            // Delete hides once the last checked contact is removed, e.g. unchecking the only
            // checked row.
            if (selectedContacts.size() <= 0) {
                btnDelete.setVisible(false);
            }
        } else {
            contact.isChecked = true;
            
            btnDelete.setVisible(true);
            
            checkBox.setImageResource(R.drawable.icon_checkbox_checked);
            checkBox.setColorFilter(ContextCompat.getColor(this, R.color.cell_checkbox_color));
            
            selectedContacts.add(contact);
            
            // When the sizes match, every row is checked; with 5 contacts and 4 already checked,
            // checking the fifth makes 5 == 5 and turns the toolbar box to checked.
            if (selectedContacts.size() == contacts.size()) {
                isCheckedAll = true;
                
                Drawable selection = ContextCompat.getDrawable(this, R.drawable.icon_checkbox_checked);
                selection.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
                btnSelection.setIcon(selection);
            }
        }
    }
    
    /**
     * Backs the list with the activity's contacts field and recycles row views through CellHolder.
     */
    private class ListAdapter extends BaseAdapter {
        
        Context context;
        LayoutInflater mInflater;
        
        public ListAdapter(Context context) {
            super();
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }
        
        @Override
        public int getCount() {
            return contacts.size();
        }
        
        @Override
        public Object getItem(int position) {
            return contacts.get(position);
        }
        
        @Override
        public long getItemId(int position) {
            // The position doubles as the id; onItemClick looks contacts up by position, not by
            // this value.
            return position;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CellHolder holder;
            
            if (convertView == null) {
                // Inflated without a parent; the ListView attaches the returned view itself.
                convertView = mInflater.inflate(R.layout.cell_unused_contact_list, null);
                
                holder = new CellHolder();
                
                // Init components
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.contactCircle = (ContactImageView) convertView.findViewById(R.id.contactImageCircle);
                holder.contactImage = (ImageView) convertView.findViewById(R.id.contactImage);
                holder.checkBox = (ImageView) convertView.findViewById(R.id.checkBox);
                holder.txtLastUsed = (TextView) convertView.findViewById(R.id.txtLastUsed);
                
                // The holder stored in the tag lets recycled views skip the findViewById calls.
                convertView.setTag(holder);
            } else {
                holder = (CellHolder) convertView.getTag();
            }
            
            Contact contact = contacts.get(position);
            
            String name = contact.getDisplayName();
            // An empty display name falls back to getFirstFieldValue for the visible name.
            if (name.length() <= 0) {
                holder.name.setText(contact.getFirstFieldValue());
            } else {
                holder.name.setText(name);
            }
            
            // Both image views are hidden first, because a recycled row may still show the
            // previous contact's picture or circle.
            holder.contactImage.setVisibility(View.GONE);
            holder.contactCircle.setVisibility(View.GONE);
            
            Bitmap bitmap = contact.getContactImage();
            if (bitmap == null) {
                holder.contactCircle.setVisibility(View.VISIBLE);
                
                String nameStr = contact.getDisplayName();
                if (nameStr.length() <= 0) {
                    // The circle letter comes from the display name or this constant, never from
                    // the first-field fallback used for the name text.
                    nameStr = AppConstant.CONTACT_CIRCLE_FIRST_LETTER_NO_NAME;
                }
                
                // The first character of the chosen string becomes the circle letter.
                String firstLetterStr = nameStr.substring(0, 1);
                
                holder.contactCircle.setFirstLetter(firstLetterStr);
                holder.contactCircle.setCircleColor(contact.getContactImgCircleColor());
            } else {
                holder.contactImage.setVisibility(View.VISIBLE);
                holder.contactImage.setImageBitmap(bitmap);
            }
            
            // Last Used
            String lastUsedDateTimeStr = contact.getLastUsedDateTimeStr();
            
            if (lastUsedDateTimeStr.length() <= 0) {
                holder.txtLastUsed.setText(getString(R.string.lbl_contact_never_used));
            } else {
                // Both dates go through the same dateFormat so the difference counts whole days,
                // e.g. 259,200,000 ms / 86,400,000 ms per day = 3. Rounding takes up the hour a
                // daylight-saving change adds or drops between the two midnights, and 0 shows as
                // "used today".
                Date lastUsedDate = appData.getDateFromdateString(AppConstant.dateFormat, lastUsedDateTimeStr);
                // Formatting now with dateFormat and parsing it back drops the time of day, so
                // curDate is today's date at the format's resolution.
                Date curDate = appData.getDateFromdateString(AppConstant.dateFormat,
                        appData.getDateStringFromDate(AppConstant.dateFormat, new Date()));
                
                long diffDays = Math.round((curDate.getTime() - lastUsedDate.getTime()) / (24 * 60 * 60 * 1000D));
                
                AppDebugLog.println("In getView : " + curDate + " : " + lastUsedDate + " : " + diffDays);
                
                if (diffDays == 0) {
                    holder.txtLastUsed.setText(getString(R.string.lbl_used_today));
                } else {
                    // The day count is inserted into lbl_used_days_ago as a string, e.g. 3 yields
                    // the text for three days ago.
                    holder.txtLastUsed.setText(String.format(Locale.getDefault(), getString(R.string.lbl_used_days_ago),
                            Long.toString(diffDays)));
                }
            }
            
            if (contact.isChecked) {
                holder.checkBox.setImageResource(R.drawable.icon_checkbox_checked);
            } else {
                holder.checkBox.setImageResource(R.drawable.icon_checkbox_unchecked);
            }
            
            // The tint is set on every bind, whichever checkbox image was chosen.
            holder.checkBox.setColorFilter(ContextCompat.getColor(UnUsedContactsActivity.this, R.color.cell_checkbox_color));
            // Tag and listener are rebound on each bind, because a recycled checkbox would
            // otherwise point at the contact of its previous row.
            holder.checkBox.setTag(contact);
            holder.checkBox.setOnClickListener(UnUsedContactsActivity.this);
            
            return convertView;
            
        }
        
        private class CellHolder {
            TextView name;
            ContactImageView contactCircle;
            ImageView contactImage;
            TextView txtLastUsed;
            ImageView checkBox;
        }
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        
        // Only the checkbox id is handled; any other view click does nothing.
        switch (id) {
            
            case R.id.checkBox:
                checkBoxClicked(v);
                break;
            
            default:
                break;
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        
        try {
            // The position indexes the same contacts list the adapter draws, so the tapped row and
            // the contact match.
            clickedContact = contacts.get(position);
            
            String rowId = clickedContact.getContactRowId();
            
            AppDebugLog.println("contactId in onItemClick : " + rowId);
            
            // Rows with a null or empty row id do nothing on tap.
            if (rowId != null) {
                if (rowId.length() > 0) {
                    // The row id is appended to the contacts content URI, and an ACTION_VIEW
                    // intent opens that contact in whichever app handles the URI.
                    Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                            String.valueOf(clickedContact.getContactRowId()));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppDebugLog.println("Exception In onItemClick : " + e.getLocalizedMessage());
        }
    }
    
    private void showProgressDialog(String msg) {
        AppDebugLog.println("In showProgressDialog : " + mProgressDialog + " : " + msg);
        // Reuses the existing dialog if there is one; otherwise a new one is created.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(UnUsedContactsActivity.this);
        }
        
        mProgressDialog.setMessage(msg);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        // Progress restarts at 0 of 100 for each showing; setProgressBar can change both values
        // later.
        mProgressDialog.setProgress(0);
        mProgressDialog.setMax(100);
        mProgressDialog.show();
    }
    
    private void cancelProgressDialog() {
        AppDebugLog.println("In cancelProgressDialog : ");
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
            // Nulled so the next showProgressDialog builds a fresh dialog and setProgressBar does
            // nothing in the meantime.
            mProgressDialog = null;
        }
    }
    
    @Override
    public void setProgressBar(String msg, int maxCount, int progressCount) {
        
        // Updates are ignored when no dialog exists, e.g. after cancelProgressDialog.
        if (mProgressDialog != null) {
            mProgressDialog.setMax(maxCount);
            mProgressDialog.setProgress(progressCount);
        }
    }
    
    /**
     * Method will load banner and interstitial ad.
     */
    private void loadAds() {
        // The banner uses the layout's adView; the interstitial for this screen is requested at
        // the same time, so one can be ready when a deletion finishes.
        super.loadBannerAd((AdView) findViewById(R.id.adView));
        super.loadInterstitialAd(getString(R.string.contacts_interstitial_ad_unit_id), false,
                UnUsedContactsActivity.this);
    }
    
    /**
     * Method will load interstitial add on dismiss.
     */
    @Override
    public void interstitialAdClosed() {
        // Requests a new interstitial with the same ad unit once the shown one closes, so a later
        // deletion can show another.
        super.loadInterstitialAd(getString(R.string.contacts_interstitial_ad_unit_id), false,
                UnUsedContactsActivity.this);
    }
}
