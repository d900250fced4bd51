/*
 * Builds a screen that lists the device's available I/O schedulers in a spinner, preselects the
 * active one and applies the user's choice. Picking an item ranks it in three fixed lists and
 * shows the ranks as bars on the bar view. The spinner listener updates the three rank fields and
 * selectedScheduler, which the apply button then writes through CpuData and stores under the
 * "scheduler" preference.
 */
package com.welrevan.KernelBooster;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

public class SchedulerFragment extends Fragment {
	private Button applyButton;
	private Spinner spinner;
	private CpuData cpuData;
	private SharedPreferences prefs;
	/**
	 * Each ranking list holds the same 13 names, and earlier entries score higher: index 0 scores
	 * 13, the last index scores 1.
	 */
	private String[] batterySchedulers = { "noop", "test", "fifo",
			"fiops", "sio", "sioplus", "row", "zen", "tripndroid", "deadline",
			"vr", "cfq", "bfq" };
	private String[] multitaskingSchedulers = { "bfq", "cfq", "vr",
			"deadline", "zen", "tripndroid", "row", "sioplus", "sio",
			"fiops", "fifo", "noop", "test" };
	private String[] performanceSchedulers = { "fiops", "noop", "test",
			"zen", "tripndroid", "sio", "row", "sioplus", "vr", "deadline",
			"bfq", "cfq", "fifo" };

	private String currentScheduler, selectedScheduler;
	private String[] availableSchedulers = null;
	private SchedulerBarView barView;
	private int batteryIndex = 0, multitaskingIndex = 0, performanceIndex = 0,
			currentSchedulerIndex;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// With no container nothing is inflated, so no view exists and no listeners are attached.
		if (container == null) {
			return null;
		}
		RelativeLayout rootView = (RelativeLayout) inflater.inflate(
				R.layout.scheduler, container, false);

		cpuData = new CpuData(getActivity());
		barView = (SchedulerBarView) rootView.findViewById(R.id.bar_scheduler);

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		applyButton = (Button) rootView.findViewById(R.id.btn_scheduler);
		spinner = (Spinner) rootView.findViewById(R.id.spinner_scheduler);

		availableSchedulers = cpuData.getAvailableSchedulers();
		currentScheduler = cpuData.getCurrentScheduler(availableSchedulers);
		selectedScheduler = currentScheduler;
		// Bracketed entries are trimmed by one character at each end, so "[cfq]" becomes "cfq".
		// This must happen before the comparison so the active scheduler can be found; if none
		// matches, the index stays at its default of 0.
		for (int i = 0; i < availableSchedulers.length; i++) {
			if (availableSchedulers[i].startsWith("[")) {
				availableSchedulers[i] = availableSchedulers[i].substring(1,
						availableSchedulers[i].length() - 1);
			}
			if (currentScheduler.equals(availableSchedulers[i])) {
				currentSchedulerIndex = i;
			}
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_dropdown_item,
				availableSchedulers);

		spinner.setAdapter(adapter);
		spinner.setSelection(currentSchedulerIndex);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// revCount counts steps from the end of the list, so a match at index i gives 13 -
				// i.
				int revCount = 0;
				
				for(int i = batterySchedulers.length-1; i>=0; i--) {
					if (spinner.getSelectedItem().toString()
							.equals(batterySchedulers[i])) {
						// The loop does not stop at a match, so revCount still runs through the
						// whole list.
						batteryIndex = revCount + 1;
						
					}
					revCount++;
				}
				revCount = 0;
				
				for(int i = multitaskingSchedulers.length-1; i>=0; i--) {
					if (spinner.getSelectedItem().toString()
							.equals(multitaskingSchedulers[i])) {
						multitaskingIndex = revCount  + 1;
					}
					revCount++;
				}
				revCount = 0;
				
				for(int i = performanceSchedulers.length-1; i>=0; i--) {
					if (spinner.getSelectedItem().toString()
							.equals(performanceSchedulers[i])) {
						performanceIndex = revCount + 1;
					}
					revCount++;
				}
				
				// Thirteen ranks times 7.6923076 come to about 100, so the top-ranked scheduler
				// fills its bar.
				barView.setPercentages(batteryIndex * 7.6923076f, multitaskingIndex * 7.6923076f,
						performanceIndex * 7.6923076f);
				
				selectedScheduler = spinner.getSelectedItem().toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// With nothing selected, applying keeps the active scheduler.
				selectedScheduler = currentScheduler;
			}

		});

		applyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The scheduler is applied first and then saved. commit() writes the preference
				// synchronously.
				cpuData.setScheduler(selectedScheduler);
				prefs.edit().putString("scheduler", selectedScheduler)
						.commit();
				Toast.makeText(getActivity(), getString(R.string.boosted),
						Toast.LENGTH_SHORT).show();
			}
		});

		return rootView;
	}
}
