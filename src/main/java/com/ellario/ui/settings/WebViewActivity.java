/*
 * Shows a page in a WebView, with a title and URL passed as intent extras, in two modes chosen by
 * the KEY_IS_FROM_START_UP extra. In the startup mode a Continue button is shown and the toolbar
 * has no back icon; continueClicked then records that the info was shown and opens MainActivity.
 * Otherwise back steps through the page history before closing the screen.
 */
package com.ellario.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.ellario.data.AppConstant;
import com.ellario.data.ApplicationData;
import com.ellario.ui.MainActivity;
import com.nortevia.contactmanager.lite.ContactManager;
import com.nortevia.contactmanager.lite.R;

public class WebViewActivity extends AppCompatActivity {

    private WebView webView;
    private Context context;
    private ApplicationData appData;
    private Toolbar toolbar;
    private Button btnContinue;
    /**
     * Read in initialize before setToolbar, which depends on it to choose between no navigation
     * icon and the back icon.
     */
    private boolean isFromStartUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        webView = (WebView) findViewById(R.id.webView);
        btnContinue = (Button) findViewById(R.id.btnContinue);
        // Hidden by default; initialize shows it only in startup mode.
        btnContinue.setVisibility(View.GONE);
        initialize();
    }

    private void initialize() {
        isFromStartUp = false;
        // Without the extra the flag stays false, so the screen behaves as a normal page with back
        // navigation.
        if (getIntent().hasExtra(AppConstant.KEY_IS_FROM_START_UP)) {
            isFromStartUp = getIntent().getBooleanExtra(AppConstant.KEY_IS_FROM_START_UP, false);
        }
        if (isFromStartUp) {
            btnContinue.setVisibility(View.VISIBLE);
        }
        setToolbar();
        context = ContactManager.getAppContext();
        appData = ApplicationData.getSharedInstance();
        appData.setActivityOrientation(this);
        setWebView();
    }

    private void setToolbar() {
        setSupportActionBar(toolbar);
        String title = getString(R.string.app_name);
        // Falls back to the app name when no title extra is given.
        if (getIntent().hasExtra(AppConstant.KEY_TITLE)) {
            title = getIntent().getStringExtra(AppConstant.KEY_TITLE);
        }
        getSupportActionBar().setTitle(title);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));
        if (isFromStartUp) {
            toolbar.setNavigationIcon(null);
        } else {
            Drawable btnNavigation = ContextCompat.getDrawable(WebViewActivity.this, R.drawable.icon_back);
            btnNavigation.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_nav_icon_color), PorterDuff.Mode.SRC_ATOP);
            toolbar.setNavigationIcon(btnNavigation);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeScreen(true);
                }
            });
        }
    }


    /**
     * Back first walks the web history, and the screen closes only when no history is left.
     * Continue on the startup path, wherever the page is, marks the info as shown and opens
     * MainActivity. Every other case finishes with the reverse slide.
     */
    private void closeScreen(boolean isBackPressed) {
        if (isBackPressed && webView.canGoBack()) {
            webView.goBack();
        } else {
            if (isFromStartUp && !isBackPressed) {
                appData.setShouldInfoShow(false);
                startActivity(new Intent(WebViewActivity.this, MainActivity.class));
                overridePendingTransition(R.anim.anim_right_in, R.anim.anim_left_out);
            } else {
                overridePendingTransition(R.anim.anim_left_in, R.anim.anim_right_out);
            }
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        closeScreen(true);
    }

    /**
     * Takes a View, which is the signature an XML onClick handler needs. Passing false skips the
     * web-history step in closeScreen.
     */
    public void continueClicked(View view) {
        closeScreen(false);
    }

    private void setWebView() {
        // The URL comes straight from the KEY_URL extra, and JavaScript is enabled before loading.
        String url = getIntent().getStringExtra(AppConstant.KEY_URL);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new HelloWebViewClient());
        webView.loadUrl(url);
    }

    /**
     * Returning false from shouldOverrideUrlLoading keeps followed links inside this WebView
     * instead of handing them to another app. On any SSL error the load is cancelled.
     */
    private class HelloWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {

        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            handler.cancel();
        }
    }


}
