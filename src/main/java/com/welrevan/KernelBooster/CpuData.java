/*
 * Reads and writes Linux kernel tuning files under /sys and /proc through a root shell from the
 * RootTools library, and reads /proc/stat and the cpu directory listing directly. The files cover
 * the CPU governor and its tunables, min and max frequency, the mmcblk0 I/O scheduler, scheduler
 * features, sched_mc_power_savings, idle enable_mask and TCP congestion control. Each root-backed
 * getter resets a shared instance field, queues a Command whose output callback fills that field
 * line by line, waits on waitForFinish and then returns the field. A later call therefore
 * overwrites what an earlier one set, and the returned lists are the same objects that later calls
 * clear and refill. Setters send chmod and echo lines the same way without reading output, and
 * every shell error is printed and swallowed, so callers see null, empty, 0 or a default string
 * instead of an exception.
 */
package com.welrevan.KernelBooster;

import android.content.Context;
import android.text.TextUtils;

import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.exceptions.RootDeniedException;
import com.stericson.RootTools.execution.Command;
import com.stericson.RootTools.execution.CommandCapture;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.concurrent.TimeoutException;

public class CpuData
{
    /**
     * Result of the most recent array getter (governors, schedulers, sched features, TCP
     * algorithms). Each of those resets it to null first, so null means no line was printed or
     * root was unavailable. The callbacks assign on every line, so for multi-line output only the
     * last line's tokens remain.
     */
    private String[] available = null;

    /**
     * Single-string result shared by the string getters. Most reset it to null,
     * getCurrentScheduler resets it to "", and getProcessor and getChipName replace null with the
     * n_a resource before returning.
     */
    private String text = null;

    /**
     * Integer result shared by getCpuCoreCount, getSchedMcPowerSavings and getCpuIdleMode. Each
     * resets it to 0, so 0 is also what a failed or skipped read returns.
     */
    private int count;

    /**
     * One list object reused by getAvailableFrequencies and getCurrentFrequencies. Callers holding
     * a reference see it change whenever either method runs again.
     */
    private ArrayList<String> frequencies = new ArrayList<String>();

    /**
     * Per-frequency residency values from time_in_state, with the running total appended as the
     * last element by getTimeInState.
     */
    private ArrayList<Integer> timesInState = new ArrayList<Integer>();

    /**
     * Running sum built by the time_in_state callback. It is reset before each read so totals do
     * not accumulate across calls.
     */
    private int timeInStateSum;

    /**
     * Only used to resolve the offline and n_a string resources when a value cannot be read.
     */
    Context context;

    /**
     * Stores the context only. No file is read and no shell is opened until a getter or setter is
     * called.
     */
    public CpuData(Context context)
    {
        this.context = context;
    }

