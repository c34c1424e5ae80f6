package com.ellario.interfaces;

/**
 * Called once an interstitial ad has been closed.
 */
public interface InterstellarAdInterface {

    public void interstitialAdClosed();
}
