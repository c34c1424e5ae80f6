/*
 * Runs as a foreground service that writes the contacts in the shared ApplicationData temporary
 * list to a vCard 3.0 file at the backup record's path, and shows its progress in a notification.
 * onStartCommand posts an ongoing notification and starts an AsyncTask. The task's background step
 * opens a VCardWriter, and generateVCard builds one VCard per contact through the setContact
 * helpers, updating the notification after each write. onPostExecute treats a non-empty file as
 * success: it records the backup, replaces the progress notification with a completion one under
 * the same id, tells any registered callback and stops the service. The builder, notification
 * manager, SERVICE_ID and contentText are shared by the main-thread notification methods and the
 * background progress updates.
 */
package com.ellario.services;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

import com.ellario.custom.AndroidCustomField;
import com.ellario.custom.AndroidCustomFieldScribe;
import com.ellario.custom.AppDebugLog;
import com.ellario.custom.DateTimePropertyScribe;
import com.ellario.custom.NotificationClearReceiver;
import com.ellario.data.AppConstant;
import com.ellario.data.ApplicationData;
import com.ellario.data.Contact;
import com.ellario.data.ContactBackUp;
import com.ellario.data.Field;
import com.ellario.data.Group;
import com.ellario.interfaces.ActivityInterface;
import com.ellario.ui.MainActivity;
import com.nortevia.contactmanager.lite.ContactManager;
import com.nortevia.contactmanager.lite.R;

import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.io.text.VCardWriter;
import ezvcard.parameter.ImageType;
import ezvcard.property.Address;
import ezvcard.property.DateOrTimeProperty;
import ezvcard.property.Email;
import ezvcard.property.Impp;
import ezvcard.property.Nickname;
import ezvcard.property.Organization;
import ezvcard.property.Photo;
import ezvcard.property.Related;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.Url;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * Extends IntentService, but the work runs from onStartCommand on an AsyncTask, so onHandleIntent
 * stays empty. It implements ActivityInterface so the export loop can report progress through
 * setProgressBar.
 */
public class ExportServerContactsService extends IntentService implements ActivityInterface {

    /**
     * Serves as the id of the progress notification, the completion notification and
     * startForeground, so each notification posted replaces the one before. It is the current time
     * in milliseconds cast to int, so it can be negative.
     */
    public int SERVICE_ID;
    private Context context;
    private Notification.Builder builder;
    private NotificationManager notificationManager;
    /**
     * Both the contact list and the backup record are read from ApplicationData in onCreate, so
     * they must be set there before the service is started.
     */
    private ArrayList<Contact> contacts;
    private ApplicationData appData;
    private ContactBackUp contactBackUp;
    /**
     * Title of the progress notification. It is set on the background thread before the first
     * write and read by setProgressBar on every update.
     */
    private String contentText;
    /**
     * Handed to bound clients by onBind so they can reach this instance directly.
     */
    private final IBinder binder = new LocalBinder();
    private Notification notification;

