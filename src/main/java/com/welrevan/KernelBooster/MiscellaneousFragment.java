/*
 * Builds a screen for CPU frequency limits, two scheduler features, sched_mc power savings, the
 * cpuidle mode and TCP congestion control. onCreateView reads each current value through
 * KernelTuner and maps it to a seek bar position, a toggle state or a spinner index, then wires
 * the listeners. The seek bars keep the chosen frequencies in selectedMinFreq and selectedMaxFreq.
 * The Apply button writes every setting back through KernelTuner, stores it in the default
 * SharedPreferences, and may then load an interstitial ad. Help buttons open dialogs through
 * showHelp, and a promotional banner is hidden when offline or when MainActivity's premium or free
 * flag is set.
 */
package com.welrevan.KernelBooster;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.belvovik.mobileads.BelvovikInterstitial;
import com.belvovik.mobileads.BelvovikView;

import java.io.File;
import java.util.ArrayList;

public class MiscellaneousFragment extends Fragment {
	private ImageView banner;
	private KernelTuner tuner;
	private SharedPreferences prefs;

	/**
	 * Available frequencies as KernelTuner returns them, in kHz, since the labels divide them by
	 * 1000. The list may be in ascending or descending order.
	 */
	private ArrayList<Integer> frequencies = new ArrayList<Integer>();
	/**
	 * Both orderings of frequencies. One of the two is the same list object as frequencies, and
	 * the other is filled in reverse.
	 */
	private ArrayList<Integer> descendingFrequencies = new ArrayList<Integer>();
	private ArrayList<Integer> ascendingFrequencies = new ArrayList<Integer>();
	
	/**
	 * Current limits read when the view is created, as kHz strings such as "1200000".
	 * cpuIdleDriver is the module whose enable_mask file exists, or null when neither file exists.
	 */
	private String minFreqValue, maxFreqValue, cpuIdleDriver, savedTcpAlgorithm;
	/**
	 * Frequencies that Apply writes. They start as the current limits and change only when a seek
	 * bar moves.
	 */
	private String selectedMinFreq, selectedMaxFreq;
	private String[] tcpAlgorithms = null;
	/**
	 * Scheduler feature names from KernelTuner. When this is null, both feature states stay at
	 * their earlier value, which is 0 on a new fragment.
	 */
	private String[] settingFlags;
	
	/**
	 * In the feature states, 0 means the name was not reported, 1 means it was reported plain and
	 * 2 means it was reported with the NO_ prefix. The frequency indices are positions in
	 * ascendingFrequencies and keep their earlier value when the current limit is not in the list.
	 */
	private int gentleFairSleepersState = 0, archPowerState = 0, minFreqIndex, maxFreqIndex;
	/**
	 * Initial spinner selections. Each keeps its earlier value when its source is missing or has
	 * no match.
	 */
	private int schedMcIndex = 0, cpuIdleIndex = 0, tcpIndex = 0;
	
	private BelvovikInterstitial interstitialAd;
	
	// Button
	private Button applyButton;
	
	// ImageButton
	private ImageButton helpGentleButton;
	private ImageButton helpArchButton;
	private ImageButton helpScheduleMcButton;
	private ImageButton helpCpuIdleButton;
	private ImageButton helpTcpButton;
	
	// SeekBar
	private SeekBar minFreqBar;
	private SeekBar maxFreqBar;
	
	// TextView
	private TextView minFreqText;
	private TextView maxFreqText;
	private TextView gentleFairSleepersText;
	private TextView archPowerText;
	private TextView schedMcText;
	private TextView cpuIdleText;
	
	// ToggleButton
	private ToggleButton gentleFairSleepersToggle;
	private ToggleButton archPowerToggle;
	
	// Spinner
	private Spinner schedMcSpinner;
	private Spinner cpuIdleSpinner;
	private Spinner tcpSpinner;
	
	@Override 
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Without a parent container no view is built, and none of the fields below are set.
		if (container == null) {
            return null;
        }
		
		RelativeLayout fLayout =  (RelativeLayout) inflater.inflate(R.layout.fragment_miscellaneous ,	container, false);
		
		// A new KernelTuner is created for each view. All reads here and all writes in Apply go
		// through it.
		tuner = new KernelTuner(getActivity());
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		applyButton = (Button) fLayout.findViewById(R.id.btn_misc);
		
