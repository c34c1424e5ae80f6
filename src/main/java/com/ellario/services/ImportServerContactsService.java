/*
 * Imports the contact list held in the shared application data into the device phone book as a
 * started foreground service, optionally deleting every phone-book contact first. onStartCommand
 * reads the delete flag, posts an ongoing notification and starts either the delete task, whose
 * onPostExecute then starts the save task, or the save task directly. Both AsyncTasks share the
 * single builder field and notify under SERVICE_ID, so each progress update replaces the last one.
 * When saving ends, the shared data is flagged and a completion notification replaces the progress
 * one. The service then leaves the foreground but keeps that notification, and any registered
 * callback is told the task finished.
 */
package com.ellario.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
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

import com.ellario.custom.AddPhoneBookContact;
import com.ellario.custom.AppDebugLog;
import com.ellario.custom.NotificationClearReceiver;
import com.ellario.data.AppConstant;
import com.ellario.data.ApplicationData;
import com.ellario.data.Contact;
import com.ellario.ui.MainActivity;
import com.nortevia.contactmanager.lite.ContactManager;
import com.nortevia.contactmanager.lite.R;

import java.util.ArrayList;
import java.util.Locale;

public class ImportServerContactsService extends IntentService {

    /**
     * Intent extra key; when true the phone book is emptied before the import runs.
     */
    public static final String IS_DELETE_FIRST = "isDeleteFirst";
    /**
     * Used both as the notification id and the foreground id, so every progress and completion
     * update targets the same notification.
     */
    public int SERVICE_ID;
    /**
     * Registered only when the completion notification builds its delete intent.
     */
    NotificationClearReceiver receiver = new NotificationClearReceiver();
    private boolean isReceiverRegistered;
    /**
     * Replaced by showNotification and showCompleteNotification; the tasks mutate whichever
     * builder is current, so one must exist before a task starts.
     */
    private Notification.Builder builder;
    private NotificationManager notificationManager;
    private Notification notification;
    private Context context;
    private ApplicationData appData;
    private ArrayList<Contact> selectedContacts;

    public ImportServerContactsService() {
        super("ImportServerContactsService");
    }

    @Override
    public void onCreate() {
        initialize();
    }

    private void initialize() {
        // The cast keeps only the low 32 bits of the millisecond clock, so the id may be negative;
        // it only has to differ between service instances.
        SERVICE_ID = (int) System.currentTimeMillis();
        appData = ApplicationData.getSharedInstance();
        context = ContactManager.getAppContext();
        // The list reference is taken once at creation and later read by every SaveContactsTask.
        selectedContacts = appData.getTmpList();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it recreates a sticky service, and in that case no
        // notification is posted and no task starts.
        if (intent != null) {
            boolean isDeleteFirst = intent.getBooleanExtra(IS_DELETE_FIRST, false);
            // Must run before either task is started, because their onPreExecute calls
            // setNotificationContent on the builder created here.
            showNotification("");

            if (isDeleteFirst) {
                deletePhoneBookContacts();
            } else {
                saveContacts();
            }
        }
        // The work runs on AsyncTask threads started here, not in onHandleIntent, so this override
        // does the dispatch itself.
        return START_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

    }


    // ----------------------------------------------------------------------
    // NOTIFICATION RELATED METHODS
    // ----------------------------------------------------------------------

    private Notification getNotification(Notification.Builder builder) {
        Notification notification;
        // Builder.build() exists only from Jelly Bean; older platforms use getNotification().
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            notification = builder.getNotification();
        } else {
            notification = builder.build();
        }

