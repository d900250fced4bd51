/*
 * Lets the user pick a CPU governor and tune it with one seek bar, then applies and saves the
 * result. The governor list, current governor and available frequencies come from KernelTuner.
 * Each seek bar move sorts the governor into one of five known families and runs that family's
 * mapping method, which fills up to nine integer tunables held in fields. The apply button passes
 * the governor, its family number and all nine values to KernelTuner and writes them to default
 * SharedPreferences, from which the next onCreateView reloads them.
 */
package com.welrevan.KernelBooster;

import android.content.Context;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belvovik.mobileads.BelvovikInterstitial;
import com.belvovik.mobileads.BelvovikView;

import java.util.ArrayList;

/**
 * The fields governorValue1 to governorValue9 are shared by all families; a mapping method only
 * overwrites the slots it uses, so other slots keep values from an earlier family or from
 * preferences.
 */
public class GovernorFragment extends Fragment {
	private String[] governorNames = null;
	private String[] ondemandGovernors = { "ondemand", "ondemandx",
			"intellidemand", "lazy", "lagfree", "wheatley", "pegasusq",
			"pegasusd", "pegasusqplus", "nightmare", "sleepy", "hyper", "slp",
			"neox", "ondemandeps", "uberdemand", "hotplug", "hotplugx",
			"abyssplug", "abyssplugv2" };
	private String[] conservativeGovernors = { "conservative", "lionheart",
			"lionheartx", "scary" };
	private String[] interactiveGovernors = { "interactive", "interactivex",
			"intelliactive", "interactivepro", "yankactive", "dyninteractive" };
	private String[] lulzactiveGovernors = { "lulzactive", "lulzactiveq" };
	private String[] smartassGovernors = { "smartass", "smartassV2",
			"smartassh3", "brazilianwax", "savagedzen", "smoothass" };

	private SharedPreferences prefs;
	private KernelTuner tuner;
	private GovernorBarView graphBar;
	private ImageView bannerView;
	private String selectedGovernor;
	private String defaultGovernor;
	private Spinner governorSpinner;
	private SeekBar boostSeekBar;
	private Button applyButton;
	private ArrayList<Integer> frequencies, descendingFrequencies,
			ascendingFrequencies;
	private TextView hintText;

	/**
	 * 0 to 4 index the five family arrays, 5 marks an unknown governor, and 99 is the value set in
	 * the constructor before any spinner selection has happened.
	 */
	private int governorClass;
	private int governorValue1, governorValue2, governorValue3, governorValue4,
			governorValue5, governorValue6, governorValue7, governorValue8,
			governorValue9;

	private String maxFrequency;
	private boolean matched = false;
	
	private BelvovikInterstitial interstitialAd;

	public GovernorFragment() {
		governorClass = 99;
		frequencies = new ArrayList<Integer>();
		descendingFrequencies = new ArrayList<Integer>();
		ascendingFrequencies = new ArrayList<Integer>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		RelativeLayout rootView = null;

		// With no parent container there is nothing to attach to, so no view is built and none of
		// the fields set below are initialised.
		if (container == null) {
			return null;
		}

		rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_governor,
				container, false);

		tuner = new KernelTuner(this.getActivity());

		graphBar = (GovernorBarView) rootView.findViewById(R.id.bar_governor);

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		applyButton = (Button) rootView.findViewById(R.id.btn_governor);
		boostSeekBar = (SeekBar) rootView.findViewById(R.id.seek_main_kernel);
		governorSpinner = (Spinner) rootView.findViewById(R.id.spinner_governor);
		hintText = (TextView) rootView.findViewById(R.id.text_governor);

		bannerView = (ImageView) rootView.findViewById(R.id.banner_governor);

		// The banner stays visible only when a network is reported and neither of the MainActivity
		// flags is set.
		if (!isOnline() || MainActivity.freeVersion
				|| MainActivity.premiumActivated) {
			bannerView.setVisibility(View.GONE);
		}

		bannerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String link = "http://partner.example/pldrp/homepage/";
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
			}
		});

		governorNames = tuner.getAvailableGovernors();
		defaultGovernor = tuner.getGovernor();

		// Ends as the index of the current governor in the available list, or as the list's length
		// when the current governor is not in it.
		int i = 0;
		for (String governor : governorNames) {
			if (governor.equals(defaultGovernor)) {
				break;
			}
			i++;
		}

		// Restores the tunables saved by the last apply; they are sent unchanged if the user
		// applies without touching the seek bar or spinner.
		governorValue1 = prefs.getInt("governor_value1", 0);
		governorValue2 = prefs.getInt("governor_value2", 0);
		governorValue3 = prefs.getInt("governor_value3", 0);
		governorValue4 = prefs.getInt("governor_value4", 0);
		governorValue5 = prefs.getInt("governor_value5", 0);
		governorValue6 = prefs.getInt("governor_value6", 0);
		governorValue7 = prefs.getInt("governor_value7", 0);
		governorValue8 = prefs.getInt("governor_value8", 0);
		governorValue9 = prefs.getInt("governor_value9", 0);

		ArrayAdapter<String> governorAdapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_dropdown_item,
				governorNames);
		governorSpinner.setAdapter(governorAdapter);
		governorSpinner.setSelection(i);
		governorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				selectedGovernor = governorSpinner.getSelectedItem().toString();

				// Skipped on the first callback, while governorClass is still 99, so the restored
				// seek bar position survives opening the screen. Later selections reset it to 50;
				// that setProgress call can run the previous family's mapping through
				// onProgressChanged, which is why the matched family's method is called again
				// below.
				if (governorClass != 99) {
					boostSeekBar.setProgress(50);
				}

				matched = false;

				// Defaults to 5; each array is searched in turn, case-insensitively, and the first
				// match sets the family and maps the current progress.
				governorClass = 5;

				if (!matched) {
					for (String name : ondemandGovernors) {
						if (name.toLowerCase().equals(
								selectedGovernor.toLowerCase())) {
							governorClass = 0;
							matched = true;
							applyOndemand(boostSeekBar.getProgress());
							break;
						}
					}
				}

				if (!matched) {
					for (String name : conservativeGovernors) {
						if (name.toLowerCase().equals(
								selectedGovernor.toLowerCase())) {
							governorClass = 1;
							matched = true;
							applyConservative(boostSeekBar.getProgress());
							break;
						}
					}
				}

				if (!matched) {
					for (String name : interactiveGovernors) {
						if (name.toLowerCase().equals(
								selectedGovernor.toLowerCase())) {
							governorClass = 2;
							matched = true;
							applyInteractive(boostSeekBar.getProgress());
							break;
						}
					}
				}

				if (!matched) {
					for (String name : lulzactiveGovernors) {
						if (name.toLowerCase().equals(
								selectedGovernor.toLowerCase())) {
							governorClass = 3;
							matched = true;
							applyLulzactive(boostSeekBar.getProgress());
							break;
						}
					}
				}

				if (!matched) {
					for (String name : smartassGovernors) {
						if (name.toLowerCase().equals(
								selectedGovernor.toLowerCase())) {
							governorClass = 4;
							matched = true;
							applySmartass(boostSeekBar.getProgress());
							break;
						}
					}
				}

				// Unknown governors cannot be tuned with the seek bar
				if (governorClass == 5) {
					boostSeekBar.setEnabled(false);
					hintText.setVisibility(View.VISIBLE);
				} else {
					boostSeekBar.setEnabled(true);
					hintText.setVisibility(View.GONE);
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				selectedGovernor = defaultGovernor;
			}
		});
		
		// Frequencies may come back in either order. Comparing the last entry with the first
		// decides which; one of the two ordered lists then refers to the same list as frequencies,
		// and the other is filled in reverse.
		frequencies = tuner.getAvailableFrequencies();
		
        if (frequencies.get(frequencies.size() - 1) < frequencies.get(0)) {
            descendingFrequencies = frequencies;
            for (int j=descendingFrequencies.size()-1;j>=0;j--) {
            	ascendingFrequencies.add(descendingFrequencies.get(j));
            }
        } else {
            ascendingFrequencies = frequencies;
            for (int j=ascendingFrequencies.size()-1;j>=0;j--) {
            	descendingFrequencies.add(ascendingFrequencies.get(j));
            }
        }
		
		maxFrequency = tuner.getMaxFreq();

		boostSeekBar.setProgress(prefs.getInt("seek_governor_progress", 50));
		boostSeekBar
				.getProgressDrawable()
				.setColorFilter(
						new PorterDuffColorFilter(getResources().getColor(
								R.color.purple_blue), PorterDuff.Mode.MULTIPLY));
		// The graph shows the two sides of the bar, e.g. progress 30 gives 70 and 30.
		graphBar.setGraph(100 - boostSeekBar.getProgress(),
				boostSeekBar.getProgress());

		boostSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// When neither MainActivity flag is set, the position is clamped to 40 to 60 after
				// the drag ends and an upgrade dialog is shown; the clamping setProgress also
				// triggers onProgressChanged, so the tunables follow.
				if (!MainActivity.freeVersion
						&& !MainActivity.premiumActivated
						&& boostSeekBar.getProgress() < 40) {
					boostSeekBar.setProgress(40);
					((MainActivity) getActivity())
							.showUpgradeDialog(getString(R.string.premium_feature)
									+ " "
									+ getString(R.string.do_you_want_upgrade));
				} else if (!MainActivity.freeVersion
						&& !MainActivity.premiumActivated
						&& boostSeekBar.getProgress() > 60) {
					boostSeekBar.setProgress(60);
					((MainActivity) getActivity())
							.showUpgradeDialog(getString(R.string.premium_feature)
									+ " "
									+ getString(R.string.do_you_want_upgrade));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				graphBar.setGraph(100 - boostSeekBar.getProgress(),
						boostSeekBar.getProgress());

				// Family 5 (unknown) falls through all branches, leaving the tunables untouched.
				if (governorClass == 0) {
					applyOndemand(progress);
				} else if (governorClass == 1) {
					applyConservative(progress);
				} else if (governorClass == 2) {
					applyInteractive(progress);
				} else if (governorClass == 3) {
					applyLulzactive(progress);
				} else if (governorClass == 4) {
					applySmartass(progress);
				}
			}
		});

		applyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The governor is set before its tunables are written, and the same values are
				// then saved so they are loaded back by the next onCreateView.
				tuner.setCpuGovernor(selectedGovernor);
				tuner.applyGovernorTunables(selectedGovernor,
						governorClass, governorValue1, governorValue2,
						governorValue3, governorValue4, governorValue5,
						governorValue6, governorValue7, governorValue8,
						governorValue9);
				prefs.edit()
						.putInt("seek_governor_progress",
								boostSeekBar.getProgress()).commit();

				prefs.edit().putString("governor", selectedGovernor).commit();
				prefs.edit().putInt("governor_class", governorClass).commit();

				prefs.edit().putInt("governor_value1", governorValue1).commit();
				prefs.edit().putInt("governor_value2", governorValue2).commit();
				prefs.edit().putInt("governor_value3", governorValue3).commit();
				prefs.edit().putInt("governor_value4", governorValue4).commit();
				prefs.edit().putInt("governor_value5", governorValue5).commit();
				prefs.edit().putInt("governor_value6", governorValue6).commit();
				prefs.edit().putInt("governor_value7", governorValue7).commit();
				prefs.edit().putInt("governor_value8", governorValue8).commit();
				prefs.edit().putInt("governor_value9", governorValue9).commit();

				Toast.makeText(getActivity(), getString(R.string.boosted),
						Toast.LENGTH_SHORT).show();

				// When neither flag is set, an interstitial ad is requested and shown as soon as
				// the listener reports it loaded.
				if (!MainActivity.freeVersion
						&& !MainActivity.premiumActivated) {
					interstitialAd = new BelvovikInterstitial("YOUR_BELVOVIK_ZONE_ID", getActivity());
					interstitialAd.setAdListener(new BelvovikView.AdListener() {
						
						@Override
						public void onAdOpened() {
							
						}
						
						@Override
						public void onAdLoaded() {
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

			}
		});

		return rootView;
	}

	/**
	 * Each loop picks the first step whose upper bound exceeds progress. At progress 50: value1 is
	 * 83 (bound 52), value2 is 85000 (bound 56), value3 is 3, value4 is 10, value5 is 30, and
	 * value6 and value7 are 0. At 100 the value3 loop's last bound is also 100, so no step matches
	 * and value3 keeps its earlier value.
	 */
	private void applyOndemand(int progress) {
		for (int i = 0; i < 26; i++) {
			if (progress < (i + 1) * 4) {
				governorValue1 = 95 - i;
				break;
			}
		}

		for (int i = 0; i < 15; i++) {
			if (progress < (i + 1) * 7) {
				governorValue2 = 120000 - (5000 * i);
				break;
			}
		}

		for (int i = 0; i < 4; i++) {
			if (progress < (i + 1) * 25) {
				governorValue3 = i + 1;
				break;
			}
		}

		for (int i = 0; i < 11; i++) {
			if (progress < (i + 1) * 10) {
				governorValue4 = i + 5;
				break;
			}
		}

		for (int i = 0; i < 11; i++) {
			if (progress < (i + 1) * 10) {
				governorValue5 = i * 4 + 10;
				break;
			}
		}

		// Both switches turn on only strictly above 50.
		if (progress <= 50) {
			governorValue6 = 0;
		} else {
			governorValue6 = 1;
		}

		if (progress <= 50) {
			governorValue7 = 0;
		} else {
			governorValue7 = 1;
		}
	}

	/**
	 * Same stepping scheme with different widths. At progress 50: value1 is 70 (bound 52), value2
	 * is 80000 (bound 54), value3 is 3 (bound 60), value4 is 30 (bound 55), value5 is 18 (bound
	 * 54).
	 */
	private void applyConservative(int progress) {
		for (int i = 0; i < 36; i++) {
			if (progress < (i + 1) * 2) {
				governorValue1 = 95 - i;
				break;
			}
		}

		for (int i = 0; i < 17; i++) {
			if (progress < (i + 1) * 6) {
				governorValue2 = 120000 - (5000 * i);
				break;
			}
		}

		for (int i = 0; i < 5; i++) {
			if (progress < (i + 1) * 20) {
				governorValue3 = i + 1;
				break;
			}
		}

		for (int i = 0; i < 21; i++) {
			if (progress < (i + 1) * 5) {
				governorValue4 = 40 - i;
				break;
			}
		}

		for (int i = 0; i < 16; i++) {
			if (progress < (i + 1) * 6) {
				governorValue5 = i + 10;
				break;
			}
		}
	}

	/**
	 * At progress 50, value1 is 87 (bound 54), value3 is 25000 and value4 is 30000.
	 */
	private void applyInteractive(int progress) {
		for (int i = 0; i < 16; i++) {
			if (progress < (i + 1) * 6) {
				governorValue1 = 95 - i;
				break;
			}
		}
		
		// Up to five frequencies starting at the maximum frequency
		ArrayList<String> list = new ArrayList<String>();
		
        boolean add = false;
        int step = 0;
        int counter = 0;

        // Scanning descending frequencies, collection starts at the entry whose text equals
        // maxFrequency and stops once four more entries follow it. If maxFrequency never matches,
        // the list stays empty and value2 is left unchanged.
        for (int i = 0; i < descendingFrequencies.size(); i++) {
            if (String.valueOf(descendingFrequencies.get(i)).equals(maxFrequency)) {
                step=i;
                add = true;
            }
            if (add)
                list.add(descendingFrequencies.get(i)+"");

            if (add && step+4==i)
                break;
        }
        
        // The division guard only avoids dividing by zero; with an empty list the loop below does
        // not run.
        int div = list.size() == 0 ? 1 : list.size();
        int per = 100/div;
        counter = list.size()-1;
        
        // counter walks the list from its lowest frequency upward. For [1500000, 1200000, 1000000,
        // 800000, 600000], per is 20, so progress 10 gives 600000 and progress 50 (bound 60,
        // counter 2) gives 1000000.
        for (int i = 0; i < list.size(); counter--, i++) {
        	if (progress < (i + 1) * per) {
                governorValue2 = Integer.parseInt(list.get(counter));
                break;
            }
        }

		for (int i = 0; i < 11; i++) {
			if (progress < (i + 1) * 10) {
				governorValue3 = 10000 + 3000 * i;
				break;
			}
		}

		for (int i = 0; i < 21; i++) {
			if (progress < (i + 1) * 5) {
				governorValue4 = 40000 - (1000 * i);
				break;
			}
		}
	}

	/**
	 * At progress 50: value1 is 75, value2 is 2 (this loop uses <=, so 50 still falls in the
	 * second step), value3 is 1, value4 is 30000, value5 is 55000.
	 */
	private void applyLulzactive(int progress) {
		for (int i = 0; i < 11; i++) {
			if (progress < (i + 1) * 10) {
				governorValue1 = 90 - (3 * i);
				break;
			}
		}

		for (int i = 0; i < 4; i++) {
			if (progress <= (i + 1) * 25) {
				governorValue2 = i + 1;
				break;
			}
		}

		if (progress < 50) {
			governorValue3 = 2;
		} else {
			governorValue3 = 1;
		}

		for (int i = 0; i < 11; i++) {
			if (progress < (i + 1) * 10) {
				governorValue4 = 50000 - (4000 * i);
				break;
			}
		}

		for (int i = 0; i < 11; i++) {
			if (progress < (i + 1) * 10) {
				governorValue5 = 40000 + (3000 * i);
				break;
			}
		}

		// Depends only on how many frequencies exist, e.g. six frequencies give 3.
		governorValue6 = frequencies.size() - 3;
	}

	private void applySmartass(int progress) {

		ArrayList<String> list = new ArrayList<String>();
		// Collects ascending frequencies from a third of the maximum upward and stops after the
		// first that is at least half the maximum and at least 800000. With max 1500000 and
		// [300000, 600000, 800000, 1000000, …] the list is [600000, 800000].
		for (int i = 0; i < ascendingFrequencies.size(); i++) {
			if (ascendingFrequencies.get(i) >= Integer.parseInt(maxFrequency) / 3) {
				list.add(ascendingFrequencies.get(i) + "");
			}
			if (ascendingFrequencies.get(i) >= Integer.parseInt(maxFrequency) / 2 && ascendingFrequencies.get(i) >= 800000) {
				break;
			}
		}

		// In that example div is 50, so progress below 50 picks 600000 and 50 to 99 picks 800000.
		int div = 100 / list.size();

		for (int i = 0; i < list.size(); i++) {
			if (progress < (i + 1) * div) {
				governorValue1 = Integer.parseInt(list.get(i));
				break;
			}
		}

		// Index 0 is skipped, so value2 is the second-lowest or a higher frequency, the first at
		// or above 200000; 600000 in the example above.
		for (int i = 0; i < ascendingFrequencies.size(); i++) {
			if (i > 0) {
				if (ascendingFrequencies.get(i) >= 200000) {
					governorValue2 = ascendingFrequencies.get(i);
					break;
				}
			}
		}

		// At progress 50 (bound 54) value3 is 14400.
		for (int i = 0; i < 17; i++) {
			if (progress < (i + 1) * 6) {
				governorValue3 = 4800 + (1200 * i);
				break;
			}
		}

		// Steps are 6 wide but only 11 exist, so they end at 66; at 50 value4 is 80180, and from
		// 66 up it keeps its earlier value.
		for (int i = 0; i < 11; i++) {
			if (progress < (i + 1) * 6) {
				governorValue4 = 4900 + (9410 * i);
				break;
			}
		}

		// At progress 50, value5 is 80 and value6 (bound 52) is 58.
		for (int i = 0; i < 11; i++) {
			if (progress < (i + 1) * 10) {
				governorValue5 = 85 - i;
				break;
			}
		}

		for (int i = 0; i < 26; i++) {
			if (progress < (i + 1) * 4) {
				governorValue6 = 70 - i;
				break;
			}
		}

		// Starts with 0 and adds at most the two lowest frequencies, stopping after the first that
		// is at least 200000. With 300000 lowest the list is [0, 300000].
		ArrayList<String> list2 = new ArrayList<String>();
		list2.add(0+"");
		for (int i = 0; i < ascendingFrequencies.size(); i++) {
			list2.add(ascendingFrequencies.get(i) + "");
			if (i == 1) {
				break;
			}
			if (ascendingFrequencies.get(i) >= 200000) {
				break;
			}
		}

		int div2 = 100 / list2.size();
		int counter = list2.size() - 1;

		// Read from the end, so low progress yields the frequency and high progress yields 0: with
		// [0, 300000], progress 30 gives 300000 and 50 gives 0. value7 and value8 always receive
		// the same value.
		for (int i = 0; i < list2.size(); counter--, i++) {
			if (progress < (i + 1) * div2) {
				governorValue7 = Integer.parseInt(list2.get(counter));
				governorValue8 = Integer.parseInt(list2.get(counter));
				break;
			}
		}

		// Repeats the value1 selection, so value9 equals value1 whenever that selection matched.
		int div3 = 100 / list.size();

		for (int i = 0; i < list.size(); i++) {
			if (progress < (i + 1) * div3) {
				governorValue9 = Integer.parseInt(list.get(i));
				break;
			}
		}

	}
	
	/**
	 * Counts any active network info as online without checking whether it is connected; the
	 * result only controls the banner's visibility.
	 */
	private boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null) {
	        return true;
	    }
	    return false;
	}

}
