/*
 * Robolectric tests of backups and restores. setUp adds one contact with every field kind to the
 * fresh phone book, giving 14 contacts, and starts a local server for the main screen's request. A
 * backup is made by clicking the Backup tab while the export service controller is held and run
 * through TestSupport. The results are read back from the backup folder, from the app's SQLite
 * table (backUpRecords, rows as type|count|path), from the contacts provider (phoneBook) and from
 * notifications. The launch prompt has to be answered first (startMain) before later alerts can be
 * read; the tests also cover My backups, the VCF preview and restore, vCards opened from other
 * apps, notification intents, recreation while an export runs, failing exports, and services
 * destroyed early.
 */
package com.ellario.ui.backup;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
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
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ellario.TestSupport;
import com.ellario.data.ApplicationData;
import com.ellario.data.Contact;
import com.ellario.data.ContactBackUp;
import com.ellario.data.Field;
import com.ellario.data.Group;
import com.ellario.services.ExportPhoneBookContactsService;
import com.ellario.services.ExportServerContactsService;
import com.ellario.services.ImportContactsService;
import com.ellario.services.ImportServerContactsService;
import com.ellario.ui.MainActivity;
import com.nortevia.contactmanager.lite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackUpTest {

    /**
     * The application context that the helpers use for strings, system services and the database
     * path.
     */
    private Application app;
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshPhone();
        app = RuntimeEnvironment.getApplication();
        // Added before any activity starts, so every count of 14 below is the 13 contacts the
        // tests expect plus this one.
        addFullContact();
        // The main screen asks the app's server for a promotion: it goes to the stand-in.
        server = TestSupport.startServer(Paths.get("stubs/server/data"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fullBackUpWritesEveryContactWithAllFields() throws Exception {
        // false declines the launch prompt, so the backup here is started from the tab.
        MainActivity main = startMain(false);
        BackUpFragment tab = backUpTab(main);
        // Taken before the click that starts the backup, and handed to runExport afterwards.
        ServiceController<ExportPhoneBookContactsService> service = TestSupport.exportServiceForBinding();

        tab.getView().findViewById(R.id.iconBackUp).performClick();
        // While it runs: no swiping, Back does nothing.
        assertFalse(main.getViewPager().isSwipeEnabled());
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // Back leaves the pager on tab 2, Backup.
        assertEquals(2, main.getViewPager().getCurrentItem());

        TestSupport.runExport(service);
        assertEquals(app.getString(R.string.alert_body_export_finish), TestSupport.latestAlertMessage());
        assertTrue(main.getViewPager().isSwipeEnabled());
        ProgressBar progress = tab.getView().findViewById(R.id.progressBar);
        // Max and progress are both 14, one step per contact.
        assertEquals(14, progress.getMax());
        assertEquals(14, progress.getProgress());
        // Only one notification may exist; it carries the finish text.
        Notification done = onlyNotification();
        assertEquals(app.getString(R.string.alert_body_export_finish), done.extras.getString(Notification.EXTRA_TEXT));

        File[] files = backUpDir().listFiles();
        assertEquals(1, files.length);
        // The file name is the type prefix, an underscore, 14 digits, then .vcf.
        assertTrue(files[0].getName(), files[0].getName().matches("Full backup_\\d{14}\\.vcf"));
        // Removing each CRLF followed by a space joins folded vCard lines, so long values can be
        // matched whole.
        String vcf = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8).replace("\r\n ", "");
        // Limit -1 keeps empty trailing pieces, and pieces minus one is the number of BEGIN:VCARD
        // markers: 14.
        assertEquals(14, vcf.split("BEGIN:VCARD", -1).length - 1);
        // Cuts the full contact's card out, from its FN line to its END:VCARD, so the lines below
        // are searched in that card only.
        String zoe = vcf.substring(vcf.indexOf("FN:Zoe Quinn"));
        zoe = zoe.substring(0, zoe.indexOf("END:VCARD"));
        // FIELDTYPE carries the Android type code: mobile 2, custom 0 with the label in TYPE, work
        // email 2, website homepage 1, birthday 3, spouse 14. For IMPP it is the protocol, Skype
        // 3, not the home type. The postal comma is escaped, and SIP goes out as an
        // X-ANDROID-CUSTOM line.
        for (String line : new String[]{"N:Quinn;Zoe;", "NICKNAME:Zed", "ORG:Quinn Labs;Chief Tester", "NOTE:Met at the fair",
                "TEL;FIELDTYPE=2;TYPE=Mobile:+1 555 0142", "TEL;FIELDTYPE=0;TYPE=Boat:555 0177", "EMAIL;FIELDTYPE=2;TYPE=Work:zoe@quinnlabs.example",
                "3 Oak Lane\\, Springfield", "IMPP;FIELDTYPE=3;TYPE=Skype:zoe.quinn", "URL;FIELDTYPE=1;TYPE=Homepage:http://zoe.example",
                ";FIELDTYPE=3;TYPE=Birthday:1990-05-12", ";TYPE=Name day:--06-20", "RELATED;FIELDTYPE=14;TYPE=Spouse;VALUE=text:Sam Quinn",
                "RELATED;FIELDTYPE=0;TYPE=Mentor;VALUE=text:Ada", "X-ANDROID-CUSTOM:vnd.android.cursor.dir/Contact_SIPAddress;2;Work;zoe@sip.example"}) {
            assertTrue(line + " in\n" + zoe, zoe.contains(line));
        }
        // The search covers only the text before that card's FN line, so PHOTO must be written
        // ahead of FN.
        assertTrue(vcf.substring(0, vcf.indexOf("FN:Zoe Quinn")).contains("PHOTO;ENCODING=b;TYPE=jpeg:"));

        // Type 2 marks a full backup, here with 14 contacts.
        assertEquals(Collections.singletonList("2|14|" + files[0].getAbsolutePath()), backUpRecords());
    }

    @Test
    public void initialBackUpRunsFromTheLaunchPromptOnce() throws Exception {
        // Taken before launch, because accepting the prompt starts the export during startMain.
        ServiceController<ExportPhoneBookContactsService> service = TestSupport.exportServiceForBinding();
        MainActivity main = startMain(true);
        // Accepting clears the flag at once, before the export has run, and switches to tab 2.
        assertFalse(ApplicationData.getSharedInstance().isInitialBackUpReq());
        assertEquals(2, main.getViewPager().getCurrentItem());
        TestSupport.runExport(service);

        File[] files = backUpDir().listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().startsWith("Initial backup_"));
        // Type 1 marks an initial backup.
        assertEquals(Collections.singletonList("1|14|" + files[0].getAbsolutePath()), backUpRecords());
        // OK on the finish alert: the service is stopped and the Contacts tab comes back.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        // The OK click has asked to stop the export service.
        assertEquals(ExportPhoneBookContactsService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, main.getViewPager().getCurrentItem());

        // The flag is cleared: the next launch does not ask again.
        ShadowAlertDialog.reset();
        // Second launch with the flag cleared: either no alert at all, or one other than the
        // initial-backup prompt.
        Robolectric.buildActivity(MainActivity.class).setup();
        TestSupport.waitFor(() -> true);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown == null || !app.getString(R.string.alert_body_initial_backup).equals(TestSupport.latestAlertMessage()));
    }

    @Test
    public void emptyPhoneBookGetsNoPromptAndNoBackUp() throws Exception {
        // Deleting every raw contact empties the phone book, the setUp contact included.
        app.getContentResolver().delete(RawContacts.CONTENT_URI, null, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no contacts there is no prompt, and the flag stays set so that a later launch can
        // still ask.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ApplicationData.getSharedInstance().isInitialBackUpReq());

        ServiceController<ExportPhoneBookContactsService> service = TestSupport.exportServiceForBinding();
        backUpTab(main).getView().findViewById(R.id.iconBackUp).performClick();
        TestSupport.runExport(service);
        // Exporting an empty phone book fails, and no record is written.
        assertEquals(app.getString(R.string.alert_body_export_failed), TestSupport.latestAlertMessage());
        assertEquals(Collections.emptyList(), backUpRecords());

        // With contacts the prompt comes; declining clears the flag too.
        addNamedContact("Larry", "Late", "555 0300");
        startMain(false);
        // Declining the prompt also clears the flag.
        assertFalse(ApplicationData.getSharedInstance().isInitialBackUpReq());
    }

    @Test
    public void myBackUpsListsSharesAndDeletes() throws Exception {
        MainActivity main = startMain(false);
        // The full backup is made first, so the merge backup is newer and comes first in the list.
        File full = backUpThroughTab(main);
        File merge = mergeBackUp();

        BackUpListActivity list = openMyBackUps(main);
        ListView rows = list.findViewById(R.id.listView);
        assertEquals(2, rows.getAdapter().getCount());
        // Newest first: type, date, count and size.
        List<String> mergeRow = TestSupport.texts(row(rows, 0));
        List<String> fullRow = TestSupport.texts(row(rows, 1));
        assertEquals("Merge backup", mergeRow.get(0));
        // Two digits, dot, two digits, dot, a four-digit year, the time, then one more token
        // without spaces.
        assertTrue(mergeRow.get(1), mergeRow.get(1).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d \\S+"));
        // Size is bytes divided by 1000 with two decimals, so a 2340-byte file shows 2.34 KB.
        assertEquals(String.format("1 contacts, %.2f KB", merge.length() / 1000.0), mergeRow.get(2));
        assertEquals("Full backup", fullRow.get(0));
        assertEquals(String.format("14 contacts, %.2f KB", full.length() / 1000.0), fullRow.get(2));

        // Share sends the file with the share message.
        row(rows, 1).findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/x-vcard", share.getType());
        // The shared stream is the file URI of the backup itself.
        assertEquals(Uri.fromFile(full), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(String.valueOf(share.getCharSequenceExtra(Intent.EXTRA_TEXT)).startsWith("Contacts backup made with"));

        // Select the full backup, Delete, confirm: file, record and row go.
        row(rows, 1).findViewById(R.id.checkBox).performClick();
        shadowOf(list).clickMenuItem(R.id.action_delete);
        assertEquals(app.getString(R.string.alert_body_delete_backup_confirm), TestSupport.latestAlertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The deletion finishes later, so the test waits until one row is left.
        TestSupport.waitFor(() -> rows.getAdapter().getCount() == 1);
        assertFalse(full.exists());
        assertTrue(merge.exists());
        // Only the merge record remains: type 3, one contact.
        assertEquals(Collections.singletonList("3|1|" + merge.getAbsolutePath()), backUpRecords());
        assertEquals("Merge backup", TestSupport.texts(row(rows, 0)).get(0));
    }

    @Test
    public void previewShowsTheBackUpsContacts() throws Exception {
        MainActivity main = startMain(false);
        backUpThroughTab(main);
        VCFContactsActivity preview = openPreview(openMyBackUps(main), 0);
        ListView rows = preview.findViewById(R.id.listView);
        // One row for each of the 14 contacts in the full backup.
        assertEquals(14, rows.getAdapter().getCount());

        View zoe = rowNamed(rows, "Zoe Quinn");
        // A contact with a photo shows the image and no letter circle, and both of its numbers are
        // joined by a comma on one line.
        assertEquals(Arrays.asList("Zoe Quinn", "+1 555 0142,555 0177"), TestSupport.texts(zoe));
        assertEquals(View.VISIBLE, zoe.findViewById(R.id.contactImage).getVisibility());
        assertEquals(View.GONE, zoe.findViewById(R.id.contactImageCircle).getVisibility());
        View gina = rowNamed(rows, "Gina Hall");
        // A contact without a photo gets the initial-letter circle instead; this one has no number
        // line.
        assertEquals(Arrays.asList("G", "Gina Hall"), TestSupport.texts(gina));
        assertEquals(View.GONE, gina.findViewById(R.id.contactImage).getVisibility());
        assertEquals(View.VISIBLE, gina.findViewById(R.id.contactImageCircle).getVisibility());
        Button restore = preview.findViewById(R.id.btnRestore);
        // Nothing is selected at first, so the count is 0 and the button is disabled.
        assertEquals("Restore (0)", restore.getText().toString());
        assertFalse(restore.isEnabled());
    }

    @Test
    public void restoreAllAfterDeletingGivesBackTheSamePhoneBook() throws Exception {
        MainActivity main = startMain(false);
        backUpThroughTab(main);
        // The phone book as it was at backup time, kept for comparison after the restore.
        List<String> backedUp = phoneBook();
        assertEquals(14, backedUp.size());
        // A contact that is not in the backup; deleting first must remove it.
        addNamedContact("Larry", "Late", "555 0300");

        VCFContactsActivity preview = openPreview(openMyBackUps(main), 0);
        // The checkbox menu item selects all 14 contacts.
        shadowOf(preview).clickMenuItem(R.id.action_checkbox);
        Button restore = preview.findViewById(R.id.btnRestore);
        assertEquals("Restore (14)", restore.getText().toString());
        restore.performClick();
        View alert = preview.findViewById(R.id.bgrAlerts);
        assertEquals(View.VISIBLE, alert.getVisibility());
        View deleteFirst = preview.findViewById(R.id.deletePhoneBookContactsContainer);
        assertEquals(View.VISIBLE, deleteFirst.getVisibility());
        // Ticks deleting the phone's contacts first. The view tagged "0" in the alert is then
        // clicked to start the import that runImport waits on.
        deleteFirst.performClick();
        alert.findViewWithTag("0").performClick();
        runImport();

        // Field for field the same book: names, typed rows with labels, IM protocol, and photo
        // size and colour; the extra contact is gone.
        assertEquals(backedUp, phoneBook());
        // The restore deleted contacts first, so isAnyContactDeleted must be set.
        assertTrue(ApplicationData.getSharedInstance().isAnyContactDeleted);
        assertTrue(notificationTitles().contains(app.getString(R.string.msg_import_contacts_finish)));
    }

    @Test
    public void mergeBackUpRestoresSelectedContactsWithoutDeleting() throws Exception {
        startMain(false);
        // The phone book already holds two contacts with the name of the merge contact, as the
        // count of three below shows.
        mergeBackUp();
        // A second main screen opens My backups. It is paused and stopped while the preview is on
        // top, so resuming it later shows whether its Contacts page refreshes.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        VCFContactsActivity preview = openPreview(openMyBackUps(main), 0);
        controller.pause().stop();
        ListView rows = preview.findViewById(R.id.listView);
        // Clicking the only row selects its contact.
        rows.performItemClick(row(rows, 0), 0, 0);
        Button restore = preview.findViewById(R.id.btnRestore);
        assertEquals("Restore (1)", restore.getText().toString());
        restore.performClick();
        // A merge backup does not offer deleting the phone's contacts first.
        assertEquals(View.GONE, preview.findViewById(R.id.deletePhoneBookContactsContainer).getVisibility());
        preview.findViewById(R.id.bgrAlerts).findViewWithTag("0").performClick();
        runImport();

        List<String> book = phoneBook();
        assertEquals(15, book.size());
        // The two contacts already present plus the restored one.
        assertEquals(3, book.stream().filter(c -> c.startsWith("Bob Stone")).count());
        // Back on the main screen the Contacts tab counts again.
        View contacts = main.getViewPager().getChildAt(0);
        // While stopped, the main screen has not yet counted the new contact.
        assertFalse(TestSupport.texts(contacts).contains("15"));
        controller.start().resume();
        // After start and resume, the Contacts page shows 15.
        TestSupport.waitFor(() -> TestSupport.texts(contacts).contains("15"));
    }

    @Test
    public void aVcfOpenedFromAnotherAppIsPreviewedAndRestored() throws Exception {
        // The file sits in the public Downloads folder, outside the app's backup folder.
        File dir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        File vcf = new File(dir, "friends.vcf");
        // Two vCard 3.0 cards with CRLF line ends; the second phone number has no TYPE.
        Files.write(vcf.toPath(), ("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Olga Berg\r\nN:Berg;Olga;;;\r\n"
                + "TEL;TYPE=CELL:+46 70 123 4567\r\nEMAIL;TYPE=INTERNET:olga@example.se\r\nEND:VCARD\r\n"
                + "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Piet Smit\r\nN:Smit;Piet;;;\r\nTEL:+31 20 555 0101\r\nEND:VCARD\r\n")
                .getBytes(StandardCharsets.UTF_8));
        // Static, so the test can set the file before Robolectric creates the provider instance
        // itself.
        OtherAppFiles.file = vcf;
        Robolectric.setupContentProvider(OtherAppFiles.class, OtherAppFiles.AUTHORITY);

        VCFContactsActivity preview = null;
        for (Uri uri : new Uri[]{Uri.fromFile(vcf), Uri.parse("content://" + OtherAppFiles.AUTHORITY + "/friends.vcf")}) {
            Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/x-vcard");
            // For both schemes, ACTION_VIEW of text/x-vcard must resolve to VCFContactsActivity.
            ResolveInfo handler = app.getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
            assertEquals(VCFContactsActivity.class.getName(), handler.activityInfo.name);
            preview = Robolectric.buildActivity(VCFContactsActivity.class, view).setup().get();
            ListView rows = preview.findViewById(R.id.listView);
            // The cards are parsed after the activity starts, so the test waits for both rows.
            TestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
            assertEquals(Arrays.asList("O", "Olga Berg", "+46 70 123 4567"), TestSupport.texts(row(rows, 0)));
            assertEquals(Arrays.asList("P", "Piet Smit", "+31 20 555 0101"), TestSupport.texts(row(rows, 1)));
        }

        shadowOf(preview).clickMenuItem(R.id.action_checkbox);
        preview.findViewById(R.id.btnRestore).performClick();
        preview.findViewById(R.id.bgrAlerts).findViewWithTag("0").performClick();
        runImport();
        List<String> book = phoneBook();
        // 14 plus the two restored cards.
        assertEquals(16, book.size());
        // The phone and email come back as data rows in phoneBook's kind|value form.
        assertTrue(book.toString(), book.stream().anyMatch(c -> c.startsWith("Olga Berg") && c.contains("phone_v2|+46 70 123 4567")
                && c.contains("email_v2|olga@example.se")));
    }

    @Test
    public void notificationsOpenTheMainScreenAndStopTheirFinishedService() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The launch prompt is declined directly, keeping the controller so newIntent can be used
        // later.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ServiceController<ExportPhoneBookContactsService> backUp = TestSupport.exportServiceForBinding();
        backUpTab(main).getView().findViewById(R.id.iconBackUp).performClick();
        // startExport leaves the export running, so the first notification read is the ongoing
        // one. The wait then lasts until the single notification is no longer ongoing.
        TestSupport.startExport(backUp);
        Notification running = onlyNotification();
        assertTrue((running.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        TestSupport.waitFor(() -> (onlyNotification().flags & Notification.FLAG_ONGOING_EVENT) == 0);
        Notification done = onlyNotification();

        // The backup's notifications bring the Backup tab; only the finished one stops the service.
        main.changeTab(0);
        // Tapping while the export runs brings tab 2 back but stops no service.
        tap(controller, running);
        assertEquals(2, main.getViewPager().getCurrentItem());
        assertEquals(Collections.emptyList(), stoppedServices());
        main.changeTab(0);
        // Tapping the finished notification also stops the service.
        tap(controller, done);
        assertEquals(2, main.getViewPager().getCurrentItem());
        assertStopped(ExportPhoneBookContactsService.class);
        // Swiping the finished notification sends its delete intent, which stops the service too.
        swipe(done);
        assertStopped(ExportPhoneBookContactsService.class);

        // Server export, VCF restore, server restore: each finished with nothing to do.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Type 4 marks a server backup. An empty temp list gives the server export nothing to
        // write.
        ContactBackUp serverBackUp = new ContactBackUp();
        serverBackUp.setType(4);
        serverBackUp.setFilePath(new File(backUpDir(), "Server backup_01012020000000.vcf").getPath());
        ApplicationData.getSharedInstance().setContactBackUp(serverBackUp);
        ApplicationData.getSharedInstance().getTmpList().clear();
        // An existing backup file supplies the path extra for each service.
        String anyVcf = backUpDir().listFiles()[0].getPath();
        for (Class<? extends Service> type : Arrays.asList(ExportServerContactsService.class, ImportContactsService.class,
                ImportServerContactsService.class)) {
            // cancelAll clears the previous service's notification, so the wait below counts only
            // the new one.
            manager.cancelAll();
            app.startService(new Intent(app, type).putExtra("path", anyVcf));
            TestSupport.runStartedServices();
            TestSupport.waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1
                    && (onlyNotification().flags & Notification.FLAG_ONGOING_EVENT) == 0);
            Notification finished = onlyNotification();
            tap(controller, finished);
            assertStopped(type);
            swipe(finished);
            assertStopped(type);
        }
    }

    @Test
    public void aBackUpTabMadeAgainWhileTheExportRunsFollowsIt() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ServiceController<ExportPhoneBookContactsService> service = TestSupport.exportServiceForBinding();
        backUpTab(controller.get()).getView().findViewById(R.id.iconBackUp).performClick();
        // Robolectric lists no running services by itself, so the export is reported as running
        // through the ActivityManager shadow, where the recreated screen can find it.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ExportPhoneBookContactsService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

        // The activity is made again while the export runs: the new tab follows it to its end.
        controller.recreate();
        BackUpFragment tab = backUpTab(controller.get());
        // The recreated pager starts with swiping off because the export is still running.
        assertFalse(controller.get().getViewPager().isSwipeEnabled());
        TestSupport.runExport(service);
        assertEquals(app.getString(R.string.alert_body_export_finish), TestSupport.latestAlertMessage());
        // The new tab shows the finished progress, 14 of 14.
        assertEquals(14, ((ProgressBar) tab.getView().findViewById(R.id.progressBar)).getProgress());
        assertTrue(controller.get().getViewPager().isSwipeEnabled());

        // Made again once more before the finish alert was closed: the new tab gets the result.
        ShadowAlertDialog.reset();
        controller.recreate();
        backUpTab(controller.get());
        // After the reset, this alert can only come from the recreated screen, which must show the
        // result it did not see finish.
        assertEquals(app.getString(R.string.alert_body_export_finish), TestSupport.latestAlertMessage());
        assertTrue(controller.get().getViewPager().isSwipeEnabled());
    }

    @Test
    public void anExportStoppedPartwayFailsAndLeavesNoBackUp() throws Exception {
        // A label with a double quote cannot be written as a vCard 3.0 parameter; Mia is mid-list.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null).build());
        ops.add(row(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.GIVEN_NAME, "Mia").build());
        // The custom label is wrapped in double quotes.
        ops.add(typed(Phone.CONTENT_ITEM_TYPE, "555 0400", Phone.TYPE_CUSTOM, "\"Boat\""));
        app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        MainActivity main = startMain(false);
        ServiceController<ExportPhoneBookContactsService> service = TestSupport.exportServiceForBinding();
        backUpTab(main).getView().findViewById(R.id.iconBackUp).performClick();
        TestSupport.runExport(service);
        assertEquals(app.getString(R.string.alert_body_export_failed), TestSupport.latestAlertMessage());
        // The partly written file is removed, and no record is saved.
        assertEquals(0, backUpDir().listFiles().length);
        assertEquals(Collections.emptyList(), backUpRecords());

        // A server version: an IM with a space is written, then a contact that fails stops the export.
        File file = new File(backUpDir(), "Server backup_01012020000000.vcf");
        // One IM contact exports, and the space in its value is written as a tilde.
        assertEquals(app.getString(R.string.alert_body_export_finish), exportServerContacts(file, serverContact("AIM", "ann lee")));
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains("TYPE=AIM:ann~lee"));
        file.delete();
        // The second contact, a phone with a quoted label, fails the export, and the file is
        // deleted.
        assertEquals(app.getString(R.string.alert_body_export_failed), exportServerContacts(file, serverContact("AIM", "ann lee"), serverContact("Phone", "555")));
        assertFalse(file.exists());
        // The one record is the type 4 record of the first, successful export with one contact;
        // the failed run added none.
        assertEquals(Collections.singletonList("4|1|" + file.getAbsolutePath()), backUpRecords());
    }

    @Test
    public void servicesStoppedBeforeFinishingEndQuietly() {
        for (Class<? extends Service> type : Arrays.asList(ExportPhoneBookContactsService.class, ExportServerContactsService.class,
                ImportContactsService.class, ImportServerContactsService.class)) {
            // Create then destroy with no start command: each service must end without throwing.
            Robolectric.buildService(type).create().destroy();
        }
    }

    // ------------------------------------------------------------------ helpers

    /** A server contact with one field: an IM, or a phone whose label has a double quote. */
    private static Contact serverContact(String group, String value) {
        // The value is also the display name. The AIM case becomes an IM group with the AIM label;
        // any other group gets the quoted "Boat" label.
        Contact contact = new Contact();
        contact.setDisplayName(value);
        Group fields = new Group();
        fields.setGroupName(group.equals("AIM") ? "IM" : group);
        Field field = new Field();
        field.setFieldLabel(group.equals("AIM") ? "AIM" : "\"Boat\"");
        field.setFieldValue(value);
        fields.getFields().add(field);
        contact.getGroupList().add(fields);
        return contact;
    }

    /** Runs the server export of these contacts into file, checks that it ends itself; returns its finish message. */
    private String exportServerContacts(File file, Contact... contacts) throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        // The service reads both the shared backup (type 4 at file) and the temp list from
        // ApplicationData, so both are set before the start.
        ContactBackUp backUp = new ContactBackUp();
        backUp.setType(4);
        backUp.setFilePath(file.getPath());
        ApplicationData.getSharedInstance().setContactBackUp(backUp);
        ApplicationData.getSharedInstance().getTmpList().clear();
        ApplicationData.getSharedInstance().getTmpList().addAll(Arrays.asList(contacts));
        app.startService(new Intent(app, ExportServerContactsService.class));
        // The first started service is the export just requested.
        Service service = TestSupport.runStartedServices().get(0);
        // The export has finished once its single notification is no longer ongoing.
        TestSupport.waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1
                && (onlyNotification().flags & Notification.FLAG_ONGOING_EVENT) == 0);
        // The service must stop itself after finishing.
        assertTrue(shadowOf(service).isStoppedBySelf());
        return onlyNotification().extras.getString(Notification.EXTRA_TEXT);
    }


    /** Another app's files, shared as content:// URIs with name and size only (no file path). */
    public static class OtherAppFiles extends ContentProvider {
        /**
         * The authority under which the test registers the provider with Robolectric.
         */
        static final String AUTHORITY = "org.example.files";
        static File file;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            List<String> columns = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            // Returns only the requested name and size columns, in the order asked; every other
            // column, a path included, is left out.
            for (String column : projection) {
                if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                    columns.add(column);
                    values.add(file.getName());
                } else if (OpenableColumns.SIZE.equals(column)) {
                    columns.add(column);
                    values.add(file.length());
                }
            }
            // Always one row, since the provider serves the single file whatever the URI.
            MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]));
            cursor.addRow(values);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the same file read-only, whatever URI or mode is asked for.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "text/x-vcard";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes change nothing: insert returns null, and delete and update return 0.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /** A full backup from the Backup tab, its finish alert closed; returns the file. */
    private File backUpThroughTab(MainActivity main) {
        ServiceController<ExportPhoneBookContactsService> service = TestSupport.exportServiceForBinding();
        backUpTab(main).getView().findViewById(R.id.iconBackUp).performClick();
        TestSupport.runExport(service);
        // OK closes the finish alert, so the next step starts with no alert from this backup.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        File[] files = backUpDir().listFiles();
        // The folder must hold only this backup.
        assertEquals(1, files.length);
        return files[0];
    }

    /** A merge backup of one contact, as the merge screens make it before merging. */
    private File mergeBackUp() {
        Contact bob = new Contact();
        bob.setFirstName("Bob");
        bob.setLastName("Stone");
        bob.setDisplayName("Bob Stone");
        // The call writes the merge backup for the given list, and the file is then found by its
        // name prefix.
        ApplicationData.getSharedInstance().getMergeContactBackUp(new ArrayList<>(Collections.singletonList(bob)));
        for (File file : backUpDir().listFiles()) {
            if (file.getName().startsWith("Merge backup_")) {
                return file;
            }
        }
        throw new AssertionError("no merge backup");
    }

    private BackUpListActivity openMyBackUps(MainActivity main) {
        backUpTab(main).getView().findViewById(R.id.myBackUps).performClick();
        // The list activity is built from the intent the button recorded.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(BackUpListActivity.class, intent).setup().get();
    }

    private VCFContactsActivity openPreview(BackUpListActivity list, int position) {
        ListView rows = list.findViewById(R.id.listView);
        // The row's preview button starts VCFContactsActivity, which is then built from the
        // recorded intent.
        row(rows, position).findViewById(R.id.btnPreview).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        VCFContactsActivity preview = Robolectric.buildActivity(VCFContactsActivity.class, intent).setup().get();
        ListView contacts = preview.findViewById(R.id.listView);
        // Waits until the backup's contacts are parsed and listed.
        TestSupport.waitFor(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() > 0);
        return preview;
    }

    private static View row(ListView list, int position) {
        // With no convert view the adapter builds a fresh row, so its texts show the current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static View rowNamed(ListView list, String name) {
        // Linear search on the name text; the test fails if the name is absent.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = row(list, i);
            if (((TextView) row.findViewById(R.id.txtName)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Tapping a notification: its intent reaches the main screen, which is on top (single top). */
    private void tap(ActivityController<MainActivity> main, Notification notification) {
        // The saved intent of the PendingIntent is what a tap would deliver.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // pause, newIntent and resume give the on-top activity the intent, the way a single-top
        // launch would.
        main.pause().newIntent(intent).resume();
        TestSupport.waitFor(() -> true);
    }

    /** Swiping a notification away sends its delete intent. */
    private void swipe(Notification notification) throws Exception {
        // Sent directly, as the system does when the notification is swiped away.
        notification.deleteIntent.send();
        TestSupport.waitFor(() -> true);
    }

    private List<String> stoppedServices() {
        List<String> stopped = new ArrayList<>();
        Intent intent;
        // Drains the stopped-service queue, so each call sees only the stops since the previous
        // call.
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            stopped.add(intent.getComponent().getClassName());
        }
        return stopped;
    }

    private void assertStopped(Class<? extends Service> type) {
        List<String> stopped = stoppedServices();
        // At least one stop must have happened, and every stop must be of the given type.
        assertFalse(stopped.isEmpty());
        for (String name : stopped) {
            assertEquals(type.getName(), name);
        }
    }

    private void runImport() throws Exception {
        TestSupport.runStartedServices();
        // Runs the started import service and waits for its finish alert.
        TestSupport.waitFor(() -> app.getString(R.string.msg_import_contacts_finish).equals(TestSupport.latestAlertMessage()));
    }

    private List<String> notificationTitles() {
        List<String> titles = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        }
        return titles;
    }

    /**
     * The phone book, one line per contact, sorted: display name and its data rows (value, type, and
     * the label where the type is custom; IM: protocol; photo: size and colour).
     */
    private List<String> phoneBook() {
        // Both maps are keyed by contact id. A row that describe turns into null is dropped, but
        // the contact's name is still kept.
        Map<Long, List<String>> rows = new TreeMap<>();
        Map<Long, String> names = new TreeMap<>();
        try (Cursor c = app.getContentResolver().query(Data.CONTENT_URI, new String[]{Data.CONTACT_ID, Data.DISPLAY_NAME,
                Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4, Data.DATA5, Data.DATA15}, null, null, null)) {
            while (c.moveToNext()) {
                names.put(c.getLong(0), c.getString(1));
                String row = describe(c);
                if (row != null) {
                    rows.computeIfAbsent(c.getLong(0), k -> new ArrayList<>()).add(row);
                }
            }
        }
        List<String> book = new ArrayList<>();
        for (Map.Entry<Long, String> contact : names.entrySet()) {
            // A contact with no describable rows still appears, with an empty list.
            List<String> data = rows.getOrDefault(contact.getKey(), new ArrayList<>());
            // Sorting the rows and then the lines lets two phone books compare equal whatever
            // their ids or insertion order.
            Collections.sort(data);
            book.add(contact.getValue() + " " + data);
        }
        Collections.sort(book);
        return book;
    }

    private static String describe(Cursor c) {
        String mime = c.getString(2);
        // kind is the MIME type after its last slash: vnd.android.cursor.item/phone_v2 gives
        // phone_v2.
        String kind = mime.substring(mime.lastIndexOf('/') + 1);
        String value = text(c, 3);
        if (Photo.CONTENT_ITEM_TYPE.equals(mime)) {
            byte[] bytes = c.getBlob(8);
            Bitmap photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // A photo is compared by size and centre pixel, each channel divided by 8 and rounded.
            // A channel of 63 gives 8, and so does anything from 60 to 67, so small re-encoding
            // shifts do not matter.
            int pixel = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
            return kind + "|" + photo.getWidth() + "x" + photo.getHeight() + "|" + Math.round(Color.red(pixel) / 8f) + ","
                    + Math.round(Color.green(pixel) / 8f) + "," + Math.round(Color.blue(pixel) / 8f);
        }
        if (StructuredName.CONTENT_ITEM_TYPE.equals(mime)) {
            String name = value + "|" + text(c, 4) + "|" + text(c, 5);
            // Display name, given name and family name from DATA1 to DATA3. An all-empty name row
            // gives "||" and is dropped, so it counts the same as having no name row.
            return name.equals("||") ? null : kind + "|" + name;
        }
        if (Organization.CONTENT_ITEM_TYPE.equals(mime)) {
            // Organization: company from DATA1 and title from DATA4, which is cursor column 6.
            return kind + "|" + value + "|" + text(c, 6);
        }
        if (Nickname.CONTENT_ITEM_TYPE.equals(mime) || Note.CONTENT_ITEM_TYPE.equals(mime)) {
            return kind + "|" + value;
        }
        if (Im.CONTENT_ITEM_TYPE.equals(mime)) {
            // IM: the value, then the protocol from DATA5 (column 7); the type is left out.
            return kind + "|" + value + "|protocol " + text(c, 7);
        }
        String type = text(c, 4);
        // Any other kind: value and type from DATA2. Type 0, custom, adds the label from DATA3,
        // giving for example phone_v2|value|0|Boat.
        return kind + "|" + value + "|" + type + (type.equals("0") ? "|" + text(c, 5) : "");
    }

    private static String text(Cursor c, int column) {
        // A null column becomes an empty string, so the concatenations above never show "null".
        return c.isNull(column) ? "" : c.getString(column);
    }

    private void addNamedContact(String given, String family, String phone) throws Exception {
        // A raw contact with a null account type and name; every following row links to it through
        // back reference 0.
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null).build());
        ops.add(row(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.GIVEN_NAME, given)
                .withValue(StructuredName.FAMILY_NAME, family).build());
        ops.add(typed(Phone.CONTENT_ITEM_TYPE, phone, Phone.TYPE_MOBILE, null));
        app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    private MainActivity startMain(boolean acceptInitialBackUp) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Requires the launch prompt, which comes only when the phone book is not empty; without
        // one, the dialog here is null.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(acceptInitialBackUp ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor(() -> true);
        return main;
    }

    private BackUpFragment backUpTab(MainActivity main) {
        // Index 2 is the Backup tab; its fragment is then found by type.
        main.changeTab(2);
        TestSupport.waitFor(() -> true);
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BackUpFragment) {
                return (BackUpFragment) fragment;
            }
        }
        throw new AssertionError("no Backup tab");
    }

    private static File backUpDir() {
        // Backups are written to eContacts/BackUp under external storage, and file counts are
        // taken here.
        return new File(android.os.Environment.getExternalStorageDirectory(), "eContacts/BackUp");
    }

    private Notification onlyNotification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    /** The backups recorded in the app's database, as "type|count|path". */
    private List<String> backUpRecords() {
        List<String> out = new ArrayList<>();
        // With no database file nothing has been recorded yet, so the list is empty.
        File file = app.getDatabasePath("eContacts.db");
        if (!file.exists()) {
            return out;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Ordered by id, which is the order the records were inserted.
        try (Cursor c = db.rawQuery("SELECT type, contactsCount, filePath FROM ContactBackUp ORDER BY id", null)) {
            while (c.moveToNext()) {
                out.add(c.getInt(0) + "|" + c.getInt(1) + "|" + c.getString(2));
            }
        } finally {
            db.close();
        }
        return out;
    }

    private void addFullContact() throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.ACCOUNT_TYPE, null)
                .withValue(RawContacts.ACCOUNT_NAME, null).build());
        ops.add(row(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.GIVEN_NAME, "Zoe")
                .withValue(StructuredName.FAMILY_NAME, "Quinn").build());
        ops.add(row(Nickname.CONTENT_ITEM_TYPE).withValue(Nickname.NAME, "Zed").build());
        ops.add(row(Organization.CONTENT_ITEM_TYPE).withValue(Organization.COMPANY, "Quinn Labs")
                .withValue(Organization.TITLE, "Chief Tester").build());
        ops.add(row(Note.CONTENT_ITEM_TYPE).withValue(Note.NOTE, "Met at the fair").build());
        // A one-colour 48×48 PNG, so phoneBook's size and centre-colour check has a known result.
        ops.add(row(Photo.CONTENT_ITEM_TYPE).withValue(Photo.PHOTO, solidPng(0x3FBF5F)).build());
        ops.add(typed(Phone.CONTENT_ITEM_TYPE, "+1 555 0142", Phone.TYPE_MOBILE, null));
        ops.add(typed(Phone.CONTENT_ITEM_TYPE, "555 0177", Phone.TYPE_CUSTOM, "Boat"));
        ops.add(typed(Email.CONTENT_ITEM_TYPE, "zoe@quinnlabs.example", Email.TYPE_WORK, null));
        ops.add(typed(StructuredPostal.CONTENT_ITEM_TYPE, "3 Oak Lane, Springfield", StructuredPostal.TYPE_HOME, null));
        // Home type with the Skype protocol; the exported line carries the protocol code 3.
        ops.add(row(Im.CONTENT_ITEM_TYPE).withValue(Im.DATA, "zoe.quinn").withValue(Im.TYPE, Im.TYPE_HOME)
                .withValue(Im.PROTOCOL, Im.PROTOCOL_SKYPE).build());
        ops.add(typed(Website.CONTENT_ITEM_TYPE, "http://zoe.example", Website.TYPE_HOMEPAGE, null));
        ops.add(typed(Event.CONTENT_ITEM_TYPE, "1990-05-12", Event.TYPE_BIRTHDAY, null));
        ops.add(typed(Event.CONTENT_ITEM_TYPE, "--06-20", Event.TYPE_CUSTOM, "Name day"));
        ops.add(typed(Relation.CONTENT_ITEM_TYPE, "Sam Quinn", Relation.TYPE_SPOUSE, null));
        ops.add(typed(Relation.CONTENT_ITEM_TYPE, "Ada", Relation.TYPE_CUSTOM, "Mentor"));
        ops.add(typed(SipAddress.CONTENT_ITEM_TYPE, "zoe@sip.example", SipAddress.TYPE_WORK, null));
        app.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
    }

    private static ContentProviderOperation.Builder row(String mimeType) {
        // Back reference 0 fills RAW_CONTACT_ID with the id from the batch's first operation, the
        // raw contact insert, so these rows must follow that insert in the same batch.
        return ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, mimeType);
    }

    private static ContentProviderOperation typed(String mimeType, String value, int type, String label) {
        // Value in DATA1, type in DATA2, label in DATA3; the label is null except for custom
        // types.
        return row(mimeType).withValue(Data.DATA1, value).withValue(Data.DATA2, type).withValue(Data.DATA3, label).build();
    }

    private static byte[] solidPng(int rgb) {
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        // ORing in 0xFF000000 makes the colour fully opaque, since the argument carries no alpha.
        bitmap.eraseColor(0xFF000000 | rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the stored photo keeps the exact colour that phoneBook checks.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
