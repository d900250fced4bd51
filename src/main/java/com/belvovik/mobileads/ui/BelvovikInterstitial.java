package com.belvovik.mobileads.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.belvovik.mobileads.Belvovik;
import com.belvovik.mobileads.BelvovikBaseView;
import com.belvovik.mobileads.BelvovikError;
import com.belvovik.mobileads.BelvovikListener;
import com.belvovik.mobileads.AdLoadListener;
import com.belvovik.mobileads.AdLoadTask;
import com.belvovik.mobileads.models.AdInfo;
import com.belvovik.mobileads.models.VAST;

/**
 * Loads an interstitial for a zone off the UI thread, keeps a ready Intent for BelvovikActivity, and
 * relays the activity's events back through local broadcasts tagged with this instance's hash.
 */
public final class BelvovikInterstitial {

    /**
     * Debug tag for logging.
     */

    private final String tag;
    /**
     * Hash identifying this instance in broadcast actions and intent extras.
     */
    private final int instanceHash;
    /**
     * Current view state for identifying which state is this view in.
     * <p>Default value is {@link AdState#IDLE}.
     */
    private int state;
    /**
     * Users passed zone ID as string
     */
    private String zoneId;
    /**
     * Reference to {@link com.belvovik.mobileads.AdLoadTask AdLoadTask} class object
     * for loading the ad.
     */
    private AdLoadTask loadTask;
    /**
     * {@link BelvovikListener} interface reference for handling necessary states.
     */
    private BelvovikListener adListener;
    private Intent intent;
    private LocalBroadcastManager broadcastManager;
    private BroadcastReceiver closeReceiver;

