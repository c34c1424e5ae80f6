// Stand-in for the Google Mobile Ads AdSize (ads are not rebuilt here): only the size the app names.
package com.google.android.gms.ads;

public final class AdSize {

    /**
     * Holds no dimensions, unlike the SDK's AdSize, which has getWidth and getHeight.
     */
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
