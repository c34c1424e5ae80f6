/*
 * End-to-end tests of the My account screen, reached through the main activity's Settings tab,
 * against a server that TestSupport.startServer serves from stubs/server/data. setUp resets the
 * phone, starts the server, clears the initial-backup flag and only then builds MainActivity;
 * tearDown stops the server. The helpers all follow one pattern: fill in fields, click a visible
 * view found by its text, wait until the request's progress dialog is gone, then assert on the
 * latest alert or on the list. Restarts are simulated by dropping the shared ApplicationData and
 * opening the screen again.
 */
package com.ellario.ui.account;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ellario.TestSupport;
import com.ellario.data.ApplicationData;
import com.ellario.ui.MainActivity;
import com.ellario.ui.backup.BackUpFragment;
import com.ellario.ui.backup.BackUpListActivity;
import com.ellario.ui.settings.SettingsFragment;
import com.nortevia.contactmanager.lite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My account against the stand-in server: log-in, forgot password, download + export/restore, delete. */
@RunWith(RobolectricTestRunner.class)
public class VersionListActivityTest {

    /**
     * The login most tests use; the server holds three versions for it, as the list checks show.
     */
    private static final String ANNA = "+15550100101";
    private static final String ANNA_PWD = "anna2024";

    /**
     * A new server is started for every test and must be stopped in tearDown.
     */
    private StandInServer server;
    /**
     * Hosts the tabs; openMyAccount starts the account screen from it.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshPhone();
        // The expected rows, counts and login results all depend on the data in this folder.
        server = TestSupport.startServer(Paths.get("stubs/server/data"));
        // The initial-backup offer was answered before: the launch prompts stay out of the way.
        ApplicationData.getSharedInstance().setIsInitialBackUpReq(false);
        // Built only after the flag is cleared, so the flag is already false when the main screen
        // starts.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void logInShowsTheVersionsAndRememberMeKeepsTheLogin() {
        VersionListActivity screen = openMyAccount();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.logInView).getVisibility());

        // true also ticks remember-me before the log-in button is clicked.
        logIn(screen, ANNA, ANNA_PWD, true);

        assertEquals(View.GONE, screen.findViewById(R.id.bgrAlert).getVisibility());
        ListView list = screen.findViewById(R.id.listView);
        // After the log-in request the list holds that account's three versions, newest first.
        assertEquals(3, list.getAdapter().getCount());
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.txtDetails)).getText().toString());
            // The type icon is read back through the drawable's resource id.
            int icon = shadowOf(((android.widget.ImageView) row.findViewById(R.id.imgVersionType)).getDrawable())
                    .getCreatedFromResId();
            // Only the middle version carries the apple icon and the other two the android one, so
            // the icon follows each version's type.
            assertEquals(i == 1 ? R.drawable.icon_apple : R.drawable.icon_android, icon);
        }
        // Each details text is the time stamp, a line break, then the contact count.
        assertEquals("[2024-05-20 07:15\n5 contacts, 2024-03-05 18:22\n4 contacts, 2024-01-12 09:41\n3 contacts]",
                rows.toString());

        // Next visit, after the app was restarted: logged in at once, the list fetched again.
        screen.finish();
        // Clearing the shared instance makes the next screen read the stored settings afresh, as
        // after a restart. With remember-me set, the form must stay hidden and the list must be
        // fetched again.
        ApplicationData.setSharedInstance(null);
        VersionListActivity again = openMyAccount();
        ListView list2 = again.findViewById(R.id.listView);
        // The list is fetched again in the background, so the test waits for three rows instead of
        // asserting at once.
        TestSupport.waitFor(() -> list2.getAdapter() != null && list2.getAdapter().getCount() == 3);
        assertEquals(View.GONE, again.findViewById(R.id.logInView).getVisibility());
    }

    @Test
    public void logInChecksWrongLoginAndFailedRequestEachShowTheirMessage() {
        VersionListActivity screen = openMyAccount();
        EditText mob = screen.findViewById(R.id.txtLogInMobileNumber);
        EditText pwd = screen.findViewById(R.id.txtPassword);

        // A number in local format fails the mobile-number check. The error is set on the field
        // and no request is made.
        logIn(screen, "555-0100", ANNA_PWD, false);
        assertEquals(screen.getString(R.string.alert_body_invalid_mob_no), String.valueOf(mob.getError()));
        // An empty password fails its own check in the same way.
        logIn(screen, ANNA, "", false);
        assertEquals(screen.getString(R.string.alert_body_invalid_pwd), String.valueOf(pwd.getError()));
        // Neither check reached the server, so no alert has been shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A well-formed login that the server rejects gives the wrong-login alert, and the log-in
        // form stays up.
        logIn(screen, ANNA, "wrong", false);
        assertEquals(screen.getString(R.string.alert_body_wrong_login), latestAlertMessage());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.logInView).getVisibility());

        // Without remember-me the login is not kept past a restart.
        clickOk();
        // A second account, which has two versions; remember-me is left off.
        logIn(screen, "07700900123", "tom&jerry", false);
        assertEquals(2, ((ListView) screen.findViewById(R.id.listView)).getAdapter().getCount());
        screen.finish();
        ApplicationData.setSharedInstance(null);
        VersionListActivity again = openMyAccount();
        assertEquals(View.VISIBLE, again.findViewById(R.id.logInView).getVisibility());

        // A failed request shows the server error.
        server.stop();
        // With the server stopped, the request itself fails, which must give the server-error
        // alert rather than wrong-login.
        logIn(again, ANNA, ANNA_PWD, false);
        assertEquals(again.getString(R.string.alert_body_server_error), latestAlertMessage());
    }

    @Test
    public void forgotPasswordSucceedsOrShowsWrongLogin() {
        VersionListActivity screen = openMyAccount();
        // click finds the link by its visible label, so the label has to be on screen.
        click(screen, screen.getString(R.string.lbl_forgot_pwd));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.forgotPWDView).getVisibility());

        // A valid number with an email the server does not hold gets the wrong-login alert, and OK
        // leaves the screen open.
        forgot(screen, ANNA, "tom.fox@post.example");
        assertEquals(screen.getString(R.string.alert_body_wrong_login), latestAlertMessage());
        clickOk();
        assertFalse(screen.isFinishing());

        // With the matching email the request succeeds, and OK on the success alert finishes the
        // screen.
        forgot(screen, ANNA, "anna.berg@mail.example");
        assertEquals(screen.getString(R.string.alert_body_pwd_forgot_success), latestAlertMessage());
        clickOk();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void forgotPasswordTakesAnEmailWithAPlusOrADigitInItsDomain() {
        VersionListActivity screen = openMyAccount();
        click(screen, screen.getString(R.string.lbl_forgot_pwd));
        // The address has a plus in its local part and a digit in its domain. The field must
        // accept it (no error), and the request goes through to the server's wrong-login reply.
        forgot(screen, ANNA, "anna+backup@mail2.example");
        assertNull(((EditText) screen.findViewById(R.id.txtEmail)).getError());
        assertEquals(screen.getString(R.string.alert_body_wrong_login), latestAlertMessage());
    }

    @Test
    public void downloadedVersionExportsToAServerBackup() throws Exception {
        VersionListActivity screen = openMyAccount();
        logIn(screen, ANNA, ANNA_PWD, false);
        download(screen, 2); // 2024-01-12, 3 contacts

        // After a download the alert offers Export as its positive button and Restore as its
        // negative one.
        clickDialog(DialogInterface.BUTTON_POSITIVE); // Export
        // The export runs in a started service, which the test must run itself before it waits for
        // the finish alert.
        TestSupport.runStartedServices();
        TestSupport.waitFor(() -> screen.getString(R.string.alert_body_export_finish).equals(latestAlertMessage()));

        // This test creates no other backup, so the folder must hold exactly the exported file.
        File[] files = ApplicationData.getSharedInstance().getBackUpDirectory().listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().startsWith("Server backup_"));
        String vcf = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        // split yields one more piece than there are BEGIN:VCARD markers, hence the minus one.
        // Three markers give four pieces, so three cards.
        assertEquals(3, vcf.split("BEGIN:VCARD").length - 1);
        // A name, a phone number and a company name containing an ampersand must all survive into
        // the file.
        assertTrue(vcf, vcf.contains("Carter") && vcf.contains("+1 555 0100 302") && vcf.contains("Carter & Sons"));

        // My backups lists it as a server backup.
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        TestSupport.waitFor(() -> true);
        // Tab 2 is Backup. Its My backups button only records a started intent, so the list
        // activity is built from that intent.
        shown(BackUpFragment.class).getView().findViewById(R.id.myBackUps).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(BackUpListActivity.class.getName(), intent.getComponent().getClassName());
        BackUpListActivity backUps = Robolectric.buildActivity(BackUpListActivity.class, intent).setup().get();
        ListView list = backUps.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        List<String> row = TestSupport.texts(list.getAdapter().getView(0, null, list));
        assertTrue(row.toString(), row.contains(screen.getString(R.string.lbl_server_backup)));
        // The single row shows the server-backup label and a count text that begins with the three
        // contacts.
        assertTrue(row.toString(), row.stream().anyMatch(text -> text.startsWith("3 contacts, ")));
    }

    @Test
    public void downloadedVersionRestoresIntoThePhoneBook() throws Exception {
        VersionListActivity screen = openMyAccount();
        logIn(screen, ANNA, ANNA_PWD, false);
        download(screen, 1); // 2024-03-05, 4 contacts

        clickDialog(DialogInterface.BUTTON_NEGATIVE); // Restore
        // Restore shows an import panel on the same screen, and its Yes button starts the import.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.importView).getVisibility());
        click(screen, screen.getString(R.string.btn_yes));
        // Besides running the started import service, this reports it as running through
        // ActivityManager while the screen waits for the finish alert.
        runServicesAsTheSystem();
        TestSupport.waitFor(() -> screen.getString(R.string.msg_import_contacts_finish).equals(latestAlertMessage()));

        List<String> names = phoneBookNames();
        // The 13 contacts already on the phone plus the 4 from the version, so a restore adds
        // contacts and deletes none.
        assertEquals(13 + 4, names.size());
        assertTrue(names.toString(), names.contains("Emma Fischer") && names.contains("Ann Lee"));
    }

    @Test
    public void restoreCanDeleteThePhoneContactsFirst() throws Exception {
        VersionListActivity screen = openMyAccount();
        logIn(screen, "07700900123", "tom&jerry", false);
        // The first of this account's two versions.
        download(screen, 0); // 2024-04-18, 4 contacts
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        ((View) screen.findViewById(R.id.checkbox).getParent()).performClick();
        click(screen, screen.getString(R.string.btn_yes));
        runServicesAsTheSystem();
        TestSupport.waitFor(() -> screen.getString(R.string.msg_import_contacts_finish).equals(latestAlertMessage()));

        List<String> names = phoneBookNames();
        // Only the four restored contacts remain. phoneBookNames sorts them by display name, so
        // the comparison depends on nothing else.
        assertEquals("[Grace Hall, Henry Irwin, Isla Jones, Jack King]", names.toString());
    }

    @Test
    public void deletedVersionIsGoneFromTheListAndTheServer() {
        VersionListActivity screen = openMyAccount();
        logIn(screen, ANNA, ANNA_PWD, false);
        ListView list = screen.findViewById(R.id.listView);
        // The middle of the three versions is the one deleted.
        View row = list.getAdapter().getView(1, null, list);
        row.findViewById(R.id.btnDelete).performClick();
        // Delete first asks for confirmation, and the positive button confirms.
        assertEquals(screen.getString(R.string.alert_body_version_delete_confirm), latestAlertMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> screen.getString(R.string.alert_body_version_delete_success).equals(latestAlertMessage()));
        clickOk();
        // After OK on the success alert, two rows are left.
        assertEquals(2, list.getAdapter().getCount());

        // Logged in again: the server no longer has it.
        screen.finish();
        ApplicationData.setSharedInstance(null);
        VersionListActivity again = openMyAccount();
        // A fresh log-in fetches the list from the server, so two rows there show that the
        // deletion reached the server.
        logIn(again, ANNA, ANNA_PWD, false);
        ListView list2 = again.findViewById(R.id.listView);
        assertEquals(2, list2.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            String text = ((TextView) list2.getAdapter().getView(i, null, list2).findViewById(R.id.txtDetails)).getText().toString();
            // No remaining row may start with the deleted version's time stamp.
            assertFalse(text, text.startsWith("2024-03-05"));
        }
    }

    @Test
    public void theRequestsCarryingTheLoginGoOverHttps() {
        VersionListActivity screen = openMyAccount();
        // The steps are forgot password, cancel back to log-in, log-in, download, closing the
        // download alert with its neutral button, and delete, so each account request is made
        // exactly once.
        click(screen, screen.getString(R.string.lbl_forgot_pwd));
        forgot(screen, ANNA, "tom.fox@post.example");
        clickOk();
        click(screen, screen.getString(R.string.btn_cancel));
        logIn(screen, ANNA, ANNA_PWD, false);
        download(screen, 0);
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        ListView list = screen.findViewById(R.id.listView);
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnDelete).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        waitForRequest();

        // The server records every requested URL. URLs without contact-backup are dropped, which
        // leaves only the account requests.
        List<String> account = server.getRequests();
        account.removeIf(url -> !url.contains("contact-backup"));
        String base = "https://www.contact-backup.example/QuickContact/";
        // All four URLs must use https and arrive in the order the steps made them.
        assertEquals("[" + base + "forgetPassword.php, " + base + "getAvailableVersions.php, " + base
                + "getContactList1.php, " + base + "removeContactVersion1.php]", account.toString());
    }

    // ---- helpers

    private VersionListActivity openMyAccount() {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).select();
        TestSupport.waitFor(() -> true);
        // Tab 3 is Settings; clicking its first option starts VersionListActivity.
        ListView options = shown(SettingsFragment.class).getView().findViewById(R.id.listView);
        options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VersionListActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records started activities instead of launching them, so the screen is built
        // from the recorded intent.
        return Robolectric.buildActivity(VersionListActivity.class, intent).setup().get();
    }

    /**
     * Returns the first fragment of the given type held by the main activity's fragment manager,
     * whether or not it is visible; if there is none, the test fails.
     */
    private <T extends Fragment> T shown(Class<T> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Fills the log-in form, clicks the log-in button by its label and waits for the request to
     * finish. Checks that stop the request happen before any dialog, so the wait ends at once.
     */
    private void logIn(VersionListActivity screen, String mobile, String password, boolean rememberMe) {
        ((EditText) screen.findViewById(R.id.txtLogInMobileNumber)).setText(mobile);
        ((EditText) screen.findViewById(R.id.txtPassword)).setText(password);
        // Remember-me is ticked by clicking the checkbox's parent row. A second call with true
        // would untick it.
        if (rememberMe) {
            ((View) screen.findViewById(R.id.checkBox).getParent()).performClick();
        }
        click(screen, screen.getString(R.string.btn_login));
        waitForRequest();
    }

    private void forgot(VersionListActivity screen, String mobile, String email) {
        ((EditText) screen.findViewById(R.id.txtForgotPWDMobileNumber)).setText(mobile);
        ((EditText) screen.findViewById(R.id.txtEmail)).setText(email);
        click(screen, screen.getString(R.string.btn_submit));
        waitForRequest();
    }

    /**
     * Clicking a row downloads that version; the position is passed as the item id too. The
     * success alert must be showing afterwards.
     */
    private void download(VersionListActivity screen, int position) {
        ListView list = screen.findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        waitForRequest();
        assertEquals(screen.getString(R.string.alert_body_contacts_download_success), latestAlertMessage());
    }

    /** Waits until the request's progress dialog is gone. */
    private void waitForRequest() {
        // The wait ends when no dialog exists, when the latest dialog is not a ProgressDialog, or
        // when it is hidden. A different dialog shown last also ends the wait.
        TestSupport.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog == null || !(dialog instanceof android.app.ProgressDialog) || !dialog.isShowing();
        });
    }

    /** Clicks the visible view showing this text. */
    private void click(VersionListActivity screen, String text) {
        // The search starts at the window's decor view, so any visible part of the screen counts.
        // A null result means no visible view shows exactly that text.
        View view = find(screen.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        view.performClick();
    }

    private View find(View view, String text) {
        // A view that is hidden or gone is skipped together with its whole subtree, so labels on
        // hidden panels are never matched.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares the String with the view's CharSequence as a whole, so a partial
        // or styled-prefix match does not count.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The search is depth-first in child order, and the first match wins.
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String latestAlertMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog, when it is closed, or when it has no standard
        // message view. Callers compare with expected.equals(...), so a null simply fails the
        // check and nothing throws.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message != null ? message.getText().toString() : null;
    }

    private static void clickOk() {
        clickDialog(DialogInterface.BUTTON_POSITIVE);
    }

    private static void clickDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The app shows both platform and support AlertDialogs, so the button is fetched through
        // whichever class the latest dialog is.
        Button button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        TestSupport.waitFor(() -> true);
    }

    /** Starts the asked-for services and, as the system would, lists them as running. */
    private static void runServicesAsTheSystem() throws Exception {
        // Every service returned by runStartedServices becomes a RunningServiceInfo for its class,
        // and the ActivityManager shadow then reports that list as running.
        Context app = RuntimeEnvironment.getApplication();
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Service service : TestSupport.runStartedServices()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, service.getClass());
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    private static List<String> phoneBookNames() {
        List<String> names = new ArrayList<>();
        // The query orders by display name, so the returned list can be compared as it stands.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null,
                ContactsContract.Contacts.DISPLAY_NAME)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }
}
