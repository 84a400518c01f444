/*
 * Lists per-app network traffic for a chosen network type (Wi-Fi or mobile), time range and sort
 * order, read from NetworkStatsManager detail buckets and summed per UID. Toolbar menu items write
 * those choices to AppPreferences and start a reload; loadDataAsync runs loadData on a worker
 * thread, which builds a new sorted row list in loadedRows, and onPostExecute copies it into
 * trafficRows, the only list the grid adapter and click handler read. UIDs are turned into labels
 * through a per-fragment cache, icons are fetched lazily into an LRU cache, and each row's bar
 * shows its share of the total. Static subscriber ids, filled from TelephonyManager, choose which
 * mobile network the queries cover, and a SIM picker can change the preferred id and then end the
 * process. Public static helpers build a stacked seven-day Wi-Fi/mobile bar chart for one UID from
 * per-day queries.
 */
package info.selmevia.usageanalyzer;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chaoji.useing.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import in.srain.cube.views.GridViewWithHeaderAndFooter;
import info.selmevia.usageanalyzer.AppViewHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Uses NetworkStatsManager, which needs API 23. The query helpers also return empty results below
 * that level instead of calling it.
 */
@TargetApi(Build.VERSION_CODES.M)
public class AppTrafficFragment extends Fragment{
    public static int tabIconRes = R.drawable.ic_app_traffic_tab;
    public static int titleRes = R.string.data;
    /**
     * Default label size in sp. loadResources replaces it with a dimension divided by display
     * density; for example, 24 px at density 2.0 gives 12.
     */
    public static int chartLabelSize = 12;
    /**
     * Default legend size in sp, replaced in loadResources in the same way as chartLabelSize.
     */
    public static int chartLegendSize = 14;


    private static int lastRangeIndex;

    private View rootView;

    private GridViewWithHeaderAndFooter gridView;
    private TextView emptyView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private AppTrafficAdapter appAdapter;
    /**
     * Running Wi-Fi byte total. loadData resets it to zero and adds each STATE_ALL bucket's
     * received plus sent bytes.
     */
    private float totalWifiBytes;
    /**
     * Running mobile byte total. loadData resets it to zero and adds each STATE_ALL bucket's
     * received plus sent bytes.
     */
    private long totalMobileBytes;
    /**
     * Maps a UID to its resolved label and package. getAppInfo only ever adds entries, so each UID
     * is looked up in PackageManager at most once per fragment instance, fallback labels included.
     */
    private Hashtable<Integer, SelectionItem> uidLabelCache = new Hashtable<Integer, SelectionItem>();
    private PackageManager packageManager = null;
    /**
     * The rows the grid shows. The adapter's getCount and getView and the item click handler all
     * index this field, so a reload only has to assign a new list to it and notify the adapter.
     */
    private List<AppTraffic> trafficRows = new ArrayList<AppTraffic>();
    /**
     * Starts out pointing at the same list as trafficRows. loadData assigns each new result here,
     * and the async load's onPostExecute copies it into trafficRows on the main thread.
     */
    private List<AppTraffic> loadedRows = trafficRows;
    private int iconCacheSize = 4194304;
    /**
     * Maps a package name to the AppInfo holding its label and icon. sizeOf is not overridden, so
     * the limit counts entries rather than bytes.
     */
    private android.support.v4.util.LruCache<String,AppInfo> iconCache = new android.support.v4.util.LruCache<String,AppInfo>(iconCacheSize);

    /**
     * Mirrors the last setMenuVisibility call. onResume only starts a load while this is true.
     */
    private boolean menuVisible = false;

    private Context context;
    /**
     * Makes loadDataAsync return at once while a load is in flight.
     */
    private boolean loading = false;
    private Drawable googleIcon;
    private Drawable defaultAppIcon;
    /**
     * Shared by all instances and fetched lazily by queryNetworkBytes and queryStats, whichever
     * runs first.
     */
    private static NetworkStatsManager networkStatsManager;
    private Dialog simDialog;
    private Toolbar toolbar;

    private RelativeLayout permissionLayout;
    private Button permissionButton;

    /**
     * Subscriber id used for mobile queries before Android 10. It is static, so it is shared by
     * every instance and kept until the process ends.
     */
    private static String subscriberId = "";
    /**
     * Used for mobile queries when subscriberId is null or empty.
     */
    private static String fallbackSubscriberId = "";

    /**
     * Static so that the static setupChart can label its legend and tap toasts. The values are
     * filled from resources in loadResources.
     */
    private static String wifiLegend = "";
    private static String mobileLegend = "";

    /**
     * Backs SimSelectAdapter, whose getView and getCount read this field, so showSimDialog can
     * replace the list after the adapter exists.
     */
    private ArrayList<SimCard> simCards = new ArrayList<SimCard>();

    private android.app.AlertDialog alertDialog = null;

    /**
     * Sum over the current rows of the selected type's traffic in KB, each row rounded down first.
     * The adapter divides each row's KB by it to size that row's share bar.
     */
    private long totalTrafficKb = 0;

