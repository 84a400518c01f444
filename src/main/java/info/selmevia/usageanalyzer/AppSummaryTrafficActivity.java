/*
 * Shows Wi-Fi and mobile download and upload totals and a recent-traffic bar chart for one app,
 * taken from the static Appi.selectedApp. Appi.selectedApp must be set before this activity
 * starts; the overridden finish() clears it, so a later launch without setting it again finishes
 * at once. On Android M and later, buildScreen picks a start date from
 * AppPreferences.trafficTimeRangeIndex and queries network stats twice for the app's uid. It then
 * sums the matching buckets into four totals, which fill the two table rows. Below M the totals
 * stay 0, and the date range and chart are left as the layout has them.
 */
package info.selmevia.usageanalyzer;

import android.Manifest;
import android.app.usage.NetworkStats;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.chaoji.useing.R;
import com.github.mikephil.charting.charts.BarChart;

import java.util.Calendar;
import java.util.List;

public class AppSummaryTrafficActivity extends BannerAdActivity {
    private Context context = this;

    /**
     * Copied from Appi.selectedApp in onCreate; the shared static is cleared on finish, but this
     * copy stays for the life of the activity.
     */
    private AppTraffic target;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // activity UI setup
        AppUtils.setupActivity(context, this);

        loadAdIfAllowed();

