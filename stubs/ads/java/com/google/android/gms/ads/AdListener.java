// Stand-in for the Google Mobile Ads AdListener (ads are not rebuilt here): the callbacks the app
// overrides, all doing nothing by default. Only onAdFailedToLoad(ERROR_CODE_NO_FILL) is ever called.
package com.google.android.gms.ads;

public abstract class AdListener {

    public AdListener() {
    }

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }
}
