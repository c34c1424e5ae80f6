/*
 * Robolectric tests of the rate prompt MainActivity shows every fifth launch, and of back
 * navigation from another tab. Each launch here also drops ApplicationData's shared instance, like
 * a real restart. A local test server answers the app's requests, and tearDown waits for pending
 * AsyncTasks before stopping it.
 */
package com.ellario.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.design.widget.TabLayout;

import com.ellario.TestSupport;
import com.ellario.data.ApplicationData;
import com.nortevia.contactmanager.lite.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the main screen does at each launch (rate prompt) and on back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityLaunchTest {

    /**
     * The prompt is matched word for word, so any change to its text breaks these tests.
     */
    private static final String RATE_TEXT =
            "Do you like Contact Manager? Please take a moment to rate it. Thank you for your support!";

    private StandInServer server;
    private ActivityController<MainActivity> running;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshPhone();
        server = TestSupport.startServer(Paths.get("stubs/server/data"));
    }

    @After
    public void tearDown() {
        // Waiting first keeps a task from the last launch from reaching a server that is already
        // stopped.
        TestSupport.waitForBackground();
        server.stop();
    }


    /**
     * Quits the running app (its state goes, its stored preferences stay) and launches the main
     * screen again; returns the prompt this launch showed, or null.
     */
    private AlertDialog launch() {
        if (running != null) {
            // Pending replies are handled before the old activity is torn down, so their effect on
            // stored state lands before the next launch.
            TestSupport.waitForBackground();
            running.pause().stop().destroy();
        }
        ApplicationData.setSharedInstance(null);
        // Comparing with the dialog from before this launch tells a new prompt from a leftover
        // one; a dialog no longer showing counts as no prompt.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        running = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        return latest != before && latest.isShowing() ? latest : null;
    }

    private static String message(AlertDialog dialog) {
        // Returns null for a missing prompt, so assertEquals can compare it with the expected
        // text.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    private static void setNetwork(NetworkInfo network) {
        // A null active network makes the app see itself as offline.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        TestSupport.waitFor(() -> true);
    }

    @Test
    public void ratePromptOnEveryFifthLaunchUntilNever() {
        // First launch: the initial-backup offer, answered "No, thanks".
        AlertDialog first = launch();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.alert_body_initial_backup), message(first));
        press(first, DialogInterface.BUTTON_NEGATIVE);
        // Launches 2 to 4 show nothing, and launch 5 brings the rate prompt.
        for (int i = 2; i <= 4; i++) {
            assertNull("launch " + i, launch());
        }
        AlertDialog rate = launch();
        assertEquals(RATE_TEXT, message(rate));
        assertEquals("Rate", rate.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", rate.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Never", rate.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        press(rate, DialogInterface.BUTTON_NEUTRAL);
        // After Never, no later launch asks again; this is checked up to launch 11.
        for (int i = 6; i <= 11; i++) {
            assertNull("launch " + i, launch());
        }
    }

    @Test
    public void ratePromptLaterAsksAgainFiveLaunchesOnRateOpensTheStoreForGood() {
        ApplicationData appData = ApplicationData.getSharedInstance();
        // With the backup offer off and four launches already counted, the next launch is the
        // fifth and shows the rate prompt, which is answered Later.
        appData.setIsInitialBackUpReq(false);
        appData.setNoOfTimesAppOpened(4);
        press(launch(), DialogInterface.BUTTON_NEGATIVE);
        // Later restarts the five-launch wait: four quiet launches, then the prompt again.
        for (int i = 1; i <= 4; i++) {
            assertNull("launch " + i + " after Later", launch());
        }
        AlertDialog rate = launch();
        assertEquals(RATE_TEXT, message(rate));
        press(rate, DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(running.get()).getNextStartedActivity();
        // Rate must start a market intent for the app's own package, after which no prompt returns
        // within five launches.
        assertEquals(Uri.parse("market://details?id=" + running.get().getPackageName()), store.getData());
        for (int i = 1; i <= 5; i++) {
            assertNull("launch " + i + " after Rate", launch());
        }
    }

    @Test
    public void ratePromptWaitsWhileOfflineOrAnotherPromptShows() {
        ApplicationData.getSharedInstance().setNoOfTimesAppOpened(4);
        // Fifth launch, but the initial-backup offer is still due: only that shows.
        AlertDialog offer = launch();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.alert_body_initial_backup), message(offer));
        press(offer, DialogInterface.BUTTON_NEGATIVE);
        // Set to 9 so the next launch is the tenth, a multiple of five.
        ApplicationData.getSharedInstance().setNoOfTimesAppOpened(9);
        // The current network is saved so it can be restored after the offline launch.
        NetworkInfo network = ((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        setNetwork(null);
        assertNull("tenth launch offline", launch());
        setNetwork(network);
        // The prompt skipped while offline does not show at launch 11 either; it waits a full five
        // launches and returns at launch 15.
        for (int i = 11; i <= 14; i++) {
            assertNull("launch " + i, launch());
        }
        assertEquals(RATE_TEXT, message(launch()));
    }

    @Test
    public void backReturnsToContactsThenLeaves() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // Selecting tab 3 through the TabLayout must move the ViewPager along with it.
        tabs.getTabAt(3).select();
        TestSupport.waitFor(() -> true);
        assertEquals(3, activity.getViewPager().getCurrentItem());

        // The first back press returns both the pager and the tabs to tab 0 instead of leaving.
        activity.onBackPressed();
        TestSupport.waitFor(() -> true);
        assertEquals(0, activity.getViewPager().getCurrentItem());
        assertEquals(0, tabs.getSelectedTabPosition());
        assertFalse(activity.isFinishing());

        // Pressed on the first tab, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
