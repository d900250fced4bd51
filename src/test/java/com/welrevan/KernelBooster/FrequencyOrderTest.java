/*
 * Writes cpu0's time_in_state with frequencies from highest to lowest. It checks that the
 * dashboard, governor and miscellaneous screens still order them from the lowest, giving the
 * numbers that DashboardTest and GovernorTest expect.
 */
package com.welrevan.KernelBooster;

import static org.junit.Assert.assertEquals;

import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.CircleProgress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FrequencyOrderTest {

    @Before
    public void setUp() throws Exception {
        Phone.reset();
    }

    @Test
    public void aTimeInStateListedFromTheTopReadsAsTheSameOnEveryScreen() throws Exception {
        // Eight frequencies, 1512000 first and 384000 last, whose times add up to 4140000.
        Phone.write("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state", "1512000 880000\n1242000 190000\n"
                + "1026000 530000\n810000 460000\n702000 210000\n594000 280000\n486000 340000\n384000 1250000");
        MainActivity activity = Phone.openMain();
        Start.settle(2500);

        // Dashboard: bars, donuts and labels still run from the lowest frequency.
        assertEquals(75, ((ProgressBar) activity.findViewById(100)).getProgress());
        assertEquals(30, ((CircleProgress) activity.findViewById(2000)).getProgress());
        assertEquals(21, ((CircleProgress) activity.findViewById(2007)).getProgress());

        // Governor: interactive's second value counts down from the maximum.
        Phone.openScreen(activity, 1);
        GovernorTest.applyAt30(activity, "interactive");
        assertEquals("810000", Phone.read("/sys/devices/system/cpu/cpufreq/interactive/hispeed_freq"));

        // Miscellaneous: the bars run from the lowest frequency.
        Phone.openScreen(activity, 3);
        SeekBar minBar = (SeekBar) activity.findViewById(R.id.seek_misc_min_freq);
        // Index 0 is the lowest frequency and 7, the last of eight, is the highest; one step up
        // from 0 shows 486 MHz, the second lowest.
        assertEquals(0, minBar.getProgress());
        assertEquals(7, ((SeekBar) activity.findViewById(R.id.seek_misc_max_freq)).getProgress());
        minBar.setProgress(1);
        assertEquals("486 MHz", ((TextView) activity.findViewById(R.id.text_misc_min_freq)).getText());
    }
}
