/*
 * Shows the contact backup versions stored on a server for a phone-number account and lets the
 * user restore, export or delete one. On start it reuses the saved login and cached versions, or
 * asks for a login through an overlay. Login, version fetch, version delete and password recovery
 * all go through RequestTask, whose results come back to backgroundActivityComp and are dispatched
 * by request type. Tapping a row records clickedVersion and fetches its contacts when it has none
 * yet. It then offers export to a backup file or restore into the phone; both run as services that
 * report back through serviceTaskFinished.
 */
package com.ellario.ui.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellario.custom.AppDebugLog;
import com.ellario.customview.CustomActivity;
import com.ellario.data.AppConstant;
import com.ellario.data.ApplicationData;
import com.ellario.data.Contact;
import com.ellario.data.ContactBackUp;
import com.ellario.data.User;
import com.ellario.data.Version;
import com.ellario.interfaces.InterstitialAdInterface;
import com.ellario.interfaces.ServiceCallBacks;
import com.ellario.network.RequestTask;
import com.ellario.network.RequestTaskDelegate;
import com.ellario.services.ExportServerContactsService;
import com.ellario.services.ImportServerContactsService;
import com.google.android.gms.ads.AdView;
import com.nortevia.contactmanager.lite.ContactManager;
import com.nortevia.contactmanager.lite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class VersionListActivity extends CustomActivity implements RequestTaskDelegate, AdapterView.OnItemClickListener, View.OnClickListener, ServiceCallBacks, InterstitialAdInterface {

    /**
     * The one progress dialog for a pending request; null whenever none is shown, which showDialog
     * relies on to avoid stacking a second one.
     */
    private ProgressDialog dialog;
    /**
     * Application context from ContactManager, used only to build the inflater and the export
     * service intent.
     */
    private Context context;
    private ApplicationData appData;
    private LayoutInflater inflater;
    private User user;
    /**
     * The list the adapter reads from; it is taken from the user object, so sorting or removing
     * here changes what the row adapter shows after notifyDataSetChanged.
     */
    private ArrayList<Version> versionList;
    /**
     * The version the last row tap or delete tap referred to; later dialog buttons and the import
     * and export services read it, so it must be set before any of them run.
     */
    private Version clickedVersion;

    /**
     * These numbers are matched against the text tag of the view passed to optionSelected, so each
     * tag must be one of these values written as a digit string.
     */
    private final int OPTION_IMPORT_YES = 0;
    private final int OPTION_IMPORT_NO = 1;
    private final int OPTION_IMPORT_CHECKBOX = 2;
    private final int OPTION_REMEMBER_ME = 3;
    private final int OPTION_FORGOT_PWD = 4;
    private final int OPTION_LOGIN = 5;
    private final int OPTION_LOGIN_CANCEL = 6;
    private final int OPTION_FORGOT_PWD_SUBMIT = 7;
    private final int OPTION_FORGOT_PWD_CANCEL = 8;

    private Toolbar toolbar;
    private MenuItem btnMyAccount;
    private ListView listView;
    private VersionListAdapter adapter;

    /**
     * Dim backdrop that is shown together with whichever overlay is open.
     */
    private RelativeLayout bgrAlert;
    private RelativeLayout logInView;
    private EditText txtLogInMob;
    private EditText txtLogInPWD;
    /**
     * ImageView used as a checkbox; its tag holds "1" for checked and "0" for unchecked, and that
     * tag, not the image, decides whether the login is remembered.
     */
    private ImageView logInCheckBox;

    private RelativeLayout forgotPWDView;
    private EditText txtForgotPWDMob;
    private EditText txtForgotPWDEmail;

    private RelativeLayout importView;
    /**
     * Same tag convention as logInCheckBox; "1" means the phone's contacts are deleted before a
     * restore.
     */
    private ImageView deletePhoneContactsCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All views are looked up before initialize() runs, because initialize fills the login
        // fields and may start a request that reads them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version_list);

        this.toolbar = (Toolbar)findViewById(R.id.toolbar);
        this.listView = (ListView) findViewById(R.id.listView);

        this.bgrAlert = (RelativeLayout) findViewById(R.id.bgrAlert);

        this.logInView = (RelativeLayout) findViewById(R.id.logInView);
        this.txtLogInMob = (EditText) findViewById(R.id.txtLogInMobileNumber);
        this.txtLogInPWD = (EditText) findViewById(R.id.txtPassword);
        this.logInCheckBox = (ImageView) findViewById(R.id.checkBox);

        this.forgotPWDView = (RelativeLayout) findViewById(R.id.forgotPWDView);
        this.txtForgotPWDMob = (EditText) findViewById(R.id.txtForgotPWDMobileNumber);
        this.txtForgotPWDEmail = (EditText) findViewById(R.id.txtEmail);

        this.importView = (RelativeLayout) findViewById(R.id.importView);
        // This id differs from the login checkbox id only by letter case, so each lookup gets its
        // own view.
        this.deletePhoneContactsCheckBox = (ImageView) findViewById(R.id.checkbox);
        this.initialize();
    }

    private void initialize() {
        this.setToolbar();
        // Application context rather than the activity; dialogs and alerts below still pass the
        // activity itself.
        this.context = ContactManager.getAppContext();
        this.inflater = LayoutInflater.from(this.context);
        this.appData = ApplicationData.getSharedInstance();
        this.appData.setActivityOrientation(this);

        this.user = this.appData.getUser();
        AppDebugLog.println("user in initialize of VersionListActivity : " + this.user);
        // setInitialUI must come before the request below, because sendVersionListDownloadRequest
        // reads the mobile and password fields that setInitialUI fills from the saved user.
        this.setInitialUI();
        // A saved user with both a number and a password counts as logged in: the login overlay
        // stays hidden and the cached versions are shown. When none are cached, the list is
        // fetched straight away with the saved credentials.
        if (this.user != null && this.user.getMobNumber().length() > 0 && this.user.getPwd().length() > 0) {
            AppDebugLog.println("user in initialize of VersionListActivity : " + this.user.getMobNumber());
            this.showAlertView(this.logInView, true);
            this.versionList = this.user.getVersions();
            if (this.versionList.size() > 0) {
                this.setList();
            } else {
                this.sendVersionListDownloadRequest();
            }
        } else {
            // With no usable saved login, an empty User is installed in the shared data so later
            // code always has a non-null user, and the login overlay is opened.
            this.user = new User();
            this.appData.setUser(this.user);
            this.versionList = this.user.getVersions();
            this.showAlertView(this.logInView, false);
        }

        this.loadAds();
    }

    private void setToolbar() {
        this.setSupportActionBar(this.toolbar);
        this.getSupportActionBar().setTitle(this.getString(R.string.title_version_list));
        this.toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));

        final Drawable btnNavigation = ContextCompat.getDrawable(this, R.drawable.icon_back);
        // SRC_ATOP tints the drawable in the toolbar icon colour while keeping its shape.
        btnNavigation.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_nav_icon_color), PorterDuff.Mode.SRC_ATOP);
        this.toolbar.setNavigationIcon(btnNavigation);
        // The toolbar back arrow leaves the screen exactly as the system back key does.
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VersionListActivity.this.closeScreen();
            }
        });
    }

    @Override
    public void onBackPressed() {
        this.closeScreen();
    }

    private void closeScreen() {
        this.finish();
        // Called right after finish() so the closing animation replaces the default one.
        this.overridePendingTransition(R.anim.anim_left_in, R.anim.anim_right_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.menu_version_list, menu);
        this.btnMyAccount = menu.findItem(R.id.action_my_account);
        // Tints the settings icon the same way as the other toolbar icons.
        this.appData.setToolBarIcon(this, this.btnMyAccount, R.drawable.settings_option_1, R.color.toolbar_icon_color);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.action_my_account:
                this.btnMyAccount = item;
                // Reopens the login overlay so another account can be entered; the current list
                // stays until a new login succeeds.
                this.showAlertView(this.logInView, false);
                consumed = true;
                break;
        }
        return consumed;
    }

    //UI Methods
    private void setInitialUI() {
        // Prefills the login form and ticks remember-me only when both saved fields are non-empty,
        // mirroring the check in initialize.
        if (this.user != null && this.user.getMobNumber().length() > 0 && this.user.getPwd().length() > 0) {
            this.txtLogInMob.setText(this.user.getMobNumber());
            this.txtLogInPWD.setText(this.user.getPwd());

            this.logInCheckBox.setImageResource(R.drawable.icon_checkbox_checked);
            this.logInCheckBox.setTag("1");
        }

        // Every overlay starts hidden; initialize then chooses whether to open the login overlay.
        this.bgrAlert.setVisibility(View.GONE);
        this.logInView.setVisibility(View.GONE);
        this.forgotPWDView.setVisibility(View.GONE);
        this.importView.setVisibility(View.GONE);

        // The text of the restore confirmation overlay is set once here and reused for every
        // restore.
        TextView txtMsg = (TextView) this.findViewById(R.id.txtMsg);
        txtMsg.setText(this.getString(R.string.alert_body_version_restore_confirm));
    }

    //List Methods
    private void setList() {
        // Sorts by Version's own ordering before each refresh, so newly added or removed versions
        // keep the list in order.
        Collections.sort(this.versionList);
        // The adapter and item click listener are attached only once; later calls just notify, so
        // the list is not rebuilt.
        if (this.adapter == null) {
            this.adapter = new VersionListAdapter(this);
            this.listView.setAdapter(this.adapter);
            this.listView.setOnItemClickListener(this);
        }
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Reads versionList from the enclosing activity on every call, so it always reflects the
     * current list without holding a copy.
     */
    private class VersionListAdapter extends BaseAdapter {

        public VersionListAdapter(Context context) {

        }

        @Override
        public int getCount() {
            return VersionListActivity.this.versionList.size();
        }

        @Override
        public Object getItem(int index) {
            return VersionListActivity.this.versionList.get(index);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id because versions are only reached by index.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CellHolder holder;

            // View-holder pattern: child views are looked up once per new row and reused from the
            // tag when Android recycles a row.
            if (convertView == null) {
                holder = new CellHolder();

                convertView = VersionListActivity.this.inflater.inflate(R.layout.cell_version_list, null);
                holder.txtDetails = (TextView) convertView.findViewById(R.id.txtDetails);
                holder.imgType = (ImageView) convertView.findViewById(R.id.imgVersionType);
                holder.btnDelete = (ImageView) convertView.findViewById(R.id.btnDelete);

                convertView.setTag(holder);
            } else {
                // view already defined, retrieve view holder
                holder = (CellHolder) convertView.getTag();
            }

            Version version = VersionListActivity.this.versionList.get(position);
            // Formats the row text from the version's date and its contact count, the count passed
            // as a string to match the resource's placeholders.
            String detailStr = String.format(Locale.getDefault(), VersionListActivity.this.getString(R.string.txt_version_details), version.getDate(), Integer.toString(version.getContactsCount()));
            holder.txtDetails.setText(detailStr);

            switch (version.getType()) {
                case AppConstant.VERSION_IOS:
                    holder.imgType.setImageResource(R.drawable.icon_apple);
                    break;
                case AppConstant.VERSION_ANDROID:
                    holder.imgType.setImageResource(R.drawable.icon_android);
                    break;
            }

            // The delete button carries its version in its tag, reset on every bind because
            // recycled rows show different versions; onClick reads it back from there.
            holder.btnDelete.setTag(version);
            holder.btnDelete.setOnClickListener(VersionListActivity.this);
            return convertView;
        }

        private class CellHolder {
            private TextView txtDetails;
            private ImageView imgType;
            private ImageView btnDelete;
        }
    }

    /**
     * Handles taps from the overlays; the tapped view's tag is parsed as an OPTION_ number, and
     * Integer.parseInt throws if the tag is missing or not numeric.
     */
    public void optionSelected(View view) {
        int position = Integer.parseInt(view.getTag().toString());
        switch (position) {
            case OPTION_IMPORT_YES:
                // Hides the restore overlay first, then starts the import with the delete-first
                // choice read from the checkbox tag.
                this.showAlertView(this.importView, true);
                if (this.deletePhoneContactsCheckBox.getTag().toString().equalsIgnoreCase("1")) {
                    this.startImportService(true);
                } else {
                    this.startImportService(false);
                }
                break;
            case OPTION_IMPORT_NO:
                this.showAlertView(this.importView, true);
                break;
            case OPTION_IMPORT_CHECKBOX:
                // Toggles the tag between "0" and "1" and swaps the image to match; the tint is
                // reapplied after the image change.
                if (this.deletePhoneContactsCheckBox.getTag().toString().equalsIgnoreCase("0")) {
                    this.deletePhoneContactsCheckBox.setTag("1");
                    this.deletePhoneContactsCheckBox.setImageResource(R.drawable.icon_checkbox_checked);
                } else {
                    this.deletePhoneContactsCheckBox.setTag("0");
                    this.deletePhoneContactsCheckBox.setImageResource(R.drawable.icon_checkbox_unchecked);
                }
                this.deletePhoneContactsCheckBox.setColorFilter(ContextCompat.getColor(this, R.color.cell_checkbox_color));
                break;
            case OPTION_REMEMBER_ME:
                if (this.logInCheckBox.getTag().toString().equalsIgnoreCase("0")) {
                    this.logInCheckBox.setImageResource(R.drawable.icon_checkbox_checked);
                    this.logInCheckBox.setTag("1");
                } else {
                    this.logInCheckBox.setImageResource(R.drawable.icon_checkbox_unchecked);
                    this.logInCheckBox.setTag("0");
                }
                this.logInCheckBox.setColorFilter(ContextCompat.getColor(this, R.color.cell_checkbox_color));
                break;
            case OPTION_FORGOT_PWD:
                this.showAlertView(this.forgotPWDView, false);
                break;
            case OPTION_LOGIN:
                // The login button does not log in on its own; a successful version list request
                // is what counts as a login, through onLogInSuccess.
                this.sendVersionListDownloadRequest();
                break;
            case OPTION_LOGIN_CANCEL:
                // Cancelling the login leaves the screen when there are no versions to show, and
                // otherwise only hides the overlay and keeps the current list.
                if (this.user == null || !(this.user.getVersions().size() > 0)) {
                    this.closeScreen();
                } else {
                    this.showAlertView(this.logInView, true);
                }
                break;
            case OPTION_FORGOT_PWD_SUBMIT:
                this.sendForgotPWDRequest();
                break;
            case OPTION_FORGOT_PWD_CANCEL:
                // Going back from password recovery hides that overlay and reopens the login
                // overlay.
                this.showAlertView(this.forgotPWDView, true);
                this.showAlertView(this.logInView, false);
                break;
        }
    }

    /**
     * Hides every overlay first, so at most one is ever visible. With isHide true the view
     * argument is ignored and everything stays hidden; with false the backdrop and the given view
     * are shown.
     */
    private void showAlertView(View view, boolean isHide) {
        this.bgrAlert.setVisibility(View.GONE);
        this.logInView.setVisibility(View.GONE);
        this.forgotPWDView.setVisibility(View.GONE);
        this.importView.setVisibility(View.GONE);

        if (!isHide) {
            this.bgrAlert.setVisibility(View.VISIBLE);
            view.setVisibility(View.VISIBLE);
        }
    }

    //Request Methods
    private void sendVersionDownloadRequest(Version version) {
        // A version that already holds contacts is used straight away without a network call, so a
        // second tap on the same row goes directly to the export and restore choice.
        ArrayList<Contact> contacts = version.getContacts();
        AppDebugLog.println("In sendVersionDownloadRequest : " + version.getID() + " : " + contacts.size());
        if (contacts.size() > 0) {
            this.versionDownloadSuccess();
        } else if (this.appData.getConnectionDetector().isConnectingToInternet()) {
            String requestURL = "https://www.contact-backup.example/QuickContact/getContactList1.php";

            // Uses the credentials stored on the user object rather than the form fields; empty
            // ones produce the wrong-login alert and no request.
            String userMob = this.user.getMobNumber();
            String userPWD = this.user.getPwd();
            if (userMob.length() <= 0 || userPWD.length() <= 0) {
                this.appData.showUserAlert(this, this.getString(R.string.alert_title_msg), this.getString(R.string.alert_body_wrong_login), null);
                return;
            }

            // Fills the POST_VERSION template with the HTML-escaped number and password and the
            // version id.
            String postContent = String.format(Locale.getDefault(), AppConstant.POST_VERSION, TextUtils.htmlEncode(userMob), TextUtils.htmlEncode(userPWD), version.getID());

            //Data Post
            RequestTask requesttask = new RequestTask(requestURL, AppConstant.HttpRequestType.VersionDownloadRequest, contacts);
            requesttask.delegate = this;
            requesttask.execute(requestURL, postContent);

            //Show Dialog
            this.showDialog(this.getString(R.string.alert_title_wait), this.getString(R.string.alert_body_contact_downloading));

        } else {
            this.appData.showUserAlert(this, this.getString(R.string.alert_title_msg), this.getString(R.string.alert_body_network_error), null);
        }
    }

    //Request Methods
    private void sendVersionDeleteRequest(Version version) {
        // Same credential check and template as the download request; only the target and the
        // request type differ, so the reply is routed to versionDeleteSuccess.
        if (this.appData.getConnectionDetector().isConnectingToInternet()) {
            String requestURL = "https://www.contact-backup.example/QuickContact/removeContactVersion1.php";

            String userMob = this.user.getMobNumber();
            String userPWD = this.user.getPwd();
            if (userMob.length() <= 0 || userPWD.length() <= 0) {
                this.appData.showUserAlert(this, this.getString(R.string.alert_title_msg), this.getString(R.string.alert_body_wrong_login), null);
                return;
            }

            String postContent = String.format(Locale.getDefault(), AppConstant.POST_VERSION, TextUtils.htmlEncode(userMob), TextUtils.htmlEncode(userPWD), version.getID());
            //Data Post
            RequestTask requesttask = new RequestTask(requestURL, AppConstant.HttpRequestType.VersionDeleteRequest);
            requesttask.delegate = this;
            requesttask.execute(requestURL, postContent);

            //Show Dialog
            this.showDialog(this.getString(R.string.alert_title_wait), this.getString(R.string.alert_body_version_delete));

        } else {
            this.appData.showUserAlert(this, this.getString(R.string.alert_title_msg), this.getString(R.string.alert_body_network_error), null);
        }
    }


    /**
     * Sends a login that also fetches the versions, reading the number and password from the form
     * fields; an empty result from isValidLogIn means the input passed validation.
     */
    private void sendVersionListDownloadRequest() {

        String msg = this.isValidLogIn();
        // On invalid input nothing is sent; isValidLogIn has already marked the field, so no extra
        // alert is needed.
        if (msg.length() <= 0) {
            //Invalid parameters checked already
            if (this.appData.getConnectionDetector().isConnectingToInternet()) {

                String requestURL = "https://www.contact-backup.example/QuickContact/getAvailableVersions.php";

                String userMob = this.txtLogInMob.getText().toString();
                String userPWD = this.txtLogInPWD.getText().toString();
                String postContent = String.format(Locale.getDefault(), AppConstant.POST_VERSION_LIST, TextUtils.htmlEncode(userMob), TextUtils.htmlEncode(userPWD));

                //Data Post
                RequestTask requesttask = new RequestTask(requestURL, AppConstant.HttpRequestType.VersionListRequest, this.versionList);
                requesttask.delegate = this;
                requesttask.execute(requestURL, postContent);

                //Show Dialog
                this.showDialog(this.getString(R.string.alert_title_wait), this.getString(R.string.alert_body_version_downloading));
            } else {
                this.appData.showUserAlert(this, this.getString(R.string.alert_title_msg), this.getString(R.string.alert_body_network_error), null);
            }
        }
    }


    /**
     * Sends the number and email from the recovery form after isValidForGotPWD returns an empty
     * message; success is handled in backgroundActivityComp.
     */
    private void sendForgotPWDRequest() {
        String msg = this.isValidForGotPWD();
        if (msg.length() <= 0) {
            //Invalid parameters checked already
            if (this.appData.getConnectionDetector().isConnectingToInternet()) {
                String requestURL = "https://www.contact-backup.example/QuickContact/forgetPassword.php";
                String postContent = String.format(Locale.getDefault(), AppConstant.POST_FORGOT_PWD, TextUtils.htmlEncode(this.txtForgotPWDMob.getText().toString()), TextUtils.htmlEncode(this.txtForgotPWDEmail.getText().toString()));

                // Data Post
                RequestTask requesttask = new RequestTask(requestURL, AppConstant.HttpRequestType.ForgotPwdRequest);
                requesttask.delegate = this;
                requesttask.execute(requestURL, postContent);

                //Show Dialog
                this.showDialog(this.getString(R.string.alert_title_wait), this.getString(R.string.alert_body_loading));
            } else {
                this.appData.showUserAlert(this, this.getString(R.string.alert_title_msg), this.getString(R.string.alert_body_network_error), null);
            }
        }
    }


    //Validation Methods
    private String isValidLogIn() {
        String msg = "";
        String mobNo = this.txtLogInMob.getText().toString();
        String pwd = this.txtLogInPWD.getText().toString();

        // The length check comes first, so an empty number is rejected without running the
        // PHONE_VALIDATION pattern.
        if (mobNo.length() <= 0 || !Pattern.matches(AppConstant.PHONE_VALIDATION, mobNo)) {
            msg = this.getString(R.string.alert_body_invalid_mob_no);
            this.txtLogInMob.setError(msg);
            this.txtLogInMob.requestFocus();
        } else if (pwd.length() <= 0) {
            msg = this.getString(R.string.alert_body_invalid_pwd);
            this.txtLogInPWD.setError(msg);
            this.txtLogInPWD.requestFocus();
        }
        return msg;
    }

    /**
     * Same convention as isValidLogIn: empty means valid, and the number is checked before the
     * email, so only one field shows an error at a time.
     */
    private String isValidForGotPWD() {
        String msg = "";
        String mobNo = this.txtForgotPWDMob.getText().toString();
        String email = this.txtForgotPWDEmail.getText().toString();

        if (mobNo.length() <= 0 || !Pattern.matches(AppConstant.PHONE_VALIDATION, mobNo)) {
            msg = this.getString(R.string.alert_body_invalid_mob_no);
            this.txtForgotPWDMob.setError(msg);
            this.txtForgotPWDMob.requestFocus();
        } else if (email.length() <= 0 || !Pattern.matches(AppConstant.EMAIL_VALIDATION, email)) {
            msg = this.getString(R.string.alert_body_invalid_email);
            this.txtForgotPWDEmail.setError(msg);
            this.txtForgotPWDEmail.requestFocus();
        }
        return msg;
    }

    /**
     * Runs after a successful version list reply; it records the credentials typed in the form as
     * the current user before deciding whether to persist them.
     */
    private void onLogInSuccess() {
        String mobNumber = this.txtLogInMob.getText().toString();
        String pwd = this.txtLogInPWD.getText().toString();

        this.appData.setUser(mobNumber, pwd);
        // With remember-me ticked the credentials are saved; otherwise the saved values are
        // overwritten with empty strings, so the next start asks for a login again.
        if (this.logInCheckBox.getTag().toString().equalsIgnoreCase("1")) {
            this.appData.setUserMobileNumber(mobNumber);
            this.appData.setUserMobilePWD(pwd);
        } else {
            this.appData.setUserMobileNumber("");
            this.appData.setUserMobilePWD("");
        }
        // Hides the login overlay and shows the sorted versions.
        this.showAlertView(this.logInView, true);
        this.setList();
    }

    // VersionDelete Methods
    private void versionDeleteSuccess() {
        this.appData.showUserAlert(this, this.getString(R.string.alert_title_msg), this.getString(R.string.alert_body_version_delete_success), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (VersionListActivity.this.versionList.contains(clickedVersion)) {
                    VersionListActivity.this.versionList.remove(clickedVersion);
                }
                VersionListActivity.this.setList();
            }
        });
    }

    // VersionDownload Methods
    private void versionDownloadSuccess() {
        // Resets the delete-first checkbox to unchecked before each choice, so a restore never
        // inherits the tick from an earlier one.
        this.deletePhoneContactsCheckBox.setTag("0");
        this.deletePhoneContactsCheckBox.setImageResource(R.drawable.icon_checkbox_unchecked);
        this.deletePhoneContactsCheckBox.setColorFilter(ContextCompat.getColor(this, R.color.cell_checkbox_color));

        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(this.getString(R.string.alert_title_msg))
                .setMessage(this.getString(R.string.alert_body_contacts_download_success))
                .setPositiveButton(this.getString(R.string.btn_export), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        VersionListActivity.this.startExportContactsService();
                    }
                }).setNegativeButton(this.getString(R.string.btn_restore), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Restore opens the confirmation overlay only when neither the export nor
                        // the import service is running; otherwise an alert explains that a task
                        // is already in progress.
                        if (!VersionListActivity.this.appData.isMyServiceRunning(ExportServerContactsService.class) && !VersionListActivity.this.appData.isMyServiceRunning(ImportServerContactsService.class)) {
                            VersionListActivity.this.showAlertView(VersionListActivity.this.importView, false);
                        } else {
                            VersionListActivity.this.appData.showUserAlert(VersionListActivity.this, VersionListActivity.this.getString(R.string.alert_title_msg), VersionListActivity.this.getString(R.string.alert_body_service_already_running), null);
                        }
                    }
                }).setNeutralButton(this.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // A reply can arrive after the activity has started finishing, and showing a dialog then
        // fails, so the dialog is skipped.
        if (!this.isFinishing()) {
            builder.create().show();
        }
    }

    //VersionImport methods
    private void startImportService(boolean isDeleteFirst) {
        // Hands the version's contacts to the service through the shared temporary list in
        // ApplicationData, cleared first so entries from an earlier run don't mix in.
        AppDebugLog.println("In startImportService : " + clickedVersion + " : " + clickedVersion.getContacts().size());
        this.appData.getTmpList().clear();
        this.appData.getTmpList().addAll(this.clickedVersion.getContacts());

        Intent intent = new Intent(this, ImportServerContactsService.class);
        // The delete-first flag goes to the service as an intent extra.
        intent.putExtra(ImportServerContactsService.IS_DELETE_FIRST, isDeleteFirst);
        startService(intent);
        // Registers this activity for progress and finish callbacks; onDestroy clears it again.
        this.appData.setServiceCallBacks(this);
    }

    //Contacts Export Methods
    private void startExportContactsService() {
        // Only one import or export may run at a time, so the export starts only when both
        // services are idle.
        if (!this.appData.isMyServiceRunning(ExportServerContactsService.class) && !this.appData.isMyServiceRunning(ImportServerContactsService.class)) {
            AppDebugLog.println("In startExportContactsService : " + clickedVersion + " : " + clickedVersion.getContacts().size());
            // One timestamp feeds both the file name and the stored backup time, so the two always
            // agree.
            Date curDate = new Date();
            // Builds the file name from the BACKUP_FILE_NAME template, filled with the server
            // backup label, an underscore and the date formatted with fileNameDateTimeFormat.
            String fileName = String.format(Locale.getDefault(), AppConstant.BACKUP_FILE_NAME, (this.getString(R.string.lbl_server_backup) + "_" + this.appData.getDateStringFromDate(AppConstant.fileNameDateTimeFormat, curDate)));

            ContactBackUp contactBackUp = new ContactBackUp();
            String filePath = this.appData.getBackUpDirectory().getAbsolutePath() + File.separator + fileName;
            contactBackUp.setType(AppConstant.SERVER_BACKUP);
            contactBackUp.setFilePath(filePath);
            contactBackUp.setDateTime(this.appData.getDateStringFromDate(AppConstant.backUpDateTimeFormat, curDate));
            // The backup record is placed in ApplicationData before the service starts, alongside
            // the contacts put in the temporary list below.
            this.appData.setContactBackUp(contactBackUp);

            //Export Contact List
            this.appData.getTmpList().clear();
            this.appData.getTmpList().addAll(this.clickedVersion.getContacts());
            Intent intent = new Intent(this.context, ExportServerContactsService.class);
            this.startService(intent);
            this.appData.setServiceCallBacks(this);
        } else {
            this.appData.showUserAlert(this, this.getString(R.string.alert_title_msg), this.getString(R.string.alert_body_service_already_running), null);
        }
    }

    //ServiceCallBacks
    @Override
    public void progressChange(int maxProgress, int progressCount, String msg) {

    }

    @Override
    public void serviceTaskFinished(boolean result) {
        // The interstitial is shown on every finish, before the result alert.
        AppDebugLog.println("In serviceTaskFinished of VersionListActivity : " + result);
        super.showInterstitialAd();
        // Tells which task ended by whether the import service is still running; if not, the
        // finish is treated as an export. The service is stopped only when the user dismisses the
        // alert.
        if (this.appData.isMyServiceRunning(ImportServerContactsService.class)) {
            String msg = this.getString(R.string.msg_import_contacts_finish);
            this.appData.showUserAlert(this, this.getString(R.string.alert_title_msg), msg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    VersionListActivity.this.stopService(new Intent(VersionListActivity.this, ImportServerContactsService.class));
                }
            });
        } else {
            String msg = this.getString(R.string.alert_body_export_finish);
            // Only the export reports failure; the import message is the same whatever result is.
            if (!result) {
                msg = this.getString(R.string.alert_body_export_failed);
            }
            this.appData.showUserAlert(this, this.getString(R.string.alert_title_msg), msg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    VersionListActivity.this.stopService(new Intent(VersionListActivity.this, ExportServerContactsService.class));
                }
            });
        }
    }

    public void onDestroy() {
        super.onDestroy();
        // Clears the callback so a service that finishes later no longer calls into this destroyed
        // activity.
        this.appData.setServiceCallBacks(null);
    }

    /**
     * Called by RequestTask when a request ends. The response text is not read here; the outcome
     * comes from the response code kept in ApplicationData, and codes not handled for a request
     * type produce no message.
     */
    public void backgroundActivityComp(String response, AppConstant.HttpRequestType completedRequestType) {
        // The progress dialog is dismissed first so any alert below is not hidden behind it.
        this.cancelDialog();

        AppConstant.HTTPResponseCode responseCode = this.appData.getResponseCode();
        // A missing code and a server error get the same generic alert whatever request was sent.
        if (responseCode == null || responseCode == AppConstant.HTTPResponseCode.ServerError) {
            this.appData.showUserAlert(this, this.getString(R.string.alert_title_msg), this.getString(R.string.alert_body_server_error), null);
        } else {
            switch (completedRequestType) {
                case VersionListRequest:
                    if (responseCode == AppConstant.HTTPResponseCode.Success) {
                        this.onLogInSuccess();
                    } else if (responseCode == AppConstant.HTTPResponseCode.LoginError) {
                        this.appData.showUserAlert(this, this.getString(R.string.alert_title_msg), this.getString(R.string.alert_body_wrong_login), null);
                    }
                    break;
                case ForgotPwdRequest:
                    if (responseCode == AppConstant.HTTPResponseCode.Success) {
                        this.appData.showUserAlert(this, this.getString(R.string.alert_title_msg), this.getString(R.string.alert_body_pwd_forgot_success), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // After a successful recovery request the screen closes once the
                                // user dismisses the alert.
                                VersionListActivity.this.closeScreen();
                            }
                        });
                    } else if (responseCode == AppConstant.HTTPResponseCode.LoginError || responseCode == AppConstant.HTTPResponseCode.InValidInputDetails) {
                        this.appData.showUserAlert(this, this.getString(R.string.alert_title_msg), this.getString(R.string.alert_body_wrong_login), null);
                    }
                    break;
                case VersionDownloadRequest:
                    if (responseCode == AppConstant.HTTPResponseCode.Success) {
                        this.versionDownloadSuccess();
                    }
                    break;
                case VersionDeleteRequest:
                    if (responseCode == AppConstant.HTTPResponseCode.Success) {
                        this.versionDeleteSuccess();
                    }
                    break;
            }
        }
    }

    //Not Used Methods
    public void percentageDownloadCompleted(int percentage, Object record) {

    }

    public void timeOut() {

    }

    public void codeError(int code) {

    }

    /**
     * The tapped version is recorded before the download so later export and import steps know
     * which contacts to use.
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        this.clickedVersion = this.versionList.get(position);
        this.sendVersionDownloadRequest(this.clickedVersion);
    }

    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.btnDelete:
                // The version comes from the button tag set in getView, not from a list position.
                this.clickedVersion = (Version) view.getTag();
                this.appData.showConfirmationAlert(this, this.getString(R.string.alert_title_confirm), this.getString(R.string.alert_body_version_delete_confirm), this.getString(R.string.btn_yes), this.getString(R.string.btn_no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Deletion is sent only after the user confirms; the No button
                                // just closes the dialog.
                                VersionListActivity.this.sendVersionDeleteRequest(clickedVersion);
                            }
                        }
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                break;
        }
    }

    /**
     * Shows nothing while another dialog is open or the activity is finishing; the dialog cannot
     * be cancelled by the user, so it stays until cancelDialog runs.
     */
    private void showDialog(String title, String msg) {
        if (!this.isFinishing() && this.dialog == null) {
            this.dialog = ProgressDialog.show(this, title, msg);
            this.dialog.setCancelable(false);
        }
    }

    /**
     * Clears the field after cancelling so the next showDialog can open a new one; when the
     * activity is finishing the dialog is left as it is.
     */
    private void cancelDialog() {
        if (!this.isFinishing() && this.dialog != null && this.dialog.isShowing()) {
            this.dialog.cancel();
            this.dialog = null;
        }
    }

    private void loadAds() {
        // Loads the banner and prepares an interstitial with this screen's ad unit id.
        super.loadBannerAd((AdView) this.findViewById(R.id.adView));
        super.loadInterstitialAd(this.getString(R.string.my_account_interstitial_ad_unit_id), false, this);
    }

    @Override
    public void interstitialAdClosed() {
        // Loads a fresh interstitial with the same arguments as loadAds each time one is closed.
        super.loadInterstitialAd(this.getString(R.string.my_account_interstitial_ad_unit_id), false, this);
    }
}
