/*
 * A banner view that loads ad markup for a zone on a background task, shows it in an MRAID view at
 * the banner height, and reloads it on a refresh timer. loadAd starts an AdLoadTask with a
 * BannerAdLoadListener built on this view. onAdReceived then adopts the server refresh rate if
 * none is set, stores the AdInfo, notifies the registered listeners and calls showAd. onPaused
 * shuts the timer down, onResumed starts it again, and onDestroyed stops it and releases the ad
 * view. SavedState carries the refresh settings, the time left and the current ad, so a restored
 * view can redraw without reloading.
 */
package com.belvovik.mobileads.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.belvovik.mobileads.Belvovik;
import com.belvovik.mobileads.BelvovikBaseView;
import com.belvovik.mobileads.BelvovikError;
import com.belvovik.mobileads.BelvovikListener;
import com.belvovik.mobileads.AdLoadTask;
import com.belvovik.mobileads.BannerAdLoadListener;
import com.belvovik.mobileads.MRAIDViewListener;
import com.belvovik.mobileads.R;
import com.belvovik.mobileads.RefreshTimer;
import com.belvovik.mobileads.models.AdInfo;
import com.belvovik.mobileads.mraid.MRAIDView;

public final class BelvovikBannerView extends BelvovikBaseView {
    /**
     * Value for using the refresh rate from Server rate.
     */
    public static final int REFRESH_RATE_FROM_SERVER = -1;
    /**
     * Default auto-refresh rate, expressed in second.
     */

    public static final int REFRESH_RATE_DEFAULT = 60;

    private boolean autoRefreshEnabled = true;
    /**
     * Starts at the from-server marker so that onAdReceived adopts the first server rate. Once a
     * nonzero rate is stored, later server rates are ignored.
     */
    private int refreshRate = REFRESH_RATE_FROM_SERVER;
    private RefreshTimer refreshTimer;
    /**
     * Each timer tick calls loadAd. That call does nothing while an ad is ready and the view is
     * paused, or while an unexpired load is still running.
     */
    private RefreshTimer.RefreshCallback refreshCallback = new RefreshTimer.RefreshCallback() {
        @Override
        public final void onRefresh() {
            loadAd();
        }
    };
    private MRAIDView mraidView;
    private BelvovikListener userListener;
    /**
     * Registered in init and removed in onDestroyed. It relays to userListener, which
     * setAdListener may replace or clear at any time. Only onAdLoaded is suppressed once the view
     * is destroyed.
     */
    private final BelvovikListener forwardingListener = new BelvovikListener() {
        @Override
        public final void onAdLoaded() {
            if (!isDestroyed() && userListener != null) {
                userListener.onAdLoaded();
            }
        }

        @Override
        public final void onAdFailedToLoad(BelvovikError error) {
            if (userListener != null) {
                userListener.onAdFailedToLoad(error);
            }
        }

        @Override
        public final void onAdOpened() {
            if (userListener != null) {
                userListener.onAdOpened();
            }
        }

        @Override
        public final void onAdClosed() {
            if (userListener != null) {
                userListener.onAdClosed();
            }
        }

        @Override
        public final void onAdLeftApplication() {
            if (userListener != null) {
                userListener.onAdLeftApplication();
            }
        }
    };
    /**
     * Of the MRAID events, only a close reaches the user listener. Returning false from onResize
     * reports that resizing is not handled.
     */
    private MRAIDViewListener mraidListener = new MRAIDViewListener() {
        @Override
        public final void onLoaded() {
        }

        @Override
        public final void onExpanded() {

        }

        @Override
        public final boolean onResize() {
            return false;
        }

        @Override
        public final void onClosed(MRAIDView view) {

            if (userListener != null)
                userListener.onAdClosed();
        }
    };
    private AdInfo adInfo;

    public BelvovikBannerView(Context context) {
        super(context);
        init();
    }

