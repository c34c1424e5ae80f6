// Stand-in for the Google Mobile Ads banner AdView (ads are not rebuilt here): an empty view; every
// load answers "no fill".
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Checks neither the ad size nor the unit id; the SDK's loadAd throws IllegalStateException
     * when either is unset.
     */
    public void loadAd(AdRequest adRequest) {
        AdRequest.answerNoFill(adListener);
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
