/*
 * Robolectric tests of the prompts MainActivity shows at launch depending on the
 * latest-application reply from a local test server. Each launch destroys the previous activity
 * and builds a new one, but ApplicationData is never reset between launches, so counters such as
 * getNoOfTimesAppOpenedLatestApp grow from launch to launch. One test walks the promoted-app
 * banner through its single showing. The other edits the server's apps.txt to announce a newer
 * version of this app and checks the normal and forced update prompts.
 */
package com.ellario.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.TextView;

import com.ellario.TestSupport;
import com.ellario.customview.DownloadableView;
import com.ellario.data.ApplicationData;
import com.nortevia.contactmanager.lite.R;
import com.nortevia.contactmanager.lite.StartUpActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launch prompts MainActivity shows from the stand-in server's latest-app reply. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityLaunchPromptsTest {

    /**
     * Gives each test a fresh folder for the edited data copies made by storeWithVersion.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer server;
    private ApplicationData appData;
    private ActivityController<MainActivity> launched;

    @Before
    public void setUp() throws Exception {
        // Nothing clears the shared state after this, so appData is the same instance for the
        // whole test.
        TestSupport.freshPhone();
        appData = ApplicationData.getSharedInstance();
    }

    @After
    public void tearDown() {
        // server stays null if a test throws before starting it.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void promotedAppShowsOnTheLaunchesTheCountersSelect() {
        server = TestSupport.startServer(Paths.get("stubs/server/data"));

        MainActivity main = launch();
        // First launch: the initial-backup offer is the one prompt.
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.alert_body_initial_backup), message(offer));
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // One idle of the main looper lets the click's posted work run.
        TestSupport.waitFor(() -> true);

        // Launch 5 asks for a rating instead (Never); launch 6 downloads the image and shows it.
        int[] counters = {1, 2, 3, 3, 4};
        // counters[i] is the expected count after launch i + 2. Launch 5, which asks for a rating,
        // leaves it at 3.
        for (int i = 0; i < counters.length; i++) {
            int expected = counters[i];
            main = launch();
            // The counter is the sync point: the banner's visibility is read only after the
            // counter reaches this launch's expected number.
            TestSupport.waitFor(() -> appData.getNoOfTimesAppOpenedLatestApp() == expected);
            boolean shown = main.findViewById(R.id.bgrAlert).getVisibility() == View.VISIBLE;
            // Only launch 6 shows the banner; the assertion message names the launch that failed.
            assertEquals("launch " + (i + 2), i + 2 == 6, shown);
            if (i + 2 == 5) {
                AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
                assertEquals(main.getString(R.string.btn_never), rate.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
                rate.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
                TestSupport.waitFor(() -> true);
            }
        }
        // The banner image must have been fetched and decoded into a non-empty bitmap.
        BitmapDrawable image = (BitmapDrawable) ((DownloadableView) main.findViewById(R.id.imgLatestApplication))
                .getImgView().getDrawable();
        assertTrue(image.getBitmap().getWidth() > 0);

        // Clicking the view tagged "2" must start a market intent for the promoted package and
        // hide the banner.
        main.findViewById(R.id.bgrAlert).findViewWithTag("2").performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals("market://details?id=com.nortevia.notes.lite", store.getDataString());
        assertEquals(View.GONE, main.findViewById(R.id.bgrAlert).getVisibility());

        // Shown once: the next launch leaves it out.
        appData.setResponseCode(null);
        main = launch();
        TestSupport.waitFor(() -> appData.getResponseCode() != null);
        assertEquals(View.GONE, main.findViewById(R.id.bgrAlert).getVisibility());
        // Clicking the view tagged "1" resets the counter to 0 even while the banner is hidden.
        main.findViewById(R.id.bgrAlert).findViewWithTag("1").performClick();
        assertEquals(0, appData.getNoOfTimesAppOpenedLatestApp());
    }

    @Test
    public void newerVersionOnTheServerShowsTheUpdatePrompt() throws Exception {
        // With the backup offer off, the update prompt is the first alert this launch shows.
        appData.setIsInitialBackUpReq(false); // answered on an earlier launch
        server = TestSupport.startServer(storeWithVersion("1.5"));
        MainActivity main = launch();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.alert_body_application_update_available), message(update));
        update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor(() -> true);
        assertFalse(main.isFinishing());

        // A normal update declined is not offered again for that version.
        ShadowAlertDialog.reset();
        launch();
        // The count reaching 2 marks this launch's reply as handled.
        TestSupport.waitFor(() -> appData.getNoOfTimesAppOpenedLatestApp() == 2);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A new integer part forces the update: either button closes the app.
        server.stop();
        server = TestSupport.startServer(storeWithVersion("2.0"));
        main = launch();
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.alert_body_application_forced_update), message(forced));
        forced.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor(() -> true);
        // The forced path closes the app by starting StartUpActivity with the "exit" extra, which
        // that activity answers by finishing.
        Intent exit = shadowOf(main).getNextStartedActivity();
        assertEquals(StartUpActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue(exit.getBooleanExtra("exit", false));
        assertTrue(main.isFinishing());
    }

    private MainActivity launch() {
        if (launched != null) {
            launched.pause().stop().destroy();
        }
        // setup runs create, start, resume and visible, so prompts raised in those steps are
        // already shown when this returns.
        launched = Robolectric.buildActivity(MainActivity.class).setup();
        return launched.get();
    }

    /** A copy of the stand-in's store naming another latest version of this app. */
    private Path storeWithVersion(String version) throws IOException {
        Path source = Paths.get("stubs/server/data");
        Path copy = folder.newFolder().toPath();
        // Files.walk visits a directory before its contents, so each file's parent folder already
        // exists when it is copied.
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Resolving by string lets the copy live on a different file system from the
                // source.
                Path target = copy.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        Path apps = copy.resolve("apps.txt");
        // Only this app's line with version 1.0 written exactly this way changes; any other text
        // is left as is.
        String text = new String(Files.readAllBytes(apps), StandardCharsets.UTF_8)
                .replace("com.nortevia.contactmanager.lite | 1.0 |", "com.nortevia.contactmanager.lite | " + version + " |");
        Files.write(apps, text.getBytes(StandardCharsets.UTF_8));
        return copy;
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
