/*
 * Lets the user choose which contacts from one group of similar contacts go into a merge. On
 * creation, initialize reads the group key at the intent's position from the shared sorted key
 * list and looks up that group in the shared map. It copies the group, ticks every contact and
 * shows them through an inner adapter that reads the same list. Taps toggle contacts in and out of
 * the selection, and the merge action places the selection in the shared array list before opening
 * MergeContactActivity. That activity can send back a finish flag that closes this screen.
 */
package com.ellario.ui.contacts.duplicates;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellario.custom.AppDebugLog;
import com.ellario.customview.ContactImageView;
import com.ellario.customview.CustomActivity;
import com.ellario.data.AppConstant;
import com.ellario.data.ApplicationData;
import com.ellario.data.Contact;
import com.google.android.gms.ads.AdView;
import com.nortevia.contactmanager.lite.R;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectContactsForMergeActivity extends CustomActivity implements AdapterView.OnItemClickListener {

    private Toolbar toolbar;

    private ListView listview;

    private MergeListAdapter adapter;

    /**
     * Shared list of group keys; the intent's position picks one entry, and that entry must
     * contain the separator for a group to load.
     */
    private ArrayList<String> sortedNameKeyList;

    private HashMap<String, ArrayList<Contact>> hashMap;

    /**
     * Private copy of the chosen group, and the list the adapter draws rows from; its Contact
     * objects are shared with the map, so toggling isChecked changes them there too.
     */
    private ArrayList<Contact> similarContacts;

    /**
     * Index into sortedNameKeyList, left at 0 when the intent has no position extra.
     */
    private int position;

    /**
     * Stays null until the options menu is created; cellClicked shows or hides it.
     */
    private MenuItem btnMerge;

    /**
     * Contacts currently ticked, in the order they were ticked; this is what goToMerge hands on.
     */
    private ArrayList<Contact> selectedContacts;

    private final int REQUEST_CODE = 9999;

    private HashMap<String, ArrayList<Contact>> mergedHashMap;
    private ApplicationData appData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_contacts_for_merge);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        listview = (ListView) findViewById(R.id.mergeList);

        initialize();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result from the merge screen is handled; a true finish flag closes
        // this screen as well.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            boolean isFinish = data.getBooleanExtra(AppConstant.KEY_FINISH, false);
            AppDebugLog.println("isFinish In onActivityResult : " + isFinish);
            if (isFinish) {
                finish();
            }
        }
    }

    private void initialize() {
        appData = ApplicationData.getSharedInstance();
        appData.setActivityOrientation(this);
        sortedNameKeyList = appData.getSortedNameKeyList();

        Intent intent = getIntent();
        if (intent.hasExtra(AppConstant.KEY_POSITION)) {
            position = intent.getIntExtra(AppConstant.KEY_POSITION, 0);
        }

        // An empty key list gives nothing to show, so the screen closes before any view setup.
        if (sortedNameKeyList.size() <= 0) {
            finish();
        } else {
            setToolbar();

            // The second "&&"-separated part of the sorted key is the lookup key into the shared map
            String[] key_arr = sortedNameKeyList.get(position).split(AppConstant.DUPLICATE_CONTACTS_KEY_SEPARATOR);
            hashMap = appData.getSharedHashMap();

            AppDebugLog.println("In initialize : " + key_arr.length + " : " + hashMap);

            // A missing map, a key without the separator, or an empty or unknown group each end
            // the screen instead of showing an empty list.
            if (hashMap != null && key_arr.length >= 2) {
                String key = key_arr[1];
                AppDebugLog.println("key In initialize of SelectContactsForMergeActivity : " + position + " : " + key);
                ArrayList<Contact> contacts = hashMap.get(key);

                if (contacts != null && contacts.size() > 0) {
                    // Copying keeps later list changes here from resizing the group in the shared
                    // map.
                    similarContacts = new ArrayList<Contact>(contacts);

                    for (Contact contact : similarContacts) {
                        contact.isChecked = true;
                    }

                    // Every contact starts ticked, so the selection begins as the whole group.
                    selectedContacts = new ArrayList<Contact>(similarContacts);
                    setList();

                    // With two or fewer contacts there is nothing to choose, so go straight to merging
                    if (similarContacts.size() <= 2) {
                        // A group of 2 is opened with both ticked, and this screen is finished
                        // right away so Back does not return to it.
                        goToMerge(true);
                    }
                    loadAds();
                } else {
                    finish();
                }
            } else {
                finish();
            }
        }
    }

    private void loadAds() {
        AdView adView = (AdView) findViewById(R.id.adView);
        super.loadBannerAd(adView);
    }

    private void setList() {
        // The adapter is built once; later calls only redraw rows so tick marks follow each
        // contact's isChecked.
        if (adapter == null) {
            adapter = new MergeListAdapter(this);
            listview.setAdapter(adapter);
            listview.setOnItemClickListener(this);
        }
        adapter.notifyDataSetChanged();
    }

    private void setToolbar() {
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(getString(R.string.lbl_merge));

        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));

        Drawable btnBack = ContextCompat.getDrawable(this, R.drawable.icon_back);
        // SRC_ATOP tints the back icon with the nav colour and keeps its shape.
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
        getMenuInflater().inflate(R.menu.menu_merge, menu);
        btnMerge = menu.findItem(R.id.action_merge);

        Drawable merge = ContextCompat.getDrawable(this, R.drawable.icon_merge);
        merge.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
        btnMerge.setIcon(merge);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean returnValue = true;
        switch (id) {
            case R.id.action_merge:
                // Keeps the handle current in case the menu was inflated again.
                btnMerge = item;
                mergeClicked();
                break;
            default:
                returnValue = false;
        }
        return returnValue;
    }

    private void mergeClicked() {
        goToMerge(false);
    }

    private void goToMerge(boolean isFinish) {
        // The merge screen gets its contacts through this shared list, so it is cleared first to
        // drop any earlier selection.
        appData.getSharedArrayList().clear();
        appData.getSharedArrayList().addAll(selectedContacts);

        Intent intent = new Intent(this, MergeContactActivity.class);
        startActivityForResult(intent, REQUEST_CODE);

        // Finishing right after the start leaves the merge screen on top with this one closed.
        if (isFinish) {
            finish();
        }
    }

    private void cellClicked(View view) {
        ImageView checkBox = (ImageView) view;

        // The checkbox's tag holds the Contact for its row, set in getView.
        Contact contact = (Contact) checkBox.getTag();

        boolean isChecked = contact.isChecked;

        // Toggles both the selection list and the contact's flag, so the row and the selection
        // stay in step.
        if (!isChecked) {
            selectedContacts.add(contact);
            contact.isChecked = true;
        } else {
            selectedContacts.remove(contact);
            contact.isChecked = false;
        }

        // Merge needs at least 2 ticked, or the one contact of a one-member group. With a group of
        // 3, unticking two leaves 1 selected and hides Merge; ticking one back shows it.
        if (selectedContacts.size() >= 2 || (selectedContacts.size() == 1 && similarContacts.size() == 1)) {
            btnMerge.setVisible(true);
        } else {
            btnMerge.setVisible(false);
        }

        // Redraw so the tapped row shows its new tick.
        setList();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Finding the checkbox inside the row lets a tap anywhere on the row toggle the contact.
        ImageView checkbox = (ImageView) v.findViewById(R.id.checkBox);
        if (checkbox != null) {
            cellClicked(checkbox);
        }
    }

    private class MergeListAdapter extends ArrayAdapter<Contact> {

        Context context;
        LayoutInflater mInflater;

        public MergeListAdapter(Context context) {

            // No backing list is given to ArrayAdapter; getCount and getItem read similarContacts
            // directly instead.
            super(context, 0);
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            cellHolder holder;
            // View-holder pattern: views are found once per new row and reused when a row is
            // recycled.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.cell_select_merge_contacts, parent, false);
                holder = new cellHolder();

                holder.contactName = (TextView) convertView.findViewById(R.id.txtContactName);
                holder.checkBox = (ImageView) convertView.findViewById(R.id.checkBox);
                holder.image = (ImageView) convertView.findViewById(R.id.contactImage);
                holder.contactCircle = (ContactImageView) convertView.findViewById(R.id.contactImageCircle);
                convertView.setTag(holder);

            } else {
                holder = (cellHolder) convertView.getTag();
            }

            Contact contact = similarContacts.get(position);
            holder.contactName.setText(contact.getDisplayName());
            // Both image views are hidden first because a recycled row may still show the previous
            // contact's picture or letter circle.
            holder.image.setVisibility(View.GONE);
            holder.contactCircle.setVisibility(View.GONE);
            Bitmap bitmap = contact.getContactImage();
            if (bitmap == null) {
                holder.contactCircle.setVisibility(View.VISIBLE);

                String name = contact.getDisplayName();
                // An empty display name uses a fallback string, so substring(0, 1) still gets a
                // first letter.
                if (name.length() <= 0) {
                    name = AppConstant.CONTACT_CIRCLE_FIRST_LETTER_NO_NAME;
                }
                String firstLetterStr = name.substring(0, 1);
                holder.contactCircle.setFirstLetter(firstLetterStr);
                holder.contactCircle.setCircleColor(contact.getContactImgCircleColor());
                holder.contactCircle.setTag(position);
            } else {
                holder.image.setVisibility(View.VISIBLE);
                holder.image.setImageBitmap(bitmap);
                holder.image.setTag(position);
            }

            holder.checkBox.setColorFilter(ContextCompat.getColor(SelectContactsForMergeActivity.this, R.color.cell_checkbox_color));
            // The unchecked icon is set before the check so a recycled row never keeps an earlier
            // tick.
            holder.checkBox.setImageResource(R.drawable.icon_checkbox_unchecked);

            if (contact.isChecked) {
                holder.checkBox.setImageResource(R.drawable.icon_checkbox_checked);
            }

            // cellClicked reads this tag to know which contact the tap belongs to.
            holder.checkBox.setTag(contact);

            return convertView;
        }

        @Override
        public int getCount() {
            return similarContacts.size();
        }

        @Override
        public Contact getItem(int position) {
            return similarContacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are just list positions, since the list only changes through this screen.
            return position;
        }

        /**
         * Caches one row's views so getView avoids repeated findViewById calls.
         */
        private class cellHolder {
            private TextView contactName;
            private ImageView checkBox;
            private ImageView image;
            private ContactImageView contactCircle;
        }
    }
}
