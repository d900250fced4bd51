/*
 * Shows a live CPU dashboard with four parts: an overall usage arc, one circular bar per core with
 * its current frequency, a grid of circles giving the share of time spent at each available
 * frequency, and static device details. onCreateView reads the core count and frequency table from
 * KernelTuner, orders the table low to high, and builds the core and frequency grids with fixed id
 * ranges. It then starts a background thread. That thread samples KernelTuner every five seconds
 * and posts animations to the UI thread, finding the views again by those ids. onPause, onResume
 * and onDestroyView steer the thread through the shared paused and running flags and the thread
 * object's monitor.
 */
package com.welrevan.KernelBooster;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.github.lzyzsd.circleprogress.CircleProgress;

import java.util.ArrayList;
import java.util.Calendar;

public class DashboardFragment extends Fragment {

    /**
     * Display width in pixels, read once in onCreateView; the arc is half of it square and each
     * core bar a third.
     */
    int screenWidth;

    private ArcProgress arcProgress;
    private ProgressBar coreBar;
    private TextView coreFreqText;
    private TextView coreNameText;

    private CircleProgress freqProgress;

    private RelativeLayout rootLayout;

    private LinearLayout coreRowsLayout;
    private LinearLayout coreRow;
    private LinearLayout coreCell;

    private LinearLayout freqRowsLayout;
    private LinearLayout freqRow;
    private LinearLayout freqCell;

    private RelativeLayout coreCellContainer;
    private RelativeLayout freqCellContainer;

    private TextView freqText;

    private TextView deviceText;
    private TextView processorText;
    private TextView hardwareText;
    private TextView architectureText;
    private TextView chipNameText;
    private TextView coresText;

    private KernelTuner cpuInfo;

    private int coreCount;
    private int usagePercent;
    /**
     * Latest per-core readings, one string per core: either the offline text or a frequency
     * written as digits, which is matched against sortedFrequencies.
     */
    private ArrayList<String> coreStates = new ArrayList<String>();

    /**
     * Percent of a core bar per frequency step, set to 100 divided by the number of frequencies.
     */
    private float progressPerStep;
    /**
     * For each core, the index into sortedFrequencies last drawn on its bar, kept as a decimal
     * string and parsed back before use; it is set back to "0" when the core goes offline.
     */
    private ArrayList<String> coreStepIndices = new ArrayList<String>();

    private boolean descendingOrder; // core frequencies listed in descending order
    private ArrayList<Integer> frequencies = new ArrayList<Integer>();
    private ArrayList<Integer> descendingFrequencies = new ArrayList<Integer>();
    /**
     * The frequency table low to high; its order sets the label under each circle 2000 + i and the
     * step index of each core bar.
     */
    private ArrayList<Integer> sortedFrequencies = new ArrayList<Integer>();
    /**
     * Time-in-state values in the table's source order, divided by cpuInfo.totalFreqTime to get
     * percents.
     */
    private ArrayList<Integer> freqTimes = new ArrayList<Integer>();
    /**
     * Last percent drawn on each frequency circle, indexed by source position, so each animation
     * starts where the previous one stopped.
     */
    private ArrayList<Integer> lastFreqPercents = new ArrayList<Integer>();

    private SharedPreferences preferences;

    /**
     * Second of the minute at which the frequency circles were last refreshed; 0 lets the next
     * pass refresh.
     */
    private int lastUpdateSecond;
    /**
     * Start value of the next arc animation.
     */
    private int lastUsagePercent;

    /**
     * The running flag ends the worker's loop and paused holds it in wait; the worker reads both,
     * and the lifecycle callbacks write them.
     */
    private Thread updateThread;
    private boolean running = true;
    private boolean paused = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no container nothing is built and no update thread starts.
        if (container == null) {
            return null;
        }

        rootLayout = (RelativeLayout) inflater.inflate(
                R.layout.fragment_dashboard, container, false);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        cpuInfo = new KernelTuner(getActivity());

        coreRowsLayout = (LinearLayout) rootLayout.findViewById(R.id.linear_dashboard1);
        freqRowsLayout = (LinearLayout) rootLayout.findViewById(R.id.linear_dashboard3);

        arcProgress = (ArcProgress) rootLayout.findViewById(R.id.arc_progress);

