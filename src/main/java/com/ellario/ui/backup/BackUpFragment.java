/*
 * Runs the contact backup screen. Tapping the backup icon builds a backup record (type, file path,
 * timestamp), puts it in shared ApplicationData, then starts and binds the export service while
 * the icon spins and a progress panel replaces the My Backups row. Once bound, the fragment
 * registers itself as the service's callback target, so progress updates and the final result come
 * back here. The isServiceRunning and isBound flags track the export and the binding: tab swiping
 * is locked while an export runs, and unbinding happens only when bound. An interstitial ad is
 * loaded at setup, shown when the export finishes, and loaded again after each close.
 */
package com.ellario.ui.backup;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ellario.custom.AppDebugLog;
import com.ellario.data.AppConstant;
import com.ellario.data.ApplicationData;
import com.ellario.data.ContactBackUp;
import com.ellario.interfaces.InterstitialAdInterface;
import com.ellario.interfaces.ServiceCallBacks;
import com.ellario.services.ExportPhoneBookContactsService;
import com.ellario.ui.MainActivity;
import com.nortevia.contactmanager.lite.ContactManager;
import com.nortevia.contactmanager.lite.R;

import java.io.File;
import java.util.Date;
import java.util.Locale;

public class BackUpFragment extends Fragment implements View.OnClickListener, ServiceCallBacks, InterstitialAdInterface {
    private RotateAnimation rotateAnimation;
    private Context context;
    private ApplicationData appData;
    private ImageView iconBackUp;
    private RelativeLayout myBackUps;
    private LinearLayout exportDetailContainer;
    /**
     * Set true when this fragment starts an export or finds one already running at setup, and set
     * false when the finish callback arrives; onResume uses it to lock or unlock tab swiping.
     */
    private boolean isServiceRunning;
    /**
     * Cached so the layout is inflated and initialize() runs only once per fragment instance;
     * later onCreateView calls return the same view with its state and listeners intact.
     */
    private View view = null;
    private MainActivity mainActivity;
    private ProgressBar progressBar;
    private TextView txtProgressMsg;
    // 1 = initial backup, 2 = full backup, 3 = merge backup
    private int backUpType;
    private ExportPhoneBookContactsService exportPhoneBookContactsService;
    /**
     * True from onServiceConnected until the finish callback or a disconnect; it guards
     * unbindService so the connection is never unbound twice.
     */
    private boolean isBound = false;

