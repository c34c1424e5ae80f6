/*
 * Checks each row of the settings tab, starting from a main screen on a fresh phone. In setUp, the
 * first-run help page is marked as seen and the backup offer is declined. openSettings selects the
 * fourth tab and returns the settings fragment's list, and clickRow taps a laid-out row and lets
 * the app settle. Robolectric only records started activities, so tests read the next started
 * intent and, where the next screen matters, build that activity from it. The language tests can
 * change the default locale, which tearDown puts back after background work has ended and the
 * server is stopped.
 */
package com.ellario.ui.settings;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ellario.TestSupport;
import com.ellario.data.ApplicationData;
import com.ellario.ui.MainActivity;
import com.nortevia.contactmanager.lite.R;
import com.nortevia.contactmanager.lite.StartUpActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import standin.server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * This app's package: the store and share links carry it as their id, and getIdentifier looks
     * up the raw pages in it.
     */
    private static final String PKG = "com.nortevia.contactmanager.lite";

    private StandInServer server;
    /**
     * The default locale at start, kept so that tearDown can restore it after a test switches the
     * app's language.
     */
    private Locale locale;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        locale = Locale.getDefault();
        TestSupport.freshPhone();
        server = TestSupport.startServer(Paths.get("stubs/server/data"));
        // The user has passed the first-run help page and answered the initial-backup offer.
        ApplicationData.getSharedInstance().setShouldInfoShow(false);
        main = launch(null);
        // Tests later read getLatestAlertDialog, so the offer shown at launch is dismissed first;
        // the negative button declines it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    @After
    public void tearDown() {
        // Waits for the app's background tasks before stopping the server, so that none of them is
        // still using it when it goes away.
        TestSupport.waitForBackground();
        server.stop();
        Locale.setDefault(locale);
    }

    private static MainActivity launch(Intent intent) {
        // With a null intent, Robolectric builds the default launch intent for MainActivity.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }


    private static ListView openSettings(MainActivity activity) {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        tabs.getTabAt(3).select();
        TestSupport.waitFor(() -> true);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SettingsFragment) {
                return fragment.getView().findViewById(R.id.listView);
            }
        }
        throw new AssertionError("no settings page");
    }

    private static void clickRow(ListView list, int position) {
        // getChildAt counts from the first visible row, so the position matches the row index only
        // while the list is not scrolled.
        list.performItemClick(list.getChildAt(position), position, position);
        TestSupport.waitFor(() -> true);
    }

    @Test
    public void settingsListShowsSevenOptionsWithIconsInOrder() {
        ListView list = openSettings(main);
        assertEquals(Arrays.asList("My account", "Rate Contact Manager", "Share Contact Manager", "About us", "Help",
                "More apps", "Change language"), TestSupport.texts(list));
        for (int i = 0; i < 7; i++) {
            ImageView icon = list.getChildAt(i).findViewById(R.id.icon);
            // A row without an icon drawable would leave this null.
            assertNotNull("icon of row " + i, icon.getDrawable());
        }
    }

    @Test
    public void rateOpensTheStorePage() {
        // Without checkActivities, Robolectric records any started intent, so the market: link
        // counts as opened.
        clickRow(openSettings(main), 1);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=" + PKG), store.getData());
    }

    @Test
    public void rateFallsBackToTheWebPageWithoutAStore() {
        // A phone with a browser but no store app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("some.browser", "some.browser.Browser");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        // The browser's filter accepts VIEW of http and https only, so only the web fallback can
        // resolve.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);

        clickRow(openSettings(main), 1);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Either scheme passes; the page must name the package in its id query parameter.
        assertTrue(page.getDataString(), page.getScheme().startsWith("http"));
        assertEquals(PKG, page.getData().getQueryParameter("id"));
    }

    @Test
    public void shareOffersAChooserForTheShareText() {
        clickRow(openSettings(main), 2);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The subject and text are read from the wrapped SEND intent, which the chooser carries as
        // EXTRA_INTENT.
        assertEquals("Share via", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Contact Manager", send.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        assertTrue(text, text.contains("Contact Manager") && text.contains("details?id=" + PKG));
    }

    @Test
    public void aboutUsAndHelpShowTheirPagesAndBackReturns() {
        ListView list = openSettings(main);
        // Each entry holds the row position, the expected toolbar title and the raw resource name
        // of its page; the Help row's page is titled Info.
        String[][] rows = {{"3", "About us", "about_us"}, {"4", "Info", "help"}};
        for (String[] row : rows) {
            clickRow(list, Integer.parseInt(row[0]));
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
            WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
            assertEquals(row[1], ((Toolbar) page.findViewById(R.id.toolbar)).getTitle().toString());
            String url = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
            assertEquals("file:///android_res/raw/" + row[2] + ".html", url);
            // The page the URL names ships with the app.
            assertTrue(page.getResources().getIdentifier(row[2], "raw", PKG) != 0);
            // Back finishes only the web page; the main screen that started it stays alive.
            page.onBackPressed();
            assertTrue(page.isFinishing());
            assertFalse(main.isFinishing());
        }
    }

    @Test
    public void changeLanguageRestartsTheAppInSpanish() {
        clickRow(openSettings(main), 6);
        AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog lists languages in order, and index 1 must be Spanish.
        assertEquals("Español", languages.getListView().getAdapter().getItem(1).toString());
        shadowOf(languages).clickOnItem(1);
        TestSupport.waitFor(() -> true);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The app will restart to apply the new language.", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);

        // Confirming finishes the main screen; the intent it starts is handed to StartUpActivity
        // below, so the language takes effect on a fresh start.
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        StartUpActivity startUp = Robolectric.buildActivity(StartUpActivity.class, restart).setup().get();
        // Two seconds covers the one second that StartUpActivityTest idles before the splash hands
        // over to its next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        MainActivity restarted = launch(shadowOf(startUp).getNextStartedActivity());
        // Spanish row texts and a Spanish app_name show that the resources switched, not just a
        // stored setting.
        assertEquals(Arrays.asList("Mi cuenta", "Valorar Gestor de contactos", "Compartir Gestor de contactos",
                "Quiénes somos", "Ayuda", "Más aplicaciones", "Cambiar idioma"), TestSupport.texts(openSettings(restarted)));
        assertEquals("Gestor de contactos", restarted.getString(R.string.app_name));
    }

    @Test
    public void cancellingTheRestartKeepsTheLanguage() {
        ListView list = openSettings(main);
        clickRow(list, 6);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        TestSupport.waitFor(() -> true);
        // Choosing Spanish opened the confirmation; its negative button cancels the switch.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor(() -> true);

        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
        // Clearing the shared instance makes getSharedInstance give a new one, so the check reads
        // the saved language and not a value held in memory.
        ApplicationData.setSharedInstance(null);
        assertEquals("en", ApplicationData.getSharedInstance().getAppLanguage());
        // The list can be opened again, and still offers both languages.
        clickRow(list, 6);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        // Still two languages after the cancelled switch.
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount());
    }
}
