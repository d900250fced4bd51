package com.welrevan.KernelBooster;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GovernorTest {
    private static final String ONDEMAND = "/sys/devices/system/cpu/cpufreq/ondemand/";

    @Before
    public void setUp() throws Exception {
        Phone.reset();
    }

    @Test
    public void applyWritesTheGovernorAndTheBarsTunables() throws Exception {
        MainActivity activity = Phone.openMain();
        Phone.openScreen(activity, 1);
        assertEquals("Governor", activity.getSupportActionBar().getTitle());
        assertEquals("ondemand", ((Spinner) activity.findViewById(R.id.spinner_governor)).getSelectedItem());

        ((SeekBar) activity.findViewById(R.id.seek_main_kernel)).setProgress(55);
        GovernorBarView graph = (GovernorBarView) activity.findViewById(R.id.bar_governor);
        assertEquals(45, graph.batteryPercent, 0);
        assertEquals(55, graph.performancePercent, 0);

        activity.findViewById(R.id.btn_governor).performClick();

        assertEquals("ondemand", Phone.read("/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor"));
        assertEquals("82", Phone.read(ONDEMAND + "up_threshold"));
        assertEquals("85000", Phone.read(ONDEMAND + "sampling_rate"));
        assertEquals("3", Phone.read(ONDEMAND + "sampling_down_factor"));
        assertEquals("10", Phone.read(ONDEMAND + "down_differential"));
        assertEquals("30", Phone.read(ONDEMAND + "freq_step"));
        assertEquals("1", Phone.read(ONDEMAND + "io_is_busy"));
        assertEquals("1", Phone.read(ONDEMAND + "ignore_nice_load"));
        assertEquals("ondemand", PreferenceManager.getDefaultSharedPreferences(activity).getString("governor", null));
        assertEquals(82, PreferenceManager.getDefaultSharedPreferences(activity).getInt("governor_value1", 0));
        assertEquals("Settings applied", ShadowToast.getTextOfLatestToast());
    }
}
