/*
 * Hosts the dashboard in a swipeable pager, with a second RecommendedAppsFragment page when the
 * "check_recommended_apps" preference is on, as it is by default. It also shows a banner and a
 * line page indicator. The adapter reads the preference each time the pager asks for its count,
 * which is why DashboardFragment swaps in a fresh instance of this fragment when the switch
 * changes. Selecting a page retitles the action bar and unlocks or locks MainActivity's drawer.
 */
package com.welrevan.KernelBooster;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.viewpagerindicator.LinePageIndicator;

public class DashboardParentFragment extends Fragment {

    public ViewPager viewPager;

    private ImageView bannerView;

    private SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives activity recreation, but onCreateView still rebuilds the view and
        // reassigns its fields each time.
        this.setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }

        LinearLayout view = (LinearLayout) inflater.inflate(
                R.layout.fragment_dashboard_parent, container, false);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        bannerView = (ImageView) view.findViewById(R.id.banner_dashboard_parent);

        // The banner shows only with an active network and with neither MainActivity flag set.
        if (!hasNetworkConnection() || MainActivity.freeVersion || MainActivity.premiumActivated) {
            bannerView.setVisibility(View.GONE);
        }

        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a fixed address in any app that handles a view intent.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://affiliate.example/mobile-app/homepage/"));
                startActivity(browserIntent);
            }
        });

        // The child fragment manager ties the page fragments to this fragment's lifecycle.
        ParentPagerAdapter adapter = new ParentPagerAdapter(getChildFragmentManager());
        viewPager = (ViewPager) view.findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 restores the dashboard title and unlocks the drawer; page 1 hides the
                // drawer indicator and locks the drawer closed.
                if (position == 0) {
                    ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.dashboard));
                    ((MainActivity) getActivity()).drawerToggle.setDrawerIndicatorEnabled(true);
                    ((MainActivity) getActivity()).drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                } else if (position == 1) {
                    ((MainActivity) getActivity()).setActionBarTitle(getString(R.string.recommended_apps));
                    ((MainActivity) getActivity()).drawerToggle.setDrawerIndicatorEnabled(false);
                    ((MainActivity) getActivity()).drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        LinePageIndicator indicator = (LinePageIndicator) view.findViewById(R.id.indicator);
        indicator.setViewPager(viewPager);

        // With the preference off the pager has a single page, so the indicator is hidden.
        if (!preferences.getBoolean("check_recommended_apps", true)) {
            indicator.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Only a null active network info counts as no connection; its connected state is not
     * consulted.
     */
    private boolean hasNetworkConnection() {
        ConnectivityManager connectivityManager = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null)
            return false;
        else  {
            return true;
        }
    }

    public class ParentPagerAdapter extends FragmentPagerAdapter {

        public ParentPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            // getCount returns 1 or 2, so the pager never asks for a position that would leave
            // this null.
            Fragment fragment = null;

            if (position == 0) {
                fragment = new DashboardFragment();
            } else if (position == 1) {
                fragment = new RecommendedAppsFragment();
            }

            return fragment;
        }

        @Override
        public int getCount() {
            // Read on every call: the default of true gives two pages, and false leaves only the
            // dashboard.
            int count = 1;

            if (preferences.getBoolean("check_recommended_apps", true)) {
                count = 2;
            }

            return count;
        }

    }
}
