package com.startapp.android.publish.nativead;

/**
 * Stand-in for the StartApp native ad request settings; the request is never sent, so nothing keeps them.
 */
public class NativeAdPreferences {
    public enum NativeAdBitmapSize {
        SIZE72X72
    }

    public NativeAdPreferences setAdsNumber(int adsNumber) {
        return this;
    }

    public NativeAdPreferences setAutoBitmapDownload(boolean autoBitmapDownload) {
        return this;
    }

    public NativeAdPreferences setImageSize(NativeAdBitmapSize imageSize) {
        return this;
    }
}
