/*
 * Covers the splash screen's routing. launch() builds StartUpActivity, idles the main looper for
 * one second so the splash can hand over, and returns the intent it started. A first run goes to
 * the info page, whose continue button opens the main screen and records that the page was seen. A
 * later run goes straight to the main screen, and an exit extra closes the app whether it comes at
 * launch or to a splash already running.
 */
package com.nortevia.contactmanager.lite;

import android.content.Intent;
import android.os.Looper;

import com.ellario.TestSupport;
import com.ellario.data.ApplicationData;
import com.ellario.ui.MainActivity;
import com.ellario.ui.settings.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartUpActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshPhone();
    }

    /** Launches as the launcher does and returns the screen the splash opens. */
    private Intent launch() {
        StartUpActivity startUp = Robolectric.buildActivity(StartUpActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(startUp.isFinishing());
        return shadowOf(startUp).getNextStartedActivity();
    }

    @Test
    public void firstRunShowsTheInfoPageAndContinueOpensTheMainScreen() {
        Intent info = launch();
        assertEquals(WebViewActivity.class.getName(), info.getComponent().getClassName());
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, info).setup().get();
        page.findViewById(R.id.btnContinue).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertFalse(ApplicationData.getSharedInstance().isShouldInfoShow());
    }

    @Test
    public void laterLaunchGoesStraightToTheMainScreen() {
        ApplicationData.getSharedInstance().setShouldInfoShow(false);
        // The flag is set and then the shared instance is dropped, so launch must read the saved
        // flag and not the in-memory one.
        ApplicationData.setSharedInstance(null);
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void exitIntentEndsTheApp() {
        Intent exit = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), StartUpActivity.class).putExtra("exit", true);
        StartUpActivity closed = Robolectric.buildActivity(StartUpActivity.class, exit).setup().get();
        assertTrue(closed.isFinishing());

        // Sent with CLEAR_TOP to a running launcher: it finishes and the splash opens nothing.
        org.robolectric.android.controller.ActivityController<StartUpActivity> running =
                Robolectric.buildActivity(StartUpActivity.class).setup();
        running.newIntent(exit);
        // Idling the same second that launch() uses shows the splash's pending hand-over was
        // dropped, not merely not yet due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(running.get().isFinishing());
        assertNull(shadowOf(running.get()).getNextStartedActivity());
    }
}
