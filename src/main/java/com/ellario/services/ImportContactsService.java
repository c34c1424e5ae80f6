/*
 * Imports chosen cards from a vCard file into the device phone book as a foreground service, and
 * can first delete every existing phone book contact. The start intent carries the file path and
 * the delete flag, and the card positions to import come from a list held in the shared
 * application data. onStartCommand posts an ongoing progress notification and then starts either a
 * delete task that hands over to the save task when it finishes, or the save task directly. Both
 * tasks edit one shared notification builder and repost it under one notification id to show
 * progress. The save task turns each chosen card into one batch of contact provider inserts. When
 * saving ends, a dismissible completion notice replaces the progress notification and any
 * registered listener is told the task finished.
 */
package com.ellario.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;

import com.ellario.custom.AndroidCustomField;
import com.ellario.custom.AndroidCustomFieldScribe;
import com.ellario.custom.AppDebugLog;
import com.ellario.custom.DateTimePropertyScribe;
import com.ellario.custom.NotificationClearReceiver;
import com.ellario.data.AppConstant;
import com.ellario.data.ApplicationData;
import com.ellario.ui.MainActivity;
import com.nortevia.contactmanager.lite.ContactManager;
import com.nortevia.contactmanager.lite.R;

import ezvcard.VCard;
import ezvcard.io.text.VCardReader;
import ezvcard.property.Address;
import ezvcard.property.DateOrTimeProperty;
import ezvcard.property.Email;
import ezvcard.property.FormattedName;
import ezvcard.property.Impp;
import ezvcard.property.Nickname;
import ezvcard.property.Organization;
import ezvcard.property.Photo;
import ezvcard.property.Related;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.Url;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * builder, vcfFilePath and indexList are fields that both AsyncTasks read. The delete task starts
 * the save task only from its onPostExecute, so within one start the two tasks never edit builder
 * at the same time.
 */
public class ImportContactsService extends IntentService {

    /**
     * Boolean extra key. When it is true, all phone book contacts are deleted before importing,
     * and a missing extra counts as false.
     */
    public static final String IS_DELETE_FIRST = "isDeleteFirst";

    /**
     * Serves as both the notification id and the foreground id, so every notify call in this
     * service replaces the same notification. It is the current time in milliseconds cast to int,
     * taken once in initialize.
     */
    public int SERVICE_ID;

    private ApplicationData appData;

    private NotificationManager notificationManager;
    /**
     * Created by showNotification and by showCompleteNotification, then edited and reposted by
     * both tasks for each progress step. The tasks assume it is not null, which holds because
     * onStartCommand calls showNotification before it starts any task.
     */
    private Notification.Builder builder;
    /**
     * Application context from ContactManager, used for strings, resources, the content resolver
     * and the activity intent.
     */
    private Context context;
    private Notification notification;

    /**
     * Path of the vCard file, taken from the start intent's KEY_PATH extra and opened by
     * SaveContactsTask.
     */
    private String vcfFilePath;
    /**
     * Zero-based positions of the cards in the file that should be imported. Its size is the total
     * shown in the import progress.
     */
    private ArrayList indexList;

    public ImportContactsService() {
        super("ImportContactsService");

    }

    @Override
    public void onCreate() {
        initialize();
    }

    /**
     * Sets the fields the rest of the service depends on. It runs once per service instance from
     * onCreate, before any onStartCommand.
     */
    private void initialize() {

        SERVICE_ID = (int) System.currentTimeMillis();
        appData = ApplicationData.getSharedInstance();
        context = ContactManager.getAppContext();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        indexList = appData.getTmpList();

    }

