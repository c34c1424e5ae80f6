/*
 * Robolectric tests of the main screen, each starting from TestSupport.freshPhone() and building
 * its own MainActivity, so no test depends on another. The first checks the four custom tabs, the
 * options list on the first page, and the fragment each tab brings up. The second checks that
 * after recreation from saved state the call-log page still loads its list. The third checks that
 * a failed interstitial load closes the blocking dialog and then either runs the callback or
 * finishes the activity.
 */
package com.ellario.ui;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.ellario.TestSupport;
import com.ellario.customview.CustomViewPager;
import com.ellario.ui.backup.BackUpFragment;
import com.ellario.ui.calllog.CallLogFragment;
import com.ellario.ui.contacts.ContactsFragment;
import com.ellario.ui.settings.SettingsFragment;
import com.nortevia.contactmanager.lite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.freshPhone();
    }

    @Test
    public void mainScreenShowsFourTabsAndEachTabsPage() {
        // setup() takes the activity through create, start and resume, so the tab and pager views
        // exist before they are read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        CustomViewPager pager = activity.getViewPager();
        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < 4; i++) {
            assertNotNull(tabs.getTabAt(i).getCustomView());
        }
        // The pager's first child is the Contacts page, and its list holds the account options.
        ListView options = pager.getChildAt(0).findViewById(R.id.listView);
        // Until an account is chosen: the phone-book header, All contacts with its count, the account row.
        assertEquals(3, options.getAdapter().getCount());
        // 13 is the phone-book size these tests expect after freshPhone(). The list texts are the
        // failure message, so a wrong count shows what was listed.
        assertTrue(TestSupport.texts(options).toString(), TestSupport.texts(options).contains("13"));

        Class<?>[] pages = {ContactsFragment.class, CallLogFragment.class, BackUpFragment.class, SettingsFragment.class};
        // Tabs are visited from last to first, so every selection changes the page, including the
        // final return to index 0, which is where the pager started.
        for (int i = 3; i >= 0; i--) {
            tabs.getTabAt(i).select();
            TestSupport.waitFor(() -> true);
            assertEquals(i, pager.getCurrentItem());
            Fragment shown = null;
            // The fragment manager holds every page the pager has made. The loop keeps the last
            // one whose user-visible hint is set; if none is set, shown stays null and the class
            // check below fails the test.
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment.getUserVisibleHint()) {
                    shown = fragment;
                }
            }
            assertEquals(pages[i], shown.getClass());
            assertNotNull(shown.getView());
        }
    }

    @Test
    public void recreatedFromSavedStateTheTabsLoadThePagesShown() {
        // recreate() destroys the activity and rebuilds it from its saved state, so the pages come
        // back through the fragment manager.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.recreate();
        MainActivity activity = controller.get();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        TestSupport.waitFor(() -> true);
        CallLogFragment shown = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // The restored call-log fragment is picked by type. The test passes once its list gets
            // an adapter, which shows that the page still loads its data after recreation.
            if (fragment instanceof CallLogFragment) {
                shown = (CallLogFragment) fragment;
            }
        }
        ListView calls = shown.getListView();
        TestSupport.waitFor(() -> calls.getAdapter() != null);
    }

    @Test
    public void aFailedInterstitialLoadEndsTheWaitOfTheBlockingDialog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A one-element array lets the lambda set the flag, because locals captured by a lambda
        // must be effectively final.
        boolean[] closed = {false};
        // true asks for the blocking dialog. The load is expected to fail here, which must run the
        // callback and close that dialog.
        activity.loadInterstitialAd("unit", true, () -> closed[0] = true);
        TestSupport.waitFor(() -> true);
        assertTrue(closed[0]);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // With no callback, the activity finishes as on a closed ad.
        activity.loadInterstitialAd("unit", true, null);
        TestSupport.waitFor(() -> true);
        assertTrue(activity.isFinishing());
    }
}
