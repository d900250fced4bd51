package com.welrevan.KernelBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.CircleProgress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    @Test
    public void startLeadsToTheDashboardWithThePhonesValues() throws Exception {
        Activity activity = Start.next(Start.launch(new ArrayList<String>()));
        assertTrue(activity instanceof MainActivity);
        Start.settle(3000);

        // Cores: the current frequency's step of eight lights its bar; cores without cpufreq are
        // offline.
        assertEquals("1026 MHz", text(activity, 200));
        assertEquals("810 MHz", text(activity, 201));
        assertEquals("Offline", text(activity, 202));
        assertEquals("Offline", text(activity, 203));
        assertEquals(75, ((ProgressBar) activity.findViewById(100)).getProgress());
        assertEquals(0, ((ProgressBar) activity.findViewById(102)).getProgress());

        // A donut per frequency with its share of the time: 1250 and 880 of 4140.
        assertEquals(30, ((CircleProgress) activity.findViewById(2000)).getProgress());
        assertEquals(21, ((CircleProgress) activity.findViewById(2007)).getProgress());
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

        Phone.write("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq", "1512000");
        Phone.write("/sys/devices/system/cpu/cpu1/cpufreq/scaling_cur_freq", "N/A");
        Start.settle(6000);

        assertEquals("1512 MHz", text(activity, 200));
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
            Thread.sleep(10);
        }
        shadowOf((ListView) activity.findViewById(R.id.list_drawer)).performItemClick(1);
        activity.getSupportFragmentManager().executePendingTransactions();
        Start.settle(500);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof GovernorFragment);
    }
}
