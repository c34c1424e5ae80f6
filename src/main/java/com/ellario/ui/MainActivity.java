/*
 * Hosts four tab fragments in a swipeable pager under a tab strip whose custom icon views are
 * recolored to mark the current tab. On creation it runs a chain of prompts in order: an
 * initial-backup confirmation, a rate prompt, and a network request whose success leads either to
 * a latest-app overlay or to an app-update check. The shared shouldShowDialog flag makes each
 * later step skip once an earlier one has shown its prompt. Buttons from every dialog return to
 * one onClick, which tells the dialogs apart by reference. Notification intents are read in
 * onResume to stop a finished background service.
 */
package com.ellario.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.ellario.custom.AppDebugLog;
import com.ellario.customview.CustomActivity;
import com.ellario.customview.CustomTabView;
import com.ellario.customview.CustomViewPager;
import com.ellario.customview.DownloadableView;
import com.ellario.data.AppConstant;
import com.ellario.data.ApplicationData;
import com.ellario.data.LatestApplication;
import com.ellario.network.ImageLoader;
import com.ellario.network.ImageLoaderInterface;
import com.ellario.network.RequestTask;
import com.ellario.network.RequestTaskDelegate;
import com.ellario.services.ExportServerContactsService;
import com.ellario.services.ImportContactsService;
import com.ellario.services.ImportServerContactsService;
import com.ellario.ui.backup.BackUpFragment;
import com.ellario.ui.calllog.CallLogFragment;
import com.ellario.ui.contacts.ContactsFragment;
import com.ellario.ui.settings.SettingsFragment;
import com.nortevia.contactmanager.lite.R;
import com.nortevia.contactmanager.lite.StartUpActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends CustomActivity implements TabLayout.OnTabSelectedListener,
        RequestTaskDelegate, ImageLoaderInterface, DialogInterface.OnClickListener {

    private LayoutInflater inflater;
    private Context context;
    /**
     * Shared singleton holding the tab list, launch counters, fetched latest-app and version text,
     * and the stored values they are compared against.
     */
    private ApplicationData appData;

    private TabLayout tabLayout;
    /**
     * Tabs created by setupWithViewPager and given custom icon views in setTabView; tabBackUp is
     * the target when a backup has to be shown.
     */
    private TabLayout.Tab tabContacts, tabCallLogs, tabBackUp, tabSettings;

    private CustomViewPager viewPager;
    private ViewPagerAdapter viewPagerAdapter;
    /**
     * Position treated as current; changeTabView colors icons from it and onBackPressed uses it to
     * decide between going to contacts and leaving.
     */
    private int currentTabIndex;
    /**
     * Set by checkForAppUpdate just before the update dialog appears and read in onClick to decide
     * whether any button closes the app.
     */
    private int appUpdateType;

    private ContactsFragment contactsFragment;
    private CallLogFragment callLogsFragment;
    private BackUpFragment backUpFragment;
    private SettingsFragment settingsFragment ;

    /**
     * Kept so onClick can match the dialog passed to it by reference and know which prompt a
     * button belongs to.
     */
    private AlertDialog initialBackUpDialog, appUpdateDialog, appRateDialog;
    /**
     * Starts true in initialize and is cleared whenever a prompt is shown, so the remaining checks
     * in the chain do nothing for this creation.
     */
    private boolean shouldShowDialog;

    /**
     * Compared against the clicked view's tag, parsed as an int, in latestAppDialogOptionClicked.
     */
    private final int OPTION_LATEST_APP_CLOSE = 1, OPTION_LATEST_APP_DOWNLOAD = 2;

    /**
     * Created only in sendLatestApplicationRequest; showLatestApplicationDialog uses it and is
     * reached only after that request completes, so it is set by then.
     */
    private ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (CustomViewPager) findViewById(R.id.viewPager);

        // Must run after the views are found, because initializeFragments builds fragment tags
        // from viewPager.getId() and setupViewPager attaches to both views.
        initialize();
    }

    @Override
    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Replacing the stored intent makes getIntent return this one, so checkForNotification in
        // the following onResume sees the new notification extras.
        AppDebugLog.println("In onNewIntent : "+intent);
        /*Getting Intent values*/
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume follows both onCreate and onNewIntent, so notification extras are handled on a
        // first launch and on a re-delivered intent alike.
        checkForNotification();
    }

    @Override
    public void onBackPressed() {
        // While the backup fragment reports a running service, the back press is dropped entirely,
        // so the user can neither change tab nor leave.
        if(backUpFragment != null){
            AppDebugLog.println("backUpFragment Service running : "+backUpFragment.isServiceRunning());
            if(backUpFragment.isServiceRunning()){
                return;
            }
        }

        // From any tab but contacts, back returns to contacts; only on contacts does the default
        // behavior run and finish the activity.
        if (currentTabIndex != AppConstant.TAB_CONTACTS) {
            AppDebugLog.println("Contact Tab shown : ");
            tabChanged(tabLayout.getTabAt(AppConstant.TAB_CONTACTS));
        }else{
            super.onBackPressed();
        }
    }

    private void checkForNotification(){
        if(getIntent().hasExtra(AppConstant.KEY_NOTIFICATION_TYPE)){
            int notificationType = getIntent().getIntExtra(AppConstant.KEY_NOTIFICATION_TYPE,-1);
            AppDebugLog.println("notificationType In checkForNotification : "+notificationType+
                    " : "+getIntent().getExtras()+" : "+getIntent().hasExtra(AppConstant.KEY_NOTIFICATION_TYPE)+
                    " : "+getIntent().hasExtra(AppConstant.KEY_IS_SERVICE_TASK_FINISH));

            // For a phone-book export the tab switches to backup whenever the finish key is
            // present, even when it is false, while the service is stopped only when it is true.
            // The other three types only stop their service when the flag is true. Unknown types
            // change nothing.
            switch (notificationType){
                case AppConstant.NOTIFICATION_EXPORT_PHONE_BOOK_CONTACTS:
                    if(getIntent().hasExtra(AppConstant.KEY_IS_SERVICE_TASK_FINISH)){
                        if(getIntent().getBooleanExtra(AppConstant.KEY_IS_SERVICE_TASK_FINISH,false) && backUpFragment!= null) {
                            AppDebugLog.println("Stopping ExportPhoneBookContactsService : ");
                            backUpFragment.stopService();
                        }
                        currentTabIndex = AppConstant.TAB_BACKUP;
                        tabChanged(tabBackUp);
                    }
                    break;
                case AppConstant.NOTIFICATION_EXPORT_SERVER_CONTACTS:
                    if(getIntent().hasExtra(AppConstant.KEY_IS_SERVICE_TASK_FINISH) &&
                            getIntent().getBooleanExtra(AppConstant.KEY_IS_SERVICE_TASK_FINISH,false)) {
                        AppDebugLog.println("Stopping ExportServerContactsService : ");
                        stopService(new Intent(MainActivity.this, ExportServerContactsService.class));
                    }
                    break;
                case AppConstant.NOTIFICATION_IMPORT_PHONE_BOOK_CONTACTS:
                    if(getIntent().hasExtra(AppConstant.KEY_IS_SERVICE_TASK_FINISH) &&
                            getIntent().getBooleanExtra(AppConstant.KEY_IS_SERVICE_TASK_FINISH,false)) {
                        AppDebugLog.println("Stopping ImportPhoneBookContactsService : ");
                        stopService(new Intent(MainActivity.this, ImportContactsService.class));
                    }
                    break;
                case AppConstant.NOTIFICATION_IMPORT_SERVER_CONTACTS:
                    if(getIntent().hasExtra(AppConstant.KEY_IS_SERVICE_TASK_FINISH) &&
                            getIntent().getBooleanExtra(AppConstant.KEY_IS_SERVICE_TASK_FINISH,false)) {
                        AppDebugLog.println("Stopping ImportServerContactsService : ");
                        stopService(new Intent(MainActivity.this, ImportServerContactsService.class));
                    }
                    break;
            }
            // Both extras are removed so a later onResume with the same intent does not stop a
            // service or switch tab again.
            getIntent().removeExtra(AppConstant.KEY_NOTIFICATION_TYPE);
            getIntent().removeExtra(AppConstant.KEY_IS_SERVICE_TASK_FINISH);
        }
    }

    /**
     * Order matters: fragments exist before the pager is set up, the tab list is filled before
     * changeTabView reads it, and the three prompt checks run in sequence, each gated by
     * shouldShowDialog.
     */
    private void initialize() {
        context = this;
        inflater = LayoutInflater.from(context);
        appData = ApplicationData.getSharedInstance();
        appData.setActivityOrientation(this);
        currentTabIndex = AppConstant.TAB_CONTACTS;
        shouldShowDialog = true;
        appUpdateType = AppConstant.NORMAL_UPDATE;
        initializeFragments();
        setupViewPager();
        changeTabView();
        checkForInitialBackUp();
        checkForAppRateDialog();
        sendLatestApplicationRequest();

    }

    private void initializeFragments(){

        /*Creating Fragments*/
        // After a restore the pager shows the fragments the fragment manager brought back, tagged
        // android:switcher:<pager id>:<position>, and calls getItem only for the missing ones.
        FragmentManager fragmentManager = getSupportFragmentManager();
        String tag = "android:switcher:" + viewPager.getId() + ":";
        // Reusing the restored instance means tabChanged and the other calls on these fields reach
        // the fragment the pager actually shows. Tag suffixes use the TAB_* constants, so they
        // must match the order fragments are added in setupViewPager.
        contactsFragment = (ContactsFragment) fragmentManager.findFragmentByTag(tag + AppConstant.TAB_CONTACTS);
        if(contactsFragment == null)
            contactsFragment = new ContactsFragment();
        callLogsFragment = (CallLogFragment) fragmentManager.findFragmentByTag(tag + AppConstant.TAB_CALL_LOGS);
        if(callLogsFragment == null)
            callLogsFragment = new CallLogFragment();
        backUpFragment = (BackUpFragment) fragmentManager.findFragmentByTag(tag + AppConstant.TAB_BACKUP);
        if(backUpFragment == null)
            backUpFragment = new BackUpFragment();
        settingsFragment = (SettingsFragment) fragmentManager.findFragmentByTag(tag + AppConstant.TAB_SETTINGS);
        if(settingsFragment == null)
            settingsFragment = new SettingsFragment();

    }

    private void setupViewPager() {

        // setTabView appends to this shared list; without clearing it, a recreated activity would
        // keep the previous activity's tabs at the front and changeTab or changeTabView would
        // index stale tabs.
        appData.getTabList().clear();

        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());

        /*Adding Fragments*/
        viewPagerAdapter.addFragment(contactsFragment, "");
        // The order of these calls fixes each fragment's pager position and must line up with the
        // TAB_* constants. Titles are empty because every tab shows only a custom icon view.
        viewPagerAdapter.addFragment(callLogsFragment, "");
        viewPagerAdapter.addFragment(backUpFragment, "");
        viewPagerAdapter.addFragment(settingsFragment, "");

        /*Setting ViewPagerAdapter*/
        viewPager.setAdapter(viewPagerAdapter);

        /*Setting TabLayout with ViewPager*/
        tabLayout.setupWithViewPager(viewPager);
        // setupWithViewPager creates one tab per page, so it must come before setTabView, which
        // fetches tabs with getTabAt and would get null otherwise.
        tabLayout.addOnTabSelectedListener(this);
        tabContacts = setTabView(AppConstant.TAB_CONTACTS,R.drawable.tab_icon_contacts);
        tabCallLogs = setTabView(AppConstant.TAB_CALL_LOGS,R.drawable.tab_icon_call_log);
        tabBackUp = setTabView(AppConstant.TAB_BACKUP,R.drawable.tab_icon_backup);
        tabSettings = setTabView(AppConstant.TAB_SETTINGS,R.drawable.tab_icon_settings);

    }

    /**
     * Inflates a tab view without a parent, sets its icon, attaches it as the tab's custom view
     * and appends the tab to the shared list. Since setupViewPager calls this in position order,
     * each tab's list index equals its position.
     */
    private TabLayout.Tab setTabView(int pos, int resId) {

        /*Setting tab view layout*/
        CustomTabView tabView = (CustomTabView) inflater.inflate(R.layout.tabview, null);
        tabView.getTabIcon().setImageResource(resId);

        /*Setting tab layout*/
        TabLayout.Tab tab = tabLayout.getTabAt(pos);
        tab.setCustomView(tabView);

        /*Adding tab instance*/

        appData.getTabList().add(tab);

        return tab;
    }

    /**
     * Tints every tab icon, using the selected color for the tab whose list index equals
     * currentTabIndex and the unselected color for the rest. For example, with currentTabIndex 2
     * only the third tab's icon gets the selected color.
     */
    private void changeTabView() {
        ArrayList<TabLayout.Tab> tabs = appData.getTabList();
        AppDebugLog.println("In changeTabView : "+currentTabIndex+" : "+tabs.size());
       for(TabLayout.Tab tab : tabs){
           // indexOf returns the first equal entry; each tab is distinct, so this equals the loop
           // position.
           int index = tabs.indexOf(tab);
           CustomTabView tabView = (CustomTabView) tab.getCustomView();
           ImageView tabIcon = tabView.getTabIcon();
           if(index == currentTabIndex){
               tabIcon.setColorFilter(ContextCompat.getColor(this,R.color.tab_selected));
           }else{
               tabIcon.setColorFilter(ContextCompat.getColor(this,R.color.tab_unselected));
           }
        }
    }

    /**
     * Records the tab's position, lets the matching fragment react, moves the pager there with
     * smooth scrolling and then recolors the icons. Back navigation, notifications, changeTab and
     * the tab listener all switch tabs through this method.
     */
    private void tabChanged(TabLayout.Tab tab) {

        int position = tab.getPosition();

        currentTabIndex = position;
        switch (currentTabIndex) {

            case AppConstant.TAB_CONTACTS:
                contactsFragment.tabChanged();
                break;

            case AppConstant.TAB_CALL_LOGS:
                callLogsFragment.tabChanged();
                break;

            case AppConstant.TAB_BACKUP:
                backUpFragment.tabChanged();
                break;

            case AppConstant.TAB_SETTINGS:
                settingsFragment.tabChanged();
                break;
        }

        /* Set the ViewPager's current item */
        viewPager.setCurrentItem(position, true);
        changeTabView();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        /* Called when a tab enters the selected state. */
       tabChanged(tab);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        /* Called when a tab exits the selected state. */

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        /* Called when a tab that is already selected is chosen again by the user. */

    }

    public CustomViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Turns pager swiping on or off and installs a touch listener on each tab view in the strip.
     * When disabled, the listener returns true and consumes every touch, so tabs cannot be tapped
     * either. A later call replaces the listeners. The strip is taken as the TabLayout's first
     * child cast to LinearLayout.
     */
    public void enableSwipe(final boolean isEnable) {
        viewPager.setSwipeEnabled(isEnable);

        LinearLayout tabStrip = ((LinearLayout)tabLayout.getChildAt(0));
        for(int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return !isEnable;
                }
            });
        }
    }

    /**
     * Switches to the backup tab before setting the backup type and starting, so the backup starts
     * on the visible fragment.
     */
    public void startInitialBackUp(){
        if(backUpFragment != null) {
            tabChanged(tabBackUp);
            backUpFragment.setBackUpType(AppConstant.INITIAL_BACKUP);
            backUpFragment.startBackUp();
        }
    }

    /**
     * pos indexes the shared tab list, whose order matches tab positions; a value outside its
     * range throws IndexOutOfBoundsException.
     */
    public void changeTab(int pos){
        tabChanged(appData.getTabList().get(pos));
    }

    /**
     * Offers the initial backup only when no prompt has been shown yet, the phone book has at
     * least one contact and appData marks the backup as required. Both buttons clear that mark in
     * onClick.
     */
    private void checkForInitialBackUp(){
        AppDebugLog.println("shouldShowDialog in checkForInitialBackUp : "+shouldShowDialog);
        if(shouldShowDialog && appData.getPhoneBookContactsCount() > 0){
            boolean isInitialBackUpRequired = appData.isInitialBackUpReq();
            AppDebugLog.println("isInitialBackUpRequired : "+isInitialBackUpRequired);
            if(isInitialBackUpRequired){
                initialBackUpDialog = appData.showConfirmationAlert(this,getString(R.string.alert_title_confirm),
                        getString(R.string.alert_body_initial_backup),getString(R.string.btn_backup),getString(R.string.btn_no_thanks)
                        ,this,this);
                shouldShowDialog = false;
            }
        }
    }

    /**
     * Counts each call, and so each activity creation, including recreations, unless the count
     * equals SHOW_DIALOG_NEVER, which freezes it. The rate prompt appears only when no earlier
     * prompt was shown, the device is online and the new count is a multiple of
     * NO_OF_APP_OPENS_TO_SHOW_RATE_DIALOG. It cannot be dismissed without pressing a button.
     */
    public void checkForAppRateDialog(){
        int noOfTimesAppOpened = appData.getNoOfTimesAppOpened();
        boolean isNetwork = appData.getConnectionDetector().isConnectingToInternet();
        AppDebugLog.println("noOfTimesAppOpened In checkForAppRateDialog : "+isNetwork+" : "+noOfTimesAppOpened);
        if(noOfTimesAppOpened != AppConstant.SHOW_DIALOG_NEVER){
            noOfTimesAppOpened++;
            appData.setNoOfTimesAppOpened(noOfTimesAppOpened);
            String appName = getString(R.string.app_name);
            AppDebugLog.println("shouldShowDialog in checkForAppRateDialog : "+shouldShowDialog);
            if(shouldShowDialog && isNetwork && noOfTimesAppOpened % AppConstant.NO_OF_APP_OPENS_TO_SHOW_RATE_DIALOG == 0){
                appRateDialog = new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle(getString(R.string.alert_title_msg))
                        .setMessage(String.format(Locale.getDefault(),getString(R.string.alert_body_app_rating_dialog),appName))
                        .setPositiveButton(getString(R.string.btn_rate), this)
                        .setNegativeButton(getString(R.string.btn_later), this)
                        .setNeutralButton(getString(R.string.btn_never), this)
                        .show();
                shouldShowDialog = false;
            }
        }
    }

    /**
     * Runs only when no earlier prompt was shown and the device is online. The post body is built
     * from the package name and app language, and the result arrives in backgroundActivityComp
     * through the delegate.
     */
    public void sendLatestApplicationRequest(){
        AppDebugLog.println("shouldShowDialog in sendLatestApplicationRequest : "+shouldShowDialog);
        if(shouldShowDialog){

            boolean isNetwork = appData.getConnectionDetector().isConnectingToInternet();

            if(isNetwork) {
                imageLoader = new ImageLoader(this, this);
                String postContent =String.format(Locale.getDefault(),
                        AppConstant.POST_LATEST_APPLICATION_REQ,
                        getPackageName(),appData.getAppLanguage());
                String requestURL = "http://appserver.example/crossappad/webservices/getlatestapp.php";
                AppDebugLog.println("requestURL in sendLatestApplicationRequest :"+requestURL);
                AppDebugLog.println("postContent in sendLatestApplicationRequest :"+postContent);

                RequestTask requesttask = new RequestTask(requestURL,
                        AppConstant.HttpRequestType.LatestApplicationRequest, null);
                requesttask.delegate = this;
                // From Honeycomb on, the thread pool executor lets this request run alongside
                // other AsyncTasks instead of waiting on the default serial executor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    requesttask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestURL, postContent);
                else
                    requesttask.execute(requestURL, postContent);
            }
        }
    }

    /**
     * When the rate counter is a multiple of its interval, the overlay is skipped and only the
     * update check runs. Otherwise the overlay needs a latest app whose type matches all devices
     * or this one, a non-empty image URL and package name, and fetched content that is non-null
     * and differs, ignoring case, from the stored content. Any failed condition falls through to
     * checkForAppUpdate.
     */
    public void showLatestApplicationDialog(){

        if((appData.getNoOfTimesAppOpened() % AppConstant.NO_OF_APP_OPENS_TO_SHOW_RATE_DIALOG == 0)){
            checkForAppUpdate();
        }else {
            LatestApplication latestApplication = appData.getLatestApplication();
            if(latestApplication == null){
                checkForAppUpdate();
                return;
            }

            String imgUrl = latestApplication.getAppImgUrl();
            String appPackageName = latestApplication.getAppPakageName();
            int type = latestApplication.getType();

            AppDebugLog.println("latestApplication In showLatestApplicationDialog : " + type
                    + " : " + imgUrl + " : " + appPackageName);


            if ((type == AppConstant.DEVICE_ALL || type == appData.getDeviceType())) {
                if(imgUrl.length() > 0 && appPackageName.length() > 0) {
                    int noOfTimesAppOpened = appData.getNoOfTimesAppOpenedLatestApp();
                    boolean isNetwork = appData.getConnectionDetector().isConnectingToInternet();
                    AppDebugLog.println("latestAppContent In showLatestApplicationDialog : " + appData.latestAppContent);
                    AppDebugLog.println("appData.getLatestAppContent() In showLatestApplicationDialog : " +
                            appData.latestAppContent + " : " + appData.getLatestAppContent());
                    if (appData.latestAppContent != null &&
                            !appData.latestAppContent.equalsIgnoreCase(appData.getLatestAppContent())) {
                        // The latest-app counter must be positive and a multiple of its interval
                        // while online. Otherwise it is bumped, so the count moves toward the next
                        // showing, and the update check runs instead.
                        if(isNetwork && (noOfTimesAppOpened > 0 && noOfTimesAppOpened % AppConstant.NO_OF_APP_OPENS_TO_SHOW_LATEST_APP_DIALOG == 0)){
                            // Cleared before the image is known, so nothing else in the chain can
                            // show a dialog over the overlay on this run.
                            shouldShowDialog = false;
                            DownloadableView downloadableView = (DownloadableView)findViewById(R.id.imgLatestApplication);
                            ImageView imageView = downloadableView.getImgView();
                            Bitmap thumbImage = imageLoader.getCachedImage(imageView, imgUrl );
                            // With a cached image the overlay shows at once, the counter is bumped
                            // and the fetched content is stored, so the same content will not pass
                            // the comparison above again.
                            if(thumbImage != null){
                                AppDebugLog.println("Image available : "+thumbImage);

                                imageView.setImageBitmap(thumbImage);
                                findViewById(R.id.bgrAlert).setVisibility(View.VISIBLE);
                                noOfTimesAppOpened ++;
                                appData.setNoOfTimesAppOpenedLatestApp(noOfTimesAppOpened);
                                appData.setLatestAppContent(appData.latestAppContent);
                                AppDebugLog.println("noOfTimesAppOpened In showLatestApplicationDialog : "+noOfTimesAppOpened);
                            }else{
                                // Without a cached image the counter is left unchanged here;
                                // imageDownloaded bumps it and shows the overlay when the download
                                // returns.
                                ProgressBar progressView = downloadableView.getProgress();
                                progressView.setVisibility(View.VISIBLE);
                                progressView.bringToFront();
                                AppDebugLog.println("Download Image : "+thumbImage);
                                imageView.setTag(imgUrl);
                                imageLoader.DisplayImage(imgUrl, imageView, progressView, R.color.transparent, ImageView.ScaleType.FIT_CENTER);
                            }
                        }else{
                            noOfTimesAppOpened ++;
                            appData.setNoOfTimesAppOpenedLatestApp(noOfTimesAppOpened);
                            checkForAppUpdate();
                        }
                        return;
                    }

                }
            }

            checkForAppUpdate();
        }

    }

    /**
     * When the download returns null while online, the progress bar stays visible and nothing is
     * shown. Otherwise the counter is bumped, and the overlay appears only if the value before the
     * bump is a multiple of 3, as on the launch that started the download.
     */
    @Override
    public void imageDownloaded(ImageView imgView, String url, Bitmap bitmap, ProgressBar progress) {
        boolean isNetwork = appData.getConnectionDetector().isConnectingToInternet();
        AppDebugLog.println("In imageDownloaded of MainActivity : "+isNetwork+" : "+bitmap+" : "+imgView+" : "+url);
        if(isNetwork && bitmap == null){
            AppDebugLog.println("Re Download Image : ");
            imgView.setTag(url);
            progress.setVisibility(View.VISIBLE);
            progress.bringToFront();
            return;
        }

        // When the download returns null while offline, the code still gets here, so the overlay
        // can appear with an empty image.
        int noOfTimesAppOpened = appData.getNoOfTimesAppOpenedLatestApp();
        noOfTimesAppOpened ++;
        appData.setNoOfTimesAppOpenedLatestApp(noOfTimesAppOpened);
        AppDebugLog.println("noOfTimesAppOpened In imageDownloaded : "+noOfTimesAppOpened);
        if((noOfTimesAppOpened - 1) % AppConstant.NO_OF_APP_OPENS_TO_SHOW_LATEST_APP_DIALOG == 0) {

            // The bitmap is set directly after DisplayImage, and the progress bar is hidden, so
            // the overlay shows the downloaded image.
            imageLoader.DisplayImage(url, imgView, progress, R.color.transparent, ImageView.ScaleType.FIT_CENTER);
            progress.setVisibility(View.GONE);
            imgView.setImageBitmap(bitmap);

            findViewById(R.id.bgrAlert).setVisibility(View.VISIBLE);
            // Storing the fetched content keeps this same content from showing the overlay again,
            // since showLatestApplicationDialog requires the two to differ.
            appData.setLatestAppContent(appData.latestAppContent);
        }
    }

    /**
     * The clicked view's tag must be text holding an integer; any other text throws
     * NumberFormatException. Close resets the latest-app counter to its default, download opens
     * the store page for the latest app's package, and every value hides the overlay.
     */
    public void latestAppDialogOptionClicked(View view){
        int option = Integer.parseInt(view.getTag().toString());
        switch (option){
            case OPTION_LATEST_APP_CLOSE :
                appData.setNoOfTimesAppOpenedLatestApp(AppConstant.DEFAULT_NO_OF_TIMES_APP_OPENED_LATEST_APP);
                break;
            case OPTION_LATEST_APP_DOWNLOAD :
                appData.openApplicationInPlayStore(this,appData.getLatestApplication().getAppPakageName());
                break;
        }

        findViewById(R.id.bgrAlert).setVisibility(View.GONE);
    }
    /**
     * The integer part of each version decides the kind of update. For example, current "1.9" and
     * latest "2.0" compare 1 against 2, which is a forced update. Current "1.9" and latest "1.10"
     * share the integer part 1, and the parts after the point compare as numbers, so 10 > 9 gives
     * a normal update. Text that does not parse lands in the catch and shows nothing.
     */
    private void checkForAppUpdate(){
        AppDebugLog.println("shouldShowDialog In checkForApplicationUpdate : "+shouldShowDialog);
        if(shouldShowDialog){
            try {
                AppDebugLog.println("appVersionContent In checkForApplicationUpdate : " + appData.appVersionContent +
                        " : " + appData.getAppVersionContent());
                // Runs only when fetched version text exists and differs from the stored text. A
                // normal update stores that text when dismissed, so it is asked once per version.
                // A forced update never stores it, so it appears on every check until the app is
                // updated.
                if (appData.appVersionContent != null &&
                        !appData.appVersionContent.equalsIgnoreCase(appData.getAppVersionContent())) {
                    /*Getting current & latest app version name*/
                    String curVersionName = appData.getAppVersionName();
                    String latestVersionName = appData.appVersionContent;

                    AppDebugLog.println("In checkForApplicationUpdate : "+
                            curVersionName+" : "+latestVersionName);

                    /*Checking with valid values*/
                    if(curVersionName.length() > 0 && latestVersionName.length() > 0){
                        // parseDouble also rejects text such as "1.2.3", which then goes to the
                        // catch. The casts to int below truncate each value to its integer part.
                        double curVersion = Double.parseDouble(curVersionName);
                        double latestVersion = Double.parseDouble(latestVersionName);
                        // "1" counts as "1.0".
                        int curMinor = Integer.parseInt((curVersionName + ".0").split("\\.")[1]);
                        int latestMinor = Integer.parseInt((latestVersionName + ".0").split("\\.")[1]);

                        // A lower integer part, or an equal one with an equal or lower part after
                        // the point, shows nothing.
                        if((int)latestVersion > (int)curVersion){
                            AppDebugLog.println("Application Forced Update Available : "
                                    + (int)curVersion + " : " + (int)latestVersion);
                            appUpdateType = AppConstant.FORCED_UPDATE;
                            shouldShowDialog = false;
                            appUpdateDialog = appData.showConfirmationAlert(this,getString(R.string.alert_title_msg),
                                    getString(R.string.alert_body_application_forced_update),
                                    getString(R.string.btn_update),
                                    getString(R.string.btn_cancel)
                                    ,this,this);
                        }else if((int)latestVersion == (int)curVersion && latestMinor > curMinor) {
                            AppDebugLog.println("Application Normal Update Available : "
                                    + curVersion + " : " + latestVersion);
                            appUpdateType = AppConstant.NORMAL_UPDATE;
                            shouldShowDialog = false;
                            appUpdateDialog = appData.showConfirmationAlert(this,getString(R.string.alert_title_msg),
                                    getString(R.string.alert_body_application_update_available),
                                    getString(R.string.btn_update),getString(R.string.btn_no_thanks)
                                    ,this,this);
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                AppDebugLog.println("Exception In checkForApplicationUpdate : "+e.getLocalizedMessage());
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        if(dialog == initialBackUpDialog){
            if(which == DialogInterface.BUTTON_POSITIVE){
                dialog.cancel();
                // Both buttons clear the initial-backup mark, so declining also stops the offer
                // from being made again.
                startInitialBackUp();
                appData.setIsInitialBackUpReq(false);
            }else {
                dialog.cancel();
                appData.setIsInitialBackUpReq(false);
            }
        }else if(dialog == appUpdateDialog){
            if(which == DialogInterface.BUTTON_POSITIVE){
                dialog.cancel();
                appData.openApplicationInPlayStore(this,getPackageName());
                // For a forced update both buttons close the app; only the positive one opens the
                // store page first.
                if(appUpdateType == AppConstant.NORMAL_UPDATE){
                    appData.setAppVersionContent(appData.appVersionContent);
                }else{
                    closeApplication();
                }
            }else {
                dialog.cancel();
                if(appUpdateType == AppConstant.NORMAL_UPDATE){
                    appData.setAppVersionContent(appData.appVersionContent);
                }else{
                    closeApplication();
                }
            }
        }else if(dialog == appRateDialog){
            if(which == DialogInterface.BUTTON_POSITIVE){
                // Rate and Never both freeze the counter at SHOW_DIALOG_NEVER, and Later resets it
                // to the default so counting starts again.
                appData.setNoOfTimesAppOpened(AppConstant.SHOW_DIALOG_NEVER);
                appData.openApplicationInPlayStore(this,getPackageName());
            }else if(which == DialogInterface.BUTTON_NEGATIVE){
                appData.setNoOfTimesAppOpened(AppConstant.DEFAULT_NO_OF_TIMES_APP_OPENED);
            }else{
                appData.setNoOfTimesAppOpened(AppConstant.SHOW_DIALOG_NEVER);
            }
        }
    }

    private void closeApplication() {
        // CLEAR_TOP removes any activities above an existing StartUpActivity, and the exit extra
        // is passed to it before this activity finishes.
        Intent intent = new Intent(getApplicationContext(), StartUpActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(AppConstant.KEY_EXIT, true);
        startActivity(intent);
        finish();
    }

    /**
     * Keeps the prebuilt fragments in add order; FragmentPagerAdapter calls getItem only for
     * positions with no fragment under their tag, so restored fragments are kept.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Nothing is done on timeout; checkForAppUpdate is reached only from
     * showLatestApplicationDialog, so without a response there is no update check on this run.
     */
    @Override
    public void timeOut() {

    }

    @Override
    public void backgroundActivityComp(String response, AppConstant.HttpRequestType completedRequestType) {
        // The outcome is read from appData rather than from the response text. A null code, a
        // server error or no latest application ends here, and only a success for the
        // latest-application request leads on to the overlay and update checks.
        AppConstant.HTTPResponseCode responseCode = appData.getResponseCode();
        if(responseCode == null || appData.getResponseCode() == AppConstant.HTTPResponseCode.ServerError
                || appData.getResponseCode() == AppConstant.HTTPResponseCode.NoLatestApplication){
            return;
        }
        switch (completedRequestType){
            case LatestApplicationRequest:
                if (appData.getResponseCode() == AppConstant.HTTPResponseCode.Success){
                    showLatestApplicationDialog();
                }
                break;
        }
    }

    /**
     * Download progress and error codes are not acted on by this activity.
     */
    @Override
    public void percentageDownloadCompleted(int percentage, Object record) {

    }

    @Override
    public void codeError(int code) {

    }

}
