package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's request; the stand-in ads serve none.
 */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
