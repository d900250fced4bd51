/*
 * Lets the user pick the I/O scheduler for the mmcblk0 block device from a spinner, shows three
 * comparison bars for the choice and applies it on a button press. onCreateView loads the
 * scheduler list through KernelTuner, removes the brackets around the active entry and preselects
 * it. The spinner listener then refreshes the bars and selectedScheduler. The apply button writes
 * that value back through KernelTuner and stores it under the preference key "scheduler_int". When
 * neither MainActivity.freeVersion nor MainActivity.premiumActivated is set, every apply also
 * loads an interstitial ad.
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

import com.belvovik.mobileads.BelvovikInterstitial;
import com.belvovik.mobileads.BelvovikView;

public class InternalSchedulerFragment extends Fragment {
	
	private Button applyButton;
	private KernelTuner schedulerManager;
	private Spinner spinner;
	private SharedPreferences prefs;
	private String selectedScheduler;
	private String defaultScheduler;
	private int selectedIndex;
	/**
	 * The same 13 names in three orders; the closer a name is to the start of a list, the longer
	 * its bar for that list.
	 */
	private String[] batterySchedulers = new String[]{"noop", "test", "fifo", "fiops", "sio", "sioplus", "row", "zen", "tripndroid", "deadline", "vr", "cfq", "bfq"};
	private String[] multitaskingSchedulers = new String[]{"bfq", "cfq", "vr", "deadline", "zen", "tripndroid", "row", "sioplus", "sio" ,"fiops", "fifo", "noop", "test" };
	private String[] performanceSchedulers = new String[]{"fiops", "noop", "test", "zen", "tripndroid", "sio", "row", "sioplus" ,"vr", "deadline", "bfq", "cfq", "fifo"};
	private String[] schedulerList = null; 
	private SchedulerBarView barView;
	private int batteryPosition = 0;
	private int multitaskingPosition = 0;
	private int performancePosition = 0;
	private BelvovikInterstitial interstitialAd;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Without a parent container no layout is inflated, and the fields below stay unset.
		if (container == null){
			return null;
		}
		
		RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_scheduler_child, container, false);
		schedulerManager = new KernelTuner(getActivity());
		
		barView = (SchedulerBarView) rootView.findViewById(R.id.bar_scheduler);						
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		applyButton = (Button) rootView.findViewById(R.id.btn_scheduler);
		spinner = (Spinner) rootView.findViewById(R.id.spinner_scheduler);
		// The active scheduler is expected in brackets, as in "[cfq]"; the loop below strips them
		// in place so the spinner shows plain names.
		schedulerList = schedulerManager.getMmcblk0Schedulers();
			
			defaultScheduler = schedulerManager.parseActiveItem(schedulerList);
			selectedScheduler = defaultScheduler;
			
			// Parse the schedulerList in order to set the active scheduler on the spinner
			for (int i=0; i<schedulerList.length; i++){
				if (schedulerList[i].startsWith("[")){
					// Removes the first and last character, so "[cfq]" turns into "cfq". When
					// nothing equals defaultScheduler, selectedIndex stays 0 and the first entry
					// is shown.
					schedulerList[i] = schedulerList[i].substring(1, schedulerList[i].length() - 1);
				}
				if (defaultScheduler.equals(schedulerList[i])){
					selectedIndex = i;
				}
			}
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, schedulerList);
			spinner.setAdapter(adapter);
			spinner.setSelection(selectedIndex);
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				
				// Calculate the bar's position
				int j=0;
				int i=0;
				// i runs from the last index down while j counts from 0, so a name at index i
				// scores length - i. For example, "noop" at index 0 of the battery list scores 13,
				// and "bfq" at index 12 scores 1.
				for (i=batterySchedulers.length-1;i>=0;i--){
					if (spinner.getSelectedItem().toString().equals(batterySchedulers[i])){
						batteryPosition = j+1;
					}
					j++;
				}
				
				j=0;
				for (i=multitaskingSchedulers.length-1;i>=0;i--){
					if (spinner.getSelectedItem().toString().equals(multitaskingSchedulers[i])){
						multitaskingPosition = j+1;
					}
					j++;
				}
				
				j=0;
				for (i=performanceSchedulers.length-1;i>=0;i--){
					if (spinner.getSelectedItem().toString().equals(performanceSchedulers[i])){
						performancePosition = j+1;
					}
					j++;
				}
				
				// Multiplying by 7.6923075 maps score 13 to about 100 and score 1 to about 7.69.
				barView.setPercentages(7.6923075f*batteryPosition, 7.6923075f*multitaskingPosition, 7.6923075f*performancePosition);
				// Get the current scheduler
				selectedScheduler = spinner.getSelectedItem().toString();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Reverts to the scheduler read when the view was created.
				selectedScheduler = defaultScheduler;
			}
			
		});
		
		applyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Writes the value held at click time, which is the originally active scheduler
				// until a selection arrives. The value is then stored under "scheduler_int" with a
				// synchronous commit.
				schedulerManager.setMmcblk0Scheduler(selectedScheduler);
			
				// Save user prefs
				prefs.edit().putString("scheduler_int", selectedScheduler).commit();
				
				Toast.makeText(getActivity(), getString(R.string.boosted), Toast.LENGTH_SHORT).show();
				
				// If free/trial version ask for interstitial ad
				if (!MainActivity.freeVersion && !MainActivity.premiumActivated){
					// Each click creates a fresh interstitial that is shown from onAdLoaded; the
					// other callbacks do nothing.
					interstitialAd = new BelvovikInterstitial("YOUR_BELVOVIK_ZONE_ID", getActivity());
					// Set the AdListener.
					interstitialAd.setAdListener(new BelvovikView.AdListener() {

						public void onAdLoaded() {
							interstitialAd.showAd();
						}

						public void onAdFailedToLoad(int errorCode) {}

						public void onAdClosed() {}

						public void onAdLeftApplication() {}

						public void onAdOpened() {}
					});
					interstitialAd.loadAd();
					
				}
			}
		});
		return rootView;
	}
	
}