        deviceText = (TextView) rootLayout.findViewById(R.id.text_dashboard_device);
        processorText = (TextView) rootLayout.findViewById(R.id.text_dashboard_processor);
        hardwareText = (TextView) rootLayout.findViewById(R.id.text_dashboard_hardware);
        architectureText = (TextView) rootLayout.findViewById(R.id.text_dashboard_architecture);
        chipNameText = (TextView) rootLayout.findViewById(R.id.text_dashboard_chip_name);
        coresText = (TextView) rootLayout.findViewById(R.id.text_dashboard_cores);

        WindowManager windowManager = getActivity().getWindowManager();
        Display display = windowManager.getDefaultDisplay();

        screenWidth = display.getWidth();

        // Square arc, half the screen wide, pinned to the top centre.
        final RelativeLayout.LayoutParams arcProgressParams =
                new RelativeLayout.LayoutParams(screenWidth / 2, screenWidth / 2);
        arcProgressParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        arcProgressParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        arcProgress.setLayoutParams(arcProgressParams);

        // coreCount sizes coreStepIndices and the core grid, and is passed to
        // getCurrentFrequencies on each pass.
        coreCount = cpuInfo.getCpuCoreCount();

        // A copy: KernelTuner refills the list it returns with the times on every pass below.
        frequencies = new ArrayList<Integer>(cpuInfo.getAvailableFrequencies());

        // Compares the last entry with the first to detect the table's order. For example, a table
        // running from 1800000 down to 300000 is descending, so sortedFrequencies becomes a
        // reversed copy and descendingFrequencies refers to the same list as frequencies. Either
        // way sortedFrequencies ends up low to high.
        if (frequencies.get(frequencies.size() - 1) < frequencies.get(0)) {
            descendingOrder = true;
            descendingFrequencies = frequencies;

            for (int i = descendingFrequencies.size() - 1; i >= 0; i--) {
                sortedFrequencies.add(descendingFrequencies.get(i));
            }
        } else {
            descendingOrder = false;
            sortedFrequencies = frequencies;

            for (int i = sortedFrequencies.size() - 1; i >= 0; i--) {
                descendingFrequencies.add(sortedFrequencies.get(i));
            }
        }

        // Example: 8 frequencies give 12.5, so a core at step index 3 draws (3 + 1) * 12.5 = 50
        // percent and the top step, index 7, draws 100.
        progressPerStep = 100F / sortedFrequencies.size();

        lastUsagePercent = 0;

        // Every core starts at step "0" and every circle at 0 percent, matching the zero progress
        // the views are built with.
        for (int i = 0; i < coreCount; i++) {
            coreStepIndices.add("0");
        }

        for (int i = 0; i < sortedFrequencies.size(); i++) {
            lastFreqPercents.add(0);
        }

        // 0 forces a frequency-circle refresh on the first pass.
        lastUpdateSecond = 0;

        // The frequency grid runs after the lists are filled, since its labels come from
        // sortedFrequencies.
        buildCoreViews();
        populateDeviceInfo();
        buildFrequencyViews();

        // The switch belongs to MainActivity. Toggling it stores the preference that
        // DashboardParentFragment reads for its page count, then swaps in a new parent fragment so
        // the pager is rebuilt with one or two pages. Each new view registers its listener again,
        // replacing the earlier one.
        MainActivity.recommendedAppsCheck.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        preferences.edit().putBoolean("check_recommended_apps", isChecked).apply();

