// Stand-in for the ad service's AdListener. No ad ever loads, so these are never called.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
