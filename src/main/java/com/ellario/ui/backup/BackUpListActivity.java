/*
 * Lists the stored contact backups, sorted, and lets the user select some or all of them, delete
 * the selection, preview one, or share its VCF file. The adapter reads the contactBackUps field
 * directly, while the selection lives in selectedContactBackUps and the isSelectAll flag. Each
 * selection change sets the delete item's visibility from the selection size and redraws through
 * setList. Deleting starts only after a confirmation alert and runs in an AsyncTask that reports
 * progress in a ProgressDialog, then reloads the list and clears the selection. Row buttons and
 * the alert both route back to this activity's two onClick overloads, and the interstitial ad is
 * reloaded each time it closes.
 */
package com.ellario.ui.backup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellario.custom.AppDebugLog;
import com.ellario.customview.CustomActivity;
import com.ellario.data.AppConstant;
import com.ellario.data.ApplicationData;
import com.ellario.data.Contact;
import com.ellario.data.ContactBackUp;
import com.ellario.interfaces.InterstitialAdInterface;
import com.google.android.gms.ads.AdView;
import com.nortevia.contactmanager.lite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * The activity is the click listener for every row view, for the confirmation alert, and for the
 * interstitial close callback, so all three kinds of event arrive at methods of this class.
 */
public class BackUpListActivity extends CustomActivity implements View.OnClickListener, DialogInterface.OnClickListener, InterstitialAdInterface {

    private Toolbar toolbar;
    private ListView listview;

    private ApplicationData appData;
    /**
     * Created once in setList and reused, so later calls only notify it of changes.
     */
    private ListAdapter adapter;
    /**
     * Non-null only between showProgressDialog and cancelProgressDialog; the null checks elsewhere
     * depend on this.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Both stay null until onCreateOptionsMenu inflates the menu, so the selection handlers expect
     * the menu to exist before any click.
     */
    private MenuItem btnDelete, btnCheckBox;

    /**
     * True only while every backup is selected; it decides which branch toolbarCheckBoxClicked
     * takes.
     */
    private boolean isSelectAll;

