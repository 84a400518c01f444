/*
 * Shows a grid of apps with their used time, loaded on an AsyncTask from UsageStatsHelper using
 * the filter, sort and range values held in AppPreferences' static fields. The toolbar menu writes
 * those settings through AppPreferences, then rebuilds itself, retitles, reloads this grid and
 * asks MainActivity to refresh the chart and event tabs. Loads start from swipe-to-refresh, from
 * the tab first becoming visible with no data, and from resume while visible; the preparing flag
 * keeps them from overlapping. The adapter reads appUsages and maxUsageTime directly, and both are
 * replaced when a load ends on the main thread. Static helpers also open an app's summary and draw
 * its distribution chart.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chaoji.useing.R;
import com.github.mikephil.charting.charts.BarChart;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Apps-grid tab: each app's used time for the range chosen in preferences, with the same settings
 * as the app-time widget. It shares main_grid_menu with the pie-chart tab.
 */
public class AppTimeFragment extends Fragment {
    public static int iconRes = R.drawable.ic_apps_tab;
    public static int titleRes = R.string.apps_time;

    /**
     * The two arrays are parallel and indexed by the stored range code, so their order must match
     * codes 0 to 3 as rangeIndex reads them.
     */
    private static final int[] rangeItems = {R.id.action_range_year, R.id.action_range_month, R.id.action_range_week, R.id.action_range_day};
    private static final int[] rangeTitles = {R.string.range_year, R.string.range_month, R.string.range_week, R.string.range_day};

    private Context context;
    private View rootView;
    private Toolbar toolbar;
    private SwipeRefreshLayout swipeRefresh;
    private TextView emptyView;
    private AppTimeAdapter adapter;
    /**
     * Null until the first load finishes; setMenuVisibility treats null as never loaded, and the
     * adapter then counts 0 cells.
     */
    private ArrayList<AppUsage> appUsages;
    /**
     * Largest usageTime in the current list, used as the 100% mark for every cell's bar; 0 draws
     * every bar empty.
     */
    private long maxUsageTime = 0;
    /**
     * Set while a load runs and cleared only in onPostExecute, so a second refresh during a load
     * is ignored.
     */
    private boolean preparing = false;
    /**
     * Last value passed to setMenuVisibility; onResume reloads only while it is true.
     */
    private boolean menuVisible = false;

