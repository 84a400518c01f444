/*
 * Shows a bar chart of how a week of app usage time falls across the hours of the day or the days
 * of the week, with a per-app breakdown for a tapped bar. loadDataAsync runs loadRecords and
 * aggregateByBucket in the background, filling the shared fields records and totalsByBucket, then
 * draws the chart on the main thread with setupChart. The field mode (hour or weekday) is read
 * from AppPreferences when the view is created and changed from the toolbar menu; each change
 * stores it and reloads. Tapping a bar calls showDetailPopup, which sums durations per package for
 * that bucket from records and lists them in a dialog through UsageAdapter.
 */
package info.selmevia.usageanalyzer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.chaoji.useing.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

public class DistributionChartFragment extends Fragment {
    /**
     * Icon and title resources for this page, kept static so they can be read without an instance.
     */
    public static int iconRes = R.drawable.ic_chart_tab;
    public static int titleRes = R.string.distribution;

    private View rootView;
    private SwipeRefreshLayout refreshLayout;
    private BarChart chart;
    private TextView emptyView;
    public int mode = 0; // 0: hour, 1: weekday

    private Toolbar toolbar;
    private MenuItem hourMenuItem;
    private MenuItem weekdayMenuItem;
    private ImageView widgetIcon;

    private Context context;

    private List<EventState> records = new ArrayList<>();
    // bucket key: for hours, hour of day (0-23); for weekday, weekday int (1..7)
    private Hashtable<Integer, Long> totalsByBucket = new Hashtable<>();
    /**
     * Holds the last value passed to setMenuVisibility, so onResume loads data only for the page
     * that is currently visible.
     */
    private boolean isMenuVisible = false;
    /**
     * The last dialog shown by showDetailPopup; it is dismissed before a new one is built.
     */
    private AlertDialog popupDialog;
    /**
     * Set to true while a detail popup is being prepared and checked at the start of
     * showDetailPopup, so a second tap during that time is ignored.
     */
    private boolean popupShowing = false;

    /**
     * Creates the fragment with an empty arguments bundle; the page needs no arguments.
     */
    public static DistributionChartFragment newInstance() {
        DistributionChartFragment fragment = new DistributionChartFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
    }

    private void initData() {
    }

    /**
     * Reads the stored chart mode; any value other than 0 or 1 is replaced by 1 (weekday), and
     * that value is saved back to the preferences.
     */
    private void loadChartMode() {
        mode = AppPreferences.distributionChartIndex;
        if (mode != 1 && mode != 0) {
            mode = 1;
            AppPreferences.getInstance(context).setDistributionChartIndex(1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The context must be set before loadChartMode, which passes it to
        // AppPreferences.getInstance when it corrects an invalid mode.
        context = getActivity();
        loadChartMode();

        rootView = inflater.inflate(R.layout.fragment_historychart, container, false);
        initViews();
        return rootView;
    }

    private void initViews() {
        chart = (BarChart) rootView.findViewById(R.id.barchart);
        emptyView = (TextView) rootView.findViewById(R.id.emptyView);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadDataAsync();
            }
        });