    /**
     * Rows are drawn straight from this list, so replacing or changing it, followed by
     * notifyDataSetChanged, changes what is shown.
     */
    private ArrayList<ContactBackUp> contactBackUps;
    /**
     * Backups ticked by the user, matched through contains and remove and so through
     * ContactBackUp's equals.
     */
    private ArrayList<ContactBackUp> selectedContactBackUps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_back_up_list);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        listview = (ListView) findViewById(R.id.listView);

        // Runs after the views are looked up because setToolbar and setList use toolbar and
        // listview.
        initialize();
    }

    private void initialize() {
        appData = ApplicationData.getSharedInstance();
        appData.setActivityOrientation(this);
        setToolbar();

        isSelectAll = false;
        selectedContactBackUps = new ArrayList<>();

        contactBackUps = appData.getContactBackUps();
        // Sorted in place by ContactBackUp's own compareTo before the adapter first reads it.
        Collections.sort(contactBackUps);
        setList();
        loadAds();
    }

    private void setToolbar(){
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so the action bar returned here is
        // that toolbar.
        getSupportActionBar().setTitle(getString(R.string.lbl_my_backups));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));

        Drawable btnBack = ContextCompat.getDrawable(this, R.drawable.icon_back);
        // SRC_ATOP paints the colour only where the icon is opaque, so the icon keeps its shape
        // and takes the nav-icon colour.
        btnBack.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_nav_icon_color), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(btnBack);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                backClicked();
            }
        });
    }

    private void backClicked(){
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_backup_list, menu);

        btnDelete = menu.findItem(R.id.action_delete);
        appData.setToolBarIcon(this, btnDelete, R.drawable.icon_delete, R.color.toolbar_icon_color);
        // Hidden until at least one backup is selected.
        btnDelete.setVisible(false);

        btnCheckBox = menu.findItem(R.id.action_checkbox);
        appData.setToolBarIcon(this, btnCheckBox, R.drawable.icon_checkbox_unchecked, R.color.toolbar_icon_color);

        // With no backups there is nothing to select, so the select-all box is hidden too.
        if(contactBackUps.size() <= 0){
            btnCheckBox.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean isClick = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.action_delete:
                btnDelete = item;
                deleteClicked();
                break;
            case R.id.action_checkbox:
                btnCheckBox = item;
                toolbarCheckBoxClicked();
                break;
            default:
                isClick = false;
                break;
        }
        // Returning false for any other item lets normal menu handling go on.
        return isClick;
    }

    //****************************************************************************
    //************************* Toolbar Click Methods ****************************
    //****************************************************************************
    private void deleteClicked(){
        AppDebugLog.println("In deleteClicked : "+selectedContactBackUps.size());

        // With an empty selection the tap does nothing; otherwise the alert's answer comes back to
        // onClick(DialogInterface, int).
        if(selectedContactBackUps.size() > 0) {
            appData.showConfirmationAlert(this, getString(R.string.alert_title_confirm), getString(R.string.alert_body_delete_backup_confirm), getString(R.string.btn_yes), getString(R.string.btn_no), this, this);
        }
    }

    /**
     * Toggles between selecting all and none. The list is cleared first so select-all cannot add
     * duplicates: with 3 backups and 1 selected, clearing and adding all gives 3, and the delete
     * item shows.
     */
    private void toolbarCheckBoxClicked(){
        selectedContactBackUps.clear();

        if(!isSelectAll){
            isSelectAll = true;
            appData.setToolBarIcon(this, btnCheckBox, R.drawable.icon_checkbox_checked, R.color.toolbar_icon_color);
            selectedContactBackUps.addAll(contactBackUps);
        }else{
            isSelectAll = false;
            appData.setToolBarIcon(this, btnCheckBox, R.drawable.icon_checkbox_unchecked, R.color.toolbar_icon_color);
        }

        if(selectedContactBackUps.size() > 0){
            btnDelete.setVisible(true);
        }else{
            btnDelete.setVisible(false);
        }
        setList();
    }
    //****************************************************************************

    //****************************************************************************
    //*************************** Setting Views Methods **************************
    //****************************************************************************
    private void setList(){
        // The empty view is shown by the ListView whenever getCount returns 0.
        if(adapter == null) {
            adapter = new ListAdapter(this);
            listview.setAdapter(adapter);
            listview.setEmptyView(findViewById(R.id.txtNoRecords));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads the outer contactBackUps on every call, so a new list assigned to that field is picked
     * up on the next notify.
     */
    private class ListAdapter extends BaseAdapter {

        Context context;
        LayoutInflater mInflater;
        ArrayList<Contact> similarContacts;

        public ListAdapter(Context c){
            context = c;
            mInflater = LayoutInflater.from(c);
        }

        @Override
        public int getCount() {
            return contactBackUps.size();
        }

        @Override
        public Object getItem(int position) {
            return contactBackUps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            CellHolder holder;

            // A recycled row already carries its holder in its tag, which avoids repeating the
            // findViewById lookups.
            if(convertView == null) {
                convertView = mInflater.inflate(R.layout.cell_backup_list, null);

                holder = new CellHolder();
                holder.txtType = (TextView) convertView.findViewById(R.id.txtBackUpType);
                holder.txtDateTime = (TextView) convertView.findViewById(R.id.txtDateTime);
                holder.txtDetails = (TextView) convertView.findViewById(R.id.txtDetails);
                holder.checkBox = (ImageView) convertView.findViewById(R.id.checkBox);
                holder.btnPreview = (ImageView) convertView.findViewById(R.id.btnPreview);
                holder.btnShare = (ImageView) convertView.findViewById(R.id.btnShare);

                convertView.setTag(holder);
            }else {
                holder = (CellHolder) convertView.getTag();
            }
            ContactBackUp contactBackUp = contactBackUps.get(position);
            // For a type that matches no case, the label stays empty.
            String typeStr = "";
            String detailStr = "";
            switch (contactBackUp.getType()) {
                case AppConstant.INITIAL_BACKUP:
                    typeStr = getString(R.string.lbl_initial_backup);
                    break;
                case AppConstant.FULL_BACKUP:
                    typeStr = getString(R.string.lbl_full_backup);
                    break;
                case AppConstant.MERGE_BACKUP:
                    typeStr = getString(R.string.lbl_merge_backup);
                    break;
                case AppConstant.SERVER_BACKUP:
                    typeStr = getString(R.string.lbl_server_backup);
                    break;
            }

            // Reset on every bind, because a recycled row may still be visible from an earlier
            // backup whose file existed.
            holder.txtDetails.setVisibility(View.GONE);

            File file = new File(contactBackUp.getFilePath());
            if(file.exists()) {
                // Divides by 1000, not 1024, so a 2560-byte file shows as 2.56.
                double sizeInKB = (double) file.length() / 1000.0;
                // The format string receives the contact count and the size with two decimals,
                // both formatted in the default locale.
                detailStr = String.format(Locale.getDefault(), getString(R.string.lbl_backup_details), Integer.toString(contactBackUp.getContactsCount()), String.format("%.2f", sizeInKB));
                holder.txtDetails.setVisibility(View.VISIBLE);
            }

            holder.txtType.setText(typeStr);
            holder.txtDetails.setText(detailStr);
            holder.txtDateTime.setText(contactBackUp.getDateTime());
            // The row's checkbox image is rebuilt from the selection on each bind, not kept in the
            // view.
            if(selectedContactBackUps.contains(contactBackUp)){
                holder.checkBox.setImageResource(R.drawable.icon_checkbox_checked);
            }else{
                holder.checkBox.setImageResource(R.drawable.icon_checkbox_unchecked);
            }
            // Each clickable view carries its backup in the tag, so the click handlers need no
            // position lookup.
            holder.checkBox.setTag(contactBackUp);
            holder.checkBox.setOnClickListener(BackUpListActivity.this);

            holder.btnPreview.setTag(contactBackUp);
            holder.btnPreview.setOnClickListener(BackUpListActivity.this);

            holder.btnShare.setTag(contactBackUp);
            holder.btnShare.setOnClickListener(BackUpListActivity.this);

            return convertView;
        }

        private class CellHolder{
            private TextView txtType;
            private TextView txtDateTime;
            private TextView txtDetails;
            private ImageView checkBox;
            private ImageView btnPreview;
            private ImageView btnShare;
        }
    }
    //****************************************************************************

    private void checkBoxClicked(View view){
        // Toggles one backup. Ticking the last unticked one marks select-all: with 3 backups and 2
        // selected, adding the third makes both sizes 3. Unticking any backup clears select-all.
        ImageView checkBox = (ImageView)view;
        ContactBackUp contactBackUp = (ContactBackUp)checkBox.getTag();

        boolean isChecked = selectedContactBackUps.contains(contactBackUp);
        if(!isChecked) {
            selectedContactBackUps.add(contactBackUp);

            if (contactBackUps.size() == selectedContactBackUps.size()) {
                isSelectAll = true;
                appData.setToolBarIcon(this, btnCheckBox, R.drawable.icon_checkbox_checked, R.color.toolbar_icon_color);
            }
        }else{
            selectedContactBackUps.remove(contactBackUp);
            isSelectAll = false;
            appData.setToolBarIcon(this, btnCheckBox, R.drawable.icon_checkbox_unchecked, R.color.toolbar_icon_color);
        }
        if(selectedContactBackUps.size() > 0){
            btnDelete.setVisible(true);
        }else{
            btnDelete.setVisible(false);
        }
        setList();
    }

    private void deleteContactBackUps(){
        // A fresh task is needed for each delete because an AsyncTask instance can execute only
        // once.
        DeleteBackUpTask deleteBackUpTask = new DeleteBackUpTask();
        deleteBackUpTask.execute();
    }

    private class DeleteBackUpTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(getString(R.string.msg_deleting_backups));
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The maximum is the number of selected backups, so progress counts deletions one by
            // one.
            mProgressDialog.setMax(selectedContactBackUps.size());
            for (final ContactBackUp contactBackUp : selectedContactBackUps) {

                // The 1-based position is used as the progress value: with 4 selected, finishing
                // the second publishes 2, shown as 2 of 4.
                int index = selectedContactBackUps.indexOf(contactBackUp);
                // Deleting also removes the backup from the list the adapter reads, so it runs on
                // the UI thread and the list is told at once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        appData.deleteContactBackUp(contactBackUp);
                        adapter.notifyDataSetChanged();
                    }
                });

                // publishProgress hands the value to onProgressUpdate on the UI thread.
                publishProgress(index+1);
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // The dialog may already have been cancelled and cleared, so it is checked before use.
            if(mProgressDialog != null) {
                mProgressDialog.setProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Reloads the list from ApplicationData so rows for deleted backups disappear.
            contactBackUps = appData.getContactBackUps();
            // Setting the flag to true makes toolbarCheckBoxClicked take its else branch: it
            // clears the selection, shows the unchecked icon, hides delete and redraws.
            isSelectAll = true;
            toolbarCheckBoxClicked();
            cancelProgressDialog();
        }
    }

    private void shareClicked(View view){
        ContactBackUp contactBackUp = (ContactBackUp)view.getTag();
        // The tag set in getView supplies the backup whose file is shared.
        shareVCFFile(contactBackUp.getFilePath());
    }

    //****************************************************************************
    //************************* Sharing Methods **********************************
    //****************************************************************************
    private void shareVCFFile(String vcfFilePath) {

        File vcfFile = new File(vcfFilePath);
        AppDebugLog.println("vcfFile In shareVCFFile : "+vcfFile.exists()+" : "+vcfFile.length()+" : "+vcfFile.getAbsolutePath());

        // If the file is gone the tap does nothing and the user gets no message.
        if(vcfFile.exists()) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_SUBJECT, AppConstant.VCF_EMAIL_SUBJECT);

            Spanned extraText = null;
            // On Android N and later the one-argument fromHtml is deprecated, so the mode flag is
            // passed there.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                extraText = Html.fromHtml(appData.getVCFShareMsg(), Html.FROM_HTML_MODE_LEGACY);
            }else {
                extraText = Html.fromHtml(appData.getVCFShareMsg());
            }

            AppDebugLog.println("extraText In shareVCFFile : "+extraText);
            share.putExtra(Intent.EXTRA_TEXT, extraText);
            // EXTRA_HTML_TEXT only exists from Jelly Bean onward.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                share.putExtra(Intent.EXTRA_HTML_TEXT, extraText);
            }

            // The file is attached as a file Uri with the vCard MIME type, so the chooser offers
            // apps that accept vCards.
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(vcfFile));
            share.setType("text/x-vcard");

            // Any exception from showing the ad or starting the chooser is logged, and the
            // activity carries on.
            try {
                // The interstitial is shown before the chooser opens.
                super.showInterstitialAd();
                startActivity(Intent.createChooser(share, getString(R.string.title_share_contact)));
            }catch (Exception e){
                e.printStackTrace();
                AppDebugLog.println("Exception in shareVCFFile :" + e.getLocalizedMessage());
            }
        }
    }
    //****************************************************************************

    private void previewClicked(View view){
        ContactBackUp contactBackUp = (ContactBackUp)view.getTag();

        // The preview screen gets the backup's file path and id as extras.
        Intent intent = new Intent(this, VCFContactsActivity.class);
        intent.putExtra(AppConstant.KEY_PATH, contactBackUp.getFilePath());
        intent.putExtra(AppConstant.KEY_ID, contactBackUp.getId());

        startActivity(intent);
    }

    //****************************************************************************
    //******************************* Alert Methods ******************************
    //****************************************************************************
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only Yes starts the delete; the alert is cancelled first, then the task shows its own
        // progress dialog.
        if(which == DialogInterface.BUTTON_POSITIVE){
            dialog.cancel();
            deleteContactBackUps();
        }
    }
    //****************************************************************************

    @Override
    public void onClick(View view) {

        // The three row views share this listener and are told apart by their view ids.
        int id = view.getId();
        switch (id) {
            case R.id.checkBox:
                checkBoxClicked(view);
                break;
            case R.id.btnPreview:
                previewClicked(view);
                break;
            case R.id.btnShare:
                shareClicked(view);
                break;
            default:
                break;
        }
    }

    //****************************************************************************
    //******************************* Progress Dialog Methods ********************
    //****************************************************************************
    private void showProgressDialog(String msg){

        // An existing dialog is reused, but its message, style and progress are reset on each
        // call; max stays 0 until doInBackground sets the count.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        mProgressDialog.setMessage(msg);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgress(0);
        mProgressDialog.setMax(0);
        // The dialog is not shown while the activity is finishing, since its window is going away.
        if(!this.isFinishing()) {
            mProgressDialog.show();
        }
    }

    private void cancelProgressDialog(){
        // While finishing, the dialog is left alone and the field keeps its reference.
        if(!this.isFinishing()) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.cancel();
                // Clearing the field makes the next showProgressDialog build a new dialog.
                mProgressDialog = null;
            }
        }
    }
    //****************************************************************************

    private void loadAds(){
        // The banner goes into the layout's adView.
        super.loadBannerAd((AdView)findViewById(R.id.adView));
        // Passing this as the callback makes interstitialAdClosed run when the ad is dismissed.
        super.loadInterstitialAd(getString(R.string.backup_interstitial_ad_unit_id), false, this);
    }

    @Override
    public void interstitialAdClosed() {
        // Loads a new interstitial after one closes so another is ready for the next share.
        super.loadInterstitialAd(getString(R.string.backup_interstitial_ad_unit_id), false, this);
    }
}