        // takeSelectedAppOrFinish copies Appi.selectedApp into target and finishes the activity when
        // there is none.
        if (takeSelectedAppOrFinish()) {

            // The action bar is configured first. buildScreen then sets the content view and
            // fills it.
            setupActionBar();
            buildScreen();
            showAds(this);
        }
    }

    private void buildScreen() {
        // The content view is set before the null checks, so when target or appInfo is null the
        // plain layout is shown with nothing filled in.
        setContentView(R.layout.activity_app_summary_traffic_full_page);

        if(target != null) {
            final PackageInfoHolder summary = AppUtils.getPackagePermissionDetails(context, target.packageName);

            final AppInfo appInfo = AppUtils.getAppInfoWithIcon(context, target.packageName);
            // Everything below uses appInfo.uid and the package name from appInfo, so a package
            // that can no longer be resolved ends setup here.
            if(appInfo == null) {return;}
            final int targetUid = appInfo.uid;
            final String appName = appInfo.label;

            final String ok = context.getString(R.string.ok);
            DialogInterface.OnClickListener dummyDialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                }
            };

            LayoutInflater inflater = LayoutInflater.from(context);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            TextView title = (TextView) toolbar.findViewById(R.id.tvTitle);
            ImageView logo = (ImageView) toolbar.findViewById(R.id.logo);
            TextView tvChartDistributionTitle = (TextView) findViewById(R.id.tvChartDistributionTitle);
            TextView tvDateRange = (TextView) findViewById(R.id.tvDateRange);

            toolbar.inflateMenu(R.menu.app_summary_menu);

            Menu menu = toolbar.getMenu();
            MenuItem actionInfo = menu.findItem(R.id.action_app_info);

            // The app-info action is shown only when either purchase flag in AppPreferences is
            // set; its listener is still attached when it is hidden.
            if (AppPreferences.buyFullApp || AppPreferences.buyRemoveAd) {
                actionInfo.setVisible(true);
            } else {
                actionInfo.setVisible(false);
            }

            actionInfo.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    AppUtils.openAppDetailsSettings(context, appInfo.packageName);
                    return false;
                }
            });

            MenuItem actionPermission = menu.findItem(R.id.action_permission);
            // With no permission details, the permission action is hidden; its listener's own null
            // check on appInfo always passes, because a null appInfo returned earlier.
            if (summary == null) {
                actionPermission.setVisible(false);
            } else {
                actionPermission.setVisible(true);
            }

            actionPermission.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (appInfo != null) {
                        AppPermissionActivity.start(context, appInfo.packageName);
                    }
                    return false;
                }
            });

            MenuItem actionUninstall = menu.findItem(R.id.action_uninstall);
            actionUninstall.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    AppUtils.uninstallPackage(context, appInfo.packageName);

                    return false;
                }
            });

            // if it is system app, disable uninstall option
            if (AppUtils.isSystemApp(context, appInfo.packageName)) {
                actionUninstall.setEnabled(false);
            } else {
                actionUninstall.setEnabled(true);
            }

            title.setText(appName);

            Drawable icon = AppUtils.getAppIcon(context, target.packageName);
            logo.setImageDrawable(icon);

            toolbar.setTitleTextColor(Color.parseColor("#ffffff"));

            // Both calendars start at the current time; only calendarStart is moved back, so the
            // queried window always ends now.
            Calendar calendarStart = Calendar.getInstance();
            Calendar calendarEnd = Calendar.getInstance();

            long receiveBytesWifi = 0;
            long transmitBytesWifi = 0;

            long receiveBytesMobile = 0;
            long transmitBytesMobile = 0;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                final int uid = appInfo.uid;

                String range = "";
                // Index 0 goes back 365 days, 1 goes back 30, 2 goes back 7, and 3 adds 0 days;
                // for example, index 2 queries the past seven days. An index outside 0 to 3 leaves
                // range empty, so "-" is shown and the start is not moved.
                if (AppPreferences.trafficTimeRangeIndex == 0) {
                    calendarStart.add(Calendar.DAY_OF_YEAR, -365);
                    range = context.getString(R.string.range_year_traffic);
                } else if (AppPreferences.trafficTimeRangeIndex == 1) {
                    calendarStart.add(Calendar.DAY_OF_YEAR, -30);
                    range = context.getString(R.string.range_month_traffic);
                } else if (AppPreferences.trafficTimeRangeIndex == 2) {
                    calendarStart.add(Calendar.DAY_OF_YEAR, -7);
                    range = context.getString(R.string.range_week_traffic);
                } else if (AppPreferences.trafficTimeRangeIndex == 3) {
                    calendarStart.add(Calendar.DAY_OF_YEAR, 0);
                    range = context.getString(R.string.range_day_traffic);
                }

                if (range != null && !range.equals("")) {
                    tvDateRange.setText(range);
                } else {
                    tvDateRange.setText("-");
                }

                NetworkStats retWifi;
                NetworkStats retMobile;

                // The two queries differ only in the second argument; retWifi's buckets feed the
                // Wi-Fi totals and retMobile's feed the mobile totals, and either result may be
                // null, which leaves its totals at 0.
                retWifi = UsageStatsHelper.queryNetworkStats(context,
                        0, calendarStart, calendarEnd, uid);

                retMobile = UsageStatsHelper.queryNetworkStats(context,
                        1, calendarStart, calendarEnd, uid);

                LinearLayout distributionLayout = (LinearLayout) findViewById(R.id.distributionLayout);
                // bar chart app distribution
                final List<DayRecord> usageRecords = AppTrafficFragment.buildDayList(context);
                final BarChart barchart = (BarChart) findViewById(R.id.barchart);

                barchart.setTouchEnabled(false);

                AppTrafficFragment.setupChart(context, usageRecords, AppTrafficFragment.legendColors,
                        AppTrafficFragment.chartLabelSize, AppTrafficFragment.chartLegendSize,
                        barchart, targetUid);

                tvChartDistributionTitle.setText(context.getString(R.string.recent_traffic));

                barchart.getXAxis().setGridColor(Color.WHITE);

                int picScreenWidthDp = context.getResources().getInteger(R.integer.screen_width_dp);

                // get screen width pixel
                float screenWidthDp = (float) picScreenWidthDp;
                float currentViewWidth = AppUtils.dpToPxFloat(context, screenWidthDp) * 0.80f;

                if (currentViewWidth > 512) {
                    // large screen
                } else if (currentViewWidth == 512) {
                    // same screen
                } else {
                    // smaller screen
                }

                // sum up the traffic buckets belonging to this app's uid
                if (retWifi != null) {
                    NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                    // getNextBucket refills the same Bucket object each time, and buckets for
                    // other uids are skipped; rx bytes become the "D" figure and tx bytes the "U"
                    // figure. Each NetworkStats is closed once fully read.
                    while (retWifi.getNextBucket(bucket)) {
                        if (bucket.getUid() == uid) {
                            receiveBytesWifi += bucket.getRxBytes();
                            transmitBytesWifi += bucket.getTxBytes();
                        }
                    }
                    retWifi.close();
                }

                if (retMobile != null) {
                    NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                    while (retMobile.getNextBucket(bucket)) {
                        if (bucket.getUid() == uid) {
                            receiveBytesMobile += bucket.getRxBytes();
                            transmitBytesMobile += bucket.getTxBytes();
                        }
                    }
                    retMobile.close();
                }
            }

            TextView tvTrafficWifi = (TextView) findViewById(R.id.tvTrafficWifi);
            TextView tvTrafficMobile = (TextView) findViewById(R.id.tvTrafficMobile);

            TableRow trTrafficWifi = (TableRow) findViewById(R.id.tablerowTrafficWifi);
            TableRow trTrafficMobile = (TableRow) findViewById(R.id.tablerowTrafficMobile);


            // Each row shows two lines, download then upload, formatted by AppUtils.formatBytes
            // with precision argument 2.
            tvTrafficWifi.setText(
                    "D: " + AppUtils.formatBytes(receiveBytesWifi, 2)
                            + "\nU: " + AppUtils.formatBytes(transmitBytesWifi, 2)
            );

            tvTrafficMobile.setText(
                    "D: " + AppUtils.formatBytes(receiveBytesMobile, 2)
                            + "\nU: " + AppUtils.formatBytes(transmitBytesMobile, 2)
            );

            // Both rows are made visible first, so the permission check below can only hide the
            // mobile row, never show it again.
            trTrafficWifi.setVisibility(View.VISIBLE);
            trTrafficMobile.setVisibility(View.VISIBLE);

            // hide the mobile row when the read phone state permission is missing
            String[] permissions = new String[]{
                    Manifest.permission.READ_PHONE_STATE};
            boolean bPermissionGranted = PermissionUtil.hasPermissions(context, permissions);
            // The mobile row is hidden only when READ_PHONE_STATE is not granted and
            // isLollipopMr1OrLater returns true; its totals were still computed.
            if(!bPermissionGranted && AppUtils.isLollipopMr1OrLater()) {
                trTrafficMobile.setVisibility(View.GONE);
            }

        }

    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            setTitle(getString(R.string.app_name));
        }

    }

    private void loadAdIfAllowed() {
    }

    /**
     * Returns false after calling finish() when nothing was selected, so onCreate skips the action
     * bar, layout and ads.
     */
    private boolean takeSelectedAppOrFinish() {

        if(Appi.selectedApp != null) {
            target = Appi.selectedApp;
        } else {
            finish();
            return false;
        }

        return true;
    }

    /**
     * Clearing the shared selection here covers every exit that goes through finish(), including
     * Up and the no-selection case; it does not run when the activity is closed without finish().
     */
    @Override
    public void finish(){
        super.finish();

        Appi.selectedApp = null;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Unlike the storage screen, the Up click finishes and then still goes on to
            // super.onOptionsItemSelected instead of returning true.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
