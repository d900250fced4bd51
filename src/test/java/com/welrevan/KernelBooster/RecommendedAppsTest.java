/*
 * Robolectric tests of MainActivity's second pager page and its switch. Moving to page 1 retitles
 * the action bar and locks the drawer, and moving back to page 0 restores both. Unchecking the
 * recommended-apps box leaves a single page with its indicator hidden. With no active network the
 * page's list holds one "No more apps" row. Each test opens MainActivity through Phone and changes
 * pages with showPage, which pauses before any assertion reads the screen.
 */
package com.welrevan.KernelBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class RecommendedAppsTest {

    @Before
    public void setUp() throws Exception {
        Phone.reset();
        // offers is static, so it is replaced before every test; each test starts with exactly
        // this one entry, whatever an earlier test left in it.
        MainActivity.offers = new HashMap<String, AppEntry>();
        MainActivity.offers.put("com.thesmartprojects.com.creditcardalarm", new AppEntry(false, null));
    }

    private static ViewPager showPage(MainActivity activity, int page) throws Exception {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        pager.setCurrentItem(page);
        // Pausing here with Start.settle(500) means callers assert only after this pause, not
        // straight after setCurrentItem.
        Start.settle(500);
        return pager;
    }

    @Test
    public void theSecondPageLocksTheDrawerUntilTheDashboardIsBack() throws Exception {
        MainActivity activity = Phone.openMain();
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        View drawer = activity.findViewById(R.id.drawer);

        showPage(activity, 1);
        assertEquals("Recommended Apps", activity.getSupportActionBar().getTitle());
        // LOCK_MODE_LOCKED_CLOSED keeps the drawer shut against swipes, and the toggle's drawer
        // indicator is expected to be off to match.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerLayout.getDrawerLockMode(drawer));
        assertFalse(activity.drawerToggle.isDrawerIndicatorEnabled());

        showPage(activity, 0);
        assertEquals("Dashboard", activity.getSupportActionBar().getTitle());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawerLayout.getDrawerLockMode(drawer));
        assertTrue(activity.drawerToggle.isDrawerIndicatorEnabled());
    }

    @Test
    public void turningShowRecommendedAppsOffLeavesTheDashboardAlone() throws Exception {
        MainActivity activity = Phone.openMain();

        MainActivity.recommendedAppsCheck.setChecked(false);
        Start.settle(500);

        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.indicator).getVisibility());
    }

    @Test
    public void withoutNetworkThereAreNoMoreApps() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes ConnectivityManager.getActiveNetworkInfo return null; it is
        // set before openMain so the activity sees no connection from the start.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = Phone.openMain();

        showPage(activity, 1);

        ViewGroup list = (ViewGroup) activity.findViewById(R.id.linear_recommended_apps1);
        assertEquals(1, list.getChildCount());
        assertEquals("No more apps", ((TextView) ((ViewGroup) list.getChildAt(0)).getChildAt(0)).getText());
    }
}
