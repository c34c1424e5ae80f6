/*
 * Shows a list of other applications, each with a title, description and icon, and opens the
 * chosen one's store page. onCreate wires the views, and initialize either fills the list from the
 * shared ApplicationData at once or, when that list is empty, posts a request and waits for
 * backgroundActivityComp to call setList. Rows take icons from ImageLoader's cache or start a
 * download, and imageDownloaded retries a failed download while the network is up. The progress
 * bar also acts as a busy flag: while it is visible, closeScreen ignores back and navigation taps.
 * isDetailCase links onItemClick to onResume so the return from the store plays the reverse slide.
 */
package com.ellario.ui.settings;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ellario.custom.AppDebugLog;
import com.ellario.customview.CustomActivity;
import com.ellario.customview.DownloadableView;
import com.ellario.data.AppConstant;
import com.ellario.data.ApplicationData;
import com.ellario.data.LPSApplication;
import com.ellario.network.ImageLoader;
import com.ellario.network.ImageLoaderInterface;
import com.ellario.network.RequestTask;
import com.ellario.network.RequestTaskDelegate;
import com.google.android.gms.ads.AdView;
import com.nortevia.contactmanager.lite.R;

import java.util.ArrayList;
import java.util.Locale;

public class LPSApplicationsActivity extends CustomActivity implements AdapterView.OnItemClickListener, RequestTaskDelegate, ImageLoaderInterface {

    private ApplicationData appData;
    private Toolbar toolbar;
    private ListView appListView;
    private LayoutInflater inflater;
    private ListAdapter adapter;
    private ImageLoader imageLoader;
    private ProgressBar progress;

    private String lang;
    /**
     * Set when a store page is opened, so onResume knows to play the slide-back animation once and
     * then clear it.
     */
    private boolean isDetailCase;

