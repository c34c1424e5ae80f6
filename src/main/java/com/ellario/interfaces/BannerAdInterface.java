/*
 * Single callback taking a flag for showing or hiding a banner ad.
 */
package com.ellario.interfaces;

public interface BannerAdInterface {

    public void displayBannerAd(boolean display);
}
