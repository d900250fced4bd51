/*
 * Start-up screen. A background AsyncTask requests runtime permissions, checks for root access and
 * a busybox binary, and downloads offers when a network is present. Back on the UI thread, it
 * shows a non-cancelable dialog if root or busybox is missing, or opens MainActivity with the
 * offers JSON as the "offers" extra. The permission step blocks the worker thread by polling
 * volatile flags that onRequestPermissionsResult sets on the UI thread. The loading flag tells
 * onDestroy whether the task is still running and should be cancelled.
 */
package com.welrevan.KernelBooster;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import java.io.File;

import org.json.JSONObject;

public class StartActivity extends AppCompatActivity {

    /**
     * Kept so onDestroy can cancel the running task.
     */
    private AsyncTask startupTask;
    /**
     * True from onPreExecute until the end of onOffersLoaded.
     */
    private boolean loading;
    /**
     * Parsed offers, set only when a network is available and the result parses as JSON. While it
     * is null, no "offers" extra is added to the MainActivity intent.
     */
    private JSONObject offers;

    /**
     * Both flags start true and are cleared only when a check succeeds, so an unfinished or failed
     * check counts as missing.
     */
    private boolean rootMissing = true;
    private boolean busyboxMissing = true;
    // Set on the UI thread and polled by the start-up task's thread.
    private volatile boolean storageGranted = false;
    private volatile boolean locationGranted = false;
    private volatile boolean accountsGranted = false;

    /**
     * Created in onCreate before the task starts, because loadOffers uses it on the worker thread.
     */
    private OffersManager offerFetcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        offerFetcher = new OffersManager(this);

        startupTask = new StartupTask().execute();
    }

    @Override
    protected void onDestroy() {
        // cancel(true) interrupts the worker thread, which makes the sleep loops in
        // requestPermissions return early.
        if (startupTask != null && loading)
            startupTask.cancel(true);
        super.onDestroy();
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Any active network counts as available; its connection state is not inspected.
        return connectivityManager.getActiveNetworkInfo() != null;
    }

    private void checkRoot() {
        // Runs on the worker thread; rootMissing is cleared only when RootTools reports access
        // granted.
        if (com.stericson.RootTools.RootTools.isAccessGiven())
            rootMissing = false;
    }

    private void checkBusybox() {
        // The first path that exists clears busyboxMissing; only existence is checked.
        String[] bbLocations = {"/system/xbin/busybox", "/system/bin/busybox",
                "/su/xbin/busybox", "/su/bin/busybox"};
        for (String bbFile : bbLocations) {
            File busybox = new File(bbFile);
            if (busybox.exists()) {
                busyboxMissing = false;
                break;
            }
        }
    }

    // Blocks the calling background thread until each permission request has been answered.
    private void requestPermissions() {
        // Each permission is requested only if not already granted, one at a time, in the order
        // storage, location, accounts. Each loop ends when onRequestPermissionsResult sets its
        // flag; an interrupt, as when onDestroy cancels the task, ends the requests.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 0 matches the storage case in onRequestPermissionsResult; 1 and 2 below
            // match location and accounts.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);
            while (!storageGranted) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
            while (!locationGranted) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.GET_ACCOUNTS},
                    2);
            while (!accountsGranted) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Each flag is set when its request code returns, whatever grantResults holds, so a denial
        // also releases the waiting loop. Other codes are ignored.
        switch (requestCode) {
            case 0: {
                storageGranted = true;
                break;
            }
            case 1: {
                locationGranted = true;
                break;
            }
            case 2: {
                accountsGranted = true;
                break;
            }
        }
    }

    private void showRootMissingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed without a choice, and both buttons finish the activity,
        // so this path never reaches MainActivity.
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.root_missing));
        builder.setMessage(getString(R.string.root_msg));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://affiliate.example/oneclickroot/homepage/")));
                finish();
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        final AlertDialog dialog = builder.create();
        // Button colours are set in the show listener because AlertDialog only provides its
        // buttons once it is shown.
        dialog
                .setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                .setTextColor(StartActivity.this.getResources().getColor(R.color.purple_blue));
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                .setTextColor(StartActivity.this.getResources().getColor(R.color.purple_blue));
                    }
                });

        dialog.show();
    }


    private void showBusyboxMissingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(R.string.busybox_missing);
        builder.setMessage(R.string.busybox_not_found);
        // Download opens the store page and then still continues to MainActivity, the same as the
        // negative button.
        builder.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=stericson.busybox")));

                Intent i = new Intent(StartActivity.this, MainActivity.class);
                if (offers != null)
                    i.putExtra("offers", offers.toString());
                startActivity(i);
                finish();
            }
        });
        builder.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent i = new Intent(StartActivity.this, MainActivity.class);
                if (offers != null)
                    i.putExtra("offers", offers.toString());
                startActivity(i);
                finish();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog
                .setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                .setTextColor(StartActivity.this.getResources().getColor(R.color.purple_blue));
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                .setTextColor(getResources().getColor(R.color.purple_blue));
                    }
                });

        dialog.show();
    }

    /**
     * execute is called with no arguments, so params is empty; the String result carries the raw
     * offers text to the UI thread.
     */
    private class StartupTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            // Runs on the worker thread and may block while waiting for permission answers.
            return loadOffers(params);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread, where dialogs and activity starts are allowed.
            onOffersLoaded(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading = true;
        }

        protected String loadOffers(String... params) {
            String offersResult = "";

            // Permissions are settled before the root and busybox checks run, and before the
            // network call.
            requestPermissions();
            checkRoot();
            checkBusybox();

            // Offline, offersResult stays an empty string, and loadApps receives that together
            // with false.
            if (isNetworkAvailable()) {
                offersResult = offerFetcher.downloadOffersJson();
            }

            // Fills the static MainActivity.offers from the worker thread before MainActivity is
            // launched.
            MainActivity.offers = offerFetcher.loadApps(offersResult, isNetworkAvailable());

            return offersResult;
        }

        protected void onOffersLoaded(String result) {
            // Network status is checked again here, so an empty result can reach the parser; the
            // parse error is caught and offers stays null.
            if (isNetworkAvailable()) {
                try {
                    offers = new JSONObject(result);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // Root takes priority: when both root and busybox are missing, only the root dialog is
            // shown.
            if (rootMissing) {
                showRootMissingDialog();
            } else if (busyboxMissing) {
                showBusyboxMissingDialog();
            } else {
                Intent i = new Intent(StartActivity.this, MainActivity.class);
                if (offers != null)
                    i.putExtra("offers", offers.toString());
                startActivity(i);
                finish();
            }
            // Cleared last, after either a dialog is shown or MainActivity is started; from then
            // on onDestroy no longer cancels the task.
            loading = false;
        }
    }
}