    /**
     * Reads cpu0's scaling_available_governors and splits it on runs of whitespace, so "ondemand
     * performance powersave" yields three entries. Only cpu0 is consulted. Trailing whitespace
     * gives no empty entries because String.split drops trailing empty strings, but leading
     * whitespace would give an empty first entry. Returns null without root or when nothing is
     * printed.
     */
    public String[] getAvailableGovernors()
    {
        // Cleared first so that a failed read returns null instead of the array left by another
        // getter.
        available = null;
        // Without root access the command is never queued and the method returns the null set just
        // above.
        if (RootTools.isAccessGiven()) {
            // Command id 0 with two shell lines. chmod 444 makes the file readable by all before
            // cat prints it, and the anonymous subclass captures each printed line through
            // output().
            Command command = new Command(0,
                    "chmod 444 /sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors",
                    "cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_available_governors") {
                @Override
                public void output(int id, String line) {
                    // Assigned rather than appended, so the kernel's single-line format is
                    // assumed; a second line would replace the first.
                    available = line.split("\\s+");
                }
            };
            try {
                // getShell(true) asks for a root shell. The method returns the field right after
                // waitForFinish, so it relies on the callback having run by the time that call
                // returns.
                RootTools.getShell(true).add(command).waitForFinish();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (RootDeniedException e) {
                e.printStackTrace();
            }
        }
        return available;
    }

    /**
     * Returns the governor name cpu0 reports in scaling_governor as the raw printed line, or null
     * when root is missing or nothing is printed.
     */
    public String getCurrentGovernor()
    {
        text = null;
        if (RootTools.isAccessGiven()) {
            // Mode 644 rather than 444 leaves the owner able to write, which matters because
            // setGovernor later echoes into this same file.
            Command command = new Command(0,
                    "chmod 644 /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor",
                    "cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor") {
                @Override
                public void output(int id, String line) {
                    text = line;
                }
            };
            try {
                RootTools.getShell(true).add(command).waitForFinish();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (RootDeniedException e) {
                e.printStackTrace();
            }
        }
        return text;
    }

    /**
     * Reads the mmcblk0 queue scheduler file, where the kernel lists all elevators and brackets
     * the active one. "noop deadline [cfq]" splits into three tokens, the last still carrying its
     * brackets for getCurrentScheduler to strip. Only mmcblk0 is read, so other block devices are
     * not reflected.
     */
    public String[] getAvailableSchedulers()
    {
        available = null;
        if (RootTools.isAccessGiven()) {
            Command command = new Command(0,
                    "chmod 644 /sys/block/mmcblk0/queue/scheduler",
                    "cat /sys/block/mmcblk0/queue/scheduler") {
                @Override
                public void output(int id, String line) {
                    available = line.split("\\s+");
                }
            };
            try {
                RootTools.getShell(true).add(command).waitForFinish();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (RootDeniedException e) {
                e.printStackTrace();
            }
        }
        return available;
    }

    /**
     * Picks the active scheduler out of the array returned by getAvailableSchedulers without any
     * shell call. The token starting with "[" has its first and last characters removed, so
     * "[cfq]" gives "cfq". A null array or one with no bracketed token gives "", and if several
     * tokens start with "[" the last one wins.
     */
    public String getCurrentScheduler(String[] availableSchedulers)
    {
        text = "";
        if (availableSchedulers != null) {
            for (int i = 0; i < availableSchedulers.length; i++) {
                if (availableSchedulers[i].startsWith("[")) {
                    // Trimming one character from each end assumes the closing bracket ends the
                    // same token, as the space-separated kernel format provides.
                    text = availableSchedulers[i].substring(1, availableSchedulers[i].length() - 1);
                }
            }
        }
        return text;
    }

    /**
     * Reads cpu0's stats/time_in_state, where each line is "<frequency> <time>", and keeps the
     * first column in file order. The line "1026000 5423" adds "1026000". The list is the shared
     * frequencies list, empty when root is missing.
     */
    public ArrayList<String> getAvailableFrequencies()
    {
        frequencies.clear();
        if (RootTools.isAccessGiven()) {
            Command command = new Command(0,
                    "chmod 444 /sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state",
                    "cat /sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state") {
                @Override
                public void output(int id, String line) {
                    // Split on a single whitespace character, so column 0 is the frequency as long
                    // as the line does not begin with whitespace.
                    String[] columns = line.split("\\s");
                    frequencies.add(columns[0]);
                }
            };
            try {
                RootTools.getShell(true).add(command).waitForFinish();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (RootDeniedException e) {
                e.printStackTrace();
            }
        }
        return frequencies;
    }

    /**
     * Returns cpu0's scaling_min_freq exactly as printed, as a string in the kernel's kHz units,
     * or null when it could not be read.
     */
    public String getMinFreq()
    {
        text = null;
        if (RootTools.isAccessGiven()) {
            Command command = new Command(0,
                    "chmod 644 /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq",
                    "cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq") {
                @Override
                public void output(int id, String line) {
                    text = line;
                }
            };
            try {
                RootTools.getShell(true).add(command).waitForFinish();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (RootDeniedException e) {
                e.printStackTrace();
            }
        }
        return text;
    }

    /**
     * Returns cpu0's scaling_max_freq exactly as printed, in kHz, or null when it could not be
     * read.
     */
    public String getMaxFreq()
    {
        text = null;
        if (RootTools.isAccessGiven()) {
            Command command = new Command(0,
                    "chmod 644 /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq",
                    "cat /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq") {
                @Override
                public void output(int id, String line) {
                    text = line;
                }
            };
            try {
                RootTools.getShell(true).add(command).waitForFinish();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (RootDeniedException e) {
                e.printStackTrace();
            }
        }
        return text;
    }

    /**
     * Counts cores by listing /sys/devices/system/cpu without root and counting subdirectories
     * named cpu followed by digits. With cpu0 to cpu3 present the result is 4. This count is the
     * usual input for getCurrentFrequencies.
     */
    public int getCpuCoreCount()
    {
        count = 0;
        File dir = new File("/sys/devices/system/cpu/");
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            // matches() must cover the whole name, so cpufreq and cpuidle are rejected while cpu10
            // is counted.
            if (files[i].isDirectory() && files[i].getName().matches("cpu[0-9]+")) count++;
        }
        return count;
    }

    /**
     * Samples the aggregate cpu line of /proc/stat twice, 360 ms apart, and returns busy ticks
     * over total ticks for that window. If the first sample has busy 1000 and idle 3000 and the
     * second has busy 1090 and idle 3270, the result is 90 / ((1090+3270) - (1000+3000)) = 90/360
     * = 0.25. Returns 0 when the file cannot be opened or read. No root is used.
     */
    public float getCpuLoad()
    {
        try {
            // A RandomAccessFile lets the same handle be rewound with seek(0) for the second
            // sample instead of opening the file again.
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
            try {
                String load = reader.readLine();
                // The first line of /proc/stat is the aggregate "cpu" line. " +" folds the run of
                // spaces after the label, so token 0 is the label and the counters follow. Tokens
                // 4 and 5 (idle and iowait) are taken as idle, and tokens 1 to 3 and 6 to 8 (user,
                // nice, system, irq, softirq, steal) are summed as busy, so the line must hold at
                // least nine tokens.
                String[] toks = load.split(" +");
                long idle1 = Long.parseLong(toks[4]) + Long.parseLong(toks[5]);
                long cpu1 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) +
                        Long.parseLong(toks[3]) + Long.parseLong(toks[6]) +
                        Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
                try {
                    // The sleep sets the measuring window. A shorter wait gives fewer ticks
                    // between the samples and so a coarser fraction.
                    Thread.sleep(360);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Rewinds to the start so readLine again returns the aggregate cpu line rather
                // than the per-core line after it.
                reader.seek(0);
                load = reader.readLine();
                reader.close();
                // Parsed with the same token positions as the first sample, so both samples sum
                // the same counters.
                toks = load.split(" +");
                long idle2 = Long.parseLong(toks[4]) + Long.parseLong(toks[5]);
                long cpu2 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) +
                        Long.parseLong(toks[3]) + Long.parseLong(toks[6]) +
                        Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

                // Deltas are used, so the absolute tick counts since boot cancel out. The cast to
                // float keeps the fraction; integer division would truncate it to 0.
                float result = (float) (cpu2 - cpu1) / (float) ((cpu2 + idle2) - (cpu1 + idle1));
                // Capped at 1 so an uneven counter step between the two reads cannot report more
                // than full load.
                if (result > 1) {
                    result = 1;
                }
                return result;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Reads scaling_cur_freq for cores 0 to cpuCount - 1 and builds one entry per core: the digits
     * when the line holds only digits, otherwise the localized offline text. With cpuCount 4 where
     * cpu2 and cpu3 lack a cpufreq directory, the list reads ["1026000", "384000", offline,
     * offline]. It returns the shared frequencies list.
     */
    public ArrayList<String> getCurrentFrequencies(int cpuCount)
    {
        // frequencies is the same list that getAvailableFrequencies returns. Calling either method
        // clears and refills the list the other one handed out.
        frequencies.clear();
        for (int i = 0; i < cpuCount; i++) {
            // A core without a scaling_cur_freq file still takes a slot as offline, so index i
            // matches core i. So does one whose read printed nothing (no root access, or the shell
            // call failed).
            if (new File("/sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq").exists()) {
                // Without root, no entry is added for a core whose file exists; the size check
                // below then fills the slot with offline.
                if (RootTools.isAccessGiven()) {
                    Command command = new Command(0,
                            "chmod 444 /sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq",
                            "cat /sys/devices/system/cpu/cpu" + i + "/cpufreq/scaling_cur_freq") {
                        @Override
                        public void output(int id, String line) {
                            if (TextUtils.isDigitsOnly(line)) /* Check if line holds only digits */
                                frequencies.add(line);
                            else
                                frequencies.add(CpuData.this.context.getResources().getString(R.string.offline));
                        }
                    };
                    try {
                        RootTools.getShell(true).add(command).waitForFinish();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (TimeoutException e) {
                        e.printStackTrace();
                    } catch (RootDeniedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                frequencies.add(context.getResources().getString(R.string.offline));
            }
            // After core i the list should hold i + 1 entries. A size still equal to i means
            // nothing was added for this core. With cores 0 and 1 filled, a size of 2 at i = 2
            // adds the offline padding.
            if (frequencies.size() == i)
                frequencies.add(context.getResources().getString(R.string.offline));
        }
        return frequencies;
    }

    /**
     * Reads the second column of each time_in_state line as an int, in file order, then appends
     * their sum as a final element. Lines "384000 200" and "1026000 600" give [200, 600, 800].
     * Index k lines up with entry k of getAvailableFrequencies because both walk the same file in
     * the same order. Without root the result is [0].
     */
    public ArrayList<Integer> getTimeInState()
    {
        timesInState.clear();
        // Reset together with the list, because the callback adds to this sum on every line.
        timeInStateSum = 0;
        if (RootTools.isAccessGiven()) {
            Command command = new Command(0,
                    "chmod 444 /sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state",
                    "cat /sys/devices/system/cpu/cpu0/cpufreq/stats/time_in_state") {
                @Override
                public void output(int id, String line) {
                    String[] columns = line.split("\\s");
                    timesInState.add(Integer.parseInt(columns[1]));
                    // Parsed a second time from the same column so the sum matches the stored
                    // values.
                    timeInStateSum = timeInStateSum + Integer.parseInt(columns[1]);
                }
            };
            try {
                RootTools.getShell(true).add(command).waitForFinish();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (RootDeniedException e) {
                e.printStackTrace();
            }
        }
        // Appended after the read, so the list always has one more element than there were states,
        // and callers must treat the last element as the total.
        timesInState.add(timeInStateSum);
        return timesInState;
    }

    /**
     * Finds lines containing "Processor" in /proc/cpuinfo (grep is case-sensitive, so lowercase
     * "processor" lines are skipped), keeps the first, and drops its first two tokens, the label
     * and ":". "Processor\t: ARMv7 Processor rev 2 (v7l)" becomes "ARMv7 Processor rev 2 (v7l) ".
     * Each kept token is followed by a space, so the text ends with one. Without root or a match
     * it returns the n_a resource.
     */
    public String getProcessor()
    {
        text = null;
        if (RootTools.isAccessGiven()) {
            Command command = new Command(0, "chmod 444 /proc/cpuinfo",
                    "grep 'Processor' /proc/cpuinfo") {
                // Per-command counter so that only the first matching line is kept when grep
                // prints several.
                int i = 0;

                @Override
                public void output(int id, String line) {
                    if (i == 0) {
                        text = line;
                    }
                    i++;
                }
            };
            try {
                RootTools.getShell(true).add(command).waitForFinish();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (RootDeniedException e) {
                e.printStackTrace();
            }
        }
        // Non-null only when grep printed at least one line.
        if (text != null) {
            // Split on single whitespace characters, so a tab after the label and the space after
            // ":" each separate tokens.
            String[] tokens = text.split("\\s");
            text = "";
            // Starting at index 2 skips the one-word label and the colon. getChipName starts at 3
            // because its label is two words.
            for (int i = 2; i < tokens.length; i++) {
                if (i != tokens.length) {
                    text = text + tokens[i] + " ";
                } else {
                    text = text + tokens[i];
                }
            }
        } else {
            text = context.getResources().getString(R.string.n_a);
        }
        return text;
    }

    /**
     * Same method as getProcessor for the first "Chip name" line of /proc/cpuinfo. Tokens 0 to 2
     * ("Chip", "name", ":") are dropped and the rest are joined with a trailing space each. It
     * returns the n_a resource without root or a match.
     */
    public String getChipName()
    {
        text = null;
        if (RootTools.isAccessGiven()) {
            Command command = new Command(0, "chmod 444 /proc/cpuinfo",
                    "grep 'Chip name' /proc/cpuinfo") {
                int i = 0;

                @Override
                public void output(int id, String line) {
                    if (i == 0) {
                        text = line;
                    }
                    i++;
                }
            };
            try {
                RootTools.getShell(true).add(command).waitForFinish();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (RootDeniedException e) {
                e.printStackTrace();
            }
        }
        if (text != null) {
            String[] tokens = text.split("\\s");
            text = "";
            // Index 3 skips the two label words and the colon.
            for (int i = 3; i < tokens.length; i++) {
                if (i != tokens.length) {
                    text = text + tokens[i] + " ";
                } else {
                    text = text + tokens[i];
                }
            }
        } else {
            text = context.getResources().getString(R.string.n_a);
        }
        return text;
    }

    /**
     * Reads /sys/kernel/debug/sched_features and splits on single whitespace characters, unlike
     * the \s+ used for governors, so two adjacent spaces would give an empty element. Returns null
     * without root or output.
     */
    public String[] getSchedFeatures()
    {
        available = null;
        if (RootTools.isAccessGiven()) {
            Command command = new Command(0, "chmod 644 /sys/kernel/debug/sched_features",
                    "cat /sys/kernel/debug/sched_features") {
                @Override
                public void output(int id, String line) {
                    available = line.split("\\s");
                }
            };
            try {
                RootTools.getShell(true).add(command).waitForFinish();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (RootDeniedException e) {
                e.printStackTrace();
            }
        }
        return available;
    }

    /**
     * Reads sched_mc_power_savings and parses it as an int. It returns 0 when root is missing or
     * nothing is printed, so that case looks the same as a stored value of 0.
     */
    public int getSchedMcPowerSavings()
    {
        count = 0;
        if (RootTools.isAccessGiven()) {
            Command command = new Command(0,
                    "chmod 644 /sys/devices/system/cpu/sched_mc_power_savings",
                    "cat /sys/devices/system/cpu/sched_mc_power_savings") {
                @Override
                public void output(int id, String line) {
                    // The printed line must be a plain integer for parseInt; surrounding
                    // whitespace is not trimmed.
                    count = Integer.parseInt(line);
                }
            };
            try {
                RootTools.getShell(true).add(command).waitForFinish();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (RootDeniedException e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    /**
     * Reads /sys/module/<directory>/parameters/enable_mask as an int, where directory is the
     * module directory name chosen by the caller and placed straight into the path. It returns 0
     * when nothing could be read.
     */
    public int getCpuIdleMode(String directory)
    {
        count = 0;
        if (RootTools.isAccessGiven()) {
            Command command = new Command(0,
                    "chmod 644 /sys/module/" + directory + "/parameters/enable_mask",
                    "cat /sys/module/" + directory + "/parameters/enable_mask") {
                @Override
                public void output(int id, String line) {
                    count = Integer.parseInt(line);
                }
            };
            try {
                RootTools.getShell(true).add(command).waitForFinish();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (RootDeniedException e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    /**
     * Reads the TCP algorithms the kernel offers and splits them on whitespace, so "cubic reno"
     * gives two entries. Returns null without root or output.
     */
    public String[] getAvailableTcpCongestionControl()
    {
        available = null;
        if (RootTools.isAccessGiven()) {
            Command command = new Command(0,
                    "chmod 444 /proc/sys/net/ipv4/tcp_available_congestion_control",
                    "cat /proc/sys/net/ipv4/tcp_available_congestion_control") {
                @Override
                public void output(int id, String line) {
                    available = line.split("\\s+");
                }
            };
            try {
                RootTools.getShell(true).add(command).waitForFinish();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (RootDeniedException e) {
                e.printStackTrace();
            }
        }
        return available;
    }

    /**
     * Returns the active TCP congestion algorithm as the printed line, or null when it could not
     * be read.
     */
    public String getCurrentTcpCongestionControl()
    {
        text = null;
        if (RootTools.isAccessGiven()) {
            Command command = new Command(0,
                    "chmod 644 /proc/sys/net/ipv4/tcp_congestion_control",
                    "cat /proc/sys/net/ipv4/tcp_congestion_control") {
                @Override
                public void output(int id, String line) {
                    text = line;
                }
            };
            try {
                RootTools.getShell(true).add(command).waitForFinish();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (RootDeniedException e) {
                e.printStackTrace();
            }
        }
        return text;
    }

    /**
     * Writes value into cpu0's scaling_governor after making the file owner-writable. Only cpu0's
     * file is written. The value is placed unquoted into the shell line, so it must be a single
     * word such as an entry from getAvailableGovernors. Success is not reported back.
     */
    public void setGovernor(String value)
    {
        if (RootTools.isAccessGiven()) {
            // CommandCapture is used instead of an anonymous Command because no output needs to be
            // parsed.
            CommandCapture command = new CommandCapture(0,
                    "chmod 644 /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor",
                    "echo " + value + " > /sys/devices/system/cpu/cpu0/cpufreq/scaling_governor");
            try {
                RootTools.getShell(true).add(command).waitForFinish();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (RootDeniedException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * governorClass picks the tunable set written under
     * /sys/devices/system/cpu/cpufreq/<governor>/, and value1 onward map by position to that set.
     * Case 0 uses value1 to value7, case 1 uses value1 to value5, case 2 uses value1 to value4,
     * case 3 uses value1 to value6 and case 4 uses all nine. The others are ignored.
     */
    public void setGovernorValues(String governor, int governorClass, int value1, int value2,
                                  int value3, int value4, int value5, int value6, int value7,
                                  int value8, int value9)
    {
        // Builds one newline-separated script. Each tunable gets a chmod and an echo only if its
        // file exists, checked without root through File.exists, so tunables absent from the
        // running governor are skipped silently. For governor "ondemand", class 0 and value1 90,
        // the first lines are a chmod of ondemand/up_threshold and "echo 90 >
        // .../ondemand/up_threshold".
        String line = "";
        // Any class other than 0 to 4 leaves line empty, and that empty string is still sent to
        // the shell below.
        switch (governorClass) {
            // value1 to value7 go in order to up_threshold, sampling_rate, sampling_down_factor,
            // down_differential, freq_step, io_is_busy and ignore_nice_load.
            case 0:
                if (new File("/sys/devices/system/cpu/cpufreq/" + governor + "/up_threshold").exists()) {
                    line = line + "chmod 644 /sys/devices/system/cpu/cpufreq/" + governor +
                            "/up_threshold\n";
                    line = line + "echo " + value1 + " > /sys/devices/system/cpu/cpufreq/" +
                            governor + "/up_threshold\n";
                }
                if (new File("/sys/devices/system/cpu/cpufreq/" + governor + "/sampling_rate").exists()) {
                    line = line + "chmod 644 /sys/devices/system/cpu/cpufreq/" + governor +
                            "/sampling_rate\n";
                    line = line + "echo " + value2 + " > /sys/devices/system/cpu/cpufreq/" +
                            governor + "/sampling_rate\n";
                }
                if (new File("/sys/devices/system/cpu/cpufreq/" + governor +
                        "/sampling_down_factor").exists()) {
                    line = line + "chmod 644 /sys/devices/system/cpu/cpufreq/" + governor +
                            "/sampling_down_factor\n";
                    line = line + "echo " + value3 + " > /sys/devices/system/cpu/cpufreq/" +
                            governor + "/sampling_down_factor\n";
                }
                if (new File("/sys/devices/system/cpu/cpufreq/" + governor +
                        "/down_differential").exists()) {
                    line = line + "chmod 644 /sys/devices/system/cpu/cpufreq/" + governor +
                            "/down_differential\n";
                    line = line + "echo " + value4 + " > /sys/devices/system/cpu/cpufreq/" +
                            governor + "/down_differential\n";
                }
                if (new File("/sys/devices/system/cpu/cpufreq/" + governor +
                        "/freq_step").exists()) {
                    line = line + "chmod 644 /sys/devices/system/cpu/cpufreq/" + governor +
                            "/freq_step\n";
                    line = line + "echo " + value5 + " > /sys/devices/system/cpu/cpufreq/" +
                            governor + "/freq_step\n";
                }
                if (new File("/sys/devices/system/cpu/cpufreq/" + governor +
                        "/io_is_busy").exists()) {
                    line = line + "chmod 644 /sys/devices/system/cpu/cpufreq/" + governor +
                            "/io_is_busy\n";
                    line = line + "echo " + value6 + " > /sys/devices/system/cpu/cpufreq/" +
                            governor + "/io_is_busy\n";
                }
                if (new File("/sys/devices/system/cpu/cpufreq/" + governor +
                        "/ignore_nice_load").exists()) {
                    line = line + "chmod 644 /sys/devices/system/cpu/cpufreq/" + governor + "/ignore_nice_load\n";
                    line = line + "echo " + value7 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/ignore_nice_load\n";
                }
                break;
            // value1 to value3 and value5 match case 0, but value4 goes to down_threshold instead
            // of down_differential.
            case 1:
                if (new File("/sys/devices/system/cpu/cpufreq/" + governor +
                        "/up_threshold").exists()) {
                    line = line + "chmod 644 /sys/devices/system/cpu/cpufreq/" + governor +
                            "/up_threshold\n";
                    line = line + "echo " + value1 + " > /sys/devices/system/cpu/cpufreq/" +
                            governor + "/up_threshold\n";
                }
                if (new File("/sys/devices/system/cpu/cpufreq/" + governor +
                        "/sampling_rate").exists()) {
                    line = line + "chmod 644 /sys/devices/system/cpu/cpufreq/" + governor +
                            "/sampling_rate\n";
                    line = line + "echo " + value2 + " > /sys/devices/system/cpu/cpufreq/" +
                            governor + "/sampling_rate\n";
                }
                if (new File("/sys/devices/system/cpu/cpufreq/" + governor +
                        "/sampling_down_factor").exists()) {
                    line = line + "chmod 644 /sys/devices/system/cpu/cpufreq/" +
                            governor + "/sampling_down_factor\n";
                    line = line + "echo " + value3 + " > /sys/devices/system/cpu/cpufreq/" +
                            governor + "/sampling_down_factor\n";
                }
                if (new File("/sys/devices/system/cpu/cpufreq/" + governor +
                        "/down_threshold").exists()) {
                    line = line + "chmod 644 /sys/devices/system/cpu/cpufreq/" + governor +
                            "/down_threshold\n";
                    line = line + "echo " + value4 + " > /sys/devices/system/cpu/cpufreq/" +
                            governor + "/down_threshold\n";
                }
                if (new File("/sys/devices/system/cpu/cpufreq/" + governor +
                        "/freq_step").exists()) {
                    line = line + "chmod 644 /sys/devices/system/cpu/cpufreq/" + governor +
                            "/freq_step\n";
                    line = line + "echo " + value5 + " > /sys/devices/system/cpu/cpufreq/" +
                            governor + "/freq_step\n";
                }
                break;
            // value1 to value4 go in order to go_hispeed_load, hispeed_freq, min_sample_time and
            // timer_rate.
            case 2:
                if (new File("/sys/devices/system/cpu/cpufreq/" + governor +
                        "/go_hispeed_load").exists()) {
                    line = line + "chmod 644 /sys/devices/system/cpu/cpufreq/" + governor +
                            "/go_hispeed_load\n";
                    line = line + "echo " + value1 + " > /sys/devices/system/cpu/cpufreq/" +
                            governor + "/go_hispeed_load\n";
                }
                if (new File("/sys/devices/system/cpu/cpufreq/" + governor +
                        "/hispeed_freq").exists()) {
                    line = line + "chmod 644 /sys/devices/system/cpu/cpufreq/" + governor +
                            "/hispeed_freq\n";
                    line = line + "echo " + value2 + " > /sys/devices/system/cpu/cpufreq/" +
                            governor + "/hispeed_freq\n";
                }
                if (new File("/sys/devices/system/cpu/cpufreq/" + governor + "/min_sample_time").exists()) {
                    line = line + "chmod 644 /sys/devices/system/cpu/cpufreq/" + governor + "/min_sample_time\n";
                    line = line + "echo " + value3 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/min_sample_time\n";
                }
                if (new File("/sys/devices/system/cpu/cpufreq/" + governor + "/timer_rate").exists()) {
                    line = line + "chmod 644 /sys/devices/system/cpu/cpufreq/" + governor + "/timer_rate\n";
                    line = line + "echo " + value4 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/timer_rate\n";
                }
                break;
            // value1 to value6 go in order to inc_cpu_load, pump_up_step, pump_down_step,
            // up_sample_time, down_sample_time and screen_off_min_step.
            case 3:
                if (new File("/sys/devices/system/cpu/cpufreq/" + governor + "/inc_cpu_load").exists()) {
                    line = line + "chmod 644 /sys/devices/system/cpu/cpufreq/" + governor + "/inc_cpu_load\n";
                    line = line + "echo " + value1 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/inc_cpu_load\n";
                }
                if (new File("/sys/devices/system/cpu/cpufreq/" + governor + "/pump_up_step").exists()) {
                    line = line + "chmod 644 /sys/devices/system/cpu/cpufreq/" + governor + "/pump_up_step\n";
                    line = line + "echo " + value2 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/pump_up_step\n";
                }
                if (new File("/sys/devices/system/cpu/cpufreq/" + governor + "/pump_down_step").exists()) {
                    line = line + "chmod 644 /sys/devices/system/cpu/cpufreq/" + governor + "/pump_down_step\n";
                    line = line + "echo " + value3 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/pump_down_step\n";
                }
                if (new File("/sys/devices/system/cpu/cpufreq/" + governor + "/up_sample_time").exists()) {
                    line = line + "chmod 644 /sys/devices/system/cpu/cpufreq/" + governor + "/up_sample_time\n";
                    line = line + "echo " + value4 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/up_sample_time\n";
                }
                if (new File("/sys/devices/system/cpu/cpufreq/" + governor + "/down_sample_time").exists()) {
                    line = line + "chmod 644 /sys/devices/system/cpu/cpufreq/" + governor + "/down_sample_time\n";
                    line = line + "echo " + value5 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/down_sample_time\n";
                }
                if (new File("/sys/devices/system/cpu/cpufreq/" + governor + "/screen_off_min_step").exists()) {
                    line = line + "chmod 644 /sys/devices/system/cpu/cpufreq/" + governor + "/screen_off_min_step\n";
                    line = line + "echo " + value6 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/screen_off_min_step\n";
                }
                break;
            // All nine values are used, in order: awake_ideal_freq, sleep_ideal_freq, up_rate_us,
            // down_rate_us, max_cpu_load, min_cpu_load, ramp_down_step, ramp_up_step and
            // sleep_wakeup_freq.
            case 4:
                if (new File("/sys/devices/system/cpu/cpufreq/" + governor + "/awake_ideal_freq").exists()) {
                    line = line + "chmod 644 /sys/devices/system/cpu/cpufreq/" + governor + "/awake_ideal_freq\n";
                    line = line + "echo " + value1 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/awake_ideal_freq\n";
                }
                if (new File("/sys/devices/system/cpu/cpufreq/" + governor + "/sleep_ideal_freq").exists()) {
                    line = line + "chmod 644 /sys/devices/system/cpu/cpufreq/" + governor + "/sleep_ideal_freq\n";
                    line = line + "echo " + value2 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/sleep_ideal_freq\n";
                }
                if (new File("/sys/devices/system/cpu/cpufreq/" + governor + "/up_rate_us").exists()) {
                    line = line + "chmod 644 /sys/devices/system/cpu/cpufreq/" + governor + "/up_rate_us\n";
                    line = line + "echo " + value3 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/up_rate_us\n";
                }
                if (new File("/sys/devices/system/cpu/cpufreq/" + governor + "/down_rate_us").exists()) {
                    line = line + "chmod 644 /sys/devices/system/cpu/cpufreq/" + governor + "/down_rate_us\n";
                    line = line + "echo " + value4 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/down_rate_us\n";
                }
                if (new File("/sys/devices/system/cpu/cpufreq/" + governor + "/max_cpu_load").exists()) {
                    line = line + "chmod 644 /sys/devices/system/cpu/cpufreq/" + governor + "/max_cpu_load\n";
                    line = line + "echo " + value5 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/max_cpu_load\n";
                }
                if (new File("/sys/devices/system/cpu/cpufreq/" + governor + "/min_cpu_load").exists()) {
                    line = line + "chmod 644 /sys/devices/system/cpu/cpufreq/" + governor + "/min_cpu_load\n";
                    line = line + "echo " + value6 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/min_cpu_load\n";
                }
                if (new File("/sys/devices/system/cpu/cpufreq/" + governor + "/ramp_down_step").exists()) {
                    line = line + "chmod 644 /sys/devices/system/cpu/cpufreq/" + governor + "/ramp_down_step\n";
                    line = line + "echo " + value7 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/ramp_down_step\n";
                }
                if (new File("/sys/devices/system/cpu/cpufreq/" + governor + "/ramp_up_step").exists()) {
                    line = line + "chmod 644 /sys/devices/system/cpu/cpufreq/" + governor + "/ramp_up_step\n";
                    line = line + "echo " + value8 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/ramp_up_step\n";
                }
                if (new File("/sys/devices/system/cpu/cpufreq/" + governor + "/sleep_wakeup_freq").exists()) {
                    line = line + "chmod 644 /sys/devices/system/cpu/cpufreq/" + governor + "/sleep_wakeup_freq\n";
                    line = line + "echo " + value9 + " > /sys/devices/system/cpu/cpufreq/" + governor + "/sleep_wakeup_freq\n";
                }
                break;
        }
        // The root check happens only after the script is built; without root nothing is written
        // and nothing reports it.
        if (RootTools.isAccessGiven()) {
            // The whole script is passed as one string, so the shell runs its newline-separated
            // lines one after another in a single command.
            CommandCapture command = new CommandCapture(0, line);
            try {
                RootTools.getShell(true).add(command).waitForFinish();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (RootDeniedException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes value into the mmcblk0 queue scheduler file. The name must match one listed by
     * getAvailableSchedulers and is placed unquoted into the shell line.
     */
    public void setScheduler(String value)
    {
        if (RootTools.isAccessGiven()) {
            CommandCapture command = new CommandCapture(0,
                    "chmod 644 /sys/block/mmcblk0/queue/scheduler",
                    "echo " + value + " > /sys/block/mmcblk0/queue/scheduler");
            try {
                RootTools.getShell(true).add(command).waitForFinish();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (RootDeniedException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes value1 to cpu0's scaling_min_freq and then value2 to scaling_max_freq as four lines
     * of one command, in that order. Both are strings placed unquoted into the shell, expected as
     * kHz values such as entries from getAvailableFrequencies.
     */
    public void setFrequencies(String value1, String value2)
    {
        if (RootTools.isAccessGiven()) {
            CommandCapture command = new CommandCapture(0,
                    "chmod 644 /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq",
                    "echo " + value1 + " > /sys/devices/system/cpu/cpu0/cpufreq/scaling_min_freq",
                    "chmod 644 /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq",
                    "echo " + value2 + " > /sys/devices/system/cpu/cpu0/cpufreq/scaling_max_freq");
            try {
                RootTools.getShell(true).add(command).waitForFinish();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (RootDeniedException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Echoes value into /sys/kernel/debug/sched_features as a single write, placed unquoted into
     * the shell line.
     */
    public void setSchedFeatures(String value)
    {
        if (RootTools.isAccessGiven()) {
            CommandCapture command = new CommandCapture(0,
                    "chmod 644 /sys/kernel/debug/sched_features",
                    "echo " + value + " > /sys/kernel/debug/sched_features");
            try {
                RootTools.getShell(true).add(command).waitForFinish();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (RootDeniedException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes value into sched_mc_power_savings, the file getSchedMcPowerSavings reads back as an
     * int.
     */
    public void setSchedMcPowerSavings(String value)
    {
        if (RootTools.isAccessGiven()) {
            CommandCapture command = new CommandCapture(0,
                    "chmod 644 /sys/devices/system/cpu/sched_mc_power_savings",
                    "echo " + value + " > /sys/devices/system/cpu/sched_mc_power_savings");
            try {
                RootTools.getShell(true).add(command).waitForFinish();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (RootDeniedException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes value into /sys/module/<directory>/parameters/enable_mask. The same directory name
     * must be passed to getCpuIdleMode to read it back.
     */
    public void setCpuIdleMode(String value, String directory)
    {
        if (RootTools.isAccessGiven()) {
            CommandCapture command = new CommandCapture(0,
                    "chmod 644 /sys/module/" + directory + "/parameters/enable_mask",
                    "echo " + value + " > /sys/module/" + directory + "/parameters/enable_mask");
            try {
                RootTools.getShell(true).add(command).waitForFinish();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (RootDeniedException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the active TCP congestion algorithm. The value is placed unquoted into the shell line
     * and is expected to be one of the names from getAvailableTcpCongestionControl.
     */
    public void setTcpCongestionControl(String value)
    {
        if (RootTools.isAccessGiven()) {
            CommandCapture command = new CommandCapture(0,
                    "chmod 644 /proc/sys/net/ipv4/tcp_congestion_control",
                    "echo " + value + " > /proc/sys/net/ipv4/tcp_congestion_control");
            try {
                RootTools.getShell(true).add(command).waitForFinish();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (TimeoutException e) {
                e.printStackTrace();
            } catch (RootDeniedException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
