/*
 * Builds the settings tab: a list of labelled options read from the settings_options array, where
 * a tap on a position opens another screen, the store, a share chooser, or the language picker.
 * onCreateView inflates and initializes only once and returns the same view afterwards.
 * onItemClick maps the tapped position through the INDEX constants, so their values must follow
 * the order of that array. Screens opened through an intent slide in directly, while the rate and
 * share actions set isDetailCase so onResume plays the reverse slide on return. Choosing a
 * language, after a confirm alert, stores it and restarts the app through restartApplication.
 */
package com.ellario.ui.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ellario.custom.AppDebugLog;
import com.ellario.data.AppConstant;
import com.ellario.data.ApplicationData;
import com.ellario.ui.MainActivity;
import com.ellario.ui.account.VersionListActivity;
import com.nortevia.contactmanager.lite.ContactManager;
import com.nortevia.contactmanager.lite.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class SettingsFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Kept across onCreateView calls; once set, later calls return it without inflating again or
     * rerunning initialize.
     */
    private View view = null;
    private Context context;
    private MainActivity mainActivity;
    private ApplicationData appData;
    private boolean isDetailCase;

    private ListView listView;
    private ListAdapter adapter;


    /**
     * Positions in the settings_options array; the adapter's label formatting and icon naming and
     * onItemClick all rely on these matching the array order.
     */
    private final int INDEX_MY_ACCOUNT = 0;
    private final int INDEX_RATE_APP = 1;
    private final int INDEX_SHARE_APP = 2;
    private final int INDEX_ABOUT_US = 3;
    private final int INDEX_HELP = 4;
    private final int INDEX_MORE_APPS = 5;
    private final int INDEX_CHANGE_LNG = 6;


    /**
     * Built on the first request and reused, so its items and listeners are set up a single time.
     */
    private AlertDialog.Builder languageDialog;

    public SettingsFragment() {
    }

    public void tabChanged() {

    }

    public void tabUnSelected() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_settings, container, false);
            listView = (ListView) view.findViewById(R.id.listView);
            initialize();
        }
        return view;
    }


    private void initialize() {
        context = ContactManager.getAppContext();
        appData = ApplicationData.getSharedInstance();
        // Assumes the host is MainActivity; the cast fails for any other activity.
        mainActivity = (MainActivity) getActivity();
        isDetailCase = false;
        setList();

    }

    private void setList() {
        if (adapter == null) {
            adapter = new ListAdapter();
            listView.setOnItemClickListener(this);
            listView.setAdapter(adapter);
        }
        adapter.notifyDataSetChanged();
    }

    private void shareApplication() {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{});
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        intent.putExtra(android.content.Intent.EXTRA_CC, "");
        // The share text is stored as HTML and converted to styled text before it is attached.
        intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(appData.getShareApplicationMsg()));
        intent.setType("text/plain");
        startActivity(Intent.createChooser(intent, getString(R.string.title_share_list)));
        // Marks the share as an outside screen so onResume plays the slide-back on return.
        isDetailCase = true;
        mainActivity.overridePendingTransition(R.anim.anim_right_in, R.anim.anim_left_out);
    }

    private void showLanguageSelectionDialog() {
        if (languageDialog == null) {
            languageDialog = new AlertDialog.Builder(mainActivity);
            languageDialog.setTitle(R.string.lbl_select_language);
            languageDialog.setNegativeButton(context.getString(R.string.btn_cancel), null);
            languageDialog.setCancelable(true);
            final String[] languageCodes = getResources().getStringArray(R.array.language_codes_list);
            final String[] languages = getResources().getStringArray(R.array.language_list);
            // Tapping a language does not apply it; it opens a confirm alert, and only that
            // alert's OK listener saves the code and restarts.
            languageDialog.setItems(languages, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int which) {
                    // which is copied because the inner listener's own which parameter refers to
                    // the alert button. The copy indexes the parallel languages and languageCodes
                    // arrays, e.g. index 2 picks the third name and the third code.
                    final int selectedLngCodeIndex = which;
                    appData.showConfirmationAlert(mainActivity, context.getString(R.string.alert_title_msg), context.getString(R.string.alert_body_app_restart), context.getString(R.string.btn_ok), context.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AppDebugLog.println("Selected Lng : " + selectedLngCodeIndex + " : " + languages[selectedLngCodeIndex] + " : " + languageCodes[selectedLngCodeIndex]);
                            appData.setAppLanguage(languageCodes[selectedLngCodeIndex]);
                            appData.changeAppLanguage(appData.getAppLanguage());
                            restartApplication();
                        }
                    }, null);

                }
            });
        }
        languageDialog.create().show();
    }

    /**
     * The launch intent for this package, with FLAG_ACTIVITY_CLEAR_TOP, starts the app again. The
     * shared ApplicationData reference is then set to null and MainActivity is finished.
     */
    public void restartApplication() {
        Intent i = mainActivity.getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(mainActivity.getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        ApplicationData.setSharedInstance(null);
        mainActivity.finish();

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Stays null for rate, share and language, which act on their own. The start-and-slide
        // block below runs only for cases that build an intent, and positions outside the
        // constants do nothing.
        Intent intent = null;
        switch (position) {
            case INDEX_MY_ACCOUNT:
                intent = new Intent(mainActivity, VersionListActivity.class);
                break;
            case INDEX_RATE_APP:
                isDetailCase = true;
                appData.openApplicationInPlayStore(mainActivity, mainActivity.getPackageName());
                break;
            case INDEX_SHARE_APP:
                shareApplication();
                break;
            case INDEX_ABOUT_US:
                // About and help both reuse WebViewActivity, passing a title and a local HTML page
                // from res/raw as extras.
                intent = new Intent(mainActivity, WebViewActivity.class);
                intent.putExtra(AppConstant.KEY_TITLE, context.getString(R.string.lbl_about_us));
                intent.putExtra(AppConstant.KEY_URL, "file:///android_res/raw/about_us.html");
                break;
            case INDEX_HELP:
                intent = new Intent(mainActivity, WebViewActivity.class);
                intent.putExtra(AppConstant.KEY_TITLE, context.getString(R.string.lbl_info));
                intent.putExtra(AppConstant.KEY_URL, "file:///android_res/raw/help.html");
                break;
            case INDEX_MORE_APPS:
                intent = new Intent(mainActivity, LPSApplicationsActivity.class);
                break;
            case INDEX_CHANGE_LNG:
                showLanguageSelectionDialog();
                break;
        }
        if (intent != null) {
            mainActivity.startActivity(intent);
            mainActivity.overridePendingTransition(R.anim.anim_right_in, R.anim.anim_left_out);
        }
    }

    /**
     * The reverse slide plays only after rate or share, then the flag is cleared.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isDetailCase) {
            isDetailCase = false;
            mainActivity.overridePendingTransition(R.anim.anim_left_in, R.anim.anim_right_out);
        }
    }

    private class ListAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private ArrayList<String> listItems;

        public ListAdapter() {
            inflater = LayoutInflater.from(context);
            String[] options = context.getResources().getStringArray(R.array.settings_options);
            listItems = new ArrayList<>(Arrays.asList(options));
        }

        @Override
        public int getCount() {
            return listItems.size();
        }

        @Override
        public Object getItem(int position) {
            return listItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CellHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_settings_list, parent, false);
                holder = new CellHolder();
                holder.txtOption = (TextView) convertView.findViewById(R.id.txtLbl);
                holder.imgOption = (ImageView) convertView.findViewById(R.id.icon);
                convertView.setTag(holder);
            } else {
                holder = (CellHolder) convertView.getTag();
            }
            String option = listItems.get(position);
            // The rate and share labels are format strings, and the app name is filled into them,
            // e.g. a label containing %s gets the app name in that place.
            if (position == INDEX_RATE_APP || position == INDEX_SHARE_APP) {
                option = String.format(Locale.getDefault(), option, context.getString(R.string.app_name));
            }
            holder.txtOption.setText(option);
            // Icons are found by a name built from the position, e.g. position 0 looks up
            // settings_option_1. A getResId result of -1 is treated as not found and leaves the
            // image view as it was.
            String imgName = "settings_option_" + (position + 1);
            int imgId = appData.getResId(imgName, context, R.drawable.class);
            if (imgId != -1) {
                holder.imgOption.setImageResource(imgId);
            }
            return convertView;
        }

        private class CellHolder {
            private TextView txtOption;
            private ImageView imgOption;

        }
    }

}
