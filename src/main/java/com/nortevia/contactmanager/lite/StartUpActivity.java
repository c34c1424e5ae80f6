/*
 * Splash launcher that posts one Runnable to a main-thread Handler in onCreate. Every way out (the
 * exit extra on a new intent, or destruction) removes that Runnable so no next screen opens after
 * this activity is gone.
 */
package com.nortevia.contactmanager.lite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.ellario.data.AppConstant;
import com.ellario.data.ApplicationData;
import com.ellario.ui.MainActivity;
import com.ellario.ui.settings.WebViewActivity;

/**
 * Launcher: applies the saved language, then after the splash delay opens the help page while it
 * is still to be shown, else MainActivity. Started with the exit extra, it only finishes (this
 * closes the app).
 */
public class StartUpActivity extends Activity {

    private Handler handler = new Handler();

    private Runnable openNextScreen = new Runnable() {
        @Override
        public void run() {
            Intent intent;
            // The info flag is read when the delay ends rather than in onCreate, so a change made
            // during the splash still takes effect.
            if (ApplicationData.getSharedInstance().isShouldInfoShow()) {
                intent = new Intent(StartUpActivity.this, WebViewActivity.class);
                intent.putExtra(AppConstant.KEY_IS_FROM_START_UP, true);
                intent.putExtra(AppConstant.KEY_URL, "file:///android_res/raw/help.html");
                intent.putExtra(AppConstant.KEY_TITLE, ContactManager.getAppContext().getString(R.string.lbl_info));
            } else {
                intent = new Intent(StartUpActivity.this, MainActivity.class);
            }
            startActivity(intent);
            // Finishing keeps this launcher off the back stack, so pressing back on the next
            // screen does not return here.
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An exit request delivered as a fresh start returns before anything is posted, so no next
        // screen is scheduled.
        if (getIntent().getBooleanExtra(AppConstant.KEY_EXIT, false)) {
            finish();
            return;
        }
        ApplicationData appData = ApplicationData.getSharedInstance();
        // Reapplies the stored language before any next screen is built.
        appData.changeAppLanguage(appData.getAppLanguage());
        handler.postDelayed(openNextScreen, AppConstant.SPLASH_SCREEN_TIMEOUT);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the exit extra acts here; any other new intent leaves the pending Runnable in
        // place.
        if (intent.getBooleanExtra(AppConstant.KEY_EXIT, false)) {
            handler.removeCallbacks(openNextScreen);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Leaving during the splash delay opens nothing
        handler.removeCallbacks(openNextScreen);
        super.onDestroy();
    }
}