    /**
     * Creates the fragment with an empty argument bundle.
     */
    public static AppTrafficFragment newInstance() {
        AppTrafficFragment fragment = new AppTrafficFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    private void init(){
    }

    public void onVisible(){
    }

    public void onHidden(){
    }

    /**
     * Needs context, so onCreateView sets context before calling this. It loads icons, SIM ids,
     * chart text sizes, legend colors and legend labels.
     */
    private void loadResources() {
        if (context == null) return;

        googleIcon = context.getResources().getDrawable(R.drawable.google);
        defaultAppIcon = context.getResources().getDrawable(R.drawable.ic_other_apps_large);

        // Refreshes the static subscriber ids on every view creation, so mobile queries pick up a
        // SIM change.
        loadSimInfo();

        chartLabelSize = (int)(context.getResources().getDimension(R.dimen.daily_net_chart_font_size) / context.getResources().getDisplayMetrics().density);
        chartLegendSize = (int)(context.getResources().getDimension(R.dimen.daily_net_chart_legend_font_size) / context.getResources().getDisplayMetrics().density);
        // Same two colors as the static initializer. setupChart uses index 1 for the Wi-Fi legend
        // entry and index 0 for the mobile one.
        legendColors = new int[]{Color.parseColor("#00C853"), Color.parseColor("#616161")};

        wifiLegend = context.getString(R.string.wifi);
        mobileLegend = context.getString(R.string.mobile_legend);
    }

    /**
     * Reads the active subscriber id, records it in the saved id list and reads the first known id
     * as the fallback. Any failure, such as a missing phone-state permission, is logged and leaves
     * the previous values in place.
     */
    private void loadSimInfo() {
        try {
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telManager != null) {
                subscriberId = BGService.getSubscriberId(context, telManager);

                // Runs before the fallback lookup, so the fallback can already see the id stored
                // here.
                saveSubscriber(context, subscriberId);
                fallbackSubscriberId = BGService.getFirstSubscriberId(context);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every helper that checks for a null context depends on this assignment, and it happens
        // again each time the view is recreated.
        context = getActivity();
        loadResources();

        rootView = inflater.inflate(R.layout.fragment_app_traffic, container, false);

        setupViews();

        return rootView;
    }

    /**
     * setupToolbar must run before updateTitle, because updateTitle does nothing until toolbar is
     * set.
     */
    private void setupViews() {
        setupPermissionView();
        setupToolbar();
        initGrid();

        updateTitle();
    }

    /**
     * Wires the permission button and decides whether the panel is shown. It is called again after
     * menu clicks and after a permission result, so the panel follows the current network type.
     */
    private void setupPermissionView() {
        if (rootView != null) {
            permissionLayout = (RelativeLayout) rootView.findViewById(R.id.permissionLayout);
            permissionButton = (Button) rootView.findViewById(R.id.btnPermission);

            permissionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPermission();
                }
            });

            updatePermissionVisibility();
        }
    }

    /**
     * Shows the panel only when the type is mobile (index 1) and READ_PHONE_STATE is missing.
     * Wi-Fi queries pass no subscriber id, so they do not need the permission.
     */
    private void updatePermissionVisibility() {
        if (!hasPermission() && (AppPreferences.trafficTypeIndex == 1)) {
            permissionLayout.setVisibility(View.VISIBLE);

        } else {
            permissionLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 10002: request code used for the phone state permission
        if (requestCode == 10002) {
            if (getActivity() != null) {
                final String message = getString(R.string.phone_traffic_permission_required);

                // Uses the same list that requestPermission asked for, READ_PHONE_STATE.
                final String[] thePermissions = requiredPermissions;

                // Runs once PermissionUtil finds the permission granted. It rebuilds the
                // permission panel so it hides, then reloads so mobile queries can use the
                // subscriber id.
                final Runnable executeAfterPermissionGranted = new Runnable() {
                    @Override
                    public void run() {
                        setupPermissionView();

                        loadDataAsync();
                    }
                };

                PermissionUtil.runWithPermissionsOrSettings(getActivity(), executeAfterPermissionGranted, message, requestCode, thePermissions);
            }
        }
    }

    /**
     * Returns false while context is null, which keeps the permission panel visible in mobile mode
     * until a view has been created.
     */
    private boolean hasPermission() {
        boolean result = false;

        if (context != null) {
            result = PermissionUtil.hasPermissions(context, requiredPermissions);
        }

        return result;
    }

    /**
     * Refreshes the panel first. It then either asks the system for the permission, with the
     * answer arriving in onRequestPermissionsResult, or reloads at once if the permission is
     * already held.
     */
    private void requestPermission() {
        updatePermissionVisibility();

        if (!hasPermission()) {
            ActivityCompat.requestPermissions(getActivity(), requiredPermissions, 10002);

        } else {
            loadDataAsync();
        }
    }

    /**
     * Builds the title from type and range and the subtitle from sort order. For example, type 1
     * with range 2 gives the mobile string, then " - ", then the week string. An index outside the
     * handled values adds nothing for that part.
     */
    private void updateTitle (){
        if (toolbar != null && context != null){
            //Title
            StringBuffer buffer = new StringBuffer();
            if (AppPreferences.trafficTypeIndex== 0){
                buffer.append(context.getString(R.string.wifi));
            }else if (AppPreferences.trafficTypeIndex== 1){
                buffer.append(context.getString(R.string.mobile));
            }

            if (AppPreferences.trafficTimeRangeIndex == 0){
                buffer.append(" - " + context.getString(R.string.range_year_traffic));
            }else if (AppPreferences.trafficTimeRangeIndex== 1){
                buffer.append(" - " + context.getString(R.string.range_month_traffic));
            }else if (AppPreferences.trafficTimeRangeIndex== 2){
                buffer.append(" - " + context.getString(R.string.range_week_traffic));
            }else if (AppPreferences.trafficTimeRangeIndex== 3){
                buffer.append(" - " + context.getString(R.string.range_day_traffic));
            }
            toolbar.setTitle(buffer.toString());

            //Sub Title
            StringBuffer subTitle = new StringBuffer();
            if (AppPreferences.trafficSortIndex == 1){
                subTitle.append(context.getString(R.string.sort_name));
            }else if (AppPreferences.trafficSortIndex == 0){
                subTitle.append(context.getString(R.string.sort_usage));
            }
            toolbar.setSubtitle(subTitle.toString());
        }
    }

    /**
     * Runs a synchronous load on the calling thread the first time the fragment becomes visible
     * with no rows. loadData returns early while context is still null, and updateEmptyView
     * returns early while rootView is null, so a call made before onCreateView has no effect.
     */
    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        menuVisible = visible;
        if (menuVisible) {
            if (trafficRows.size() == 0) {
                loadData();
                updateEmptyView();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the menu so enabled states, checked items and SIM item visibility follow
        // BGService.mainShown and the preferences, which may have changed while the fragment was
        // paused.
        setupToolbar();

        // Reloads only while the fragment is the visible page and has no rows. A non-empty list is
        // kept until the user pulls to refresh or changes a menu setting.
        if (menuVisible) {
            if (trafficRows == null) {
                loadDataAsync();

            } else {
                if (trafficRows.size() == 0) {
                    loadDataAsync();
                }
            }
        }
    }

    /**
     * Looks up the grid's views and attaches a non-selectable footer, the empty view, the adapter
     * and the tap and pull-to-refresh listeners. It must run after rootView is inflated.
     */
    private void initGrid() {
        this.progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        emptyView = (TextView) rootView.findViewById(R.id.emptyView);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);

        gridView = (GridViewWithHeaderAndFooter) rootView.findViewById(R.id.gridviewWidget);

        LayoutInflater inflater = LayoutInflater.from(context);
        View footerView = inflater.inflate(R.layout.dummy_footer_medium, null);
        gridView.addFooterView(footerView, null, false);

        gridView.setEmptyView(emptyView);

        appAdapter = new AppTrafficAdapter(context, R.layout.apptime_grid_cell);
        gridView.setAdapter(appAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    if (context != null) {
                        // Any exception here, such as a position past the end of the list, is
                        // caught and logged, so a tap never crashes the screen.
                        AppTraffic row = trafficRows.get(position);

                        // Apps that no longer exist only get a toast, because the summary screen
                        // needs the installed app's info.
                        boolean appInstalled = AppUtils.isPackageInstalled(row.packageName,context);
                        if (appInstalled){
                            openAppSummary(context, row);

                        }else{
                            String msg = context.getString(R.string.app_uninstalled);
                            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadDataAsync();
            }
        });
    }

    /**
     * Opens the per-app traffic summary. Nothing happens when the app's info with icon cannot be
     * loaded.
     */
    public void openAppSummary(Context context, AppTraffic row) {
        if (context == null) return;
        if (row == null) return;

        AppInfo appInfo = AppUtils.getAppInfoWithIcon(context, row.packageName);
        if (appInfo == null){
            return;
        }

        Appi.selectedApp = null;
        // The selected row is handed over through the static Appi.selectedApp; the intent carries
        // no extras.
        Appi.selectedApp = row;

        Intent intent = new Intent();
        intent.setClass(context, AppSummaryTrafficActivity.class);
        context.startActivity(intent);
    }

    /**
     * Fills a stacked bar chart with one bar per DayRecord, where each bar's lower part is mobile
     * bytes and its upper part is Wi-Fi bytes for the given UID. It also sets up the legend, a
     * byte-labelled right axis, date labels on the x axis and a tap toast. A null context, day
     * list or chart leaves the chart untouched.
     */
    public static void setupChart(final Context context,
                                  List<DayRecord> days, int[] myColors, int textSize,
                                  int legendTextSize, BarChart chart, final int uid) {

        if (context == null) return;

        if (days == null) return;

        if (chart == null) return;

        // Blocks the calling thread with two NetworkStats queries per day, which is 14 for the
        // seven-entry list from buildDayList.
        final BarDataSet barData = buildBarData(context, days, myColors, textSize, uid);

        final BarData chartData = new BarData(barData);

        // Entries sit at x = 0, 1, 2 and so on, so a width of 0.5 leaves a half-unit gap between
        // bars.
        chartData.setBarWidth(0.5f);

        chart.setData(chartData);

        Description desc = new Description();
        desc.setText("");
        desc.setPosition(0f, 0f);
        chart.setDescription(desc);

        Legend legend = chart.getLegend();
        legend.setEnabled(true);

        // Custom legend entries replace the library's automatic ones, because the single data set
        // has an empty label and two stacked colors.
        LegendEntry wifiLegendE = new LegendEntry();
        wifiLegendE.label = wifiLegend;
        wifiLegendE.formColor = legendColors[1];

        LegendEntry mobileLegendE = new LegendEntry();
        mobileLegendE.label = mobileLegend;
        mobileLegendE.formColor = legendColors[0];

        LegendEntry[] entries = new LegendEntry[2];
        entries[0] = wifiLegendE;
        entries[1] = mobileLegendE;

        legend.setCustom(entries);
        legend.setTextSize(legendTextSize);

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setStartAtZero(true);
        rightAxis.setDrawTopYLabelEntry(true);
        rightAxis.setTextSize((float) textSize);

        float max = barData.getYMax();
        float min = barData.getYMin();

        // When every day is zero, the right axis line is hidden and its labels are blank, instead
        // of showing a scale with nothing on it.
        if (max == 0f && min == 0f) {
            rightAxis.setDrawAxisLine(false);
            rightAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    return "";
                }
            });

        } else {
            rightAxis.setDrawAxisLine(true);
            rightAxis.setValueFormatter(new IAxisValueFormatter() {
                @Override
                public String getFormattedValue(float value, AxisBase axis) {
                    // Zero is shown as a bare "0". Other ticks are formatted as bytes with no
                    // decimals.
                    if (value == 0) return "0";
                    return AppUtils.formatBytesDecimal((long) value, 0);
                }
            });
        }

        rightAxis.setStartAtZero(true);
        rightAxis.setLabelCount(4);
        // The axis always starts at zero, so bar heights stay proportional to traffic.
        rightAxis.setAxisMinimum(0f);
        rightAxis.setGridColor(Color.LTGRAY);

        YAxis leftAxis = chart.getAxisLeft();

        // The left axis is drawn with no labels, axis line or visible grid; the right axis carries
        // the scale.
        leftAxis.setDrawLabels(false);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setGridColor(Color.TRANSPARENT);
        leftAxis.setDrawAxisLine(false);

        leftAxis.setLabelCount(3);

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setEnabled(true);
        xAxis.setDrawGridLines(false);
        xAxis.setTextSize((float) textSize);

        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {

                // Labels only every third entry. With seven entries at x = 0 to 6, dates appear
                // under bars 0, 3 and 6, and every other x value gets an empty string.
                for (int i = 0; i != barData.getEntryCount(); i++) {
                    if (i % 3 == 0) {
                        BarEntry entry = barData.getEntryForIndex(i);
                        if (value == entry.getX()) {
                            if (entry.getData() != null) {
                                try {
                                    DayRecord item = (DayRecord) entry.getData();
                                    if (item != null) {
                                        // Chinese locales use BGService.dateFormat. If that
                                        // formatting throws, the catch block below formats the
                                        // same time with DateUtils instead.
                                        if (AppPreferences.isChinese) {
                                            return BGService.dateFormat.format(item.timeInMillis);
                                        }
                                        return DateUtils.formatDateTime(context, item.timeInMillis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                } catch (Exception e) {
                                    DayRecord item = (DayRecord) entry.getData();
                                    if (item != null) {
                                        return DateUtils.formatDateTime(context, item.timeInMillis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                    return "";
                                }
                            }
                        }
                    }
                }

                return "";
            }
        });

        // Zoom and fling are turned off, so the view keeps every day's bar on screen.
        chart.setScaleEnabled(false);
        chart.setDragDecelerationEnabled(false);

        chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry entry, Highlight info) {
                try {
                    // A chart whose maximum is zero shows no toast when tapped.
                    float f = chartData.getYMax();
                    if (f == 0) {
                        return;
                    }

                    BarEntry be = (BarEntry) entry;

                    // The stack order set in buildBarData is {mobile, Wi-Fi}, so vs[0] is mobile
                    // bytes and vs[1] is Wi-Fi bytes. Entries that are not two-part stacks are
                    // ignored.
                    float[] vs = be.getYVals();
                    if (vs.length == 2) {

                        float v0 = vs[0];
                        float v1 = vs[1];

                        String mobileTraffic = AppUtils.formatBytes((long) v0, 2);

                        String wifiTraffic = AppUtils.formatBytes((long) v1, 2);

                        DayRecord item = (DayRecord) entry.getData();
                        String dateFormattedStr = "";
                        if (item != null) {
                            if (AppPreferences.isChinese) {
                                dateFormattedStr = BGService.dateFormat.format(item.timeInMillis);
                            } else {
                                dateFormattedStr = DateUtils.formatDateTime(context, item.timeInMillis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }

                        }
                        // The toast lists the date, then the Wi-Fi amount, then the mobile amount,
                        // with blank lines between them. Amounts use two decimals.
                        dateFormattedStr += "\n\n";

                        String line1 = wifiLegend + " : \n" + wifiTraffic + "\n\n";
                        String line2 = mobileLegend + " : \n" + mobileTraffic;

                        String msg = dateFormattedStr + line1 + line2;

                        // Days with no traffic of either type get no toast.
                        if (v0 > 0 || v1 > 0) {
                            showToast(context, msg);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onNothingSelected() {
            }
        });

        chart.setExtraBottomOffset(6f);

        chart.setExtraRightOffset(10f);
    }

    /**
     * Builds one stacked entry per day with values {mobile, Wi-Fi}, at x equal to the list index,
     * and attaches the DayRecord as entry data so the axis and tap handlers can read the date. The
     * running maximum day total decides which value labels are drawn.
     */
    private static BarDataSet buildBarData(final Context context, List<DayRecord> days, int[] myColors, int textSize, final int uid) {
        long t0 = System.currentTimeMillis();
        final ArrayList<BarEntry> entries = new ArrayList<>();

        // A one-element array, so the anonymous formatter below can read the maximum found by the
        // loop.
        final long[] maxTraffic = new long[]{0L};
        if (days != null) {
            long minTraffic = Long.MAX_VALUE;
            for (int i = 0; i != days.size(); i++) {
                DayRecord item = days.get(i);
                long dateInMillis = item.timeInMillis;

                long wifiBytes = getDayWifiBytes(context, item, uid);

                long mobileBytes = getDayMobileBytes(context, item, uid);
                long totalTraffic = wifiBytes + mobileBytes;

                // Tracks the largest Wi-Fi plus mobile total. For example, day totals of 5 MB, 12
                // MB and 0 give a maximum of 12 MB.
                if (totalTraffic > maxTraffic[0]) {
                    maxTraffic[0] = totalTraffic;
                }

                if (totalTraffic < minTraffic) {
                    minTraffic = totalTraffic;
                }

                entries.add(new BarEntry(i, new float[]{mobileBytes, wifiBytes}, item));
            }
        }
        Log.d("usageAnalyzer", "***  Create DS: " + (System.currentTimeMillis() - t0) + "ms");

        BarDataSet ds = new BarDataSet(entries, "");
        ds.setColors(myColors);
        ds.setValueTextSize((float) textSize);
        // Draws a label only for a value at least as large as the largest day total, and no labels
        // at all when every day is zero. With a maximum of 12 MB, a value of 12 MB is labelled and
        // a value of 5 MB is blank.
        ds.setValueFormatter(new IValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                // only the highest bar gets a value label
                if (value < maxTraffic[0] || maxTraffic[0] == 0) {
                    return "";

                } else {
                    return AppUtils.formatBytes((long) value, 0);
                }
            }
        });

        return ds;
    }

    private static void showToast(Context context, String msg) {
        if (context != null) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Closes alertDialog if it is showing and drops the reference, logging any failure. onPause
     * calls it.
     */
    private void dismissDialog(){
        try {
            if (alertDialog != null){
                if (alertDialog.isShowing()){
                    alertDialog.dismiss();
                }

                alertDialog = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns up to seven DayRecords, oldest first, each stamped at 23:59:59 of its day. It starts
     * from today and steps back one day at a time. For example, on the 3rd of a month it yields
     * the 28th of the previous month (in a 31-day month) through the 3rd.
     */
    public static List<DayRecord> buildDayList(Context context) {
        List<DayRecord> list = new ArrayList<>();

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 0);

        final int today = cal.get(Calendar.DATE);
        long latest = cal.getTimeInMillis();

        int i = 0;
        long lastItemTime = 0;
        while (true) {
            int day = cal.get(Calendar.DATE);
            // The first pass always adds today. Later passes stop if the day of the month matches
            // today's again, which cannot happen within seven steps, so the counter ends the loop.
            if (day != today || i == 0) {
                String date = DateUtils.formatDateTime(context, cal.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_ABBREV_ALL);
                DayRecord item = new DayRecord();
                item.dateLabel = date;
                item.timeInMillis = cal.getTimeInMillis();
                item.dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                lastItemTime = item.timeInMillis;

                list.add(item);

                cal.add(Calendar.DATE, -1);

            } else {
                break;
            }

            i++;
            if (i >= 7) {
                break;
            }
        }

        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(lastItemTime);

        cal1.set(Calendar.HOUR_OF_DAY, 0);
        cal1.set(Calendar.MINUTE, 0);
        cal1.set(Calendar.SECOND, 0);
        cal1.set(Calendar.MILLISECOND, 0);

        long earliest = cal1.getTimeInMillis();

        // Built newest first, then reversed, so index 0, and therefore x = 0 in the chart, is the
        // oldest day.
        Collections.reverse(list);

        return list;
    }

    /**
     * Wi-Fi bytes for the UID over the record's whole day (network type 1 in queryNetworkBytes). A
     * null record gives 0.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static long getDayWifiBytes(Context context, DayRecord rec, int uid) {
        long bytes = 0;
        if (rec != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(rec.timeInMillis);
            bytes = queryNetworkBytes(context, 1, cal, uid);
        }

        return bytes;
    }

    /**
     * Mobile bytes for the UID over the record's whole day (network type 2 in queryNetworkBytes).
     * A null record gives 0.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private static long getDayMobileBytes(Context context, DayRecord rec, int uid) {

        long bytes = 0;
        if (rec != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(rec.timeInMillis);
            bytes = queryNetworkBytes(context, 2, cal, uid);
        }

        return bytes;
    }

    /**
     * Sums received plus sent bytes for one UID over the day containing date, from 00:00:00.000 to
     * 23:59:59.000. networkType 1 means Wi-Fi, 2 means mobile, and any other value returns 0.
     * queryStats uses 0 and 1 for the same two types. Below API 23, or when the query throws, the
     * result is 0 or whatever had been summed so far.
     */
    public static long queryNetworkBytes(Context context, int networkType, Calendar date, int uid) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return 0;
        }

        long bytes = 0;

        final Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(date.getTimeInMillis());
        cal2.set(Calendar.HOUR_OF_DAY, 0);
        cal2.set(Calendar.MINUTE, 0);
        cal2.set(Calendar.SECOND, 0);
        cal2.set(Calendar.MILLISECOND, 0);
        long start = cal2.getTimeInMillis();

        cal2.set(Calendar.HOUR_OF_DAY, 23);
        cal2.set(Calendar.MINUTE, 59);
        cal2.set(Calendar.SECOND, 59);
        cal2.set(Calendar.MILLISECOND, 0);
        long end = cal2.getTimeInMillis();

        if (networkStatsManager == null){
            networkStatsManager = context.getSystemService(NetworkStatsManager.class);
        }

        try {
            // networkType: 1 = wifi, 2 = mobile
            if (networkType == 1) {
                NetworkStats networkStatsForPackage = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_WIFI, null,
                        start,
                        end,
                        uid);
                if (networkStatsForPackage != null) {
                    NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                    while (networkStatsForPackage.getNextBucket(bucket)) {
                        // Only buckets reporting STATE_ALL are counted.
                        if (bucket.getState() == NetworkStats.Bucket.STATE_ALL) {

                            bytes += bucket.getRxBytes() + bucket.getTxBytes();
                        }
                    }
                    networkStatsForPackage.close();
                }

            } else if (networkType == 2) {

                // Uses the active subscriber id, or the fallback when that is null or empty.
                String mobileSubscriberId = AppTrafficFragment.subscriberId;
                if ((mobileSubscriberId == null || mobileSubscriberId.equals("")) && fallbackSubscriberId != null){
                    mobileSubscriberId = fallbackSubscriberId;
                }

                String id = "";
                // From Android 10, a null subscriber id is passed instead of a specific one.
                if (AppUtils.isQOrLater()){//for Android OS 10
                    id = null;
                }else{
                    id = mobileSubscriberId;
                }

                NetworkStats networkStatsForPackage = networkStatsManager.queryDetailsForUid(ConnectivityManager.TYPE_MOBILE, id,
                        start,
                        end,
                        uid);
                if (networkStatsForPackage != null) {
                    NetworkStats.Bucket bucket = new NetworkStats.Bucket();
                    while (networkStatsForPackage.getNextBucket(bucket)) {
                        if (bucket.getState() == NetworkStats.Bucket.STATE_ALL) {

                            bytes += bucket.getRxBytes() + bucket.getTxBytes();
                        }
                    }
                    networkStatsForPackage.close();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return bytes;
    }

    /**
     * Rebuilds the menu from scratch each time, so checked and enabled states always reflect the
     * current preferences and BGService.mainShown. The click listener calls this again after every
     * tap, which refreshes the marks.
     */
    private void setupToolbar() {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.traffic_grid_menu);

        final Menu menu = toolbar.getMenu();

        final MenuItem simCard = menu.findItem(R.id.action_select_sim_card);
        final MenuItem wifi = menu.findItem(R.id.action_type_wifi);
        final MenuItem mobile = menu.findItem(R.id.action_type_mobile);
        final MenuItem sortUsage = menu.findItem(R.id.action_sort_app_traffic);
        final MenuItem sortName = menu.findItem(R.id.action_sort_name);

        final MenuItem yearItem = menu.findItem(R.id.action_range_year);
        final MenuItem monthItem = menu.findItem(R.id.action_range_month);
        final MenuItem weekItem = menu.findItem(R.id.action_range_week);
        final MenuItem dayItem = menu.findItem(R.id.action_range_day);

        // Type, sort and range items are greyed out until BGService.mainShown is true. The click
        // handler checks the same flag.
        wifi.setEnabled(BGService.mainShown);
        mobile.setEnabled(BGService.mainShown);
        sortUsage.setEnabled(BGService.mainShown);
        sortName.setEnabled(BGService.mainShown);
        yearItem.setEnabled(BGService.mainShown);
        monthItem.setEnabled(BGService.mainShown);
        weekItem.setEnabled(BGService.mainShown);
        dayItem.setEnabled(BGService.mainShown);

        if (AppPreferences.trafficTypeIndex == 0) {
            wifi.setChecked(true);

        } else if (AppPreferences.trafficTypeIndex == 1) {
            mobile.setChecked(true);
        }

        if (AppPreferences.trafficSortIndex == 1) {
            sortName.setChecked(true);

        } else if (AppPreferences.trafficSortIndex == 0) {
            sortUsage.setChecked(true);
        }

        if (AppPreferences.trafficTimeRangeIndex == 0) {
            yearItem.setChecked(true);

        } else if (AppPreferences.trafficTimeRangeIndex == 1) {
            monthItem.setChecked(true);

        } else if (AppPreferences.trafficTimeRangeIndex == 2) {
            weekItem.setChecked(true);

        } else if (AppPreferences.trafficTimeRangeIndex == 3) {
            dayItem.setChecked(true);
        }

        String[] perms = {Manifest.permission.READ_PHONE_STATE};
        boolean permGranted = PermissionUtil.hasPermissions(context, perms);
        // The SIM picker appears only with READ_PHONE_STATE granted, on API 22 or later, and with
        // at least two SIM entries. With one SIM, no SIMs or a null array, it stays hidden.
        if ( permGranted && AppUtils.isLollipopMr1OrLater()) {
            SimCard[] simCards = AppUtils.getSimInfos(context);
            if (simCards != null && simCards.length != 0 && simCards.length != 1) {
                simCard.setVisible(true);
                simCard.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            } else {
                simCard.setVisible(false);
            }
        } else {
            simCard.setVisible(false);
        }

        toolbar.setOnMenuItemClickListener(
                new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        boolean updated = false;

                        // Each case stores a new index in AppPreferences. The grid, title and
                        // share bars all read these indexes during the next load.
                        if (BGService.mainShown) {
                            switch (id) {
                                case R.id.action_select_sim_card:
                                    showSimDialog(context);
                                    break;
                                case R.id.action_type_wifi:
                                    AppPreferences.getInstance(context).setTrafficTypeIndex(0);
                                    wifi.setChecked(true);
                                    updated = true;
                                    break;
                                case R.id.action_type_mobile:
                                    AppPreferences.getInstance(context).setTrafficTypeIndex(1);
                                    mobile.setChecked(true);
                                    updated = true;
                                    break;
                                case R.id.action_sort_app_traffic:
                                    AppPreferences.getInstance(context).setTrafficSortIndex(0);
                                    sortUsage.setChecked(true);
                                    updated = true;
                                    break;
                                case R.id.action_sort_name:
                                    AppPreferences.getInstance(context).setTrafficSortIndex(1);
                                    sortName.setChecked(true);
                                    updated = true;
                                    break;
                                case R.id.action_range_year:
                                    AppPreferences.getInstance(context).setTrafficTimeRangeIndex(0);
                                    yearItem.setChecked(true);
                                    updated = true;
                                    break;
                                case R.id.action_range_month:
                                    AppPreferences.getInstance(context).setTrafficTimeRangeIndex(1);
                                    monthItem.setChecked(true);
                                    updated = true;
                                    break;
                                case R.id.action_range_week:
                                    AppPreferences.getInstance(context).setTrafficTimeRangeIndex(2);
                                    weekItem.setChecked(true);
                                    updated = true;
                                    break;
                                case R.id.action_range_day:
                                    AppPreferences.getInstance(context).setTrafficTimeRangeIndex(3);
                                    dayItem.setChecked(true);
                                    updated = true;
                                    break;
                            }

                            // Only type, sort and range changes start a reload. The SIM item opens
                            // its dialog without one.
                            if (updated) {
                                loadDataAsync();
                            }
                        }

                        // Runs even when mainShown is false or no item matched, so the menu, title
                        // and permission panel are redrawn after any tap.
                        setupToolbar();
                        updateTitle();
                        setupPermissionView();

                        // Returns false, reporting the click as not handled.
                        return false;
                    }
                }
        );
    }

    /**
     * Shows a dialog listing the device's SIMs; tapping a row stores it as the preferred
     * subscriber. On confirm, if BGService.getSubscriberId now returns a different id than when
     * the dialog opened, it offers to restart the app. A null context or a missing
     * TelephonyManager leaves it without showing anything.
     */
    public void showSimDialog(final Context context){
        if (context == null) return;

        // A dialog that is still showing is dismissed first. One that is not showing is left
        // alone, and its reference is overwritten below.
        if (simDialog != null) {
            if (simDialog.isShowing()) {
                simDialog.dismiss();
                simDialog = null;
            }
        }

        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) return;

        // Captured before any choice is made, so the confirm callback can tell whether the active
        // subscriber changed.
        final String currentSubscriberId = BGService.getSubscriberId(context, telephonyManager);

        final SimCard[] simInfos = AppUtils.getSimInfos(context);

        String title = context.getString(R.string.select_sim_card);

        String yes = context.getString(R.string.ok);
        String no = context.getString(R.string.cancel);

        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.sim_select_dialog, null);

        TextView emptyView =  (TextView) dialogView.findViewById(R.id.emptyView);

        final ListView lvSim = (ListView) dialogView.findViewById(R.id.lvSim);
        lvSim.setEmptyView(emptyView);


        final SimSelectAdapter adapter = new SimSelectAdapter(context, R.layout.sim_list_row);

        lvSim.setAdapter(adapter);

        lvSim.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Empty ids are ignored. Otherwise the id becomes the preferred subscriber,
                    // and the rows are redrawn so getView re-reads the current subscriber for its
                    // highlight.
                    String subscriberId = simInfos[position].subscriberId;

                    if (!subscriberId.equals("")) {
                        AppPreferences.getInstance(AppTrafficFragment.this.context).setPreferSubscriberId(subscriberId);

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The adapter was built with the previous list, but its getView and getCount read this
        // field, so the new list is what the dialog shows.
        simCards = new ArrayList<SimCard>();
        for (int x = 0; x != simInfos.length; x++) {
            SimCard simCard = simInfos[x];
            // Null entries are skipped.
            if (simCard != null && !simCard.equals("")) {
                simCards.add(simInfos[x]);
            }
        }

        adapter.notifyDataSetChanged();

        // The confirm runnable compares the subscriber id after the dialog with the one captured
        // when it opened, and asks for a restart only when they differ.
        simDialog = AppUtils.showDialogNonCancelable(context, title, yes, no, new Runnable() {
            @Override
            public void run() {
                try {
                    String newSubscriber = BGService.getSubscriberId(context, telephonyManager);
                    if (newSubscriber != null) {
                        if (!currentSubscriberId.equals(newSubscriber)) {
                            //reload app and main screen

                            String title = context.getString(R.string.select_sim_card);
                            showReloadDialog(context, title);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, dialogView);
    }

    /**
     * On OK, finishes the activity, stops the background service and ends the process with
     * System.exit. This clears static state such as subscriberId, so the next launch starts from
     * the newly chosen SIM.
     */
    public void showReloadDialog(Context context, String title) {
        String msg = context.getString(R.string.reload_module_msg);
        String yes = context.getString(R.string.ok);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }

                    if (BGService.instance != null) {
                        BGService.instance.stopSelf();
                    }
                    System.exit(-1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        AppUtils.showSimpleDialog(this.context, title, msg, yes, listener);
    }

    /**
     * Returns at once while a load is running. The flag is set in onPreExecute, on the calling
     * thread, and cleared at the end of doInBackground and again in onPostExecute.
     */
    public void loadDataAsync(){
        try
        {
            if (loading) return;

            AsyncTask<Integer, Void, Void> loadDataAsync = new AsyncTask<Integer, Void, Void>() {
                protected void onPreExecute() {
                    // Re-reads SIM info on the main thread before the background query if no
                    // subscriber id is known yet, for example when the phone-state permission was
                    // granted later.
                    if (subscriberId == null || subscriberId.equals("")){
                        loadSimInfo();
                    }

                    Log.d("usageAnalyzer", "*** AppTrafficFragment.loadDataAsync onPreExecute()");

                    // The grid ignores taps until onPostExecute re-enables it.
                    gridView.setEnabled(false);

                    swipeRefresh.setRefreshing(true);

                    // The centre spinner is shown only when there are no rows yet. Otherwise the
                    // pull-to-refresh spinner alone marks the reload.
                    if ((trafficRows == null || trafficRows.size() == 0) && progressBar != null){
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    emptyView.setText(context.getString(R.string.loading));
                    loading = true;
                    super.onPreExecute();
                }

                protected Void doInBackground(Integer... params) {
                    long t1 = System.currentTimeMillis();
                    // Runs on a pool thread. loadData's main-looper check then fails, so it only
                    // fills loadedRows and touches no views.
                    loadData();

                    Log.d("usageAnalyzer", "*** loadDataAsync time: " + (System.currentTimeMillis() - t1));

                    loading = false;

                    return null;
                }

                protected void onPostExecute(Void result) {
                    try {
                        gridView.setEnabled(true);

                        // Publishes the rows built in the background on the main thread, then
                        // tells the adapter to redraw.
                        trafficRows = loadedRows;
                        if (appAdapter != null){
                            appAdapter.notifyDataSetChanged();
                        }

                        Activity activity = getActivity();
                        // Empty-view text, the refresh spinner and scrolling are updated only
                        // while the activity is alive. The centre spinner below is hidden either
                        // way.
                        if (activity != null && !activity.isFinishing()) {
                            updateEmptyView();

                            swipeRefresh.setRefreshing(false);

                            gridView.smoothScrollToPosition(0);
                        }

                        progressBar.setVisibility(View.GONE);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    loading = false;

                    super.onPostExecute(result);
                }
            };

            // Uses the shared thread pool instead of the default serial executor, so this load
            // does not wait behind other queued AsyncTasks.
            loadDataAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the empty-grid message and its tap action. Without usage access (BGService.mainShown
     * false), it asks the user to enable it and opens the settings on tap. In mobile mode with two
     * or more SIMs, it adds a hint and opens the SIM picker on tap. Otherwise it shows the plain
     * no-traffic text with no tap action.
     */
    private void updateEmptyView() {
        try {
            if (rootView == null) return;
            if (context == null) return;

            emptyView = (TextView) rootView.findViewById(R.id.emptyView);
            if (BGService.mainShown) {
                if (emptyView != null) {
                    emptyView.setText(getString(R.string.no_traffic));
                }

                AppUtils.removeStrikeThrough(emptyView);

                // Clears any earlier tap action, so only the branch chosen below can set one.
                emptyView.setOnClickListener(null);

                if (AppPreferences.trafficTypeIndex == 0) {
                    emptyView.setText(getString(R.string.no_traffic));

                } else if (context != null) {
                    String tip = "";


                    String[] perms = {Manifest.permission.READ_PHONE_STATE};

                    boolean permGranted = PermissionUtil.hasPermissions(context, perms);
                    if (permGranted && AppUtils.isLollipopMr1OrLater()) {
                        SimCard[] simCards = AppUtils.getSimInfos(context);
                        if (simCards != null && simCards.length != 0 && simCards.length != 1) {
                            tip = context.getString(R.string.tap_select_sim_card);

                            emptyView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showSimDialog(context);
                                }
                            });
                        }
                    }

                    if (!tip.equals("")) {
                        // The result is the no-traffic text, a blank line, then the hint in
                        // parentheses. trim runs before the closing parenthesis is added, so
                        // trailing whitespace in the hint is dropped.
                        emptyView.setText((getString(R.string.no_traffic) + "\n\n(" + tip).trim() +")");
                    } else {
                        emptyView.setText(getString(R.string.no_traffic));
                    }

                } else {
                    emptyView.setText(getString(R.string.no_traffic));
                }

            } else {
                if (emptyView != null) {
                    emptyView.setText(getString(R.string.enable_usage_statistics));
                }

                emptyView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The cast assumes the host is MainActivity, which supplies
                        // openUsageAccessSettings. Any exception from this handler is not caught
                        // by the try block around the method.
                        MainActivity activity = (MainActivity) getActivity();
                        if (activity != null && !activity.isFinishing()) {

                            activity.openUsageAccessSettings();
                        }
                    }
                });
            }

        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Queries the chosen network type over the chosen range and sums STATE_ALL bytes per UID. It
     * then turns each UID into a labelled row, sorts the rows, totals them in KB and stores the
     * list in loadedRows. Only the selected type is queried, so the other type's bytes stay zero
     * in every row.
     */
    private void loadData() {
        if (context == null) return;

        Log.d("usageAnalyzer", "*** Loading Data for breakdown");
        long t1 = System.currentTimeMillis();

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 0);

        final int today = cal.get(Calendar.DATE);

        final Calendar startPeriodCal =  Calendar.getInstance();
        final Calendar endPeriodCal =  Calendar.getInstance();

        // Start offsets from now: 365 days for year, 30 for month, 7 for week, none for day.
        // queryStats then moves the start to midnight and the end to 23:59:59 today. A week range
        // on the 10th covers the 3rd 00:00 to the 10th 23:59:59.
        switch(AppPreferences.trafficTimeRangeIndex) {

            case 0:
                startPeriodCal.add(Calendar.DAY_OF_YEAR, -365);//year
                break;

            case 1:

                startPeriodCal.add(Calendar.DAY_OF_YEAR, -30);//month
                break;

            case 2:
                startPeriodCal.add(Calendar.DAY_OF_YEAR, -7);//week
                break;

            // Leaves the start at now, which queryStats moves back to today's midnight, so the
            // range is today only.
            case 3:
                break;
        }

        NetworkStats wifiStats = null;
        NetworkStats mobileStats = null;
        if (AppPreferences.trafficTypeIndex == 0) {
            wifiStats = queryStats(context, 0, startPeriodCal, endPeriodCal);

        } else {
            mobileStats = queryStats(context, 1, startPeriodCal, endPeriodCal);
        }

        Hashtable<Integer, UidTraffic> uidTraffics = new Hashtable<Integer, UidTraffic>();

        totalWifiBytes = 0;
        totalMobileBytes = 0;
        Log.d("usageAnalyzer", "*** Day traffic reload data time: " + (System.currentTimeMillis() - t1) + "ms");

        if (wifiStats != null && AppPreferences.trafficTypeIndex == 0) {
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();

            while (wifiStats.getNextBucket(bucket)) {
                int uid = bucket.getUid();

                // A new UidTraffic is made for every bucket but is replaced by the stored one when
                // the UID is already in the table.
                UidTraffic uidTraffic = new UidTraffic();

                uidTraffic.uid = uid;

                if (uidTraffics.containsKey(uid)) {
                    uidTraffic = uidTraffics.get(uid);
                }

                // The table entry is written only for STATE_ALL buckets, so a UID whose buckets
                // all have other states never gets a row.
                if (bucket.getState() == NetworkStats.Bucket.STATE_ALL) {
                    float v1 = bucket.getRxBytes() + bucket.getTxBytes();
                    uidTraffic.wifiBytes += v1;
                    uidTraffics.put(uid, uidTraffic);
                    totalWifiBytes += v1;
                }

            }
            wifiStats.close();
        }

        if (mobileStats != null && AppPreferences.trafficTypeIndex == 1) {
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();

            while (mobileStats.getNextBucket(bucket)) {
                int uid = bucket.getUid();

                UidTraffic uidTraffic = new UidTraffic();
                uidTraffic.uid = uid;

                if (uidTraffics.containsKey(uid)) {
                    uidTraffic = uidTraffics.get(uid);
                }

                if (bucket.getState() == NetworkStats.Bucket.STATE_ALL) {
                    float v = bucket.getRxBytes() + bucket.getTxBytes();
                    uidTraffic.mobileBytes += v;
                    uidTraffics.put(uid, uidTraffic);

                    totalMobileBytes += bucket.getRxBytes() + bucket.getTxBytes();
                }
            }
            mobileStats.close();
        }

        List<AppTraffic> list = new ArrayList<>();

        {
            Iterator<Integer> iter = uidTraffics.keySet().iterator();
            while (iter.hasNext()) {
                Integer uid = iter.next();

                // May hit PackageManager for UIDs not yet in uidLabelCache, on whichever thread
                // loadData runs on.
                SelectionItem si = getAppInfo(context, uid);

                AppTraffic dui = new AppTraffic();

                dui.uid = si.uid;
                dui.appName = si.label;
                dui.packageName = si.packageName;

                UidTraffic uidTraffic = uidTraffics.get(uid);
                if (uidTraffic != null) {
                    dui.mobileBytes = uidTraffic.mobileBytes;

                    // Values of 1 GiB (1073741824 bytes) or more get two decimals, smaller ones
                    // none. For example, 1.5 GiB keeps its fraction, while 300 MB is rounded to a
                    // whole number.
                    if (uidTraffic.mobileBytes >= 1 * 1024 * 1024 * 1024) {
                        dui.mobileText = AppUtils.formatBytes(uidTraffic.mobileBytes, 2);
                    } else {
                        dui.mobileText = AppUtils.formatBytes(uidTraffic.mobileBytes, 0);
                    }

                    dui.wifiBytes = uidTraffic.wifiBytes;

                    if (uidTraffic.wifiBytes >= 1 * 1024 * 1024 * 1024) {
                        dui.wifiText = AppUtils.formatBytes(uidTraffic.wifiBytes, 2);
                    } else {
                        dui.wifiText = AppUtils.formatBytes(uidTraffic.wifiBytes, 0);
                    }

                    dui.mobileDateRange = DateUtils.formatDateRange(context, uidTraffic.mobileStart, uidTraffic.mobileEnd, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    dui.wifiDateRange = DateUtils.formatDateRange(context, uidTraffic.wifiStart, uidTraffic.wifiEnd, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }

                list.add(dui);
            }
        }

        try {
            // The first sort always uses wifiThenMobileComparator. The sort below reorders the
            // list by the chosen preference, and if that sort throws, the list keeps this first
            // order.
            Collections.sort(list, wifiThenMobileComparator);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Usage sort orders ascending by the selected type, with the other type as tie-break,
            // then reverses the list to get largest first. For example, Wi-Fi bytes of 5, 9 and 2
            // end up as 9, 5, 2. Name sort uses String.compareTo, so uppercase letters sort before
            // lowercase.
            if (AppPreferences.trafficSortIndex == 0) {
                if (AppPreferences.trafficTypeIndex == 0) {
                    Collections.sort(list, wifiThenMobileComparator);
                } else if (AppPreferences.trafficTypeIndex == 1) {
                    Collections.sort(list, mobileThenWifiComparator);
                }
                Collections.reverse(list);

            } else if (AppPreferences.trafficSortIndex == 1) {
                Collections.sort(list, nameComparator);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each row is divided by 1024 before adding, so rows under 1 KB add nothing. For example,
        // rows of 1500 and 800 bytes total 1 KB.
        totalTrafficKb = 0;
        if (AppPreferences.trafficTypeIndex == 0) {
            totalTrafficKb = sumWifiKb(list);
        }

        if (AppPreferences.trafficTypeIndex == 1) {
            totalTrafficKb = sumMobileKb(list);
        }


        // The whole list is replaced rather than edited in place. The adapters depend on reading
        // the field, so a list loaded in the background reaches it in onPostExecute.
        loadedRows = list;

        // When called on the main thread, as from setMenuVisibility, the rows are published at
        // once. A background call leaves that to onPostExecute.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            trafficRows = list;
            if (appAdapter != null){
                appAdapter.notifyDataSetChanged();
            }

            emptyView.setText(getString(R.string.no_traffic));
        }
    }

    /**
     * Sums each row's Wi-Fi bytes divided by 1024, rounding each row down. A null list gives 0.
     */
    private long sumWifiKb(List<AppTraffic> list){
        long size = 0;

        if (list != null) {
            try {
                for (AppTraffic h : list) {
                    long traffic = h.wifiBytes;
                    size = size + (traffic /1024);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return size;
    }

    /**
     * Sums each row's mobile bytes divided by 1024, rounding each row down. A null list gives 0.
     */
    private long sumMobileKb(List<AppTraffic> list){
        long size = 0;

        if (list != null) {
            try {
                for (AppTraffic h : list) {
                    long traffic = h.mobileBytes;
                    size = size + (traffic /1024);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return size;
    }

    /**
     * Returns per-UID detail buckets for Wi-Fi (networkType 0) or mobile (networkType 1) from
     * midnight of startCal's day to 23:59:59 of endCal's day. The caller must close the result. It
     * changes the time fields of the endCal passed in. Below API 23, for any other type, or on an
     * exception, it returns null.
     */
    public NetworkStats queryStats(Context context, int networkType, Calendar startCal, Calendar endCal) {
        NetworkStats summaryResults = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            return summaryResults;
        }

        final TextHolder tempResult = new TextHolder();

        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startCal.getTimeInMillis());

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        long start = cal.getTimeInMillis();

        endCal.set(Calendar.HOUR_OF_DAY, 23);
        endCal.set(Calendar.MINUTE, 59);
        endCal.set(Calendar.SECOND, 59);
        endCal.set(Calendar.MILLISECOND, 0);
        long end = endCal.getTimeInMillis();

        if (networkStatsManager == null){
            networkStatsManager = context.getSystemService(NetworkStatsManager.class);
        }

        try {
            // networkType: 0 = wifi, 1 = mobile
            if (networkType == 0) {
                summaryResults = networkStatsManager.queryDetails(ConnectivityManager.TYPE_WIFI, null,
                        start,
                        end);

            } else if (networkType == 1) {
                String id = "";
                if (AppUtils.isQOrLater()){//for Android OS 10
                    id = null;
                }else {
                    // Before Android 10, the active id is used when it is set. When it is empty,
                    // the fallback is used, unless the fallback is also empty, in which case the
                    // empty active id is passed.
                    if ((subscriberId != null && !subscriberId.equals("")) || fallbackSubscriberId.equals("")) {
                        id = subscriberId;

                    } else {
                        id = fallbackSubscriberId;
                    }
                }

                summaryResults = networkStatsManager.queryDetails(ConnectivityManager.TYPE_MOBILE, id,
                        start,
                        end);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return summaryResults;
    }

    /**
     * Adds a trimmed, non-empty subscriber id to the semicolon-separated list kept in
     * AppPreferences. For example, a list "id1" plus "id2" becomes "id1;id2". The id is skipped
     * when the list already contains it as a substring. A null or blank id, or a null context,
     * changes nothing.
     */
    public static void saveSubscriber(Context context, String subscriberId) {
        if (subscriberId == null || context == null) return;

        if (subscriberId.trim().equals("")) return;

        if (AppPreferences.mobileSubscriberIdList.equals("")){
            AppPreferences.getInstance(context).setMobileSubscriberIdList(subscriberId.trim());
        }else {
            if (AppPreferences.mobileSubscriberIdList.contains(subscriberId.trim())){
            }else{
                AppPreferences.getInstance(context).setMobileSubscriberIdList(AppPreferences.mobileSubscriberIdList + ";" + subscriberId.trim());
            }
        }
    }

    /**
     * Resolves a UID to a label and package name. It returns the cached item if there is one;
     * otherwise it uses the first package the UID owns and its app label. A UID with no packages
     * gets a fallback: uninstalled apps for UID_REMOVED, system for 0, and "process (UID n)"
     * otherwise, such as UID 10123. Fallbacks are cached too. On an exception, the label is the
     * UID number and nothing is cached.
     */
    public SelectionItem getAppInfo(Context context, int uid) {
        SelectionItem item = new SelectionItem();
        item.uid = uid;

        try {
            if (uidLabelCache.containsKey(uid)) {// cached label
                item = uidLabelCache.get(uid);

            } else if (context != null) {
                if (packageManager == null) {
                    packageManager = context.getPackageManager();
                }

                String[] packages = packageManager.getPackagesForUid(uid);
                if (packages != null) {
                    if (packages.length > 0) {
                        String appPackage = packages[0];
                        String appName = AppUtils.getAppLabel(context, appPackage);

                        item.packageName = appPackage;
                        item.label = appName;

                    } else {
                        if (uid == NetworkStats.Bucket.UID_REMOVED){
                            item.packageName = context.getString(R.string.process) + " (UID " + uid + ")";
                            item.label = context.getString(R.string.uninstalled_apps);

                        }else if (uid == 0) {
                            item.packageName = context.getString(R.string.process) + " (UID " + uid + ")";
                            item.label = context.getString(R.string.system);

                        } else {
                            item.packageName = context.getString(R.string.process) + " (UID " + uid + ")";
                            item.label = context.getString(R.string.process) + "\n(UID " + uid + ")";
                        }
                    }

                } else {
                    if (uid == NetworkStats.Bucket.UID_REMOVED){
                        item.packageName = context.getString(R.string.process) + " (UID " + uid + ")";
                        item.label = context.getString(R.string.uninstalled_apps);

                    }else if (uid == 0) {
                        item.packageName = context.getString(R.string.process) + " (UID " + uid + ")";
                        item.label = context.getString(R.string.system);

                    } else {
                        item.packageName = context.getString(R.string.process) + " (UID " + uid + ")";
                        item.label = context.getString(R.string.process) + "\n(UID " + uid + ")";
                    }
                }

                uidLabelCache.put(uid, item);
            }
        } catch (Exception e) {
            e.printStackTrace();
            item.label = uid + "";
        }

        return item;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes alertDialog when the fragment pauses.
        dismissDialog();
    }

    /**
     * Grid adapter that reads the outer trafficRows field in getCount and getView, so assigning a
     * new list and calling notifyDataSetChanged is enough to refresh it. It fills each cell's
     * name, traffic text, share bar and icon.
     */
    class AppTrafficAdapter extends ArrayAdapter<AppTraffic> {
        Context context;
        int layoutResourceId;

        public AppTrafficAdapter(Context context, int layoutResourceId) {
            super(context, layoutResourceId, trafficRows);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;

            final AppViewHolder holder;

            // Reuses the cell's AppViewHolder when the grid recycles a view, and creates and tags
            // a new one otherwise.
            if (convertView == null) {
                row = View.inflate(getContext(), layoutResourceId, null);

                holder = new AppViewHolder(row);
                row.setTag(holder);

            } else {
                holder = (AppViewHolder) row.getTag();
            }

            try {
                //get data row
                final AppTraffic item = trafficRows.get(position);

                // A null row shows only the default icon and keeps whatever text the recycled cell
                // had.
                if (item == null) {
                    holder.iconView.setImageResource(R.drawable.ic_default_app_icon);
                    holder.iconView.setVisibility(View.VISIBLE);
                    return row;
                }

                holder.nameView.setText(item.appName);

                if (AppPreferences.trafficTypeIndex == 0) {
                    holder.timeView.setText(item.wifiText);

                } else if (AppPreferences.trafficTypeIndex == 1) {
                    holder.timeView.setText(item.mobileText);
                }

                // Records which package this cell currently shows, so the async icon load below
                // can tell whether the cell was recycled for another row.
                holder.packageName = item.packageName;

                final AppInfo appInfo = iconCache.get(item.packageName);

                // The share bar is hidden when there is at most one row or the total is 0 KB,
                // which also avoids dividing by zero. Otherwise, with a total of 10000 KB and a
                // row of 2500 KB, the bar shows 25 of 100, and rows under 1 KB show 0.
                if (trafficRows.size() <= 1 || totalTrafficKb == 0){
                    holder.progressBar.setVisibility(View.GONE);

                }else {

                    long traffic = 0;

                    if (AppPreferences.trafficTypeIndex == 0) {
                        traffic = item.wifiBytes;

                    } else if (AppPreferences.trafficTypeIndex == 1) {
                        traffic = item.mobileBytes;
                    }

                    long trafficKb = traffic / 1024;

                    if (trafficKb > 0) {
                        double ratio = (double) trafficKb / totalTrafficKb;

                        holder.progressBar.setProgress((int) (ratio * 100));

                    } else {
                        holder.progressBar.setProgress(0);
                    }

                    holder.progressBar.setMax(100);
                    holder.progressBar.setVisibility(View.VISIBLE);
                }

                // On a cache miss, the label and icon are loaded on the thread pool and cached.
                // onPostExecute applies them only if the cell still shows the same package and the
                // load succeeded; otherwise it shows the generic app icon.
                if (appInfo == null){
                    new AsyncTask<AppViewHolder, Void, Void>() {
                        private AppViewHolder holder;
                        private AppInfo appInfo = null;

                        protected Void doInBackground(AppViewHolder... params) {
                            try {
                                holder = params[0];
                                appInfo = AppUtils.getAppInfoWithIcon(context, item.packageName);
                                if (appInfo != null) {
                                    iconCache.put(item.packageName, appInfo);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            if (holder.packageName.equals(item.packageName) && appInfo != null) {
                                holder.nameView.setText(appInfo.label);

                                if (appInfo.icon != null) {
                                    holder.iconView.setImageDrawable(appInfo.icon);
                                } else {
                                    holder.iconView.setImageResource(R.drawable.ic_other_apps_large);
                                }

                                holder.iconView.setVisibility(View.VISIBLE);
                            } else {
                                holder.iconView.setImageResource(R.drawable.ic_other_apps_large);
                                holder.iconView.setVisibility(View.VISIBLE);
                            }

                            super.onPostExecute(result);
                        }

                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder);

                }else {
                    String label = appInfo.label;
                    Drawable icon = appInfo.icon;

                    holder.nameView.setText(label);

                    if (icon != null) {
                        holder.iconView.setImageDrawable(icon);
                        holder.iconView.setVisibility(View.VISIBLE);

                    } else {
                        holder.iconView.setImageResource(R.drawable.ic_default_app_icon);
                        holder.iconView.setVisibility(View.VISIBLE);
                    }
                }

            } catch(Exception e){
                e.printStackTrace();
            }

            return row;
        }

        @Override
        public int getCount() {
            if (trafficRows == null) return 0;

            return trafficRows.size();
        }

    }


    /**
     * Orders rows by app name with String.compareTo. A null name throws, which loadData catches.
     */
    public static Comparator<AppTraffic> nameComparator = new Comparator<AppTraffic>() {
        public int compare(AppTraffic h1, AppTraffic h2) {
            return h1.appName.compareTo(h2.appName);
        }
    };

    /**
     * Ascending by mobile bytes, then by Wi-Fi bytes when mobile is equal. For example, (mobile 5,
     * Wi-Fi 1) comes before (mobile 5, Wi-Fi 3), which comes before (mobile 7, Wi-Fi 0).
     */
    public static Comparator<AppTraffic> mobileThenWifiComparator = new Comparator<AppTraffic>() {
        public int compare(AppTraffic h1, AppTraffic h2) {
            long mobileBytes1 = h1.mobileBytes;
            long mobileBytes2 = h2.mobileBytes;

            long wifiBytes1 = h1.wifiBytes;
            long wifiBytes2 = h2.wifiBytes;

            if (mobileBytes1 == mobileBytes2) {
                if (wifiBytes1 == wifiBytes2) {
                    return 0;

                } else if (wifiBytes1 > wifiBytes2) {
                    return 1;

                } else {
                    return -1;
                }

            } else if (mobileBytes1 > mobileBytes2) {
                return 1;

            } else {
                return -1;
            }
        }
    };

    /**
     * Ascending by Wi-Fi bytes, then by mobile bytes when Wi-Fi is equal. loadData reverses the
     * list after sorting to get largest first.
     */
    public static Comparator<AppTraffic> wifiThenMobileComparator = new Comparator<AppTraffic>() {
        public int compare(AppTraffic h1, AppTraffic h2) {
            long mobileBytes1 = h1.mobileBytes;
            long mobileBytes2 = h2.mobileBytes;

            long wifiBytes1 = h1.wifiBytes;
            long wifiBytes2 = h2.wifiBytes;

            if (wifiBytes1 == wifiBytes2) {
                if (mobileBytes1 == mobileBytes2) {
                    return 0;

                } else if (mobileBytes1 > mobileBytes2) {
                    return 1;

                } else {
                    return -1;
                }

            } else if (wifiBytes1 > wifiBytes2) {
                return 1;

            } else {
                return -1;
            }
        }
    };

    /**
     * Ascending by the sum of mobile and Wi-Fi bytes, returning 0 when the sums are equal.
     */
    public static Comparator<AppTraffic> totalBytesComparator = new Comparator<AppTraffic>() {
        public int compare(AppTraffic h1, AppTraffic h2) {
            long mobileBytes1 = h1.mobileBytes;
            long mobileBytes2 = h2.mobileBytes;

            long wifiBytes1 = h1.wifiBytes;
            long wifiBytes2 = h2.wifiBytes;

            long total1 = mobileBytes1 + wifiBytes1;
            long total2 = mobileBytes2 + wifiBytes2;

            if (total1 == total2) {
                return 0;

            } else if (total1 > total2) {
                return 1;

            } else {
                return -1;
            }
        }
    };


    /**
     * Legend colors for setupChart: index 0 for the mobile entry and index 1 for the Wi-Fi entry.
     * loadResources assigns the same two values again.
     */
    public static int[] legendColors = {
            Color.parseColor("#00C853"),
            Color.parseColor("#616161")
    };

    /**
     * Lists SIMs from the outer simCards field as "display name [slot]" with 1-based slots. The
     * row whose subscriber id matches BGService.getSubscriberId is tinted blue and the others
     * light grey.
     */
    class SimSelectAdapter extends ArrayAdapter<SimCard> {
        Context context;
        int layoutResourceId;

        public SimSelectAdapter(Context context, int layoutResourceId) {
            super(context, layoutResourceId, simCards);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            SimRowHolder holder = null;
            if (convertView == null) {
                convertView = View.inflate(getContext(), layoutResourceId, null);
                holder = new SimRowHolder(convertView);
                convertView.setTag(holder);

            } else {
                holder = (SimRowHolder) convertView.getTag();
            }

            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Asks for the current subscriber on every row bind, so rows redrawn after a tap in
            // the SIM dialog show the new choice.
            String currentSubscriberId = BGService.getSubscriberId(context, telManager);

            SimCard simCard = simCards.get(position);
            holder.nameView.setText(simCard.displayName + " [" + (simCard.slotIndex + 1) + "]");

            // The color filter is set on the ImageView itself, so it still applies after the image
            // resource is changed below.
            if (currentSubscriberId.equals(simCard.subscriberId)) {
                holder.iconView.setColorFilter(Color.BLUE);
            } else {
                holder.iconView.setColorFilter(Color.LTGRAY);
            }

            // Slots 1 and 2 get their own icons; any other slot uses a generic SIM icon.
            if ((simCard.slotIndex + 1) == 1) {
                holder.iconView.setImageResource(R.drawable.ic_sim_card_4_fragment_1);
            } else if ((simCard.slotIndex + 1) == 2) {
                holder.iconView.setImageResource(R.drawable.ic_sim_card_4_fragment_2);
            } else {
                holder.iconView.setImageResource(R.drawable.ic_sim_card_4_fragment_x);
            }

            return convertView;
        }

        @Override
        public int getCount() {
            if (simCards == null) return 0;

            return simCards.size();
        }

    }

    /**
     * Holds a SIM row's name and icon views so recycled rows skip findViewById.
     */
    static class SimRowHolder {
        public TextView nameView;
        public ImageView iconView;

        public SimRowHolder(View row) {
            nameView = (TextView) row.findViewById(R.id.tvName);
            iconView = (ImageView) row.findViewById(R.id.image);
        }
    }

    /**
     * Only READ_PHONE_STATE. hasPermission, requestPermission and onRequestPermissionsResult all
     * use this list, and it is what mobile queries need in order to read subscriber ids.
     */
    public static final String[] requiredPermissions = {Manifest.permission.READ_PHONE_STATE};
}
