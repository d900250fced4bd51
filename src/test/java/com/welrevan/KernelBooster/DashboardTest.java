/*
 * Checks the dashboard after Phone.reset: the per-core rows, the frequency donuts and the
 * processor details, then the life cycle of the fragment's updateThread. The tests reach the
 * dashboard as the child fragment inside MainActivity's container and read its private thread by
 * reflection. Start.settle runs the main looper in real time so the thread's passes can post their
 * results. The thread checks poll its state and stack trace with a deadline instead of relying on
 * a fixed delay.
 */
package com.welrevan.KernelBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.CircleProgress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    @Before
    public void setUp() throws Exception {
        Phone.reset();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString().trim();
    }

    private static Fragment dashboard(MainActivity activity) {
        Fragment parent = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        // The container holds a parent fragment, and the dashboard is the first fragment its child
        // manager lists; get(0) throws if it has none yet.
        return parent.getChildFragmentManager().getFragments().get(0);
    }

    private static Thread updateThread(Fragment dashboard) {
        return ReflectionHelpers.getField(dashboard, "updateThread");
    }

    private static boolean waitsInItsLoop(Thread thread) {
        // Object frames are skipped because Object.wait sits on top of a waiting thread's stack.
        // The first other frame decides, so the thread counts only when it is WAITING inside
        // DashboardFragment or a class whose name starts with it.
        for (StackTraceElement frame : thread.getStackTrace()) {
            if (!frame.getClassName().equals(Object.class.getName()))
                return thread.getState() == Thread.State.WAITING
                        && frame.getClassName().startsWith(DashboardFragment.class.getName());
        }
        // An empty stack, as for a thread that has already ended, counts as not waiting.
        return false;
    }

    @Test
    public void startLeadsToTheDashboardWithThePhonesValues() throws Exception {
        // Goes through StartActivity as the start command does and takes the first app activity it
        // starts.
        Activity activity = Start.next(Start.launch(new ArrayList<String>()));
        assertTrue(activity instanceof MainActivity);
        Start.settle(3000);

        // Cores: the current frequency's step of eight lights its bar; cores without cpufreq are
        // offline.
        assertEquals("1026 MHz", text(activity, 200));
        assertEquals("810 MHz", text(activity, 201));
        assertEquals("Offline", text(activity, 202));
        assertEquals("Offline", text(activity, 203));
        // 75 means six of the eight steps are lit; core 2 is offline and its bar stays at 0.
        assertEquals(75, ((ProgressBar) activity.findViewById(100)).getProgress());
        assertEquals(0, ((ProgressBar) activity.findViewById(102)).getProgress());

        // A donut per frequency with its share of the time: 1250 and 880 of 4140.
        assertEquals(30, ((CircleProgress) activity.findViewById(2000)).getProgress());
        // Progress is the truncated percentage: 1250 / 4140 is 30.2, giving 30, and 880 / 4140 is
        // 21.3, giving 21.
        assertEquals(21, ((CircleProgress) activity.findViewById(2007)).getProgress());
        // No id 2008 means there are exactly eight donuts, 2000 to 2007.
        assertNull(activity.findViewById(2008));

        assertEquals("ARMv7 Processor rev 0 (v7l)", text(activity, R.id.text_dashboard_processor));
        assertEquals("EXYNOS4412", text(activity, R.id.text_dashboard_chip_name));
        assertEquals("4", text(activity, R.id.text_dashboard_cores));
    }

    @Test
    public void theCoresKeepUpdatingWhileShown() throws Exception {
        MainActivity activity = Phone.openMain();
        Start.settle(1000);
        assertEquals("1026 MHz", text(activity, 200));

        // The files change after the first pass, so the new text can only come from a later pass
        // of the update loop; the six-second settle leaves time for one.
        Phone.write("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq", "1512000");
        // A value that is not a number shows the core as offline, like a core with no cpufreq.
        Phone.write("/sys/devices/system/cpu/cpu1/cpufreq/scaling_cur_freq", "N/A");
        Start.settle(6000);

        assertEquals("1512 MHz", text(activity, 200));
        // 1512 MHz is the top step, so the bar fills to 100.
        assertEquals(100, ((ProgressBar) activity.findViewById(100)).getProgress());
        assertEquals("Offline", text(activity, 201));
    }

    @Test
    public void leavingTheDashboardWhileAPassPostsDropsTheUpdate() throws Exception {
        MainActivity activity = Phone.openMain();
        // Waits, without running it, for the dashboard's next pass to post its update; the
        // governor screen then comes in before that update runs.
        for (long end = System.currentTimeMillis() + 10000;
                shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; ) {
            // An idle looper means nothing has been posted yet. The loop ends as soon as the pass
            // posts, or after ten seconds.
            Thread.sleep(10);
        }
        shadowOf((ListView) activity.findViewById(R.id.list_drawer)).performItemClick(1);
        // Runs the replace before the posted update, so that update meets a dashboard that has
        // already left. The test passes when running it throws nothing and the governor screen
        // stays.
        activity.getSupportFragmentManager().executePendingTransactions();
        Start.settle(500);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof GovernorFragment);
    }

    @Test
    public void aDashboardPausedThenDestroyedStopsItsUpdateThread() throws Exception {
        // Built without Start, so the controller can drive pause, stop and destroy one step at a
        // time.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Start.settle(500);
        Thread thread = updateThread(dashboard(controller.get()));

        // Paused, the thread ends its pass and then blocks in its own wait.
        controller.pause();
        for (long end = System.currentTimeMillis() + 15000;
                !waitsInItsLoop(thread) && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        // Destroying only once the thread waits in its own loop checks that destroy ends a thread
        // blocked there, not just one in the middle of a pass.
        controller.stop().destroy();

        // join gives up after ten seconds, and isAlive then tells whether the thread really ended.
        thread.join(10000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void aRecreatedDashboardViewEndsTheOldViewsUpdateThread() throws Exception {
        Fragment dashboard = dashboard(Phone.openMain());
        Thread first = updateThread(dashboard);

        // As a pager does with a page it scrolls away from and back to.
        FragmentManager manager = dashboard.getFragmentManager();
        // commitNow runs each transaction at once: detaching destroys the view and attaching
        // builds a new one.
        manager.beginTransaction().detach(dashboard).commitNow();
        manager.beginTransaction().attach(dashboard).commitNow();

        first.join(10000);
        assertFalse(first.isAlive());
        // The field is read again after the attach, so this is the thread started with the new
        // view.
        assertTrue(updateThread(dashboard).isAlive());
    }
}