    public BelvovikBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BelvovikBannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public BelvovikBannerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // In a layout editor a placeholder is inflated so the preview shows something, and no
        // forwarding listener is registered.
        if (this.isInEditMode()) {
            LayoutInflater.from(getContext()).inflate(R.layout.banner_placeholder, this);
        } else {
            addAdListener(forwardingListener);
        }
    }

    public final void loadAd() {
        // In test mode a fixed zone ID replaces the configured one before validation.
        String realZoneId = Belvovik.isTestMode() ? "1252992" : getZoneId();
        if( !isZoneIdValid(realZoneId)) {
            Log.e("[Belvovik_SDK]", "Zone ID is not valid.");
            return;
        }

        // The timer is created lazily with the 60 s default (60 * 1000 = 60000 ms) but is not
        // started here. onResumed or setAutoRefreshRate starts it.
        if (refreshTimer == null) {
            refreshTimer = new RefreshTimer(refreshCallback, REFRESH_RATE_DEFAULT * 1000);
        }

        // A paused view that already holds an ad keeps that ad rather than fetching a new one.
        if (hasAdReady() && isPaused()) {
            return;
        }

        // Only one load runs at a time. An unexpired task makes this call a no-op, and an expired
        // one is cancelled and replaced.
        if (loadingThread != null) {
            if (!loadingThread.isExpired()) {
                return;
            }

            loadingThread.cancel(true);
        }
        // The cast requires the view's context to be an Activity, otherwise it throws
        // ClassCastException.
        loadingThread = new AdLoadTask<String>((Activity) getContext(), String.class);
        loadingThread.listener = new BannerAdLoadListener(this);
        loadingThread.execute(realZoneId);

    }

    @Override
    protected final void showAd() {
        // The current view is kept so it can be released only after the replacement has been
        // added.
        MRAIDView previousView = mraidView;


        if (adInfo != null) {
            String html = adInfo.adBody;
            boolean usingJs = adInfo.usesJs;

            String[] features = suportedFeaturesList.toArray(new String[suportedFeaturesList.size()]);
            mraidView = new MRAIDView(getContext(), html, features,
                    mraidListener, mraidNativeFeatureListener, false, usingJs);
            mraidView.setTransparentBackground(true);
        }

        removeAllViews();
        if (mraidView != null) {

            // The ad fills the width, and its height is fixed by the banner_height dimension
            // resource.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    getResources().getDimensionPixelSize(R.dimen.banner_height));

            addView(mraidView, layoutParams);
        }

        if (previousView != null) {
            previousView.release();
        }
    }

    @Override
    protected final void onPaused() {
        if (refreshTimer != null) {
            // The executor is shut down and the pause moment recorded. SavedState then computes
            // the time left as the interval minus (pauseTime - startTime).
            refreshTimer.executor.shutdownNow();
            refreshTimer.pauseTime = System.currentTimeMillis();
        }

    }

    @Override
    protected final void onResumed() {

        // The timer exists only after loadAd has run once, so a view that never loaded an ad
        // starts no timer.
        if (autoRefreshEnabled && refreshTimer != null) {
            refreshTimer.start();
        }
    }



    @Override
    protected final void onAdReceived(AdInfo info) throws BelvovikError.InvalidAdException {

        // The rate is taken before the body check, so even an ad rejected for an empty body can
        // set the refresh rate.
        if (refreshRate == REFRESH_RATE_FROM_SERVER) {
            setAutoRefreshRate(info.refreshRate);
        }

        // Throwing here leaves adInfo, hasAdReady and the shown view unchanged.
        if (info.adBody == null || info.adBody.isEmpty()) {
            throw new BelvovikError.InvalidAdException();
        }
        this.adInfo = info;
        hasAdReady = true;


        // Listeners, including the forwarding one, hear onAdLoaded before the ad is drawn by
        // showAd.
        for (BelvovikListener adListener : belvovikListeners) {
            adListener.onAdLoaded();
        }

        showAd();
    }


    @Override
    protected final void onDestroyed() {

        if (refreshTimer != null) {
            refreshTimer.stop();
            refreshTimer = null;
        }

        removeAdListener(forwardingListener);

        if (mraidView != null) {
            mraidView.release();
        }
    }

    /**
     * Set's the {@link BelvovikListener} reference. Caller should implements this interface methods to
     * handle the behaviors.
     *
     * @param listener root listener object to handle controls.
     */
    public final void setAdListener(BelvovikListener listener) {
        userListener = listener;
    }


    private void setAutoRefreshEnabled(boolean autoRefreshEnabled) {
        // The timer is touched only while not paused, because onResumed starts it and onPaused
        // shuts it down anyway.
        if (this.autoRefreshEnabled != autoRefreshEnabled) {
            this.autoRefreshEnabled = autoRefreshEnabled;

            if (this.autoRefreshEnabled && !isPaused() && refreshTimer != null) {
                refreshTimer.start();
            } else if (!this.autoRefreshEnabled && !isPaused() && refreshTimer != null) {
                refreshTimer.stop();
            }
        }
    }

    /**
     * Sets auto-refresh rate, expressed in second. If new value is
     * different than current refresh rate, this view will stop count down current
     * rate and start new time counter with new rate.
     * <p/>
     * If zero (0) is internal rate for disable auto-refresh mode.
     *
     * @param newRate sets auto refresh rate
     */
    private void setAutoRefreshRate(int newRate) {
        // A zero rate turns auto-refresh off and leaves refreshRate as it was. Any other new rate
        // replaces the timer, e.g. 30 gives a 30000 ms interval, and starts it if auto-refresh is
        // on. The stop call needs an existing timer, and loadAd creates one before any load
        // begins.
        if (refreshRate == newRate) {
            return;
        }

        if (newRate == 0) {
            setAutoRefreshEnabled(false);
            return;
        }

        refreshRate = newRate;
        refreshTimer.stop();
        refreshTimer = new RefreshTimer(refreshCallback, newRate * 1000);

        if (autoRefreshEnabled) {
            refreshTimer.start();
        }
    }


    @Override
    public final void destroy() {
        super.destroy();
    }




    @Override
    public final Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        return new SavedState(superState, this);
    }

    @Override
    public final void onRestoreInstanceState(Parcelable state) {
        // State of another type is passed straight to the superclass.
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());

        if (!ss.hasState) {
            throw new IllegalStateException("No params, nothing to restore");
        }

        // Applied before the rate block, so any stop or start acts on the timer that existed
        // before restoring.
        setAutoRefreshEnabled(ss.autoRefreshEnabled);

        // A zero saved rate, or the from-server marker saved before any server rate came, leaves
        // rate and timer untouched. Otherwise the timer resumes from the saved time left rather
        // than a full interval.
        if (ss.refreshRate != 0 && ss.refreshRate != REFRESH_RATE_FROM_SERVER) {
            refreshRate = ss.refreshRate;
            refreshTimer = new RefreshTimer(refreshCallback, ss.refreshRate * 1000, ss.timeLeft);
            if (ss.autoRefreshEnabled) {
                refreshTimer.start();
            }
        }

        // A saved ad cancels any pending load and is redrawn at once, with no new request.
        if (ss.adInfo != null) {
            if (loadingThread != null) {
                loadingThread.cancel(true);
                loadingThread = null;
            }

            adInfo = ss.adInfo;
            showAd();
        }
    }

    /**
     * Saved view state holding the auto refresh settings, the time left until the next refresh
     * and the current ad.
     */
    static class SavedState extends View.BaseSavedState {
        /**
         * Parcelable requires this creator to rebuild instances from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public final SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public final SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private boolean autoRefreshEnabled;
        private int refreshRate;
        private long timeLeft;
        private AdInfo adInfo;
        private boolean hasState = false;

        SavedState(Parcelable superState, BelvovikBannerView owner) {
            super(superState);

            this.autoRefreshEnabled = owner.autoRefreshEnabled;
            this.refreshRate = owner.refreshRate;

            if (owner.refreshTimer != null) {
                RefreshTimer timer = owner.refreshTimer;
                // A timer never started (startTime -1) saves the whole interval, e.g. 60000. A
                // running timer started 20000 ms ago saves 40000. One paused 15000 ms after
                // starting saves 45000.
                this.timeLeft = timer.startTime == -1 ? timer.interval : timer.pauseTime == -1 ? timer.interval - (System.currentTimeMillis() - timer.startTime) : timer.interval - (timer.pauseTime - timer.startTime);
            } else {
                this.timeLeft = 0;
            }

            this.adInfo = owner.adInfo;
            this.hasState = true;
        }



        /**
         * Fields must be read in the order writeToParcel writes them: byte, int, long, parcelable.
         */
        private SavedState(Parcel in) {
            super(in);

            this.autoRefreshEnabled = in.readByte() != 0;
            this.refreshRate = in.readInt();
            this.timeLeft = in.readLong();
            this.adInfo = in.readParcelable(AdInfo.class.getClassLoader());

            this.hasState = true;
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            // The boolean is stored as a byte, 1 or 0, because it is read back as a nonzero test.
            dest.writeByte((byte) (autoRefreshEnabled ? 1 : 0));
            dest.writeInt(refreshRate);
            dest.writeLong(timeLeft);
            dest.writeParcelable(adInfo, flags);
        }
    }
}
