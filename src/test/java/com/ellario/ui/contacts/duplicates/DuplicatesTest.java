/*
 * Checks the Contacts tab's duplicate-finding screens and every way of merging, by driving
 * MainActivity and its child screens under Robolectric. Each test seeds extra contacts, then calls
 * chooseAccount, which waits until the tab shows its counts. It then opens a row through openRow
 * and started, selects groups, confirms the merge dialog, and reads the result back from the Data
 * table through contactsNamed and assertMergeBackUp. chooseAccount sets mainController, main,
 * options and redraws, so it must run before openRow, before rowTexts on options, and before any
 * wait on redraws.
 */
package com.ellario.ui.contacts.duplicates;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.tlv.TouchListView;
import com.ellario.TestSupport;
import com.ellario.data.AppConstant;
import com.ellario.data.ApplicationData;
import com.ellario.data.Contact;
import com.ellario.data.ContactBackUp;
import com.ellario.ui.MainActivity;
import com.ellario.ui.backup.BackUpListActivity;
import com.ellario.ui.contacts.ContactAccountsActivity;
import com.ellario.ui.contacts.ContactDetailsActivity;
import com.nortevia.contactmanager.lite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import standin.phone.PhoneBookSeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rows 4-8 of the Contacts tab, their screens and every merge path, on the stand-in phone book. */
@RunWith(RobolectricTestRunner.class)
public class DuplicatesTest {

    /**
     * Account name looked for among the account rows' texts; the seed lines that join its contacts
     * carry the same name in their account field.
     */
    private static final String GOOGLE = "ann@example.com";

    /**
     * Built in chooseAccount; tests pause and resume it to make the Contacts tab rescan after a
     * merge.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    /**
     * The Contacts tab's row list, taken from the view pager's first page: row 2 opens the account
     * choice and rows 4 to 8 open the duplicate screens.
     */
    private ListView options;
    /**
     * Counts onChanged calls on the options adapter from the moment chooseAccount registers its
     * observer; JUnit makes a new instance per test, so it starts at 0 each time.
     */
    private int redraws;

    @Before
    public void setUp() throws Exception {
        // Every test must start from the same phone book, because assertMergeBackUp expects
        // exactly one backup and contactsNamed counts every contact carrying a name.
        TestSupport.freshPhone();
    }