    private ArrayList<View> listViewCells;
    /**
     * Taken from ApplicationData once in initialize and never reassigned, so the adapter and
     * onItemClick always read this same list object.
     */
    private ArrayList<LPSApplication> lpsApplications;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lps_applications);
        appListView = (ListView) findViewById(R.id.listView);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        progress = (ProgressBar) findViewById(R.id.progress);
        progress.setVisibility(View.GONE);
        initialize();

    }

    private void initialize() {
        appData = ApplicationData.getSharedInstance();
        appData.setActivityOrientation(this);
        setToolbar();
        // The activity is passed twice: as the context and as the ImageLoaderInterface whose
        // imageDownloaded callback handles finished downloads.
        imageLoader = new ImageLoader(this, this);
        inflater = LayoutInflater.from(this);
        lpsApplications = appData.getLpsApplications();
        // Must run before sendRequest, which formats lang into the POST body.
        getDeviceLanguage();
        isDetailCase = false;
        listViewCells = new ArrayList<>();
        AppDebugLog.println("lpsApplications size : " + lpsApplications.size());
        // A non-empty list is shown straight away with no network call; only an empty one triggers
        // the request.
        if (lpsApplications.size() > 0) {
            setList();
        } else {
            sendRequest();
        }
        loadAds();
    }

    private void loadAds() {
        super.loadBannerAd((AdView) findViewById(R.id.adView));
    }

    private void setToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_lps_app));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));
        Drawable btnBack = ContextCompat.getDrawable(this, R.drawable.icon_back);
        btnBack.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_nav_icon_color), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(btnBack);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeScreen();
            }
        });
    }

    /**
     * Refuses to close while the progress bar is visible, so back and the navigation icon do
     * nothing until the request finishes and cancelDialog hides it.
     */
    private void closeScreen() {
        if (progress.getVisibility() != View.VISIBLE) {
            finish();
            overridePendingTransition(R.anim.anim_left_in, R.anim.anim_right_out);
        }
    }

    @Override
    public void onBackPressed() {
        closeScreen();
    }


    /**
     * lang is always set to "en"; the current locale is only read for the debug log.
     */
    private void getDeviceLanguage() {
        lang = "en";
        Locale current = getResources().getConfiguration().locale;
        AppDebugLog.println("Locale : " + current.getLanguage() + " : " + current.getDisplayLanguage());
    }


    /**
     * The adapter, click listener and empty view are attached on the first call only; later calls
     * just notify the adapter, so the ListView rereads lpsApplications and shows or hides the
     * no-records view by row count.
     */
    private void setList() {
        AppDebugLog.println("lpsApplications size in  setList : " + lpsApplications.size());
        if (adapter == null) {
            adapter = new ListAdapter();
            appListView.setAdapter(adapter);
            appListView.setOnItemClickListener(this);
            appListView.setEmptyView(findViewById(R.id.noRecords));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Offline, only an alert is shown and no request is made. Online, the POST body is
     * AppConstant.POST_APP_LIST with lang filled in, and the progress bar goes up after execute,
     * so closeScreen is blocked until backgroundActivityComp runs.
     */
    private void sendRequest() {
        if (appData.getConnectionDetector().isConnectingToInternet()) {
            String requestURL = "http://apps.example/QuickContact/webservices/getapplist.php";
            RequestTask requesttask = new RequestTask(requestURL, AppConstant.HttpRequestType.AppListRequest, null);
            requesttask.delegate = this;
            requesttask.execute(requestURL, String.format(AppConstant.POST_APP_LIST, lang));
            showDialog();
        } else {
            appData.showUserAlert(this, getResources().getString(R.string.alert_title_error), getResources().getString(R.string.alert_body_network_error), null);
        }
    }

    /**
     * When the result has no bitmap but the network is up, the view is tagged with the URL, hidden
     * behind its spinner and handed back to DisplayImage, so each null result starts another load.
     * With a bitmap, or with no network, the image view is simply made visible.
     */
    @Override
    public void imageDownloaded(ImageView imgView, String url, Bitmap bitmap, ProgressBar progress) {
        boolean isNetwork = appData.getConnectionDetector().isConnectingToInternet();
        if (bitmap == null && isNetwork) {
            imgView.setTag(url);
            imgView.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            progress.bringToFront();
            imgView.setTag(url);
            imageLoader.DisplayImage(url, imgView, progress, R.color.transparent, ImageView.ScaleType.FIT_CENTER);
        } else {
            imgView.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LPSApplication lpsApplication = lpsApplications.get(position);
        if (lpsApplication != null) {
            AppDebugLog.println("Clicked app : " + lpsApplication.getTitle());
            isDetailCase = true;
            // The market URI opens the store app; if no activity handles it,
            // ActivityNotFoundException falls back to the store's web page in a browser.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + lpsApplication.getPackageName())));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + lpsApplication.getPackageName())));
            }
            overridePendingTransition(R.anim.anim_right_in, R.anim.anim_left_out);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Plays the reverse slide only when returning from a store page opened by onItemClick,
        // then clears the flag so a later resume animates normally.
        if (isDetailCase) {
            isDetailCase = false;
            overridePendingTransition(R.anim.anim_left_in, R.anim.anim_right_out);
        }
    }

    @Override
    public void backgroundActivityComp(String response, AppConstant.HttpRequestType completedRequestType) {
        // The spinner is hidden before anything else, so closeScreen works again whatever the
        // outcome.
        cancelDialog();
        AppConstant.HTTPResponseCode responseCode = appData.getResponseCode();
        if (responseCode == AppConstant.HTTPResponseCode.ServerError) {
            appData.showUserAlert(this, getResources().getString(R.string.alert_title_error), getResources().getString(R.string.alert_body_server_error), null);
        } else {

            switch (completedRequestType) {
                case AppListRequest:
                    // The no-records label is shown first. On success setList attaches it as the
                    // empty view, letting the ListView hide it again when rows exist; on any other
                    // code it stays visible.
                    findViewById(R.id.noRecords).setVisibility(View.VISIBLE);
                    if (responseCode == AppConstant.HTTPResponseCode.Success) {
                        setList();
                    }
                    break;
                default:
                    break;
            }

        }
    }

    @Override
    public void timeOut() {

    }

    @Override
    public void codeError(int code) {
    }

    @Override
    public void percentageDownloadCompleted(int percentage, Object record) {

    }


    private class ListAdapter extends BaseAdapter {


        public ListAdapter() {
        }

        @Override
        public int getCount() {
            return lpsApplications.size();
        }

        @Override
        public Object getItem(int position) {
            return lpsApplications.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        // Every row uses its own view type, so rows are never recycled across positions; an empty
        // list still declares the one type that ListView requires.
        @Override
        public int getViewTypeCount() {
            return Math.max(1, lpsApplications.size());
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        /**
         * Since each position has its own view type, a convertView reaching here was built for
         * this same position; the holder still saves the child lookups.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            cellHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_lps_apps, parent, false);
                holder = new cellHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.desc = (TextView) convertView.findViewById(R.id.desc);
                holder.appIcon = (DownloadableView) convertView.findViewById(R.id.appIcon);
                convertView.setTag(holder);
            } else {
                holder = (cellHolder) convertView.getTag();
            }
            LPSApplication lpsApplication = lpsApplications.get(position);
            holder.title.setText(lpsApplication.getTitle());
            holder.desc.setText(lpsApplication.getDescription());
            String imgUrl = lpsApplication.getAppIconUrl();
            ImageView appIcon = holder.appIcon.getImgView();
            // The icon is cleared and hidden first so a reused row never shows an earlier bitmap
            // while the new one loads.
            appIcon.setImageBitmap(null);
            appIcon.setVisibility(View.GONE);

            ProgressBar appIconProgress = holder.appIcon.getProgress();
            appIconProgress.setVisibility(View.GONE);
            // A cached bitmap is shown at once; otherwise the spinner is shown and the view is
            // tagged with the URL before DisplayImage starts the download.
            Bitmap thumbImage = imageLoader.getCachedImage(appIcon, imgUrl);
            if (thumbImage != null) {
                appIcon.setVisibility(View.VISIBLE);
                appIcon.setImageBitmap(thumbImage);
            } else {
                appIconProgress.setVisibility(View.VISIBLE);
                appIconProgress.bringToFront();
                appIcon.setTag(imgUrl);
                imageLoader.DisplayImage(imgUrl, appIcon, appIconProgress, R.color.transparent, ImageView.ScaleType.FIT_CENTER);
            }
            return convertView;
        }

        private class cellHolder {
            TextView title, desc;
            DownloadableView appIcon;
        }

    }


    private void showDialog() {
        // These two methods show and hide the inline progress bar rather than a dialog, and its
        // visibility is what closeScreen checks.
        progress.setVisibility(View.VISIBLE);
    }

    private void cancelDialog() {
        progress.setVisibility(View.GONE);
    }


}
