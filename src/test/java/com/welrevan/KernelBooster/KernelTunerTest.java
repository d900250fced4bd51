/*
 * Tests KernelTuner and CpuData against the real /sys and /proc files that Phone.reset copies back
 * before each test. A test first edits or deletes those files with Phone.write or Files.delete,
 * then calls the tuner, then reads the files back to check what was written. The roottools.su
 * property is the only state kept outside the files: one test sets it and the @After method clears
 * it. Two tests need more from the machine: one bind-mounts a temp file over /proc/stat, which
 * needs mount rights, and one checks POSIX permissions.
 */
package com.welrevan.KernelBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class KernelTunerTest {
    /**
     * Parent folder of the per-governor tunable folders such as ondemand/ and conservative/.
     */
    private static final String CPUFREQ = "/sys/devices/system/cpu/cpufreq/";
    /**
     * cpu0's cpufreq folder, where the frequency limits are read and written.
     */
    private static final String CPU0 = "/sys/devices/system/cpu/cpu0/cpufreq/";

    private KernelTuner tuner;

    @Before
    public void setUp() throws Exception {
        // Every test starts from the same kernel values and flags, because earlier tests rewrite
        // or delete device files.
        Phone.reset();
        tuner = new KernelTuner(RuntimeEnvironment.getApplication());
    }

    @After
    public void restoreRootShell() {
        // Clearing it in @After runs even when an assertion fails, so a missing su path never
        // leaks into later tests.
        System.clearProperty("roottools.su");
    }

    @Test
    public void theActiveItemIsTheBracketedOne() {
        // The scheduler list read from the device holds cfq in brackets; with no bracketed entry,
        // or with null, the result is an empty string rather than an exception.
        assertEquals("cfq", tuner.parseActiveItem(tuner.getMmcblk0Schedulers()));
        assertEquals("", tuner.parseActiveItem(new String[]{"noop", "deadline"}));
        assertEquals("", tuner.parseActiveItem(null));
    }

    @Test
    public void processorAndChipNameComeFromTheirCpuinfoLines() throws Exception {
        // The expected values end in a space, so the parsed text is compared without trimming.
        assertEquals("ARMv7 Processor rev 0 (v7l) ", tuner.getProcessorName());
        assertEquals("EXYNOS4412 ", tuner.getChipName());

        // Saved here and written back in finally, so the file is whole again even if an assertion
        // below fails.
        String cpuinfo = Phone.read("/proc/cpuinfo");
        // With only a model name line, neither the processor line nor the chip line is present, so
        // both getters fall back to "N/A".
        Phone.write("/proc/cpuinfo", "model name\t: Some CPU");
        try {
            assertEquals("N/A", tuner.getProcessorName());
            assertEquals("N/A", tuner.getChipName());
        } finally {
            Phone.write("/proc/cpuinfo", cpuinfo);
        }
    }

    @Test
    public void timeInStateSkipsLinesThatDoNotParseAndCountsTimesInThousands() throws Exception {
        // Trace: "384000 1250999" gives 384000 and 1250999/1000 = 1250 by integer division; the
        // middle line is skipped; "810000 460500" gives 460.
        Phone.write("/sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state",
                "384000 1250999\nnot a frequency\n810000 460500");

        assertEquals(Arrays.asList(384000, 810000), tuner.getAvailableFrequencies());
        assertEquals(Arrays.asList(1250, 460), tuner.getTimeInStateAndTotal());
        // getTimeInStateAndTotal sets this field as it goes, so it must be called first; 1250 +
        // 460 = 1710.
        assertEquals(1710, tuner.totalFreqTime);
    }

    @Test
    public void aCoreWithoutANumericFrequencyIsOffline() throws Exception {
        // cpu0 reads 1026000 from the restored files; cpu1's text is not a number, and cpu2 and
        // cpu3 also come out Offline from the files as restored.
        Phone.write("/sys/devices/system/cpu/cpu1/cpufreq/scaling_cur_freq", "unknown");

        assertEquals(Arrays.asList("1026000", "Offline", "Offline", "Offline"), tuner.getCurrentFrequencies(4));
    }

    @Test
    public void governorTunablesAreWrittenByModeAndOnlyWhereTheirFilesExist() throws Exception {
        // Deleting this file shows that an absent tunable is skipped and is not created.
        Files.delete(Paths.get(CPUFREQ + "ondemand/freq_step"));

        // The fifth value goes to freq_step, as conservative/freq_step receiving 15 shows. In
        // ondemand mode that file is deleted, so 5 is written nowhere while 1 to 4, 6 and 7 land
        // in their files.
        tuner.applyGovernorTunables("ondemand", 0, 1, 2, 3, 4, 5, 6, 7, 8, 9);
        tuner.applyGovernorTunables("conservative", 1, 11, 12, 13, 14, 15, 16, 17, 18, 19);

        assertEquals("1 2 3 4 6 7", Phone.read(CPUFREQ + "ondemand/up_threshold") + " "
                + Phone.read(CPUFREQ + "ondemand/sampling_rate") + " " + Phone.read(CPUFREQ + "ondemand/sampling_down_factor")
                + " " + Phone.read(CPUFREQ + "ondemand/down_differential") + " " + Phone.read(CPUFREQ + "ondemand/io_is_busy")
                + " " + Phone.read(CPUFREQ + "ondemand/ignore_nice_load"));
        assertFalse(new File(CPUFREQ + "ondemand/freq_step").exists());
        assertEquals("14", Phone.read(CPUFREQ + "conservative/down_threshold"));
        assertEquals("15", Phone.read(CPUFREQ + "conservative/freq_step"));
    }

    @Test
    public void withoutRootNothingIsReadOrWritten() throws Exception {
        // Pointing the su path at a file that doesn't exist leaves no root shell. Reads then give
        // null, an empty list or "N/A", and scaling_governor keeps the "ondemand" of the restored
        // files.
        System.setProperty("roottools.su", "/nonexistent/su");

        assertNull(tuner.getAvailableGovernors());
        assertNull(tuner.getGovernor());
        assertTrue(tuner.getAvailableFrequencies().isEmpty());
        assertEquals("N/A", tuner.getProcessorName());
        tuner.setCpuGovernor("performance");
        assertEquals("ondemand", Phone.read("/sys/devices/system/cpu/cpu0/cpufreq/scaling_governor"));
    }

    @Test
    public void cpuUsageCountsUserTimeAsBusyAndIowaitAsIdle() throws Exception {
        // The temp file is bind-mounted over /proc/stat so the test decides what both samples
        // read; the finally block unmounts it and deletes it.
        Path stat = Files.createTempFile("stat", null);
        assertEquals(0, new ProcessBuilder("mount", "--bind", stat.toString(), "/proc/stat").inheritIO().start().waitFor());
        try {
            CpuData cpuData = new CpuData(RuntimeEnvironment.getApplication());
            // The same two-sample scenario is run against both implementations in turn.
            for (Callable<Float> usage : Arrays.<Callable<Float>>asList(tuner::getCpuUsage, cpuData::getCpuLoad)) {
                // Between the two samples: user 60, system 20, idle 10 and iowait 10.
                Phone.write(stat.toString(), "cpu  1000 0 500 8000 500 0 0 0 0 0");
                // The rewrite lands 150 ms in, so the test passes only if the first sample is read
                // before it and the second after it.
                Thread next = new Thread(() -> {
                    try {
                        Thread.sleep(150);
                        Phone.write(stat.toString(), "cpu  1060 0 520 8010 510 0 0 0 0 0");
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                });
                next.start();
                // Deltas: busy = user 60 + system 20 = 80, and idle 10 + iowait 10 = 20, so the
                // total is 100 and 80/100 = 0.8. That result holds only if iowait counts as idle.
                assertEquals(0.8f, usage.call(), 0.0001f);
                // Joining stops this thread's rewrite from overlapping the next iteration's first
                // write.
                next.join();
            }
        } finally {
            // Runs even when an assertion fails, so /proc/stat is never left bound to a deleted
            // temp file.
            new ProcessBuilder("umount", "/proc/stat").inheritIO().start().waitFor();
            Files.delete(stat);
        }
    }

    @Test
    public void rootReadsAndWritesLeaveTheKernelFilesWritableByRootAlone() throws Exception {
        // Exercises every root read and write path on both classes, then checks that none of the
        // touched files can be written by others.
        CpuData cpuData = new CpuData(RuntimeEnvironment.getApplication());
        cpuData.getAvailableGovernors();
        cpuData.getAvailableSchedulers();
        cpuData.getCurrentFrequencies(2);
        cpuData.setFrequencies("384000", "1512000");
        cpuData.setScheduler("noop");
        // The tuner's limits are written after CpuData's, so cpu0 ends with 486000 and 1242000.
        tuner.setCpuFreqLimits("486000", "1242000");
        tuner.setMmcblk0Scheduler("deadline");
        tuner.setMmcblk1Scheduler("deadline");

        assertEquals("486000 1242000", Phone.read(CPU0 + "scaling_min_freq") + " " + Phone.read(CPU0 + "scaling_max_freq"));
        for (String path : new String[]{CPU0 + "scaling_available_governors", CPU0 + "scaling_cur_freq",
                CPU0 + "scaling_min_freq", CPU0 + "scaling_max_freq", "/sys/devices/system/cpu/cpu1/cpufreq/scaling_cur_freq",
                "/sys/block/mmcblk0/queue/scheduler", "/sys/block/mmcblk1/queue/scheduler"}) {
            // The path is passed as the failure message, so a failure names the offending file.
            assertFalse(path, Files.getPosixFilePermissions(Paths.get(path)).contains(PosixFilePermission.OTHERS_WRITE));
        }
    }
}