                        DashboardParentFragment dashboardParentFragment = new DashboardParentFragment();

                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.container, dashboardParentFragment, "DashboardParentFragment").commit();
                    }
                });

        // Reset because onDestroyView clears running; a view recreated on this same instance must
        // not start in a stopped or paused state.
        running = true;
        paused = false;

        // Each pass samples usage, per-core frequencies and time-in-state off the UI thread, posts
        // the view updates, blocks while paused, then sleeps. The loop ends when running is
        // cleared, a newer view has started its own thread, or the fragment has no activity.
        updateThread = new Thread(new Runnable() {
            public void run() {
                while (running && updateThread == Thread.currentThread()) {
                    // The reading is scaled by 100 and the cast truncates, so 0.374 gives 37.
                    usagePercent = (int) (cpuInfo.getCpuUsage() * 100.0f);
                    // These fields are written here and read later by the posted UI runnable,
                    // which uses whatever values they hold when it runs.
                    coreStates = cpuInfo.getCurrentFrequencies(coreCount);
                    freqTimes = cpuInfo.getTimeInStateAndTotal();

                    // With no activity there is no UI thread to post to, so the worker ends.
                    if (getActivity() == null)
                        break;

                    // When the fragment is not added, this pass skips the UI update but the loop
                    // keeps sampling; checked again on the UI thread, as the screen may have changed
                    // since the post.
                    if (isAdded()) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isAdded())
                                    return;

                                // Animates the arc over one second from the last drawn usage to
                                // the new one.
                                ArcProgressAnimation arcProgressAnim = new ArcProgressAnimation(arcProgress, lastUsagePercent, usagePercent);
                                arcProgressAnim.setDuration(1000);
                                arcProgress.startAnimation(arcProgressAnim);

                                lastUsagePercent = usagePercent;

                                // Bars and labels are found by the ids set in buildCoreViews: 100
                                // + i and 200 + i.
                                for (int i = 0; i < coreStates.size(); i++) {
                                    coreBar = (ProgressBar) rootLayout.findViewById(i + 100);
                                    coreFreqText = (TextView) rootLayout.findViewById(i + 200);

                                    // For an offline core, a bar already at step 0 is set straight
                                    // to 0. Otherwise it animates from its last step down to 0 and
                                    // its index is reset.
                                    if (coreStates.get(i).equals(getString(R.string.offline))) {
                                        int stepIndex = Integer.parseInt(coreStepIndices.get(i));

                                        if (stepIndex == 0) {
                                            coreBar.setProgress(0);
                                        } else {
                                            ProgressAnimation progressAnim = new ProgressAnimation(
                                                    coreBar, (int) ((stepIndex + 1) * progressPerStep), 0);
                                            progressAnim.setDuration(1000);
                                            coreBar.startAnimation(progressAnim);

                                            coreStepIndices.set(i, "0");
                                        }

                                        coreFreqText.setText(getString(R.string.offline));
                                    } else {
                                        // Finds the step whose value, written as digits, equals
                                        // the reading. For example, index 3 of 8 steps animates
                                        // the bar from its old step to 50 percent and records "3".
                                        // With no match the bar keeps its last value while the
                                        // label still updates.
                                        for (int j = 0; j < sortedFrequencies.size(); j++) {
                                            if (coreStates.get(i).equals("" + sortedFrequencies.get(j))) {
                                                int stepIndex = Integer.parseInt(coreStepIndices.get(i));

                                                ProgressAnimation progressAnim = new ProgressAnimation(
                                                        coreBar, (int) ((stepIndex + 1) * progressPerStep), (int) ((j + 1) * progressPerStep));
                                                progressAnim.setDuration(1000);
                                                coreBar.startAnimation(progressAnim);

                                                coreStepIndices.set(i, "" + j);
                                            }
                                        }

                                        // Integer division by 1000, so a reading of 1500000 shows
                                        // "1500 MHz".
                                        coreFreqText.setText("" + (Integer.parseInt(coreStates.get(i)) / 1000) + " MHz");
                                    }
                                }

                                Calendar cal = Calendar.getInstance();
                                int second = cal.get(Calendar.SECOND);

                                // Frequency circles refresh on the first pass, and after that only
                                // on a pass whose clock second equals the stored one, since adding
                                // 60 seconds leaves the second unchanged. For example, a refresh
                                // at second 17 stores 17, so the next one waits for a pass at
                                // second 17 of a later minute. A refresh at second 0 stores 0,
                                // which lets the following pass refresh too.
                                if (lastUpdateSecond == 0 || lastUpdateSecond == second) {
                                    int totalFreqTime = cpuInfo.totalFreqTime;

                                    // Keeps the divisor nonzero when no time has been recorded.
                                    if (totalFreqTime == 0)
                                        totalFreqTime = 1;

                                    // Reading the times back to front puts donut 2000 + i in the
                                    // same low-to-high order as the labels from sortedFrequencies.
                                    // lastFreqPercents stays indexed by source position j.
                                    // Example: 250 of 1000 gives 25.
                                    if (descendingOrder) {
                                        int i = 0;

                                        for (int j = freqTimes.size() - 1; j >= 0; j--) {
                                            freqProgress = (CircleProgress)
                                                    rootLayout.findViewById(i + 2000);

                                            DonutProgressAnimation progressAnim = new DonutProgressAnimation(
                                                    freqProgress, lastFreqPercents.get(j), (freqTimes.get(j) * 100) / (totalFreqTime));
                                            progressAnim.setDuration(1000);
                                            freqProgress.startAnimation(progressAnim);

                                            lastFreqPercents.set(j, (freqTimes.get(j) * 100) / (totalFreqTime));

                                            i++;
                                        }
                                    } else {
                                        // A low-to-high table maps source position i straight to
                                        // circle 2000 + i.
                                        for (int i = 0; i < freqTimes.size(); i++) {
                                            freqProgress = (CircleProgress)
                                                    rootLayout.findViewById(i + 2000);

                                            DonutProgressAnimation progressAnim = new DonutProgressAnimation(
                                                    freqProgress, lastFreqPercents.get(i), (freqTimes.get(i) * 100) / (totalFreqTime));
                                            progressAnim.setDuration(1000);
                                            freqProgress.startAnimation(progressAnim);

                                            lastFreqPercents.set(i, (freqTimes.get(i) * 100) / (totalFreqTime));
                                        }
                                    }

                                    cal.add(Calendar.SECOND, 60);
                                    lastUpdateSecond = cal.get(Calendar.SECOND);
                                }
                            }
                        });
                    }

                    // The wait shares the thread's monitor with onResume and onDestroyView, and the
                    // loop re-checks paused and running after every wakeup.
                    synchronized (updateThread) {
                        // An interrupt is printed and the wait starts again, so only onResume or
                        // onDestroyView, through the flags and a notify, lets the worker continue
                        // or finish.
                        while (paused && running) {
                            try {
                                updateThread.wait();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    try {
                        // Five seconds between samples; an interrupt only cuts the sleep short.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        updateThread.start();

        return rootLayout;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears paused under the monitor and notifies, so a worker blocked in wait checks the
        // flag again and carries on.
        synchronized (updateThread) {
            paused = false;
            updateThread.notifyAll();
        }
    }

    @Override
    public void onPause() {
        // The worker is not interrupted: it sees the flag after its current pass has posted its
        // update, then blocks before sleeping.
        synchronized (updateThread) {
            paused = true;
        }

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Stops this view's update thread, waking it if paused, as it always comes before
        // onDestroy; onCreateView starts a new one.
        synchronized (updateThread) {
            running = false;
            updateThread.notifyAll();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Clears running without the monitor; a paused worker is woken only by the notify in
        // onDestroyView.
        running = false;
        super.onDestroy();
    }

    /**
     * Lays out the cores two per row: even indices start a new row with id i and odd indices join
     * it. A one-core device gets a full-width cell instead of half.
     */
    private void buildCoreViews() {
        // Bars get ids 100+ and frequency labels 200+ so the update loop can find them.
        for (int i = 0; i < coreCount; i++) {
            coreCell = new LinearLayout(getActivity());

            if (coreCount == 1) {
                coreCell.setLayoutParams(
                        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            } else {
                coreCell.setLayoutParams(
                        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
            }

            if (i == 0 || i % 2 == 0) {
                coreRow = new LinearLayout(getActivity());
                coreRow.setId(i);
                coreRow.setLayoutParams(
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                coreRow.setWeightSum(1f);
                coreRow.setOrientation(LinearLayout.HORIZONTAL);
                coreRow.setPadding(0, 0, 0, 15);

                coreRowsLayout.addView(coreRow);
                coreRow.addView(coreCell);
            } else {
                // The row found by this id is the one opened by the previous even index, the same
                // object already held in coreRow.
                coreRow = (LinearLayout) coreRowsLayout.findViewById(coreRow.getId());

                coreRow.addView(coreCell);
            }

            coreCellContainer = new RelativeLayout(getActivity());
            coreCellContainer.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            coreCell.addView(coreCellContainer);

            // Square bar a third of the screen wide and centred, with the frequency label over its
            // middle.
            final RelativeLayout.LayoutParams coreBarParams =
                    new RelativeLayout.LayoutParams(screenWidth / 3, screenWidth / 3);
            coreBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            coreBar = (ProgressBar) getActivity().getLayoutInflater()
                    .inflate(R.layout.progress_bar_circle, null);
            coreBar.setId(i + 100);
            coreBar.setLayoutParams(coreBarParams);
            coreBar.setMax(100);
            coreBar.setProgress(1);
            coreBar.setProgress(0);

            coreCellContainer.addView(coreBar);

            final RelativeLayout.LayoutParams coreFreqTextParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            coreFreqTextParams.addRule(RelativeLayout.CENTER_IN_PARENT);

            coreFreqText = new TextView(getActivity());
            // The label needs its id before the name text below refers to it with BELOW.
            coreFreqText.setId(i + 200);
            coreFreqText.setTextColor(getResources().getColor(R.color.purple_blue));
            coreFreqText.setLayoutParams(coreFreqTextParams);

            coreCellContainer.addView(coreFreqText);

            final RelativeLayout.LayoutParams coreNameTextParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            coreNameTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            coreNameTextParams.addRule(RelativeLayout.BELOW, coreFreqText.getId());

            coreNameText = new TextView(getActivity());
            coreNameText.setTextColor(getResources().getColor(R.color.purple_blue));
            // The name is the cpu string followed by the zero-based index, so the first core's
            // name ends in 0.
            coreNameText.setText(getString(R.string.cpu) + i);
            coreNameText.setLayoutParams(coreNameTextParams);

            coreCellContainer.addView(coreNameText);
        }
    }

    /**
     * Lays out one circle per table entry, three per row. Rows start at indices 0, 3, 6 and so on
     * and take ids 1000 + i, and each cell holds 0.33 of the row's weight of 1. Labels follow
     * sortedFrequencies, so the grid reads low to high.
     */
    private void buildFrequencyViews() {
        // Frequency circles get ids 2000+ so the update loop can find them.
        for (int i = 0; i < sortedFrequencies.size(); i++) {
            freqCell = new LinearLayout(getActivity());
            freqCell.setLayoutParams(
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.33f));

            if (i == 0 || i % 3 == 0) {
                freqRow = new LinearLayout(getActivity());
                freqRow.setId(i + 1000);
                freqRow.setLayoutParams(
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                freqRow.setWeightSum(1f);
                freqRow.setOrientation(LinearLayout.HORIZONTAL);
                freqRow.setPadding(0, 15, 0, 15);

                freqRowsLayout.addView(freqRow);
                freqRow.addView(freqCell);
            } else {
                freqRow = (LinearLayout) freqRowsLayout.findViewById(freqRow.getId());

                freqRow.addView(freqCell);
            }

            freqCellContainer = new RelativeLayout(getActivity());
            freqCellContainer.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            freqCell.addView(freqCellContainer);

            // Fixed at 150 by 150 pixels, unlike the core bars, which scale with screen width.
            final RelativeLayout.LayoutParams freqProgressParams =
                    new RelativeLayout.LayoutParams(150, 150);
            freqProgressParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            freqProgressParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            freqProgress = new CircleProgress(getActivity());
            freqProgress.setId(i + 2000);
            freqProgress.setLayoutParams(freqProgressParams);
            freqProgress.setMax(100);
            freqProgress.setProgress(0);
            freqProgress.setTextColor(getResources().getColor(R.color.navy_blue));
            freqProgress.setUnfinishedColor(getResources().getColor(R.color.light_grey));
            freqProgress.setFinishedColor(getResources().getColor(R.color.purple_blue));

            freqCellContainer.addView(freqProgress);

            final RelativeLayout.LayoutParams freqTextParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            freqTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            freqTextParams.addRule(RelativeLayout.BELOW, freqProgress.getId());

            freqText = new TextView(getActivity());
            freqText.setTextColor(getResources().getColor(R.color.purple_blue));
            freqText.setText("" + (sortedFrequencies.get(i) / 1000) + " MHz");
            freqText.setLayoutParams(freqTextParams);

            freqCellContainer.addView(freqText);
        }
    }

    /**
     * Fills the static info block; it needs coreCount to have been read first.
     */
    private void populateDeviceInfo() {
        deviceText.setText(getDeviceName());
        processorText.setText(cpuInfo.getProcessorName());
        hardwareText.setText(Build.HARDWARE);
        architectureText.setText(System.getProperty("os.arch"));
        chipNameText.setText(cpuInfo.getChipName());
        coresText.setText("" + coreCount);
    }

    /**
     * Leaves the maker out when the model already begins with it, using a case-sensitive check.
     * For example, maker "vendor" and model "vendor X1" give "Vendor X1", while model "Z5" gives
     * "Vendor Z5".
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Uppercases only the first character. Null or empty input gives an empty string, and a string
     * that already starts with a capital comes back unchanged.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }

        char first = s.charAt(0);

        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }
}