		helpGentleButton = (ImageButton) fLayout.findViewById(R.id.imgBtn_help_gentle);
		helpArchButton = (ImageButton) fLayout.findViewById(R.id.imgBtn_help_arch);
		helpScheduleMcButton = (ImageButton) fLayout.findViewById(R.id.imgBtn_help_schedule_mc);
		helpCpuIdleButton = (ImageButton) fLayout.findViewById(R.id.imgBtn_help_cpu_idle);
		helpTcpButton = (ImageButton) fLayout.findViewById(R.id.imgBtn_help_tcp);
		
		minFreqBar = (SeekBar) fLayout.findViewById(R.id.seek_misc_min_freq);
		maxFreqBar = (SeekBar) fLayout.findViewById(R.id.seek_misc_max_freq);
		
		minFreqText = (TextView) fLayout.findViewById(R.id.text_misc_min_freq);
		maxFreqText = (TextView) fLayout.findViewById(R.id.text_misc_max_freq);
		gentleFairSleepersText = (TextView) fLayout.findViewById(R.id.text_misc_gentle_fair_sleepers);
		archPowerText = (TextView) fLayout.findViewById(R.id.text_misc_arch_power);
		schedMcText = (TextView) fLayout.findViewById(R.id.text_misc_schedule_mc);
		cpuIdleText = (TextView) fLayout.findViewById(R.id.text_misc_cpu_idle_mode);
		
		gentleFairSleepersToggle = (ToggleButton) fLayout.findViewById(R.id.toggleButton_misc_gentle_fair_sleepers);
		archPowerToggle = (ToggleButton) fLayout.findViewById(R.id.toggleButton_misc_arch_power);
		
		schedMcSpinner = (Spinner) fLayout.findViewById(R.id.spinner_misc_schedule_mc);
		cpuIdleSpinner = (Spinner) fLayout.findViewById(R.id.spinner_misc_cpu_idle_mode);
		tcpSpinner = (Spinner) fLayout.findViewById(R.id.spinner_misc_tcp_congestion_control);
		
		banner = (ImageView) fLayout.findViewById(R.id.banner_misc);
		// The banner is hidden when there is no network or when either the premium or the free
		// flag is set.
		if (!isNetworkAvailable() || MainActivity.premiumActivated || MainActivity.freeVersion) {
			banner.setVisibility(View.GONE);
		}