    /**
     * With START_STICKY the system may restart the service after its process is killed and pass a
     * null intent, and in that case nothing is done here. The work is not handed to
     * onHandleIntent. It runs on AsyncTasks started here, and this method returns without waiting
     * for them.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            boolean isDeleteFirst = intent.getBooleanExtra(IS_DELETE_FIRST, false);
            vcfFilePath = intent.getStringExtra(AppConstant.KEY_PATH);

            // Must run before either task starts, because it creates builder and puts the service
            // in the foreground, and each task's first step reuses that builder.
            showNotification("");

            if (isDeleteFirst) {
                //delete phonebook contacts first and then import contacts
                deletePhoneBookContacts();
            } else {
                //start importing contacts without deleting existing phonebook contacts
                saveContacts();
            }

        }

        return START_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }

    /**
     * Below API 16 only Notification.Builder.getNotification exists, and from API 16 build() is
     * used. Both return the notification as the builder currently describes it.
     */
    private Notification getNotification(Notification.Builder builder) {
        Notification notification;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //for devices older then api 16
            notification = builder.getNotification();
        } else {
            notification = builder.build();
        }
        return notification;
    }

    /**
     * From Android N the content alone becomes the title. On older versions the app name is the
     * title and the content is the body text, so an empty content on N or later shows an empty
     * title.
     */
    private void setNotificationContent(String content) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setContentTitle(content);
        } else {
            builder.setContentTitle(context.getString(R.string.app_name));
            builder.setContentText(content);
        }
    }

    @Override
    public void onDestroy() {

        // Only a service that built its completion notification has registered the receiver.
        if (isReceiverRegistered) {
            unregisterReceiver(receiver);
        }

    }

    NotificationClearReceiver receiver = new NotificationClearReceiver();
    private boolean isReceiverRegistered;

    /**
     * Builds the intent that fires when the completion notification is swiped away. It registers
     * the receiver with this service and sets the flag that onDestroy checks. The explicit intent
     * targets the receiver's class, and its action is the import notification's type number
     * written as a string.
     */
    private PendingIntent getDeleteIntent() {

        String NOTIFY_DELETE = Integer.toString(AppConstant.NOTIFICATION_IMPORT_PHONE_BOOK_CONTACTS);
        registerReceiver(receiver, new IntentFilter());
        isReceiverRegistered = true;

        Intent intentDelete = new Intent(this, receiver.getClass());
        intentDelete.setAction(NOTIFY_DELETE);

        return PendingIntent.getBroadcast(this, 0, intentDelete, 0);
    }

    /**
     * Builds the tap action that opens MainActivity, with isFinish false for the progress
     * notification and true for the completion one. The request code is the current time, so a new
     * call gets its own PendingIntent rather than one holding old extras, and FLAG_UPDATE_CURRENT
     * replaces the extras if two codes do match. CLEAR_TOP with SINGLE_TOP brings an existing
     * MainActivity forward instead of stacking a new one.
     */
    private PendingIntent getPendingIntent(boolean isFinish) {

        int requestID = (int) System.currentTimeMillis();
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        resultIntent.putExtra(AppConstant.KEY_IS_SERVICE_TASK_FINISH, isFinish);
        resultIntent.putExtra(AppConstant.KEY_NOTIFICATION_TYPE, AppConstant.NOTIFICATION_IMPORT_PHONE_BOOK_CONTACTS);
        return PendingIntent.getActivity(context, requestID, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    }

    /**
     * Posts the progress notification and makes the service foreground with it. Ongoing and no
     * auto cancel stop it from being swiped away or cleared by a tap while the work runs.
     */
    protected void showNotification(String content) {

        builder = new Notification.Builder(this);

        setNotificationContent(content);

        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));

        builder.setSmallIcon(R.drawable.ic_launcher_white);

        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setContentIntent(getPendingIntent(false));

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(ContextCompat.getColor(context, R.color.notification_small_icon_bgr_color));
        }

        notification = getNotification(builder);
        notificationManager.notify(SERVICE_ID, notification);

        // Uses the same id as the notify call, so the foreground notification is the one just
        // posted rather than a second one.
        startForeground(SERVICE_ID, notification);

    }

    /**
     * Replaces the progress notification under the same id with a finished notice. The notice is
     * not ongoing and has a done icon, a tap intent marked finished, a delete intent, and the
     * default sound, vibration and lights.
     */
    protected void showCompleteNotification() {

        builder = null;
        notification = null;

        builder = new Notification.Builder(this);
        setNotificationContent(context.getString(R.string.msg_import_contacts_finish));
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));

        builder.setSmallIcon(R.drawable.icon_service_done);

        builder.setOngoing(false);
        builder.setContentIntent(getPendingIntent(true));

        builder.setDeleteIntent(getDeleteIntent());

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(ContextCompat.getColor(context, R.color.notification_small_icon_bgr_color));
        }

        notification = getNotification(builder);
        notification.defaults = Notification.DEFAULT_ALL;
        notificationManager.notify(SERVICE_ID, notification);

        // Ends the foreground state, and false keeps the completion notification on screen.
        stopForeground(false);

    }

    /**
     * From Honeycomb, execute() runs AsyncTasks one at a time on a shared serial executor, so the
     * thread pool lets this task run without waiting behind other tasks. Older versions already
     * run tasks in parallel with execute().
     */
    private void deletePhoneBookContacts() {
        DeletePhoneBookContactsTask task = new DeletePhoneBookContactsTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Deletes every contact in the phone book and shows a running count. It then starts the save
     * task from onPostExecute, so importing begins only after deletion has ended.
     */
    private class DeletePhoneBookContactsTask extends AsyncTask<Void, Void, Void> {

        private ContentResolver cr;
        Date startTime = new Date();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            cr = context.getContentResolver();

            setNotificationContent("");

            // A maximum of 0 with indeterminate false removes the progress bar until the first
            // contact is counted.
            builder.setProgress(0, 0, false);
            notificationManager.notify(SERVICE_ID, getNotification(builder));

        }

        @Override
        protected Void doInBackground(Void... voids) {

            Cursor contactCursor = null;
            String lookupKey;
            Uri uri;
            int index = 0, totalContacts = 0, totalDeleted = 0;

            try {

                // The null projection and selection return every aggregated contact, and only its
                // lookup key is read from each row.
                contactCursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
                        null, null, null, null);

                if (contactCursor != null) {
                    totalContacts = contactCursor.getCount();
                }

                while (contactCursor != null && contactCursor.moveToNext()) {

                    index++;
                    // Example: with 40 contacts, the third pass shows 3/40 and sets the bar to 3
                    // of 40.
                    String msg = String.format(Locale.getDefault(), context.getString(R.string.msg_delete_all_contacts), index + "/" + totalContacts);
                    setNotificationContent(msg);
                    builder.setProgress(totalContacts, index, false);
                    notificationManager.notify(SERVICE_ID, getNotification(builder));

                    lookupKey = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                    uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
                    // The sync adapter flag makes the provider remove the rows outright rather
                    // than only mark them deleted for a later sync.
                    uri = uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();

                    //delete contact
                    int rowAffected = cr.delete(uri, null, null);
                    if (rowAffected > 0) {
                        totalDeleted += rowAffected;
                    }

                }

            } catch (Exception e) {
                // Any failure ends the loop early. Contacts already deleted stay deleted, and
                // onPostExecute still starts the import.
                e.printStackTrace();
                AppDebugLog.println("Exception in DeletePhoneBookContactsTask  : " + e.getLocalizedMessage());
            } finally {
                if (contactCursor != null) {
                    contactCursor.close();
                }
            }

            return null;
        }

        protected void onPostExecute(Void result) {

            // Clears the bar left at its last value before the import starts reusing the builder.
            builder.setProgress(0, 0, false);
            notificationManager.notify(SERVICE_ID, getNotification(builder));

            Date endTime = new Date();

            // Starts the import here on the main thread, after the last delete has finished.
            saveContacts();

        }
    }

    private void saveContacts() {
        SaveContactsTask task = new SaveContactsTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * Reads the file card by card, imports each card whose position is in indexList, and updates
     * the progress once per imported card.
     */
    private class SaveContactsTask extends AsyncTask<Void, Void, Void> {

        Date startTime = new Date();
        /**
         * Field initializers run when saveContacts constructs the task, so the total is the size
         * of indexList at that moment. savedContacts counts the cards whose batch returned at
         * least one result.
         */
        int totalContacts = indexList.size(), savedContacts = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            setNotificationContent("");

            // Starts an empty bar of totalContacts steps.
            builder.setProgress(totalContacts, 0, false);
            notificationManager.notify(SERVICE_ID, getNotification(builder));

        }

        @Override
        protected Void doInBackground(Void... voids) {

            VCardReader vcardReader = null;
            File file = new File(vcfFilePath);
            int index = 0, cardPosition = 0;

            try {

                vcardReader = new VCardReader(file);
                // The two extra scribes let the reader parse the app's own properties, including
                // the AndroidCustomField values that addToPhoneBook later turns into SIP
                // addresses.
                vcardReader.registerScribe(new AndroidCustomFieldScribe());
                vcardReader.registerScribe(new DateTimePropertyScribe());
                VCard vcard;
                String displayName = "";
                // readNext returns null at the end of the file, which ends the loop.
                while (null != (vcard = vcardReader.readNext())) {

                    // cardPosition is the card's position in the file and is counted for every
                    // card read, skipped or not. indexList holds the positions to import. The int
                    // is boxed to Integer, so only Integer entries can match. Example: a list {0,
                    // 2} with three cards imports the first and third.
                    if (indexList.contains(cardPosition)) {

                        // Reset for each card, so a card without a formatted name does not show or
                        // save the previous card's name.
                        displayName = "";
                        FormattedName formattedName = vcard.getFormattedName();
                        if (formattedName != null) {
                            displayName = formattedName.getValue();
                        }

                        // index counts only imported cards, unlike cardPosition. Example: list {0,
                        // 2} gives a total of 2, the first card shows 1/2 and the third shows 2/2,
                        // while the second is read but not shown.
                        index++;
                        String msg = String.format(Locale.getDefault(), context.getString(R.string.msg_importing_contacts), index + "/" + totalContacts, displayName);
                        setNotificationContent(msg);
                        builder.setProgress(totalContacts, index, false);
                        notificationManager.notify(SERVICE_ID, getNotification(builder));

                        // A result above zero means the batch applied at least one operation. A
                        // failure inside addToPhoneBook returns 0, and the loop moves on to the
                        // next card.
                        int result = addToPhoneBook(vcard, displayName);
                        if (result > 0) {
                            savedContacts++;
                        }

                    }

                    cardPosition++;

                }

            } catch (Exception ex) {
                // An error from the reader itself stops the loop. Cards already saved stay saved,
                // and onPostExecute still runs.
                ex.printStackTrace();
                AppDebugLog.println("Exception In readContactsFromVCF : " + ex.getLocalizedMessage());
            } finally {
                if (vcardReader != null) {
                    try {
                        // Closing can also throw, so it has its own try and cannot end the task
                        // with an error after the work is done.
                        vcardReader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppDebugLog.println("Exception In finally of readContactsFromVCF : " + e.getLocalizedMessage());
                    }
                }
            }

            return null;
        }

        protected void onPostExecute(Void result) {

            // Runs on the main thread. The flag on the shared data is set whether or not any card
            // was saved or any delete ran.
            appData.isAnyContactDeleted = true;

            setNotificationContent(context.getString(R.string.msg_import_contacts_finish));
            builder.setProgress(0, 0, false);
            // Posts the finished text on the old builder first, and showCompleteNotification then
            // replaces it under the same id.
            notificationManager.notify(SERVICE_ID, getNotification(builder));

            showCompleteNotification();

            Date endTime = new Date();

            // The listener is optional and is told the task finished only when one is registered
            // on the shared data.
            if (appData.getServiceCallBacks() != null) {
                appData.getServiceCallBacks().serviceTaskFinished(true);
            }

        }
    }

    /**
     * Turns one card into a single batch made of one raw contact insert followed by one data row
     * per supported field. It returns the number of results from applyBatch, or 0 if anything
     * throws. Example: a card with a formatted name, two phones and one email gives 1 raw contact,
     * 1 name, 2 phone and 1 email operations, and returns 5.
     */
    private int addToPhoneBook(VCard vCard, String displayName) {

        ContentProviderOperation.Builder builderOp;
        int size = 0;

        try {

            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            // The raw contact insert is added first, so its index in the batch is 0. Every data
            // row passes this index to withValueBackReference to take the new raw contact's id
            // from that result, so the insert must stay first.
            int rawContactID = operations.size();

            //Building a contact
            builderOp = ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                    .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null);
            // The raw contact has a null account type and name, so it is a local contact with no
            // sync account.
            operations.add(builderOp.build());

            StructuredName structuredName = vCard.getStructuredName();

            //Building Contact name
            builderOp = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactID)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE,
                            ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName);

            // The name row is added for every card, carrying the display name even when it is
            // empty. Family and given names are added only when the card has a structured name.
            if (structuredName != null) {
                builderOp.withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, structuredName.getFamily())
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, structuredName.getGiven());
            }

            operations.add(builderOp.build());

            //Building Contact nick name
            Nickname nickname = vCard.getNickname();
            if (nickname != null) {
                // Only the first nickname value is kept, and an empty one adds no row.
                String nickName = nickname.getValues().get(0);
                if (nickName != null && nickName.length() > 0) {
                    builderOp = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Nickname.RAW_CONTACT_ID, rawContactID)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Nickname.NAME, nickName);
                    operations.add(builderOp.build());

                }
            }

            //Building Contact notes
            if (vCard.getNotes().size() > 0) {
                // Only the first note is imported. Its link column is named through
                // StructuredName, but every data kind shares the same raw contact id column, so
                // the note still attaches to this contact.
                String strNote = vCard.getNotes().get(0).getValue();
                if (strNote != null && strNote.length() > 0) {
                    builderOp = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, rawContactID)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Note.DATA1, strNote);
                    operations.add(builderOp.build());
                }
            }

            //Building Contact Organization
            Organization organization = vCard.getOrganization();
            if (organization != null) {

                String strOrg = "";
                String title = "";
                int index = -1;
                // The first value becomes the company and the second becomes the title, and any
                // later values are ignored. Example: values [North, Sales, East] give company
                // North and title Sales. With no values both stay empty strings and the row is
                // still added.
                for (String val : organization.getValues()) {
                    // Counted, not looked up, so a title equal to the company is still the second.
                    index++;
                    if (index == 0) {
                        strOrg = val;
                    } else if (index == 1) {
                        title = val;
                        break;
                    }
                }

                builderOp = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, rawContactID)
                        .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, strOrg)
                        .withValue(ContactsContract.CommonDataKinds.Organization.TITLE, title);
                operations.add(builderOp.build());

            }

            //Building Contact photo
            List<Photo> photos = vCard.getPhotos();
            if (photos.size() > 0) {

                // Only the first photo is used.
                Photo photo = photos.get(0);
                byte[] photoBytes = photo.getData();
                if (photoBytes != null) {

                    // Decoding only checks that the bytes form an image. The original bytes are
                    // stored rather than the bitmap, and a photo that fails to decode is skipped.
                    Bitmap img = appData.decodeBitmapFromBytes(photoBytes);
                    if (img != null) {
                        builderOp = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID, rawContactID)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, photoBytes);
                        operations.add(builderOp.build());

                    }
                }
            }

            //Building a phone numbers
            List<Telephone> allNumbers = vCard.getTelephoneNumbers();
            if (allNumbers.size() > 0) {
                for (Telephone number : allNumbers) {

                    int type = 0;
                    // FIELD_TYPE holds the provider's numeric type, for example 2 for a mobile
                    // phone. Without it the type is 0, the custom type, which shows the label
                    // taken from PARAM_TYPE. A value that is not a number makes parseInt throw,
                    // and the catch at the end drops the whole card with a result of 0.
                    String fieldType = number.getParameter(AppConstant.FIELD_TYPE);
                    if (fieldType != null && fieldType.length() > 0) {
                        type = Integer.parseInt(fieldType);
                    }

                    String phoneNumberLabel = number.getParameter(AppConstant.PARAM_TYPE);

                    String phoneNumber = number.getText();
                    // A missing number is stored as an empty string rather than left out.
                    if (phoneNumber == null) {
                        phoneNumber = "";
                    }

                    builderOp = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, rawContactID)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber)
                            .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, type)
                            .withValue(ContactsContract.CommonDataKinds.Phone.LABEL, phoneNumberLabel);
                    operations.add(builderOp.build());

                }
            }

            //Building a email addresses
            List<Email> allMails = vCard.getEmails();
            if (allMails.size() > 0) {
                for (Email emailAddress : allMails) {

                    int type = 0;
                    // Type and label follow the same rules as for phone numbers, and a missing
                    // address becomes an empty string.
                    String fieldType = emailAddress.getParameter(AppConstant.FIELD_TYPE);
                    if (fieldType != null && fieldType.length() > 0) {
                        type = Integer.parseInt(fieldType);
                    }

                    String emailLabel = emailAddress.getParameter(AppConstant.PARAM_TYPE);

                    String strEmail = emailAddress.getValue();
                    if (strEmail == null) {
                        strEmail = "";
                    }

                    builderOp = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, rawContactID)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.ADDRESS, strEmail)
                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, type)
                            .withValue(ContactsContract.CommonDataKinds.Email.LABEL, emailLabel);
                    operations.add(builderOp.build());

                }
            }

            //Building Contact addresses
            List<Address> allAddresses = vCard.getAddresses();
            if (allAddresses.size() > 0) {

                for (Address address : allAddresses) {

                    int type = 0;
                    String fieldType = address.getParameter(AppConstant.FIELD_TYPE);
                    if (fieldType != null && fieldType.length() > 0) {
                        type = Integer.parseInt(fieldType);
                    }

                    String addressLabel = address.getParameter(AppConstant.PARAM_TYPE);

                    // The full street text is the only address part stored, and it goes in the
                    // formatted address column.
                    String strAddress = address.getStreetAddressFull();
                    if (strAddress == null) {
                        strAddress = "";
                    }

                    builderOp = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, rawContactID)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, strAddress)
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, type)
                            .withValue(ContactsContract.CommonDataKinds.StructuredPostal.LABEL, addressLabel);
                    operations.add(builderOp.build());

                }
            }

            //Building Contact IMPP
            List<Impp> impps = vCard.getImpps();
            if (impps.size() > 0) {

                for (Impp impp : impps) {

                    int type = 0;
                    // For instant messaging the parsed number goes to PROTOCOL, while TYPE is
                    // always TYPE_OTHER.
                    String fieldType = impp.getParameter(AppConstant.FIELD_TYPE);
                    if (fieldType != null && fieldType.length() > 0) {
                        type = Integer.parseInt(fieldType);
                    }

                    String imLabel = impp.getParameter(AppConstant.PARAM_TYPE);

                    String strIM = impp.getHandle();
                    if (strIM == null) {
                        strIM = "";
                    }

                    builderOp = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, rawContactID)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Im.DATA, strIM)
                            .withValue(ContactsContract.CommonDataKinds.Im.TYPE, ContactsContract.CommonDataKinds.Im.TYPE_OTHER)
                            .withValue(ContactsContract.CommonDataKinds.Im.LABEL, imLabel)
                            .withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL, type);
                    operations.add(builderOp.build());

                }
            }

            //Building Contact Web URLs
            List<Url> urls = vCard.getUrls();
            if (urls.size() > 0) {

                for (Url url : urls) {

                    int type = 0;
                    // Type and label follow the same rules as for phone numbers.
                    String fieldType = url.getParameter(AppConstant.FIELD_TYPE);
                    if (fieldType != null && fieldType.length() > 0) {
                        type = Integer.parseInt(fieldType);
                    }

                    String urlLabel = url.getParameter(AppConstant.PARAM_TYPE);

                    String strURL = url.getValue();
                    if (strURL == null) {
                        strURL = "";
                    }

                    builderOp = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, rawContactID)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Website.URL, strURL)
                            .withValue(ContactsContract.CommonDataKinds.Website.TYPE, type)
                            .withValue(ContactsContract.CommonDataKinds.Website.LABEL, urlLabel);
                    operations.add(builderOp.build());

                }
            }

            //Building contact Events
            if (vCard.getProperties(DateOrTimeProperty.class).size() > 0) {

                DateOrTimeProperty currDateTimeProperty;
                for (DateOrTimeProperty dateOrTimeProperty : vCard.getProperties(DateOrTimeProperty.class)) {

                    currDateTimeProperty = dateOrTimeProperty;

                    int type = 0;
                    String fieldType = currDateTimeProperty.getParameter(AppConstant.FIELD_TYPE);
                    if (fieldType != null && fieldType.length() > 0) {
                        type = Integer.parseInt(fieldType);
                    }

                    String eventLabel = currDateTimeProperty.getParameter(AppConstant.PARAM_TYPE);

                    // The event text is stored as the start date exactly as written in the card,
                    // without any parsing.
                    String strEvent = currDateTimeProperty.getText();
                    if (strEvent == null) {
                        strEvent = "";
                    }

                    builderOp = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID, rawContactID)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Event.START_DATE, strEvent)
                            .withValue(ContactsContract.CommonDataKinds.Event.TYPE, type)
                            .withValue(ContactsContract.CommonDataKinds.Event.LABEL, eventLabel);
                    operations.add(builderOp.build());

                }
            }

            //Building Contact relations
            List<Related> relations = vCard.getRelations();
            if (relations.size() > 0) {

                int type;
                String fieldType, relationLabel, strRelation;

                for (Related related : relations) {

                    type = 0;
                    fieldType = related.getParameter(AppConstant.FIELD_TYPE);
                    if (fieldType != null && fieldType.length() > 0) {
                        type = Integer.parseInt(fieldType);
                    }

                    relationLabel = related.getParameter(AppConstant.PARAM_TYPE);

                    // The text of the related value becomes the relation name.
                    strRelation = related.getText();
                    if (strRelation == null) {
                        strRelation = "";
                    }

                    builderOp = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Relation.RAW_CONTACT_ID, rawContactID)
                            .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Relation.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Relation.NAME, strRelation)
                            .withValue(ContactsContract.CommonDataKinds.Relation.TYPE, type)
                            .withValue(ContactsContract.CommonDataKinds.Relation.LABEL, relationLabel);
                    operations.add(builderOp.build());

                }
            }

            //Building Contact SIP values
            if (vCard.getProperties(AndroidCustomField.class).size() > 0) {

                AndroidCustomField currCustomField;
                for (AndroidCustomField androidField : vCard.getProperties(AndroidCustomField.class)) {

                    currCustomField = androidField;

                    // Values are read by position: 0 is the numeric type, 1 the label and 2 the
                    // SIP address, so a list that is not empty needs at least three values.
                    List<String> datas = currCustomField.getValues();
                    if (datas.isEmpty() == false) {

                        int type = 0;
                        String fieldType = datas.get(0);
                        if (fieldType != null && fieldType.length() > 0) {
                            type = Integer.parseInt(fieldType);
                        }

                        String sipLabel = datas.get(1);
                        String strSIP = datas.get(2);

                        builderOp = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(ContactsContract.CommonDataKinds.SipAddress.RAW_CONTACT_ID, rawContactID)
                                .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE)
                                .withValue(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS, strSIP)
                                .withValue(ContactsContract.CommonDataKinds.SipAddress.TYPE, type)
                                .withValue(ContactsContract.CommonDataKinds.SipAddress.LABEL, sipLabel);
                        operations.add(builderOp.build());

                    }
                }
            }

            // All of the card's operations go to the contacts provider in one call, and the length
            // of the results array is what this method returns.
            ContentProviderResult[] results = context.getContentResolver()
                    .applyBatch(ContactsContract.AUTHORITY, operations);

            size = results.length;

        } catch (Exception ex) {
            // Any failure while building or applying the batch leaves size at 0, which the caller
            // treats as not saved.
            ex.printStackTrace();
            AppDebugLog.println("Exception in addToPhoneBook : " + ex.getLocalizedMessage());
        }

        return size;
    }

}
