/*
 * Shows how long apps were used in the chosen time range as a pie chart in one tab of
 * MainActivity, with a toolbar menu that edits the shared sort, include and range preferences.
 * Data flows from AppPreferences into loadData, which asks UsageStatsHelper for a list of
 * AppUsage, and then into drawPieChart, which turns that list into at most seven slices, a legend,
 * a centre total and a tap listener. refreshChart loads on an AsyncTask worker and draws on the
 * main thread. The preparing and reloadAfter flags stop it from starting a load while one is
 * running, and replay a request made during a load once that load ends. Loads start from
 * swipe-to-refresh, menu changes, resume while visible, and the first time the tab becomes
 * visible.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.chaoji.useing.R;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UsageChartFragment extends Fragment {

    /**
     * Host activity, taken in onCreateView; null until then, and buildChart and drawPieChart
     * return early while it is.
     */
    private Context context;
    private View rootView;
    /**
     * Result of the last loadData; null until the first load, which setMenuVisibility uses to tell
     * that nothing has loaded yet. drawPieChart sorts this same list in place when it has eight or
     * more items.
     */
    private ArrayList<AppUsage> appUsages;

    private SwipeRefreshLayout swipeRefresh;
    private ImageView widgetButton;
    private Toolbar toolbar;
    private PieChart pieChart;

    /**
     * Set from refreshChart's start of a load until its chart is drawn, so refreshChart skips
     * starting a second load on top of a running one.
     */
    private boolean preparing = false;
    /**
     * Set when refreshChart is skipped: the settings may have changed, so one more load follows.
     */
    private boolean reloadAfter = false;
    /**
     * When set, the background load waits 300 ms before querying.
     */
    private boolean delayLoad = false;

    /**
     * Assigned only in updateEmptyView, so it stays null until the first load finishes, and
     * onPreExecute skips its loading text until then.
     */
    private TextView emptyView;

    /**
     * Drawable and string resource ids for this tab, static so they can be read without an
     * instance.
     */
    public static int pieChartIcon = R.drawable.ic_pie_chart_tab;
    public static int pieChartTitle = R.string.chart_name;
    /**
     * Last value passed to setMenuVisibility; onResume reloads only while it is true.
     */
    private boolean menuVisible = false;

    /**
     * Creates the fragment with an empty arguments bundle; no arguments are read back.
     */
    public static UsageChartFragment newInstance() {
        UsageChartFragment fragment = new UsageChartFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initData();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // context must be set before initViews, because setupWidgetButton and setupMenu read it.
        context = getActivity();
        prepareState();
        rootView = inflater.inflate(R.layout.fragment_pie_chart, container, false);
        initViews();
        return rootView;
    }

    /**
     * Binds the views and wires swipe-to-refresh; nothing is loaded here, as loads come later from
     * setMenuVisibility, onResume, a swipe or the menu.
     */
    private void initViews() {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        pieChart = (PieChart) rootView.findViewById(R.id.pieChart);
        widgetButton = (ImageView) rootView.findViewById(R.id.btnWidgetAvailable);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshChart();
            }
        });
        // Drawn by the chart while it holds no data, e.g. between clear and the next setData.
        pieChart.setNoDataText("-");
        pieChart.setNoDataTextColor(Color.GRAY);

        setupWidgetButton();
        setupMenu();
        updateTitle();
    }

    private void setupWidgetButton() {
        widgetButton = (ImageView) rootView.findViewById(R.id.btnWidgetAvailable);

        // The button appears only when pinning is possible and the widget has not been added yet;
        // in every other case it is hidden.
        if (AppUtils.canPinWidget(context)) {
            if (AppPreferences.widgetAdded) {
                widgetButton.setVisibility(View.GONE);
            } else {
                widgetButton.setVisibility(View.VISIBLE);
            }
        } else {
            widgetButton.setVisibility(View.GONE);
        }

        widgetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked again on click, since the flag may have changed after the button was
                // shown.
                if (!AppPreferences.widgetAdded) {
                    AppUtils.pinWidget(getActivity());
                }
            }
        });
    }

    public void setupMenu() {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        // Clearing first keeps repeated calls from stacking copies of the menu items.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.main_grid_menu);
        Menu menu = toolbar.getMenu();


        final MenuItem sortAppTimeItem = menu.findItem(R.id.action_sort_app_time);
        final MenuItem sortNameItem = menu.findItem(R.id.action_sort_name);
        final MenuItem sortLastUseItem = menu.findItem(R.id.action_sort_last_use);
        final MenuItem exclusionItem = menu.findItem(R.id.action_exclusion_list);

        final MenuItem includeSystemItem = menu.findItem(R.id.action_include_system_apps);
        final MenuItem includeUninstalledItem = menu.findItem(R.id.action_include_uninstalled_apps);
        final MenuItem includeLauncherItem = menu.findItem(R.id.action_include_launcher_apps);

        final MenuItem rangeYearItem = menu.findItem(R.id.action_range_year);
        final MenuItem rangeMonthItem = menu.findItem(R.id.action_range_month);
        final MenuItem rangeWeekItem = menu.findItem(R.id.action_range_week);
        final MenuItem rangeDayItem = menu.findItem(R.id.action_range_day);

        // The count is the number of pieces after splitting hideList on ';', with trailing empty
        // pieces dropped by split, e.g. "a;b;" gives 2. A list with no ';' shows 0, and a null
        // hideList throws inside the try and also shows 0.
        try {
            if (AppPreferences.hideList.contains(";")) {
                String[] ls = AppPreferences.hideList.split(";");
                exclusionItem.setTitle(context.getString(R.string.exclusion_list) + " (" + ls.length + ")");
            } else {
                exclusionItem.setTitle(context.getString(R.string.exclusion_list) + " (0)");
            }
        } catch (Exception e) {
            exclusionItem.setTitle(context.getString(R.string.exclusion_list) + " (0)");
        }

        // Without usage access (BGService.mainShown false), the sort, exclusion and include items
        // are greyed out.
        sortAppTimeItem.setEnabled(BGService.mainShown);
        sortNameItem.setEnabled(BGService.mainShown);
        sortLastUseItem.setEnabled(BGService.mainShown);
        exclusionItem.setEnabled(BGService.mainShown);

        includeSystemItem.setEnabled(BGService.mainShown);
        includeUninstalledItem.setEnabled(BGService.mainShown);
        includeLauncherItem.setEnabled(BGService.mainShown);

        includeSystemItem.setCheckable(true);
        includeUninstalledItem.setCheckable(true);
        includeLauncherItem.setCheckable(true);


        // check as pref
        boolean includeSystem = AppPreferences.includeSystemApps;
        boolean includeUninstalled = AppPreferences.includeUninstalledApps;
        boolean includeLauncher = AppPreferences.includeLauncherApps;
        includeSystemItem.setChecked(includeSystem);
        includeUninstalledItem.setChecked(includeUninstalled);
        includeLauncherItem.setChecked(includeLauncher);

        // Sort codes: 1 app time, 2 last use, 3 name; 0 or any other value checks no sort item.
        switch (AppPreferences.mainGridSortOrder) {
            case 0:
                Log.d("usageAnalyzer", AppPreferences.mainGridSortOrder + ":");
                break;
            case 1:
                sortAppTimeItem.setChecked(true);
                Log.d("usageAnalyzer", AppPreferences.mainGridSortOrder + ":");
                break;
            case 2:
                sortLastUseItem.setChecked(true);
                Log.d("usageAnalyzer", AppPreferences.mainGridSortOrder + ":");
                break;
            case 3:
                sortNameItem.setChecked(true);
                Log.d("usageAnalyzer", AppPreferences.mainGridSortOrder + ":");
                break;
            default:
                break;
        }

        // Range codes: 0 year, 1 month, 2 week, 3 day; an unknown value checks the month item,
        // while updateTitle gives that value an empty title.
        switch (AppPreferences.mainUsageQueryRangeIndex) {
            case 0:
                rangeYearItem.setChecked(true);
                break;
            case 1:
            default:
                rangeMonthItem.setChecked(true);
                break;
            case 2:
                rangeWeekItem.setChecked(true);
                break;
            case 3:
                rangeDayItem.setChecked(true);
                break;
        }


        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                int id = item.getItemId();

                // Without usage access, a click changes no preference and only refreshes the title
                // below.
                if (BGService.mainShown) {
                    switch (id) {
                        case R.id.action_sort_app_time:
                            // Each setter stores the new value, and the item is checked by hand
                            // because the menu is not rebuilt here.
                            AppPreferences.getInstance(context).setMainGridSortOrder(1);
                            sortAppTimeItem.setChecked(true);
                            break;
                        case R.id.action_sort_name:
                            AppPreferences.getInstance(context).setMainGridSortOrder(3);
                            sortNameItem.setChecked(true);
                            break;
                        case R.id.action_sort_last_use:
                            AppPreferences.getInstance(context).setMainGridSortOrder(2);
                            sortLastUseItem.setChecked(true);
                            break;

                        case R.id.action_exclusion_list:
                            openExclusionList();
                            break;
                        case R.id.action_include_system_apps:
                            // Each toggle flips the static field, stores the result, then shows
                            // the stored value as the check state.
                            AppPreferences.getInstance(context).setIncludeSystemApps((!AppPreferences.includeSystemApps));
                            includeSystemItem.setChecked(AppPreferences.includeSystemApps);
                            break;
                        case R.id.action_include_uninstalled_apps:
                            AppPreferences.getInstance(context).setIncludeUninstalledApps((!AppPreferences.includeUninstalledApps));
                            includeUninstalledItem.setChecked(AppPreferences.includeUninstalledApps);
                            break;
                        case R.id.action_include_launcher_apps:
                            AppPreferences.getInstance(context).setIncludeLauncherApps((!AppPreferences.includeLauncherApps));
                            includeLauncherItem.setChecked(AppPreferences.includeLauncherApps);
                            break;
                        case R.id.action_range_year:
                            AppPreferences.getInstance(context).setMainUsageQueryRange(0);
                            rangeYearItem.setChecked(true);
                            break;
                        case R.id.action_range_month:
                            AppPreferences.getInstance(context).setMainUsageQueryRange(1);
                            rangeMonthItem.setChecked(true);
                            break;
                        case R.id.action_range_week:
                            AppPreferences.getInstance(context).setMainUsageQueryRange(2);
                            rangeWeekItem.setChecked(true);
                            break;
                        case R.id.action_range_day:
                            AppPreferences.getInstance(context).setMainUsageQueryRange(3);
                            rangeDayItem.setChecked(true);
                            break;
                    }

                    if (id != R.id.action_time_range) {
                        // Reloads in the background, as on resume and swipe.
                        refreshChart();
                    }

                    // Preferences are shared across tabs, so the list tab redoes its menu and title
                    // to match, and the tabs that read them reload.
                    refreshMainActivity();
                }
                updateTitle();

                // Returns false, reporting the click to the toolbar as not consumed.
                return false;
            }
        });
    }

    private void openExclusionList() {
        if (context != null) {
            // open SelectAppActivity
            Intent intent = new Intent();
            intent.setClass(context, SelectAppActivity.class);

            // Started from the activity, so the result with request code 1001 goes to the
            // activity's onActivityResult rather than this fragment's.
            getActivity().startActivityForResult(intent, 1001);
        }
    }

    private void refreshMainActivity() {
        // The cast throws if the host is not MainActivity; the catch only logs it.
        try {
            if (getActivity() != null) {
                MainActivity mainActivity = (MainActivity) getActivity();
                // The list tab may not exist yet; then only the event pages reload.
                if (mainActivity.appListFragment != null) {
                    mainActivity.appListFragment.setupMenu();
                    mainActivity.appListFragment.reloadData();
                    mainActivity.appListFragment.updateTitle();
                }
                // The history and distribution pages read the include settings too.
                mainActivity.reloadEventPages();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing before initViews has found the toolbar; a range index outside 0 to 3 leaves the
     * title blank.
     */
    public void updateTitle() {
        if (toolbar != null) {
            String title = "";
            switch (AppPreferences.mainUsageQueryRangeIndex) {
                case 3:
                    title = getString(R.string.range_day);
                    break;
                case 2:
                    title = getString(R.string.range_week);
                    break;
                case 1:
                    title = getString(R.string.range_month);
                    break;
                case 0:
                    title = getString(R.string.range_year);
                    break;
            }
            toolbar.setTitle(title);
        }
    }


    private void prepareState() {
    }

    private void initData() {
    }

    /**
     * Runs on the AsyncTask worker when called from refreshChart, or on the caller's thread when
     * called from buildChart. Without usage access it yields an empty list rather than null, so
     * the empty view shows the enable prompt.
     */
    private void loadData() {
        if (BGService.mainShown) {
            appUsages = UsageStatsHelper.getUsageStats(context,
                    AppPreferences.includeUninstalledApps,
                    AppPreferences.includeSystemApps,
                    AppPreferences.includeLauncherApps,
                    AppPreferences.includeGridMe,
                    AppPreferences.mainGridSortOrder,
                    AppPreferences.mainUsageQueryRangeIndex,
                    ""
            );
        } else {
            appUsages = new ArrayList<>();
        }
    }

    public void requestUsageAccess() {

    }


    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        this.menuVisible = menuVisible;

        // Loads only the first time the tab becomes visible; later visibility changes reuse the
        // data until a refresh.
        if (appUsages == null && this.menuVisible) {
            refreshChart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume while visible, so settings changed elsewhere show up.
        if (menuVisible) {
            refreshChart();
        }
    }

    public void onDataChanged() {

    }

    /**
     * Loads and draws on the calling thread, unlike refreshChart, and does not replay a
     * reloadAfter request.
     */
    public void buildChart() {
        if (context == null) {
            return;
        }
        try {
            preparing = true;
            loadData();
            if (rootView != null) {
                pieChart = (PieChart) rootView.findViewById(R.id.pieChart);
                drawPieChart(context, appUsages, pieChart);
            }
            // preparing is cleared on both paths; otherwise later refreshChart calls would keep
            // being skipped.
            preparing = false;
        } catch (Exception ex) {
            ex.printStackTrace();
            preparing = false;
        }
    }

    /**
     * Turns the list into chart entries, colours, a value formatter, a legend, centre text and a
     * tap listener, then hands the data to the chart. A null context or list leaves the chart as
     * it was.
     */
    private void drawPieChart(final Context context, List<AppUsage> itemLs, PieChart chart) {
        if (context == null) {
            return;
        }
        if (itemLs == null) {
            return;
        }

        // refreshChart draws on the main thread; the chart call below is made only there, should
        // buildChart be called from another thread.
        boolean isMainThread = (Looper.myLooper() == Looper.getMainLooper());

        if (chart != null) {
            final List<AppUsage> usages = itemLs;

            if (isMainThread) {
                chart.clear();
            }

            // The data set takes slice colours from this list by position.
            int[] colors = new int[]{
                    Color.parseColor("#2196F3"),
                    Color.parseColor("#7C4DFF"),
                    Color.parseColor("#109618"),
                    Color.parseColor("#FF9900"),
                    Color.parseColor("#DC3912"),
                    Color.parseColor("#64DD17"),

                    Color.parseColor("#1804f4"),
                    Color.parseColor("#E25668"),
                    Color.parseColor("#E28956"),
                    Color.parseColor("#E2CF56")
            };

            ArrayList<PieEntry> pieEntryLs = new ArrayList<>();
            // appUsageLs holds the same objects in the same order as usages, so entry indexes line
            // up with both.
            List<AppUsage> appUsageLs = new ArrayList<>();

            // Whatever the chosen sort, the six largest apps get slices and the rest "others"; the
            // list is sorted in place, so a slice's index still finds its app on a tap.
            if (usages.size() >= 8) {
                Collections.sort(usages, new Comparator<AppUsage>() {
                    @Override
                    public int compare(AppUsage a, AppUsage b) {
                        return Long.compare(b.usageTime, a.usageTime);
                    }
                });
            }

            for (int i = 0; i != itemLs.size(); i++) {
                AppUsage item = itemLs.get(i);
                appUsageLs.add(item);
            }

            long chartValueTotal = 0;
            for (int i = 0; i != appUsageLs.size(); i++) {
                long data = appUsageLs.get(i).usageTime;
                chartValueTotal += data;
            }

            // A zero total hides the chart; refreshChart's onPostExecute sets it visible again
            // after drawing.
            if (chartValueTotal == 0) {
                chart.setVisibility(View.GONE);
            }

            boolean noChartData = false;
            // With nothing to show, one placeholder slice is drawn in the first colour, which is
            // replaced here, and the legend is turned off below.
            if (chartValueTotal == 0) {
                colors[0] = Color.parseColor("#F5F5F5");
                noChartData = true;
            }

            int maxLabelLen = 20;

            // Large screens allow 35-character labels and others 20.
            if (context != null) {
                if (AppUtils.isLargeScreen(context)) {
                    maxLabelLen = 35;
                } else {
                    maxLabelLen = 20;
                }
            } else {
                maxLabelLen = 20;
            }

            if (chartValueTotal > 0) {
                // Under eight apps, every app gets its own slice, whose entry data i matches its
                // list index.
                if (appUsageLs.size() < 8) {
                    for (int i = 0; i != appUsageLs.size(); i++) {
                        AppUsage appUsage = appUsageLs.get(i);

                        // Stores the label on the AppUsage itself, falling back to the package
                        // name when the label is empty.
                        appUsage.label = AppUtils.getAppLabel(context, appUsage.packageName);
                        if (appUsage.label.equals("")) {
                            appUsage.label = appUsage.packageName;
                        }

                        String appName = appUsage.label;
                        // Whatever padRight returns, a label longer than 20 characters is cut to
                        // its first 19.
                        String labelToDisplay = AppUtils.padRight(appName, maxLabelLen);
                        if (labelToDisplay.length() > 20) {
                            labelToDisplay = labelToDisplay.substring(0, 19);
                        }

                        pieEntryLs.add(new PieEntry(appUsage.usageTime, labelToDisplay, i));
                    }
                } else {
                    // With eight or more apps, the first six of the sorted list become slices and
                    // the rest are summed into an others slice with entry data 6; e.g. ten apps
                    // give six slices plus one for apps 7 to 10.
                    long otherTotal = 0;

                    for (int i = 0; i != appUsageLs.size(); i++) {
                        AppUsage appUsage = appUsageLs.get(i);
                        String pkgName = appUsage.packageName;
                        String appName = "";

                        appName = AppUtils.getAppLabel(context, appUsage.packageName);

                        // A name containing CJK text gets half the limit: with a limit of 20, a
                        // CJK name is ellipsized past 10 characters, any other name only past 20.
                        boolean isCJK = AppUtils.containsCjk(appName.trim());
                        if (isCJK) {
                            if (appName.length() > (maxLabelLen / 2)) {
                                appName = AppUtils.ellipsize(appName, maxLabelLen, isCJK);
                            }
                        } else {
                            if (appName.length() > maxLabelLen) {
                                appName = AppUtils.ellipsize(appName, maxLabelLen, isCJK);
                            }
                        }
                        // After ellipsizing, a name still over 20 characters is cut to 19 before
                        // padding.
                        if (appName.length() > 20) {
                            appName = appName.substring(0, 19);
                        }

                        String labelToDisplay = AppUtils.padRight(appName, maxLabelLen);

                        if (i < 6) {
                            pieEntryLs.add(new PieEntry(appUsage.usageTime, labelToDisplay + "", i));
                        } else {
                            otherTotal += appUsage.usageTime;
                        }
                    }

                    // No others slice is added when the remaining apps sum to zero.
                    if (otherTotal > 0) {
                        String appName = getString(R.string.others);
                        pieEntryLs.add(new PieEntry(otherTotal, appName + "", 6));
                    }
                }
            } else {
                // Placeholder slice with an empty label, which the tap listener ignores.
                pieEntryLs.add(new PieEntry(1.0f, "", 1));
            }

            float maxLeft = -99999;
            if (chartValueTotal > 0) {
                for (int i = 0; i != pieEntryLs.size(); i++) {
                    PieEntry pe = pieEntryLs.get(i);
                    if (pe.getValue() > maxLeft) {
                        maxLeft = pe.getValue();
                    }
                }
            }

            PieDataSet set1;

            set1 = new PieDataSet(pieEntryLs, "");
            set1.setColors(colors);

            set1.setSliceSpace(0f);

            // Font sizes come from dimension resources passed through pxToDp.
            int fontSize = 12;
            int dataFontSize = 12;
            if (context != null) {
                fontSize = AppUtils.pxToDp(context, context.getResources().getDimension(R.dimen.pie_chart_font_size_dp));
                dataFontSize = AppUtils.pxToDp(context, context.getResources().getDimension(R.dimen.pie_chart_percent_font_size_dp));
            } else {
                fontSize = 12;
                dataFontSize = 10;
            }

            PieData data2 = new PieData();
            data2.setDataSet(set1);

            // With percent values on, the formatter below receives each slice's share of the
            // total, not its time.
            chart.setUsePercentValues(true);
            data2.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    DecimalFormat dformat = new DecimalFormat("###,###,###");

                    // A slice of exactly 100 % or under 5 % shows no number; any other share is
                    // rounded to a whole number, e.g. 37.6 becomes "38%" and 4.9 shows nothing.
                    if (value == 100) {
                        return "";
                    } else if (value >= 5) {
                        String text = dformat.format(value) + "%";
                        return text;
                    } else {
                        return "";
                    }
                }
            });

            data2.setDrawValues(true);
            data2.setValueTextColor(Color.WHITE);
            data2.setValueTextSize((float) dataFontSize);

            Legend l = chart.getLegend();

            l.setEnabled(true);
            l.setWordWrapEnabled(true);
            l.setTextColor(Color.DKGRAY);
            l.setTextSize((float) fontSize);
            l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
            l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
            l.setOrientation(Legend.LegendOrientation.VERTICAL);
            l.setDrawInside(false);
            l.setWordWrapEnabled(true);
            l.setYEntrySpace(0f);
            l.setXEntrySpace(0f);
            l.setXOffset(0f);
            l.setYOffset(-50f);
            l.setFormToTextSpace(0f);

            chart.getLegend().setPosition(Legend.LegendPosition.LEFT_OF_CHART_CENTER);

            if (noChartData) {
                chart.getLegend().setEnabled(false);
            }

            // Total of the usage times of every app in the list, not just those of the six
            // largest.
            String totalValStr = AppUtils.formatShortDurationDecimal(context, chartValueTotal);

            String totalLine = "";
            // formatShortDurationDecimal returns "-" when there is nothing to show, and then the second line
            // of the center text is left off.
            if (totalValStr.equals("-")) {
                totalLine = "";
            } else {
                totalLine = "\n" + totalValStr;
            }

            // With hideCenterTitle set, only the total shows, and trim drops its leading newline.
            if (!AppPreferences.hideCenterTitle) {
                chart.setCenterText(getString(R.string.used_time) + totalLine);
            } else {
                chart.setCenterText(totalLine.trim());
            }

            chart.setCenterTextSize(fontSize);
            chart.setCenterTextColor(Color.DKGRAY);

            chart.getDescription().setText("");

            chart.setData(data2);
            chart.setEntryLabelTextSize(fontSize);
            chart.setEntryLabelColor(Color.WHITE);

            // Slice names are not drawn on the pie; they appear only in the legend.
            chart.setDrawSliceText(false);
            chart.setRotationEnabled(false);
            chart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
                @Override
                public void onValueSelected(Entry entry, Highlight h) {
                    // A tap on a named slice opens that app's summary, using the highlight's x as
                    // the index into usages. The others slice shows a toast with its summed time,
                    // the placeholder's empty label does nothing, and any exception is swallowed.
                    try {
                        PieEntry pieEntry = (PieEntry) entry;

                        if (pieEntry != null) {
                            if (!pieEntry.getLabel().equals("")) {
                                // The entry's value is the raw usage time, cast back to long for
                                // formatting.
                                String timeStr = AppUtils.formatDuration((long) pieEntry.getValue());
                                String othersStr = getString(R.string.others);

                                // Labels are padded, so they are trimmed before comparing with the
                                // others string.
                                if (!pieEntry.getLabel().trim().equals(othersStr)) {
                                    int idx = (int) h.getX();
                                    final AppUsage appUsage = usages.get(idx);
                                    if (appUsage != null) {
                                        AppTimeFragment.openAppSummary(UsageChartFragment.this.context, appUsage, false, new ArrayList<String>());
                                    } else {
                                        showToast(pieEntry.getLabel().trim() + "\n\n" + timeStr);
                                    }
                                } else {
                                    showToast(pieEntry.getLabel().trim() + "\n\n" + timeStr);
                                }
                            }
                        }
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onNothingSelected() {

                }
            });

            chart.setHoleColor(android.graphics.Color.TRANSPARENT);
            chart.setTransparentCircleRadius(0);

            chart.offsetLeftAndRight(0);

            float shiftVal = 0f;
            chart.setExtraOffsets(shiftVal, shiftVal, shiftVal, shiftVal);

            final boolean hasChartVal = chartValueTotal > 0;

            if (hasChartVal) {
                AppUtils.pxToDp(context, context.getResources().getDimension(R.dimen.daily_net_chart_width_half_pie_chart_shift));
                float pieWidth = chart.getWidth();
                Log.d("usageAnalyzer", "*** Pie width: " + pieWidth);
            } else {
                // With no usage, the centre text is drawn in a lighter grey.
                chart.setCenterTextColor(Color.LTGRAY);
            }
        }
    }

    private void showToast(String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * With usage access, the empty view shows a plain no-info message; without it, it shows a
     * prompt whose tap opens the usage access settings.
     */
    private void updateEmptyView() {
        emptyView = (TextView) rootView.findViewById(R.id.emptyView);
        emptyView.setText(getString(R.string.no_info));
        if (BGService.mainShown) {
            if (emptyView != null) {
                emptyView.setText(getString(R.string.no_info));
            }
            // Drops any click handler left from an earlier no-access state.
            AppUtils.removeStrikeThrough(emptyView);
            emptyView.setOnClickListener(null);
        } else {
            if (emptyView != null) {
                emptyView.setText(getString(R.string.enable_usage_statistics));
            }

            emptyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    // Checked because the tap can come after the fragment is detached or while the
                    // activity is finishing.
                    if (mainActivity != null && !mainActivity.isFinishing()) {
                        mainActivity.openUsageAccessSettings();
                    }
                }
            });
        }
    }

    /**
     * Synchronized, and it returns early while preparing is set, so concurrent calls do not start
     * overlapping loads; one more load then follows the running one. Nothing happens before the
     * view exists.
     */
    public synchronized void refreshChart() {
        try {
            if (preparing) {
                reloadAfter = true;
                return;
            }
            if (rootView != null) {
                // Set on the calling thread before the task starts, so a second call in between is
                // deferred.
                preparing = true;
                new AsyncTask<Integer, Void, Void>() {

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        // Runs on the main thread, so the chart can be cleared and the refresh
                        // spinner started here.
                        pieChart = (PieChart) rootView.findViewById(R.id.pieChart);
                        pieChart.clear();
                        if (emptyView != null && context != null) {
                            emptyView.setText(context.getString(R.string.loading));
                        }
                        pieChart.invalidate();
                        if (swipeRefresh != null) {
                            swipeRefresh.setRefreshing(true);
                        }
                    }

                    @Override
                    protected Void doInBackground(Integer... params) {
                        if (delayLoad) {
                            try {
                                Thread.sleep(300);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        long startTime = System.currentTimeMillis();
                        Log.d("usageAnalyzer", "**** doPrepareChartAsync");

                        // Only the data is loaded on the worker thread; onPostExecute draws the
                        // chart on the main thread.
                        try {
                            // A failing load is logged; appUsages then keeps its earlier value, or
                            // stays null before the first load.
                            loadData();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        long duration = System.currentTimeMillis() - startTime;
                        Log.d("usageAnalyzer", "**** doPrepareChartAsync completed: " + duration + "ms");
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        try {
                            // Runs on the main looper, so drawPieChart clears the chart before
                            // filling it.
                            drawPieChart(context, appUsages, pieChart);
                            pieChart.setVisibility(View.VISIBLE);
                            pieChart.invalidate();
                            if (swipeRefresh != null) {
                                swipeRefresh.setRefreshing(false);
                            }
                            updateEmptyView();
                            // The empty view shows only when the loaded list has no items; a null
                            // list throws here and the exception is logged.
                            if (appUsages.size() > 0) {
                                emptyView.setVisibility(View.GONE);
                            } else {
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        // Cleared after the catch so a failed draw does not block later refreshes;
                        // a deferred request then starts exactly one fresh load.
                        preparing = false;
                        if (reloadAfter) {
                            reloadAfter = false;
                            refreshChart();
                        }

                        super.onPostExecute(aVoid);
                    }
                }.execute(0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
