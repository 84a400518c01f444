/*
 * Shows statistics from the device call log as one of three charts: a pie of talk time per phone
 * number, a pie of connected-call counts per call type, or a bar chart of talk time by hour of day
 * or day of week. The creation path runs onCreateView, then init, then refreshAll. That path binds
 * the views, shows either the charts or a permission prompt, queries the call log into the shared
 * callRecords list, draws the chart chosen in AppPreferences, and rebuilds the toolbar menu and
 * title. Toolbar clicks store the chosen chart type, distribution mode or date range in
 * AppPreferences and then redraw, querying again first when the range changes. All three drawing
 * methods take their data only from callRecords, so a query must run before a draw for the chart
 * to match the current range.
 */
package info.selmevia.usageanalyzer;

import android.Manifest;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.chaoji.useing.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

/**
 * Fragment page that owns the call-log query and its charts. Its state lives in the view
 * references, the callRecords list and the dataLoaded flag. Everything else, including chart type,
 * range and distribution mode, is read from AppPreferences each time it is needed.
 */
public class CallStatFragment extends Fragment {

    /**
     * Runtime permission that hasPermission checks and requestPermission asks for; the same array
     * is handed to PermissionUtil when a permission result arrives.
     */
    public static final String[] permissions = {
            Manifest.permission.READ_CALL_LOG
    };

    /**
     * Set from getActivity() in onCreateView and null before that; hasPermission, updateCharts,
     * loadCallLog, queryCallLog and the draw methods all check it, so nothing is queried or drawn
     * until the view has been created.
     */
    private Context context;
    /**
     * Inflated layout through which bindViews, setupToolbar and updateCharts find every child
     * view; bindViews and setupToolbar use it directly, so they may only run after onCreateView.
     */
    private View rootView;

    /**
     * Chart views are looked up again by updateCharts on each call; only the one matching the
     * chart type is made visible.
     */
    private PieChart pieChart;
    private PieChart pieChartType;
    private BarChart barChart;
    private Toolbar toolbar;
    private RelativeLayout chartLayout;

    /**
     * Menu item references are fetched again each time setupToolbar inflates the menu, and
     * updateMenuState skips any item that is still null.
     */
    private MenuItem distributionHourItem;
    private MenuItem distributionWeekdayItem;
    private MenuItem chartPersonItem;
    private MenuItem chartTypeItem;
    private MenuItem chartDistributionItem;
    private MenuItem rangeYearItem;
    private MenuItem rangeMonthItem;
    private MenuItem rangeWeek2Item;
    private MenuItem rangeWeekItem;
    private MenuItem distributionItem;
    /**
     * Found in setupToolbar; onConfigurationChanged hides it in landscape and shows it in
     * portrait, and leaves it alone while it is still null.
     */
    private View dummyFooter;
    private RelativeLayout permissionLayout;
    private Button permissionButton;

    /**
     * 0 means the by-hour distribution and 1 the by-weekday one; initDistributionMode and the menu
     * handler keep it equal to AppPreferences.distributionCallChartIndex, which is the value
     * drawDistributionBar and updateMenuState actually read.
     */
    public int distributionMode = 0;

    /**
     * Connected calls in the selected range. queryCallLog clears and refills this same list
     * object, and the three draw methods read it.
     */
    private List<CallRecord> callRecords = new ArrayList<>();
    private boolean menuVisible = false;

    /**
     * Set by queryCallLog once a query returns at least one row, and never reset here;
     * refreshOnResume queries again only while it is false, so a range that returned no rows is
     * queried again on every resume.
     */
    private boolean dataLoaded = false;

    /**
     * Creates the fragment with an empty arguments bundle; nothing in this class reads arguments
     * back.
     */
    public static CallStatFragment newInstance() {
        CallStatFragment fragment = new CallStatFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only initData runs here and its body is empty; the views and the call log are handled
        // later in onCreateView and onResume.
        initData();
    }

    private void initData() {
    }

    /**
     * Copies the stored distribution index into distributionMode and turns any value other than 0
     * or 1 into 1, writing that back so the field and the preference agree. For example, a stored
     * 2 becomes 1, the weekday view. The write-back goes through
     * AppPreferences.getInstance(context), so this runs only after context has been assigned.
     */
    private void initDistributionMode() {
        distributionMode = AppPreferences.distributionCallChartIndex;
        if (distributionMode != 1
                && distributionMode != 0)
        {
            distributionMode = 1;
            AppPreferences.getInstance(context).setDistributionCallChartIndex(1);
        }
    }

    /**
     * Order matters here. context is set first because initDistributionMode and every later step
     * check or use it. rootView must be inflated before init, whose refreshAll finds every view
     * through rootView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = this.getActivity();

        initDistributionMode();

        rootView = inflater.inflate(R.layout.fragment_call, container, false);

        init();
        return rootView;
    }

    public static int iconRes = R.drawable.ic_call_stat;
    public static int titleRes = R.string.phone_call_stat;

    /**
     * Runs the full refresh once when the view is created; onResume later runs refreshOnResume,
     * which queries again only if no rows have been loaded yet.
     */
    private void init()
    {
        refreshAll();
    }

    /**
     * Both branches rebind the views so the prompt or the charts show according to the current
     * grant, which may have changed while the fragment was paused. With the grant, data is
     * reloaded and redrawn only while no query has returned rows yet; the menu and title are not
     * rebuilt on this path.
     */
    private void refreshOnResume() {
        if (!hasPermission()) {
            bindViews();
        }else{

            bindViews();

            if (!dataLoaded) {
                reloadData();
            }
        }
    }

    /**
     * Called from the permission button. Without the grant it asks through the activity with
     * request code 10001, the code that onRequestPermissionsResult checks; if the grant is already
     * held it just runs a full refresh.
     */
    private void requestPermission() {
        if (!hasPermission()) {
            ActivityCompat.requestPermissions(
                    getActivity(),
                    permissions,
                    10001);
        }else{
            refreshAll();
        }
    }

    public void onPageShown() {
    }

    public void onPageHidden() {
    }

