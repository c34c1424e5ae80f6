/*
 * Drives the Call logs tab of MainActivity through Robolectric against calls inserted into the
 * phone's call-log provider, then checks three things: the rendered rows, the app's own
 * eContacts.db CallLog table and the shared ApplicationData. setUp inserts six calls for three
 * numbers, 10:00 to 10:50 today, and records the provider ids in ids. Tests move through the UI
 * with openCallLogTab, showTab, openDetails, longPress, clickAction and confirm. restartApp tears
 * down the activity and clears the shared ApplicationData, so the next openCallLogTab builds a
 * fresh MainActivity. The row readers rows, names and detailRows flatten each row into pipe-joined
 * strings, so one list compare checks text, call-type icon and SIM icon.
 */
package com.ellario.ui.calllog;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog.Calls;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.telephony.SubscriptionManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellario.TestSupport;
import com.ellario.data.AppConstant;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Call logs tab, from the main screen, on calls put in the phone's call-log stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallLogTabTest {

    private static final String ANN = "+1 555 0101";      // in the phone book, name cached by the phone
    private static final String STRANGER = "555 0999";    // in no contact
    private static final String FRANK = "555 0106";       // in the phone book, name cached by the phone

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Ten o'clock today, local time; every call is this plus whole minutes, so at() renders
     * exactly the time the app shows.
     */
    private final long base = time(10, 0);
    private final List<Integer> ids = new ArrayList<>();  // the phone's ids of the calls put in
    /**
     * Null between app runs: openCallLogTab builds MainActivity only when this is null, and
     * restartApp sets it back to null.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshPhone();
        // Empties the provider's call log, so the ids and counts below start from just these six
        // calls.
        app.getContentResolver().delete(Calls.CONTENT_URI, null, null);
        // Subscription 1 sits in SIM slot 1, subscription 2 in slot 2.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo());
        // Calls are inserted newest first, so ids.get(5) is Ann's missed call at 10:00: the last
        // inserted call, though the oldest by time.
        addCall(ANN, Calls.INCOMING_TYPE, 50, 125, "Ann Lee", "1");
        addCall(STRANGER, Calls.MISSED_TYPE, 40, 0, null, "1");
        addCall(FRANK, Calls.OUTGOING_TYPE, 30, 300, "Frank Moss", "2");
        addCall(ANN, Calls.OUTGOING_TYPE, 20, 60, "Ann Lee", "1");
        addCall(STRANGER, Calls.OUTGOING_TYPE, 10, 35, null, "2");
        addCall(ANN, Calls.MISSED_TYPE, 0, 0, "Ann Lee", "2");
    }

    @Test
    public void firstOpenImportsThePhoneCallLogAsGroupsLatestFirst() {
        ListView list = openCallLogTab();

        // The reading message is looked for among every dialog shown so far, so it is still found
        // after the import's dialog has closed.
        assertTrue(shownTexts().contains(app.getString(R.string.msg_reading_call_logs)));
        // One row per number, newest group first; each row shows its newest call: Ann's incoming
        // at 10:50 on subscription 1, shown as SIM 1.
        assertEquals(Arrays.asList(
                "Ann Lee|" + ANN + "|" + at(50) + "|incoming|SIM 1",
                "Unknown|" + STRANGER + "|" + at(40) + "|missed|SIM 1",
                "Frank Moss|" + FRANK + "|" + at(30) + "|outgoing|SIM 2"), rows(list));
        // Every call is stored, not one per group: all six rows.
        assertEquals(6, dbRows(null).size());
        // Type follows the Calls constants (3 missed, 2 outgoing); the SIM field is the inserted
        // PHONE_ACCOUNT_ID; the null cached name is stored as Unknown.
        assertEquals(Arrays.asList(at(40) + "|3|0|" + STRANGER + "|1|" + ids.get(1) + "|Unknown",
                at(10) + "|2|35|" + STRANGER + "|2|" + ids.get(4) + "|Unknown"), dbRows(STRANGER));
        // The saved id is the last inserted call's, not the latest by date; the insert order and
        // the times run opposite ways here.
        assertEquals((int) ids.get(5), ApplicationData.getSharedInstance().getLastCallLogId());
    }

    @Test
    public void laterVisitsAndRestartsShowTheSavedListAndAddNewCalls() {
        List<String> firstRows = rows(openCallLogTab());
        restartApp();
        // Calls gone from the phone stay in the app's own copy.
        app.getContentResolver().delete(Calls.CONTENT_URI, null, null);
        ListView list = openCallLogTab();
        assertEquals(firstRows, rows(list));

        // At 10:45 this call falls between Ann at 10:50 and the stranger at 10:40, so its new
        // group must land second.
        addCall("555 0777", Calls.INCOMING_TYPE, 45, 10, null, "2");
        // Leaving for tab 3 and returning to tab 1 is what makes the tab pick up the new call
        // here.
        showTab(3);
        showTab(1);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals(Arrays.asList(
                "Ann Lee|" + ANN + "|" + at(50) + "|incoming|SIM 1",
                "Unknown|555 0777|" + at(45) + "|incoming|SIM 2",
                "Unknown|" + STRANGER + "|" + at(40) + "|missed|SIM 1",
                "Frank Moss|" + FRANK + "|" + at(30) + "|outgoing|SIM 2"), rows(list));
        // 6 imported calls plus the new one give 7 rows; the saved id moves to the new call's.
        assertEquals(7, dbRows(null).size());
        assertEquals((int) ids.get(6), ApplicationData.getSharedInstance().getLastCallLogId());

        List<String> shown = rows(list);
        restartApp();
        assertEquals(shown, rows(openCallLogTab()));
    }

    @Test
    public void tappingARowListsTheGroupsCallsWithTypeTimeAndDuration() {
        // Row 0 is Ann's group, so the details list all three of her calls, newest first.
        CallLogDetailsActivity details = openDetails(0);

        assertEquals("Ann Lee", details.getSupportActionBar().getTitle());
        // Durations read mm:ss: 125 s gives 02:05 and 60 s gives 01:00. The missed call's duration
        // view is not visible, so its entry has only three parts.
        assertEquals(Arrays.asList(
                "Incoming|" + ANN + "|" + at(50) + "|02:05",
                "Outgoing|" + ANN + "|" + at(20) + "|01:00",
                "Missed|" + ANN + "|" + at(0)), detailRows(details));
    }

    @Test
    public void deletingAGroupFromItsDetailsRemovesItsCallsOnly() {
        ListView list = openCallLogTab();
        // Row 1 is the stranger's group, with two calls.
        CallLogDetailsActivity details = openDetails(1);

        shadowOf(details).clickMenuItem(R.id.action_delete);
        confirm(true);
        TestSupport.waitFor(details::isFinishing);
        // Pausing and resuming main is the test's way of making the tab reload after the details
        // screen finishes.
        main.pause().resume();

        assertEquals(Arrays.asList("Ann Lee", "Frank Moss"), names(list));
        assertEquals(Arrays.asList(), dbRows(STRANGER));
        // Only the stranger's 2 calls go, leaving 6 - 2 = 4.
        assertEquals(4, dbRows(null).size());
        restartApp();
        assertEquals(Arrays.asList("Ann Lee", "Frank Moss"), names(openCallLogTab()));
    }

    @Test
    public void longPressTapAndDeleteRemoveTheChosenGroups() {
        ListView list = openCallLogTab();

        // The long press starts selection with Ann's row; the later tap on row 2 adds Frank's.
        longPress(list, 0);
        list.performItemClick(list.getChildAt(2), 2, 2);
        clickAction(R.id.delete);
        confirm(true);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);

        assertEquals(Arrays.asList("Unknown"), names(list));
        // Ann's 3 calls and Frank's 1 call are removed; the stranger's 2 calls are all that
        // remain.
        assertEquals(2, dbRows(STRANGER).size());
        assertEquals(2, dbRows(null).size());
        restartApp();
        assertEquals(Arrays.asList("Unknown"), names(openCallLogTab()));
    }

    @Test
    public void aLayoutWhileTheDeleteRunsMatchesTheListUntilTheDeleteIsShown() throws Exception {
        ListView list = openCallLogTab();
        longPress(list, 0);
        clickAction(R.id.delete);
        // Calls the fragment's dialog listener directly rather than pressing the button.
        fragment().onClick(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Spins until the AsyncTask pool has finished every task it was given, so the delete's
        // background part is done.
        while (pool.getCompletedTaskCount() != pool.getTaskCount()) {
            Thread.sleep(20);
        }
        // The background delete is done and the UI thread lays the list out before it reports back.
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom() - 1);
        TestSupport.waitFor(() -> !progressShowing());
        // Only Ann's group was selected, so the stranger and Frank remain once the progress dialog
        // closes.
        assertEquals(Arrays.asList("Unknown", "Frank Moss"), names(list));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void theCircleLetterTakesTheLayoutsTextSizeOnAHighDensityScreen() {
        View row = openCallLogTab().getChildAt(0);
        // getDimension already returns pixels for xhdpi, so the letter's text size must equal it
        // in pixels, within 0.1.
        assertEquals(app.getResources().getDimension(R.dimen.contact_circle_text_size),
                ((TextView) row.findViewById(R.id.firstLetter)).getTextSize(), 0.1f);
    }

    @Test
    public void aNewCallJoinsItsNumbersGroupAndOpensInItsDetails() {
        ListView list = openCallLogTab();
        // Minute 70 is 11:10; 3725 s is over an hour.
        addCall(STRANGER, Calls.INCOMING_TYPE, 70, 3725, null, "2");
        showTab(0);
        showTab(1);
        // Waits until the stranger's group has moved to the top, pushed there by the new newest
        // call.
        TestSupport.waitFor(() -> names(list).get(0).equals("Unknown"));

        // The group row now shows the newest call's type and SIM: incoming, subscription 2.
        assertEquals(Arrays.asList("Unknown|" + STRANGER + "|" + at(70) + "|incoming|SIM 2",
                "Ann Lee|" + ANN + "|" + at(50) + "|incoming|SIM 1",
                "Frank Moss|" + FRANK + "|" + at(30) + "|outgoing|SIM 2"), rows(list));
        // Hours appear once the call passes an hour: 3725 s gives 01:02:05, while 35 s stays
        // 00:35.
        assertEquals(Arrays.asList(
                "Incoming|" + STRANGER + "|" + at(70) + "|01:02:05",
                "Missed|" + STRANGER + "|" + at(40),
                "Outgoing|" + STRANGER + "|" + at(10) + "|00:35"), detailRows(openDetails(0)));
    }

    @Test
    public void namesTheCallerFromThePhoneBookWhenTheListComesFromTheDatabase() {
        // The cached name is null, so the name shown after the restart must come from a phone-book
        // lookup.
        addCall("+44 20 7946 0958", Calls.INCOMING_TYPE, 60, 340, null, "1");  // Hugo Lind, not cached
        openCallLogTab();
        restartApp();

        // After the restart the list is built from the database; the new caller is first at 11:00.
        assertEquals(Arrays.asList("Hugo Lind", "Ann Lee", "Unknown", "Frank Moss"), names(openCallLogTab()));
        assertEquals(Arrays.asList(at(60) + "|1|340|+44 20 7946 0958|1|" + ids.get(6) + "|Hugo Lind"),
                dbRows("+44 20 7946 0958"));
        // Field 6 of the dbRows format is the name; a number with no contact is stored as Unknown.
        assertEquals("Unknown", dbRows(STRANGER).get(0).split("\\|")[6]);
    }

    @Test
    public void selectAllDeletesEveryGroupAndARestartDoesNotImportThePhoneLogAgain() {
        ListView list = openCallLogTab();
        // The long press on row 1 opens the selection bar, whose select-all then takes every
        // group.
        longPress(list, 1);
        clickAction(R.id.selectAll);
        clickAction(R.id.delete);
        confirm(true);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 0);
        // With no groups left, the tab shows its message view.
        assertEquals(View.VISIBLE, fragment().getView().findViewById(R.id.msg).getVisibility());
        assertEquals(0, dbRows(null).size());

        restartApp();
        ListView again = openCallLogTab();
        // The provider still holds the six calls, so an empty list shows they are not imported
        // again.
        assertEquals(0, again.getAdapter().getCount());
        addCall("555 0777", Calls.OUTGOING_TYPE, 80, 5, null, "1");
        showTab(0);
        showTab(1);
        // The new call is still picked up, so only calls already read are skipped.
        TestSupport.waitFor(() -> again.getAdapter().getCount() == 1);
        assertEquals(Arrays.asList("Unknown|555 0777|" + at(80) + "|outgoing|SIM 1"), rows(again));
        assertEquals(1, dbRows(null).size());
    }

    @Test
    public void answeringNoToADeleteKeepsEverything() {
        ListView list = openCallLogTab();
        longPress(list, 0);
        clickAction(R.id.delete);
        confirm(false);
        // Row 2 is Frank's group, with its single call.
        CallLogDetailsActivity details = openDetails(2);
        shadowOf(details).clickMenuItem(R.id.action_delete);
        confirm(false);

        assertFalse(details.isFinishing());
        assertEquals(1, detailRows(details).size());
        // Details is gone and main comes back to the front, as it would after Back.
        main.resume();
        assertEquals(Arrays.asList("Ann Lee", "Unknown", "Frank Moss"), names(list));
        assertEquals(6, dbRows(null).size());
    }

    // ------------------------------------------------------------------------------------------

    private MainActivity activity() {
        return main.get();
    }

    /** Opens the app when needed, selects the Call logs tab and waits for its list. */
    private ListView openCallLogTab() {
        if (main == null) {
            // setup() takes the activity through create, start and resume.
            main = Robolectric.buildActivity(MainActivity.class).setup();
        }
        showTab(1);
        ListView list = fragment().getListView();
        // Waits for an adapter and for the reading dialog to close, so callers see the full list.
        TestSupport.waitFor(() -> list.getAdapter() != null && !progressShowing());
        return list;
    }

    private void showTab(int index) {
        TabLayout tabs = activity().findViewById(R.id.tabs);
        // Tab 1 is Call logs; the tests switch to 0 or 3 and back to make the tab check the phone
        // log again.
        tabs.getTabAt(index).select();
        TestSupport.waitFor(() -> true);
    }

    private CallLogFragment fragment() {
        // Finds the page by type among the attached fragments, since the pager builds its own
        // fragments; no match fails the test.
        for (Fragment fragment : activity().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CallLogFragment) {
                return (CallLogFragment) fragment;
            }
        }
        throw new AssertionError("no call log page");
    }

    private void restartApp() {
        // Runs the full teardown order before dropping the controller.
        main.pause().stop();
        activity().finish();
        main.destroy();
        main = null;
        // Clearing the shared instance makes the next run rebuild it, as a fresh process would.
        ApplicationData.setSharedInstance(null);
    }

    private CallLogDetailsActivity openDetails(int position) {
        ListView list = openCallLogTab();
        list.performItemClick(list.getChildAt(position), position, position);
        // The row tap only asks to start the details screen; the intent is taken from the shadow
        // and built by hand.
        Intent intent = shadowOf(activity()).getNextStartedActivity();
        // Main is paused the way it would be under the details screen, so a later resume behaves
        // like returning from it.
        main.pause();
        return Robolectric.buildActivity(CallLogDetailsActivity.class, intent).setup().get();
    }

    private void confirm(boolean yes) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails early if no confirmation is showing, rather than pressing a button on a closed
        // dialog.
        assertTrue(dialog.isShowing());
        dialog.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        // Positive answers may run the delete behind a progress dialog; waiting for it to close
        // lets the list settle.
        TestSupport.waitFor(() -> !progressShowing());
    }

    private static boolean progressShowing() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private static List<String> shownTexts() {
        List<String> out = new ArrayList<>();
        // Gathers the visible texts of each shown dialog's window.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            out.addAll(TestSupport.texts(dialog.getWindow().getDecorView()));
        }
        return out;
    }

    /** A long press on a row as the finger makes it. */
    private static void longPress(ListView list, int position) {
        // Subtracts the first visible position to turn an adapter position into a child index.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advances the main looper past the tap and long-press timeouts, with 100 ms spare, so the
        // long-press check fires before the finger lifts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(
                ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100));
        // Same downTime and point as the DOWN, so the view treats both events as one gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        TestSupport.waitFor(() -> true);
    }

    /** Clicks an action of the selection bar. */
    private void clickAction(int id) {
        View action = find(activity().getWindow().getDecorView(), id);
        // A missing or hidden action fails with its id rather than a NullPointerException.
        assertTrue("no action " + id, action != null);
        action.performClick();
        TestSupport.waitFor(() -> true);
    }

    private static View find(View view, int id) {
        // Depth-first search; only visible matches count, so a hidden view with the same id is not
        // clicked.
        if (view.getId() == id && view.getVisibility() == View.VISIBLE) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Each row: name|number|time|call-type icon|SIM icon. */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, so rows beyond the screen
            // are read too.
            View row = list.getAdapter().getView(i, null, list);
            out.add(text(row, R.id.name) + "|" + text(row, R.id.number) + "|" + text(row, R.id.dateTime) + "|"
                    + type(row.findViewById(R.id.icon)) + "|" + sim(row.findViewById(R.id.simIcon)));
        }
        return out;
    }

    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(text(list.getAdapter().getView(i, null, list), R.id.name));
        }
        return out;
    }

    /** Each call of the details: type label|number|time|duration when shown. */
    private static List<String> detailRows(CallLogDetailsActivity details) {
        ListView list = details.findViewById(R.id.listView);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            View duration = row.findViewById(R.id.callDuration);
            // The duration part is added only when its view is visible, so missed calls give three
            // fields.
            out.add(text(row, R.id.callTypeStr) + "|" + text(row, R.id.number) + "|" + text(row, R.id.dateTime)
                    + (duration.getVisibility() == View.VISIBLE ? "|" + ((TextView) duration).getText() : ""));
        }
        return out;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String type(ImageView icon) {
        // Names the icon by the drawable resource it was loaded from; any other resource gives
        // "?", which fails the compare.
        int res = shadowOf(icon.getDrawable()).getCreatedFromResId();
        return res == R.drawable.icon_incoming_call ? "incoming" : res == R.drawable.icon_outgoing_call ? "outgoing"
                : res == R.drawable.icon_missed_call ? "missed" : "?";
    }

    private static String sim(ImageView icon) {
        if (icon.getVisibility() != View.VISIBLE) {
            // A hidden SIM icon is reported as no SIM rather than read.
            return "no SIM";
        }
        int res = shadowOf(icon.getDrawable()).getCreatedFromResId();
        return res == R.drawable.icon_sim1 ? "SIM 1" : res == R.drawable.icon_sim2 ? "SIM 2" : "?";
    }

    /** The app database's CallLog rows (all, or of one number): time|type|duration|number|SIM|phone id|name. */
    private List<String> dbRows(String number) {
        // Opens the app's database file read-only for each call and closes it afterwards, so the
        // app's own connection is not disturbed.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("eContacts.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        List<String> out = new ArrayList<>();
        // A null number reads all rows; rows come in rowID order, which is the order they were
        // stored.
        try (Cursor c = db.query("CallLog", null, number == null ? null : "number = ?",
                number == null ? null : new String[]{number}, null, null, "rowID")) {
            while (c.moveToNext()) {
                // Column indexes 1, 2, 4, 5, 6, 7 and 8 map to the fields named above; columns 0
                // and 3 are skipped.
                out.add(c.getString(1) + "|" + c.getInt(2) + "|" + c.getLong(4) + "|" + c.getString(5) + "|"
                        + c.getString(6) + "|" + c.getInt(7) + "|" + c.getString(8));
            }
        } finally {
            db.close();
        }
        return out;
    }

    /** Puts a call in the phone's call log, minutes after 10:00 today. */
    private void addCall(String number, int type, int minutes, long seconds, String cachedName, String subscription) {
        ContentValues values = new ContentValues();
        values.put(Calls.NUMBER, number);
        values.put(Calls.TYPE, type);
        // Whole minutes in milliseconds: 45 gives base + 2,700,000, that is 10:45.
        values.put(Calls.DATE, base + minutes * 60000L);
        values.put(Calls.DURATION, seconds);
        values.put(Calls.CACHED_NAME, cachedName);
        values.put(Calls.PHONE_ACCOUNT_ID, subscription);
        // Keeps the provider's id from the returned URI, so tests can compare it with the id the
        // app saves.
        ids.add((int) ContentUris.parseId(app.getContentResolver().insert(Calls.CONTENT_URI, values)));
    }

    /** A call's time as the app shows it. */
    private String at(int minutes) {
        // Same base and arithmetic as addCall, formatted with the app's own call-log format, so
        // strings match exactly.
        return AppConstant.CALL_LOG_READ_DATE_TIME_FORMAT.format(new Date(base + minutes * 60000L));
    }

    private static long time(int hour, int minute) {
        // Today's date at the given time, with seconds and milliseconds zeroed so that computed
        // times compare exactly.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
