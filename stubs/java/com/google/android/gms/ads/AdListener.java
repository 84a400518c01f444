package com.google.android.gms.ads;

/**
 * Stand-in for Google Mobile Ads' AdListener (not the real library): AdView's callbacks, each
 * doing nothing unless overridden.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }
}