		banner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://banner.example/register/")));
			}
		});
		
		// These are read before the frequency list so the index search below can match them as
		// strings.
		minFreqValue = tuner.getMinFreq();
		maxFreqValue = tuner.getMaxFreq();
		
		// The order test below reads the first and last entries, so this list needs at least one
		// frequency, or get throws IndexOutOfBoundsException.
		frequencies = tuner.getAvailableFrequencies();
		
		// Because the selections start at the current limits, pressing Apply without touching the
		// bars writes the existing limits back.
		selectedMinFreq = minFreqValue;
		selectedMaxFreq = maxFreqValue;
		
		// If available frequencies are in a descending order
		if (frequencies.get(frequencies.size() - 1) < frequencies.get(0)) {
			// In this branch descendingFrequencies is the original high-to-low list, and
			// ascendingFrequencies receives its reverse. In both branches ascendingFrequencies
			// ends up low-to-high, and the indices point into it. For example, [1600000, 1200000,
			// 800000] becomes [800000, 1200000, 1600000], and a current minimum of 800000 gets
			// index 0.
			descendingFrequencies = frequencies;
			// Emptied first, as the field keeps the entries of an earlier view of this fragment.
			ascendingFrequencies.clear();
			
			// j counts positions in the reversed list while i walks the original list from its
			// end.
			int j = 0;
			for (int i = descendingFrequencies.size() - 1; i >= 0; i--, j++) {
				ascendingFrequencies.add(descendingFrequencies.get(i));
				
				// Values are compared as strings, so the current limit must match an entry's
				// decimal form exactly for its index to be set.
				if (minFreqValue.equals(String.valueOf(descendingFrequencies.get(i)))) {
					minFreqIndex = j;
				}
				if (maxFreqValue.equals(String.valueOf(descendingFrequencies.get(i)))) {
					maxFreqIndex = j;
				}
			}			
		}
		else {
			// The list is already low-to-high, so it is used as it is and each index is simply its
			// position i.
			ascendingFrequencies = frequencies;
			
			// The loop runs from the end so that descendingFrequencies comes out high-to-low.
			for (int i = ascendingFrequencies.size() - 1; i >= 0; i--) {
				descendingFrequencies.add(ascendingFrequencies.get(i));
				
				if (minFreqValue.equals(String.valueOf(ascendingFrequencies.get(i)))) {
					minFreqIndex = i;
				}
				if (maxFreqValue.equals(String.valueOf(ascendingFrequencies.get(i)))) {
					maxFreqIndex = i;
				}
			}
		}
		
		settingFlags = tuner.getSchedFeatures();

		if (settingFlags != null) {
			// When both a feature and its NO_ form appear, the one later in the array decides the
			// state.
			for (String f:settingFlags) {
				if (f.equals("GENTLE_FAIR_SLEEPERS")) {
					gentleFairSleepersState = 1;
				}
				if (f.equals("NO_GENTLE_FAIR_SLEEPERS")) {
					gentleFairSleepersState = 2;
				}
				
				if (f.equals("ARCH_POWER")) {
					archPowerState = 1;
				}
				if (f.equals("NO_ARCH_POWER")) {
					archPowerState = 2;
				}
			}			
		}
		
		// Getting the current sched mc power savings if available
		if (new File("/sys/devices/system/cpu/sched_mc_power_savings").exists()) {
			// The returned value is used directly as a position in the three-entry spinner built
			// below.
			schedMcIndex = tuner.getSchedMcPowerSavings();
		}
		else {
			// Without the sysfs file the spinner is disabled and its notice text is shown. Apply
			// checks the same file again before writing.
			schedMcSpinner.setEnabled(false);
			schedMcText.setVisibility(View.VISIBLE);
		}
		
		// Getting the current cpuidle driver
		if (new File("/sys/module/cpuidle_exynos4/parameters/enable_mask").exists()) {
			// The exynos4 module is tried first, and the generic cpuidle module is used only when
			// the exynos4 one is absent.
			cpuIdleDriver = "cpuidle_exynos4";
			// The mask value is used as a position among the four mode labels below, so 3 selects
			// AFTR+LPA.
			cpuIdleIndex = tuner.getModuleEnableMask(cpuIdleDriver);
		}
		else if (new File("/sys/module/cpuidle/parameters/enable_mask").exists()) {
			cpuIdleDriver = "cpuidle";
			cpuIdleIndex = tuner.getModuleEnableMask(cpuIdleDriver);
		}
		else {
			// cpuIdleDriver stays null here, and Apply uses that to skip the cpuidle write.
			cpuIdleSpinner.setEnabled(false);
			cpuIdleText.setVisibility(View.VISIBLE);
		}
		
		// Getting the available and the current tcp algorithms
		tcpAlgorithms = tuner.getAvailableTcpCongestionControls();
		savedTcpAlgorithm = tuner.getTcpCongestionControl();
		
		// Linear search for the current algorithm. With no match, tcpIndex keeps its earlier
		// value, which is 0 on a new fragment.
		for (int i = 0; i < tcpAlgorithms.length; i++) {
			if (tcpAlgorithms[i].equals(savedTcpAlgorithm)) {
				tcpIndex = i;
			}
		}

		// The first label comes from the raw current limit, so "1200000" shows 1200 MHz. parseInt
		// throws NumberFormatException if the tuner returned a non-numeric string.
		minFreqText.setText((Integer.parseInt(minFreqValue) / 1000) + " MHz");
		
		// The range 0..size-1 lets progress index ascendingFrequencies directly. The listener is
		// attached after setProgress, so the initial position does not overwrite selectedMinFreq.
		minFreqBar.setMax(ascendingFrequencies.size() - 1);
		minFreqBar.setProgress(minFreqIndex);
		minFreqBar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.purple_blue), PorterDuff.Mode.MULTIPLY));
		minFreqBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {			
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress is a position in ascendingFrequencies, so 0 is the lowest frequency.
				// Integer division drops any part below 1 MHz, so 1512500 shows 1512 MHz.
				minFreqText.setText(ascendingFrequencies.get(progress) / 1000 + " MHz");
				
				// Kept as a decimal string because setCpuFreqLimits and the preferences take
				// strings.
				selectedMinFreq = String.valueOf(ascendingFrequencies.get(progress));
			}
		});
		
		maxFreqText.setText((Integer.parseInt(maxFreqValue) / 1000) + " MHz");
		
		// Same setup as the minimum bar. The listener is attached after setProgress, so the
		// current maximum stays selected until the user moves the bar.
		maxFreqBar.setMax(ascendingFrequencies.size() - 1);
		maxFreqBar.setProgress(maxFreqIndex);
		maxFreqBar.getProgressDrawable().setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.purple_blue), PorterDuff.Mode.MULTIPLY));
		maxFreqBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {			
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				maxFreqText.setText(ascendingFrequencies.get(progress) / 1000 + " MHz");
				
				selectedMaxFreq = String.valueOf(ascendingFrequencies.get(progress));
			}
		});
		
		// State 0 disables the toggle and shows its notice, so Apply leaves the feature alone.
		// States 1 and 2 preset the toggle on or off.
		if (gentleFairSleepersState == 0) {
			gentleFairSleepersToggle.setChecked(false);
			gentleFairSleepersToggle.setEnabled(false);
			gentleFairSleepersText.setVisibility(View.VISIBLE);
			
		}
		else if (gentleFairSleepersState == 1) {
			gentleFairSleepersToggle.setChecked(true);
			gentleFairSleepersToggle.setEnabled(true);
		}
		else if (gentleFairSleepersState == 2) {
			gentleFairSleepersToggle.setChecked(false);
			gentleFairSleepersToggle.setEnabled(true);
		}
		
		// Same mapping from state to toggle as for gentle fair sleepers.
		if (archPowerState == 0) {
			archPowerToggle.setChecked(false);
			archPowerToggle.setEnabled(false);
			archPowerText.setVisibility(View.VISIBLE);
			
		}
		else if (archPowerState == 1) {
			archPowerToggle.setChecked(true);
			archPowerToggle.setEnabled(true);
		}
		else if (archPowerState == 2) {
			archPowerToggle.setChecked(false);
			archPowerToggle.setEnabled(true);
		}
		
		// The order of these labels defines the value Apply writes: position 0, 1 or 2 is sent as
		// "0", "1" or "2".
		String[] schedMcValues = new String[] {
			getString(R.string.hotplugging),
			getString(R.string.battery_saving),
			getString(R.string.performance)
		};
		
		ArrayAdapter<String> schedMcAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, schedMcValues);
		schedMcSpinner.setAdapter(schedMcAdapter);
		schedMcSpinner.setSelection(schedMcIndex);
		
		String[] cpuIdleModes = new String[] {
			"IDLE",
			"AFTR",
			"IDLE+LPA",
			"AFTR+LPA"
		};
		
		ArrayAdapter<String> cpuIdleModesAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, cpuIdleModes);
		cpuIdleSpinner.setAdapter(cpuIdleModesAdapter);
		
		// A mask value beyond the four listed modes leaves the spinner on its default first entry,
		// so no out-of-range position is passed.
		if (cpuIdleIndex < cpuIdleModes.length) {
			cpuIdleSpinner.setSelection(cpuIdleIndex);			
		}
		
		// The labels are the algorithm names themselves, so Apply writes the selected item's text
		// rather than its position.
		ArrayAdapter<String> tcpAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, tcpAlgorithms);
		tcpSpinner.setAdapter(tcpAdapter);
		tcpSpinner.setSelection(tcpIndex);
		
		applyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Compares the chosen limits with the maximum the tuner reports when Apply is
				// pressed. If either is higher, set-on-boot is turned off in both the MainActivity
				// checkbox and the preferences and a notice is shown. The limits are still written
				// below.
				if (Integer.parseInt(selectedMaxFreq) > Integer.parseInt(tuner.getMaxFreq()) ||
						Integer.parseInt(selectedMinFreq) > Integer.parseInt(tuner.getMaxFreq())) {
					
					MainActivity.checkSetOnBoot.setChecked(false);
					// commit writes synchronously, so the flag is stored before the dialog
					// appears.
					prefs.edit().putBoolean("check_set_on_boot", false).commit();
					
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.setTitle(R.string.high_frequency);
					alertDialogBuilder.setMessage(R.string.high_frequency_msg);

					// set neutral button: Ok
					alertDialogBuilder.setNeutralButton(R.string.ok,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int id) {}
					});
					alertDialogBuilder.show();
				}
				
				// The limits are written before the other settings and stored under min_freq and
				// max_freq as the same kHz strings.
				tuner.setCpuFreqLimits(selectedMinFreq, selectedMaxFreq);
				prefs.edit().putString("min_freq", selectedMinFreq).commit();
				prefs.edit().putString("max_freq", selectedMaxFreq).commit();
				
				// Only features the kernel reported are written. The toggle picks the plain or the
				// NO_ name, and the same name is stored.
				if (gentleFairSleepersState != 0) {			
					if (gentleFairSleepersToggle.isChecked()) {
						tuner.setSchedFeatures("GENTLE_FAIR_SLEEPERS");
						prefs.edit().putString("gentle_fair_sleepers", "GENTLE_FAIR_SLEEPERS").commit();
					}
					else {
						tuner.setSchedFeatures("NO_GENTLE_FAIR_SLEEPERS");
						prefs.edit().putString("gentle_fair_sleepers", "NO_GENTLE_FAIR_SLEEPERS").commit();
					}
				}
				
				if (archPowerState != 0) {
					if (archPowerToggle.isChecked()) {
						tuner.setSchedFeatures("ARCH_POWER");
						prefs.edit().putString("arch_power", "ARCH_POWER").commit();
					}
					else {
						tuner.setSchedFeatures("NO_ARCH_POWER");
						prefs.edit().putString("arch_power", "NO_ARCH_POWER").commit();
					}
				}
				
				// Setting the sched mc power savings
				if (new File("/sys/devices/system/cpu/sched_mc_power_savings").exists()) {
					// The file is checked again here instead of reusing the result from view
					// creation. The position is sent as text, so the performance label at position
					// 2 writes "2".
					tuner.setSchedMcPowerSavings("" + schedMcSpinner.getSelectedItemPosition());
					prefs.edit().putString("sched_mc_power_savings", "" + schedMcSpinner.getSelectedItemPosition()).commit();
				}
				
				// Setting the cpu idle mode
				if (cpuIdleDriver != null) {
					// The cpuidle mode is written as the spinner position to the module found when
					// the view was created.
					tuner.setModuleEnableMask("" + cpuIdleSpinner.getSelectedItemPosition(), cpuIdleDriver);
					prefs.edit().putString("cpu_idle_mode", "" + cpuIdleSpinner.getSelectedItemPosition()).commit();
				}
				
				// Setting the tcp congestion control
				tuner.setTcpCongestionControl(tcpSpinner.getSelectedItem().toString());
				prefs.edit().putString("tcp_congestion_control", tcpSpinner.getSelectedItem().toString()).commit();
				
				Toast.makeText(getActivity(), getString(R.string.boosted), Toast.LENGTH_SHORT).show();
				
				// Premium or free builds stop here. Otherwise a new interstitial is created on
				// every press of Apply.
				if (MainActivity.premiumActivated || MainActivity.freeVersion) return;

				interstitialAd = new BelvovikInterstitial("YOUR_BELVOVIK_ZONE_ID", getActivity());
				interstitialAd.setAdListener(new BelvovikView.AdListener() {
					@Override
					public void onAdOpened() {
					}

					@Override
					public void onAdLoaded() {
						// The ad is shown as soon as it finishes loading. The other callbacks do
						// nothing, so a failed load simply shows no ad.
						interstitialAd.showAd();
					}

					@Override
					public void onAdLeftApplication() {
					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
					}

					@Override
					public void onAdClosed() {
					}
				});
				interstitialAd.loadAd();
			}
		});
		
		// Each help button passes its own title and text resources to the same dialog helper.
		helpGentleButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showHelp(getString(R.string.gentle_fair_sleepers), getString(R.string.help_gentle));
			}
		});
		
		helpArchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showHelp(getString(R.string.arch_power), getString(R.string.help_arch));
			}
		});
		
		helpScheduleMcButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showHelp(getString(R.string.schedule_multicore_power_savings), getString(R.string.help_schedule_mc));
			}
		});
		
		helpCpuIdleButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showHelp(getString(R.string.cpu_idle_mode), getString(R.string.help_cpu_idle));
			}
		});
		
		helpTcpButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showHelp(getString(R.string.tcp_congestion_control), getString(R.string.help_tcp));
			}
		});
		
		return fLayout;

	}
	
	/**
	 * Returns true whenever an active network entry exists, without checking that it is connected.
	 * Only the banner's visibility depends on this.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null;
	}
	
	/**
	 * The title is the help prefix joined to the topic. The OK button has no listener, so it only
	 * dismisses the dialog.
	 */
	private void showHelp(String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.help) + " - " + title);
		builder.setMessage(msg);
		builder.setNeutralButton(getString(R.string.ok), null);
		builder.create().show();
	}

}
