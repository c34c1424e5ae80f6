/*
 * Base activity that gives subclasses Google Mobile Ads interstitial and banner handling.
 * loadInterstitialAd builds a new InterstitialAd, optionally behind a blocking progress dialog,
 * and its listener ends the flow through interstitialAdClosed or by finishing the activity.
 * loadBannerAd takes a banner from the layout, keeps it hidden until a load succeeds, and the
 * lifecycle methods resume, pause and destroy whichever banner is current. On extra-large screens
 * a configuration change swaps the banner for a new SMART_BANNER view in the same parent.
 */
package com.ellario.customview;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.ellario.custom.AppDebugLog;
import com.ellario.data.ApplicationData;
import com.ellario.interfaces.InterstitialAdInterface;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.nortevia.contactmanager.lite.R;

/*
 Custom class implemented for Interstitial and Banner Ads
 */
public class CustomActivity extends AppCompatActivity {

    /**
     * Replaced on each loadInterstitialAd call and null before the first one.
     */
    private InterstitialAd interstitialAd;
    private String interstitialAdUnitId;
    private ProgressDialog pDialog;

    /**
     * Null means closing the ad finishes the activity instead of notifying a caller.
     */
    private InterstitialAdInterface interstitialAdInterface;
    /**
     * Read later by the listener callbacks to decide whether to show the ad as soon as it loads.
     */
    private boolean isDialogShown;

