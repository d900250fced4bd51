/*
 * Robolectric tests of the I/O scheduler screen, screen 2 of MainActivity. Picking a scheduler in
 * the spinner fills the bar view, and the apply button writes that name to mmcblk0's scheduler
 * file and to the scheduler_int preference. The external tab does the same for mmcblk1 and
 * scheduler_ext, but only when MainActivity.premiumActivated is set. Without premium, an upgrade
 * dialog appears and the tab stays at 0. With premium but no mmcblk1 scheduler file, a toast
 * reports that the kernel lacks support.
 */
package com.welrevan.KernelBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.Spinner;
import android.widget.TabHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {

    @Before
    public void setUp() throws Exception {
        Phone.reset();
    }

    private static Spinner chooseScheduler(MainActivity activity, int position) throws Exception {
        Spinner spinner = (Spinner) activity.findViewById(R.id.spinner_scheduler);
        // Positions follow the spinner's list: the tests pick 0 for noop and 2 for cfq.
        spinner.setSelection(position);
        Start.settle(200);
        return spinner;
    }

    /**
     * Opens the scheduler screen, taps its external tab and returns the tab then shown.
     */
    private static int tapExternalTab(MainActivity activity) throws Exception {
        Phone.openScreen(activity, 2);
        TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
        // Child 1 of the tab widget is the external tab; callers compare the tab left current with
        // 0, when the switch is refused, or 1, when it is accepted.
        tabHost.getTabWidget().getChildAt(1).performClick();
        Start.settle(200);
        return tabHost.getCurrentTab();
    }

    @Test
    public void internalTabAppliesTheChoiceToMmcblk0() throws Exception {
        MainActivity activity = Phone.openMain();
        Phone.openScreen(activity, 2);
        assertEquals("cfq", ((Spinner) activity.findViewById(R.id.spinner_scheduler)).getSelectedItem());

        // noop ranks 1st of 13 for battery, 12th for multitasking and 2nd for performance.
        chooseScheduler(activity, 0);
        SchedulerBarView bars = (SchedulerBarView) activity.findViewById(R.id.bar_scheduler);
        // Each expected value is (14 - rank) / 13 × 100: 1st gives 13/13 = 100, 12th gives 2/13 =
        // 15.38 and 2nd gives 12/13 = 92.31; the 0.01 delta absorbs the rounding.
        assertEquals(100, bars.batteryPercent, 0.01);
        assertEquals(15.38, bars.multitaskingPercent, 0.01);
        assertEquals(92.31, bars.performancePercent, 0.01);

        activity.findViewById(R.id.btn_scheduler).performClick();

        assertEquals("noop", Phone.read("/sys/block/mmcblk0/queue/scheduler"));
        assertEquals("noop", PreferenceManager.getDefaultSharedPreferences(activity).getString("scheduler_int", null));
    }

    @Test
    public void externalTabWithPremiumAppliesTheChoiceToMmcblk1() throws Exception {
        // premiumActivated is static and set before openMain, so it is in place from the moment
        // the activity opens.
        MainActivity.premiumActivated = true;
        MainActivity activity = Phone.openMain();
        assertEquals(1, tapExternalTab(activity));
        assertEquals("deadline", ((Spinner) activity.findViewById(R.id.spinner_scheduler)).getSelectedItem());

        chooseScheduler(activity, 2);
        activity.findViewById(R.id.btn_scheduler).performClick();

        assertEquals("cfq", Phone.read("/sys/block/mmcblk1/queue/scheduler"));
        assertEquals("cfq", PreferenceManager.getDefaultSharedPreferences(activity).getString("scheduler_ext", null));
    }

    @Test
    public void withoutPremiumTheExternalTabAsksForTheUpgradeAndNoCloses() throws Exception {
        MainActivity activity = Phone.openMain();

        assertEquals(0, tapExternalTab(activity));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The external scheduler is a premium feature. Do you want to upgrade?",
                shadowOf(dialog).getMessage());
        Phone.click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withPremiumButNoMmcblk1TheExternalTabIsNotSupported() throws Exception {
        // Files.delete throws NoSuchFileException if the file is already gone, so this test relies
        // on the scheduler file existing when it starts.
        Files.delete(Paths.get("/sys/block/mmcblk1/queue/scheduler"));
        MainActivity.premiumActivated = true;
        MainActivity activity = Phone.openMain();

        assertEquals(0, tapExternalTab(activity));
        assertEquals("Your kernel does not support the external scheduler.", ShadowToast.getTextOfLatestToast());
    }
}
