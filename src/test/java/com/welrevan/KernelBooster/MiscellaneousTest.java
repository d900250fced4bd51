package com.welrevan.KernelBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiscellaneousTest {

    @Before
    public void setUp() throws Exception {
        Phone.reset();
    }

    @Test
    public void showsThePhonesSettingsAndApplyWritesTheChoices() throws Exception {
        MainActivity activity = Phone.openMain();
        Phone.openScreen(activity, 3);
        SeekBar minBar = (SeekBar) activity.findViewById(R.id.seek_misc_min_freq);
        SeekBar maxBar = (SeekBar) activity.findViewById(R.id.seek_misc_max_freq);
        ToggleButton gentle = (ToggleButton) activity.findViewById(R.id.toggleButton_misc_gentle_fair_sleepers);
        ToggleButton archPower = (ToggleButton) activity.findViewById(R.id.toggleButton_misc_arch_power);
        Spinner schedMc = (Spinner) activity.findViewById(R.id.spinner_misc_schedule_mc);
        Spinner cpuIdle = (Spinner) activity.findViewById(R.id.spinner_misc_cpu_idle_mode);
        Spinner tcp = (Spinner) activity.findViewById(R.id.spinner_misc_tcp_congestion_control);
        assertEquals(0, minBar.getProgress());
        assertEquals(7, maxBar.getProgress());
        assertTrue(gentle.isChecked());
        assertFalse(archPower.isChecked());
        assertEquals(0, schedMc.getSelectedItemPosition());
        assertEquals("AFTR", cpuIdle.getSelectedItem());
        assertEquals("cubic", tcp.getSelectedItem());

        minBar.setProgress(1);
        maxBar.setProgress(6);
        assertEquals("486 MHz", ((TextView) activity.findViewById(R.id.text_misc_min_freq)).getText());
        assertEquals("1242 MHz", ((TextView) activity.findViewById(R.id.text_misc_max_freq)).getText());
        gentle.setChecked(false);
        schedMc.setSelection(2);
        cpuIdle.setSelection(3);
        tcp.setSelection(2);
        activity.findViewById(R.id.btn_misc).performClick();

        assertEquals("486000", Phone.read("/sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq"));
        assertEquals("1242000", Phone.read("/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq"));
        assertEquals("2", Phone.read("/sys/devices/system/cpu/sched_mc_power_savings"));
        assertEquals("3", Phone.read("/sys/module/cpuidle/parameters/enable_mask"));
        assertEquals("westwood", Phone.read("/proc/sys/net/ipv4/tcp_congestion_control"));
        // Each feature is written on its own; arch power comes last.
        assertEquals("NO_ARCH_POWER", Phone.read("/sys/kernel/debug/sched_features"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("NO_GENTLE_FAIR_SLEEPERS", prefs.getString("gentle_fair_sleepers", null));
        assertEquals("1242000", prefs.getString("max_freq", null));
        assertEquals("3", prefs.getString("cpu_idle_mode", null));
    }
}
