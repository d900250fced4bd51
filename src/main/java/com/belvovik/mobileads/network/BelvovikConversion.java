/*
 * Reports an ad conversion on a background thread. reportConversion checks its arguments, builds a
 * ConversionTracker from the weakly held activity, attaches the extra parameters and starts it
 * with the code and type as strings. The tracker initializes TrackingClient with the activity,
 * sends the conversion and only logs whether the response was successful. The activity is held
 * weakly here but strongly by each tracker for as long as its task runs.
 */
package com.belvovik.mobileads.network;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.belvovik.mobileads.TrackingClient;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public final class BelvovikConversion {

    /**
     * Only dereferenced when a conversion is reported; if the activity has been collected by then,
     * get returns null and the tracker constructor throws NullPointerException.
     */
    private WeakReference<Activity> activityRef;

    public BelvovikConversion(final Activity activity) {
        activityRef = new WeakReference<>(activity);
    }

    /**
     * A trackingCode of zero or below, or a null or empty type, throws IllegalArgumentException
     * before any task is created.
     */
    public final void reportConversion(int trackingCode, String conversionType, HashMap<String, String> externalParams) {
        if (trackingCode <= 0) {
            throw new IllegalArgumentException("Invalid campaign ID.");
        }
        if (conversionType == null || conversionType.isEmpty()) {
            throw new IllegalArgumentException("Invalid conversion type : empty.");
        }
        ConversionTracker tracker = new ConversionTracker(activityRef.get());
        tracker.trackingParams = externalParams;
        // Order matters: trackConversion reads the code from params[0] and the type from
        // params[1].
        tracker.execute(String.valueOf(trackingCode), conversionType);
    }

    static final class ConversionTracker extends AsyncTask<String, Void, Void> {

        private Activity activity;
        /**
         * Set by reportConversion after construction and before execute, so the background thread
         * sees it.
         */
        HashMap<String, String> trackingParams;

        public ConversionTracker(final Activity activity) {
            if (activity == null) {
                throw new NullPointerException("Context can't be null");
            }
            this.activity = activity;
        }

        @Override
        protected final Void doInBackground(final String... params) {
            return trackConversion(params);
        }

        private Void trackConversion(final String... params) {
            if (activity != null) {
                try {
                    TrackingClient.init(activity);
                    if (TrackingClient.trackConversion(params[0], params[1], trackingParams).isSuccessful()) {
                        Log.d("[Belvovik_SDK]", "Conversion tracked");
                    } else {
                        Log.e("[Belvovik_SDK]", "Conversion tracking failed: bad response");
                    }
                } catch (Exception e) {
                    Log.e("[Belvovik_SDK]", "Install tracker: Conversion tracking failed, error: " + e.toString());
                }
            }
            return null;
        }

    }
}