    /**
     * Creates a new interstitial.
     */
    public BelvovikInterstitial() {
        tag = BelvovikInterstitial.class.getSimpleName();
        // Taken once and appended to every broadcast action and sent as "view_hash_extra", so each
        // instance receives only the events of the activity it launched.
        instanceHash = hashCode();
        state = AdState.IDLE;
        // The closed event also unregisters this receiver, so one registration lasts from showAd
        // until close or destroy.
        closeReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                try {
                    if (action.equals("com.belvovik.mobileads.mraid.MRAIDBrowser.closed" + instanceHash)) {
                        if (adListener != null) // notify closed
                        {
                            adListener.onAdClosed();
                        }

                        // stop listening

                        unregisterReceiver();

                    } else if (action.equals("com.belvovik.mobileads.mraid.MRAIDBrowser.leftapp" + instanceHash)) {
                        if (adListener != null) // notify left application
                        {
                            adListener.onAdLeftApplication();
                        }
                    } else if (action.equals("com.belvovik.mobileads.mraid.MRAIDBrowser.opened" + instanceHash)) {
                        if (adListener != null) // notify opened
                        {
                            adListener.onAdOpened();
                        }
                    } else if (action.equals("com.belvovik.mobileads.mraid.MRAIDBrowser.error" + instanceHash)) {

                        // An error in the displayed ad reaches the listener as onAdFailedToLoad
                        // with REQUEST_FAILED.
                        dispatchFailure(BelvovikError.REQUEST_FAILED);
                    }
                } catch (NullPointerException e) {
                }
            }
        };
    }

    /**
     * Returns users current Zone ID which was provided during initialization or before
     * ad loading.
     *
     * @return string value of current Zone ID.
     */
    public final String getZoneId() {
        return zoneId;
    }

    /**
     * Sets Zone ID for interstitial ad. Caller must set Zone ID to perform successful
     * ad loading.
     *
     * @param zoneId Default Zone ID as string value
     */
    public final void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    /**
     * Orders new Interstitial loading on background thread. When the thread will succeed or failed
     * to load ad, it will trigger {@link BelvovikListener BelvovikListener} callbacks to notify
     * parent caller of state changes.
     */
    public final void loadAd(Activity activity) {
        String realZoneId = Belvovik.isTestMode() ? "1252998" : getZoneId();
        if(!BelvovikBaseView.isZoneIdValid(realZoneId)) {
            Log.e("[Belvovik_SDK]", "Zone ID is not valid.");
            return;
        }

        // Set even when the call then returns because a load is already running, so isReady is
        // false from here until a load finishes.
        state = AdState.LOADING;

        if (loadTask != null) {
            if (!loadTask.isExpired()) {
                return;
            }

            loadTask.cancel(true);
        }

        // Clearing the intent makes showAd report NOT_READY until this load succeeds.
        intent = null;

        AdLoadTask loadingTask = new AdLoadTask<String>(activity, String.class);
        loadingTask.listener = new AdLoadListener<String>() {
            @Override
            public final void onSuccess(String adBody, String provider, int refreshRate, boolean usesJS) {
                // Cleared first so a new loadAd can start even if handling the result below fails.
                loadTask = null;

                try {
                    final AdInfo info = new AdInfo(adBody, provider, refreshRate, usesJS);

                    if (info.adBody == null || info.adBody.isEmpty()) {
                        throw new BelvovikError.InvalidAdException();
                    }
                    if (usesJS)
                    {
                        // the markup is parsed as VAST off the callback thread
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try
                        {
                            final VAST vast = VAST.parse(info.adBody);


                                // The VAST result is stored under VAST's simple class name, while
                                // the non-JS path stores the AdInfo under BelvovikBaseView's simple
                                // name.
                                intent = new Intent(activity, BelvovikActivity.class);
                                intent.putExtra("com.belvovik.mobileads.AD_ZONE_TAG", getZoneId());
                                intent.putExtra(VAST.class.getSimpleName(), vast);
                                intent.putExtra("view_hash_extra", instanceHash);

                                state = AdState.READY;
                                dispatchLoaded();
                            }
                            catch(Exception ex){
                                // A parse failure takes the same path as a load failure: state
                                // back to IDLE and the listener notified on the main thread.
                                onFailure(BelvovikBaseView.getBelvovikErrorFrom(ex));
                            }
                            }
                        }).start();
                    }
                    else {

                        intent = new Intent(activity, BelvovikActivity.class);
                        intent.putExtra("com.belvovik.mobileads.AD_ZONE_TAG", getZoneId());
                        intent.putExtra(BelvovikBaseView.class.getSimpleName(), info);
                        intent.putExtra("view_hash_extra", instanceHash);

                        state = AdState.READY;
                        dispatchLoaded();
                    }
                } catch (Exception ex) {
                    onFailure(BelvovikBaseView.getBelvovikErrorFrom(ex));
                }
            }

            @Override
            public final void onFailure(BelvovikError error) {
                loadTask = null;
                state = AdState.IDLE;
                dispatchFailure(error);
            }
        };
        loadingTask.execute(realZoneId);
        loadTask = loadingTask;
    }

    /**
     * Starts the ad activity if an ad has been loaded.<br/>
     * Notifies its listeners, with {@link BelvovikListener#onAdFailedToLoad(BelvovikError)} with either
     * {@link BelvovikError#ALREADY_DISPLAYED} if an ad is already displayed or
     * {@link BelvovikError#NOT_READY} if no ad has been loaded.
     */
    public final void showAd(Activity activity) {
        // Only one interstitial activity may be shown at a time; this is checked before readiness.
        if (BelvovikActivity.isActive()) {
            dispatchFailure(BelvovikError.ALREADY_DISPLAYED);
            return;
        }

        if (intent == null) {
            dispatchFailure(BelvovikError.NOT_READY);
            return;
        }

        // The receiver is registered before the activity starts so events it sends after launch,
        // such as opened, are received.
        broadcastManager = LocalBroadcastManager.getInstance(activity);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.belvovik.mobileads.mraid.MRAIDBrowser.closed" + instanceHash);
        intentFilter.addAction("com.belvovik.mobileads.mraid.MRAIDBrowser.leftapp" + instanceHash);
        intentFilter.addAction("com.belvovik.mobileads.mraid.MRAIDBrowser.opened" + instanceHash);
        intentFilter.addAction("com.belvovik.mobileads.mraid.MRAIDBrowser.error" + instanceHash);
        broadcastManager.registerReceiver(closeReceiver, intentFilter);

        // The intent is kept after showing, so a later showAd shows the same ad again until a new
        // loadAd clears it.
        activity.startActivity(intent);
    }

    /**
     * Destroys this instance from all of its dependencies, listeners, tasks and cached data.
     * Should be properly used and called in parent context class to prevent memory leaks and reach the
     * performance.
     */
    public final void destroy() {
        // Cleared first; the dispatch methods, and the calls they have posted, do nothing once it
        // is null, so cancelling below produces no callbacks.
        adListener = null;

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        unregisterReceiver();
    }


    /**
     * Set's the {@link BelvovikListener} reference. Caller should implements this interface methods to
     * handle the behaviors.
     *
     * @param listener root listener object to handle controls.
     */
    public final void setAdListener(BelvovikListener listener) {
        adListener = listener;
    }

    /**
     * Returns {@code true} if interstitial ad is ready to be shown.
     */
    public final boolean isReady() {
        return state == AdState.READY;
    }


    /**
     * Utility method for dispatching failure to the {@link BelvovikListener} listener
     *
     * @param error failure error information
     * @see BelvovikError
     */
    final void dispatchFailure(final BelvovikError error) {
        // Without a listener the event is dropped. Calls from other threads are posted to the main
        // looper, so the listener always runs on the main thread, if destroy has not cleared it
        // by then.
        if (adListener == null) {
            return;
        }

        if (Looper.getMainLooper() != Looper.myLooper()) {
            new Handler(Looper.getMainLooper()).post(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (adListener != null) {
                                adListener.onAdFailedToLoad(error);
                            }
                        }
                    });
        } else {
            adListener.onAdFailedToLoad(error);
        }
    }

    /**
     * Utility method for dispatching loaded callback to the {@link BelvovikListener} listener.
     */
    protected final void dispatchLoaded() {
        // Same threading rule as dispatchFailure: the listener is called on the main thread.
        if (adListener == null) {
            return;
        }

        if (Looper.getMainLooper() != Looper.myLooper()) {
            new Handler(Looper.getMainLooper()).post(
                    new Runnable() {
                        @Override
                        public void run() {
                            if (adListener != null) {
                                adListener.onAdLoaded();
                            }
                        }
                    });
        } else {
            adListener.onAdLoaded();
        }
    }

    private void unregisterReceiver() {
        // Clearing the manager makes repeated calls, from both close and destroy, do nothing after
        // the first.
        if (broadcastManager != null) {
            broadcastManager.unregisterReceiver(closeReceiver);
            broadcastManager = null;
        }
    }

    /**
     * Set of 3 possible interstitial states.
     */
    final static class AdState {
        /**
         * Primary state of interstitial, when Ad loading task hasn't been called yet for given Zone ID.
         */
        public static final int IDLE = 1;

        /**
         * State which caller receives just after making Ad load task.<br/>
         * In this state loading task tries to connect the server and get Ad markup.
         */
        public static final int LOADING = IDLE + 1;

        /**
         * State which caller receives after successful connection to Ad server and Ad markup is received.<br/>
         * Caller can then check current view state with {@link BelvovikInterstitial#isReady()}.
         */
        public static final int READY = LOADING + 1;

        private final static int[] values = {IDLE, LOADING, READY};
    }
}
