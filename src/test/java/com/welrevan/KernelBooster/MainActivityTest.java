/*
 * Tests MainActivity's navigation drawer, the home button that toggles it, and the ad banners on
 * the four screens. Each test starts from Phone.reset and opens screens by tapping drawer
 * positions 0 to 3 through Phone.openScreen. The banner tests also change the static
 * premiumActivated flag or the shadow connectivity state before opening the activity.
 */
package com.welrevan.KernelBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Banner view ids indexed by drawer position, in the same order as the titles and screen
     * classes below.
     */
    private static final int[] BANNERS = {R.id.banner_dashboard_parent, R.id.banner_governor,
            R.id.banner_scheduler_parent, R.id.banner_misc};

    @Before
    public void setUp() throws Exception {
        Phone.reset();
    }

    @Test
    public void eachDrawerItemShowsItsScreenAndTitleAndHomeTogglesTheDrawer() throws Exception {
        MainActivity activity = Phone.openMain();
        String[] titles = {"Dashboard", "Governor", "Scheduler", "Miscellaneous"};
        Class<?>[] screens = {DashboardParentFragment.class, GovernorFragment.class,
                SchedulerParentFragment.class, MiscellaneousFragment.class};
        // The Dashboard is shown before any drawer tap.
        assertTrue(screens[0].isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.container)));
        // Counting down from 3 means every position, including the Dashboard shown at start, is
        // reached by a tap that replaces another screen.
        for (int i = 3; i >= 0; i--) {
            Fragment screen = Phone.openScreen(activity, i);
            assertTrue(screens[i].isInstance(screen));
            assertEquals(titles[i], activity.getSupportActionBar().getTitle());
        }

        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        View drawer = activity.findViewById(R.id.drawer);
        pressHome(activity);
        assertTrue(drawerLayout.isDrawerOpen(drawer));
        pressHome(activity);
        // isDrawerVisible is false only once the slide has fully ended, which is stricter than not
        // being open.
        assertFalse(drawerLayout.isDrawerVisible(drawer));
    }

    /**
     * Presses the action bar's home button, then draws frames until the drawer's slide ends: the
     * drawer moves as it is drawn.
     */
    private static void pressHome(MainActivity activity) throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        View screen = activity.getWindow().getDecorView();
        // Drawing into an offscreen bitmap the size of the decor view drives the drawer's slide;
        // 20 frames with a 100 ms settle each give the animation time to finish.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) {
            screen.draw(canvas);
            Start.settle(100);
        }
    }

    /**
     * Opens each screen in turn and checks that the banner on it has the given visibility.
     */
    private static void assertBanners(int visibility, MainActivity activity) throws Exception {
        for (int i = 0; i < 4; i++) {
            Phone.openScreen(activity, i);
            assertEquals(visibility, activity.findViewById(BANNERS[i]).getVisibility());
        }
    }

    @Test
    public void bannersOpenTheirLinks() throws Exception {
        MainActivity activity = Phone.openMain();
        String[] links = {"http://affiliate.example/mobile-app/homepage/", "http://partner.example/pldrp/homepage/",
                "http://promo.example/homepage/", "http://banner.example/register/"};
        for (int i = 0; i < 4; i++) {
            Phone.openScreen(activity, i);
            View banner = activity.findViewById(BANNERS[i]);
            assertEquals(View.VISIBLE, banner.getVisibility());
            banner.performClick();
            // A banner click starts an activity whose data string is the link at the same index.
            assertEquals(links[i], shadowOf(activity).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void bannersAreHiddenWithoutNetworkAndWithPremium() throws Exception {
        // A static flag; Phone.reset sets it back to false before the next test.
        MainActivity.premiumActivated = true;
        assertBanners(View.GONE, Phone.openMain());

        MainActivity.premiumActivated = false;
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection, so the banners stay hidden even without
        // premium.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertBanners(View.GONE, Phone.openMain());
    }
}
