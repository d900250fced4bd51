/*
 * Robolectric tests of what happens when the boot-completed broadcast arrives. With
 * check_set_on_boot true, every setting saved in setUp is written back to its kernel file. With it
 * false, the files keep their earlier values. The writes happen off the test thread, so boot polls
 * the TCP congestion file until it changes or five seconds pass.
 */
package com.welrevan.KernelBooster;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetOnBootTest {
    private static final String CPU0 = "/sys/devices/system/cpu/cpu0/cpufreq/";
    private static final String TCP = "/proc/sys/net/ipv4/tcp_congestion_control";

    private Context context;

    @Before
    public void setUp() throws Exception {
        Phone.reset();
        context = RuntimeEnvironment.getApplication();
        // governor_value1 and governor_value4 end up as the conservative governor's up_threshold
        // (70) and down_threshold (25), as the first test checks; commit writes synchronously, so
        // every value is stored before the broadcast is sent.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("governor", "conservative").putInt("governor_class", 1)
                .putInt("governor_value1", 70).putInt("governor_value4", 25)
                .putString("scheduler_int", "noop").putString("scheduler_ext", "cfq")
                .putString("min_freq", "486000").putString("max_freq", "1242000")
                .putString("sched_mc_power_savings", "2").putString("cpu_idle_mode", "3")
                .putString("tcp_congestion_control", "westwood").commit();
    }

    private void boot(boolean setOnBoot) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("check_set_on_boot", setOnBoot).commit();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The receiver applies the settings on a thread of its own, TCP last.
        for (int waited = 0; waited < 5000 && Phone.read(TCP).equals("cubic"); waited += 100) {
            Start.settle(100);
        }
    }

    @Test
    public void withSetOnBootTheSavedSettingsAreAppliedAgain() throws Exception {
        boot(true);

        assertEquals("conservative", Phone.read(CPU0 + "scaling_governor"));
        assertEquals("70", Phone.read("/sys/devices/system/cpu/cpufreq/conservative/up_threshold"));
        assertEquals("25", Phone.read("/sys/devices/system/cpu/cpufreq/conservative/down_threshold"));
        assertEquals("noop", Phone.read("/sys/block/mmcblk0/queue/scheduler"));
        assertEquals("cfq", Phone.read("/sys/block/mmcblk1/queue/scheduler"));
        assertEquals("486000", Phone.read(CPU0 + "scaling_min_freq"));
        assertEquals("1242000", Phone.read(CPU0 + "scaling_max_freq"));
        assertEquals("2", Phone.read("/sys/devices/system/cpu/sched_mc_power_savings"));
        assertEquals("3", Phone.read("/sys/module/cpuidle/parameters/enable_mask"));
        assertEquals("westwood", Phone.read(TCP));
        // Never saved, so left alone.
        assertEquals("GENTLE_FAIR_SLEEPERS START_DEBIT NO_NEXT_BUDDY LAST_BUDDY CACHE_HOT_BUDDY NO_ARCH_POWER "
                + "NO_HRTICK DOUBLE_TICK LB_BIAS", Phone.read("/sys/kernel/debug/sched_features"));
    }

    @Test
    public void withoutSetOnBootNothingIsApplied() throws Exception {
        boot(false);

        assertEquals("ondemand", Phone.read(CPU0 + "scaling_governor"));
        // The untouched file lists every scheduler with the active one, cfq, in brackets, whereas
        // after a write the first test reads back only the chosen name.
        assertEquals("noop deadline [cfq] row", Phone.read("/sys/block/mmcblk0/queue/scheduler"));
        assertEquals("cubic", Phone.read(TCP));
    }
}
