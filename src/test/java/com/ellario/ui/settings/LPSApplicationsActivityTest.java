/*
 * Drives the More apps screen from end to end. Each test starts from a fresh phone and the main
 * screen, then opens the screen the way a user does, through the settings tab's sixth row
 * (openMoreApps). It then checks what the screen shows for a given server answer. The
 * StandInServer started on stubs/server/data serves the normal list. Tests that need a dead
 * server, a wrong reply or a broken download stop it and send the app's HTTP requests to a local
 * HttpServer instead, which tearDown stops. A ListView has row views only after measure and
 * layout, so tests lay it out at 720x1280 before reading its children.
 */
package com.ellario.ui.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellario.TestSupport;
import com.ellario.customview.DownloadableView;
import com.ellario.data.ApplicationData;
import com.ellario.ui.MainActivity;
import com.nortevia.contactmanager.lite.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import standin.server.StandInServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** More apps against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LPSApplicationsActivityTest {

    /**
     * Gives aListWithOnlyThisAppShowsTheNoRecordsText a scratch folder for its own server data
     * files; JUnit deletes it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;
    /**
     * Set only by tests that replace the StandInServer with a hand-written handler, and null
     * otherwise, which is why tearDown checks it before stopping.
     */
    private HttpServer otherServer;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshPhone();
        server = TestSupport.startServer(Paths.get("stubs/server/data"));
        // The initial-backup offer was answered before: no launch prompt, no latest-app request.
        ApplicationData.getSharedInstance().setIsInitialBackUpReq(false);
        // Built only after the flag above is cleared, so no launch prompt exists. Without this,
        // the prompt would be what getLatestAlertDialog returns, and the null check in
        // aListWithOnlyThisAppShowsTheNoRecordsText would fail.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
        if (otherServer != null) {
            otherServer.stop(0);
        }
    }

    @Test
    public void moreAppsListsTheServersOtherAppsAndOpensTheTappedOnesStorePage() {
        LPSApplicationsActivity screen = openMoreApps();
        ListView list = screen.findViewById(R.id.listView);
        // The adapter stays null when the request fails (see assertServerErrorAlert), so waiting
        // for it waits for a successful answer to arrive.
        TestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        // A ListView makes row views only during layout. Without measure and layout, getChildCount
        // is 0 and getChildAt returns null. At 1280 pixels high, all three rows fit, as the next
        // assertion requires.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        assertEquals(3, list.getChildCount());

        View first = list.getChildAt(0);
        assertEquals("Quick Notes", ((TextView) first.findViewById(R.id.title)).getText().toString());
        assertEquals("Notes and checklists that stay on your phone.", ((TextView) first.findViewById(R.id.desc)).getText().toString());
        assertEquals("Message Backup", ((TextView) list.getChildAt(2).findViewById(R.id.title)).getText().toString());
        for (int i = 0; i < 3; i++) {
            ImageView icon = ((DownloadableView) list.getChildAt(i).findViewById(R.id.appIcon)).getImgView();
            // Icons are fetched after the rows exist. The test takes the image view turning
            // visible as the sign that a row's icon is in place, and waits for each one before
            // reading its drawable.
            TestSupport.waitFor(() -> icon.getVisibility() == View.VISIBLE);
            assertNotNull(shadowOf(icon.getDrawable()));
            // Checking the exact class shows that a decoded bitmap was set, not some other
            // drawable.
            assertEquals(android.graphics.drawable.BitmapDrawable.class, icon.getDrawable().getClass());
        }

        // Taps the second row (position 1, id 1). Robolectric records the started intent instead
        // of opening a store, so the test reads it back from the screen's shadow.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.nortevia.callfilter", store.getDataString());
    }

    @Test
    public void failedRequestShowsTheServerErrorAlert() throws Exception {
        // No server answers.
        server.stop();
        LPSApplicationsActivity screen = openMoreApps();
        // The progress view turning GONE marks the end of the request, whether it succeeded or
        // failed; only then is the alert checked.
        TestSupport.waitFor(() -> screen.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertServerErrorAlert(screen);
        screen.finish();

        // A server answers with something that is not the app list.
        ShadowAlertDialog.reset();
        // Port 0 lets the system pick a free port, which is read back through getAddress() below.
        otherServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        otherServer.createContext("/", exchange -> {
            byte[] page = "<html><body>Service unavailable</body></html>".getBytes(StandardCharsets.UTF_8);
            // A 200 status with an HTML body: the HTTP request itself succeeds, so the error alert
            // can only come from the body not being read as the app list.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        otherServer.start();
        System.setProperty("http.proxyPort", Integer.toString(otherServer.getAddress().getPort()));
        LPSApplicationsActivity again = openMoreApps();
        TestSupport.waitFor(() -> again.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertServerErrorAlert(again);
        // A failed request is not an empty list: only the alert shows, and the no-records text
        // stays hidden.
        assertEquals(View.GONE, again.findViewById(R.id.noRecords).getVisibility());
    }

    @Test
    public void aListWithOnlyThisAppShowsTheNoRecordsText() throws Exception {
        server.stop();
        Path data = folder.newFolder().toPath();
        for (String table : new String[]{"users.txt", "versions.txt", "promotions.txt"}) {
            Files.write(data.resolve(table), new byte[0]);
        }
        // subList(2, 3) keeps the single line at index 2 of the stock apps.txt. With only that
        // entry, the adapter holds 0 rows. The screen therefore leaves that entry out (this app's
        // own, per the test name) and shows the no-records text without an error alert.
        Files.write(data.resolve("apps.txt"), Files.readAllLines(Paths.get("stubs/server/data/apps.txt")).subList(2, 3));
        // A new StandInServer is started on the scratch folder in place of the one stopped above.
        server = TestSupport.startServer(data);
        LPSApplicationsActivity screen = openMoreApps();
        ListView list = screen.findViewById(R.id.listView);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.noRecords).getVisibility());
        // No alert here: an empty list is a successful answer, unlike the failures in
        // failedRequestShowsTheServerErrorAlert.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anIconCutOffMidDownloadIsNotKeptAsTheWholeImage() throws Exception {
        server.stop();
        byte[] icon = Files.readAllBytes(Paths.get("stubs/server/data/img/icon_notes.png"));
        // Counts icon requests only, not the app-list request, so exactly the first icon download
        // is cut.
        AtomicInteger iconRequests = new AtomicInteger();
        otherServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        otherServer.createContext("/", exchange -> {
            byte[] body = icon;
            if (exchange.getRequestURI().getPath().endsWith("getapplist.php")) {
                // A one-app list whose icon_image is a relative path; the app turns it into the
                // full URL that is checked at the end.
                body = ("{\"code\":1,\"applist\":[{\"id\":\"2\",\"title\":\"Quick Notes\",\"desc\":\"Notes\",\"url\":\"u\","
                        + "\"package\":\"com.nortevia.notes.lite\",\"icon_image\":\"img/icon_notes.png\"}]}").getBytes(StandardCharsets.UTF_8);
            } else if (iconRequests.incrementAndGet() == 1) {
                // The connection drops halfway through the first download.
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write(icon, 0, icon.length / 2);
                exchange.getResponseBody().flush();
                // Throwing from the handler makes HttpServer drop the connection with the response
                // unfinished, and the lines below are not reached for this request.
                throw new IOException("connection lost");
            }
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        otherServer.start();
        System.setProperty("http.proxyPort", Integer.toString(otherServer.getAddress().getPort()));
        LPSApplicationsActivity screen = openMoreApps();
        ListView list = screen.findViewById(R.id.listView);
        TestSupport.waitFor(() -> list.getAdapter() != null);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        ImageView view = ((DownloadableView) list.getChildAt(0).findViewById(R.id.appIcon)).getImgView();
        TestSupport.waitFor(() -> view.getVisibility() == View.VISIBLE);

        String url = "http://www.apps.example/QuickContact/img/icon_notes.png";
        // The cache file is named by the decimal String hashCode of the full icon URL, so the test
        // recomputes that name from the URL the app builds.
        File cached = new File(ApplicationData.getSharedInstance().getImageDirectory(), String.valueOf(url.hashCode()));
        // Only the first icon request was cut, and any later one served the whole file. Matching
        // bytes therefore show that the half download was not left under the icon's name.
        assertArrayEquals(icon, Files.readAllBytes(cached.toPath()));
    }

    private void assertServerErrorAlert(LPSApplicationsActivity screen) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(alert);
        assertEquals(screen.getString(R.string.alert_body_server_error),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // An adapter that stays null shows that no list was set after the failure, not even an
        // empty one.
        assertNull(((ListView) screen.findViewById(R.id.listView)).getAdapter());
    }

    /**
     * Selects the fourth tab, clicks the settings list's sixth row, checks the recorded intent,
     * and builds the More apps activity from it itself, because Robolectric only records started
     * activities.
     */
    private LPSApplicationsActivity openMoreApps() {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(3).select();
        // waitFor is called with an already-true condition only for the pending main-thread work
        // it runs before testing, here the tab switch that brings in the settings fragment.
        TestSupport.waitFor(() -> true);
        SettingsFragment settings = null;
        // If no SettingsFragment is found, settings stays null and the next line fails with a
        // NullPointerException.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SettingsFragment) {
                settings = (SettingsFragment) fragment;
            }
        }
        ListView options = settings.getView().findViewById(R.id.listView);
        // getView(5, null, ...) builds the row for position 5 straight from the adapter, so the
        // click does not depend on the list having laid out its children.
        options.performItemClick(options.getAdapter().getView(5, null, options), 5, 5);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LPSApplicationsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(LPSApplicationsActivity.class, intent).setup().get();
    }
}
