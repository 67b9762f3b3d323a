package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's listener; the stand-in ads serve none, so nothing calls it.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdLeftApplication() {
    }
}