        // Tapping the empty-state text opens the usage access settings, but only while
        // BGService.mainShown is false and the activity is not finishing.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (BGService.mainShown == false) {
                    MainActivity mainActivity = (MainActivity) DistributionChartFragment.this.getActivity();
                    if (mainActivity != null && mainActivity.isFinishing() == false) {
                        mainActivity.openUsageAccessSettings();
                    }
                }
            }
        });

        initWidgetIcon();
        initToolbar();
        // A page shown again gets a new view: records loaded before are loaded and drawn again.
        if (records.size() > 0) {
            loadDataAsync();
        }
    }

    // Initialize the widget icon
    private void initWidgetIcon() {
        widgetIcon = (ImageView) rootView.findViewById(R.id.btnWidgetAvailable);
        // The widget icon is visible only when a connection is available and the full app has not
        // been bought; in every other case it is hidden.
        if (AppUtils.isConnectedOrConnecting(context)) {
            if (AppPreferences.buyFullApp) {
                widgetIcon.setVisibility(View.GONE);
            } else {
                widgetIcon.setVisibility(View.VISIBLE);
            }
        } else {
            widgetIcon.setVisibility(View.GONE);
        }

        widgetIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppPreferences.buyFullApp) {
                    AppUtils.showWidgetPromoDialog(getActivity());
                }
            }
        });
    }

    public void initToolbar() {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        // The menu is cleared before inflating so that calling initToolbar again does not add a
        // second copy of the items.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.history_chart_menu);
        Menu menu = toolbar.getMenu();
        hourMenuItem = menu.findItem(R.id.action_distribution_hour);
        weekdayMenuItem = menu.findItem(R.id.action_distribution_weekday);

        updateTitleAndMenu();
        // Each mode item saves the new index to the preferences first, because updateTitleAndMenu
        // reads the checked state from AppPreferences.distributionChartIndex and not from mode.
        hourMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                AppPreferences.getInstance(context).setDistributionChartIndex(0);
                mode = 0;
                loadDataAsync();
                updateTitleAndMenu();
                // Returning false leaves the click unconsumed, so the toolbar can also pass it on
                // to its own menu handling.
                return false;
            }
        });

        weekdayMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                AppPreferences.getInstance(context).setDistributionChartIndex(1);
                mode = 1;
                loadDataAsync();
                updateTitleAndMenu();
                return false;
            }
        });
    }

    private void updateTitleAndMenu()
    {
        // The plain title is set first and stays in place if mode is neither 0 nor 1; otherwise it
        // is replaced by the title with the mode name added.
        toolbar.setTitle(R.string.distribution);
        if (mode == 1) {
            toolbar.setTitle(context.getString(R.string.distribution) + " - " + context.getString(R.string.weekday));
        } else if (mode == 0) {
            toolbar.setTitle(context.getString(R.string.distribution) + " - " + context.getString(R.string.hour));
        }

        // Update menu item checked states
        if (AppPreferences.distributionChartIndex == 1) {
            if (weekdayMenuItem != null) {
                weekdayMenuItem.setChecked(true);
            }
        } else if (AppPreferences.distributionChartIndex == 0) {
            if (hourMenuItem != null) {
                hourMenuItem.setChecked(true);
            }
        }
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        isMenuVisible = visible;
        if (isMenuVisible) {
            refreshIfEmpty();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isMenuVisible) {
            refreshIfEmpty();
        }
    }

    private void loadRecords() {
        // Events for the past week are fetched only while BGService.mainShown is true; otherwise
        // the list is emptied, so the chart and the empty view show no data.
        if (BGService.mainShown) {
            records = UsageStatsHelper.getAppEventsForWeek(context, "", false, AppPreferences.includeUninstalledApps, AppPreferences.includeSystemApps);
        } else {
            records = new ArrayList<>();
        }
        removeLauncherRecords();
    }

    /**
     * When launcher apps are excluded, this keeps only records whose className is not null and
     * differs from the home launcher package. Any exception is printed and leaves records as they
     * were.
     */
    private void removeLauncherRecords() {
        try {
            if (!AppPreferences.includeLauncherApps) {
                List<EventState> recordsTemp = new ArrayList<>();
                String homePackage = AppUtils.getHomeLauncherPackage(context);
                for (int i = 0; i != records.size(); i++) {
                    if (records.get(i).className != null) {
                        if (records.get(i).className.equals(homePackage) == false) {
                            recordsTemp.add(records.get(i));
                        }
                    }
                }
                records = recordsTemp;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Aggregate records by bucket (hour or weekday)
    private void aggregateByBucket() {
        // Clears old totals first, so that after a mode switch keys from the previous mode (hours
        // or weekdays) do not stay mixed in.
        totalsByBucket.clear();
        for (int i = 0; i != records.size(); i++) {
            EventState r = records.get(i);
            long ts = r.event.getTimeStamp();
            Calendar c = Calendar.getInstance();
            // Each event time is read in the device's default time zone. For example, an event at
            // 14:30 with a duration of 600000 adds 600000 to key 14 in hour mode; if that day is a
            // Tuesday, it adds to key 3 (Calendar.TUESDAY) in weekday mode.
            c.setTimeInMillis(ts);
            if (mode == 0) {
                int hour = c.get(Calendar.HOUR_OF_DAY);
                if (!totalsByBucket.containsKey(hour)) {
                    totalsByBucket.put(hour, r.duration);
                } else {
                    long t = totalsByBucket.get(hour);
                    totalsByBucket.put(hour, t + r.duration);
                }
            } else if (mode == 1) {
                int wd = c.get(Calendar.DAY_OF_WEEK);
                if (!totalsByBucket.containsKey(wd)) {
                    totalsByBucket.put(wd, r.duration);
                } else {
                    long t = totalsByBucket.get(wd);
                    totalsByBucket.put(wd, t + r.duration);
                }
            }
        }
    }

    // Create chart data for BarChart
    private com.github.mikephil.charting.data.BarDataSet createChartData(int color, int fontSize) {
        ArrayList<BarEntry> entries = new ArrayList<BarEntry>();

        // Build entries based on mode
        int startIndex = 0;
        int endIndex = 24;
        if (mode == 0) {
            // In hour mode the day starts at 5:00: hours 5..23 take x positions 0..18 and hours
            // 0..4 take 19..23, giving 24 bars in all.
            startIndex = 5;
        } else if (mode == 1) {
            startIndex = 1;
            endIndex = 8; // 7 days (1..7)
        }

        // Ensure all buckets exist (fill zeros)
        if (mode == 0) {

            // fill 5-23
            int idx = 0;
            for (int i = startIndex; i != endIndex; i++) {
                if (totalsByBucket.containsKey(i)) {
                    long v = totalsByBucket.get(i);
                    entries.add(new BarEntry(idx, v, i + ":00"));
                } else {
                    entries.add(new BarEntry(idx, 0, i + ":00"));
                }
                idx++;
            }

            // fill 0-4
            for (int i = 0; i != startIndex; i++) {
                if (totalsByBucket.containsKey(i)) {
                    long v = totalsByBucket.get(i);
                    entries.add(new BarEntry(idx, v, i + ":00"));
                } else {
                    entries.add(new BarEntry(idx, 0, i + ":00"));
                }
                idx++;
            }

        } else if (mode == 1) {
            int idx = 0;
            // Weekday bars use keys 1..7, which are Calendar.SUNDAY through Calendar.SATURDAY, so
            // x 0 is Sunday and x 6 is Saturday.
            for (int i = 0; i != 7; i++) {
                if (totalsByBucket.containsKey(i + 1)) {
                    long v = totalsByBucket.get(i + 1);
                    entries.add(new BarEntry(idx, v, getDayName(getActivity(), i + 1)));
                } else {
                    entries.add(new BarEntry(idx, 0, getDayName(getActivity(), i + 1)));
                }
                idx++;
            }
        }

        // Create dataset
        com.github.mikephil.charting.data.BarDataSet set = new com.github.mikephil.charting.data.BarDataSet(entries, "");
        set.setColor(color);
        set.setValueTextSize((float) fontSize);
        // Values are not drawn on the bars; the right axis labels give the scale instead.
        set.setDrawValues(false);
        return set;
    }

    /**
     * Does the same job as createChartData, but mode and totals are passed in and it is static, so
     * it can be called without a fragment instance. Any other mode value gives an empty data set.
     */
    public static com.github.mikephil.charting.data.BarDataSet buildChartData(Context context, int color, int fontSize, int mode, Hashtable<Integer, Long> totalsByBucket) {
        ArrayList<BarEntry> entries = new ArrayList<BarEntry>();

        int startIndex = 0;
        int endIndex = 24;
        if (mode == 0) {
            startIndex = 5;
        } else if (mode == 1) {
            startIndex = 1;
            endIndex = 8;
        }

        if (mode == 0) {
            int idx = 0;
            for (int i = startIndex; i != endIndex; i++) {
                if (totalsByBucket.containsKey(i)) {
                    long v = totalsByBucket.get(i);
                    entries.add(new BarEntry(idx, v, i + ":00"));
                } else {
                    entries.add(new BarEntry(idx, 0, i + ":00"));
                }
                idx++;
            }
            for (int i = 0; i != startIndex; i++) {
                if (totalsByBucket.containsKey(i)) {
                    long v = totalsByBucket.get(i);
                    entries.add(new BarEntry(idx, v, i + ":00"));
                } else {
                    entries.add(new BarEntry(idx, 0, i + ":00"));
                }
                idx++;
            }
        } else if (mode == 1) {
            int idx = 0;
            for (int i = 0; i != 7; i++) {
                if (totalsByBucket.containsKey(i + 1)) {
                    long v = totalsByBucket.get(i + 1);
                    entries.add(new BarEntry(idx, v, getDayName(context, i + 1)));
                } else {
                    entries.add(new BarEntry(idx, 0, getDayName(context, i + 1)));
                }
                idx++;
            }
        }

        com.github.mikephil.charting.data.BarDataSet set = new com.github.mikephil.charting.data.BarDataSet(entries, "");
        set.setColor(color);
        set.setValueTextSize((float) fontSize);
        set.setDrawValues(false);
        return set;
    }

    /**
     * Maps a Calendar day constant to its short day name; for values outside SUNDAY..SATURDAY, or
     * if reading the string throws, it returns an empty string.
     */
    private static String getDayName(Context context, int c) {
        try {
            switch (c) {
                case Calendar.SUNDAY: return context.getString(R.string.sun);
                case Calendar.MONDAY: return context.getString(R.string.mon);
                case Calendar.TUESDAY: return context.getString(R.string.tue);
                case Calendar.WEDNESDAY: return context.getString(R.string.wed);
                case Calendar.THURSDAY: return context.getString(R.string.thu);
                case Calendar.FRIDAY: return context.getString(R.string.fri);
                case Calendar.SATURDAY: return context.getString(R.string.sat);
            }
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Builds the chart data from totalsByBucket and styles the chart. It must run after
     * aggregateByBucket, because it reads the totals for the current mode.
     */
    private void setupChart(final BarChart chart, int color) {
        if (chart == null) return;

        int fontSizeSp = 12;
        if (context != null) {
            // The font size falls back to 12 when there is no context; otherwise it comes from the
            // pie chart font dimension, converted with AppUtils.pxToDp.
            fontSizeSp = AppUtils.pxToDp(context, context.getResources().getDimension(R.dimen.pie_chart_font_size_dp));
            AppUtils.pxToDp(context, context.getResources().getDimension(R.dimen.pie_chart_percent_font_size_dp));
        }

        com.github.mikephil.charting.data.BarDataSet set = createChartData(color, fontSizeSp);
        com.github.mikephil.charting.data.BarData data = new com.github.mikephil.charting.data.BarData(set);
        chart.setData(data);

        com.github.mikephil.charting.components.Description d = new com.github.mikephil.charting.components.Description();
        d.setText("");
        chart.setDescription(d);
        chart.getLegend().setEnabled(false);
        chart.setDrawValueAboveBar(false);
        chart.setScaleEnabled(false);
        chart.setDrawGridBackground(false);

        com.github.mikephil.charting.components.XAxis xAxis = chart.getXAxis();

        xAxis.setPosition(com.github.mikephil.charting.components.XAxis.XAxisPosition.BOTTOM);
        xAxis.setEnabled(true);
        xAxis.setTextSize((float) fontSizeSp);
        if (mode == 0) {
            xAxis.setLabelRotationAngle(45.0f);
        } else {
            xAxis.setLabelRotationAngle(0.0f);
        }
        xAxis.setTextSize((float) fontSizeSp);
        xAxis.setGridColor(Color.WHITE);

        com.github.mikephil.charting.components.YAxis yLeft = chart.getAxisLeft();
        yLeft.setDrawAxisLine(true);
        yLeft.setDrawGridLines(false);
        yLeft.setAxisMinimum(0f);
        // The left axis is turned off, so the right axis, which also starts at 0 and has about 3
        // labels, is the only value scale.
        yLeft.setEnabled(false);

        com.github.mikephil.charting.components.YAxis axisR = chart.getAxisRight();
        axisR.setDrawAxisLine(false);
        axisR.setDrawGridLines(false);
        axisR.setAxisMinimum(0f);
        axisR.setEnabled(true);
        axisR.setLabelCount(3);
        axisR.setTextSize((float) fontSizeSp);
        axisR.setTextSize((float) fontSizeSp);

        axisR.setValueFormatter(new com.github.mikephil.charting.formatter.IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, com.github.mikephil.charting.components.AxisBase axis) {
                // return usage time
                if (value == 0) return "";
                return AppUtils.formatShortDurationDecimal(context, (long) value);
            }
        });

        xAxis.setValueFormatter(new com.github.mikephil.charting.formatter.IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, com.github.mikephil.charting.components.AxisBase axis) {
                // Try to map x index to label. Our data entries X values were set as index (0..) and label stored.
                for (int i = 0; i != set.getEntryCount(); i++) {
                    BarEntry e = set.getEntryForIndex(i);
                    if (mode == 0) {
                        if (value == e.getX()) {
                            if (e.getData() != null) {
                                String label = e.getData().toString();
                                if (!label.equals("5:00")) {
                                    return label;
                                }
                            }
                        }
                    } else {
                        if (value == e.getX()) {
                            if (e.getData() != null) {
                                return e.getData().toString();
                            }
                        }
                    }
                }
                return "";
            }
        });

        chart.setExtraBottomOffset(15.0f);
        chart.setScaleEnabled(false);

        chart.setOnChartValueSelectedListener(new com.github.mikephil.charting.listener.OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, com.github.mikephil.charting.highlight.Highlight h) {
                try {
                    // map chart index back to bucket key
                    if (mode == 1) {
                        // The bar's x position is passed as the bucket index and its y value is
                        // cut to an int; a y below 1 becomes 0, and showDetailPopup then returns
                        // without showing anything.
                        showDetailPopup(context, (int) e.getX(), (int) e.getY(), true);
                    } else if (mode == 0) {
                        showDetailPopup(context, (int) e.getX(), (int) e.getY(), false);
                    }
                    if (chart != null) {
                        // The highlight is cleared right away, so the tapped bar does not stay
                        // marked after the popup opens.
                        chart.highlightValues((com.github.mikephil.charting.highlight.Highlight[]) null);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // If building the popup throws, the flag is reset here so later taps are not
                    // blocked.
                    popupShowing = false;
                }
            }

            @Override
            public void onNothingSelected() {
            }
        });

        chart.invalidate();
    }

    /**
     * Shows, for one chart bar, the per-package usage within that hour or weekday. The index i is
     * the bar's x position, and value is its truncated height; a zero value shows nothing.
     */
    private void showDetailPopup(Context context, int i, int value, boolean byWeekday) {
        if (context == null) return;
        // No popup is opened while another is being prepared, while a refresh is running, or while
        // MainActivity.popupBlockState is not 0.
        if (popupShowing) return;
        if (refreshLayout.isRefreshing()) return;
        if (MainActivity.popupBlockState != 0) return;
        if (value == 0) return;

        if (popupDialog != null) {
            popupDialog.dismiss();
        }
        popupShowing = true;

        // determine the bucket label
        String bucketLabel = "";
        int weekday = Calendar.SUNDAY;
        int hour = 0;
        if (byWeekday) {
            // Bar index maps to weekday the same way as in createChartData: 0 is Sunday through 6
            // is Saturday.
            switch (i) {
                case 0: weekday = Calendar.SUNDAY; bucketLabel = context.getString(R.string.sun); break;
                case 1: weekday = Calendar.MONDAY; bucketLabel = context.getString(R.string.mon); break;
                case 2: weekday = Calendar.TUESDAY; bucketLabel = context.getString(R.string.tue); break;
                case 3: weekday = Calendar.WEDNESDAY; bucketLabel = context.getString(R.string.wed); break;
                case 4: weekday = Calendar.THURSDAY; bucketLabel = context.getString(R.string.thu); break;
                case 5: weekday = Calendar.FRIDAY; bucketLabel = context.getString(R.string.fri); break;
                case 6: weekday = Calendar.SATURDAY; bucketLabel = context.getString(R.string.sat); break;
            }
        } else {
            // Undoes the hour-mode shift in createChartData: index 0 is 5:00, index 18 is 23:00,
            // and index 19 gives 24, which becomes 0:00; index 23 gives 28, which becomes 4:00.
            hour = i + 5;
            bucketLabel = "" + hour + ":00";
            if (hour >= 24) {
                hour = hour - 24;
                bucketLabel = "" + hour + ":00";
            }
        }

        // prepare dialog
        String okStr = context.getString(R.string.ok);
        String upgradeStr = context.getString(R.string.upgrade);
        context.getString(R.string.cancel);

        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        final View popupView = layoutInflater.inflate(R.layout.history_chart_popup_list, null);
        GridView gvDetail = (GridView) popupView.findViewById(R.id.lvDetail);
        View emptyView = popupView.findViewById(R.id.emptyView);
        Toolbar toolbar = (Toolbar)popupView.findViewById(R.id.toolbar);

        if (mode == 1) {
            toolbar.setTitle(context.getString(R.string.weekday) + " - " + bucketLabel);
        } else if(mode == 0) {
            toolbar.setTitle(context.getString(R.string.hour) + " - " + bucketLabel);
        }

        if (!AppPreferences.buyFullApp)
        {
            toolbar.setSubtitle(context.getString(R.string.upgrade_to_view_all));
        }

        gvDetail.setEmptyView(emptyView);

        // aggregate detail for this bucket
        long totalInBucket = 0;
        String packageName;
        Hashtable<String, Long> packageTotals = new Hashtable<String, Long>();

        // The bucket test matches the one in aggregateByBucket (hour of day or day of week in the
        // default time zone), so the dialog totals add up to the bar's value.
        if (records != null) {
            for (int idx = 0; idx != records.size(); idx++) {
                EventState r = records.get(idx);
                long ts = r.event.getTimeStamp();
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(ts);
                if (mode == 1) {
                    if (c.get(Calendar.DAY_OF_WEEK) == weekday) {
                        packageName = r.className;
                        if (packageTotals.containsKey(packageName)) {
                            Long t1 = packageTotals.get(packageName);
                            if (t1 != null) {
                                packageTotals.put(packageName, t1 + r.duration);
                                totalInBucket += r.duration;
                            }
                        } else {
                            packageTotals.put(packageName, r.duration);
                            totalInBucket += r.duration;
                        }
                    }
                } else {
                    if (c.get(Calendar.HOUR_OF_DAY) == hour) {
                        packageName = r.className;
                        if (packageTotals.containsKey(packageName)) {
                            Long t1 = packageTotals.get(packageName);
                            if (t1 != null) {
                                packageTotals.put(packageName, t1 + r.duration);
                                totalInBucket += r.duration;
                            }
                        } else {
                            packageTotals.put(packageName, r.duration);
                            totalInBucket += r.duration;
                        }
                    }
                }
            }

            ArrayList<PackageUsage> items = new ArrayList<PackageUsage>();
            for (String key : packageTotals.keySet()) {
                PackageUsage item = new PackageUsage();
                item.packageName = key;
                item.time = packageTotals.get(key);
                items.add(item);
            }

            try {
                // Sorts by time from highest to lowest; equal times are ordered by package name,
                // so the order is stable from one opening to the next.
                Collections.sort(items, new Comparator<PackageUsage>() {
                    @Override
                    public int compare(PackageUsage o1, PackageUsage o2) {
                        if (o1.time == o2.time) {
                            return o1.packageName.compareTo(o2.packageName);
                        } else if (o1.time > o2.time) {
                            return -1;
                        } else if (o1.time < o2.time) {
                            return 1;
                        }
                        return 0;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            final ArrayList<PackageUsage> itemsShow;

            // Without the full app, only the three largest packages are listed; the toolbar
            // subtitle set above asks the user to upgrade.
            if (!AppPreferences.buyFullApp) {
                itemsShow = new ArrayList<PackageUsage>();
                for (int idx = 0; idx != items.size(); idx++) {
                    if (idx < 3) {
                        itemsShow.add(items.get(idx));
                    }
                }
            } else {
                itemsShow = items;
            }
            gvDetail.setAdapter(new UsageAdapter(context, R.layout.history_chart_popup_detail_grid_row, itemsShow, totalInBucket));

            DialogInterface.OnClickListener clickNone = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            };

            DialogInterface.OnClickListener clickUpgrade = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intentAlert = new Intent(getActivity(), UpgradeActivity.class);
                    startActivity(intentAlert);
                }
            };

            // The dialog is shown after 100 ms on the main thread, and popupBlockState is checked
            // again at that point; if it is no longer 0, nothing is shown.
            final android.os.Handler handler = new android.os.Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (MainActivity.popupBlockState == 0) {
                            if (AppPreferences.buyFullApp) {
                                popupDialog = AppUtils.showCustomDialogPositive(context, okStr, clickNone, 12, popupView);
                            } else {
                                popupDialog = AppUtils.showCustomDialogNeutral(context, okStr, upgradeStr, clickNone, clickUpgrade, 12, popupView);
                            }
                            popupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    popupShowing = false;
                                }
                            });
                            // The flag is cleared here and again on dismiss, so a new tap can open
                            // a popup even while this dialog is still open; the previous dialog is
                            // then dismissed at the start of showDetailPopup.
                            popupShowing = false;
                        } else {
                            popupShowing = false;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        popupShowing = false;
                    }
                }
            }, 100);
        }
    }

    /**
     * Fills the popup grid with one row per package: its label, its duration, its share of the
     * bucket total as a progress bar, and an icon loaded in the background.
     */
    class UsageAdapter extends ArrayAdapter<PackageUsage>  {
        ArrayList<PackageUsage> items;
        Context context = null;
        int rowLayout;
        /**
         * The bucket total passed in by showDetailPopup; a value of 0 leaves every progress bar
         * empty.
         */
        long totalDuration = 0;

        public UsageAdapter(Context ctx, int rowLayoutId, ArrayList<PackageUsage> data, long tDuration) {
            super(ctx, rowLayoutId, data);
            context = ctx;
            rowLayout = rowLayoutId;
            items = data;
            totalDuration = tDuration;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused through the view holder stored in the view tag; holder.packageName
            // is overwritten for each row shown.
            View v = convertView;
            ViewHolder holder = null;

            if (v == null) {
                v = View.inflate(getContext(), rowLayout, null);
                holder = new ViewHolder(v);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            final PackageUsage item = items.get(position);
            holder.packageName = item.packageName;
            holder.nameView.setText(AppUtils.getAppLabel(context, item.packageName));

            String time = AppUtils.formatDuration(item.time);
            // A leading "00:" is cut off (three characters) to shorten the displayed duration.
            if (time.startsWith("00:")) {
                time = time.substring(3);
            }
            holder.durationView.setText(time);
            if (totalDuration == 0) {
                holder.progressBar.setProgress(0);
                holder.progressBar.setMax(100);
            } else {
                // The row's share of the bucket as a whole percent, rounded down; for example, 30
                // minutes out of 120 gives 25.
                int percent = (int) (((float)item.time / (float)totalDuration) * 100);
                holder.progressBar.setMax(100);
                holder.progressBar.setProgress(percent);
            }

            try {
                // Each row starts its own task that loads the app icon, checking
                // MainActivity.iconCache first and adding newly loaded icons to it.
                AsyncTask<ViewHolder, Void, Void> task = new AsyncTask<ViewHolder, Void, Void>() {
                    Drawable icon = null;
                    String packageName = "";
                    String lastPackage = "";
                    ViewHolder holder = null;

                    protected Void loadIcon(ViewHolder... holder) {
                        try {
                            // Loading stops early if the activity is gone or finishing; the icon
                            // then stays null and the row's icon view is hidden.
                            if (getActivity() == null || getActivity().isFinishing()) return null;
                            this.holder = holder[0];
                            packageName = this.holder.packageName;
                            lastPackage = packageName;

                            if (MainActivity.iconCache.get(packageName) != null) {
                                icon = MainActivity.iconCache.get(packageName);
                            } else {
                                icon = AppUtils.getAppIcon(context, packageName);
                                if (icon != null) {
                                    MainActivity.iconCache.put(packageName, icon);
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }

                    protected void showResult(Void result) {
                        super.onPostExecute(result);
                        // A reused row may show a different package by the time the icon is ready,
                        // so the icon is set only if the holder still shows the package it was
                        // loaded for.
                        if (holder != null && holder.packageName.equals(packageName)) {
                            if (icon != null) {
                                holder.iconView.setImageDrawable(icon);
                                holder.iconView.setVisibility(View.VISIBLE);
                            } else {
                                holder.iconView.setVisibility(View.INVISIBLE);
                            }
                        }
                    }

                    @Override
                    protected Void doInBackground(ViewHolder... params) {
                        return loadIcon(params);
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        showResult(result);
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                    }
                };

                task.execute(holder);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return v;
        }

        @Override
        public int getCount() {
            // A null list is treated as empty.
            if (items == null) {
                return 0;
            }
            return items.size();
        }
    }

    /**
     * Caches a row's views; packageName records which package the row currently shows, for the
     * icon check in UsageAdapter.
     */
    static class ViewHolder {
        public String packageName = "";
        public TextView nameView;
        public TextView durationView;
        public ImageView iconView;
        public ProgressBar progressBar;

        public ViewHolder(View v) {
            this.nameView = (TextView) v.findViewById(R.id.tvName);
            this.durationView = (TextView) v.findViewById(R.id.tvDuration);
            this.iconView = (ImageView) v.findViewById(R.id.image);
            this.progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        }
    }

    // Load data if nothing has been loaded yet
    public void refreshIfEmpty()
    {
        // Loads only when no records have been loaded yet; an empty result from an earlier load
        // also counts as not loaded, so it is tried again.
        try {
            if (records != null) {
                if (records.size() == 0) {
                    loadDataAsync();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadDataAsync() {
        try {
            // The background step fills records and totalsByBucket; the post-execute step runs on
            // the main thread and redraws the chart from them, so aggregation always happens
            // before setupChart.
            AsyncTask<Integer, Void, Void> task = new AsyncTask<Integer, Void, Void>() {
                protected Void loadInBackground(Integer... ids) {
                    loadRecords();
                    aggregateByBucket();
                    return null;
                }

                @Override
                protected Void doInBackground(Integer... ids) {
                    return loadInBackground(ids);
                }

                protected void showResult(Void result) {
                    // The chart is drawn in a fixed blue each time the load finishes.
                    setupChart(chart, Color.parseColor("#42A5F5"));
                    if (emptyView != null) {
                        // The empty text is shown only when no records remain after filtering; its
                        // text is reset to no_info in both cases, replacing the loading text set
                        // in onPreExecute.
                        if (records.size() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                            emptyView.setText(context.getString(R.string.no_info));
                        } else {
                            emptyView.setVisibility(View.GONE);
                            emptyView.setText(context.getString(R.string.no_info));
                        }
                    }
                    // Stops the refresh spinner; this also lets showDetailPopup open popups again,
                    // since it returns while a refresh is running.
                    refreshLayout.setRefreshing(false);
                }

                @Override
                protected void onPostExecute(Void result) {
                    showResult(result);
                    super.onPostExecute(result);
                };

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // The refresh spinner is turned on before loading; showDetailPopup checks it
                    // and opens no popup until the load finishes.
                    refreshLayout.setRefreshing(true);
                    if (emptyView != null) {
                        emptyView.setVisibility(View.VISIBLE);
                        emptyView.setText(context.getString(R.string.loading));
                    }
                }
            };

            task.execute(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onTabShown() {
    }

    public void onTabHidden() {
    }
}
