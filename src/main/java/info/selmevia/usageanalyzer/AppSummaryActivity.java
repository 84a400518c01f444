/*
 * Shows a full-page summary of one app's usage, taken from the AppUsage that another screen leaves
 * in the static Appi.pendingUsage field. onCreate copies that value into usageInfo and closes at
 * once when it is absent; finish clears the field again. showSummary fills a toolbar with the
 * app's label and icon and a menu for system app details, permissions and uninstalling. It also
 * sets up a spinner that stores the chart mode and redraws the distribution chart, rows for
 * install time, usage time and last access, and, when history is available, a list of this
 * package's events.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.chaoji.useing.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class AppSummaryActivity extends BannerAdActivity {
    private static Hashtable<String, TextInfo> usageCache = new Hashtable<String, TextInfo>(); // cache

    private Context context = AppSummaryActivity.this;
    /**
     * Set only by takePendingUsage. showSummary fills no views while it is null.
     */
    private AppUsage usageInfo;

    /**
     * When false, showSummary hides the whole event list section. When true, history is filtered
     * down to this package's events.
     */
    private boolean hasHistory = false;
    private ArrayList<EventState> history = new ArrayList<EventState>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.setupActivity(context, this);

        // takePendingUsage must run before the layout is bound, since showSummary reads usageInfo.
        hideAds();

        // When takePendingUsage returns false it has already called finish, so no action bar,
        // layout or ads are set up.
        if (takePendingUsage() == true) {

            setupActionBar();

            showSummary();

            showAds(this);
        }
    }

    private void setupActionBar() {
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayShowHomeEnabled(true);
            actionbar.setDisplayHomeAsUpEnabled(true);
            setTitle(getString(R.string.app_name));
        }
    }

    private void showSummary() {
        // The layout is inflated before any null check. A null usageInfo, or an app whose info
        // cannot be loaded, leaves this layout unfilled.
        setContentView(R.layout.activity_app_summary_full_page);

        if (usageInfo != null) {

            AppInfo appInfo;
            // details only decides whether the permissions menu item is shown; a null result hides
            // it.
            PackageInfoHolder details = AppUtils.getPackagePermissionDetails(context, usageInfo.packageName);
            appInfo = AppUtils.getAppInfoWithIcon(context, usageInfo.packageName);

            // Everything below depends on appInfo. When getAppInfoWithIcon returns null, the
            // toolbar and rows keep their layout defaults.
            if (appInfo != null) {
                String appTitle = appInfo.label;
                String okString = context.getString(R.string.ok);
                String proceedString = context.getString(R.string.permissions);

                DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                };

                DialogInterface.OnClickListener proceedListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                };

                Resources res = context.getResources();
                final String[] chartTypeArray = res.getStringArray(R.array.chartType);

                final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
                TextView tvTitle = (TextView) toolbar.findViewById(R.id.tvTitle);
                ImageView logo = (ImageView) toolbar.findViewById(R.id.logo);

                TextView tvListTitle = (TextView) findViewById(R.id.tvListTitle);
                ListView lvUsageEvent = (ListView) findViewById(R.id.lvDetail);
                TextView emptyView = (TextView) findViewById(R.id.emptyView);

                final Spinner typeSpinner = (Spinner) findViewById(R.id.typeSpinner);

                final LinearLayout chartHolderLayout = (LinearLayout) findViewById(R.id.chartHolderLayout);
                RelativeLayout listHolderLayout = (RelativeLayout) findViewById(R.id.listHolderLayout);

                ArrayAdapter adapter = new ArrayAdapter<String>(context, R.layout.align_right_spinner,
                        chartTypeArray) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        return super.getView(position, convertView, parent);
                    }

                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        return super.getDropDownView(position, convertView, parent);
                    }
                };
                typeSpinner.setAdapter(adapter);
                // A stored mode of 0 selects position 0, and every other stored value selects
                // position 1.
                if (AppPreferences.chartDistributionModeIndex == 0) {
                    typeSpinner.setSelection(0);
                } else {
                    typeSpinner.setSelection(1);
                }

                // Android reports the spinner's initial selection to this listener after layout.
                // In this screen, this listener is the only place that draws the chart.
                typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(final AdapterView<?> parent, View view, int position, long id) {

                        // The chosen mode is saved before the chart is redrawn, and any position
                        // other than 0 or 1 is stored as 0. Exceptions from saving or drawing are
                        // printed and otherwise ignored.
                        try {
                            if (position == 0) {
                                AppPreferences.getInstance(context).setChartDistributionModeIndex(0);
                            } else if (position == 1) {
                                AppPreferences.getInstance(context).setChartDistributionModeIndex(1);
                            } else {
                                AppPreferences.getInstance(context).setChartDistributionModeIndex(0);
                            }

                            AppTimeFragment.drawDistributionChart(context, chartHolderLayout, usageInfo, findViewById(android.R.id.content));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                toolbar.inflateMenu(R.menu.app_summary_menu);

                Menu menu = toolbar.getMenu();
                MenuItem miAppInfo = menu.findItem(R.id.action_app_info);
                {
                    // The system app details entry is shown only when either purchase flag in
                    // AppPreferences is set.
                    boolean buySupportVer = AppPreferences.buyFullApp || AppPreferences.buyRemoveAd;

                    if (buySupportVer == false) {
                        miAppInfo.setVisible(false);
                    } else {
                        miAppInfo.setVisible(true);
                    }
                }

                miAppInfo.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {

                        AppUtils.openAppDetailsSettings(context, appInfo.packageName);

                        return false;
                    }
                });

                MenuItem miPermInfo = menu.findItem(R.id.action_permission);
                // The permissions entry appears only when permission details loaded here. Its
                // click starts AppPermissionActivity, which loads the same package again and
                // closes itself if that fails.
                if (details != null) {
                    miPermInfo.setVisible(true);
                } else {
                    miPermInfo.setVisible(false);
                }

                miPermInfo.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {

                        if (appInfo != null) {
                            AppPermissionActivity.start(context, appInfo.packageName);
                        }

                        return false;
                    }
                });

                MenuItem miUninstall = menu.findItem(R.id.action_uninstall);
                miUninstall.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {

                        AppUtils.uninstallPackage(context, appInfo.packageName);

                        return false;
                    }
                });
                // For system apps, uninstall stays in the menu but is disabled, so tapping it does
                // nothing.
                if (AppUtils.isSystemApp(context, appInfo.packageName)) {
                    miUninstall.setEnabled(false);
                } else {
                    miUninstall.setEnabled(true);
                }

                tvTitle.setText(appTitle);
                logo.setImageDrawable(AppUtils.getAppIcon(context, usageInfo.packageName));
                toolbar.setTitleTextColor(Color.parseColor("#ffffff"));

                TextView tvInstalledTime = (TextView) findViewById(R.id.tvInstalledTime);
                TextView tvUsedTime = (TextView) findViewById(R.id.tvUsedTime);
                TextView tvUsedSpace = (TextView) findViewById(R.id.tvUsedSpace);
                TextView tvCachedSize = (TextView) findViewById(R.id.tvCachedSize);
                TextView tvLastAccess = (TextView) findViewById(R.id.tvLastAccess);
                ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);

                TextView tvTrafficWifi = (TextView) findViewById(R.id.tvTrafficWifi);
                TextView tvTrafficMobile = (TextView) findViewById(R.id.tvTrafficMobile);

                TableRow tablerowInstalledTime = (TableRow) findViewById(R.id.tablerowInstalledTime);
                TableRow tablerowUsedTime = (TableRow) findViewById(R.id.tablerowUsedTime);
                TableRow tablerowLastAccess = (TableRow) findViewById(R.id.tablerowLastAccess);

                TableRow tablerowTrafficWifi = (TableRow) findViewById(R.id.tablerowTrafficWifi);
                TableRow tablerowTrafficMobile = (TableRow) findViewById(R.id.tablerowTrafficMobile);

                // On this screen both traffic rows are always hidden, whatever their text.
                tablerowTrafficWifi.setVisibility(View.GONE);
                tablerowTrafficMobile.setVisibility(View.GONE);

                tvUsedTime.setText(AppUtils.formatDuration(usageInfo.usageTime));
                long installedTime = AppUtils.getPackageFirstInstallTime(context, appInfo.packageName);
                // Both timestamps are formatted with date, time and abbreviated names according to
                // the device locale.
                tvInstalledTime.setText(
                        DateUtils.formatDateTime(context,
                                installedTime,
                                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                tvLastAccess.setText(
                        DateUtils.formatDateTime(context,
                                usageInfo.lastUsedTime,
                                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                // A lastUsedTime of 0 hides the whole row, even though its text was already
                // formatted from that 0 above.
                if (usageInfo.lastUsedTime == 0) {
                    tablerowLastAccess.setVisibility(View.GONE);
                }

                if (hasHistory) {

                    List<EventState> eventArray = new ArrayList<EventState>();

                    int historyCt = history.size();
                    // Keeps only history events whose className equals the package name in
                    // usageInfo. For example, 40 entries with 3 matches give a three-row list.
                    for (int i = 0; i != historyCt; i++) {
                        EventState o = history.get(i);
                        if (o.className.equals(usageInfo.packageName)) {
                            eventArray.add(o);
                        }
                    }

                    AppTimeFragment.UsageEventAdapter adapter2 = new AppTimeFragment.UsageEventAdapter(context, R.layout.event_history_dialog_list_row, eventArray);
                    lvUsageEvent.setAdapter(adapter2);

                    lvUsageEvent.setEmptyView(emptyView);
                    AppUtils.setListViewHeightToContent(lvUsageEvent);
                    // With no matching events, the list, empty view and title are all hidden, yet
                    // listHolderLayout is still made visible below.
                    if (eventArray.size() == 0) {
                        lvUsageEvent.setVisibility(View.GONE);
                        emptyView.setVisibility(View.GONE);
                        tvListTitle.setVisibility(View.GONE);
                    }

                    listHolderLayout.setVisibility(View.VISIBLE);
                } else {
                    lvUsageEvent.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                    tvListTitle.setVisibility(View.GONE);

                    listHolderLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Copies the shared pending usage into this activity. On null it finishes at once and returns
     * false, so onCreate sets nothing up.
     */
    private boolean takePendingUsage() {
        if (Appi.pendingUsage != null) {
            usageInfo = Appi.pendingUsage;

            return true;
        }

        finish();
        return false;
    }

    @Override
    public void finish() {
        super.finish();

        // Clearing the field here means a later launch with no new pending usage closes at once
        // rather than showing the previous app. The finish call inside takePendingUsage also
        // passes through here.
        Appi.pendingUsage = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Up/Home finishes the activity and then still falls through to the superclass handler,
        // whose result is returned.
        switch (menuItem.getItemId()) {
            //	Respond to the action bar's Up/Home button
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    private void hideAds() {
    }
}
