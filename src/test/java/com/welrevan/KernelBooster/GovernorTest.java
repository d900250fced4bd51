/*
 * Drives the governor screen inside MainActivity. The spinner picks a governor, and the seek bar
 * sets a 0–100 level that GovernorBarView splits into battery and performance. Apply writes the
 * governor and its tunables, checked with Phone.read, and saves them as the governor and
 * governor_value1 to 9 preferences that BootReceiver reads back. Each governor family maps the bar
 * to its own values. Without premium, the bar springs back into 40–60 and the upgrade dialog leads
 * to the store.
 */
package com.welrevan.KernelBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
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
        // Performance follows the bar and battery is its complement, so 55 gives 55 and 45.
        assertEquals(45, graph.batteryPercent, 0);
        assertEquals(55, graph.performancePercent, 0);

        // Apply is pressed after the bar moves, so the written values are the ones for 55.
        activity.findViewById(R.id.btn_governor).performClick();

        assertEquals("ondemand", Phone.read("/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor"));
        assertEquals("82", Phone.read(ONDEMAND + "up_threshold"));
        assertEquals("85000", Phone.read(ONDEMAND + "sampling_rate"));
        assertEquals("3", Phone.read(ONDEMAND + "sampling_down_factor"));
        assertEquals("10", Phone.read(ONDEMAND + "down_differential"));
        assertEquals("30", Phone.read(ONDEMAND + "freq_step"));
        assertEquals("1", Phone.read(ONDEMAND + "io_is_busy"));
        assertEquals("1", Phone.read(ONDEMAND + "ignore_nice_load"));
        // The saved governor and its first value are the keys BootReceiver hands to the tuner
        // after a reboot.
        assertEquals("ondemand", PreferenceManager.getDefaultSharedPreferences(activity).getString("governor", null));
        assertEquals(82, PreferenceManager.getDefaultSharedPreferences(activity).getInt("governor_value1", 0));
        assertEquals("Settings applied", ShadowToast.getTextOfLatestToast());
    }

    private static int saved(MainActivity activity, int value) {
        // Defaults to -1, so a value never saved cannot pass for a saved 0.
        return PreferenceManager.getDefaultSharedPreferences(activity).getInt("governor_value" + value, -1);
    }

    /**
     * Chooses the governor, moves the bar to 30 and presses Apply.
     */
    static void applyAt30(MainActivity activity, String governor) throws Exception {
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner_governor);
        // Every entry is compared; with no match the selection stays as it was and the final
        // assertion fails.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(governor)) {
                spinner.setSelection(i);
            }
        }
        // Lets the spinner's selection callback run, so the screen is set up for the new governor
        // before the bar moves.
        Start.settle(200);
        ((SeekBar) activity.findViewById(R.id.seek_main_kernel)).setProgress(30);
        activity.findViewById(R.id.btn_governor).performClick();
        assertEquals(governor, Phone.read("/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor"));
    }

    @Test
    public void eachGovernorFamilyMapsTheBarToItsOwnTunables() throws Exception {
        // Puts conservative, interactive, lulzactive and smartass into the spinner's list.
        Phone.write("/sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors",
                "ondemand interactive conservative lulzactive smartass performance");
        MainActivity activity = Phone.openMain();
        Phone.openScreen(activity, 1);

        // Each apply saves fresh values from governor_value1 on; only as many are compared as the
        // family sets.
        applyAt30(activity, "conservative");
        assertEquals("80 95000 2 34 15", saved(activity, 1) + " " + saved(activity, 2) + " " + saved(activity, 3)
                + " " + saved(activity, 4) + " " + saved(activity, 5));
        // The fourth saved value, 34, is the one written as down_threshold.
        assertEquals("34", Phone.read("/sys/devices/system/cpu/cpufreq/conservative/down_threshold"));

        // The second value is the lowest of the five steps from the maximum that the bar reaches.
        applyAt30(activity, "interactive");
        assertEquals("90 810000 19000 34000", saved(activity, 1) + " " + saved(activity, 2) + " "
                + saved(activity, 3) + " " + saved(activity, 4));
        assertEquals("810000", Phone.read("/sys/devices/system/cpu/cpufreq/interactive/hispeed_freq"));

        applyAt30(activity, "lulzactive");
        assertEquals("81 2 2 38000 49000 5", saved(activity, 1) + " " + saved(activity, 2) + " "
                + saved(activity, 3) + " " + saved(activity, 4) + " " + saved(activity, 5) + " " + saved(activity, 6));

        applyAt30(activity, "smartass");
        // smartass is the only family here that fills all nine saved values.
        assertEquals("594000 486000 10800 51950 82 63 384000 384000 594000", saved(activity, 1) + " "
                + saved(activity, 2) + " " + saved(activity, 3) + " " + saved(activity, 4) + " " + saved(activity, 5)
                + " " + saved(activity, 6) + " " + saved(activity, 7) + " " + saved(activity, 8) + " " + saved(activity, 9));
    }

    @Test
    public void anUnknownGovernorCannotBeTuned() throws Exception {
        MainActivity activity = Phone.openMain();
        Phone.openScreen(activity, 1);

        ((Spinner) activity.findViewById(R.id.spinner_governor)).setSelection(3);
        Start.settle(200);

        // Index 3 of the default list is performance, a governor the screen has no tunables for,
        // so it shows the text view instead of an active bar.
        assertEquals("performance", ((Spinner) activity.findViewById(R.id.spinner_governor)).getSelectedItem());
        assertFalse(activity.findViewById(R.id.seek_main_kernel).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_governor).getVisibility());
    }

    @Test
    public void withoutPremiumTheBarReturnsInto40To60AndTheUpgradeDialogOpensTheStore() throws Exception {
        MainActivity activity = Phone.openMain();
        Phone.openScreen(activity, 1);
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seek_main_kernel);

        bar.setProgress(20);
        // setProgress alone does not call onStopTrackingTouch, so the listener is called as a
        // finished drag would call it. That is when the bar is pulled back: 20 becomes 40, and 90
        // becomes 60.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(40, bar.getProgress());
        bar.setProgress(90);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(60, bar.getProgress());

        // The latest dialog comes from the bar being pulled back, and its Yes button starts the
        // store link that MainActivity.showUpgradeDialog builds.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("This is a premium feature. Do you want to upgrade?", shadowOf(dialog).getMessage());
        Phone.click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.welrevan.KernelBooster",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