    public ExportServerContactsService() {
        super("ExportPhoneBookContactsService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        initialize();
    }

    private void initialize() {
        contentText = "";
        SERVICE_ID = (int) System.currentTimeMillis();
        AppDebugLog.println("SERVICE_ID In initialize of ExportPhoneBookContactsService : " + SERVICE_ID);
        appData = ApplicationData.getSharedInstance();
        context = ContactManager.getAppContext();
        notificationManager = (NotificationManager) getSystemService(MainActivity.NOTIFICATION_SERVICE);
        contactBackUp = appData.getContactBackUp();
        contacts = appData.getTmpList();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent. In that case no notification is shown and no
        // export is started.
        if (intent != null) {
            showNotification("");
            exportServerContacts();
        }
        return START_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }

    @Override
    public void onDestroy() {
        // Only a service that built its completion notification has registered the receiver.
        if (isReceiverRegistered) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * Receives the completion notification's delete intent. It is registered only when that
     * notification is built.
     */
    NotificationClearReceiver receiver = new NotificationClearReceiver();
    private boolean isReceiverRegistered;

    /**
     * Builds the broadcast sent when the user dismisses the completion notification. The action is
     * the export notification constant as a decimal string, and the intent names the receiver's
     * class directly. Setting the flag here is what makes onDestroy unregister the receiver.
     */
    private PendingIntent getDeleteIntent() {
        String action = Integer.toString(AppConstant.NOTIFICATION_EXPORT_SERVER_CONTACTS);
        registerReceiver(receiver, new IntentFilter());
        isReceiverRegistered = true;
        Intent intent = new Intent(this, receiver.getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(this, 0, intent, 0);
    }

    /**
     * Opens MainActivity, reusing an instance already at the top of the stack, with extras that
     * say which notification fired and whether the export has finished. The request code comes
     * from the clock, so the progress and completion intents get different codes, and
     * FLAG_UPDATE_CURRENT refreshes the extras of a matching pending intent.
     */
    private PendingIntent getPendingIntent(boolean isFinish) {
        int requestID = (int) System.currentTimeMillis();
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        resultIntent.putExtra(AppConstant.KEY_IS_SERVICE_TASK_FINISH, isFinish);
        resultIntent.putExtra(AppConstant.KEY_NOTIFICATION_TYPE, AppConstant.NOTIFICATION_EXPORT_SERVER_CONTACTS);
        return PendingIntent.getActivity(context, requestID, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Posts the ongoing progress notification and makes the service foreground with it. This must
     * run before ExportServerContactsTask starts, because onPreExecute and setProgressBar change
     * the builder created here.
     */
    protected void showNotification(String content) {
        builder = null;
        notification = null;
        builder = new Notification.Builder(this);
        builder.setSmallIcon(R.drawable.ic_launcher_white);
        builder.setOngoing(true);
        builder.setAutoCancel(false);
        builder.setContentIntent(getPendingIntent(false));
        // The title and text start out empty. doInBackground sets contentText, and setProgressBar
        // puts it in place as the title from the first written contact on.
        setNotificationContent(content, "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(ContextCompat.getColor(context, R.color.notification_small_icon_bgr_color));
        }
        notification = getNotification(builder);
        notificationManager.notify(SERVICE_ID, notification);
        startForeground(SERVICE_ID, notification);
    }

    /**
     * Replaces the progress notification with a dismissable one under the same id, using the
     * default sound, vibration and lights.
     */
    protected void showCompleteNotification(String msg) {
        builder = null;
        notification = null;
        builder = new Notification.Builder(this);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(msg);
        builder.setSmallIcon(R.drawable.icon_service_done);
        builder.setAutoCancel(true);
        builder.setOngoing(false);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
        builder.setContentIntent(getPendingIntent(true));
        builder.setDeleteIntent(getDeleteIntent());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(ContextCompat.getColor(context, R.color.notification_small_icon_bgr_color));
        }
        notification = getNotification(builder);
        notification.defaults = Notification.DEFAULT_ALL;
        notificationManager.notify(SERVICE_ID, notification);
        // Passing false takes the service out of the foreground but leaves this completion
        // notification on screen.
        stopForeground(false);
    }

    private void setNotificationContent(String contentText, String progressText) {
        builder.setContentTitle(contentText);
        builder.setContentText(progressText);
    }

    /**
     * Chooses how to build by API level. Nougat and later add a timestamp and the decorated style.
     * Jelly Bean up to Nougat sets the launcher icon as the large icon and calls build(). Older
     * versions use the deprecated getNotification().
     */
    private Notification getNotification(Notification.Builder builder) {
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notification = generateNougatNotification(builder);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = generateJellyBeanNotification(builder);
        } else {
            notification = generateNotification(builder);
        }
        return notification;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private Notification generateNougatNotification(Notification.Builder builder) {
        builder.setShowWhen(true);
        builder.setStyle(new Notification.DecoratedCustomViewStyle());
        return builder.build();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private Notification generateJellyBeanNotification(Notification.Builder builder) {
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
        return builder.build();
    }

    private Notification generateNotification(Notification.Builder builder) {
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
        return builder.getNotification();
    }

    private void exportServerContacts() {
        ExportServerContactsTask exportServerContactsTask = new ExportServerContactsTask();
        // From Honeycomb on, execute() runs tasks one at a time on a shared serial executor. The
        // thread pool lets this export run beside other tasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            exportServerContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            exportServerContactsTask.execute();
        }
    }

    @Override
    public void setProgressBar(String msg, int maxCount, int progressCount) {
        builder.setProgress(maxCount, progressCount, false);
        String progressText = progressCount + "/" + maxCount;
        setNotificationContent(contentText, (progressText + " (" + msg + ")"));
        notificationManager.notify(SERVICE_ID, getNotification(builder));
    }

    /**
     * Writes one vCard per contact and reports progress after each write. Any exception stops the
     * loop and deletes the partial file, so the export is reported as failed and not recorded. The
     * caller's finally also closes the writer, so the file is released on failure too.
     */
    private void generateVCard(VCardWriter vCardWriter) {
        try {
            int readContactIndex = 0;
            int totalContacts = contacts.size();
            // The count is the full list size, stored before writing. An export that stops early
            // leaves no file, so it is never recorded with this count.
            contactBackUp.setContactsCount(totalContacts);
            for (Contact contact : contacts) {
                VCard vCard = new VCard();
                // setContactPhoto catches its own errors. The nickname, organization and note
                // helpers call length() on their strings, so a null string there ends the loop
                // through the catch below.
                setContactPhoto(contact, vCard);
                setContactName(contact, vCard);
                setContactNickName(contact, vCard);
                setContactOrganization(contact, vCard);
                setContactNote(contact, vCard);
                // Each group helper accepts a null group and then adds nothing for that kind of
                // field.
                setContactPhoneNumbers(appData.getGroupByName(contact, AppConstant.CONTACT_GROUP_PHONE), vCard);
                setContactEmails(appData.getGroupByName(contact, AppConstant.CONTACT_GROUP_EMAIL), vCard);
                setContactAddresses(appData.getGroupByName(contact, AppConstant.CONTACT_GROUP_ADDRESS), vCard);
                setContactIMs(appData.getGroupByName(contact, AppConstant.CONTACT_GROUP_IM), vCard);
                setContactWebsites(appData.getGroupByName(contact, AppConstant.CONTACT_GROUP_WEBSITE), vCard);
                setContactEvents(appData.getGroupByName(contact, AppConstant.CONTACT_GROUP_EVENT), vCard);
                setContactRelations(appData.getGroupByName(contact, AppConstant.CONTACT_GROUP_RELATION), vCard);
                setContactSIPAddresses(appData.getGroupByName(contact, AppConstant.CONTACT_GROUP_SIP), vCard);
                // Each card is written as soon as it is built, so the list is never held in memory
                // as vCards.
                vCardWriter.write(vCard);
                // The count rises only after a successful write, so the bar never counts a contact
                // whose write failed.
                readContactIndex++;
                setProgressBar(contact.getDisplayName(), totalContacts, readContactIndex);
            }

            if (vCardWriter != null) {
                vCardWriter.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppDebugLog.println("Exception In generateVCard : " + e.getLocalizedMessage());
            new File(contactBackUp.getFilePath()).delete();
        }
    }

    /**
     * Prefers the full-size image and falls back to the thumbnail. Either one is re-encoded as
     * JPEG at quality 100 and embedded as binary data. Exceptions are logged here, so a bad photo
     * loses only the photo and the contact is still written.
     */
    public void setContactPhoto(Contact contact, VCard vCard) {
        try {
            Bitmap contactPicBitMap = contact.getContactFullImage();
            if (contactPicBitMap == null) {
                contactPicBitMap = contact.getContactImage();
            }
            if (contactPicBitMap != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                contactPicBitMap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                byte[] rowData = stream.toByteArray();
                if (rowData != null) {
                    Photo photo = new Photo(rowData, ImageType.JPEG);
                    vCard.addPhoto(photo);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppDebugLog.println("Exception in setContactPhoto : " + e.getLocalizedMessage());
        }
    }

    public void setContactNote(Contact contact, VCard vCard) {
        // getNote() must not be null. A NullPointerException here ends the whole export loop and
        // fails it. An empty note is omitted.
        if (contact.getNote().length() > 0) {
            vCard.addNote(contact.getNote());
        }
    }

    /**
     * As with the note, the nickname must not be null, and an empty nickname adds no NICKNAME
     * property.
     */
    public void setContactNickName(Contact contact, VCard vCard) {
        if (contact.getNickName().length() > 0) {
            // set Contact Nick Name To Contact
            Nickname nickname = new Nickname();
            nickname.getValues().add(contact.getNickName());
            vCard.setNickname(nickname);
        }
    }

    private void setContactOrganization(Contact contact, VCard vCard) {
        // The organization is the first ORG value and the title the second. The title is written
        // only next to a non-empty organization.
        if (contact.getOrganization().length() > 0) {// set Contact Organization And Title To Contact
            Organization organization = new Organization();
            organization.getValues().add(contact.getOrganization());
            organization.getValues().add(contact.getTitle());
            vCard.setOrganization(organization);
        }
    }

    /**
     * FN gets the display name, and N gets only the given and family parts. This helper has no
     * emptiness check, so every contact gets both properties.
     */
    public void setContactName(Contact contact, VCard vCard) {
        vCard.setFormattedName(contact.getDisplayName());
        StructuredName structuredName = new StructuredName();
        structuredName.setGiven(contact.getFirstName());
        structuredName.setFamily(contact.getLastName());
        vCard.setStructuredName(structuredName);
    }

    /**
     * Each SIP field becomes an AndroidCustomField made from the SIP type constant, the numeric
     * field type as a string, the label and the value. The AndroidCustomFieldScribe registered in
     * doInBackground writes it.
     */
    public void setContactSIPAddresses(Group SIPAddress, VCard vCard) {
        if (SIPAddress != null) {
            ArrayList<Field> fields = SIPAddress.getFields();
            for (Field field : fields) {
                int fieldType = field.getFieldType();
                String label = field.getFieldLabel();
                String value = field.getFieldValue();
                AndroidCustomField customProperty = AndroidCustomField.dir(AppConstant.VCF_SIP_ADDRESS_TYPE, Integer.toString(fieldType), label, value);
                vCard.addProperty(customProperty);
            }
        }
    }

    /**
     * Writes RELATED properties, a vCard 4.0 type that reaches this 3.0 file only because version
     * strictness is off. Like the other group helpers, it keeps the numeric Android field type and
     * the label as parameters named by AppConstant.FIELD_TYPE and AppConstant.PARAM_TYPE.
     */
    public void setContactRelations(Group relations, VCard vCard) {
        if (relations != null) {
            ArrayList<Field> fields = relations.getFields();
            for (Field field : fields) {
                int fieldType = field.getFieldType();
                String label = field.getFieldLabel();
                String value = field.getFieldValue();
                Related related = new Related();
                related.setText(value);
                related.addParameter(AppConstant.FIELD_TYPE, Integer.toString(fieldType));
                related.addParameter(AppConstant.PARAM_TYPE, label);
                vCard.addRelated(related);
            }
        }
    }

    /**
     * The event date stays the field's raw text and is not parsed into a date. The
     * DateTimePropertyScribe registered in doInBackground writes the property.
     */
    public void setContactEvents(Group events, VCard vCard) {
        if (events != null) {
            ArrayList<Field> fields = events.getFields();
            for (Field field : fields) {
                int fieldType = field.getFieldType();
                String label = field.getFieldLabel();
                String value = field.getFieldValue();
                DateOrTimeProperty dateOrTimeProperty = new DateOrTimeProperty(value);
                dateOrTimeProperty.addParameter(AppConstant.FIELD_TYPE, Integer.toString(fieldType));
                dateOrTimeProperty.addParameter(AppConstant.PARAM_TYPE, label);
                vCard.addProperty(dateOrTimeProperty);
            }
        }
    }

    private void setContactIMs(Group ims, VCard vCard) {
        if (ims != null) {
            ArrayList<Field> fields = ims.getFields();
            for (Field field : fields) {
                int fieldType = field.getFieldType();
                String label = field.getFieldLabel();
                // Impp holds a URI, which cannot contain spaces, so each space becomes '~' as in
                // the phone-book export.
                String value = field.getFieldValue().replace(AppConstant.SPACE_CHARACTER, AppConstant.IM_CHARACTER);
                // The constructor parses the value as a URI, so a value that is still not a valid
                // URI throws here and ends the whole export.
                Impp impp = new Impp(value);
                impp.addParameter(AppConstant.FIELD_TYPE, Integer.toString(fieldType));
                impp.addParameter(AppConstant.PARAM_TYPE, label);
                vCard.addImpp(impp);
            }
        }
    }

    /**
     * Each website field becomes a URL property that carries the same type and label parameters as
     * the other groups.
     */
    private void setContactWebsites(Group uRLs, VCard vCard) {
        if (uRLs != null) {
            ArrayList<Field> fields = uRLs.getFields();
            for (Field field : fields) {
                int fieldType = field.getFieldType();
                String label = field.getFieldLabel();
                String value = field.getFieldValue();
                Url url = new Url(value);
                url.addParameter(AppConstant.FIELD_TYPE, Integer.toString(fieldType));
                url.addParameter(AppConstant.PARAM_TYPE, label);
                vCard.addUrl(url);
            }
        }
    }

    /**
     * Each phone field becomes a TEL property that holds the number text as stored, plus the type
     * and label parameters.
     */
    private void setContactPhoneNumbers(Group phoneNumbers, VCard vCard) {
        if (phoneNumbers != null) {
            ArrayList<Field> fields = phoneNumbers.getFields();
            for (Field field : fields) {
                int fieldType = field.getFieldType();
                String label = field.getFieldLabel();
                String value = field.getFieldValue();
                Telephone telephone = new Telephone(value);
                telephone.addParameter(AppConstant.FIELD_TYPE, Integer.toString(fieldType));
                telephone.addParameter(AppConstant.PARAM_TYPE, label);
                vCard.addTelephoneNumber(telephone);
            }
        }
    }

    private void setContactEmails(Group emailIds, VCard vCard) {
        if (emailIds != null) {
            ArrayList<Field> fields = emailIds.getFields();
            for (Field field : fields) {
                int fieldType = field.getFieldType();
                String label = field.getFieldLabel();
                String value = field.getFieldValue();
                Email email = new Email(value);
                email.addParameter(AppConstant.FIELD_TYPE, Integer.toString(fieldType));
                email.addParameter(AppConstant.PARAM_TYPE, label);
                vCard.addEmail(email);
            }
        }
    }

    /**
     * The whole stored address string goes into the street component, and the other ADR components
     * stay empty.
     */
    private void setContactAddresses(Group addresses, VCard vCard) {
        if (addresses != null) {
            ArrayList<Field> fields = addresses.getFields();
            for (Field field : fields) {
                int fieldType = field.getFieldType();
                String label = field.getFieldLabel();
                String value = field.getFieldValue();
                Address address = new Address();
                address.addParameter(AppConstant.FIELD_TYPE, Integer.toString(fieldType));
                address.addParameter(AppConstant.PARAM_TYPE, label);
                address.setStreetAddress(value);
                vCard.addAddress(address);
            }
        }
    }

    /**
     * Lets a client in the same process that binds to the service call its methods directly.
     */
    public class LocalBinder extends Binder {
        public ExportServerContactsService getService() {
            return ExportServerContactsService.this;
        }
    }

    /**
     * The background step writes the file. onPreExecute and onPostExecute run on the main thread
     * before and after it.
     */
    private class ExportServerContactsTask extends AsyncTask<Void, Void, Void> {

        Date startTime;

        ExportServerContactsTask() {
            startTime = new Date();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing the title and text and setting both max and progress to 0 removes any
            // progress bar until the first contact is written.
            setNotificationContent("", "");
            builder.setProgress(0, 0, false);
            notificationManager.notify(SERVICE_ID, getNotification(builder));
        }

        @Override
        protected Void doInBackground(Void... params) {
            VCardWriter vCardWriter = null;
            try {
                // Set before writing begins so that every progress update shows the exporting
                // message as its title.
                contentText = context.getString(R.string.msg_exporting_server_contacts);
                File file = (new File(contactBackUp.getFilePath()));
                // Opening the writer creates or truncates the file at the backup path. If this
                // throws, generateVCard is skipped, so the file stays empty or absent and the run
                // is reported as failed.
                vCardWriter = new VCardWriter(file, VCardVersion.V3_0);
                // With strictness off, properties that vCard 3.0 does not define, such as RELATED,
                // are written instead of skipped.
                vCardWriter.setVersionStrict(false);
                // Both scribes must be registered before the first write, because the SIP and
                // event helpers add property types that the library cannot write by itself.
                vCardWriter.registerScribe(new AndroidCustomFieldScribe());
                vCardWriter.registerScribe(new DateTimePropertyScribe());
                generateVCard(vCardWriter);
            } catch (Exception e) {
                e.printStackTrace();
                AppDebugLog.println("Exception In doInBackground of ExportServerContactsTask : " + e.getLocalizedMessage());
            } finally {
                try {
                    if (vCardWriter != null) {
                        // Closing flushes the output, so onPostExecute sees the final file length.
                        vCardWriter.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    AppDebugLog.println("Exception in finally of ExportServerContactsTask :" + e.getLocalizedMessage());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void flag) {
            File file = (new File(contactBackUp.getFilePath()));
            // Success is judged only by a non-empty file. A run that stopped part way has had its
            // file deleted, so it counts as failed.
            if (contactBackUp != null && file.length() > 0) {
                appData.insertContactBackUp(contactBackUp);
            }
            Date endTime = new Date();
            String alertMsg = context.getString(R.string.alert_body_export_finish);
            // File.length() is 0 both for an empty file and for a file that does not exist.
            if (file.length() <= 0) {
                alertMsg = context.getString(R.string.alert_body_export_failed);
            }
            showCompleteNotification(alertMsg);
            // A bound activity, if there is one, learns the outcome through the callback held by
            // ApplicationData. Otherwise only the notification reports it.
            if (appData.getServiceCallBacks() != null) {
                if (file.length() > 0) {
                    appData.getServiceCallBacks().serviceTaskFinished(true);
                } else {
                    appData.getServiceCallBacks().serviceTaskFinished(false);
                }
            }
            // The export is done, so the service ends instead of staying alive and sticky.
            stopSelf();
        }
    }
}
