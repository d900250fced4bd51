/*
 * Reapplies the kernel settings saved in the default shared preferences once the phone finishes
 * booting, by handing each saved value to a KernelTuner. onReceive checks the broadcast action and
 * the "check_set_on_boot" flag. It then calls goAsync so the broadcast stays open while a
 * background thread runs applySavedSettings and finishes the pending result. Each setting hangs on
 * one preference key and is applied only when that key holds a string, in a fixed order.
 */
package com.welrevan.KernelBooster;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * After the phone starts, and while "Set on boot" is checked, applies again the settings that the
 * Apply buttons saved, in the order the screens apply them. A setting never saved is skipped.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Both the action and the flag must pass. The flag defaults to false, so a fresh install
        // does nothing, and so does any other broadcast that reaches this receiver.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                || !prefs.getBoolean("check_set_on_boot", false)) {
            return;
        }

        final KernelTuner tuner = new KernelTuner(context);
        // After goAsync, the system treats the broadcast as still running once onReceive returns,
        // until finish is called on this result.
        final PendingResult result = goAsync();

        // The root shell blocks, so the settings are applied off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                applySavedSettings(tuner, prefs);
                // Finishing only after the last setting has been passed on keeps the broadcast
                // open for the whole run.
                result.finish();
            }
        }).start();
    }

    /**
     * Each block reads its key with a null default, so a key the screens never wrote is skipped.
     * value is reassigned inside every condition.
     */
    private void applySavedSettings(KernelTuner tuner, SharedPreferences prefs) {
        String value;

        // GovernorFragment
        if ((value = prefs.getString("governor", null)) != null) {
            tuner.setCpuGovernor(value);
            // The class and the nine values fall back to 5 and 0 when missing. They are read only
            // when a governor string was saved, so they always go out with that governor.
            tuner.applyGovernorTunables(value, prefs.getInt("governor_class", 5),
                    prefs.getInt("governor_value1", 0), prefs.getInt("governor_value2", 0),
                    prefs.getInt("governor_value3", 0), prefs.getInt("governor_value4", 0),
                    prefs.getInt("governor_value5", 0), prefs.getInt("governor_value6", 0),
                    prefs.getInt("governor_value7", 0), prefs.getInt("governor_value8", 0),
                    prefs.getInt("governor_value9", 0));
        }

        // The scheduler tabs
        if ((value = prefs.getString("scheduler_int", null)) != null) {
            tuner.setMmcblk0Scheduler(value);
        }
        if ((value = prefs.getString("scheduler_ext", null)) != null) {
            tuner.setMmcblk1Scheduler(value);
        }

        // MiscellaneousFragment
        if ((value = prefs.getString("min_freq", null)) != null) {
            // Only min_freq gates this call; max_freq is passed as stored, which is null if it was
            // never saved.
            tuner.setCpuFreqLimits(value, prefs.getString("max_freq", null));
        }
        if ((value = prefs.getString("gentle_fair_sleepers", null)) != null) {
            tuner.setSchedFeatures(value);
        }
        // arch_power goes through the same setSchedFeatures call as gentle_fair_sleepers, with its
        // own saved string, and runs after it.
        if ((value = prefs.getString("arch_power", null)) != null) {
            tuner.setSchedFeatures(value);
        }
        if ((value = prefs.getString("sched_mc_power_savings", null)) != null) {
            tuner.setSchedMcPowerSavings(value);
        }
        // The exynos4 module is tried before the generic one. When neither enable_mask file
        // exists, the saved mode is not applied on this boot.
        if ((value = prefs.getString("cpu_idle_mode", null)) != null) {
            // The cpuidle module is found as MiscellaneousFragment finds it.
            if (new File("/sys/module/cpuidle_exynos4/parameters/enable_mask").exists()) {
                tuner.setModuleEnableMask(value, "cpuidle_exynos4");
            } else if (new File("/sys/module/cpuidle/parameters/enable_mask").exists()) {
                tuner.setModuleEnableMask(value, "cpuidle");
            }
        }
        if ((value = prefs.getString("tcp_congestion_control", null)) != null) {
            tuner.setTcpCongestionControl(value);
        }
    }
}
