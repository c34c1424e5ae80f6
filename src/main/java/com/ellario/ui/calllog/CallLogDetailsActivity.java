/*
 * Lists every individual call inside one grouped call-log entry and lets the user delete them all.
 * onCreate binds the views, then initialize looks the entry up by the int id in the launching
 * intent, sorts its calls and fills the list through the nested ListAdapter. The delete menu item
 * opens a confirmation dialog; its yes button starts DeleteCallLogsTask, which removes each call,
 * then the entry itself, behind a non-cancelable progress dialog. After deletion the base class's
 * showInterstitialAd is called, and interstitialAdClosed is what finishes the screen.
 */
package com.ellario.ui.calllog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellario.custom.AppDebugLog;
import com.ellario.customview.CustomActivity;
import com.ellario.data.AppConstant;
import com.ellario.data.ApplicationData;
import com.ellario.data.CallLog;
import com.ellario.interfaces.InterstitialAdInterface;
import com.google.android.gms.ads.AdView;
import com.nortevia.contactmanager.lite.R;

import java.util.ArrayList;
import java.util.Collections;

public class CallLogDetailsActivity extends CustomActivity
    implements DialogInterface.OnClickListener, InterstitialAdInterface {

  private Context context;
  private Toolbar toolbar;
  private MenuItem btnDelete;
  private ListView listView;
  private LayoutInflater inflater;
  private ApplicationData appData;
  /**
   * The grouped entry whose getLogList holds the individual calls; it stays null when the intent
   * has no id or no entry matches.
   */
  private CallLog callLog;
  /**
   * Holds what callLog.getLogList() returned during initialize; the adapter reads only this list.
   */
  private ArrayList<CallLog> callLogs;
  private ListAdapter adapter;
  /**
   * Kept so onClick can tell this dialog's button presses apart from any other dialog's.
   */
  private AlertDialog deleteDialog;
  /**
   * Created lazily and set back to null on cancel, so the next show builds a new dialog.
   */
  private ProgressDialog mProgressDialog;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_call_log_details);
    AppDebugLog.println("In onCreate of CallLogDetailsActivity : ");
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    listView = (ListView) findViewById(R.id.listView);
    // Runs after the views are bound because setToolbar and setList use toolbar and listView.
    initialize();
  }

  /*
* To initialize variables and UI.
 */
  private void initialize() {
    context = this;
    inflater = LayoutInflater.from(context);
    appData = ApplicationData.getSharedInstance();
    appData.setActivityOrientation(this);

    // Without KEY_ID the lookup is skipped, callLog stays null and the check below closes the
    // activity.
    if (getIntent().hasExtra(AppConstant.KEY_ID)) {
      int id = getIntent().getIntExtra(AppConstant.KEY_ID, -1);
      callLog = appData.getCallLogFromId(id);
    }

    // When no entry matches, the activity finishes without setting the toolbar, the list or the
    // ads.
    if (callLog == null) {
      finish();
    } else {
      setToolbar();
      callLogs = callLog.getLogList();

      // The shared sorting type is set to date before Collections.sort orders the calls by
      // CallLog's natural ordering.
      appData.setCallLogsSortingType(AppConstant.CALL_LOGS_SORT_ON_DATE);
      Collections.sort(callLogs);
      setList();
      loadAds();
    }
  }

  /**
   * To set the toolbar
   */
  private void setToolbar() {
    setSupportActionBar(toolbar);
    getSupportActionBar().setTitle(callLog.getContactName());
    toolbar.setTitleTextColor(
        ContextCompat.getColor(this, R.color.toolbar_title_txt_color));

    // SRC_ATOP tints only the icon's drawn pixels and keeps its transparent areas.
    final Drawable btnBack = ContextCompat.getDrawable(this, R.drawable.icon_back);
    btnBack.setColorFilter(
        ContextCompat.getColor(this, R.color.toolbar_nav_icon_color),
        PorterDuff.Mode.SRC_ATOP);
    toolbar.setNavigationIcon(btnBack);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        backClicked();
      }
    });
  }

  /**
   * Back button clicked. To close the activity.
   */
  private void backClicked() {
    finish();
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_calllog_details, menu);
    btnDelete = menu.findItem(R.id.action_delete);

    Drawable delete = ContextCompat.getDrawable(this, R.drawable.icon_delete);
    delete.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color),
        PorterDuff.Mode.SRC_ATOP);
    btnDelete.setIcon(delete);
    return true;
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    // Returning false for any other item lets the framework's default menu handling run.
    boolean result = true;

    switch (id) {
      case R.id.action_delete:
        btnDelete = item;
        deleteClicked();
        break;

      default:
        result = false;
        break;
    }
    return result;
  }

  /*
 * To confirm to delete and delete the call logs or not if chooses no.
 */
  private void deleteClicked() {
    // The activity itself is passed for the last two arguments; onClick then matches the returned
    // dialog against deleteDialog.
    deleteDialog = appData.showConfirmationAlert(this,
        getString(R.string.alert_title_msg),
        getString(R.string.alert_body_delete_call_log),
        getString(R.string.btn_yes), getString(R.string.btn_no), this, this);
  }

  /*
    To set the list of call log details.
   */
  private void setList() {
    // The adapter is created and attached only on the first call; later calls just refresh the
    // rows.
    if (adapter == null) {
      adapter = new ListAdapter();
      listView.setAdapter(adapter);
    }
    adapter.notifyDataSetChanged();
  }

  /**
   * Get a human-friendly string for the given duration in seconds
   */
  private String getTimeStrFromSeconds(long seconds) {
    String strTime = "";
    long longSeconds = seconds;
    // Whole hours decide the format: 3725 seconds gives hour 1, min 2, sec 5 and "01:02:05", while
    // 125 seconds gives "02:05".
    int hour = (int) longSeconds / 3600;

    if (hour >= 1) {
      int min = (int) ((longSeconds % 3600) / 60);
      int sec = (int) ((longSeconds % 3600) % 60);
      strTime = String.format("%02d:%02d:%02d", hour, min, sec);
    } else {
      // In this branch the total is under 3600, so min stays below 60.
      int min = (int) longSeconds / 60;
      int sec = (int) longSeconds % 60;
      strTime = String.format("%02d:%02d", min, sec);
    }
    return strTime;
  }

  /**
   * To delete call logs
   */
  private void deleteCallLog() {
    DeleteCallLogsTask deleteCallLogsTask = new DeleteCallLogsTask();
    deleteCallLogsTask.execute();
  }

  @Override public void onClick(DialogInterface dialog, int which) {
    if (dialog.equals(deleteDialog)) {
      // Only yes starts the deletion; no just cancels the dialog and nothing is deleted.
      if (which == DialogInterface.BUTTON_POSITIVE) {
        deleteCallLog();
      } else if (which == DialogInterface.BUTTON_NEGATIVE) {
        dialog.cancel();
      }
    }
  }

  /**
   * Method to show progress dialog
   */
  private void showProgressDialog(String msg) {
    if (mProgressDialog == null) {
      mProgressDialog = new ProgressDialog(this);
    }
    mProgressDialog.setMessage(msg);
    // Horizontal style shows the bar that the delete task advances with setProgress.
    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    mProgressDialog.setCancelable(false);
    mProgressDialog.show();
  }

  /**
   * Method to cancel progress dialog
   */
  private void cancelProgressDialog() {
    // The dialog is cancelled only while the activity is not finishing; the reference is cleared
    // so a later show creates a new one.
    if (mProgressDialog != null && !isFinishing()) {
      mProgressDialog.cancel();
      mProgressDialog = null;
    }
  }

  /*
  To load Ads.
   */
  private void loadAds() {
    super.loadBannerAd((AdView) findViewById(R.id.adView));
    // The activity is passed as the InterstitialAdInterface, whose interstitialAdClosed ends this
    // screen.
    super.loadInterstitialAd(getString(R.string.call_logs_interstitial_ad_unit_id), false,
        this);
  }

  @Override public void interstitialAdClosed() {
    finish();
  }

  /**
   * AsyncTask runs onPreExecute and onPostExecute on the UI thread and doInBackground on a worker
   * thread.
   */
  private class DeleteCallLogsTask extends AsyncTask<Void, Void, Void> {

    @Override protected void onPreExecute() {
      super.onPreExecute();
      // Keeps the display awake while deleting; onPostExecute clears the flag.
      CallLogDetailsActivity.this.getWindow()
          .addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      showProgressDialog(
          getResources().getString(R.string.msg_deleting_call_logs));
      // The maximum is the number of child calls, matching the indexes set in doInBackground.
      mProgressDialog.setMax(callLog.getLogList().size());
    }

    @Override protected Void doInBackground(Void... params) {
      AppDebugLog.println(
          "In doInBackground of DeleteCallLogsTask : " + callLog.getLogList());
      for (CallLog call : callLog.getLogList()) {
        // indexOf returns the first equal element, so with three calls the progress goes 0, 1, 2,
        // and equal duplicates repeat an earlier index.
        int index = callLog.getLogList().indexOf(call);
        mProgressDialog.setProgress(index);
        appData.deletePhoneCallLog(call);
      }
      // The parent entry is deleted after all its child calls.
      appData.deletePhoneCallLog(callLog);
      // Removed from the recent list only when it is present there.
      if (appData.getRecentCallLogs().contains(callLog)) {
        appData.getRecentCallLogs().remove(callLog);
      }
      return null;
    }

    @Override protected void onPostExecute(Void flag) {
      CallLogDetailsActivity.this.getWindow().clearFlags(
          WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      cancelProgressDialog();
      // Runs after the progress dialog is cancelled; the screen then closes from
      // interstitialAdClosed.
      CallLogDetailsActivity.super.showInterstitialAd();
    }
  }

  private class ListAdapter extends BaseAdapter {

    public ListAdapter() {

    }

    @Override public int getCount() {
      return callLogs.size();
    }

    @Override public Object getItem(int position) {
      return callLogs.get(position);
    }

    @Override public long getItemId(int position) {
      // The row position doubles as the id, since the calls have no separate key here.
      return position;
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
      CellHolder cellHolder;
      View rowView = convertView;
      if (rowView == null) {
        // The view is inflated without a parent and tagged with a holder, so recycled rows skip
        // findViewById.
        rowView = inflater.inflate(R.layout.cell_call_log_details, null);
        cellHolder = new CellHolder();
        cellHolder.duration = (TextView) rowView.findViewById(R.id.callDuration);
        cellHolder.number = (TextView) rowView.findViewById(R.id.number);
        cellHolder.dateTime = (TextView) rowView.findViewById(R.id.dateTime);
        cellHolder.simNumber = (TextView) rowView.findViewById(R.id.simNumber);
        cellHolder.callTypeStr = (TextView) rowView.findViewById(R.id.callTypeStr);
        cellHolder.icon = (ImageView) rowView.findViewById(R.id.icon);
        cellHolder.simIcon = (ImageView) rowView.findViewById(R.id.simIcon);
        rowView.setTag(cellHolder);
      } else {
        cellHolder = (CellHolder) rowView.getTag();
      }

      CallLog callLog = callLogs.get(position);

      cellHolder.number.setText(callLog.getPhoneNumber());
      cellHolder.dateTime.setText(callLog.getCallTime());
      cellHolder.simNumber.setText(callLog.getSimName());
      // Made visible on every bind because a recycled row may carry GONE from an earlier missed
      // call.
      cellHolder.duration.setVisibility(View.VISIBLE);
      cellHolder.duration.setText(getTimeStrFromSeconds(callLog.getCallDuration()));
      // The SIM icon starts hidden and is shown only when the SIM name matches SIM1 or SIM2,
      // ignoring case.
      cellHolder.simIcon.setVisibility(View.GONE);

      String simName = callLog.getSimName();

      // The null check comes first so length() is never called on null.
      if (simName != null && simName.length() > 0 && simName != "") {
        if (simName.equalsIgnoreCase(AppConstant.SIM1)) {
          cellHolder.simIcon.setVisibility(View.VISIBLE);
          cellHolder.simIcon.setImageResource(R.drawable.icon_sim1);
        } else if (simName.equalsIgnoreCase(AppConstant.SIM2)) {
          cellHolder.simIcon.setVisibility(View.VISIBLE);
          cellHolder.simIcon.setImageResource(R.drawable.icon_sim2);
        }
      }

      // 1 = incoming, 2 = outgoing, 3 = missed
      switch (callLog.getCallType()) {
        // Each case sets the label, the tint and then the icon; a call type outside these three
        // keeps whatever the recycled row last showed.
        case AppConstant.CALL_TYPE_INCOMING:
          cellHolder.callTypeStr.setText(getString(R.string.lbl_incoming));
          cellHolder.icon.setColorFilter(
              ContextCompat.getColor(CallLogDetailsActivity.this,
                  R.color.icon_incoming_call_color));
          cellHolder.icon.setImageResource(R.drawable.icon_incoming_call);
          break;

        case AppConstant.CALL_TYPE_OUTGOING:
          cellHolder.callTypeStr.setText(getString(R.string.lbl_outgoing));
          cellHolder.icon.setColorFilter(
              ContextCompat.getColor(CallLogDetailsActivity.this,
                  R.color.icon_outgoing_call_color));
          cellHolder.icon.setImageResource(R.drawable.icon_outgoing_call);
          break;

        case AppConstant.CALL_TYPE_MISSED:
          // A missed call has no duration, so its duration text is hidden.
          cellHolder.duration.setVisibility(View.GONE);
          cellHolder.callTypeStr.setText(getString(R.string.lbl_missed));
          cellHolder.icon.setColorFilter(
              ContextCompat.getColor(CallLogDetailsActivity.this,
                  R.color.icon_missed_call_color));
          cellHolder.icon.setImageResource(R.drawable.icon_missed_call);
          break;
      }

      return rowView;
    }

    /**
     * Caches a row's child views; it is stored as the row's tag and read back when the row is
     * reused.
     */
    private class CellHolder {

      private TextView duration;
      private TextView number;
      private TextView callTypeStr;
      private TextView dateTime;
      private TextView simNumber;
      private ImageView icon;
      private ImageView simIcon;
    }
  }
}
