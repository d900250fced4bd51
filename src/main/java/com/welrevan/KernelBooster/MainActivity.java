/*
 * Hosts the app's screens behind a navigation drawer. onCreate wires the drawer list to showScreen
 * and restores both drawer check boxes from the default shared preferences. On a first creation
 * only, it shows the dashboard and may pass the offers JSON from its Intent to OffersManager.
 * showScreen swaps the container fragment and titles the action bar from the same screenNames
 * array the drawer lists, so drawer rows, names and fragments must stay in step. The
 * ActionBarDrawerToggle ties the home button to the drawer, and showUpgradeDialog is a shared
 * store prompt shown with a caller's message.
 */
package com.welrevan.KernelBooster;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.HashMap;

/**
 * Main screen: a drawer with the Dashboard, Governor, Scheduler and Miscellaneous screens and two
 * check boxes; the chosen screen is shown in R.id.container.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Offered packages, filled by StartActivity's start-up task.
     */
    static HashMap<String, AppEntry> offers;

    /**
     * No purchase exists in this version, so nothing sets these.
     */
    static boolean premiumActivated, freeVersion;

    /**
     * Static fields that each onCreate points at the newest activity's views.
     */
    static CheckBox recommendedAppsCheck;
    static CheckBox checkSetOnBoot;

    ActionBarDrawerToggle drawerToggle;
    DrawerLayout drawerLayout;

    private LinearLayout drawer;
    private String[] screenNames;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer = (LinearLayout) findViewById(R.id.drawer);
        ListView drawerList = (ListView) findViewById(R.id.list_drawer);

        recommendedAppsCheck = (CheckBox) findViewById(R.id.check_recommended_apps);
        // Shows the saved choice; it is checked when nothing was saved.
        recommendedAppsCheck.setChecked(prefs.getBoolean("check_recommended_apps", true));

        checkSetOnBoot = (CheckBox) findViewById(R.id.check_set_on_boot);
        checkSetOnBoot.setChecked(prefs.getBoolean("check_set_on_boot", false));
        checkSetOnBoot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This is the key BootReceiver reads. apply changes the in-memory value at once
                // and writes it to disk in the background.
                prefs.edit().putBoolean("check_set_on_boot", isChecked).apply();
            }
        });

        // Index i of screenNames and icons is drawer row i, and showScreen maps the same index to
        // a fragment and a title.
        screenNames = new String[]{getString(R.string.dashboard), getString(R.string.governor),
                getString(R.string.scheduler), getString(R.string.miscellaneous)};
        int[] icons = {R.drawable.ic_dashboard, R.drawable.ic_governor, R.drawable.ic_scheduler,
                R.drawable.ic_miscellaneous};

        drawerList.setAdapter(new NavigationDrawerAdapter(this, screenNames, icons));
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showScreen(position);
            }
        });

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.open_drawer,
                R.string.close_drawer);
        // As a drawer listener, the toggle updates the home icon while the drawer opens and
        // closes.
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On recreation the fragment manager restores the container fragment itself. Only a fresh
        // start therefore picks the dashboard and offers the dialog, so a rotation does not show
        // the offers again.
        if (savedInstanceState == null) {
            showScreen(0);

            // StartActivity hands on the downloaded offer list; the dialog's box can turn it off.
            String offersJson = getIntent().getStringExtra("offers");
            // Offers appear only when the Intent carries JSON and show_offers has not been turned
            // off. The static offers map is passed in beside the JSON.
            if (offersJson != null && prefs.getBoolean("show_offers", true)) {
                new OffersManager(this).showOffers(offersJson, offers);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Matches the toggle's icon to the drawer's state once the layout and any restored state
        // are in place.
        drawerToggle.syncState();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button opens and closes the drawer.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Puts the screen at the drawer position into R.id.container and closes the drawer.
     */
    private void showScreen(int position) {
        Fragment fragment;
        // Any position other than 1 to 3 falls to the dashboard, but the screenNames lookup below
        // still requires 0 to 3.
        if (position == 1) {
            fragment = new GovernorFragment();
        } else if (position == 2) {
            fragment = new SchedulerParentFragment();
        } else if (position == 3) {
            fragment = new MiscellaneousFragment();
        } else {
            fragment = new DashboardParentFragment();
        }

        // The tag is the fragment's simple class name, so the shown screen can be found by tag.
        // replace removes the previous screen, and commit applies the change later on the main
        // thread.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, fragment.getClass().getSimpleName()).commit();
        setActionBarTitle(screenNames[position]);
        drawerLayout.closeDrawer(drawer);
    }

    public void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * "Yes" opens this app's store listing; "No" only closes the dialog.
     */
    public void showUpgradeDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The market: scheme is handled by an installed store app; getPackageName points
                // the link at this app.
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + getPackageName())));
            }
        });
        builder.setNegativeButton(getString(R.string.no), null);
        final AlertDialog dialog = builder.create();
        // Colours are set in onShow because AlertDialog creates its buttons only when shown, and
        // getButton returns null before that.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(getResources().getColor(R.color.purple_blue));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTextColor(getResources().getColor(R.color.purple_blue));
            }
        });
        dialog.show();
    }
}
