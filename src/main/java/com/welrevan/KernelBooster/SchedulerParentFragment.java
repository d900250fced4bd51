/*
 * Hosts the internal and external scheduler screens as two tabs, with an optional promotion
 * banner. Tab 0 shows InternalSchedulerFragment and tab 1 shows ExternalSchedulerFragment, both
 * managed by the child fragment manager. The banner's visibility and the behaviour of tab 1 both
 * depend on the static MainActivity.freeVersion and MainActivity.premiumActivated flags.
 */
package com.welrevan.KernelBooster;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;

public class SchedulerParentFragment extends Fragment {
	
	private FragmentTabHost tabHost;
	private ImageView bannerView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		if (container == null){
			return null;
		}
		
		View rootView = inflater.inflate(R.layout.fragment_scheduler_parent, container, false);
		tabHost = (FragmentTabHost)rootView.findViewById(android.R.id.tabhost); 
		// setup must run before addTab; the tab fragments are placed in the realtabcontent
		// container.
		tabHost.setup(getActivity(), getChildFragmentManager(), R.id.realtabcontent);
		
		tabHost.addTab(tabHost.newTabSpec("schedulerint")
				.setIndicator(getString(R.string.scheduler_int)), InternalSchedulerFragment.class, null);
		tabHost.addTab(tabHost.newTabSpec("schedulerext")
				.setIndicator(getString(R.string.scheduler_ext)), ExternalSchedulerFragment.class, null);
		
	    // Indices 0 and 1 follow the addTab order above.
	    tabHost.getTabWidget().getChildAt(0).setBackgroundResource(R.drawable.tab_select);
		tabHost.getTabWidget().getChildAt(1).setBackgroundResource(R.drawable.tab_select);
		
		bannerView = (ImageView) rootView.findViewById(R.id.banner_scheduler_parent);
		
		// Hide the banner without network or in the ad-free versions
		if (!isNetworkAvailable() || MainActivity.freeVersion || MainActivity.premiumActivated){
			
			// The banner therefore stays visible only with a network and with neither flag set.
			bannerView.setVisibility(View.GONE);
			
		}
		
		bannerView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {	
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://promo.example/homepage/")));
			}
		});
		
		// Kernels that don't support external scheduler
		if (MainActivity.freeVersion || MainActivity.premiumActivated){
			// Without the sysfs scheduler file for mmcblk1, the external tab has nothing to
			// change, so its click shows a message instead.
			if (!new File("/sys/block/mmcblk1/queue/scheduler").exists()){
				// This listener takes over the tab's own click; setCurrentTab(0) keeps the
				// internal tab on screen.
				tabHost.getTabWidget().getChildAt(1).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						tabHost.setCurrentTab(0);
						Toast.makeText(getActivity(), getString(R.string.your_kernel_does_not_support_external_scheduler), Toast.LENGTH_SHORT).show();
					}
				});
			}
		}else{
			// With neither flag set, the external tab never opens and the upgrade dialog is
			// offered instead; the cast requires the host activity to be MainActivity.
			tabHost.getTabWidget().getChildAt(1).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					tabHost.setCurrentTab(0);	
					((MainActivity) getActivity()).showUpgradeDialog(getString(R.string.premium_feature_scheduler_ext) + " " + getString(R.string.do_you_want_upgrade));
				}
			});
		}
				
		return rootView;
	}
	
	/**
	 * Reports true as soon as any active network is known, without checking its connection state.
	 */
	private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

}