    /**
     * The isResumed check keeps refreshAll from running on a fragment that has not yet finished
     * view setup and resume, when rootView or context may still be null.
     */
    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        menuVisible = visible;
        // The range is shared with the call-log page, so a page shown again is reloaded and
        // retitled.
        if (visible && isResumed()) {
            refreshAll();
        }
    }

    /**
     * Full refresh in a fixed order. bindViews runs first so the charts or the prompt match the
     * grant. The query comes next so callRecords holds the current range before updateCharts draws
     * it. setupToolbar follows, and updateTitle runs last because updateMenuState inside
     * setupToolbar sets a generic title that updateTitle replaces.
     */
    private void refreshAll() {
        bindViews();

        loadCallLog();
        updateCharts();
        setupToolbar();
        updateTitle();
    }

    /**
     * Looks the views up again on each call. setOnClickListener replaces any earlier listener, so
     * repeated calls do not stack click handlers on the button.
     */
    private void bindViews() {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        chartLayout = (RelativeLayout) rootView.findViewById(R.id.chartLayout);
        permissionLayout = (RelativeLayout) rootView.findViewById(R.id.permissionLayout);
        permissionButton = (Button) rootView.findViewById(R.id.btnPermission);
        permissionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestPermission();
            }
        });

        // Without the grant the toolbar and chart area are hidden and only the permission prompt
        // is shown; with it the reverse holds.
        if (!hasPermission()){
            toolbar.setVisibility(View.GONE);
            chartLayout.setVisibility(View.GONE);
            permissionLayout.setVisibility(View.VISIBLE);

        }else {
            toolbar.setVisibility(View.VISIBLE);
            chartLayout.setVisibility(View.VISIBLE);
            permissionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reacts only to request code 10001 and only while attached to an activity, because getString
     * and PermissionUtil both need it. PermissionUtil receives refreshAll wrapped in a Runnable,
     * the explanatory text, the request code and the required permission list.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 10001) {
            if (getActivity() != null) {
                String text = getString(R.string.phone_call_permission_required);

                String[] requiredPermissions = CallStatFragment.permissions;

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        refreshAll();
                    }
                };

                PermissionUtil.runWithPermissionsOrSettings(getActivity(), runnable, text, requestCode, requiredPermissions);
            }
        }
    }

    /**
     * Returns false whenever context is still null, that is before onCreateView, so callers that
     * run early treat the page as lacking the permission.
     */
    private boolean hasPermission() {
        boolean callLogHasPermission = false;

        if (context != null) {
            callLogHasPermission = PermissionUtil.hasPermissions(context, permissions);
        }

        return callLogHasPermission;
    }

    /**
     * Rebuilds the toolbar menu from scratch; clearing before inflating keeps repeated refreshAll
     * calls from adding the menu items twice. Item references are fetched after inflation,
     * updateMenuState applies check marks and enabled states, and then the click listener is
     * installed again.
     */
    private void setupToolbar() {
        dummyFooter = rootView.findViewById(R.id.dummyFooter);

        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);

        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.call_menu);

        Menu m = toolbar.getMenu();

        distributionItem = m.findItem(R.id.action_distribution);
        chartPersonItem = m.findItem(R.id.action_chart_person);
        chartTypeItem = m.findItem(R.id.action_chart_type);
        chartDistributionItem = m.findItem(R.id.action_chart_distribution);

        distributionHourItem = m.findItem(R.id.action_distribution_hour);
        distributionWeekdayItem = m.findItem(R.id.action_distribution_weekday);
        rangeYearItem = m.findItem(R.id.action_range_year);
        rangeMonthItem = m.findItem(R.id.action_range_month);
        rangeWeek2Item = m.findItem(R.id.action_range_week2);
        rangeWeekItem = m.findItem(R.id.action_range_week);

        updateMenuState();

        // Set an OnMenuItemClickListener to handle menu item clicks
        toolbar.setOnMenuItemClickListener(
                new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Handle the menu item
                        int id = item.getItemId();
                        // Each case stores the choice through the AppPreferences setter before
                        // redrawing, because updateCharts, updateMenuState and updateTitle take
                        // the choice from the AppPreferences indexes, not from the clicked item.
                        switch (id) {
                            // The two distribution cases also set distributionMode to match the
                            // stored index; when hasTelephony is set, updateMenuState enables
                            // these items only while the distribution chart is selected.
                            case R.id.action_distribution_hour:
                                AppPreferences.getInstance(context).setDistributionCallChartIndex(0);
                                distributionMode = 0;
                                updateCharts();
                                updateMenuState();

                                break;

                            case R.id.action_distribution_weekday:
                                AppPreferences.getInstance(context).setDistributionCallChartIndex(1);
                                distributionMode = 1;
                                updateCharts();
                                updateMenuState();
                                break;

                            case R.id.action_chart_person:
                                AppPreferences.getInstance(context).setCallChartType(0);
                                updateCharts();
                                updateMenuState();
                                break;

                            case R.id.action_chart_type:
                                AppPreferences.getInstance(context).setCallChartType(1);
                                updateCharts();
                                updateMenuState();
                                break;

                            case R.id.action_chart_distribution:
                                AppPreferences.getInstance(context).setCallChartType(2);
                                updateCharts();
                                updateMenuState();
                                break;

                            // The range cases call queryCallLog before updateCharts because
                            // callRecords only holds calls after the previous range's cutoff;
                            // without the re-query the charts would still show the old range. Each
                            // clicked item is also checked directly here, not only through
                            // updateMenuState.
                            case R.id.action_range_year:
                                AppPreferences.getInstance(context).setCallQueryRange(3);
                                rangeYearItem.setChecked(true);
                                queryCallLog();
                                updateCharts();
                                updateMenuState();
                                break;

                            case R.id.action_range_month:
                                AppPreferences.getInstance(context).setCallQueryRange(2);
                                rangeMonthItem.setChecked(true);
                                queryCallLog();
                                updateCharts();
                                updateMenuState();
                                break;

                            case R.id.action_range_week2:
                                AppPreferences.getInstance(context).setCallQueryRange(1);
                                rangeWeek2Item.setChecked(true);
                                queryCallLog();
                                updateCharts();
                                updateMenuState();
                                break;

                            case R.id.action_range_week:
                                AppPreferences.getInstance(context).setCallQueryRange(0);
                                rangeWeekItem.setChecked(true);
                                queryCallLog();
                                updateCharts();
                                updateMenuState();
                                break;

                            default:
                                break;
                        }

                        // After any click, including ids that match no case, the main activity's
                        // menu is refreshed and the title is rebuilt from the current preferences.
                        refreshMainMenu();

                        updateTitle();

                        // Returning false reports the click as not consumed by this listener.
                        return false;
                    }
                });
    }

    /**
     * Sets the generic page title first, which updateTitle later overwrites, then checks the
     * distribution item that matches the stored mode. This step runs whether or not telephony is
     * available, and a stored index other than 0 or 1 checks neither item.
     */
    private void updateMenuState() {
        if (null != toolbar) {
            toolbar.setTitle(R.string.call_stat_page_toolbar_title);

            if (AppPreferences.distributionCallChartIndex == 1) {
                if (distributionWeekdayItem != null)
                    distributionWeekdayItem.setChecked(true);
            } else if (AppPreferences.distributionCallChartIndex == 0) {
                if (distributionHourItem != null)
                    distributionHourItem.setChecked(true);
            }

            // Check marks and enabled states are applied only when BGService.hasTelephony is
            // set. Otherwise the items keep the state they had after inflation.
            if (BGService.hasTelephony) {
                // The chart type decides whether the distribution submenu and its two items can be
                // used. Only the distribution chart, type 2, enables them, since the two pies
                // never read the mode. A type index outside 0 to 2 changes nothing.
                switch (AppPreferences.callChartTypeIndex) {
                    case 0:
                        if (chartPersonItem != null)
                            chartPersonItem.setChecked(true);

                        if (distributionItem != null) distributionItem.setEnabled(false);
                        if (distributionHourItem != null) distributionHourItem.setEnabled(false);
                        if (distributionWeekdayItem != null) distributionWeekdayItem.setEnabled(false);

                        break;

                    case 1:
                        if (chartTypeItem != null)
                            chartTypeItem.setChecked(true);

                        if (distributionItem != null) distributionItem.setEnabled(false);
                        if (distributionHourItem != null) distributionHourItem.setEnabled(false);
                        if (distributionWeekdayItem != null) distributionWeekdayItem.setEnabled(false);

                        break;

                    case 2:
                        if (chartDistributionItem != null)
                            chartDistributionItem.setChecked(true);

                        if (distributionItem != null) distributionItem.setEnabled(true);
                        if (distributionHourItem != null) distributionHourItem.setEnabled(true);
                        if (distributionWeekdayItem != null) distributionWeekdayItem.setEnabled(true);

                        break;
                }

                // A range index outside 0 to 3 checks the year item; in that case queryCallLog
                // uses a cutoff of 0 and updateTitle adds no range suffix.
                switch (AppPreferences.callQueryRangeIndex) {
                    case 0:
                        if (rangeWeekItem != null)
                            rangeWeekItem.setChecked(true);
                        break;

                    case 1:
                        if (rangeWeek2Item != null)
                            rangeWeek2Item.setChecked(true);
                        break;

                    case 2:
                        if (rangeMonthItem != null)
                            rangeMonthItem.setChecked(true);
                        break;

                    case 3:
                        if (rangeYearItem != null)
                            rangeYearItem.setChecked(true);
                        break;

                    default:
                        if (rangeYearItem != null)
                            rangeYearItem.setChecked(true);
                        break;
                }
            }
        }
    }

    /**
     * Builds the title from the chart type followed by the range. For example, type 1 with range 2
     * gives the call_type string, a dash, then the call_range_month string. An unknown type leaves
     * the first part empty, so the title starts with the separator, and an unknown range adds
     * nothing. Does nothing while toolbar is null, and getString needs the fragment attached.
     */
    public void updateTitle() {
        if (toolbar != null) {
            String title = "";

            switch (AppPreferences.callChartTypeIndex) {
                case 0:
                    title = getString(R.string.call_person);
                    break;

                case 1:
                    title = getString(R.string.call_type);
                    break;

                case 2:
                    title = getString(R.string.call_distribution);
                    break;
            }

            switch (AppPreferences.callQueryRangeIndex) {
                case 0:
                    title += " - " + getString(R.string.call_range_week);
                    break;

                case 1:
                    title += " - " + getString(R.string.call_range_week2);
                    break;

                case 2:
                    title += " - " + getString(R.string.call_range_month);
                    break;

                case 3:
                    title += " - " + getString(R.string.call_range_year);
                    break;
            }

            toolbar.setTitle(title);
        }
    }

    /**
     * Asks the hosting MainActivity to refresh its menu when its mainHelper is set. A host of
     * another activity type makes the cast throw; that and any other exception are caught and
     * logged, so a menu click never fails here.
     */
    private void refreshMainMenu() {
        try {
            if (getActivity() != null) {
                MainActivity theActivity = (MainActivity) getActivity();
                if (theActivity.mainHelper != null) {
                    theActivity.mainHelper.refreshMenu(true);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Re-fetches the three chart views when rootView exists, hides them all, then shows and draws
     * only the one selected by AppPreferences.callChartTypeIndex. Once context is set the views
     * are used directly, so this relies on rootView having been inflated.
     */
    private void updateCharts() {
        if (rootView != null) {
            pieChart = (PieChart) rootView.findViewById(R.id.piechart);
            pieChartType = (PieChart) rootView.findViewById(R.id.piechartType);
            barChart = (BarChart) rootView.findViewById(R.id.barchart);
        }

        if (context != null) {
            pieChart.setVisibility(View.GONE);
            pieChartType.setVisibility(View.GONE);
            barChart.setVisibility(View.GONE);

            // Type 0 is talk time per number, 1 is call count per type and 2 is the time
            // distribution; an index outside 0 to 2 leaves all three charts hidden.
            if (AppPreferences.callChartTypeIndex == 0) {
                pieChart.setVisibility(View.VISIBLE);

                drawDurationPie(context, pieChart);

            }else if (AppPreferences.callChartTypeIndex == 1) {
                pieChartType.setVisibility(View.VISIBLE);

                drawCallCountPie(context, pieChartType);

            }else if (AppPreferences.callChartTypeIndex == 2) {
                barChart.setVisibility(View.VISIBLE);

                drawDistributionBar(context, barChart);
            }
        }
    }

    /**
     * Thin guard around queryCallLog; both check context, so no query runs before onCreateView.
     */
    private void loadCallLog()
    {
        if (context != null) {
            queryCallLog();
        }
    }

    /**
     * Rebuilds callRecords from the platform call log for the selected range. AppUtils.hasCallLog
     * gates the query; when it returns false the list is left as it was, so earlier records stay
     * and the charts keep showing them.
     */
    private void queryCallLog() {

        if (context != null) {
            boolean callLogHasPermission =
                    AppUtils.hasCallLog(context);

            if (callLogHasPermission) {
                // Cleared only once the query is allowed to run, so a refused query keeps the
                // previous records.
                callRecords.clear();

                Uri allCallsUri = Uri.parse("content://call_log/calls");
                Cursor cur;

                // The cutoff is now minus 7, 14, 30 or 365 days for range 0 to 3. For example,
                // range 1 moves the calendar back 14 days and keeps calls newer than that instant.
                // Any other index leaves the cutoff at 0, so the whole log is read.
                long timestamp = 0;
                Calendar cal = Calendar.getInstance();
                switch (AppPreferences.callQueryRangeIndex) {
                    case 0:
                        cal.add(Calendar.DAY_OF_YEAR, -7);
                        timestamp = cal.getTimeInMillis();
                        break;

                    case 1:
                        cal.add(Calendar.DAY_OF_YEAR, -14);
                        timestamp = cal.getTimeInMillis();
                        break;

                    case 2:
                        cal.add(Calendar.DAY_OF_YEAR, -30);
                        timestamp = cal.getTimeInMillis();
                        break;

                    case 3:
                        cal.add(Calendar.DAY_OF_YEAR, -365);
                        timestamp = cal.getTimeInMillis();
                        break;
                }

                // The cutoff goes in as a bound argument and is compared with the DATE column,
                // which the platform call log stores as milliseconds since the epoch, the same
                // unit that getTimeInMillis returns.
                String selection = "date > ? ";

                String[] selectionArgs = {"" + timestamp};

                // A null projection returns every column, and with no sort order the rows come in
                // whatever order the provider returns; the two pies sort their own groups
                // afterwards.
                cur = this.context.getContentResolver().query(allCallsUri, null, selection, selectionArgs, null);

                // An empty result leaves callRecords empty and dataLoaded unchanged.
                if (cur != null && cur.moveToFirst()) {
                    do {
                        String id = cur.getString(cur.getColumnIndex(CallLog.Calls._ID));
                        String number = cur.getString(cur.getColumnIndex(CallLog.Calls.NUMBER));
                        String name = cur.getString(cur
                                .getColumnIndex(CallLog.Calls.CACHED_NAME));

                        // CACHED_PHOTO_URI is read only when AppUtils reports Marshmallow or
                        // later; on older releases photoUri stays empty.
                        String photoUri = "";
                        if (AppUtils.isMarshmallowOrLater()) {
                            photoUri = cur.getString(cur
                                    .getColumnIndex(CallLog.Calls.CACHED_PHOTO_URI));
                        }

                        String photoId = cur.getString(cur
                                .getColumnIndex(CallLog.Calls.CACHED_PHOTO_ID));

                        // DATE is kept as a string; drawDistributionBar later parses it back into
                        // a timestamp when it is numeric.
                        String callDate = cur.getString(cur
                                .getColumnIndex(CallLog.Calls.DATE));
                        // TYPE is read as a string and parsed, so it must hold a numeric value.
                        int callType = Integer.parseInt(cur.getString(cur
                                .getColumnIndex(CallLog.Calls.TYPE)));
                        // DURATION is the call's talk time in seconds in the platform call log;
                        // the pies and the bar chart sum these values directly.
                        long duration = cur.getLong(cur
                                .getColumnIndex(CallLog.Calls.DURATION));

                        String callTypeName = "";

                        String log =
                                id + ": " +
                                        name + " (" + number + ") - ";

                        // Only incoming, outgoing and missed calls are logged, at verbose level;
                        // any other type is still stored, just without a log line.
                        switch (callType) {
                            case CallLog.Calls.OUTGOING_TYPE:
                                callTypeName = "OUTGOING";
                                Log.v("usageAnalyzer", log +
                                                ": " + callTypeName
                                );
                                break;

                            case CallLog.Calls.INCOMING_TYPE:
                                callTypeName = "INCOMING";
                                Log.v("usageAnalyzer", log +
                                        ": " + callTypeName
                                );
                                break;

                            case CallLog.Calls.MISSED_TYPE:
                                callTypeName = "MISSED";
                                Log.v("usageAnalyzer", log +
                                        ": " + callTypeName
                                );
                                break;
                        }

                        CallRecord cr = new CallRecord();
                        cr.name = name;
                        cr.id = id;
                        cr.date = callDate;
                        cr.number = number;
                        cr.duration = duration;
                        cr.photoUri = photoUri;
                        cr.photoId = photoId;
                        cr.type = callType;

                        // only calls that were actually connected are kept
                        if (cr.duration > 0) {
                            callRecords.add(cr);
                        }

                    } while (cur.moveToNext());

                    // Set as soon as at least one row came back, even if every row was then
                    // dropped for having zero duration.
                    dataLoaded = true;
                }

                if (cur != null) {
                    cur.close();
                }
            }
        }
    }

    /**
     * Re-queries and redraws without touching the toolbar or title; refreshOnResume uses it until
     * a first load succeeds.
     */
    public void reloadData() {
        loadCallLog();
        updateCharts();
    }

    /**
     * Pie of how many connected calls of each type fall in the range. One UsageItem per type
     * counts the calls, and records without a number are skipped. Slices are added only when the
     * summed talk time is positive, each labeled with its type name and count, and the center
     * shows the total count.
     */
    private void drawCallCountPie(Context context, PieChart chart)
    {
        if (context != null) {

            // Ten-color palette that the chart applies to slices in order; the first color is
            // swapped out when there is no data.
            int color = Color.parseColor("#2196F3");
            final int[] MATERIAL_COLORS = new int[]{
                    color, Color.parseColor("#7C4DFF"), Color.parseColor("#109618"), Color.parseColor("#FF9900"), Color.parseColor("#DC3912"),
                    Color.parseColor("#64DD17"), Color.parseColor("#1804f4"), Color.parseColor("#E25668"), Color.parseColor("#E28956"), Color.parseColor("#E2CF56"),
            };

            ArrayList<PieEntry> entries = new ArrayList<>();

            // call count per call type
            Hashtable<Integer, UsageItem> ht = new Hashtable<Integer, UsageItem>();
            List<UsageItem> typeItems = new ArrayList<UsageItem>();

            long totalDuration = 0;

            for (int i = 0; i != callRecords.size(); i++) {
                CallRecord cr = callRecords.get(i);
                if (cr.number != null &&
                        !cr.number.equals("")) {

                    // The table keeps one item per call type, and typeItems
                    // holds the same items in first-seen order.
                    if (!ht.containsKey(cr.type)) {
                        UsageItem ui = new UsageItem();
                        ui.type = cr.type;

                        // Any other call type still gets an item, but with no label.
                        if (cr.type == CallLog.Calls.INCOMING_TYPE) {
                            ui.label = context.getString(R.string.incoming);
                        }else if (cr.type == CallLog.Calls.OUTGOING_TYPE) {
                            ui.label = context.getString(R.string.outgoing);
                        }else if (cr.type == CallLog.Calls.MISSED_TYPE) {
                            ui.label = context.getString(R.string.missed);
                        }

                        ui.count += 1;

                        ht.put(ui.type, ui);

                        typeItems.add(ui);
                    } else {
                        UsageItem ui = ht.get(cr.type);
                        ui.count += 1;
                    }

                    // Talk time is summed only to tell whether any data exists; this pie plots
                    // counts, not time.
                    totalDuration += cr.duration;
                }
            }

            // Sorts by type in descending order. With the platform constants incoming 1, outgoing
            // 2 and missed 3, the slices run missed, outgoing, incoming.
            Collections.sort(typeItems, new Comparator() {
                public int compare(Object o1, Object o2) {
                    UsageItem p1 = (UsageItem) o1;
                    UsageItem p2 = (UsageItem) o2;

                    return compareType(p1, p2);
                }

                public int compareType(UsageItem p1, UsageItem p2) {
                    if (p1.type > p2.type) {
                        return -1;
                    } else if (p1.type < p2.type) {
                        return 1;
                    }
                    return 0;
                }
            });

            // With no counted talk time the first palette color is replaced by the same
            // placeholder color that drawDurationPie uses.
            if (totalDuration == 0) {
                int colorZero = Color.parseColor("#F5F5F5");
                MATERIAL_COLORS[0] = colorZero;
            }

            boolean isLarge = false;
            if (context != null) {
                isLarge = AppUtils.isLargeScreen(context);
            }

            // totalCount is summed inside the slice loop, so it stays 0, and the center shows 0,
            // when totalDuration is 0.
            long totalCount = 0;

            if (totalDuration > 0) {

                for (int i = 0; i != typeItems.size(); i++) {
                    UsageItem ui = typeItems.get(i);
                    totalCount += ui.count;

                    // Labels are rebuilt with their counts. For example, 4 missed calls give the
                    // missed string, a dash and 4; for Chinese the x_time suffix is then appended.
                    // A type outside the three known ones keeps its null label.
                    if (ui.type == CallLog.Calls.INCOMING_TYPE) {
                        ui.label = context.getString(R.string.incoming) + " - " + ui.count;
                    }else if (ui.type == CallLog.Calls.OUTGOING_TYPE) {
                        ui.label = context.getString(R.string.outgoing) + " - " + ui.count;
                    }else if (ui.type == CallLog.Calls.MISSED_TYPE) {
                        ui.label = context.getString(R.string.missed) + " - " + ui.count;
                    }

                    if (AppPreferences.isChinese) {
                        ui.label += context.getString(R.string.x_time);
                    }

                    // The third argument is the entry's data object, set here to the slice's
                    // position after sorting.
                    entries.add(new PieEntry(
                            ui.count,
                            ui.label,
                            i));
                }
            }

            PieDataSet set = new PieDataSet(entries, "");
            set.setColors(MATERIAL_COLORS);

            float sliceSpace = 0f;
            set.setSliceSpace(sliceSpace);

            int fontSize = 12;
            int percentFontSize = 10;
            if (context != null) {
                fontSize = AppUtils.pxToDp(context, context.getResources().getDimension(R.dimen.pie_chart_font_size_dp));
                percentFontSize = AppUtils.pxToDp(context, context.getResources().getDimension(R.dimen.pie_chart_percent_font_size_dp));
            }

            PieData data = new PieData();
            data.setDataSet(set);

            // With percent values on, the formatter below receives each slice's share out of 100
            // instead of its raw count.
            chart.setUsePercentValues(true);

            // percentages below 5% and the single full slice get no label
            data.setValueFormatter(
                    new IValueFormatter() {

                        @Override
                        public String getFormattedValue(float value, Entry entry,
                                        int dataSetIndex,
                                        ViewPortHandler viewPortHandler) {
                            // Rounds the share to a whole number with grouping. For example,
                            // counts 3, 7 and 10 give 15%, 35% and 50%, all shown, while a slice
                            // of 4% is left blank.
                            DecimalFormat numFormatter = new DecimalFormat("###,###,###");

                            if (value == 100) {
                                return "";
                            } else {
                                if (value >= 5) {
                                    return numFormatter.format(value) + "%";
                                } else {
                                    return "";
                                }
                            }
                        }
                    });

            data.setDrawValues(true);
            data.setValueTextColor(Color.WHITE);
            data.setValueTextSize((float) percentFontSize);

            // The legend is laid out vertically to the left of the chart center, with all spacing
            // removed and a vertical offset of -50; it is turned off when there is no talk time.
            Legend l = chart.getLegend();

            l.setEnabled(true);
            l.setWordWrapEnabled(true);
            l.setTextColor(Color.DKGRAY);
            l.setTextSize(fontSize);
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

            if (totalDuration == 0) {
                chart.getLegend().setEnabled(false);
            }

            // The center text is the total count, followed by the x_time suffix for Chinese,
            // placed under the number_of_call heading on a new line. For example, 20 calls give
            // the heading, a line break, then 20.
            String centerText = totalCount + "";

            if (AppPreferences.isChinese) {
                centerText += context.getString(R.string.x_time);
            }

            String centerTextPrefix = "";

            if (centerText.equals("-")) {
                centerText = "";
            } else {
                centerTextPrefix = "\n";
            }

            centerText = context.getString(R.string.number_of_call) + centerTextPrefix + centerText;

            chart.setCenterText(centerText);
            chart.setCenterTextSize(fontSize);
            chart.setCenterTextColor(Color.DKGRAY);

            chart.getDescription().setText("");

            chart.setData(data);
            chart.setEntryLabelTextSize(fontSize);
            chart.setEntryLabelColor(Color.WHITE);
            // Slice text is turned off, so type names appear only in the legend while the slices
            // carry the percentages.
            chart.setDrawSliceText(false);

            chart.setRotationEnabled(false);

            chart.setHoleColor(Color.TRANSPARENT);
            chart.setTransparentCircleRadius(0f);
            chart.offsetLeftAndRight(0);
            chart.setExtraOffsets(0f, 0f, 0f, 0f);

            // With data the chart width is only logged; without data the center text is dimmed to
            // light gray.
            if (totalDuration > 0) {
                AppUtils.pxToDp(context, context.getResources().getDimension(R.dimen.daily_net_chart_width_half_pie_chart_shift));

                Log.d("usageAnalyzer", "*** Pie width: " + (float) chart.getWidth());
            } else {
                chart.setCenterTextColor(Color.LTGRAY);
            }

            chart.setVisibility(View.VISIBLE);

        }else {
            // Without a context the chart is simply hidden.
            chart.setVisibility(View.GONE);
        }
    }

    /**
     * Pie of total talk time per phone number. Records that have a number are grouped by number
     * into CallNumberSummary objects, sorted by duration and turned into slices. The center shows
     * the total talk time as formatted by AppUtils.formatShortDuration.
     */
    private void drawDurationPie(Context context, PieChart chart) {

        if (context != null) {
            int color = Color.parseColor("#2196F3");
            final int[] MATERIAL_COLORS = new int[]{
                    color, Color.parseColor("#7C4DFF"), Color.parseColor("#109618"), Color.parseColor("#FF9900"), Color.parseColor("#DC3912"),
                    Color.parseColor("#64DD17"), Color.parseColor("#1804f4"), Color.parseColor("#E25668"), Color.parseColor("#E28956"), Color.parseColor("#E2CF56"),
            };

            ArrayList<PieEntry> entries = new ArrayList<>();

            // call duration and counts per phone number
            Hashtable<String, CallNumberSummary> ht = new Hashtable<String, CallNumberSummary>();
            List<CallNumberSummary> summaries = new ArrayList<CallNumberSummary>();

            long totalDuration = 0;

            for (int i = 0; i != callRecords.size(); i++) {
                CallRecord cr = callRecords.get(i);
                if (cr.number != null &&
                        !cr.number.equals("")) {

                    // The first record for a number creates its summary, and later ones add to its
                    // duration, call count and per-type counts. A type other than
                    // incoming, outgoing or missed only raises callCount.
                    if (!ht.containsKey(cr.number)) {

                        CallNumberSummary ui = new CallNumberSummary();
                        // A summary takes the cached contact name and falls back to the number
                        // when the name is null or empty. Since the number is never null or empty
                        // here, name is never null afterwards, which the sort's name comparison
                        // relies on.
                        ui.name = cr.name;

                            if (ui.name == null || ui.name.equals("")) {
                                ui.name = cr.number;
                            }

                        ui.number = cr.number;

                        ui.duration = cr.duration;
                        ui.callCount = 1;

                        if (cr.type == CallLog.Calls.INCOMING_TYPE) {
                            ui.incomingCount += 1;
                        }

                        if (cr.type == CallLog.Calls.OUTGOING_TYPE) {
                            ui.outgoingCount += 1;
                        }

                        if (cr.type == CallLog.Calls.MISSED_TYPE) {
                            ui.missedCount += 1;
                        }

                        ht.put(ui.number, ui);

                        summaries.add(ui);
                    } else {
                        CallNumberSummary ui = ht.get(cr.number);
                        ui.duration += cr.duration;
                        ui.callCount += 1;

                        if (cr.type == CallLog.Calls.INCOMING_TYPE) {
                            ui.incomingCount += 1;
                        }

                        if (cr.type == CallLog.Calls.OUTGOING_TYPE) {
                            ui.outgoingCount += 1;
                        }

                        if (cr.type == CallLog.Calls.MISSED_TYPE) {
                            ui.missedCount += 1;
                        }
                    }

                    totalDuration += cr.duration;
                }
            }

            // Longest total talk time comes first, and equal durations fall back to name order;
            // for example, two numbers with 300 seconds each are ordered by name.
            Collections.sort(summaries, new Comparator() {
                public int compare(Object o1, Object o2) {
                    CallNumberSummary p1 = (CallNumberSummary) o1;
                    CallNumberSummary p2 = (CallNumberSummary) o2;

                    return compareDuration(p1, p2);
                }

                public int compareDuration(CallNumberSummary p1, CallNumberSummary p2) {
                    if (p1.duration > p2.duration) {
                        return -1;
                    } else if (p1.duration < p2.duration) {
                        return 1;
                    }
                    return p1.name.compareTo(p2.name);
                }
            });

            // With no talk time the first palette color becomes the placeholder color for the
            // single dummy slice added below.
            if (totalDuration == 0) {
                int colorZero = Color.parseColor("#F5F5F5");
                MATERIAL_COLORS[0] = colorZero;
            }

            // Label width is 20 characters, or 35 on large screens. Names containing CJK
            // characters are shortened once they exceed half that width, 10 or 17 after integer
            // division, and other names once they exceed the full width. Every label is then
            // padded on the right to the width.
            int nameLength = 20;

            boolean isLarge = false;
            if (context != null) {
                isLarge = AppUtils.isLargeScreen(context);

                if (isLarge) {
                    nameLength = 35;
                }
            }

            if (totalDuration > 0) {
                // With up to seven numbers, each one gets its own slice in sorted order.
                if (summaries.size() < 8) {
                    for (int i = 0; i != summaries.size(); i++) {
                        CallNumberSummary ui = summaries.get(i);
                        if (ui.name.equals("")) {
                            ui.name = ui.number;
                        }

                        String name = ui.name;
                        boolean containsCJK = AppUtils.containsCjk(name.trim());

                        if (containsCJK) {
                            if (name.length() > nameLength / 2) {
                                name = AppUtils.ellipsize(name, nameLength, containsCJK);
                            }
                        } else {
                            if (name.length() > nameLength) {
                                name = AppUtils.ellipsize(name, nameLength, containsCJK);
                            }
                        }

                        name = AppUtils.padRight(name, nameLength);

                        entries.add(new PieEntry(
                                ui.duration,
                                name,
                                i));
                    }
                } else {
                    // the top six numbers get their own slice, the rest is grouped as "others"
                    long totalDurationToShow = 0;

                    for (int i = 0; i != summaries.size(); i++) {
                        CallNumberSummary ui = summaries.get(i);
                        if (ui.name == null || ui.name.equals("")) {
                            ui.name = ui.number;
                        }

                        String name = ui.name;
                        boolean containsCJK = AppUtils.containsCjk(name.trim());

                        if (containsCJK) {
                            if (name.length() > nameLength / 2) {
                                name = AppUtils.ellipsize(name, nameLength, containsCJK);
                            }
                        } else {
                            if (name.length() > nameLength) {
                                name = AppUtils.ellipsize(name, nameLength, containsCJK);
                            }
                        }

                        name = AppUtils.padRight(name, nameLength);

                        // Numbers at positions 0 to 5 get their own slices. From the seventh
                        // number on, talk time is summed into one others slice; for example, with
                        // 9 numbers the last three are merged.
                        if (i < 6) {
                            entries.add(new PieEntry(
                                    ui.duration,
                                    name + "",
                                    i));
                        } else {
                            totalDurationToShow += ui.duration;
                        }
                    }

                    // The others slice is added only when the merged numbers have positive talk
                    // time, and it carries data 6, following the six named slices.
                    if (totalDurationToShow > 0) {
                        String label = context.getString(R.string.others);

                        entries.add(new PieEntry(
                                totalDurationToShow,
                                label + "",
                                6));
                    }
                }
            } else {
                // With no talk time, a single dummy slice of value 1 and an empty label fills the
                // ring; it comes out as 100%, which the formatter hides.
                entries.add(new PieEntry(1,
                        "",
                        1));
            }

            float maxValue = -99999;

            if (totalDuration > 0) {
                for (int i = 0; i != entries.size(); i++) {
                    PieEntry pe = entries.get(i);
                    float val = pe.getValue();
                    if (val > maxValue) {
                        maxValue = val;
                    }
                }
            }

            PieDataSet set = new PieDataSet(entries, "");
            set.setColors(MATERIAL_COLORS);

            float sliceSpace = 0f;
            set.setSliceSpace(sliceSpace);

            int fontSize = 12;
            int percentFontSize = 10;
            if (context != null) {
                fontSize = AppUtils.pxToDp(context, context.getResources().getDimension(R.dimen.pie_chart_font_size_dp));
                percentFontSize = AppUtils.pxToDp(context, context.getResources().getDimension(R.dimen.pie_chart_percent_font_size_dp));
            }

            PieData data = new PieData();
            data.setDataSet(set);

            // Slices show shares of the total talk time; for example, 600, 300 and 100 seconds
            // give 60%, 30% and 10%.
            chart.setUsePercentValues(true);

            // percentages below 5% and the single full slice get no label
            data.setValueFormatter(
                    new IValueFormatter() {

                        @Override
                        public String getFormattedValue(float value, Entry entry,
                                        int dataSetIndex,
                                        ViewPortHandler viewPortHandler) {
                            DecimalFormat numFormatter = new DecimalFormat("###,###,###");

                            if (value == 100) {
                                return "";
                            } else {
                                if (value >= 5) {
                                    return numFormatter.format(value) + "%";
                                } else {
                                    return "";
                                }
                            }
                        }
                    });

            data.setDrawValues(true);
            data.setValueTextColor(Color.WHITE);
            data.setValueTextSize((float) percentFontSize);

            Legend l = chart.getLegend();

            l.setEnabled(true);
            l.setWordWrapEnabled(true);
            l.setTextColor(Color.DKGRAY);
            l.setTextSize(fontSize);
            l.setWordWrapEnabled(true);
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

            if (totalDuration == 0) {
                chart.getLegend().setEnabled(false);
            }

            // The center text is the total talk time. If formatShortDuration returns a dash, the
            // value is dropped and only the used_time heading remains; otherwise the value follows
            // the heading on a new line.
            String centerText = AppUtils.formatShortDuration(context, totalDuration);
            String centerTextPrefix = "";

            if (centerText.equals("-")) {
                centerText = "";
            } else {
                centerTextPrefix = "\n";
            }

            centerText = context.getString(R.string.used_time) + centerTextPrefix + centerText;

            chart.setCenterText(centerText);
            chart.setCenterTextSize(fontSize);
            chart.setCenterTextColor(Color.DKGRAY);

            chart.getDescription().setText("");

            chart.setData(data);
            chart.setEntryLabelTextSize(fontSize);
            chart.setEntryLabelColor(Color.WHITE);
            chart.setDrawSliceText(false);

            chart.setRotationEnabled(false);

            chart.setHoleColor(Color.TRANSPARENT);
            chart.setTransparentCircleRadius(0f);
            chart.offsetLeftAndRight(0);
            chart.setExtraOffsets(0f, 0f, 0f, 0f);

            if (totalDuration > 0) {
                AppUtils.pxToDp(context, context.getResources().getDimension(R.dimen.daily_net_chart_width_half_pie_chart_shift));

                Log.d("usageAnalyzer", "*** Pie width: " + (float) chart.getWidth());
            } else {
                chart.setCenterTextColor(Color.LTGRAY);
            }

            chart.setVisibility(View.VISIBLE);

        }else {
            chart.setVisibility(View.GONE);
        }
    }

    /**
     * Bar chart of talk time by hour of day or by day of week. The mode is read from
     * AppPreferences.distributionCallChartIndex, which the menu handler keeps equal to
     * distributionMode. Each record's DATE becomes a local calendar time, and its duration is
     * added to the table entry for that hour or weekday; DistributionChartFragment.buildChartData
     * turns the table into bars. Nothing is drawn when callRecords is empty, no date is numeric,
     * or the mode is neither 0 nor 1, and the chart then keeps whatever data it already had.
     */
    private void drawDistributionBar(final Context context, BarChart chart) {
        if (context != null
                && callRecords.size() > 0) {

            // 0: total duration per hour of day, 1: per day of week
            final int mode = AppPreferences.distributionCallChartIndex;
            Hashtable<Integer, Long> ht = null;
            boolean hasValue = false;

            ht = new Hashtable<Integer, Long>();
            for (int i = 0; i != callRecords.size(); i++) {
                CallRecord t = callRecords.get(i);

                // Records with a null, empty or non-numeric date are skipped.
                if (t.date != null) {
                    if (t.date.equals("")) {
                        continue;
                    }

                    if (AppUtils.isNumeric(t.date)) {
                        long timestamp = Long.parseLong(t.date);
                        Calendar c = Calendar.getInstance();
                        c.setTimeInMillis(timestamp);

                        if(mode == 0) {
                            // HOUR_OF_DAY runs from 0 to 23 in the device's default time zone. For
                            // example, calls at 09:15 lasting 120 seconds and at 09:50 lasting 60
                            // seconds both land on key 9, which ends at 180.
                            int hourOfDay = c.get(Calendar.HOUR_OF_DAY);

                            if (!ht.containsKey(hourOfDay)) {
                                ht.put(hourOfDay, t.duration);
                            } else {
                                long oriVal = ht.get(hourOfDay);
                                long newVal = oriVal + t.duration;
                                ht.put(hourOfDay, newVal);
                            }

                            hasValue = true;
                        }else if (mode == 1) {
                            // DAY_OF_WEEK in Calendar runs from 1 for Sunday to 7 for Saturday.
                            int weekday = c.get(Calendar.DAY_OF_WEEK);

                            if (!ht.containsKey(weekday)) {
                                ht.put(weekday, t.duration);
                            } else {
                                long oriVal = ht.get(weekday);
                                long newVal = oriVal + t.duration;
                                ht.put(weekday, newVal);
                            }

                            hasValue = true;
                        }
                    }
                }
            }

            // hasValue is set only when at least one date was placed in a bucket, so an unknown
            // mode or no usable dates skips all drawing.
            if (hasValue) {

                int barColor = Color.parseColor("#42A5F5");

                int fontSize = 12;

                int percentFontSize = 10;
                try {
                    if (context != null) {
                        fontSize = AppUtils.pxToDp(context, context.getResources().getDimension(R.dimen.pie_chart_font_size_dp));
                        percentFontSize = AppUtils.pxToDp(context, context.getResources().getDimension(R.dimen.pie_chart_percent_font_size_dp));
                    }

                    // buildChartData receives the bucket table and the mode; the x-axis formatter
                    // below reads its labels from the data objects of the entries it returns.
                    final BarDataSet barDataSet = DistributionChartFragment.buildChartData(context, barColor, fontSize, mode, ht);

                    BarData data = new BarData(barDataSet);
                    chart.setData(data);

                    Description desc = new Description();
                    desc.setText("");
                    chart.setDescription(desc);

                    chart.getLegend().setEnabled(false);
                    chart.setDrawValueAboveBar(false);
                    chart.setScaleEnabled(false);

                    chart.setDrawGridBackground(false);
                    XAxis xAxis = chart.getXAxis();

                    xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                    xAxis.setEnabled(true);
                    xAxis.setTextSize(fontSize);

                    if (mode == 0) {
                        xAxis.setLabelRotationAngle(45f);
                    } else {
                        xAxis.setLabelRotationAngle(0f);
                    }

                    xAxis.setTextSize(fontSize);
                    xAxis.setGridColor(Color.WHITE);

                    // The left axis is disabled, and the right one shows three labels from a
                    // minimum of 0, formatted as durations.
                    YAxis leftAxis = chart.getAxisLeft();
                    leftAxis.setDrawAxisLine(true);
                    leftAxis.setDrawGridLines(false);
                    leftAxis.setAxisMinimum(0f);
                    leftAxis.setEnabled(false);

                    YAxis rightAxis = chart.getAxisRight();
                    rightAxis.setDrawAxisLine(false);
                    rightAxis.setDrawGridLines(false);
                    rightAxis.setAxisMinimum(0f);
                    rightAxis.setEnabled(true);
                    rightAxis.setLabelCount(3);
                    rightAxis.setTextSize(fontSize);

                    rightAxis.setValueFormatter(new IAxisValueFormatter() {
                        public String getFormattedValue(float value, AxisBase axis) {
                            // Axis values are seconds of talk time passed to formatShortDuration;
                            // the label at 0 is left blank.
                            if (value == 0)
                                return "";

                            return AppUtils.formatShortDuration(context, (long) value);
                        }
                    });

                    // x labels come from the entries' data; the hour mode hides "5:00"
                    xAxis.setValueFormatter(new IAxisValueFormatter() {
                        // For each axis value the entries are scanned in order for one whose x
                        // equals it exactly, and the first match with a non-null data object
                        // supplies the label. If no entry gives a label, the result is an empty
                        // string.
                        public String getFormattedValue(float value, AxisBase axis) {
                            for (int i = 0; i != barDataSet.getEntryCount(); i++) {
                                BarEntry entry = barDataSet.getEntryForIndex(i);

                                if (mode == 0) {
                                    if (value == entry.getX()) {
                                        if (entry.getData() != null) {
                                            String label = entry.getData().toString();

                                            if (!label.equals("5:00")) {
                                                return label;
                                            }
                                        }
                                    }
                                } else {
                                    if (value == entry.getX()) {
                                        if (entry.getData() != null) {
                                            return entry.getData().toString();
                                        }
                                    }
                                }
                            }

                            return "";
                        }
                    });

                    // Adds a bottom offset of 15 and turns off touch and scaling, so the bar chart
                    // cannot be panned or zoomed.
                    chart.setExtraBottomOffset(15);

                    chart.setTouchEnabled(false);
                    chart.setScaleEnabled(false);
                }catch (Exception ex) {
                    // Exceptions, and running out of memory while building the chart, are logged
                    // here instead of being thrown to the caller.
                    ex.printStackTrace();
                }catch (OutOfMemoryError er) {
                    er.printStackTrace();
                }
            }
        }
    }

    /**
     * Redraws the current chart, then hides the footer spacer in landscape and shows it in
     * portrait; any exception is logged. The footer is left alone until setupToolbar has found it.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            updateCharts();

            if (dummyFooter != null) {
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    dummyFooter.setVisibility(View.GONE);
                } else {
                    dummyFooter.setVisibility(View.VISIBLE);
                }
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Nothing extra happens on pause; callRecords and dataLoaded keep their values, so the next
     * resume does not need to query again.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Every resume rechecks the grant and shows either the charts or the prompt; a query runs here
     * only while dataLoaded is still false.
     */
    @Override
    public void onResume() {
        super.onResume();

        refreshOnResume();
    }
}