    @Test
    public void duplicateContactsAreListedAndMergedWithABackUp() throws Exception {
        chooseAccount(GOOGLE);
        assertEquals(Arrays.asList("Duplicate contacts", "1"), rowTexts(options, 4));
        ActivityController<DuplicateContactsActivity> screen = openRow(4, DuplicateContactsActivity.class);
        ListView list = screen.get().findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(Arrays.asList("B", "Bob Stone", "Bob Stone", "All fields match"), rowTexts(list, 0));

        // No group is checked first; with its single group listed, this screen merges without a
        // selection.
        screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_merge));
        confirm();
        TestSupport.waitFor(() -> screen.get().isFinishing());

        // The two Bob Stones collapse into one contact whose sorted data rows are a single email,
        // name and phone.
        assertEquals(Collections.singletonList(Arrays.asList("email:bob.stone@example.com", "name:Bob Stone", "phone:555 0102")),
                contactsNamed("Bob Stone"));
        // Both originals go into the one backup.
        assertMergeBackUp(2, "Bob Stone", "Bob Stone");
        // The Contacts tab rescans on return
        mainController.pause().resume();
        // chooseAccount left redraws at 2, and the rescan on resume adds one, giving 3.
        TestSupport.waitFor(() -> redraws == 3);
        assertEquals(Arrays.asList("Duplicate contacts", "0"), rowTexts(options, 4));
    }

    @Test
    public void duplicatePhonesAreSelectedAllAndMerged() throws Exception {
        // A second pair sharing a phone as written, besides the two Bob Stones
        seed("contact|com.google|ann@example.com|Ida|Nash|555 0150|ida@example.com||||||",
                "contact|com.google|ann@example.com|Ivo|Nash|555 0150;555 0151|||Nash Ltd|||");
        // This account now has two phone groups: the Bob Stone pair and Ida with Ivo on the same
        // number.
        chooseAccount(GOOGLE);
        assertEquals(Arrays.asList("Duplicate phones", "2"), rowTexts(options, 5));
        ActivityController<DuplicatePhonesActivity> screen = openRow(5, DuplicatePhonesActivity.class);
        ListView list = screen.get().findViewById(R.id.listView);
        assertEquals(Arrays.asList("B", "Bob Stone", "Bob Stone", "Phone: 555 0102"), rowTexts(list, 0));
        assertEquals(Arrays.asList("I", "Ida Nash", "Ivo Nash", "Phone: 555 0150"), rowTexts(list, 1));

        // The check-box action selects every listed group, so both groups merge under one
        // confirmation.
        screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_checkbox));
        screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_merge));
        confirm();
        TestSupport.waitFor(() -> screen.get().isFinishing());

        assertEquals(1, contactsNamed("Bob Stone").size());
        // The first contact of the row keeps its name and takes in Ivo's second phone and
        // organization.
        assertEquals(Collections.singletonList(Arrays.asList("email:ida@example.com", "name:Ida Nash", "org:Nash Ltd",
                "phone:555 0150", "phone:555 0151")), contactsNamed("Ida Nash"));
        assertEquals(0, contactsNamed("Ivo Nash").size());
        // Both groups share one backup, so it holds four originals.
        assertMergeBackUp(4, "Bob Stone", "Bob Stone", "Ida Nash", "Ivo Nash");
    }

    @Test
    public void duplicateEmailsAreSelectedAndMerged() throws Exception {
        // The Eve Park pair belongs to the phone account, not the other one.
        chooseAccount(AppConstant.ACCOUNT_NAME_PHONE);
        assertEquals(Arrays.asList("Duplicate emails", "1"), rowTexts(options, 6));
        ActivityController<DuplicateEmailsActivity> screen = openRow(6, DuplicateEmailsActivity.class);
        ListView list = screen.get().findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(Arrays.asList("E", "Eve Park", "Evelyn Park", "Email: eve.park@example.com"), rowTexts(list, 0));

        // Ticking the only row's check box is what makes the merge act on it.
        checkRow(list, 0);
        screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_merge));
        confirm();
        TestSupport.waitFor(() -> screen.get().isFinishing());

        // The first name in the row, Eve Park, survives and keeps the shared email.
        assertEquals(Collections.singletonList(Arrays.asList("email:eve.park@example.com", "name:Eve Park", "phone:555 0105")),
                contactsNamed("Eve Park"));
        assertEquals(0, contactsNamed("Evelyn Park").size());
        assertMergeBackUp(2, "Eve Park", "Evelyn Park");
    }

    @Test
    public void similarNamesAreSelectedAndMerged() throws Exception {
        // Row 7 pairs names that differ only in case ("Ann Lee" and "ann lee") as well as
        // identical ones.
        chooseAccount(GOOGLE);
        assertEquals(Arrays.asList("Similar names", "2"), rowTexts(options, 7));
        ActivityController<SimilarNamesActivity> screen = openRow(7, SimilarNamesActivity.class);
        ListView list = screen.get().findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(Arrays.asList("A", "Ann Lee", "ann lee", "Name: Ann Lee"), rowTexts(list, 0));
        assertEquals(Arrays.asList("B", "Bob Stone", "Bob Stone", "Name: Bob Stone"), rowTexts(list, 1));

        checkRow(list, 0);
        screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_merge));
        confirm();
        // Done when the screen tells the Contacts tab to rescan; one group stays listed
        TestSupport.waitFor(() -> ApplicationData.getSharedInstance().isAnyContactDeleted);
        // Only the Bob Stone group was ticked, so it is the one left.
        assertEquals(1, list.getAdapter().getCount());

        // The surviving Ann Lee gains the other contact's phone; contactsNamed matches names
        // case-sensitively, so "ann lee" is counted apart.
        assertEquals(Collections.singletonList(Arrays.asList("email:ann.lee@example.com", "name:Ann Lee", "phone:+1 555 0101",
                "phone:555 0199")), contactsNamed("Ann Lee"));
        assertEquals(0, contactsNamed("ann lee").size());
        // The unticked group is left as it was.
        assertEquals(2, contactsNamed("Bob Stone").size());
        assertMergeBackUp(2, "Ann Lee", "ann lee");
        assertEquals(Arrays.asList("B", "Bob Stone", "Bob Stone", "Name: Bob Stone"), rowTexts(list, 0));
    }

    @Test
    public void insideDuplicityMergeCollapsesTheRepeatedNumber() throws Exception {
        // Besides Frank Moss's number stored twice: one number with and without its country code
        seed("contact|||Max|Orr|+1 555 0181;555 0181||||||");
        // Seed lines with empty account fields are listed under the phone account.
        chooseAccount(AppConstant.ACCOUNT_NAME_PHONE);
        // Two contacts hold a repeated number: Frank Moss and Max Orr.
        assertEquals(Arrays.asList("Duplicates inside contacts", "2"), rowTexts(options, 8));
        ActivityController<InsideDuplicacy> screen = openRow(8, InsideDuplicacy.class);
        ListView list = screen.get().findViewById(R.id.listView);
        assertEquals(Arrays.asList("Frank Moss", "Phone: 555 0106"), rowTexts(list, 0));
        assertEquals(Arrays.asList("M", "Max Orr", "Phone: +1 555 0181"), rowTexts(list, 1));

        screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_merge));
        confirm();
        TestSupport.waitFor(() -> screen.get().isFinishing());

        // Frank Moss keeps one copy of his number and his photo row.
        assertEquals(Collections.singletonList(Arrays.asList("name:Frank Moss", "phone:555 0106", "photo")),
                contactsNamed("Frank Moss"));
        // Of the two forms of the number, the one with the country code remains.
        assertEquals(Collections.singletonList(Arrays.asList("name:Max Orr", "phone:+1 555 0181")), contactsNamed("Max Orr"));
        // The backup keeps both contacts as they were before their numbers were collapsed.
        assertMergeBackUp(2, "Frank Moss", "Max Orr");
    }

    @Test
    public void groupMergedByHandFollowsTheDraggedOrder() throws Exception {
        // A third contact on Bob's phone makes a group of three to pick from
        seed("contact|com.google|ann@example.com|Bobby|Stone|555 0102|bobby@example.com||||||");
        chooseAccount(GOOGLE);
        ActivityController<DuplicatePhonesActivity> phones = openRow(5, DuplicatePhonesActivity.class);
        ListView groups = phones.get().findViewById(R.id.listView);
        assertEquals(Arrays.asList("B", "Bob Stone", "Bob Stone Bobby Stone", "Phone: 555 0102"), rowTexts(groups, 0));
        // Tapping a group opens its member list for a merge by hand.
        shadowOf(groups).performItemClick(0);

        // Pick two of the three
        SelectContactsForMergeActivity select = started(phones.get(), SelectContactsForMergeActivity.class).get();
        ListView pick = select.findViewById(R.id.mergeList);
        assertEquals(3, pick.getAdapter().getCount());
        // One click on row 0 leaves two of the three contacts picked, as the merge screen shows
        // below.
        pick.performItemClick(pick.getAdapter().getView(0, null, pick), 0, 0);
        select.onOptionsItemSelected(new RoboMenuItem(R.id.action_merge));

        MergeContactActivity merge = started(select, MergeContactActivity.class).get();
        TouchListView picked = merge.findViewById(R.id.selectedContactsList);
        ListView result = merge.findViewById(R.id.mergeContactList);
        // The picked list is filled without blocking, and drag reads laid-out child views, so the
        // wait must see both children first.
        TestSupport.waitFor(() -> picked.getChildCount() == 2);
        assertEquals(Arrays.asList("Bob Stone", "Bobby Stone"), Arrays.asList(name(picked, 0), name(picked, 1)));
        // The merged result takes the name of the first picked contact.
        assertEquals("Bob Stone", name(result, 0));

        // Drag "Bobby Stone" by its grabber onto the first row: the merged result takes its name
        drag(picked, 1, 0);
        assertEquals(Arrays.asList("Bobby Stone", "Bob Stone"), Arrays.asList(name(picked, 0), name(picked, 1)));
        assertEquals("Bobby Stone", name(result, 0));

        // The merged result opens in the details screen
        shadowOf(result).performItemClick(0);
        ContactDetailsActivity details = started(merge, ContactDetailsActivity.class).get();
        String shown = TestSupport.texts(details.getWindow().getDecorView()).toString();
        // The details text begins with the merged name and holds the emails of both picked
        // contacts.
        assertTrue(shown, shown.startsWith("[Bobby Stone") && shown.contains("bob.stone@example.com") && shown.contains("bobby@example.com"));

        merge.onOptionsItemSelected(new RoboMenuItem(R.id.action_merge));
        confirm();
        TestSupport.waitFor(merge::isFinishing);

        // The survivor keeps both emails and the name of the row dragged to the top.
        assertEquals(Collections.singletonList(Arrays.asList("email:bob.stone@example.com", "email:bobby@example.com",
                "name:Bobby Stone", "phone:555 0102")), contactsNamed("Bobby Stone"));
        // The unpicked Bob Stone is left alone.
        assertEquals(1, contactsNamed("Bob Stone").size());
        // Only the two picked contacts are backed up.
        assertMergeBackUp(2, "Bob Stone", "Bobby Stone");

        // Back on the list, the merged group has gone
        shadowOf(select).receiveResult(new Intent(select, MergeContactActivity.class), Activity.RESULT_OK,
                shadowOf(merge).getResultIntent());
        assertTrue(select.isFinishing());
        // Resuming the phones screen rescans its groups.
        phones.pause().resume();
        assertEquals(0, groups.getAdapter().getCount());
    }

    @Test
    public void duplicateContactsNeedEachGroupAndFieldMatchedInAnyOrder() throws Exception {
        // GAPS 6 c: the same phones in another order match; one other phone does not
        seed("contact|||Kim|Ray|555 0131;555 0132|kim@example.com||||||",
                "contact|||Kim|Ray|555 0132;555 0131|kim@example.com||||||",
                "contact|||Kim|Ray|555 0131;555 0133|kim@example.com||||||");
        // Kim Ray's contacts are on the phone account.
        chooseAccount(AppConstant.ACCOUNT_NAME_PHONE);
        // Only one group is found: the first two Kim Rays hold the same phones in a different
        // order, and the third, which differs by one phone, is left out.
        assertEquals(Arrays.asList("Duplicate contacts", "1"), rowTexts(options, 4));
        ListView list = openRow(4, DuplicateContactsActivity.class).get().findViewById(R.id.listView);
        assertEquals(Arrays.asList("K", "Kim Ray", "Kim Ray", "All fields match"), rowTexts(list, 0));
    }

    @Test
    public void aContactInTwoSelectedGroupsIsMergedOnce() throws Exception {
        // Lou Bell shares one phone with Lou Ash and another with Lou Cole
        seed("contact|||Lou|Ash|555 0161||||||",
                "contact|||Lou|Bell|555 0161;555 0162||||||",
                "contact|||Lou|Cole|555 0162||||||");
        chooseAccount(AppConstant.ACCOUNT_NAME_PHONE);
        ActivityController<DuplicatePhonesActivity> screen = openRow(5, DuplicatePhonesActivity.class);
        ListView list = screen.get().findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getCount());

        // Both groups are selected, so Lou Bell appears in each.
        screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_checkbox));
        screen.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_merge));
        confirm();
        // Done when the screen tells the Contacts tab to rescan; one group stays listed
        TestSupport.waitFor(() -> ApplicationData.getSharedInstance().isAnyContactDeleted);
        assertEquals(1, list.getAdapter().getCount());

        // The first group merges Lou Bell into Lou Ash, which gains 555 0162; Lou Bell is then
        // gone, so the second group cannot merge and stays listed with Lou Cole untouched.
        assertEquals(Collections.singletonList(Arrays.asList("name:Lou Ash", "phone:555 0161", "phone:555 0162")),
                contactsNamed("Lou Ash"));
        assertEquals(0, contactsNamed("Lou Bell").size());
        assertEquals(1, contactsNamed("Lou Cole").size());
        // Lou Bell is backed up once, with Lou Ash, and not again for the second group.
        assertMergeBackUp(2, "Lou Ash", "Lou Bell");
    }

    @Test
    public void bulkMergesShrinkTheListsOnTheUiThread() throws Exception {
        // A group for each screen besides Eve Park's email and Frank Moss's number
        seed("contact|||Kim|Ray|555 0131|kim@example.com||||||", "contact|||Kim|Ray|555 0131|kim@example.com||||||",
                "contact|||Ida|Nash|555 0150|||||||", "contact|||Ivo|Nash|555 0150|||||||",
                "contact|||Joe|Hart|555 0171|||||||", "contact|||joe|hart|555 0172|||||||");
        // All the seeded groups above lie on the phone account, so each of rows 4 to 8 has
        // something to merge.
        chooseAccount(AppConstant.ACCOUNT_NAME_PHONE);
        ApplicationData appData = ApplicationData.getSharedInstance();
        List<Class<? extends Activity>> screens = Arrays.asList(DuplicateContactsActivity.class, DuplicatePhonesActivity.class,
                DuplicateEmailsActivity.class, SimilarNamesActivity.class, InsideDuplicacy.class);
        for (int row = 4; row <= 8; row++) {
            shadowOf(options).performItemClick(row);
            // The screen's map records on which thread each group leaves it
            List<Boolean> onMain = new ArrayList<>();
            // The shared map is swapped after the row click and before the screen is built, so the
            // screen works on this recording copy; the override logs, for each removed group,
            // whether removal ran on the main looper.
            appData.setSharedHashMap(new HashMap<String, ArrayList<Contact>>(appData.getSharedHashMap()) {
                @Override
                public ArrayList<Contact> remove(Object key) {
                    onMain.add(Looper.myLooper() == Looper.getMainLooper());
                    return super.remove(key);
                }
            });
            Activity screen = started(main, screens.get(row - 4)).get();
            // The phones, emails and similar-names screens need the select-all action; the
            // contacts and inside screens merge without a selection.
            if (row >= 5 && row <= 7) {
                screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_checkbox));
            }
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_merge));
            confirm();
            TestSupport.waitFor(() -> appData.isAnyContactDeleted);
            // Each screen must remove exactly one group, and do it on the main looper; the
            // screen's class name makes a failure clear.
            assertEquals(screens.get(row - 4).getSimpleName(), Collections.singletonList(true), onMain);
            // The target is fixed before resuming, so the wait looks for this rescan's redraw and
            // no later one.
            int scans = redraws + 1;
            // Rescanning between screens makes the tab's counts reflect each merge before the next
            // row is clicked.
            mainController.pause().resume();
            TestSupport.waitFor(() -> redraws == scans);
        }
    }

    // ---------------------------------------------------------------- helpers

    // Adds seed lines (the seed file's format) to the stand-in phone book
    private static void seed(String... lines) throws Exception {
        // The lines are joined with newlines into one UTF-8 stream for PhoneBookSeed.load. Fields
        // are split by "|"; several phones in a field are split by ";".
        PhoneBookSeed.load(RuntimeEnvironment.getApplication(),
                new ByteArrayInputStream(String.join("\n", lines).getBytes(StandardCharsets.UTF_8)));
    }

    // The Contacts tab, its account row, the account chosen there; returns once the counts show
    private void chooseAccount(String accountName) {
        // setup takes MainActivity through create, start and resume, so its view pager and tab are
        // laid out.
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        options = main.getViewPager().getChildAt(0).findViewById(R.id.listView);
        shadowOf(options).performItemClick(2);
        ContactAccountsActivity accounts = started(main, ContactAccountsActivity.class).get();
        ListView list = accounts.findViewById(R.id.listView);
        // The account list loads without blocking; rows must exist before they are searched.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        int position = -1;
        // The last row whose texts contain the account name is the one chosen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (rowTexts(list, i).contains(accountName)) {
                position = i;
            }
        }
        // The tab redraws its list once on the choice and once when the scan ends
        options.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redraws++;
            }
        });
        shadowOf(list).performItemClick(position);
        TestSupport.waitFor(() -> redraws == 2);
    }

    private <T extends Activity> ActivityController<T> openRow(int row, Class<T> screen) {
        shadowOf(options).performItemClick(row);
        return started(main, screen);
    }

    private static <T extends Activity> ActivityController<T> started(Activity from, Class<T> screen) {
        // The shadow hands back the next intent the source screen started; the class check fails
        // fast if a different screen opened.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is built from the captured intent, so any extras the source put on it reach
        // the new screen.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        TestSupport.waitFor(() -> true);
        return controller;
    }

    private static void confirm() {
        // The merge screens ask for confirmation in an AlertDialog; the positive button starts the
        // merge.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    // Taps the check box of a row of a selection list
    private static void checkRow(ListView list, int position) {
        // A row view is built fresh from the adapter and its check box clicked, so the adapter's
        // listener runs without the row being laid out.
        list.getAdapter().getView(position, null, list).findViewById(R.id.checkBox).performClick();
    }

    // Presses the grabber of row "from" and releases over row "to"
    private static void drag(TouchListView list, int from, int to) {
        View grabber = list.getChildAt(from).findViewById(R.id.icon);
        // The press lands at the grabber's horizontal centre and at each row's vertical centre.
        // For example, with 100-pixel rows, dragging row 1 to row 0 presses at y=150 and releases
        // at y=50.
        float x = grabber.getLeft() + grabber.getWidth() / 2f;
        float y = list.getChildAt(from).getTop() + list.getChildAt(from).getHeight() / 2f;
        float toY = list.getChildAt(to).getTop() + list.getChildAt(to).getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down, move and up are spaced 10 ms apart, all at the grabber's x, so the list reads them
        // as one drag.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x, toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, toY, 0));
        TestSupport.waitFor(() -> true);
    }

    // The name shown in a row of the merge screen
    private static String name(ListView list, int position) {
        // The row is built fresh from the adapter, not read from a laid-out child, so it shows the
        // adapter's order right after a drag.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txtContactName)).getText().toString();
    }

    private static List<String> rowTexts(ListView list, int position) {
        return TestSupport.texts(list.getAdapter().getView(position, null, list));
    }

    // The non-empty data rows ("name:", "phone:", "email:", "org:", "photo") of each phone-book contact with this name
    private static List<List<String>> contactsNamed(String name) {
        // A TreeMap keyed by contact id keeps the contacts in a fixed order, and the query sorts
        // rows by _ID within each contact.
        Map<String, List<String>> book = new TreeMap<>();
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(Data.CONTENT_URI,
                new String[]{Data.CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DATA15}, null, null, Data._ID + " ASC")) {
            while (cursor.moveToNext()) {
                String mime = cursor.getString(1);
                String value = cursor.getString(2);
                // Photo rows count only when their blob in DATA15 is present, and other rows only
                // when DATA1 is non-empty. Known MIME types get short prefixes; any other keeps
                // its full MIME type as the prefix.
                String row = mime.equals(Photo.CONTENT_ITEM_TYPE) ? (cursor.getBlob(3) != null ? "photo" : null)
                        : value == null || value.isEmpty() ? null
                        : (mime.equals(StructuredName.CONTENT_ITEM_TYPE) ? "name" : mime.equals(Phone.CONTENT_ITEM_TYPE) ? "phone"
                        : mime.equals(Email.CONTENT_ITEM_TYPE) ? "email" : mime.equals(Organization.CONTENT_ITEM_TYPE) ? "org" : mime)
                        + ":" + value;
                // A list is made for every contact id, even one whose rows were all skipped.
                List<String> rows = book.computeIfAbsent(cursor.getString(0), k -> new ArrayList<>());
                if (row != null) {
                    rows.add(row);
                }
            }
        }
        List<List<String>> found = new ArrayList<>();
        for (List<String> rows : book.values()) {
            // The match is exact and case-sensitive on the name row.
            if (rows.contains("name:" + name)) {
                // Sorting lets the tests compare regardless of row order; for example "phone:+1
                // 555 0101" comes before "phone:555 0199" because '+' sorts before '5'.
                Collections.sort(rows);
                found.add(rows);
            }
        }
        return found;
    }

    // One merge backup, recorded and shown in My backups, whose file holds these originals
    private static void assertMergeBackUp(int count, String... names) throws Exception {
        ArrayList<ContactBackUp> backUps = ApplicationData.getSharedInstance().getContactBackUps();
        // Exactly one backup per test, so a selection merge of several groups must still write a
        // single backup.
        assertEquals(1, backUps.size());
        ContactBackUp backUp = backUps.get(0);
        assertEquals(AppConstant.MERGE_BACKUP, backUp.getType());
        assertEquals(count, backUp.getContactsCount());
        File file = new File(backUp.getFilePath());
        // The file name has to be "Merge backup_" followed by 14 digits and ".vcf".
        assertTrue(file.getName(), file.getName().matches("Merge backup_\\d{14}\\.vcf"));
        String vcf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // With limit -1, split keeps empty pieces, so n cards give n+1 pieces; for two cards that
        // is 3 pieces, minus 1, giving 2.
        assertEquals(count, vcf.split("BEGIN:VCARD", -1).length - 1);
        List<String> fn = new ArrayList<>();
        for (String line : vcf.split("\r?\n")) {
            if (line.startsWith("FN:")) {
                fn.add(line.substring(3));
            }
        }
        // Both lists are sorted, so the order of the cards does not matter, but repeats do: two
        // Bob Stones need two FN lines.
        List<String> expected = new ArrayList<>(Arrays.asList(names));
        Collections.sort(expected);
        Collections.sort(fn);
        assertEquals(expected, fn);

        // A newly built My backups screen must list the backup, with "Merge backup" as the first
        // text of its row.
        BackUpListActivity myBackUps = Robolectric.buildActivity(BackUpListActivity.class).setup().get();
        ListView list = myBackUps.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Merge backup", rowTexts(list, 0).get(0));
    }
}
