/*
 * Drives the Contacts tab of MainActivity and the screens it opens, against a phone book seeded
 * from SEED: five contacts in one com.google account and three under no account. Tests pick an
 * account, open an option row (All contacts, a missing-field list or a not-used list) as its own
 * activity, select and delete contacts, and then check several places. These are the screen's
 * list, the contacts provider read through phoneBook and contactUri, and the option counts once
 * backOnTab has made the tab scan again. AsyncTask's thread pool is watched directly to know when
 * deletes and scans have finished.
 */
package com.ellario.ui.contacts;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ellario.TestSupport;
import com.ellario.data.ApplicationData;
import com.ellario.ui.MainActivity;
import com.nortevia.contactmanager.lite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import standin.phone.PhoneStandIns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Contacts tab's jobs, from the tab's rows on a phone book of two accounts. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {

    // contact|account type|account name|given|family|phones|emails|addresses|organization|times contacted|days since last contact|photo
    private static final String SEED = String.join("\n",
            "contact|com.google|ann@example.com|Ann|Lee|555 0101|ann@example.com|||12|2|",
            "contact|com.google|ann@example.com|Bob|Stone|555 0102||||3|100|",
            "contact|com.google|ann@example.com|||555 0104|nobody@example.com|||||",
            "contact|com.google|ann@example.com|Carla|Diaz||carla@example.com|||1|200|",
            "contact|com.google|ann@example.com|Dan|Wu|555 0105||||1|400|",
            "contact|||Eve|Park||eve@example.com|||||",
            "contact|||Frank|Moss|555 0106||||||#3F7FBF",
            "contact|||24h|Plumbing|555 0107||||5|10|");

    /**
     * Built once per test in setUp; the tabs' screens are started from its next-started intents.
     */
    private ActivityController<MainActivity> main;
    /**
     * The option list on the first pager page: row 1 All contacts, row 2 the account, rows 10 to
     * 17 the counted filters.
     */
    private ListView options;

    @Before
    public void setUp() throws Exception {
        // Clears any shared app state a previous test left, so each test reads the seeded phone
        // book afresh.
        ApplicationData.setSharedInstance(null);
        // Installs the seeded contacts from the SEED text before the activity reads them.
        PhoneStandIns.install(new ByteArrayInputStream(SEED.getBytes(StandardCharsets.UTF_8)));
        Context app = RuntimeEnvironment.getApplication();
        // Sets the active network to null, so the app finds no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Taken once from the first pager page; the same ListView is reused after every rescan.
        options = main.get().getViewPager().getChildAt(0).findViewById(R.id.listView);
    }

    @Test
    public void selectAccountListsAccountsAndCountsItsOptions() {
        ContactAccountsActivity screen = openAccounts();
        ListView accounts = screen.findViewById(R.id.listView);
        // The com.google account holds 5 of the seeded contacts.
        assertEquals(Arrays.asList("com.google", "ann@example.com", "5"), row(accounts, 0));
        // The three contacts with no account are grouped under this row, labelled Phone.
        assertEquals(Arrays.asList("Phone", "PHONE", "3"), row(accounts, 1));

        pickAccount(screen, 0);
        assertTrue(screen.isFinishing());
        // A progress dialog is the latest one while the chosen account is scanned.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals(18, options.getAdapter().getCount());
        assertEquals(Arrays.asList("com.google (ann@example.com)"), row(options, 2));
        assertEquals(Arrays.asList("All contacts", "8"), row(options, 1));
        // Worked counts for com.google: only the 555 0104 contact has no name; only Carla has no
        // phone; Bob and Dan have no email.
        assertEquals(Arrays.asList("Without name", "1"), row(options, 10));
        assertEquals(Arrays.asList("Without phone number", "1"), row(options, 11));
        assertEquals(Arrays.asList("Without email", "2"), row(options, 12));
        // Not-used counts exclude Ann at 2 days; over 3 months: Bob 100, Carla 200, Dan 400 and
        // never-used 555 0104 make 4; over 6 months it is 3, over 12 months 2.
        assertEquals(Arrays.asList("Not used in the last 3 months", "4"), row(options, 14));
        assertEquals(Arrays.asList("Not used in the last 6 months", "3"), row(options, 15));
        assertEquals(Arrays.asList("Not used in the last 12 months", "2"), row(options, 16));
        assertEquals(Arrays.asList("Never used", "1"), row(options, 17));
    }

    @Test
    public void allContactsListsNamesUnderLettersSearchesAndOpensAContact() {
        // Row 1 is All contacts; it is not tied to the picked account, so it runs without
        // pickAccount.
        options.performItemClick(null, 1, 1);
        AllContactsActivity screen = Robolectric.buildActivity(AllContactsActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        ListView list = screen.findViewById(R.id.listView);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        TextInputLayout search = screen.findViewById(R.id.searchContainer);
        // The hint counts 8 contacts, while the list below shows seven names.
        assertEquals("Search 8 contacts", search.getHint().toString());
        // Names sit under their first letter; 24h Plumbing, starting with a digit, goes under # at
        // the end.
        assertEquals(Arrays.asList("A", "Ann Lee", "B", "Bob Stone", "C", "Carla Diaz", "D", "Dan Wu", "E", "Eve Park",
                "F", "Frank Moss", "#", "24h Plumbing"), names(list));
        // Position 11 is Frank; his seeded photo colour shows the image and hides the letter
        // circle.
        View frank = list.getAdapter().getView(11, null, list);
        assertEquals(View.VISIBLE, frank.findViewById(R.id.contactImage).getVisibility());
        assertEquals(View.GONE, frank.findViewById(R.id.contactImageCircle).getVisibility());
        View ann = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, ann.findViewById(R.id.contactImageCircle).getVisibility());
        assertEquals(Arrays.asList("A", "Ann Lee"), TestSupport.texts(ann));

        LinearLayout letters = screen.findViewById(R.id.alphabets);
        assertEquals(Arrays.asList("A", "B", "C", "D", "E", "F", "#"), TestSupport.texts(letters));
        // Child 1 is B; tapping it scrolls the list so the B header at position 2 is first.
        letters.getChildAt(1).performClick();
        TestSupport.waitFor(() -> true);
        assertEquals(2, list.getFirstVisiblePosition());
        list.performItemClick(null, 1, 1);
        assertEquals(contactUri("Ann Lee"), shadowOf(screen).getNextStartedActivity().getData());

        ((EditText) screen.findViewById(R.id.searchText)).setText("an");
        assertEquals("Search 3 contacts", search.getHint().toString());
        assertEquals(Arrays.asList("Ann Lee", "Dan Wu", "Frank Moss"), names(list));
        // In the filtered list position 2 is Frank; the tap must open his contact URI with
        // ACTION_VIEW.
        list.performItemClick(null, 2, 2);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(contactUri("Frank Moss"), view.getData());
    }

    @Test
    public void missingFieldListDeletesTheChosenContacts() {
        pickAccount(openAccounts(), 0);
        MissingFieldActivity screen = openOption(12, MissingFieldActivity.class);
        assertEquals("Without email", screen.getSupportActionBar().getTitle());
        ListView list = screen.findViewById(R.id.listView);
        assertEquals(Arrays.asList("Bob Stone", "Dan Wu"), names(list));

        // Delete stays hidden until some contact is checked.
        assertFalse(deleteItem(screen).isVisible());
        // Position 1 is Dan Wu's checkbox.
        list.getAdapter().getView(1, null, list).findViewById(R.id.checkBox).performClick();
        assertTrue(deleteItem(screen).isVisible());
        confirmDeleteWhileListed(screen, list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Bob Stone"), names(list));
        // Sorted by display name; the nameless contact shows its number, so it sorts first after
        // 24h Plumbing.
        assertEquals(Arrays.asList("24h Plumbing", "555 0104", "Ann Lee", "Bob Stone", "Carla Diaz", "Eve Park", "Frank Moss"),
                phoneBook());

        backOnTab();
        // With Dan gone: 8 - 1 = 7 contacts, Bob alone lacks an email, and only 555 0104 remains
        // past 12 months.
        assertEquals(Arrays.asList("All contacts", "7"), row(options, 1));
        assertEquals(Arrays.asList("Without email", "1"), row(options, 12));
        assertEquals(Arrays.asList("Not used in the last 12 months", "1"), row(options, 16));
    }

    @Test
    public void unUsedListShowsLastUseAndDeletesAll() {
        pickAccount(openAccounts(), 0);
        UnUsedContactsActivity screen = openOption(14, UnUsedContactsActivity.class);
        assertEquals("Not used in the last 3 months", screen.getSupportActionBar().getTitle());
        ListView list = screen.findViewById(R.id.listView);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            shown.add(((TextView) row.findViewById(R.id.name)).getText() + " / "
                    + ((TextView) row.findViewById(R.id.txtLastUsed)).getText());
        }
        // Never-used contacts come first, then the longest since last use.
        assertEquals(Arrays.asList("555 0104 / Never used", "Dan Wu / Used 400 days ago", "Carla Diaz / Used 200 days ago",
                "Bob Stone / Used 100 days ago"), shown);

        assertFalse(deleteItem(screen).isVisible());
        selectAll(screen);
        assertTrue(deleteItem(screen).isVisible());
        confirmDeleteWhileListed(screen, list);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 0);
        // The four listed contacts go, leaving the four used lately or in the other group.
        assertEquals(Arrays.asList("24h Plumbing", "Ann Lee", "Eve Park", "Frank Moss"), phoneBook());

        backOnTab();
        assertEquals(Arrays.asList("Not used in the last 3 months", "0"), row(options, 14));
        assertEquals(Arrays.asList("Never used", "0"), row(options, 17));
    }

    @Test
    public void deleteIsOfferedOnlyWhileContactsAreSelected() {
        pickAccount(openAccounts(), 0);
        MissingFieldActivity screen = openOption(12, MissingFieldActivity.class);
        ListView list = screen.findViewById(R.id.listView);
        // One checkbox view is kept so each click toggles the same contact.
        View bob = list.getAdapter().getView(0, null, list).findViewById(R.id.checkBox);
        bob.performClick();
        assertTrue(deleteItem(screen).isVisible());
        bob.performClick();
        assertFalse(deleteItem(screen).isVisible());
        selectAll(screen);
        assertTrue(deleteItem(screen).isVisible());
        // A second select-all clears the selection again.
        selectAll(screen);
        assertFalse(deleteItem(screen).isVisible());

        // "No" deletes nothing and drops the selection.
        bob.performClick();
        toolbar(screen).getMenu().performIdentifierAction(R.id.action_delete, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(deleteItem(screen).isVisible());
        // All 8 seeded contacts are still there after No.
        assertEquals(8, phoneBook().size());

        // Once every listed contact is deleted, "select all" selects nothing and offers no Delete.
        selectAll(screen);
        // Selects and deletes Bob and Dan: 8 - 2 = 6 remain.
        confirmDelete(screen);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(6, phoneBook().size());
        // The list is empty now, so select-all has nothing to select.
        selectAll(screen);
        assertFalse(deleteItem(screen).isVisible());
    }

    @Test
    public void allContactsNoLongerListsDeletedContacts() {
        options.performItemClick(null, 1, 1);
        // This first open loads the list before the delete; the later reopen must not show the old
        // result.
        ActivityController<AllContactsActivity> all = Robolectric.buildActivity(AllContactsActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        ListView allList = all.get().findViewById(R.id.listView);
        // Fourteen entries are seven letter headers and seven names.
        TestSupport.waitFor(() -> allList.getAdapter() != null && allList.getAdapter().getCount() == 14);
        all.pause().stop().destroy();

        pickAccount(openAccounts(), 0);
        // Row 16, not used in 12 months, lists Dan (400 days) and the never-used 555 0104.
        UnUsedContactsActivity screen = openOption(16, UnUsedContactsActivity.class);
        selectAll(screen);
        confirmDelete(screen);
        TestSupport.waitFor(() -> ((ListView) screen.findViewById(R.id.listView)).getAdapter().getCount() == 0);
        backOnTab();

        options.performItemClick(null, 1, 1);
        AllContactsActivity again = Robolectric.buildActivity(AllContactsActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        ListView list = again.findViewById(R.id.listView);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // With Dan gone, the D header goes too.
        assertEquals(Arrays.asList("A", "Ann Lee", "B", "Bob Stone", "C", "Carla Diaz", "E", "Eve Park", "F", "Frank Moss",
                "#", "24h Plumbing"), names(list));
        assertEquals("Search 6 contacts", ((TextInputLayout) again.findViewById(R.id.searchContainer)).getHint().toString());
    }

    @Test
    public void choosingTheOtherAccountCountsThatAccount() {
        pickAccount(openAccounts(), 0);
        // Switches from com.google to the no-account group.
        pickAccount(openAccounts(), 1);
        assertEquals(Arrays.asList("Phone (PHONE)"), row(options, 2));
        // Phone group: every contact has a name; Eve alone lacks a phone; Frank and 24h Plumbing
        // lack an email.
        assertEquals(Arrays.asList("Without name", "0"), row(options, 10));
        assertEquals(Arrays.asList("Without phone number", "1"), row(options, 11));
        assertEquals(Arrays.asList("Without email", "2"), row(options, 12));
        // Eve and Frank have no use recorded, so both count as never used and as unused for 3
        // months; 24h Plumbing, 10 days ago, does not.
        assertEquals(Arrays.asList("Not used in the last 3 months", "2"), row(options, 14));
        assertEquals(Arrays.asList("Never used", "2"), row(options, 17));
        MissingFieldActivity screen = openOption(11, MissingFieldActivity.class);
        assertEquals(Arrays.asList("Eve Park"), names(screen.findViewById(R.id.listView)));
    }

    private <T extends Activity> T openOption(int position, Class<T> screen) {
        options.performItemClick(null, position, position);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // Checks that the row starts the expected screen before building it from that same intent.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static void selectAll(Activity screen) {
        // Select-all is a toggle on the screen's toolbar menu.
        toolbar(screen).getMenu().performIdentifierAction(R.id.action_select, 0);
    }

    private ContactAccountsActivity openAccounts() {
        // Row 2 of the options opens the account chooser.
        options.performItemClick(null, 2, 2);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ContactAccountsActivity.class.getName(), intent.getComponent().getClassName());
        ContactAccountsActivity screen = Robolectric.buildActivity(ContactAccountsActivity.class, intent).setup().get();
        ListView accounts = screen.findViewById(R.id.listView);
        // Waits for the account rows, which load in the background.
        TestSupport.waitFor(() -> accounts.getAdapter() != null && accounts.getAdapter().getCount() > 0);
        return screen;
    }

    /** Picks the account row and waits until the tab has read and scanned that account. */
    private void pickAccount(ContactAccountsActivity screen, int position) {
        ListView accounts = screen.findViewById(R.id.listView);
        // The tab redraws its list once on the choice and once when the scan ends
        int[] redraws = {0};
        options.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redraws[0]++;
            }
        });
        accounts.performItemClick(null, position, position);
        // Two redraws, all 18 rows, a count on the last row and no showing dialog together mean
        // the scan has finished.
        TestSupport.waitFor(() -> redraws[0] == 2 && options.getAdapter().getCount() == 18 && row(options, 17).size() == 2
                && !isShowing(ShadowDialog.getLatestDialog()));
    }

    private void confirmDelete(Activity screen) {
        toolbar(screen).getMenu().performIdentifierAction(R.id.action_delete, 0);
        // Presses Yes on the newest confirmation dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Confirms Delete and, once the deletion's worker is done, checks the list as a layout pass would. */
    private static void confirmDeleteWhileListed(Activity screen, ListView list) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Notes the pool's completed count before the delete, so the loop below waits for that
        // delete's task.
        long done = pool.getCompletedTaskCount();
        toolbar(screen).getMenu().performIdentifierAction(R.id.action_delete, 0);
        ((DialogInterface.OnClickListener) screen).onClick(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        while (pool.getCompletedTaskCount() == done) {
            // Yields until one more pool task has completed, which puts the check below right
            // after the background delete.
            Thread.yield();
        }
        // ListView throws when its adapter's count changed without a notification on the UI thread
        assertEquals(list.getCount(), list.getAdapter().getCount());
    }

    /** Back on the Contacts tab: the main screen resumes and the tab scans its account again. */
    private void backOnTab() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits for the delete's work to drain first, so the count taken next belongs to no
        // earlier task.
        TestSupport.waitFor(() -> pool.getActiveCount() == 0);
        long done = pool.getCompletedTaskCount();
        // Resuming main makes the tab scan its account again; the wait ends once a newer task has
        // completed and its dialog has closed.
        main.pause().resume();
        TestSupport.waitFor(() -> pool.getCompletedTaskCount() > done && !isShowing(ShadowDialog.getLatestDialog()));
    }

    private static Toolbar toolbar(Activity screen) {
        return screen.findViewById(R.id.toolbar);
    }

    private static MenuItem deleteItem(Activity screen) {
        // The toolbar menu may be filled after setup, so this waits for the Delete item to exist.
        TestSupport.waitFor(() -> toolbar(screen).getMenu().findItem(R.id.action_delete) != null);
        return toolbar(screen).getMenu().findItem(R.id.action_delete);
    }

    /** Display names of the phone book's contacts, sorted. */
    private static List<String> phoneBook() {
        List<String> names = new ArrayList<>();
        // Reads the provider directly, sorted by display name, so tests see what was really
        // deleted.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, null, null, ContactsContract.Contacts.DISPLAY_NAME)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }

    private static Uri contactUri(String name) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID}, ContactsContract.Contacts.DISPLAY_NAME + " = ?", new String[]{name}, null)) {
            // Fails if no contact has that display name.
            assertTrue(cursor.moveToFirst());
            // Builds the contact URI from the _ID, matching the data of the view intent.
            return Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, cursor.getString(0));
        }
    }

    /** The headers and contact names of a contact list, in list order. */
    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Header rows carry txtTitle and contact rows txtName or name, so one pass yields
            // headers and names in list order.
            for (int id : new int[]{R.id.txtTitle, R.id.txtName, R.id.name}) {
                if (row.findViewById(id) != null) {
                    out.add(((TextView) row.findViewById(id)).getText().toString());
                }
            }
        }
        return out;
    }

    private static boolean isShowing(Dialog dialog) {
        // Null-safe, since no dialog may have been shown yet.
        return dialog != null && dialog.isShowing();
    }

    /** The visible texts of the adapter's row at that position. */
    private static List<String> row(ListView list, int position) {
        // A fresh row view per call, so positions beyond the screen can be read.
        return TestSupport.texts(list.getAdapter().getView(position, null, list));
    }
}
