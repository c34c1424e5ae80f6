/*
 * Keeps one process-wide instance that screens and services share through getSharedInstance, built
 * on first use. It reads the phone book through the content resolver into accounts, contacts,
 * groups and fields, finds and merges duplicate contacts, and saves merge backups as vCard files.
 * Call logs come from the system log, go into the app database, and are grouped by number into the
 * recent list. The highest stored call id is kept in preferences, so later reads fetch only newer
 * calls. Lists are handed out as the live objects, so a change made by one screen is seen by every
 * other caller.
 */
package com.ellario.data;

import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.MenuItem;

import com.ellario.custom.AppDebugLog;
import com.ellario.custom.VCFGenerator;
import com.ellario.database.CallLogSQLiteReader;
import com.ellario.database.ContactBackUpSQLiteReader;
import com.ellario.database.DatabaseHelper;
import com.ellario.interfaces.AccountChangeListener;
import com.ellario.interfaces.ActivityInterface;
import com.ellario.interfaces.ServiceCallBacks;
import com.nortevia.contactmanager.lite.ContactManager;
import com.nortevia.contactmanager.lite.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Application-wide state shared by the screens and services: preferences, the phone book and call
 * log readers, the database, and the lists handed from one screen to another.
 */
public class ApplicationData {

    /**
     * The one shared instance; it is null until first requested, or after setSharedInstance(null).
     */
    private static ApplicationData sharedInstance;
    /**
     * Created on the first getDatabase call and then kept, so every database access goes through
     * this one helper.
     */
    private DatabaseHelper databaseHelper;

    // Contact data MIME types read into groups, with the group name and index of each.
    private static final List<String> GROUP_MIME_TYPES = Arrays.asList(Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE,
            Website.CONTENT_ITEM_TYPE, Im.CONTENT_ITEM_TYPE, StructuredPostal.CONTENT_ITEM_TYPE, Event.CONTENT_ITEM_TYPE,
            Relation.CONTENT_ITEM_TYPE, SipAddress.CONTENT_ITEM_TYPE);
    /**
     * Parallel to GROUP_MIME_TYPES: one position in all three arrays describes one kind. An entry
     * added to one array must be added to the other two at the same position.
     */
    private static final String[] GROUP_NAMES = {AppConstant.CONTACT_GROUP_PHONE, AppConstant.CONTACT_GROUP_EMAIL,
            AppConstant.CONTACT_GROUP_WEBSITE, AppConstant.CONTACT_GROUP_IM, AppConstant.CONTACT_GROUP_ADDRESS,
            AppConstant.CONTACT_GROUP_EVENT, AppConstant.CONTACT_GROUP_RELATION, AppConstant.CONTACT_GROUP_SIP};
    private static final int[] GROUP_INDEXES = {AppConstant.INDEX_CONTACT_GROUP_PHONE, AppConstant.INDEX_CONTACT_GROUP_EMAIL,
            AppConstant.INDEX_CONTACT_GROUP_WEBSITE, AppConstant.INDEX_CONTACT_GROUP_IM, AppConstant.INDEX_CONTACT_GROUP_ADDRESS,
            AppConstant.INDEX_CONTACT_GROUP_EVENT, AppConstant.INDEX_CONTACT_GROUP_RELATION, AppConstant.INDEX_CONTACT_GROUP_SIP};

    /**
     * Only held here for other screens to read; nothing in this class sets or clears them.
     */
    public boolean isAnyContactDeleted = false;
    public boolean isAnyContactMerged = false;
    // Latest values from the server; the stored "already handled" values are in the preferences.
    public String latestAppContent;
    public String appVersionContent;

    private Context context;
    private SharedPreferences preferences;
    private ConnectionDetector connectionDetector;
    /**
     * One shared source for the random circle colours given to contacts and calls.
     */
    private Random random = new Random();

    private ArrayList<TabLayout.Tab> tabList = new ArrayList<>();
    private ArrayList<PhoneBookContact> phoneBookContacts = new ArrayList<>();
    private ArrayList<ContactAccount> phoneBookContactAccounts = new ArrayList<>();
    private ContactAccount contactAccount;
    private AccountChangeListener accountChangeListener;
    private ArrayList<Contact> missingFieldContacts = new ArrayList<>();
    private ArrayList<Contact> unUsedContacts = new ArrayList<>();
    /**
     * Duplicate groups set through setSharedHashMap, mapping each key to the contacts found alike
     * under it; null until set.
     */
    private HashMap<String, ArrayList<Contact>> sharedHashMap;
    /**
     * Rebuilt by setSharedHashMap with one "<name>&&<key>" entry per map key, sorted ignoring
     * case.
     */
    private ArrayList<String> sortedNameKeyList = new ArrayList<>();
    private ArrayList<Contact> sharedArrayList = new ArrayList<>();

    /**
     * Every call read; after a full read it is in ascending id order, and
     * generateCallLogRepeatList sorts it again in place.
     */
    private ArrayList<CallLog> callLogs = new ArrayList<>();
    /**
     * Holds only group heads and is filled by generateCallLogRepeatList.
     */
    private ArrayList<CallLog> recentCallLogs = new ArrayList<>();
    /**
     * Only stored and returned here; the default is sorting by date.
     */
    private int callLogsSortingType = AppConstant.CALL_LOGS_SORT_ON_DATE;

    private ContactBackUp contactBackUp;
    /**
     * Null until getContactBackUps first reads the database; after that, insert and delete keep it
     * in step with the table.
     */
    private ArrayList<ContactBackUp> contactBackUps;
    @SuppressWarnings("rawtypes")
    private ArrayList tmpList = new ArrayList();
    private ServiceCallBacks serviceCallBacks;

    private AppConstant.HTTPResponseCode responseCode;
    private LatestApplication latestApplication;
    private ArrayList<LPSApplication> lpsApplications = new ArrayList<>();
    private User user;

    private ApplicationData(Context context) {
        this.context = context;
        // The app's private preferences file, named by the app tag; every preference getter and
        // setter below reads or writes it.
        preferences = context.getSharedPreferences(AppConstant.APP_TAG, Context.MODE_PRIVATE);
        connectionDetector = new ConnectionDetector(context);
    }