    public static AppTimeFragment newInstance() {
        AppTimeFragment fragment = new AppTimeFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // context and the views are set here, so setupMenu, updateTitle and reloadData do nothing
        // useful before this runs; they check toolbar or rootView for that.
        context = getActivity();
        rootView = inflater.inflate(R.layout.fragment_app_time, container, false);

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        emptyView = (TextView) rootView.findViewById(R.id.emptyView);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // If a load is already running, reloadData returns at once and the spinner is
                // turned off when the running load ends.
                reloadData();
            }
        });

        GridView gridView = (GridView) rootView.findViewById(R.id.gvApps);
        // The empty view shows whenever the adapter counts 0 cells, including before the first
        // load.
        gridView.setEmptyView(emptyView);
        adapter = new AppTimeAdapter(context, R.layout.apptime_grid_cell);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes appUsages directly, since the adapter draws from that same
                // list.
                AppUsage usage = appUsages.get(position);
                // An uninstalled app has no summary to show, as on the history and storage tabs.
                if (AppUtils.isPackageInstalled(usage.packageName, context)) {
                    openAppSummary(context, usage, false, new ArrayList<EventState>());
                } else {
                    Toast.makeText(context, context.getString(R.string.app_uninstalled), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Menu and title are set up once the toolbar exists; the data is loaded later, when the
        // tab becomes visible.
        setupMenu();
        updateTitle();
        return rootView;
    }

    /**
     * Public so the pie-chart tab can call it after changing the shared settings. The menu is
     * cleared first, so repeated calls do not stack items.
     */
    public void setupMenu() {
        // When called before onCreateView, for example from another tab, there is no toolbar and
        // nothing happens.
        if (toolbar == null) return;
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.main_grid_menu);
        Menu menu = toolbar.getMenu();

        // "a;b;" counts as 2, as on the pie-chart tab.
        int excluded = AppPreferences.hideList.contains(";") ? AppPreferences.hideList.split(";").length : 0;
        menu.findItem(R.id.action_exclusion_list).setTitle(context.getString(R.string.exclusion_list) + " (" + excluded + ")");

        // Without usage access none of the filters can apply, so they are greyed out.
        int[] filterItems = {R.id.action_sort_app_time, R.id.action_sort_name, R.id.action_sort_last_use, R.id.action_exclusion_list,
                R.id.action_include_system_apps, R.id.action_include_uninstalled_apps, R.id.action_include_launcher_apps};
        for (int id : filterItems) {
            // The range items are not in this list and stay enabled, but the click listener still
            // drops them while mainShown is false.
            menu.findItem(id).setEnabled(BGService.mainShown);
        }
        menu.findItem(R.id.action_include_system_apps).setChecked(AppPreferences.includeSystemApps);
        menu.findItem(R.id.action_include_uninstalled_apps).setChecked(AppPreferences.includeUninstalledApps);
        menu.findItem(R.id.action_include_launcher_apps).setChecked(AppPreferences.includeLauncherApps);

        // Sort codes are 1 = app time, 2 = last use and 3 = name; 0 checks none.
        switch (AppPreferences.mainGridSortOrder) {
            case 1:
                menu.findItem(R.id.action_sort_app_time).setChecked(true);
                break;
            case 2:
                menu.findItem(R.id.action_sort_last_use).setChecked(true);
                break;
            case 3:
                menu.findItem(R.id.action_sort_name).setChecked(true);
                break;
        }
        // rangeIndex turns a bad stored code into month, so findItem always gets one of the four
        // range ids.
        menu.findItem(rangeItems[rangeIndex()]).setChecked(true);

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                // The range parent only opens its submenu.
                if (!BGService.mainShown || id == R.id.action_time_range) return false;

                AppPreferences preferences = AppPreferences.getInstance(context);
                switch (id) {
                    case R.id.action_sort_app_time:
                        preferences.setMainGridSortOrder(1);
                        break;
                    case R.id.action_sort_last_use:
                        preferences.setMainGridSortOrder(2);
                        break;
                    case R.id.action_sort_name:
                        preferences.setMainGridSortOrder(3);
                        break;
                    case R.id.action_exclusion_list:
                        // The result reaches MainActivity, which reloads the tabs.
                        getActivity().startActivityForResult(new Intent(context, SelectAppActivity.class), 1001);
                        // Returns without reloading here, since nothing changes until the picked
                        // list comes back.
                        return true;
                    case R.id.action_include_system_apps:
                        preferences.setIncludeSystemApps(!AppPreferences.includeSystemApps);
                        break;
                    case R.id.action_include_uninstalled_apps:
                        preferences.setIncludeUninstalledApps(!AppPreferences.includeUninstalledApps);
                        break;
                    case R.id.action_include_launcher_apps:
                        preferences.setIncludeLauncherApps(!AppPreferences.includeLauncherApps);
                        break;
                    default:
                        // Any other id is matched against the range items, and index i becomes the
                        // stored range code; for example, the week item stores 2.
                        for (int i = 0; i != rangeItems.length; i++) {
                            if (id == rangeItems[i]) preferences.setMainUsageQueryRange(i);
                        }
                        break;
                }

                // The menu is rebuilt first, so the new checks and counts show before the slower
                // reload starts.
                setupMenu();
                updateTitle();
                reloadData();
                refreshPieChart();
                return true;
            }
        });
    }

    /**
     * The pie-chart, history and distribution tabs read the same settings; each is reloaded only
     * once its view exists.
     */
    private void refreshPieChart() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity == null) return;
        // A non-null view means the chart fragment's onCreateView has run, so its toolbar and
        // chart exist.
        if (mainActivity.usageChartFragment != null && mainActivity.usageChartFragment.getView() != null) {
            mainActivity.usageChartFragment.setupMenu();
            mainActivity.usageChartFragment.updateTitle();
            mainActivity.usageChartFragment.refreshChart();
        }
        mainActivity.reloadEventPages();
    }

    // Range codes are 0 = year, 1 = month, 2 = week and 3 = day; an unknown code counts as month.
    private static int rangeIndex() {
        int index = AppPreferences.mainUsageQueryRangeIndex;
        // Example: a stored 7 or -1 gives 1, so the month title and menu item are used.
        return (index >= 0 && index < rangeItems.length) ? index : 1;
    }

    public void updateTitle() {
        // Guards calls from other tabs that come before this view has been created.
        if (toolbar != null && context != null) {
            toolbar.setTitle(context.getString(rangeTitles[rangeIndex()]));
        }
    }

    /**
     * Loads off the main thread. Skipped before the view exists and while a load runs.
     */
    public void reloadData() {
        if (rootView == null || preparing) return;
        preparing = true;
        swipeRefresh.setRefreshing(true);
        // While the grid is empty during the load, the empty view reads as loading.
        emptyView.setText(context.getString(R.string.loading));

        new AsyncTask<Void, Void, ArrayList<AppUsage>>() {
            @Override
            protected ArrayList<AppUsage> doInBackground(Void... params) {
                ArrayList<AppUsage> usages = new ArrayList<>();
                try {
                    // Without usage access the list stays empty, and updateEmptyView later asks
                    // for that access.
                    if (BGService.mainShown) {
                        usages = UsageStatsHelper.getUsageStats(context, AppPreferences.includeUninstalledApps, AppPreferences.includeSystemApps,
                                AppPreferences.includeLauncherApps, AppPreferences.includeGridMe,
                                AppPreferences.mainGridSortOrder, AppPreferences.mainUsageQueryRangeIndex, "");
                    }
                    // Labels and icons are looked up here, so the cells only read them.
                    for (AppUsage usage : usages) {
                        usage.label = AppUtils.getAppLabel(context, usage.packageName);
                        // getAppLabel gives "" for an app that is not installed, so such cells
                        // show the package name.
                        if (usage.label.equals("")) {
                            usage.label = usage.packageName;
                        }
                        // Each package's icon enters MainActivity's shared cache once; a null icon
                        // is not stored, so it is looked up again on the next load.
                        if (MainActivity.iconCache.get(usage.packageName) == null) {
                            Drawable icon = AppUtils.getAppIcon(context, usage.packageName);
                            if (icon != null) {
                                MainActivity.iconCache.put(usage.packageName, icon);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failure in getUsageStats leaves the empty list; a failure in the loop
                    // returns the list with labels set only up to that point.
                    e.printStackTrace();
                }
                return usages;
            }

            @Override
            protected void onPostExecute(ArrayList<AppUsage> usages) {
                // Runs on the main thread, so swapping the list and notifying the adapter cannot
                // overlap getView.
                appUsages = usages;
                maxUsageTime = 0;
                for (AppUsage usage : usages) {
                    // Example: times of 10, 120 and 30 minutes leave maxUsageTime at the
                    // 120-minute value.
                    maxUsageTime = Math.max(maxUsageTime, usage.usageTime);
                }
                adapter.notifyDataSetChanged();
                swipeRefresh.setRefreshing(false);
                updateEmptyView();
                // Cleared last, after the views are updated, so the next reload can start.
                preparing = false;
            }
        }.execute();
    }

    /**
     * Without usage access the empty view says so and opens the usage-access settings on tap.
     */
    private void updateEmptyView() {
        // BGService.mainShown decides between the no-data text and the request for usage access.
        if (BGService.mainShown) {
            emptyView.setText(context.getString(R.string.no_info));
            // Clears any earlier listener, so after access is granted a tap on the empty view no
            // longer opens settings.
            emptyView.setOnClickListener(null);
        } else {
            emptyView.setText(context.getString(R.string.enable_usage_statistics));
            emptyView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MainActivity mainActivity = (MainActivity) getActivity();
                    // The tap can come after the activity is closing, so it is checked before
                    // opening settings.
                    if (mainActivity != null && !mainActivity.isFinishing()) {
                        mainActivity.openUsageAccessSettings();
                    }
                }
            });
        }
    }

    /**
     * A load starts the first time the tab is shown with no data yet.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        this.menuVisible = menuVisible;
        // A load that is already running is not restarted, because reloadData checks preparing.
        if (menuVisible && appUsages == null) {
            reloadData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the visible tab reloads on resume.
        if (menuVisible) {
            reloadData();
        }
    }

    /**
     * Hands the app to AppSummaryActivity through Appi.pendingUsage, which that screen takes once.
     */
    public static void openAppSummary(Context context, AppUsage usage, boolean showToolbar, List<?> history) {
        if (context == null || usage == null) return;

        // Set before startActivity, so the value is in place when the summary screen reads it.
        Appi.pendingUsage = usage;

        Intent intent = new Intent();
        intent.setClass(context, AppSummaryActivity.class);
        context.startActivity(intent);
    }

    /**
     * Replaces the chart in chartHolderLayout with the app's week of usage, by hour or by weekday
     * as the summary's chart-type spinner last stored.
     */
    public static void drawDistributionChart(Context context, LinearLayout chartHolderLayout, AppUsage usage, View rootView) {
        if (context == null || chartHolderLayout == null || usage == null) return;

        // Any earlier chart is removed, so repeated calls leave exactly one chart in the holder.
        chartHolderLayout.removeAllViews();
        BarChart chart = new BarChart(context);
        chartHolderLayout.addView(chart, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));

        // Stored index 0 passes mode 0 and every other index passes mode 1, so only two modes ever
        // reach the helpers.
        int mode = AppPreferences.chartDistributionModeIndex == 0 ? 0 : 1;
        // The same mode goes to both helpers, so the totals are keyed the way the chart expects.
        Hashtable<Integer, Long> totals = UsageChartHelper.collectUsageTotals(context, usage.packageName, mode);
        UsageChartHelper.showUsageChart(context, chart, Color.parseColor("#42A5F5"), 13, totals, mode);
    }

    /**
     * One row per usage event: its start and its duration.
     */
    public static class UsageEventAdapter extends ArrayAdapter<EventState> {
        private final int layoutRes;

        public UsageEventAdapter(Context context, int layoutRes, List<EventState> items) {
            super(context, layoutRes, items);
            this.layoutRes = layoutRes;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when given; both texts are set on every call.
            if (convertView == null) {
                convertView = View.inflate(getContext(), layoutRes, null);
            }
            EventState item = getItem(position);
            ((TextView) convertView.findViewById(R.id.tvDate)).setText(DateUtils.formatDateTime(getContext(), item.event.getTimeStamp(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL));
            ((TextView) convertView.findViewById(R.id.tvDuration)).setText(AppUtils.formatShortDurationDecimal(getContext(), item.duration));
            return convertView;
        }
    }

    /**
     * Reads appUsages on every call, since each load replaces the list.
     */
    class AppTimeAdapter extends ArrayAdapter<AppUsage> {
        private final int layoutRes;

        AppTimeAdapter(Context context, int layoutRes) {
            // No list is given to the base adapter, so it holds no items; getCount and getView
            // read appUsages instead.
            super(context, layoutRes);
            this.layoutRes = layoutRes;
        }

        @Override
        public int getCount() {
            // Zero until the first load finishes, so the grid shows its empty view.
            return appUsages == null ? 0 : appUsages.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AppViewHolder holder;
            // A new cell gets an AppViewHolder stored as its tag; a recycled cell reuses it and
            // skips the view lookups.
            if (convertView == null) {
                convertView = View.inflate(getContext(), layoutRes, null);
                holder = new AppViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (AppViewHolder) convertView.getTag();
            }

            AppUsage usage = appUsages.get(position);
            // Records which package the cell now shows, since a recycled holder may have held
            // another one.
            holder.packageName = usage.packageName;
            holder.nameView.setText(usage.label);
            holder.timeView.setText(AppUtils.formatShortDurationDecimal(getContext(), usage.usageTime));

            Drawable icon = MainActivity.iconCache.get(usage.packageName);
            // Cells only read the cache that the load filled; a missing icon shows the default
            // image instead of the recycled cell's old icon.
            if (icon != null) {
                holder.iconView.setImageDrawable(icon);
            } else {
                holder.iconView.setImageResource(R.drawable.ic_default_app_icon);
            }

            // The bar shows the share of the most used app's time.
            holder.progressBar.setMax(100);
            // Example: 30 minutes against a 120-minute maximum gives 30*100/120 = 25; multiplying
            // before dividing keeps whole percents, and a maximum of 0 gives 0 without dividing.
            holder.progressBar.setProgress(maxUsageTime > 0 ? (int) (usage.usageTime * 100 / maxUsageTime) : 0);
            return convertView;
        }
    }
}
