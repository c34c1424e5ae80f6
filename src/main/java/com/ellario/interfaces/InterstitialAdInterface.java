/*
 * Callback through which the code showing an interstitial ad reports that the ad has closed.
 */
package com.ellario.interfaces;

/**
 * Called once an interstitial ad has been closed.
 */
public interface InterstitialAdInterface {

    public void interstitialAdClosed();
}
