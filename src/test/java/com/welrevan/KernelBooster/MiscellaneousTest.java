/*
 * Tests the Miscellaneous screen at drawer position 3. Its controls show the current kernel
 * values, and its Apply button writes the choices to the kernel files and saves them in the
 * default SharedPreferences. The tests also cover the warning when the maximum frequency is raised
 * above the current one, the disabling of controls whose kernel file or feature is missing, and
 * the help dialogs. Each test begins from Phone.reset, so the seek bars and spinners start from
 * the device files as restored.
 */
package com.welrevan.KernelBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class MiscellaneousTest {

    @Before
    public void setUp() throws Exception {
        Phone.reset();
    }

    @Test
    public void showsThePhonesSettingsAndApplyWritesTheChoices() throws Exception {
        MainActivity activity = Phone.openMain();
        // Position 3 is the Miscellaneous screen.
        Phone.openScreen(activity, 3);
        SeekBar minBar = (SeekBar) activity.findViewById(R.id.seek_misc_min_freq);
        SeekBar maxBar = (SeekBar) activity.findViewById(R.id.seek_misc_max_freq);
        ToggleButton gentle = (ToggleButton) activity.findViewById(R.id.toggleButton_misc_gentle_fair_sleepers);
        ToggleButton archPower = (ToggleButton) activity.findViewById(R.id.toggleButton_misc_arch_power);
        Spinner schedMc = (Spinner) activity.findViewById(R.id.spinner_misc_schedule_mc);
        Spinner cpuIdle = (Spinner) activity.findViewById(R.id.spinner_misc_cpu_idle_mode);
        Spinner tcp = (Spinner) activity.findViewById(R.id.spinner_misc_tcp_congestion_control);
        // The seek bars index the list of available frequencies: 0 is the lowest, and 7 matches
        // the current maximum from the restored files.
        assertEquals(0, minBar.getProgress());
        assertEquals(7, maxBar.getProgress());
        assertTrue(gentle.isChecked());
        assertFalse(archPower.isChecked());
        assertEquals(0, schedMc.getSelectedItemPosition());
        assertEquals("AFTR", cpuIdle.getSelectedItem());
        assertEquals("cubic", tcp.getSelectedItem());

        minBar.setProgress(1);
        maxBar.setProgress(6);
        // The labels show the frequency in MHz: index 1 is 486000 kHz, shown as "486 MHz", and
        // index 6 is 1242000, shown as "1242 MHz".
        assertEquals("486 MHz", ((TextView) activity.findViewById(R.id.text_misc_min_freq)).getText());
        assertEquals("1242 MHz", ((TextView) activity.findViewById(R.id.text_misc_max_freq)).getText());
        gentle.setChecked(false);
        // For sched_mc and cpu idle the position itself is written (2 and 3); for TCP the item at
        // position 2, westwood, is written.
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
        // The saved values follow the written ones: the gentle toggle, off, is stored as the NO_
        // prefixed feature name, max_freq in kHz, and cpu idle as its index string.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals("NO_GENTLE_FAIR_SLEEPERS", prefs.getString("gentle_fair_sleepers", null));
        assertEquals("1242000", prefs.getString("max_freq", null));
        assertEquals("3", prefs.getString("cpu_idle_mode", null));
    }

    @Test
    public void aFrequencyAboveTheCurrentMaximumWarnsAndTurnsSetOnBootOff() throws Exception {
        // Lowering the current maximum to 1242000 makes the max bar start at index 6, one step
        // below the highest frequency.
        Phone.write("/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq", "1242000");
        // commit writes the preference before the activity is built, so checkSetOnBoot starts
        // checked.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("check_set_on_boot", true).commit();
        MainActivity activity = Phone.openMain();
        Phone.openScreen(activity, 3);
        assertTrue(MainActivity.checkSetOnBoot.isChecked());
        SeekBar maxBar = (SeekBar) activity.findViewById(R.id.seek_misc_max_freq);
        assertEquals(6, maxBar.getProgress());

        // Index 7, 1512000, is above the current maximum of 1242000, which triggers the warning.
        maxBar.setProgress(7);
        activity.findViewById(R.id.btn_misc).performClick();

        assertEquals("High frequency", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(MainActivity.checkSetOnBoot.isChecked());
        // The default passed is true, so false proves the preference was actually stored as false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("check_set_on_boot", true));
        // The limits are applied all the same.
        assertEquals("1512000", Phone.read("/sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq"));
    }

    @Test
    public void whatThePhoneLacksIsDisabledWithItsHint() throws Exception {
        // The feature list has no gentle fair sleepers entry but does have NO_ARCH_POWER, so only
        // the gentle toggle should be disabled.
        Phone.write("/sys/kernel/debug/sched_features", "START_DEBIT NO_ARCH_POWER");
        // Without these two files, their spinners are disabled and their hint texts are shown.
        Files.delete(Paths.get("/sys/devices/system/cpu/sched_mc_power_savings"));
        Files.delete(Paths.get("/sys/module/cpuidle/parameters/enable_mask"));
        MainActivity activity = Phone.openMain();
        Phone.openScreen(activity, 3);

        assertFalse(activity.findViewById(R.id.toggleButton_misc_gentle_fair_sleepers).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_misc_gentle_fair_sleepers).getVisibility());
        assertTrue(activity.findViewById(R.id.toggleButton_misc_arch_power).isEnabled());
        assertEquals(View.GONE, activity.findViewById(R.id.text_misc_arch_power).getVisibility());
        assertFalse(activity.findViewById(R.id.spinner_misc_schedule_mc).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_misc_schedule_mc).getVisibility());
        assertFalse(activity.findViewById(R.id.spinner_misc_cpu_idle_mode).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_misc_cpu_idle_mode).getVisibility());

        // Applying with controls disabled saves nothing for them, while arch power, enabled and
        // shown off, is still saved.
        activity.findViewById(R.id.btn_misc).performClick();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertNull(prefs.getString("gentle_fair_sleepers", null));
        assertEquals("NO_ARCH_POWER", prefs.getString("arch_power", null));
        assertNull(prefs.getString("sched_mc_power_savings", null));
        assertNull(prefs.getString("cpu_idle_mode", null));
    }

    @Test
    public void eachHelpButtonExplainsItsSetting() throws Exception {
        MainActivity activity = Phone.openMain();
        Phone.openScreen(activity, 3);
        // Three parallel arrays indexed together: button, dialog topic and help text.
        int[] buttons = {R.id.imgBtn_help_gentle, R.id.imgBtn_help_arch, R.id.imgBtn_help_schedule_mc,
                R.id.imgBtn_help_cpu_idle, R.id.imgBtn_help_tcp};
        int[] topics = {R.string.gentle_fair_sleepers, R.string.arch_power, R.string.schedule_multicore_power_savings,
                R.string.cpu_idle_mode, R.string.tcp_congestion_control};
        int[] texts = {R.string.help_gentle, R.string.help_arch, R.string.help_schedule_mc, R.string.help_cpu_idle,
                R.string.help_tcp};

        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Help - " + activity.getString(topics[i]), shadowOf(dialog).getTitle());
            assertEquals(activity.getString(texts[i]), shadowOf(dialog).getMessage());
            // The neutral button closes the dialog before the next button is tested.
            Phone.click(dialog, AlertDialog.BUTTON_NEUTRAL);
            assertFalse(dialog.isShowing());
        }
    }
}