    /**
     * The cast to LocalBinder only works when the service runs in this app's process; registering
     * the callbacks is what links the service's reports to this fragment.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            isBound = true;
            ExportPhoneBookContactsService.LocalBinder binder = (ExportPhoneBookContactsService.LocalBinder) service;
            exportPhoneBookContactsService = binder.getService();

            AppDebugLog.println("In onServiceConnected of BackUpFragment : " + className + " : " + exportPhoneBookContactsService);

            exportPhoneBookContactsService.setServiceCallBacks(BackUpFragment.this);

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            AppDebugLog.println("In onServiceDisconnected of BackUpFragment : " + arg0);
            // Only the flag is cleared here; the service reference and its callback registration
            // stay as they were.
            isBound = false;
        }
    };


    public void tabChanged() {
        AppDebugLog.println("In tabChanged of BackUpFragment : ");
    }

    public void tabUnSelected() {
        AppDebugLog.println("In tabUnSelected of BackUpFragment : ");
    }

    @Override
    public void onPause() {
        AppDebugLog.println("In onPause of BackUpFragment : ");
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        AppDebugLog.println("In onResume of BackUpFragment : " + isServiceRunning + " : " + mainActivity);
        // Swiping away while an export runs is blocked, so the user stays on the screen that shows
        // its progress.
        if (isServiceRunning && mainActivity != null) {
            mainActivity.enableSwipe(false);
        } else {
            mainActivity.enableSwipe(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppDebugLog.println("In onCreateView of BackUpFragment : " + view);
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_back_up, container, false);

            iconBackUp = (ImageView) view.findViewById(R.id.iconBackUp);

            myBackUps = (RelativeLayout) view.findViewById(R.id.myBackUps);
            exportDetailContainer = (LinearLayout) view.findViewById(R.id.exportDetailContainer);

            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            txtProgressMsg = (TextView) view.findViewById(R.id.txtProgressMsg);

            initialize();
        }
        return view;
    }


    private void initialize() {
        // The application context is used for strings and colors, so those lookups do not depend
        // on the activity.
        context = ContactManager.getAppContext();
        appData = ApplicationData.getSharedInstance();
        mainActivity = (MainActivity) getActivity();

        // Every setup resets the type to a full backup, so a different type must be set through
        // setBackUpType before startBackUp is called.
        backUpType = AppConstant.FULL_BACKUP;
        isServiceRunning = false;


        initializeAnimation();

        setInitialUI();

        setListeners();

        // A fragment made again while the export still runs (its activity was recreated) shows it
        // running and binds again, so progress and the finish alert reach this fragment.
        if (appData.isMyServiceRunning(ExportPhoneBookContactsService.class)) {
            iconBackUp.startAnimation(rotateAnimation);
            exportDetailContainer.setVisibility(View.VISIBLE);
            myBackUps.setVisibility(View.GONE);
            // Flags 0 omits BIND_AUTO_CREATE, so this only attaches to an instance that already
            // exists and does not bring back a service that stopped in the meantime.
            mainActivity.bindService(new Intent(mainActivity, ExportPhoneBookContactsService.class), serviceConnection, 0);
            isServiceRunning = true;
        }

        loadAds();

    }

    private void setInitialUI() {
        iconBackUp.setVisibility(View.VISIBLE);
        iconBackUp.clearAnimation();
        exportDetailContainer.setVisibility(View.GONE);
        myBackUps.setVisibility(View.VISIBLE);

        // SRC_IN keeps the drawable's shape and alpha but replaces its color with the accent
        // color.
        progressBar.getProgressDrawable().setColorFilter(
                ContextCompat.getColor(context, R.color.colorAccent), PorterDuff.Mode.SRC_IN);

    }

    private void setListeners() {
        iconBackUp.setOnClickListener(this);
        myBackUps.setOnClickListener(this);
    }

    private void initializeAnimation() {
        // Rotates from 0 to -360 degrees (counterclockwise) around the view's own center, with
        // 0.5f of its width and height as the pivot; INFINITE repeats it until clearAnimation is
        // called.
        rotateAnimation = new RotateAnimation(0, -360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(AppConstant.BACKUP_SCREEN_CIRCLE_ANIMATION_TIME);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
    }

    public void startBackUp() {
        startExportContactsService();
    }

    private void startExportContactsService() {
        // While an export is already running, a tap does nothing, so no second export starts and
        // the stored backup record is not replaced.
        if (!appData.isMyServiceRunning(ExportPhoneBookContactsService.class)) {
            // Clearing the animation first makes the spin restart from 0 degrees.
            iconBackUp.clearAnimation();
            iconBackUp.startAnimation(rotateAnimation);
            exportDetailContainer.setVisibility(View.VISIBLE);
            myBackUps.setVisibility(View.GONE);

            // The intent below carries no extras, so the record is placed in shared
            // ApplicationData before the service starts.
            appData.setContactBackUp(getContactBackUp());

            Intent serviceIntent = new Intent(mainActivity, ExportPhoneBookContactsService.class);
            // Starting the service as well as binding to it keeps it alive after this fragment
            // unbinds; only stopService ends it from here.
            mainActivity.startService(serviceIntent);
            mainActivity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

            isServiceRunning = true;
            mainActivity.enableSwipe(false);

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppDebugLog.println("In onDestroy of BackUpFragment : " + isBound + " : " + mainActivity);

        // Callbacks are cleared before unbinding, so the service no longer calls into this
        // destroyed fragment's views.
        if (exportPhoneBookContactsService != null) {
            exportPhoneBookContactsService.setServiceCallBacks(null);
        }
        if (isBound) {
            mainActivity.unbindService(serviceConnection);
        }
    }


    @Override
    public void serviceTaskFinished(boolean result) {
        AppDebugLog.println("In serviceTaskFinished of BackUpFragment : ");
        try {
            mainActivity.showInterstitialAd();
            isServiceRunning = false;
            mainActivity.enableSwipe(true);
            iconBackUp.clearAnimation();
            exportDetailContainer.setVisibility(View.GONE);
            myBackUps.setVisibility(View.VISIBLE);
            txtProgressMsg.setText("");
            // The flag is cleared after unbinding so onDestroy does not unbind a second time.
            if (isBound) {
                mainActivity.unbindService(serviceConnection);
            }
            isBound = false;
            String msg = context.getString(R.string.alert_body_export_finish);
            // A false result swaps the success text for the failure text.
            if (!result) {
                msg = context.getString(R.string.alert_body_export_failed);
            }
            appData.showUserAlert(mainActivity, getString(R.string.alert_title_msg), msg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The service is stopped only when the user dismisses the alert, or in the
                    // catch below.
                    stopService();
                    // After the initial backup, return to the first tab and fall back to full backups
                    if (backUpType == AppConstant.INITIAL_BACKUP) {
                        mainActivity.changeTab(AppConstant.TAB_CONTACTS);
                        backUpType = AppConstant.FULL_BACKUP;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            AppDebugLog.println("Exception In serviceTaskFinished of BackUpFragment : " + e.getLocalizedMessage());
            stopService();
        }

    }

    public void stopService() {
        AppDebugLog.println("In stopService of BackUpFragment : ");
        mainActivity.stopService(new Intent(mainActivity, ExportPhoneBookContactsService.class));
    }


    @Override
    public void progressChange(final int max, final int progress, final String message) {
        // Progress may be reported from a worker thread, and views must only be touched on the UI
        // thread, so the update is posted there. The arguments are final so the Runnable can
        // capture them.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The max is set before the progress so the new value is not clamped to the old
                // max. For example, with an old max of 100, a progress of 150 would show as 100 if
                // it were set first, even when the new max is 200.
                progressBar.setMax(max);
                progressBar.setProgress(progress);
                txtProgressMsg.setText(message);
            }
        });
    }


    private ContactBackUp getContactBackUp() {
        // For a type outside the three cases, the prefix stays empty and the name part begins with
        // "_".
        String prefix = "";
        // One Date feeds both the file name and the displayed date-time, so the two always match.
        Date curDate = new Date();
        switch (backUpType) {
            case AppConstant.INITIAL_BACKUP:
                prefix = context.getString(R.string.lbl_initial_backup);
                break;
            case AppConstant.FULL_BACKUP:
                prefix = context.getString(R.string.lbl_full_backup);
                break;
            case AppConstant.MERGE_BACKUP:
                prefix = context.getString(R.string.lbl_merge_backup);
                break;
        }
        String fileName, filePath;

        String currentDateStr = appData.getDateStringFromDate(AppConstant.fileNameDateTimeFormat, curDate);
        // The constant is used as a format pattern with one argument: the prefix joined to the
        // timestamp by an underscore.
        fileName = String.format(Locale.getDefault(), AppConstant.BACKUP_FILE_NAME, prefix + "_" + currentDateStr);

        ContactBackUp contactBackUp = new ContactBackUp();
        filePath = appData.getBackUpDirectory().getAbsolutePath() + File.separator + fileName;
        contactBackUp.setType(backUpType);
        contactBackUp.setFilePath(filePath);
        // A separate format is used for the date-time kept in the record, apart from the one used
        // in the file name.
        contactBackUp.setDateTime(appData.getDateStringFromDate(AppConstant.backUpDateTimeFormat, curDate));
        return contactBackUp;
    }


    private void goToMyBackUps() {
        Intent intent = new Intent(mainActivity, BackUpListActivity.class);
        mainActivity.startActivity(intent);
    }


    @Override
    public void onClick(View view) {
        // Both the backup icon and the My Backups row share this single listener and are told
        // apart by view id.
        switch (view.getId()) {
            case R.id.iconBackUp:
                startBackUp();
                break;
            case R.id.myBackUps:
                goToMyBackUps();
                break;
        }
    }

    public boolean isServiceRunning() {
        return isServiceRunning;
    }

    /**
     * Takes effect only when the next export builds its record in getContactBackUp; a later
     * initialize() resets it to a full backup.
     */
    public void setBackUpType(int backUpType) {
        this.backUpType = backUpType;
    }

    private void loadAds() {
        // This fragment is passed as the listener, so interstitialAdClosed is called when the ad
        // closes.
        mainActivity.loadInterstitialAd(getString(R.string.backup_interstitial_ad_unit_id),false, this);

    }

    @Override
    public void interstitialAdClosed() {
        // Loading again after each close keeps an ad ready to show when the next export finishes.
        mainActivity.loadInterstitialAd(getString(R.string.backup_interstitial_ad_unit_id),false, this);
    }
}