    /**
     * Synchronized so that two threads asking at the same time get the same instance. It keeps the
     * context from ContactManager.getAppContext() for as long as the instance lives.
     */
    public static synchronized ApplicationData getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new ApplicationData(ContactManager.getAppContext());
        }
        return sharedInstance;
    }

    public static synchronized void setSharedInstance(ApplicationData appData) {
        sharedInstance = appData;
    }

    public Context getContext() {
        return context;
    }

    public ConnectionDetector getConnectionDetector() {
        return connectionDetector;
    }

    /**
     * The helper is built only once, but getWritableDatabase is called every time; none of the
     * callers here close what it returns.
     */
    private synchronized SQLiteDatabase getDatabase() {
        if (databaseHelper == null) {
            databaseHelper = new DatabaseHelper(context);
        }
        return databaseHelper.getWritableDatabase();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////// App and device ////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////

    @SuppressWarnings("deprecation")
    public void changeAppLanguage(String languageCode) {
        // Sets both the process default locale and the configuration of the held context's
        // resources. getAppLanguage reads Locale.getDefault() for its fallback, so after a change
        // that fallback is the chosen language and no longer the device's.
        Locale locale = new Locale(languageCode);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    public String getAppVersionName() {
        String versionName = null;
        try {
            // Gives an empty string, never null, when the package info can't be read or has no
            // version name.
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            AppDebugLog.println("Exception in getAppVersionName : " + e.getLocalizedMessage());
        }
        return versionName != null ? versionName : "";
    }

    private int getScreenSize() {
        // The mask keeps only the size bits of screenLayout. Their values rise from small to extra
        // large, which is why getDeviceType can compare with >=.
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public int getDeviceType() {
        // Large and extra-large screens count as tablets; small, normal and undefined sizes count
        // as phones.
        return getScreenSize() >= Configuration.SCREENLAYOUT_SIZE_LARGE ? AppConstant.DEVICE_TABLETS : AppConstant.DEVICE_PHONES;
    }

    public boolean isXLargeScreen() {
        return getScreenSize() == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    // Phones are kept in portrait; tablets follow the device.
    public void setActivityOrientation(Activity activity) {
        if (getDeviceType() == AppConstant.DEVICE_PHONES) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public int getDisplayWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public int getDisplayHeight(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }

    // Largest power of two that keeps both sides at least the requested size.
    public int calculateSampleSize(int srcWidth, int srcHeight, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            // Each step checks half the source against the next size. For a 4000×3000 source and a
            // 1000×750 request it goes 1 → 2 (2000≥1000, 1500≥750) → 4 (1000≥1000, 750≥750) and
            // stops at 4, because 500 < 1000. A zero or negative request leaves it at 1.
            while ((srcWidth / 2) / sampleSize >= reqWidth && (srcHeight / 2) / sampleSize >= reqHeight) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    public File getImageDirectory() {
        return getDirectory(AppConstant.IMAGE_DIR_NAME);
    }

    public File getBackUpDirectory() {
        return getDirectory(AppConstant.BACKUP_DIR_NAME);
    }

    @SuppressWarnings("deprecation")
    private File getDirectory(String name) {
        // Both directories sit under AppConstant.DIR_NAME in shared external storage. A failed
        // mkdirs is only logged, so callers get the File even when the directory doesn't exist.
        File directory = new File(Environment.getExternalStorageDirectory(), AppConstant.DIR_NAME + File.separator + name);
        if (!directory.exists() && !directory.mkdirs()) {
            AppDebugLog.println("Directory not created in getDirectory : " + directory.getAbsolutePath());
        }
        return directory;
    }

    public int getResId(String name, Context context, Class<?> resClass) {
        try {
            // Reads a static int field of the given resource class by reflection; any failure,
            // such as a missing field, gives -1.
            return resClass.getField(name).getInt(null);
        } catch (Exception e) {
            return -1;
        }
    }

    public Date getDateFromdateString(SimpleDateFormat format, String dateStr) {
        if (dateStr == null) {
            return null;
        }
        // Locks on the format because SimpleDateFormat keeps state while parsing and isn't
        // thread-safe, and one format can be shared across threads. A null string, or text that
        // doesn't parse, gives null.
        synchronized (format) {
            try {
                return format.parse(dateStr);
            } catch (ParseException e) {
                return null;
            }
        }
    }

    public String getDateStringFromDate(SimpleDateFormat format, Date date) {
        // Uses the same lock as parsing, for the same reason.
        synchronized (format) {
            return format.format(date);
        }
    }

    public ArrayList<TabLayout.Tab> getTabList() {
        return tabList;
    }

    public void openApplicationInPlayStore(Activity activity, String packageName) {
        try {
            // The market: scheme opens the store app. When no app handles that scheme, the same
            // page opens over https in whatever handles web links.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getPlayStoreUrl(packageName))));
        }
    }

    private String getPlayStoreUrl(String packageName) {
        return "https://play.google.com/store/apps/details?id=" + packageName;
    }

    public String getShareApplicationMsg() {
        String url = getPlayStoreUrl(context.getPackageName());
        // Both share messages fill their string resource with the app name and this app's store
        // page link.
        return context.getString(R.string.msg_share_application, context.getString(R.string.app_name), url);
    }

    public String getVCFShareMsg() {
        String url = getPlayStoreUrl(context.getPackageName());
        return context.getString(R.string.msg_share_vcf, context.getString(R.string.app_name), url);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////////// Preferences //////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////

    public boolean isInitialBackUpReq() {
        return preferences.getBoolean(AppConstant.isInitialBackUpReq, AppConstant.DEF_INITIAL_BACKUP_REQ);
    }

    public void setIsInitialBackUpReq(boolean isInitialBackUpReq) {
        preferences.edit().putBoolean(AppConstant.isInitialBackUpReq, isInitialBackUpReq).apply();
    }

    public int getNoOfTimesAppOpened() {
        return preferences.getInt(AppConstant.KEY_NO_OF_TIMES_APP_OPENED, AppConstant.DEFAULT_NO_OF_TIMES_APP_OPENED);
    }

    public void setNoOfTimesAppOpened(int noOfTimesAppOpened) {
        preferences.edit().putInt(AppConstant.KEY_NO_OF_TIMES_APP_OPENED, noOfTimesAppOpened).apply();
    }

    public int getNoOfTimesAppOpenedLatestApp() {
        return preferences.getInt(AppConstant.KEY_NO_OF_TIMES_APP_OPENED_LATEST_APP,
                AppConstant.DEFAULT_NO_OF_TIMES_APP_OPENED_LATEST_APP);
    }

    public void setNoOfTimesAppOpenedLatestApp(int noOfTimesAppOpened) {
        preferences.edit().putInt(AppConstant.KEY_NO_OF_TIMES_APP_OPENED_LATEST_APP, noOfTimesAppOpened).apply();
    }

    public String getLatestAppContent() {
        return preferences.getString(AppConstant.KEY_LATEST_APP_CONTENT, AppConstant.DEFAULT_LATEST_APP_CONTENT);
    }

    public void setLatestAppContent(String content) {
        preferences.edit().putString(AppConstant.KEY_LATEST_APP_CONTENT, content).apply();
    }

    public String getAppVersionContent() {
        return preferences.getString(AppConstant.KEY_APP_VERSION_CONTENT, "");
    }

    public void setAppVersionContent(String content) {
        preferences.edit().putString(AppConstant.KEY_APP_VERSION_CONTENT, content).apply();
    }

    // Without a saved choice: the device language when the app offers it, else the first one offered.
    public String getAppLanguage() {
        List<String> languageCodes = Arrays.asList(context.getResources().getStringArray(R.array.language_codes_list));
        String deviceLanguage = Locale.getDefault().getLanguage();
        // This is only the fallback, because a saved language always wins. It reads the first code
        // in the array when the device language isn't offered.
        String defaultLanguage = languageCodes.contains(deviceLanguage) ? deviceLanguage : languageCodes.get(0);
        return preferences.getString(AppConstant.KEY_APP_LANG, defaultLanguage);
    }

    public void setAppLanguage(String languageCode) {
        preferences.edit().putString(AppConstant.KEY_APP_LANG, languageCode).apply();
    }

    public boolean isShouldInfoShow() {
        return preferences.getBoolean(AppConstant.KEY_SHOULD_INFO_SHOW, AppConstant.DEF_SHOULD_INFO_SHOW);
    }

    public void setShouldInfoShow(boolean shouldInfoShow) {
        preferences.edit().putBoolean(AppConstant.KEY_SHOULD_INFO_SHOW, shouldInfoShow).apply();
    }

    public int getLastCallLogId() {
        return preferences.getInt(AppConstant.kLastCallLogId, AppConstant.kDefaultLastCallLogId);
    }

    /**
     * Private: within this class only insertCallLogs moves it, to the highest call id inserted so
     * far, and checkForNewCallLogs reads only calls above it.
     */
    private void setLastCallLogId(int lastCallLogId) {
        preferences.edit().putInt(AppConstant.kLastCallLogId, lastCallLogId).apply();
    }

    public void setUserMobileNumber(String mobileNumber) {
        preferences.edit().putString(AppConstant.kUserMobile, mobileNumber).apply();
    }

    public void setUserMobilePWD(String password) {
        preferences.edit().putString(AppConstant.kUserPassword, password).apply();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////// Dialogs and toolbar //////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////

    public AlertDialog showConfirmationAlert(Activity activity, String title, String msg, String positiveBtn, String negativeBtn,
            DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        // Not cancelable, so the dialog closes only through one of its two buttons. The shown
        // dialog is returned so the caller can dismiss it.
        return new AlertDialog.Builder(activity).setTitle(title).setMessage(msg).setCancelable(false)
                .setPositiveButton(positiveBtn, positiveListener).setNegativeButton(negativeBtn, negativeListener).show();
    }

    public void showUserAlert(Activity activity, String title, String msg, DialogInterface.OnClickListener okListener) {
        // Also not cancelable: only the OK button closes it.
        new AlertDialog.Builder(activity).setTitle(title).setMessage(msg).setCancelable(false)
                .setPositiveButton(activity.getString(R.string.btn_ok), okListener).show();
    }

    public void setToolBarIcon(Activity activity, MenuItem item, int drawableRes, int colorRes) {
        if (item != null) {
            // mutate() gives this icon its own drawable state, so the colour filter doesn't tint
            // other uses of the same drawable resource. A null item is ignored.
            Drawable icon = ContextCompat.getDrawable(activity, drawableRes).mutate();
            icon.setColorFilter(ContextCompat.getColor(activity, colorRes), PorterDuff.Mode.SRC_ATOP);
            item.setIcon(icon);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////// Contacts and accounts /////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////

    public int getPhoneBookContactsCount() {
        Cursor cursor = null;
        try {
            // Only the id column is fetched because only the row count is needed; a failed query
            // or a null cursor counts as 0.
            cursor = context.getContentResolver().query(Contacts.CONTENT_URI, new String[]{Contacts._ID}, null, null, null);
            return cursor != null ? cursor.getCount() : 0;
        } catch (Exception e) {
            AppDebugLog.println("Exception in getPhoneBookContactsCount : " + e.getLocalizedMessage());
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public ArrayList<PhoneBookContact> getPhoneBookContacts() {
        return phoneBookContacts;
    }

    public Bitmap getContactImage(String contactId) {
        return readContactPhoto(contactId, false);
    }

    public void getContactFullSizePhoto(Contact contact) {
        Bitmap photo = readContactPhoto(contact.getContactRowId(), true);
        // An earlier full image is kept when no photo is found.
        if (photo != null) {
            contact.setContactFullImage(photo);
        }
    }

    private Bitmap readContactPhoto(String contactId, boolean preferHighres) {
        InputStream stream = null;
        try {
            // contactId must be a numeric contact row id; anything else throws inside the try and
            // gives null. preferHighres asks for the full-size display photo instead of the
            // thumbnail.
            Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, Long.parseLong(contactId));
            stream = Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri, preferHighres);
            return stream != null ? BitmapFactory.decodeStream(stream) : null;
        } catch (Exception e) {
            AppDebugLog.println("Exception in readContactPhoto : " + e.getLocalizedMessage());
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    AppDebugLog.println("Exception in finally of readContactPhoto : " + e.getLocalizedMessage());
                }
            }
        }
    }

    public int getContactImgCircleColor() {
        int[] colors = context.getResources().getIntArray(R.array.contact_circle_img_colors);
        // Picks again on every call, so two calls may give the same colour or different ones.
        return colors[random.nextInt(colors.length)];
    }

    public void setContactImgCircleColors(ArrayList<Contact> contacts) {
        for (Contact contact : contacts) {
            // Each contact gets its own random draw.
            contact.setContactImgCircleColor(getContactImgCircleColor());
        }
    }

    public ArrayList<ContactAccount> getPhoneBookContactAccounts() {
        return phoneBookContactAccounts;
    }

    // One account per distinct account type and name of the raw contacts; the device-local one has
    // a null type.
    public void readPhoneBookContactAccounts() {
        // Built in a local list and assigned at the end, so getPhoneBookContactAccounts returns
        // the old list until the read finishes. After an exception, the accounts found so far
        // still replace it.
        ArrayList<ContactAccount> accounts = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(RawContacts.CONTENT_URI,
                    new String[]{RawContacts.CONTACT_ID, RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                String contactId = cursor.getString(0), accountType = cursor.getString(1), accountName = cursor.getString(2);
                ContactAccount account = null;
                // A linear search, for each row, over the accounts found so far.
                for (ContactAccount existing : accounts) {
                    if (isAccountMatch(existing, accountType, accountName)) {
                        account = existing;
                        break;
                    }
                }
                if (account == null) {
                    account = new ContactAccount();
                    // Ids count from 1, in the order the accounts are first met among the raw
                    // contacts.
                    account.setId(accounts.size() + 1);
                    // A null or empty type is the device-local account. Its type becomes null and
                    // its name ACCOUNT_NAME_PHONE, whatever name the row holds.
                    boolean isLocal = accountType == null || accountType.length() <= 0;
                    account.setAccountType(isLocal ? null : accountType);
                    account.setAccountName(isLocal ? AppConstant.ACCOUNT_NAME_PHONE : (accountName != null ? accountName : ""));
                    setContactAccountDetails(account);
                    accounts.add(account);
                }
                // A contact with several raw contacts in one account is counted once, and the
                // count always equals the size of the id list.
                if (contactId != null && !account.getContactIds().contains(contactId)) {
                    account.getContactIds().add(contactId);
                    account.setContactCount(account.getContactIds().size());
                }
            }
        } catch (Exception e) {
            AppDebugLog.println("Exception in readPhoneBookContactAccounts : " + e.getLocalizedMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        phoneBookContactAccounts = accounts;
    }

    private boolean isAccountMatch(ContactAccount account, String accountType, String accountName) {
        // The name is ignored for the device-local account: any row with a null or empty type
        // matches it. Otherwise both type and name must match, with a null row name read as "",
        // just as when the account was built.
        if (accountType == null || accountType.length() <= 0) {
            return account.getAccountType() == null;
        }
        return accountType.equals(account.getAccountType()) && account.getAccountName().equals(accountName != null ? accountName : "");
    }

    public void setAccountChangeListener(AccountChangeListener accountChangeListener) {
        this.accountChangeListener = accountChangeListener;
    }

    public AccountChangeListener getAccountChangeListener() {
        return accountChangeListener;
    }

    public void setContactAccount(ContactAccount contactAccount) {
        this.contactAccount = contactAccount;
    }

    public ContactAccount getContactAccount() {
        return contactAccount;
    }

    // The device-local account (null type) matches no name and type pair.
    public ContactAccount getContactAccountByAccountNameType(String accountName, String accountType) {
        for (ContactAccount account : phoneBookContactAccounts) {
            if (account.getAccountType() != null && account.getAccountType().equals(accountType)
                    && account.getAccountName().equals(accountName)) {
                return account;
            }
        }
        return null;
    }

    // Label and icon of the account's authenticator; the device-local account is the phone.
    public void setContactAccountDetails(ContactAccount account) {
        String displayName = account.getAccountType() == null ? context.getString(R.string.lbl_phone) : account.getAccountType();
        Drawable icon = null;
        if (account.getAccountType() != null) {
            PackageManager packageManager = context.getPackageManager();
            // Every authenticator is checked, and a later match overwrites an earlier one. When
            // none matches, the type string itself is the label and the group icon is used.
            for (AuthenticatorDescription description : AccountManager.get(context).getAuthenticatorTypes()) {
                if (account.getAccountType().equals(description.type)) {
                    CharSequence label = packageManager.getText(description.packageName, description.labelId, null);
                    displayName = label != null ? label.toString() : displayName;
                    icon = packageManager.getDrawable(description.packageName, description.iconId, null);
                }
            }
        }
        account.setAccountDisplayName(displayName);
        account.setAccountIcon(icon != null ? icon : ContextCompat.getDrawable(context, R.drawable.group_icon));
    }

    /**
     * Replaces the account's contacts with those of its raw contacts, each with its names,
     * organization, note, thumbnail, usage and one group per kind of data.
     */
    @SuppressWarnings("deprecation")
    public void readContactsAccountWise(ActivityInterface activityInterface, ContactAccount account) {
        // The account's own list is cleared and refilled in place, so anyone holding that list
        // sees it change.
        ArrayList<Contact> contacts = account.getContacts();
        contacts.clear();
        HashMap<String, Contact> contactMap = new HashMap<>();
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            // First of three passes: every raw contact row in this account registers its contact
            // id. A contact with raw contacts in several accounts is read once for each of those
            // accounts.
            cursor = cr.query(RawContacts.CONTENT_URI,
                    new String[]{RawContacts.CONTACT_ID, RawContacts.ACCOUNT_TYPE, RawContacts.ACCOUNT_NAME}, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                String contactId = cursor.getString(0);
                // Rows without a contact id are skipped.
                if (contactId != null && isAccountMatch(account, cursor.getString(1), cursor.getString(2))) {
                    Contact contact = new Contact();
                    contact.setContactRowId(contactId);
                    contactMap.put(contactId, contact);
                }
            }
            cursor.close();

            // Second pass: contact rows give the lookup key and usage. Their display-name order
            // sets the order of the account's list, and only ids from the first pass are added.
            cursor = cr.query(Contacts.CONTENT_URI, new String[]{Contacts._ID, Contacts.LOOKUP_KEY, Contacts.TIMES_CONTACTED,
                    Contacts.LAST_TIME_CONTACTED}, null, null, Contacts.DISPLAY_NAME + " ASC");
            while (cursor != null && cursor.moveToNext()) {
                Contact contact = contactMap.get(cursor.getString(0));
                if (contact != null) {
                    contact.setLookupKey(getColumnString(cursor, Contacts.LOOKUP_KEY));
                    contact.setNoOfTimesUsed(cursor.getInt(2));
                    long lastUsed = cursor.getLong(3);
                    // A value of 0 means never contacted and gives an empty date string.
                    contact.setLastUsedDateTimeStr(lastUsed > 0 ? getDateStringFromDate(AppConstant.dateTimeFormat, new Date(lastUsed)) : "");
                    contacts.add(contact);
                }
            }
            cursor.close();

            // Third pass: reads every data row in the phone book and keeps those of mapped
            // contacts. Ordering by _ID keeps the fields of one kind in the order they were
            // stored.
            cursor = cr.query(Data.CONTENT_URI, new String[]{Data.CONTACT_ID, Data._ID, Data.MIMETYPE, Data.DATA1, Data.DATA2,
                    Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA15}, null, null, Data._ID + " ASC");
            while (cursor != null && cursor.moveToNext()) {
                Contact contact = contactMap.get(cursor.getString(0));
                if (contact != null) {
                    setContactData(contact, cursor);
                }
            }
        } catch (Exception e) {
            AppDebugLog.println("Exception in readContactsAccountWise : " + e.getLocalizedMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Runs after the cursor is closed, even when a pass failed, over whatever contacts were
        // added.
        for (int i = 0; i < contacts.size(); i++) {
            Contact contact = contacts.get(i);
            // Account group: label is the account type, value the account name ("" for the device)
            Group accountGroup = addGroup(contact, AppConstant.CONTACT_GROUP_ACCOUNT, AppConstant.CONTACT_GROUP_ACCOUNT,
                    AppConstant.INDEX_CONTACT_GROUP_ACCOUNT);
            addField(accountGroup, 0, 0, account.getAccountType(), account.getAccountType() != null ? account.getAccountName() : "");
            // Groups are sorted by Group's own ordering before the first field is chosen. The
            // first field value therefore comes from the first non-empty group in that order, not
            // from the first data row read.
            Collections.sort(contact.getGroupList());
            for (Group group : contact.getGroupList()) {
                if (group != accountGroup && group.getFields().size() > 0) {
                    contact.setFirstFieldValue(group.getFields().get(0).getFieldValue());
                    break;
                }
            }
            // Progress counts the contacts finished out of the account's total.
            activityInterface.setProgressBar(contact.getDisplayName(), contacts.size(), i + 1);
        }
    }

    // Columns: 0 CONTACT_ID, 1 _ID, 2 MIMETYPE, 3 DATA1 .. 7 DATA5, 8 DATA15
    private void setContactData(Contact contact, Cursor cursor) {
        // Single-valued kinds overwrite one another, so when a contact has several name, nickname,
        // organization, note or photo rows, the one with the highest _ID wins. Listed kinds add
        // one field per row instead.
        String mimeType = getColumnString(cursor, Data.MIMETYPE);
        String value = getColumnString(cursor, Data.DATA1);
        switch (mimeType) {
            case StructuredName.CONTENT_ITEM_TYPE:
                contact.setDisplayName(value);
                contact.setFirstName(getColumnString(cursor, StructuredName.GIVEN_NAME));
                contact.setMiddleName(getColumnString(cursor, StructuredName.MIDDLE_NAME));
                contact.setLastName(getColumnString(cursor, StructuredName.FAMILY_NAME));
                break;
            case Nickname.CONTENT_ITEM_TYPE:
                contact.setNickName(value);
                break;
            case Organization.CONTENT_ITEM_TYPE:
                contact.setOrganization(value);
                contact.setTitle(getColumnString(cursor, Organization.TITLE));
                break;
            case Note.CONTENT_ITEM_TYPE:
                contact.setNote(value);
                break;
            case Photo.CONTENT_ITEM_TYPE:
                Bitmap thumbnail = decodeBitmapFromBytes(cursor.getBlob(8));
                if (thumbnail != null) {
                    contact.setContactImage(thumbnail);
                }
                break;
            default:
                int groupIndex = GROUP_MIME_TYPES.indexOf(mimeType);
                if (groupIndex >= 0) {
                    // The group is created on the contact's first row of that kind and reused for
                    // later rows. Its group type is the MIME type, which is the form getFieldLabel
                    // switches on.
                    Group group = getGroupByName(contact, GROUP_NAMES[groupIndex]);
                    if (group == null) {
                        group = addGroup(contact, GROUP_NAMES[groupIndex], mimeType, GROUP_INDEXES[groupIndex]);
                    }
                    // IM rows keep their protocol in DATA5, as AddPhoneBookContact writes them
                    int type = mimeType.equals(Im.CONTENT_ITEM_TYPE) ? cursor.getInt(7) : cursor.getInt(4);
                    // The field id is the data row's _ID. The label is the custom text in DATA3
                    // for a custom type, and otherwise the type's standard label.
                    addField(group, cursor.getLong(1), type, getFieldLabel(mimeType, type, getColumnString(cursor, Data.DATA3)), value);
                }
                break;
        }
    }

    /**
     * Appends without checking for an existing group of the same name; callers that need one group
     * per name look it up first with getGroupByName.
     */
    private Group addGroup(Contact contact, String name, String type, int index) {
        Group group = new Group();
        group.setGroupName(name);
        group.setGroupType(type);
        group.setIndex(index);
        contact.getGroupList().add(group);
        return group;
    }

    private void addField(Group group, long id, int type, String label, String value) {
        Field field = new Field();
        field.setId(id);
        field.setFieldType(type);
        field.setFieldLabel(label);
        field.setFieldValue(value);
        group.getFields().add(field);
    }

    // Field labels: a custom type keeps its own label, and kinds without a case here (websites,
    // events) get phone type labels.
    private String getFieldLabel(String mimeType, int type, String customLabel) {
        // For type 0 with a non-empty label, the user's own label is kept: type 0 with "Boat"
        // gives "Boat". With an empty label, the switch below gives the standard label for the
        // type.
        if (type == 0 && customLabel != null && customLabel.length() > 0) {
            return customLabel;
        }
        Resources res = context.getResources();
        switch (mimeType) {
            case Email.CONTENT_ITEM_TYPE:
                return Email.getTypeLabel(res, type, "").toString();
            case StructuredPostal.CONTENT_ITEM_TYPE:
                return StructuredPostal.getTypeLabel(res, type, "").toString();
            case Im.CONTENT_ITEM_TYPE:
                return Im.getProtocolLabel(res, type, "").toString();
            case Relation.CONTENT_ITEM_TYPE:
                return Relation.getTypeLabel(res, type, "").toString();
            case SipAddress.CONTENT_ITEM_TYPE:
                return SipAddress.getTypeLabel(res, type, "").toString();
            default:
                return Phone.getTypeLabel(res, type, "").toString();
        }
    }

    // Type whose label is this label in this MIME type; -1 (custom) is tried first so "Custom" gives 0.
    public int getFieldType(String groupType, String label) {
        // Scans types from -1 up to, but not including, CONTACT_FIELD_TYPE_COUNT_MAX, comparing
        // ignoring case. A label that matches none of them is custom.
        for (int type = -1; type < AppConstant.CONTACT_FIELD_TYPE_COUNT_MAX; type++) {
            if (getFieldLabel(groupType, type, "").equalsIgnoreCase(label)) {
                return Math.max(type, AppConstant.Field_TYPE_CUSTOM);
            }
        }
        return AppConstant.Field_TYPE_CUSTOM;
    }

    public Group getGroupByName(Contact contact, String groupName) {
        for (Group group : contact.getGroupList()) {
            // Ignores case, so names that differ only in case share one group.
            if (group.getGroupName().equalsIgnoreCase(groupName)) {
                return group;
            }
        }
        return null;
    }

    public String getPhoneWithoutSpecialChar(String phone) {
        // Keeps digits only: "+1 (555) 010-0199" gives "15550100199". Null gives "", as does a
        // value with no digits.
        return phone != null ? phone.replaceAll("[^0-9]", "") : "";
    }

    public ArrayList<Contact> getMissingFieldContacts() {
        return missingFieldContacts;
    }

    public ArrayList<Contact> getUnUsedContacts() {
        return unUsedContacts;
    }

    // Deletes from the phone book only; callers remove the contacts from their lists.
    public void deleteMultipleContacts(ActivityInterface activityInterface, ArrayList<Contact> contacts) {
        for (int i = 0; i < contacts.size(); i++) {
            // One delete per contact, each with its own progress step. A failed delete is logged
            // inside deleteContactFromPhoneBook and the loop goes on.
            deleteContactFromPhoneBook(contacts.get(i));
            activityInterface.setProgressBar(contacts.get(i).getDisplayName(), contacts.size(), i + 1);
        }
    }

    public int deleteContactFromPhoneBook(Contact contact) {
        try {
            // Deleting through the lookup URI removes the whole contact together with its raw
            // contacts. The method returns the count the provider reports, or 0 after an
            // exception.
            Uri contactUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, contact.getLookupKey());
            int deleted = context.getContentResolver().delete(contactUri, null, null);
            // All contacts reads the phone book again after a deletion
            if (deleted > 0) {
                phoneBookContacts.clear();
            }
            return deleted;
        } catch (Exception e) {
            AppDebugLog.println("Exception in deleteContactFromPhoneBook : " + e.getLocalizedMessage());
            return 0;
        }
    }

    // The contact holds the new raw contact's id; it gets the id and lookup key of its contact.
    public void setIdOfContact(Contact contact) {
        // Two queries in order: raw contact id to contact id, then contact id to lookup key. When
        // the first finds nothing, the contact is left unchanged.
        String contactId = queryFirstString(RawContacts.CONTENT_URI, RawContacts.CONTACT_ID, RawContacts._ID + "=?",
                new String[]{contact.getContactRowId()});
        if (contactId != null) {
            contact.setContactRowId(contactId);
            String lookupKey = queryFirstString(Contacts.CONTENT_URI, Contacts.LOOKUP_KEY, Contacts._ID + "=?", new String[]{contactId});
            contact.setLookupKey(lookupKey != null ? lookupKey : "");
        }
    }

    private String queryFirstString(Uri uri, String column, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null);
            // Reads only the first row's first column; no rows, a null value or an exception give
            // null.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            AppDebugLog.println("Exception in queryFirstString : " + e.getLocalizedMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    // "" for a missing column or a null value.
    private String getColumnString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        String value = index >= 0 ? cursor.getString(index) : null;
        return value != null ? value : "";
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////////// Duplicates and merge /////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////

    // Keeps the map and rebuilds the sorted list: "<first contact's name>&&<map key>" per key.
    public void setSharedHashMap(Map<String, ArrayList<Contact>> map) {
        // A HashMap or null is kept as the very object passed in. Any other map is copied into a
        // new HashMap, so later changes to that map aren't seen here.
        sharedHashMap = map == null || map instanceof HashMap ? (HashMap<String, ArrayList<Contact>>) map : new HashMap<>(map);
        sortedNameKeyList.clear();
        if (sharedHashMap != null) {
            for (String key : sharedHashMap.keySet()) {
                ArrayList<Contact> contacts = sharedHashMap.get(key);
                String sortText = contacts != null && contacts.size() > 0 ? contacts.get(0).getDisplayName() : "";
                // The separator is taken out of the sort text, so the first separator in each
                // entry always marks where the key begins. With no name, the key itself sorts:
                // contacts [Ann, …] under "k7" give "Ann&&k7".
                sortText = (sortText.length() > 0 ? sortText : key).replace(AppConstant.DUPLICATE_CONTACTS_KEY_SEPARATOR, "");
                sortedNameKeyList.add(sortText + AppConstant.DUPLICATE_CONTACTS_KEY_SEPARATOR + key);
            }
            Collections.sort(sortedNameKeyList, String.CASE_INSENSITIVE_ORDER);
        }
    }

    public HashMap<String, ArrayList<Contact>> getSharedHashMap() {
        return sharedHashMap;
    }

    public ArrayList<String> getSortedNameKeyList() {
        return sortedNameKeyList;
    }

    public ArrayList<Contact> getSharedArrayList() {
        return sharedArrayList;
    }

    /**
     * A new contact: each name, organization, note, usage and photo value comes from the first
     * contact that has one; groups are united by name without repeating a field (phones compared
     * by their digits).
     */
    public Contact getMergedContact(ArrayList<Contact> contacts) {
        // Null or empty input gives null.
        if (contacts == null || contacts.size() <= 0) {
            return null;
        }
        Contact merged = new Contact();
        String displayName = "";
        // The colour comes from the first contact, whichever contacts supply the other values.
        merged.setContactImgCircleColor(contacts.get(0).getContactImgCircleColor());
        for (Contact contact : contacts) {
            // Values are taken in list order, so the first non-empty value wins: names "", "Ann",
            // "Anne" merge to "Ann".
            displayName = firstNonEmpty(displayName, contact.getDisplayName());
            merged.setFirstName(firstNonEmpty(merged.getFirstName(), contact.getFirstName()));
            merged.setMiddleName(firstNonEmpty(merged.getMiddleName(), contact.getMiddleName()));
            merged.setLastName(firstNonEmpty(merged.getLastName(), contact.getLastName()));
            merged.setNickName(firstNonEmpty(merged.getNickName(), contact.getNickName()));
            merged.setOrganization(firstNonEmpty(merged.getOrganization(), contact.getOrganization()));
            merged.setTitle(firstNonEmpty(merged.getTitle(), contact.getTitle()));
            merged.setNote(firstNonEmpty(merged.getNote(), contact.getNote()));
            merged.setFirstFieldValue(firstNonEmpty(merged.getFirstFieldValue(), contact.getFirstFieldValue()));
            merged.setLastUsedDateTimeStr(firstNonEmpty(merged.getLastUsedDateTimeStr(), contact.getLastUsedDateTimeStr()));
            // The usage count comes from the first contact with a positive count.
            if (merged.getNoOfTimesUsed() <= 0) {
                merged.setNoOfTimesUsed(contact.getNoOfTimesUsed());
            }
            // Both photos come from the first contact that has one
            if (merged.getContactImage() == null && merged.getContactFullImage() == null) {
                merged.setContactImage(contact.getContactImage());
                merged.setContactFullImage(contact.getContactFullImage());
            }
            for (Group group : contact.getGroupList()) {
                // Groups are matched by name, ignoring case. A group first met in a later contact
                // is created at that point and keeps that contact's group type and index.
                Group mergedGroup = getGroupByName(merged, group.getGroupName());
                if (mergedGroup == null) {
                    mergedGroup = addGroup(merged, group.getGroupName(), group.getGroupType(), group.getIndex());
                }
                for (Field field : group.getFields()) {
                    if (!containsField(mergedGroup, field)) {
                        // Copies the source field's id, type, label and value into a new field, so
                        // the merged contact shares no Field object with its sources.
                        addField(mergedGroup, field.getId(), field.getFieldType(), field.getFieldLabel(), field.getFieldValue());
                    }
                }
            }
        }
        // The display name is set last from the local variable, because the merged contact's own
        // name isn't read while merging.
        merged.setDisplayName(displayName);
        return merged;
    }

    private String firstNonEmpty(String current, String next) {
        // Never returns null: a null or empty current value with a null next value gives "".
        return current != null && current.length() > 0 ? current : (next != null ? next : "");
    }

    private boolean containsField(Group group, Field field) {
        boolean isPhone = group.getGroupName().equalsIgnoreCase(AppConstant.CONTACT_GROUP_PHONE);
        for (Field existing : group.getFields()) {
            // Phones as inside duplicity finds them: equal digits, or the longer holding the shorter
            String digits1 = getPhoneWithoutSpecialChar(existing.getFieldValue()), digits2 = getPhoneWithoutSpecialChar(field.getFieldValue());
            // For example, "+1 555 010 0199" and "555-010-0199" give the digits "15550100199" and
            // "5550100199"; the longer contains the shorter, so they count as one. Two phones with
            // no digits both reduce to "" and also count as one. Other groups compare whole
            // values, ignoring case.
            if (isPhone ? digits1.equals(digits2) || (digits1.length() > 0 && digits2.length() > 0 && (digits1.contains(digits2) || digits2.contains(digits1)))
                    : existing.getFieldValue().equalsIgnoreCase(field.getFieldValue())) {
                return true;
            }
        }
        return false;
    }

    // Backs up the contacts of the given "<text>&&<key>" entries before they are merged.
    public void getMergeContactBackUp(ArrayList<String> entries, HashMap<String, ArrayList<Contact>> map) {
        ArrayList<Contact> contacts = new ArrayList<>();
        for (String entry : entries) {
            // An entry without the separator, or whose key isn't in the map, adds nothing.
            // Contacts shared by several entries are backed up only once, as judged by
            // List.contains.
            String[] parts = entry.split(AppConstant.DUPLICATE_CONTACTS_KEY_SEPARATOR);
            ArrayList<Contact> entryContacts = parts.length > 1 ? map.get(parts[1]) : null;
            if (entryContacts != null) {
                for (Contact contact : entryContacts) {
                    if (!contacts.contains(contact)) {
                        contacts.add(contact);
                    }
                }
            }
        }
        getMergeContactBackUp(contacts);
    }

    // Writes the contacts to "<lbl_merge_backup>_<date>.vcf" and records it as a merge backup.
    public void getMergeContactBackUp(ArrayList<Contact> contacts) {
        // Nothing is written or recorded for an empty list.
        if (contacts.size() <= 0) {
            return;
        }
        Date curDate = new Date();
        String fileName = String.format(Locale.getDefault(), AppConstant.BACKUP_FILE_NAME, context.getString(R.string.lbl_merge_backup)
                + "_" + getDateStringFromDate(AppConstant.fileNameDateTimeFormat, curDate));
        // The single date taken here both names the file and dates the record.
        String filePath = getBackUpDirectory().getAbsolutePath() + File.separator + fileName;
        new VCFGenerator(getContext(), filePath, contacts).generateVCF();
        // The backup is recorded only when the generator left a non-empty file; a missing file has
        // length 0 and is skipped as well.
        if (new File(filePath).length() > 0) {
            ContactBackUp backUp = new ContactBackUp();
            backUp.setType(AppConstant.MERGE_BACKUP);
            backUp.setContactsCount(contacts.size());
            backUp.setDateTime(getDateStringFromDate(AppConstant.backUpDateTimeFormat, curDate));
            backUp.setFilePath(filePath);
            insertContactBackUp(backUp);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////// Call logs and database //////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////

    public ArrayList<CallLog> getCallLogs() {
        return callLogs;
    }

    public ArrayList<CallLog> getRecentCallLogs() {
        return recentCallLogs;
    }

    public void readPhoneBookCallLogs(Context context, ActivityInterface activityInterface) {
        // Reads the whole system call log, lowest id first; the shared list is replaced only after
        // the read ends.
        ArrayList<CallLog> phoneCallLogs = readCalls(context, null, null, activityInterface);
        callLogs.clear();
        callLogs.addAll(phoneCallLogs);
    }

    public void readPhoneCallLogList(ActivityInterface activityInterface) {
        // Reads the calls stored in the app database with a reader that is given the activity
        // interface.
        new CallLogSQLiteReader(activityInterface).readRecords(getDatabase());
    }

    public void insertCallLogsIntoDB(ActivityInterface activityInterface) {
        // Stores every held call and moves the saved last id to the highest among them, so a later
        // checkForNewCallLogs fetches only calls after these.
        insertCallLogs(callLogs, activityInterface);
    }

    // Calls newer than the last one saved are stored and added.
    public void checkForNewCallLogs(ActivityInterface activityInterface) {
        // Only system calls with an id above the saved one are read. They are stored before being
        // added, so the saved id moves past them and the next check skips them.
        ArrayList<CallLog> newCallLogs = readCalls(context, Calls._ID + " > ?",
                new String[]{Integer.toString(getLastCallLogId())}, activityInterface);
        insertCallLogs(newCallLogs, activityInterface);
        // Appended at the end without sorting; generateCallLogRepeatList sorts the list again.
        callLogs.addAll(newCallLogs);
    }

    private void insertCallLogs(ArrayList<CallLog> logs, ActivityInterface activityInterface) {
        CallLogSQLiteReader reader = new CallLogSQLiteReader();
        // Starts from the saved id, so the id never moves back when the list is empty or holds
        // only older calls.
        int lastCallLogId = getLastCallLogId();
        for (int i = 0; i < logs.size(); i++) {
            // getDatabase is called once per row and always returns from the same helper.
            reader.insertRecord(getDatabase(), logs.get(i));
            lastCallLogId = Math.max(lastCallLogId, logs.get(i).getRowID());
            activityInterface.setProgressBar(logs.get(i).getContactName(), logs.size(), i + 1);
        }
        setLastCallLogId(lastCallLogId);
    }

    private ArrayList<CallLog> readCalls(Context context, String selection, String[] selectionArgs, ActivityInterface activityInterface) {
        ArrayList<CallLog> logs = new ArrayList<>();
        String unknown = context.getString(R.string.lbl_unknown);
        // The SIM map is built once per read, not once per row.
        HashMap<String, String> simSlots = getSimSlots();
        Cursor cursor = null;
        try {
            // All columns are requested and each is found by name. Any exception ends the read,
            // and the calls read so far are returned.
            cursor = context.getContentResolver().query(Calls.CONTENT_URI, null, selection, selectionArgs, Calls._ID + " ASC");
            int totalCount = cursor != null ? cursor.getCount() : 0;
            while (cursor != null && cursor.moveToNext()) {
                CallLog callLog = new CallLog();
                callLog.setRowID(cursor.getInt(cursor.getColumnIndex(Calls._ID)));
                callLog.setPhoneNumber(getColumnString(cursor, Calls.NUMBER));
                callLog.setCallType(cursor.getInt(cursor.getColumnIndex(Calls.TYPE)));
                callLog.setCallDuration(cursor.getLong(cursor.getColumnIndex(Calls.DURATION)));
                Date callDate = new Date(cursor.getLong(cursor.getColumnIndex(Calls.DATE)));
                // The time is stored as text in CALL_LOG_READ_DATE_TIME_FORMAT, not as raw
                // milliseconds.
                callLog.setCallTime(getDateStringFromDate(AppConstant.CALL_LOG_READ_DATE_TIME_FORMAT, callDate));
                String name = getColumnString(cursor, Calls.CACHED_NAME);
                callLog.setContactName(name.length() > 0 ? name : unknown);
                // PHONE_ACCOUNT_ID is matched against both kinds of key that getSimSlots stores.
                // No match, or no id, leaves the SIM name empty.
                String simSlot = simSlots.get(getColumnString(cursor, Calls.PHONE_ACCOUNT_ID));
                callLog.setSimName(simSlot != null ? simSlot : "");
                callLog.setContactImgCircleColor(getContactImgCircleColor());
                logs.add(callLog);
                // Progress runs from 1 up to the cursor's row count.
                activityInterface.setProgressBar(callLog.getContactName(), totalCount, logs.size());
            }
        } catch (Exception e) {
            AppDebugLog.println("Exception in readCalls : " + e.getLocalizedMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return logs;
    }

    // Phone account id of a call (subscription id or ICC id) -> SIM "1" or "2".
    @SuppressLint("MissingPermission")
    private HashMap<String, String> getSimSlots() {
        HashMap<String, String> simSlots = new HashMap<>();
        // Subscriptions exist from API 22. Earlier devices get an empty map, and every call gets
        // an empty SIM name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                SubscriptionManager manager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> infos = manager != null ? manager.getActiveSubscriptionInfoList() : null;
                for (int i = 0; infos != null && i < infos.size(); i++) {
                    SubscriptionInfo info = infos.get(i);
                    // Slot 0 is SIM1 and slot 1 is SIM2; any other slot maps to "".
                    String slot = info.getSimSlotIndex() == 0 ? AppConstant.SIM1 : (info.getSimSlotIndex() == 1 ? AppConstant.SIM2 : "");
                    simSlots.put(Integer.toString(info.getSubscriptionId()), slot);
                    if (info.getIccId() != null && info.getIccId().length() > 0) {
                        simSlots.put(info.getIccId(), slot);
                    }
                }
            } catch (Exception e) {
                AppDebugLog.println("Exception in getSimSlots : " + e.getLocalizedMessage());
            }
        }
        return simSlots;
    }

    // Names missing or unknown are looked up by number; a found name is saved.
    public void setUnknownContactNames() {
        String unknown = context.getString(R.string.lbl_unknown);
        // A per-number cache, so each unknown number is looked up only once. A failed lookup is
        // cached as "", and that number stays unknown.
        HashMap<String, String> foundNames = new HashMap<>();
        CallLogSQLiteReader reader = new CallLogSQLiteReader();
        for (CallLog callLog : callLogs) {
            String name = callLog.getContactName();
            if (name == null || name.length() <= 0 || name.equalsIgnoreCase(unknown)) {
                String number = callLog.getPhoneNumber();
                if (!foundNames.containsKey(number)) {
                    // Null or empty numbers aren't looked up; other numbers are URI-encoded into
                    // the filter path.
                    String foundName = number != null && number.length() > 0 ? queryFirstString(
                            Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), PhoneLookup.DISPLAY_NAME, null, null) : null;
                    foundNames.put(number, foundName != null ? foundName : "");
                }
                String newName = foundNames.get(number).length() > 0 ? foundNames.get(number) : unknown;
                // Only changed names are written back, such as "" becoming the unknown label or
                // the unknown label becoming a found name, so the database is updated only for
                // those calls.
                if (!newName.equals(name)) {
                    callLog.setContactName(newName);
                    reader.updateRecord(getDatabase(), callLog);
                }
            }
        }
    }

    /**
     * Sorts the calls latest first and groups them by number: the latest call of each number heads
     * its group and holds the whole group, itself first, in its log list.
     */
    public void generateCallLogRepeatList() {
        // Sorts the shared list itself in place, by CallLog's own ordering.
        Collections.sort(callLogs);
        LinkedHashMap<String, CallLog> heads = new LinkedHashMap<>();
        for (CallLog callLog : callLogs) {
            // Log lists are emptied first, so running this again doesn't add a call to its head
            // twice.
            callLog.getLogList().clear();
        }
        for (CallLog callLog : callLogs) {
            String number = getPhoneWithoutSpecialChar(callLog.getPhoneNumber());
            // Digits decide the group: "+1 555-0100" and "15550100" share the key "15550100". A
            // number with no digits groups by its raw text, so all calls with that same text group
            // together.
            String key = number.length() > 0 ? number : callLog.getPhoneNumber();
            CallLog head = heads.get(key);
            if (head == null) {
                head = callLog;
                heads.put(key, head);
            }
            // Heads are not marked repeating; every later call with the same key is, and it
            // appears only in its head's list.
            callLog.setRepeating(head != callLog);
            head.getLogList().add(callLog);
        }
        recentCallLogs.clear();
        // Heads come in the order first met, which is the sorted order of their latest calls.
        recentCallLogs.addAll(heads.values());
    }

    public void setCallLogsSortingType(int callLogsSortingType) {
        this.callLogsSortingType = callLogsSortingType;
    }

    public int getCallLogsSortingType() {
        return callLogsSortingType;
    }

    // Removes the call from the database and from getCallLogs() only.
    public void deletePhoneCallLog(CallLog callLog) {
        new CallLogSQLiteReader().deleteRecord(getDatabase(), callLog);
        callLogs.remove(callLog);
    }

    public CallLog getCallLogFromId(int id) {
        // Searches only the group heads, and by getID rather than by the call's row id.
        for (CallLog callLog : recentCallLogs) {
            if (callLog.getID() == id) {
                return callLog;
            }
        }
        return null;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////// Backups and files /////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////

    public void setContactBackUp(ContactBackUp contactBackUp) {
        this.contactBackUp = contactBackUp;
    }

    public ContactBackUp getContactBackUp() {
        return contactBackUp;
    }

    public synchronized void insertContactBackUp(ContactBackUp backUp) {
        // Loaded first, so the new row is not also read from the database.
        ArrayList<ContactBackUp> backUps = getContactBackUps();
        // The id returned by the insert is set on the backup before the backup is added to the
        // list.
        backUp.setId(new ContactBackUpSQLiteReader().insertRecord(getDatabase(), backUp));
        backUps.add(backUp);
    }

    // Read from the database once; the reader adds each row through this getter.
    public synchronized ArrayList<ContactBackUp> getContactBackUps() {
        if (contactBackUps == null) {
            contactBackUps = new ArrayList<>();
            new ContactBackUpSQLiteReader().readRecords(getDatabase());
        }
        return contactBackUps;
    }

    public synchronized void deleteContactBackUp(ContactBackUp backUp) {
        // A file that can't be deleted is only logged; the database row and the list entry are
        // removed anyway.
        if (!new File(backUp.getFilePath()).delete()) {
            AppDebugLog.println("File not deleted in deleteContactBackUp : " + backUp.getFilePath());
        }
        new ContactBackUpSQLiteReader().deleteRecord(getDatabase(), backUp);
        getContactBackUps().remove(backUp);
    }

    public synchronized ContactBackUp getContactBackUpFromId(int id) {
        // Reads the database first if the list hasn't been loaded yet.
        for (ContactBackUp backUp : getContactBackUps()) {
            if (backUp.getId() == id) {
                return backUp;
            }
        }
        return null;
    }

    @SuppressWarnings("rawtypes")
    public ArrayList getTmpList() {
        return tmpList;
    }

    public void setServiceCallBacks(ServiceCallBacks serviceCallBacks) {
        this.serviceCallBacks = serviceCallBacks;
    }

    public ServiceCallBacks getServiceCallBacks() {
        return serviceCallBacks;
    }

    @SuppressWarnings("deprecation")
    public boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares the class name against every running service the platform reports.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // File path of a file: or content: URI, or null.
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            // A file: URI already holds the path.
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = null;
            try {
                // Asks the provider for the DATA column. A provider without that column either
                // throws or returns no row, and both fall through to a copy in the cache.
                cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
                if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                AppDebugLog.println("Exception in getPath : " + e.getLocalizedMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // No file behind the URI (e.g. another app's FileProvider): the path of a copy in the cache.
            return copyToCache(context, uri);
        }
        return null;
    }

    private static String copyToCache(Context context, Uri uri) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // Every call makes a new temp file with a unique name in the cache directory, named as
            // a vCard file; nothing here deletes it.
            File copy = File.createTempFile("shared", ".vcf", context.getCacheDir());
            out = new FileOutputStream(copy);
            byte[] buffer = new byte[8192];
            int count;
            // Copies in 8 KB chunks until read reports the end of the stream.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return copy.getAbsolutePath();
        } catch (Exception e) {
            AppDebugLog.println("Exception in copyToCache : " + e.getLocalizedMessage());
            // Any failure, including a null stream from the resolver, gives null instead of a
            // path.
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                AppDebugLog.println("Exception in copyToCache : " + e.getLocalizedMessage());
            }
        }
    }

    public Bitmap decodeBitmapFromBytes(byte[] bytes) {
        // Null bytes, or bytes BitmapFactory can't decode, give null.
        return bytes != null ? BitmapFactory.decodeByteArray(bytes, 0, bytes.length) : null;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////// Server, user, promotion ///////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////////////////

    public AppConstant.HTTPResponseCode getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(AppConstant.HTTPResponseCode responseCode) {
        this.responseCode = responseCode;
    }

    // "<image url>~<package>~<type>"
    public void setLatestApplication(String content) {
        // Reads exactly three parts. Fewer parts, or a non-numeric type, throw out of this method
        // and leave the held application unchanged.
        String[] parts = content.split(AppConstant.SEPARATOR);
        LatestApplication application = new LatestApplication();
        application.setAppImgUrl(parts[0]);
        application.setAppPakageName(parts[1]);
        application.setType(Integer.parseInt(parts[2]));
        latestApplication = application;
    }

    public LatestApplication getLatestApplication() {
        return latestApplication;
    }

    public ArrayList<LPSApplication> getLpsApplications() {
        return lpsApplications;
    }

    // The held user, else one built from the saved mobile number and password.
    public User getUser() {
        if (user == null) {
            // A user is built only when both saved values are non-empty. Otherwise null is
            // returned, and the next call tries again.
            String mobileNumber = preferences.getString(AppConstant.kUserMobile, "");
            String password = preferences.getString(AppConstant.kUserPassword, "");
            if (mobileNumber.length() > 0 && password.length() > 0) {
                user = new User();
                user.setMobNumber(mobileNumber);
                user.setPwd(password);
            }
        }
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Changes only the held user; the saved number and password change through setUserMobileNumber
     * and setUserMobilePWD.
     */
    public void setUser(String mobileNumber, String password) {
        if (user == null) {
            user = new User();
        }
        user.setMobNumber(mobileNumber);
        user.setPwd(password);
    }
}