        return notification;
    }

    private void setNotificationContent(String content) {

        // On Android 7.0 and later the message becomes the title alone; earlier versions show the
        // app name as title and the message as the text line.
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

    /**
     * Registers the receiver and sets the flag that onDestroy checks, so unregistering happens
     * only after this ran.
     */
    private PendingIntent getDeleteIntent() {

        // The action is the decimal text of the notification-type constant.
        String action = Integer.toString(AppConstant.NOTIFICATION_IMPORT_SERVER_CONTACTS);
        registerReceiver(receiver, new IntentFilter());
        isReceiverRegistered = true;

        Intent intent = new Intent(this, receiver.getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(this, 0, intent, 0);
    }

    private PendingIntent getPendingIntent(boolean isFinish) {
        // A time-based request code makes a distinct PendingIntent per call; FLAG_UPDATE_CURRENT
        // refreshes the extras if a matching one already exists.
        int requestID = (int) System.currentTimeMillis();
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Lets MainActivity tell a tap during the import (false) from a tap on the completion
        // notice (true).
        resultIntent.putExtra(AppConstant.KEY_IS_SERVICE_TASK_FINISH, isFinish);
        resultIntent.putExtra(AppConstant.KEY_NOTIFICATION_TYPE, AppConstant.NOTIFICATION_IMPORT_SERVER_CONTACTS);

        return PendingIntent.getActivity(context, requestID, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

    protected void showNotification(String content) {

        // A fresh builder each time, so no progress state carries over from a previous
        // notification.
        builder = new Notification.Builder(this);

        setNotificationContent(content);

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        builder.setLargeIcon(icon);

        builder.setSmallIcon(R.drawable.ic_launcher_white);

        // Ongoing and not auto-cancelled, so the user cannot swipe it away while the import runs.
        builder.setOngoing(true);

        builder.setAutoCancel(false);

        builder.setContentIntent(getPendingIntent(false));

        // Check if the Android version is equal to / greater than Lollipop
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(ContextCompat.getColor(context, R.color.notification_small_icon_bgr_color));
        }

        notification = getNotification(builder);
        notificationManager.notify(SERVICE_ID, notification);

        // Stop the service from being killed
        startForeground(SERVICE_ID, notification);
    }

    /**
     * Builds a dismissible completion notification under the same id, replacing the progress one.
     */
    protected void showCompleteNotification() {
        builder = null;
        notification = null;
        builder = new Notification.Builder(this);

        setNotificationContent(context.getString(R.string.msg_import_contacts_finish));

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        builder.setLargeIcon(icon);

        builder.setSmallIcon(R.drawable.icon_service_done);

        // No longer ongoing, so the user can dismiss it, which fires the delete intent set below.
        builder.setOngoing(false);

        builder.setContentIntent(getPendingIntent(true));

        builder.setDeleteIntent(getDeleteIntent());

        // Check if the Android version is equal to / greater than Lollipop
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(ContextCompat.getColor(context, R.color.notification_small_icon_bgr_color));
        }

        notification = getNotification(builder);

        // update notification default
        notification.defaults = Notification.DEFAULT_ALL;

        // Posted after defaults are set, so only the completion notice plays the default sound,
        // vibration and lights.
        notificationManager.notify(SERVICE_ID, notification);
        // Passing false leaves the completion notification visible after the service leaves the
        // foreground.
        stopForeground(false);
    }


    // ----------------------------------------------------------------------
    // ASYNC TASKS -- FOR EXECUTING ASYNC OPERATIONS
    // ----------------------------------------------------------------------

    private void deletePhoneBookContacts() {
        DeletePhoneBookContactsTask deletePhoneBookContactsTask = new DeletePhoneBookContactsTask();

        // From Honeycomb on, execute() runs tasks serially, so the thread pool keeps this task
        // from waiting behind unrelated AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            deletePhoneBookContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            deletePhoneBookContactsTask.execute();
        }
    }

    private void saveContacts() {
        SaveContactsTask saveContactsTask = new SaveContactsTask();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            saveContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            saveContactsTask.execute();
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // DeletePhoneBookContacts
    ///////////////////////////////////////////////////////////////////////////
    private class DeletePhoneBookContactsTask extends AsyncTask<Void, Void, Void> {
        private ContentResolver cr;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Fetched on the main thread before doInBackground uses it.
            cr = context.getContentResolver();

            setNotificationContent("");
            // A max of 0 with indeterminate false removes any progress bar.
            builder.setProgress(0, 0, false);
            notificationManager.notify(SERVICE_ID, getNotification(builder));
        }

        @Override
        protected Void doInBackground(Void... params) {
            Cursor cur = null;

            try {
                // Queries every contact with all columns; the cursor is closed in the finally
                // block.
                cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                        null, null, null, null);

                // Get Contacts Count
                int totalContacts = 0;
                if (cur != null) {
                    totalContacts = cur.getCount();
                }

                int index = 0;
                int deletedContacts = 0;

                // A null cursor leaves totalContacts at 0, so moveToNext is only reached on a
                // non-null cursor.
                if (totalContacts > 0) {
                    while (cur.moveToNext()) {
                        // advance the progress position
                        index = index + 1;

                        // Update the notification for new building progress
                        String content = String.format(Locale.getDefault(), context.getString(R.string.msg_delete_all_contacts), index + "/" + totalContacts);
                        // index is 1-based here: on the 3rd of 40 rows the resource receives
                        // "3/40".
                        setNotificationContent(content);

                        builder.setProgress(totalContacts, index, false);
                        notificationManager.notify(SERVICE_ID, getNotification(builder));


                        // Looked up per row; a missing column gives -1 and that row is skipped.
                        int lookUpIndex = cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);

                        if (lookUpIndex != -1) {
                            String lookupKey = cur.getString(lookUpIndex);
                            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
                            // With CALLER_IS_SYNCADAPTER set, the provider removes the rows
                            // outright instead of marking them for a sync adapter to delete.
                            uri = uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,
                                    "true").build();
                            int rowAffected = cr.delete(uri, null, null);
                            if (rowAffected > 0) {
                                // increment deleted contacts
                                deletedContacts += rowAffected;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception ends the loop with the remaining contacts untouched, yet
                // doInBackground still returns, so onPostExecute runs and the import still
                // follows.
                e.printStackTrace();
                AppDebugLog.println("Exception in DeletePhoneBookContactsTask  : " + e.getLocalizedMessage());
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Clears the bar before saveContacts starts the import on a new task.
            builder.setProgress(0, 0, false);
            notificationManager.notify(SERVICE_ID, getNotification(builder));
            saveContacts();
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // SaveContactsTask
    ///////////////////////////////////////////////////////////////////////////
    private class SaveContactsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Captured when the task is constructed, so the total reflects the list size at that
         * moment.
         */
        int totalContacts = selectedContacts.size();
        int savedContacts = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            setNotificationContent("");
            // The bar's maximum is the contact count, starting at 0.
            builder.setProgress(totalContacts, 0, false);
            notificationManager.notify(SERVICE_ID, getNotification(builder));
        }

        @Override
        protected Void doInBackground(Void... params) {
            for (Contact contact : selectedContacts) {

                // position of the current contact in the list
                int index = selectedContacts.indexOf(contact);

                // Update the notification for new building progress
                String content = String.format(Locale.getDefault(),
                        context.getString(R.string.msg_importing_contacts), index + "/" + totalContacts, contact.getDisplayName());
                // indexOf gives the zero-based position of the first element equal to contact, so
                // with 5 contacts the first shows "0/5" and the last "4/5".
                setNotificationContent(content);

                builder.setProgress(totalContacts, index, false);
                notificationManager.notify(SERVICE_ID, getNotification(builder));

                AddPhoneBookContact phoneBook = new AddPhoneBookContact(ImportServerContactsService.this, contact);
                // A result above 0 counts the contact as saved.
                int result = phoneBook.addContact();
                if (result > 0) {
                    savedContacts++;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Set on the shared data after every import, whether or not a delete pass ran.
            appData.isAnyContactDeleted = true;

            String msgFinish = context.getString(R.string.msg_import_contacts_finish);
            // Updated and then immediately replaced by showCompleteNotification under the same id.
            setNotificationContent(msgFinish);
            builder.setProgress(0, 0, false);
            notificationManager.notify(SERVICE_ID, getNotification(builder));

            showCompleteNotification();

            // Checked for null because no callback may be registered when the import ends.
            if (appData.getServiceCallBacks() != null) {
                appData.getServiceCallBacks().serviceTaskFinished(true);
            }
        }
    }

}
