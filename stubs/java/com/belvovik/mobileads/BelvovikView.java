package com.belvovik.mobileads;

/**
 * Stand-in for the ad library's view class: only the listener the app implements.
 */
public class BelvovikView {

    public interface AdListener {
        void onAdLoaded();

        void onAdFailedToLoad(int errorCode);

        void onAdClosed();

        void onAdLeftApplication();

        void onAdOpened();
    }
}