    private AdView bannerAdView;
    /**
     * Set in onCreate and read in onConfigurationChanged, so subclasses must call super.onCreate.
     */
    private ApplicationData appData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appData=ApplicationData.getSharedInstance();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only extra-large screens rebuild the banner; on other screens the existing banner is
        // kept after the change.
        if(bannerAdView !=null && appData.isXLargeScreen()){

            // The params are read before the view is removed so the new banner takes the same
            // place in the parent.
            ViewGroup.LayoutParams layoutParams = bannerAdView.getLayoutParams();
            AppDebugLog.println("In renewAd of CustomActivity : " +bannerAdView +" : "+ bannerAdView.getParent() +" : "+layoutParams);

            ViewGroup adParent = (ViewGroup) bannerAdView.getParent();
            if (adParent != null) {
                adParent.removeView(bannerAdView);
            }

            // The replacement copies the ad unit and the adView id, so findViewById and layout
            // rules that use that id still reach the banner.
            AdView bannerAdTemp = new AdView(this);
            bannerAdTemp.setAdSize(AdSize.SMART_BANNER);
            bannerAdTemp.setAdUnitId(bannerAdView.getAdUnitId());
            bannerAdTemp.setId(R.id.adView);

            // Without the old params, addView gives the new view the parent's default params.
            if(layoutParams!=null)
                bannerAdTemp.setLayoutParams(layoutParams);

            // A banner with no parent is not attached to a layout but is still loaded below.
            if (adParent != null) {
                adParent.addView(bannerAdTemp);
            }

            // The old banner is released, and loadBannerAd makes the new view the one that
            // onResume, onPause and onDestroy act on.
            bannerAdView.destroy();
            loadBannerAd(bannerAdTemp);
        }

    }

    /**
     * With isShowDialog, a non-cancelable progress dialog blocks until the load ends, the ad
     * shows as soon as it loads, and a failed load acts as a closed ad. Without it, the caller
     * must call showInterstitialAd. If callback is null, closing the ad finishes the activity.
     */
    public void loadInterstitialAd(String interstitialAdUnit,boolean isShowDialog,final InterstitialAdInterface callback){

        // These fields are read by the listener and by showInterstitialAd, so a later call also
        // changes the callback and mode seen by an earlier ad's listener.
        interstitialAdUnitId = interstitialAdUnit;
        interstitialAdInterface = callback;
        isDialogShown = isShowDialog;

        if(isDialogShown){
            // showDialog does nothing if a dialog is already open or the activity is finishing.
            showDialog( getResources().getString(R.string.alert_title_wait),getString(R.string.alert_body_loading));
        }
        interstitialAd=null;
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(interstitialAdUnitId);
        interstitialAd.setAdListener(new AdListener(){

            @Override
            public void onAdLoaded() {
                AppDebugLog.println("InterstitialAd  AdLoaded : ");
                // Safe to call when no dialog was shown, since cancelDialog skips a null dialog.
                cancelDialog();

                if(isDialogShown){
                    // In dialog mode the ad shows at once; otherwise it waits until the caller
                    // calls showInterstitialAd.
                    showInterstitialAd();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {


                // With the blocking dialog the caller waits for the ad, so a failed load ends the
                // wait as closing the ad does. Without it, showInterstitialAd notifies the caller.
                AppDebugLog.println("InterstitialAd AdFailedToLoad : "+getErrorReason(errorCode));
                cancelDialog();
                if(isDialogShown){
                    // This calls the listener's own onAdClosed, so the callback or finish runs
                    // just as for a closed ad.
                    onAdClosed();
                }
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                cancelDialog();
                AppDebugLog.println("In InterstitialAd Closed : ");

                if(interstitialAdInterface!=null){
                    interstitialAdInterface.interstitialAdClosed();
                }else{
                    finish();
                }

            }
        });


        AdRequest adRequest = new AdRequest.Builder().build();

        // Start loading the ad.
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Shows the ad only once it has loaded; otherwise interstitialAdClosed is called at once so
     * the caller can go on, and with no callback nothing happens. Example: before any
     * loadInterstitialAd, interstitialAd is null, so only the callback runs.
     */
    public void showInterstitialAd(){

        AppDebugLog.println("InterstitialAdUnitId : " + (interstitialAd != null ? interstitialAd.getAdUnitId() : null));

        boolean isProVersion=false;

        AppDebugLog.println("isProVersion In showInterstitialAd of CustomActivity : "+isProVersion);

        if(interstitialAd != null && interstitialAd.isLoaded()) {

            if(isProVersion){
                if(interstitialAdInterface!=null){
                    interstitialAdInterface.interstitialAdClosed();
                }
            }else{
                interstitialAd.show();
            }

        }else{

            AppDebugLog.println("Interstitial ad not Loaded : "+interstitialAd);

            if(interstitialAdInterface!=null){
                interstitialAdInterface.interstitialAdClosed();
            }
        }

    }


    /**
     * Allows one dialog at a time: a call while pDialog is set does nothing. Because the dialog
     * cannot be cancelled, back presses do not close it; only cancelDialog or onDestroy do.
     */
    private void showDialog(String title,String body) {

        if(!isFinishing() && pDialog==null){
            pDialog = ProgressDialog.show(this,title,body);
            pDialog.setCancelable(false);
        }
    }

    private void cancelDialog(){
        if(!isFinishing() && pDialog !=null && pDialog.isShowing()){
            pDialog.dismiss();
            // Clearing the reference lets the next showDialog create a new dialog.
            pDialog=null;
        }
    }


    /**
     * The banner starts GONE and becomes visible only when BannerAdListener sees a successful
     * load; bannerAdTemp must not be null.
     */
    public void loadBannerAd(AdView bannerAdTemp){

        this.bannerAdView = bannerAdTemp;
        bannerAdView.setVisibility(View.GONE);
        bannerAdView.setAdListener(new BannerAdListener());

        AppDebugLog.println("AdUnitId : " + bannerAdView.getAdUnitId());

        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAdView.loadAd(adRequest);
    }

    /**
     * Needs loadBannerAd to have run first, since bannerAdView is used without a null check.
     */
    public void displayBannerAd(boolean isVisibleFlag){

        if(isVisibleFlag){
            bannerAdView.setVisibility(View.VISIBLE);
        }else{
            bannerAdView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The null checks let activities with no banner use these lifecycle methods.
        if(bannerAdView!=null){
            bannerAdView.resume();
        }
    }


    @Override
    public void onPause() {

        // The banner is paused before super.onPause, the reverse of the order used in onResume.
        if(bannerAdView!=null){
            bannerAdView.pause();
        }
        super.onPause();
    }


    @Override
    public void onDestroy() {
        // After a configuration change this is the replacement banner, because loadBannerAd stored
        // it.
        if(bannerAdView!=null){
            bannerAdView.destroy();
        }
        // cancelDialog leaves the dialog once the activity is finishing, so it is dismissed here.
        if(pDialog!=null){
            pDialog.dismiss();
            pDialog=null;
        }
        super.onDestroy();
    }


    private class BannerAdListener extends AdListener {

        public BannerAdListener(){
            super();
        }

        @Override
        public void onAdLoaded() {
            boolean isProVersion=false;

            AppDebugLog.println("isProVersion In onAdLoaded of BannerAdListener : "+isProVersion);

            // Visibility follows !isProVersion, which is false here, so a loaded banner is shown.
            displayBannerAd((!isProVersion));
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            String errorReason = getErrorReason(errorCode);
            // GONE also removes the space the banner would take in the layout.
            displayBannerAd(false);
            AppDebugLog.println("errorCode In onAdFailedToLoad of BannerAdListener : "+errorCode+" : "+errorReason);
        }

        @Override
        public void onAdOpened() {
            AppDebugLog.println("In onAdOpened of BannerAdListener : ");
        }

        @Override
        public void onAdClosed() {
            AppDebugLog.println("In onAdClosed of BannerAdListener : ");
        }

        @Override
        public void onAdLeftApplication() {
            AppDebugLog.println("In onAdLeftApplication of BannerAdListener : ");
        }
    }

    /**
     * Turns the four known AdRequest error codes into text for the logs; any other code gives an
     * empty string. Example: ERROR_CODE_NO_FILL gives "No fill".
     */
    private String getErrorReason(int errorCode) {
        String errorReason = "";
        switch(errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorReason = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorReason = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorReason = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorReason = "No fill";
                break;
        }
        return errorReason;
    }



}
