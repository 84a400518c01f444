/*
 * Shows usage events from UsageStatsHelper.getAppEventsForWeek in a list grouped under sticky
 * section headers, with a detail mode that has one row per event and a summary mode that has one
 * row per app per section. loadHistory runs the query on a thread-pool AsyncTask and builds new
 * row, section and total collections in the task's own fields. It swaps them into the fragment
 * fields in onPostExecute, and the inner HistoryAdapter then reads those fields to draw rows and
 * headers. The mode number and the ';'-ended exclusion filter are static fields of AppPreferences:
 * toolbar and popup actions write them and then reload. Tapping a row opens a popup with an app
 * details action and an add-exclusion action, and the second is capped unless the full app is
 * bought.
 */
package info.selmevia.usageanalyzer;

import android.app.Activity;
import android.app.usage.UsageEvents;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.chaoji.useing.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class HistoryFragment extends Fragment {
    /**
     * Static, so the icon and title resource ids can be read without creating the fragment.
     */
    public static int tabIcon = R.drawable.ic_history_tab;
    public static int tabTitle = R.string.history;
    private View rootView;
    private StickyListHeadersListView listView;
    private HistoryAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private View footerView;
    private Context context;
    private TextView emptyView;
    /**
     * Rows now on screen. The adapter reads this list by position. onPostExecute replaces it with
     * a whole new list rather than editing it.
     */
    private List<EventState> historyItems = new ArrayList<>();
    /**
     * Distinct row titles in the order they first appear after the optional reversal. A title's
     * index here is its sticky header id, so all rows that share a title fall under one header.
     */
    private ArrayList<String> sectionKeys = new ArrayList<>();
    /**
     * One entry per row, built as title, a space and shortcutId. getSections returns it and
     * getPositionForSection searches it.
     */
    private ArrayList<String> sectionTitles = new ArrayList<>();
    private ProgressBar progressBar;
    /**
     * When true, the query results are reversed before grouping, so the order of sections and rows
     * follows the reversed list.
     */
    private boolean reverseOrder = true;
    private View headerView;
    /**
     * Sum of row durations per title. Section headers show it, and summary rows use it as the 100%
     * mark of their progress bars.
     */
    private Hashtable<String, Long> totalDurations = new Hashtable<>();
    /**
     * Last value passed to setMenuVisibility. onResume only starts a load while it is true.
     */
    private boolean menuVisible = false;

    private Toolbar toolbar;
    private PopupMenu popupMenu;

    /**
     * The colour fields stay 0 until initColors runs from onCreateView. getHeaderView uses them to
     * colour Sunday, Saturday and other headers.
     */
    private int colorRed = 0;
    private int colorDarkGreen = 0;
    private int colorLightGreen = 0;

    private int colorAccentRed = 0;
    private int colorPaleRed = 0;
    private int colorGrey = 0;
    /**
     * Limit compared with AppUtils.countChar(filter, ';') before an exclusion is added. Each added
     * entry ends in ';', so with 3 the fourth addition shows the upgrade dialog unless
     * AppPreferences.buyFullApp is set.
     */
    private int maxExclusionCount = 3;

    /**
     * Gives the fragment an empty argument bundle, so getArguments() is non-null even though
     * nothing reads it here.
     */
    public static HistoryFragment newInstance() {
        // Fragment instance.
        HistoryFragment fragment = new HistoryFragment();

        // Fragment Arguments.
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);

        return fragment;
    }

    private void init() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    /**
     * The Sunday header pair is the accent and pale colours. The Saturday pair is the two green
     * fields, which are replaced by another pair when AppPreferences.isJapanese is set. All other
     * days use colorGrey.
     */
    private void initColors() {
        colorRed = Color.parseColor("#F44336");
        colorDarkGreen = Color.parseColor("#558B2F");
        colorLightGreen = Color.parseColor("#DCEDC8");

        if (AppPreferences.isJapanese) {
            colorDarkGreen = Color.parseColor("#0277BD");
            colorLightGreen = Color.parseColor("#E1F5FE");
        }

        colorAccentRed = Color.parseColor("#F44336");
        colorPaleRed = Color.parseColor("#FBE9E7");
        colorGrey = Color.DKGRAY;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stored once per view creation. Later methods use this field rather than calling
        // getActivity(), and most of them check it for null first.
        context = getActivity();

        initColors();

        rootView = inflater.inflate(R.layout.fragment_history, container, false);

        initViews();

        return rootView;
    }

    /**
     * The toolbar is set up before the list, so the updateTitle call here is the first point at
     * which both the toolbar title and the list header exist to be updated.
     */
    private void initViews() {
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        // A pull starts a full reload. onPostExecute clears the spinner once new data is
        // published.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // do refresh here
                loadHistory();
            }
        });

        setupToolbar();

        setupListView();

        updateTitle();
        // A page shown again gets a new view: a list loaded before is loaded again, as the
        // settings it reads may have changed meanwhile.
        if (historyItems != null && historyItems.size() > 0) {
            loadHistory();
        }
    }

    /**
     * Runs from initViews and again on every onResume. Clearing the menu before inflating keeps
     * its items from being added twice.
     */
    private void setupToolbar() {
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        // clear menu items
        toolbar.getMenu().clear();
        toolbar.inflateMenu(R.menu.history_list_menu);
        updateTitle();
        // method to update menu items based on current settings
        updateMenuItems();

        // Set an OnMenuItemClickListener to handle menu item clicks
        toolbar.setOnMenuItemClickListener(
                new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Handle the menu item
                        int id = item.getItemId();

                        // Toolbar actions do nothing unless BGService.mainShown is set. This is
                        // the same flag that lets loadHistory query at all.
                        if (BGService.mainShown) {
                            switch (id) {
                                case R.id.action_mode_history_detail_list:
                                    showDetailList();
                                    syncToolbar();
                                    break;

                                case R.id.action_mode_history_summary_list:
                                    showSummaryList();
                                    syncToolbar();
                                    break;

                                case R.id.action_exclusion_list_history:
                                    openExclusionList();
                                    break;
                            }
                        }

                        return false;
                    }
                });

        syncToolbar();
    }

    private void syncToolbar() {
        if (toolbar != null) {

        }
    }

    /**
     * Writes mode 1 first, because updateMenuItems and updateTitle read
     * AppPreferences.historyModeNum. It then reloads, since summary rows are built only inside
     * loadHistory.
     */
    private void showSummaryList() {
        if (context != null) {
            AppPreferences.getInstance(context).setHistoryModeNum(1);
            updateMenuItems();
            updateTitle();
            loadHistory();
        }
    }

    /**
     * Same sequence as showSummaryList with mode 0, so the next load keeps one row per event.
     */
    private void showDetailList() {
        if (context != null) {
            AppPreferences.getInstance(context).setHistoryModeNum(0);
            updateMenuItems();
            updateTitle();
            loadHistory();
        }
    }

    /**
     * Shows the exclusion count in the menu title by splitting the filter on ';'. For example
     * "a;b;" splits into 2 parts, because split drops trailing empty strings, and the title gets
     * "(2)". A filter with no ';', or one that throws here, such as a null filter, shows "(0)".
     */
    private void updateMenuItems() {
        if (toolbar != null) {
            MenuItem miExclusionList = toolbar.getMenu().findItem(R.id.action_exclusion_list_history);
            MenuItem miDetailList = toolbar.getMenu().findItem(R.id.action_mode_history_detail_list);
            MenuItem miSummarylList = toolbar.getMenu().findItem(R.id.action_mode_history_summary_list);

            try {
                if (AppPreferences.historyIgnorePackageFilter.contains(";")) {
                    String[] slist = AppPreferences.historyIgnorePackageFilter.split(";");
                    miExclusionList.setTitle(context.getString(R.string.exclusion_list_history) + "   (" + slist.length + ")");
                } else {
                    miExclusionList.setTitle(context.getString(R.string.exclusion_list_history) + "   (0)");
                }
            } catch (Exception e) {
                miExclusionList.setTitle(context.getString(R.string.exclusion_list_history) + "   (0)");
            }

            // Only modes 0 and 1 tick an item. Any other value leaves the checked state as the
            // inflated menu set it.
            switch (AppPreferences.historyModeNum) {
                case 0:
                    miDetailList.setChecked(true);
                    break;

                case 1:
                    miSummarylList.setChecked(true);
                    break;
            }
        }
    }

    private void openExclusionList() {
        if (context != null) {
            Intent intent = new Intent();
            intent.setClass(context, SelectAppHistoryActivity.class);
            // The picker is started from the host activity with request code 1001, so its result
            // goes to the activity's onActivityResult and not to this fragment.
            getActivity().startActivityForResult(intent, 1001);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the toolbar on every resume, so the exclusion count and the mode tick reflect
        // preferences that may have been changed on another screen.
        setupToolbar();

        // Loads only while the page is visible and has no rows. A list that is already filled is
        // kept until a refresh or a mode change.
        if (menuVisible) {
            if (historyItems == null) {
                loadHistory();
            } else if (historyItems.size() == 0) {
                loadHistory();
            }
        }

    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        // The visibility flag is stored before the check so onResume sees the same value. When the
        // page becomes visible with an empty list, the first load starts.
        menuVisible = visible;

        if (historyItems != null && menuVisible && historyItems.size() == 0)
            loadHistory();
    }


    /**
     * The header and footer views are added before setAdapter. Click positions therefore count the
     * header rows, and onItemClick subtracts them.
     */
    private void setupListView() {
        emptyView = (TextView) rootView.findViewById(R.id.emptyView);

        listView = (StickyListHeadersListView) rootView.findViewById(R.id.lvHistory);
        listView.setEmptyView(emptyView);

        LayoutInflater inflater = LayoutInflater.from(context);
        headerView = inflater.inflate(R.layout.history_header, null);

        updateTitle();

        listView.addHeaderView(headerView);

        // add footer
        footerView = inflater.inflate(R.layout.dummy_footer, null);
        listView.addFooterView(footerView);

        adapter = new HistoryAdapter(context, R.layout.event_history_list_row);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                try {
                    // skip header views
                    int headerCount = listView.getHeaderViewsCount();

                    // With one header view, a tap on the first data row arrives as position 1 and
                    // maps to index 0 of historyItems.
                    final int actual_position = position - headerCount;

                    showItemMenu(context, view, actual_position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * In summary mode the start-time column heading becomes INVISIBLE, which keeps its space so
     * the other headings do not shift. The toolbar title appends the mode name to the history
     * label.
     */
    public void updateTitle() {
        if (headerView != null) {
            if (AppPreferences.historyModeNum == 1) { // summary mode
                headerView.findViewById(R.id.tvStart).setVisibility(View.INVISIBLE);
            } else {
                headerView.findViewById(R.id.tvStart).setVisibility(View.VISIBLE);
            }
        }

        if (toolbar != null) {
            if (AppPreferences.historyModeNum == 1) {
                toolbar.setTitle(context.getString(R.string.history) + " (" + context.getString(R.string.action_mode_history_summary_list) + ")");
            } else {
                toolbar.setTitle(context.getString(R.string.history) + " (" + context.getString(R.string.action_mode_history_detail_list) + ")");
            }
        }
    }

    public void showItemMenu(final Context context, View view, final int position) {
        if (context != null) {
            if (view != null && historyItems != null) {
                try {
                    // Dismisses any earlier popup, so only one row menu is open at a time.
                    if (popupMenu != null) {
                        popupMenu.dismiss();
                        popupMenu = null;
                    }

                    final String appName = historyItems.get(position).className;

                    // The popup is anchored to the tapped row's app name view. A tap on the footer
                    // makes historyItems.get throw, the catch below takes it, and no menu appears.
                    popupMenu = new PopupMenu(context, view.findViewById(R.id.tvAppName));
                    popupMenu.getMenuInflater().inflate(R.menu.history_item_menu, popupMenu.getMenu());

                    MenuItem miDetails = popupMenu.getMenu().findItem(R.id.action_details);
                    MenuItem miAddExclusion = popupMenu.getMenu().findItem(R.id.action_add_exclusion);

                    // An app counts as already excluded when the filter equals its name or
                    // holds it as one of its ";"-ended entries.
                    boolean excluded = AppPreferences.historyIgnorePackageFilter.equals(appName);
                    // For example, the filter "a;b;" becomes ";a;b;", which contains ";b;", so app
                    // b is treated as already excluded and its add action is disabled.
                    if ((";" + AppPreferences.historyIgnorePackageFilter).contains(";" + appName + ";")) {
                        excluded = true;
                    }

                    // Rows with no package name get both actions disabled, because both actions
                    // need a package.
                    if (appName != null && !appName.equals("")) {
                        miDetails.setEnabled(true);

                        if (!excluded) {
                            miAddExclusion.setEnabled(true);
                        } else {
                            miAddExclusion.setEnabled(false);
                        }
                    } else {
                        miDetails.setEnabled(false);
                        miAddExclusion.setEnabled(false);
                    }

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            switch (item.getItemId()) {
                                case R.id.action_details:
                                    showAppDetails(position);

                                    return true;

                                case R.id.action_add_exclusion:
                                    // Adding is allowed when the full app is bought, when the
                                    // filter is null, or when it holds fewer ';' than
                                    // maxExclusionCount. Otherwise the upgrade dialog is shown
                                    // instead of the confirmation.
                                    boolean allowAddingExclusion = AppPreferences.buyFullApp
                                            || AppPreferences.historyIgnorePackageFilter == null
                                            || AppUtils.countChar(AppPreferences.historyIgnorePackageFilter, ';') < maxExclusionCount;

                                    if (allowAddingExclusion) {
                                        confirmExclusion(context, position);
                                    } else {
                                        showUpgradeDialog();
                                    }

                                    return true;

                                default:
                                    return false;
                            }
                        }
                    });

                    popupMenu.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The OK button opens UpgradeActivity from this fragment. The cancel listener is empty, so
     * cancelling only closes the dialog.
     */
    private void showUpgradeDialog() {
        String title = context.getString(R.string.upgrade);
        String message = context.getString(R.string.upgrade_max_exclusion);
        String ok = context.getString(R.string.ok);
        String cancel = context.getString(R.string.cancel);

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // upgrade
                if (context != null) {
                    Intent intent = new Intent();
                    intent.setClass(context, UpgradeActivity.class);
                    startActivity(intent);
                }
            }
        };

        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        };

        AppUtils.showTwoButtonDialog(context, title, message, ok, cancel, positiveListener, negativeListener);
    }

    /**
     * Appends "name;" to the filter only when the filter is not exactly that name and does not
     * already contain "name;". For example, "a;" with app b becomes "a;b;", and an empty filter
     * becomes "b;". After saving, it refreshes the count in the menu title and reloads the list.
     */
    private void addToExclusionList(final Context context, final int position, String pApp) {
        if (historyItems != null) {
            if (context != null) {
                EventState info = historyItems.get(position);

                String appName = info.className;

                if (appName != null && !appName.equals("")) {
                    if (!AppPreferences.historyIgnorePackageFilter.equals(appName)) {
                        if (!AppPreferences.historyIgnorePackageFilter.contains(appName + ";")) {
                            String newString = "";

                            if (AppPreferences.historyIgnorePackageFilter.equals("")) {
                                newString = appName + ";";
                            } else {
                                newString = AppPreferences.historyIgnorePackageFilter + appName + ";";
                            }

                            AppPreferences.getInstance(context).setHistoryIgnorePackageFilter(newString);

                            updateMenuItems();

                            loadHistory();
                            Toast.makeText(context, context.getString(R.string.added_to_exclusion_list),
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks before adding an exclusion. The dialog message is the app label from
     * AppUtils.getAppLabel, and that label is what reaches addToExclusionList as pApp.
     */
    private void confirmExclusion(final Context context, final int position) {
        if (historyItems != null) {
            if (context != null) {
                EventState info = historyItems.get(position);

                if (info != null) {
                    String appName = info.className;

                    if (!appName.equals("")) {
                        String title = context.getString(R.string.action_exclusion_list_history);
                        final String message = AppUtils.getAppLabel(context, appName);
                        String ok = context.getString(R.string.ok);
                        String cancel = context.getString(R.string.cancel);

                        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                addToExclusionList(context, position, message);
                            }
                        };

                        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        };

                        AppUtils.showTwoButtonDialog(context, title, message, ok, cancel, positiveListener, negativeListener);
                    }
                }
            }
        }
    }

    /**
     * Builds an AppUsage from the tapped row and opens AppTimeFragment's summary. An uninstalled
     * package shows a toast instead. Any exception, such as a bad position, is only logged.
     */
    private void showAppDetails(int position) {
        try {
            EventState selected = historyItems.get(position);

            boolean exists = AppUtils.isPackageInstalled(selected.className, context);

            if (exists) {
                AppUsage selectedApp = new AppUsage();
                selectedApp.usageTime = selected.duration;
                selectedApp.packageName = selected.className;

                // Opens the app summary only for installed packages. The row's duration is passed
                // as the usage time, and the whole current list is passed along.
                if (selectedApp != null) {
                    AppTimeFragment.openAppSummary(context, selectedApp, false, historyItems);
                }
            } else {
                Toast.makeText(context, context.getString(R.string.app_uninstalled), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onFragmentShown() {
    }

    public void onFragmentHidden() {

    }

    /**
     * Each call starts a new task on the shared thread pool, and nothing cancels earlier ones.
     * When loads overlap, the one that finishes last decides what is shown.
     */
    private void loadHistory() {

        try {
            new AsyncTask<Integer, Void, Void>() {
                // These fields have the same names as the fragment's fields and hide them inside
                // the task. doInBackground fills the task's copies, and onPostExecute publishes
                // them on the main thread through HistoryFragment.this, so the adapter never reads
                // half-built lists.
                private List<EventState> items = new ArrayList<>();
                private ArrayList<String> sectionKeys = new ArrayList<>();
                private ArrayList<String> sectionTitles = new ArrayList<>();
                private Hashtable<String, Long> totalDurations = new Hashtable<>();

                @Override
                protected void onPreExecute() {
                    // The list is disabled while loading so taps do not index rows that are about
                    // to be replaced. It is enabled again in onPostExecute.
                    listView.setEnabled(false);

                    swipeRefresh.setRefreshing(true);

                    emptyView.setText(getActivity().getString(R.string.loading));

                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(Integer... pPositions) {
                    try {
                        // Waits 300 ms before querying. An interruption is only logged, and the
                        // query still runs.
                        Thread.sleep(300);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // Without BGService.mainShown, no query runs and all the task's
                        // collections stay empty. The empty view then becomes the way into the
                        // usage access settings through setupEmptyView.
                        if (BGService.mainShown) {
                            List<EventState> results = UsageStatsHelper.getAppEventsForWeek(context, "",
                                    true,
                                    AppPreferences.includeUninstalledApps,
                                    AppPreferences.includeSystemApps);
                            if (reverseOrder) {
                                Collections.reverse(results);
                            }

                            Hashtable<String, Boolean> ht = new Hashtable<>();

                            for (int i = 0; i != results.size(); i++) {
                                EventState info = results.get(i);

                                if (!ht.containsKey(info.title)) {
                                    ht.put(info.title, true);
                                }

                                // Keeps each title once, in list order. For example, titles A, A,
                                // B give [A, B], so A rows get header id 0 and the B row gets id
                                // 1.
                                if (sectionKeys.indexOf(info.title) == -1) {
                                    sectionKeys.add(info.title);
                                }
                            }

                            // summary mode - merge items
                            if (AppPreferences.historyModeNum == 1) {
                                // Merges rows keyed by title and className into the first row of
                                // that key, scanning forward only while the title stays the same,
                                // so the method relies on rows with the same title being next to
                                // each other. Example: (Mon,x,10), (Mon,y,5), (Mon,x,20),
                                // (Tue,x,7) give (Mon,x,30), (Mon,y,5), (Tue,x,7). The first row's
                                // own object is changed, so it keeps its timestamp.
                                Hashtable<String, Object> groups = new Hashtable<>();

                                List<EventState> summaryList = new ArrayList<>();

                                if (results.size() > 0) {
                                    for (int p = 0; p != results.size(); p++) {
                                        EventState rowItem = results.get(p);
                                        String groupKey = rowItem.title + "-" + rowItem.className;

                                        // A later row whose key is already in groups was folded
                                        // into the earlier row by the inner loop, so it is skipped
                                        // here.
                                        if (!groups.containsKey(groupKey)) {
                                            groups.put(groupKey, rowItem);
                                            summaryList.add(rowItem);

                                            // add subsequent items of the same group
                                            for (int r = p + 1; r != results.size(); r++) {
                                                EventState next = results.get(r);

                                                if (next.title.equals(rowItem.title)) {
                                                    if (rowItem.className.equals(next.className)) {
                                                        rowItem.duration += next.duration;
                                                        rowItem.accessCount += next.accessCount;
                                                        groups.put(groupKey, rowItem);
                                                    }
                                                } else if (!next.title.equals(rowItem.title)) {
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }

                                try {
                                    // apply another sorting by total
                                    Collections.sort(summaryList, new Comparator() {
                                        @Override
                                        public int compare(Object o1, Object o2) {
                                            EventState x1 = (EventState) o1;
                                            EventState x2 = (EventState) o2;

                                            if (x1.title.equals(x2.title)) {
                                                if (x1.duration > x2.duration) {
                                                    return -1;
                                                } else if (x1.duration < x2.duration) {
                                                    return 1;
                                                } else {
                                                    return x1.className.compareTo(x2.className);
                                                }
                                            } else {
                                                if (x1.timeStamp > x2.timeStamp) {
                                                    return -1;
                                                } else if (x1.timeStamp < x2.timeStamp) {
                                                    return 1;
                                                } else {
                                                    return x1.className.compareTo(x2.className);
                                                }
                                            }
                                        }

                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                results = summaryList;
                            }

                            // create section markers
                            ArrayList<String> sections = new ArrayList<>();
                            ArrayList<Long> sectionTotal = new ArrayList<>();

                            // Builds one "title shortcutId" entry per final row, so sectionTitles
                            // lines up index for index with items.
                            for (int i = 0; i != results.size(); i++) {
                                sections.add(results.get(i).title + " " + results.get(i).shortcutId);
                                sectionTotal.add(results.get(i).duration);
                            }

                            // items and sectionTitles both point at the final list. In summary
                            // mode that is the merged and sorted list, otherwise the full event
                            // list.
                            sectionTitles = sections;
                            items = results;

                            // Total duration calculation
                            totalDurations.clear();

                            // Sums duration per title for the sticky header and for the row
                            // progress bars. For example, rows of 15 and 45 minutes under one
                            // title give a total of 60 minutes.
                            for (int i = 0; i != items.size(); i++) {
                                EventState item = results.get(i);
                                String title = item.title;

                                if (totalDurations.containsKey(title)) {
                                    long oldTotal = totalDurations.get(title);
                                    long total = oldTotal + item.duration;
                                    totalDurations.put(title, total);

                                } else {
                                    totalDurations.put(title, item.duration);
                                }
                            }
                        } else {
                            // Empty collections here make the adapter show the empty view once
                            // onPostExecute publishes them.
                            items = new ArrayList<>();
                            totalDurations = new Hashtable<>();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    try {
                        listView.setEnabled(true);
                        // Publishes only while the activity is alive and not finishing. The
                        // progress bar is hidden in the finally block in every case.
                        Activity activity = getActivity();

                        if (activity != null) {
                            if (!activity.isFinishing()) {
                                try {
                                    HistoryFragment.this.sectionKeys = sectionKeys;
                                    HistoryFragment.this.sectionTitles = sectionTitles;

                                    HistoryFragment.this.historyItems = items;

                                    HistoryFragment.this.totalDurations = totalDurations;

                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }

                                    swipeRefresh.setRefreshing(false);
                                    // Scrolls to the top because a reload can change both the
                                    // number and the order of rows.
                                    listView.smoothScrollToPosition(0);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }

                    try {
                        if (emptyView != null) {
                            if (context != null) {
                                // The empty view shows "loading" during the query and is switched
                                // back to the no-history text here. The list shows it only when
                                // the adapter has no rows.
                                emptyView.setText(context.getString(R.string.no_history));
                            }
                        }

                        setupEmptyView();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    super.onPostExecute(aVoid);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tapping the empty view opens MainActivity's usage access settings, but only while
     * BGService.mainShown is unset, which is the case in which loadHistory returns nothing.
     */
    private void setupEmptyView() {
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!BGService.mainShown) {
                    MainActivity activity = (MainActivity) getActivity();

                    if (activity != null && !activity.isFinishing()) {
                        activity.openUsageAccessSettings();
                    }
                }
            }
        });
    }

    /**
     * Public entry point that loads only when there are no rows, so calling it repeatedly does not
     * restart a load that has already filled the list.
     */
    public void loadHistoryIfEmpty() {
        try {
            if (historyItems == null) {
                loadHistory();
            } else if (historyItems.size() == 0) {
                loadHistory();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public entry point that always starts a new load, whatever is already shown.
     */
    public void reloadHistory() {
        loadHistory();
    }

    /**
     * Keeps no data of its own. Every method reads the fragment's current historyItems,
     * sectionKeys, sectionTitles and totalDurations, so notifyDataSetChanged after the swap is
     * enough to redraw. StickyListHeadersListView takes header views and ids from it.
     */
    class HistoryAdapter extends BaseAdapter implements
            SectionIndexer, StickyListHeadersAdapter {
        int layoutRes;
        Context context;

        public HistoryAdapter(Context ctx, int layoutRes) {
            this.context = ctx;
            this.layoutRes = layoutRes;
        }

        @Override
        public int getCount() {
            // A null list counts as zero rows, so the empty view shows instead of an exception.
            return ((historyItems == null) ? 0 : historyItems.size());
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }


        public EventState getItemAt(int position) {
            return historyItems.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowHolder holder = null;
            // Reuses recycled rows through their RowHolder tag, so the view lookups happen only
            // when a row is first inflated.
            if (convertView == null) {
                convertView = View.inflate(getContext(), layoutRes, null);
                holder = new RowHolder(convertView);
                convertView.setTag(holder);

            } else {
                holder = (RowHolder) convertView.getTag();
            }

            EventState info = historyItems.get(position);

            AppInfo app = AppUtils.getAppInfo(context, info.className);
            holder.packageName = info.className;

            UsageEvents.Event obj = info.event;

            String date = DateUtils.formatDateTime(context, obj.getTimeStamp(),
                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_TIME);

            // A row with no AppInfo from AppUtils falls to the else branch and shows the raw
            // package name with the default icon. A row with AppInfo but no label shows its UID.
            if (app != null) {
                if (app.label != null) {
                    holder.appNameView.setText(app.label);
                } else {
                    holder.appNameView.setText("UID " + app.uid);
                }

                holder.dateView.setText(date);

                // Summary rows hide the date, show the merged access count in parentheses and
                // show a progress bar against the title total.
                if (AppPreferences.historyModeNum == 1) { // summary mode
                    holder.dateView.setVisibility(View.GONE);
                    holder.regularProgress.setVisibility(View.VISIBLE);

                    holder.appNameView.setText(app.label);
                    holder.accessCountView.setText("(" + info.accessCount + ")");

                    holder.accessCountView.setVisibility(View.VISIBLE);
                } else {
                    holder.dateView.setVisibility(View.VISIBLE);
                    holder.regularProgress.setVisibility(View.GONE);
                    holder.accessCountView.setVisibility(View.GONE);
                }

                String durationStr = AppUtils.formatShortDurationDecimal(context, info.duration);
                // Removes a leading "00:" from the formatted duration, so a string such as
                // "00:12:30" is shown as "12:30".
                if (durationStr.startsWith("00:")) {
                    durationStr = durationStr.substring(3);
                }

                // calculate progress
                if (AppPreferences.historyModeNum == 1) {
                    // The title always has an entry, because the totals are summed from the same
                    // rows. For example, a 15-minute row in a title that totals 60 minutes gives
                    // 25. The rotation of 180 makes the bar fill from the opposite side.
                    long total = totalDurations.get(historyItems.get(position).title);
                    int progress = 0;
                    if (total != 0) {
                        progress = (int) (((double) info.duration / (double) total) * 100);
                    }

                    holder.regularProgress.setProgress(progress);

                    holder.regularProgress.setRotation(180);
                }

                holder.durationView.setText(durationStr);

                // set icon
                if (app.icon != null) {
                    holder.iconView.setImageDrawable(app.icon);
                } else {
                    holder.iconView.setImageResource(R.drawable.ic_default_app_icon);
                }

                if (holder.packageName != null && !holder.packageName.equals("")) {
                    // reload icon
                    try {
                        // Loads the icon off the main thread through the shared
                        // MainActivity.iconCache. A package is fetched from AppUtils only on a
                        // cache miss and is cached only when an icon comes back.
                        new AsyncTask<RowHolder, Void, Void>() {
                            public Drawable icon = null;
                            public String packageName = "";
                            RowHolder holder = null;

                            @Override
                            protected void onPreExecute() {
                                super.onPreExecute();
                            }

                            @Override
                            protected Void doInBackground(RowHolder... itemHolder) {
                                try {
                                    Activity activity = getActivity();

                                    if (activity != null) {
                                        if (!activity.isFinishing()) {
                                            holder = itemHolder[0];
                                            packageName = holder.packageName;

                                            Drawable cachedIcon = MainActivity.iconCache.get(packageName);

                                            if (cachedIcon != null) {
                                                icon = cachedIcon;
                                            } else {
                                                // load it
                                                icon = AppUtils.getAppIcon(context, packageName);

                                                if (icon != null) {
                                                    MainActivity.iconCache.put(packageName, icon);
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);

                                if (holder != null) {
                                    // check whether this holder has not been used by another package
                                    if (holder.packageName.equals(packageName)) {
                                        if (icon != null) {
                                            holder.iconView.setImageDrawable(icon);
                                            holder.iconView.setVisibility(View.VISIBLE);
                                        } else {
                                            // When no icon could be found, the icon view is
                                            // hidden, not left showing the default icon.
                                            holder.iconView.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, holder);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    holder.appNameView.setText(info.className);
                    holder.iconView.setImageResource(R.drawable.ic_default_app_icon);
                }
            } else {
                holder.appNameView.setText(info.className);
                holder.iconView.setImageResource(R.drawable.ic_default_app_icon);
            }

            return convertView;
        }


        /**
         * Each header is drawn from the first row of its group. It shows that row's title, colours
         * by the weekday of its timeStamp, and shows the title's summed duration when
         * totalDurations has it.
         */
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderHolder holder;

            if (convertView == null) {
                convertView = View.inflate(context, R.layout.history_float_header, null);
                holder = new HeaderHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (HeaderHolder) convertView.getTag();
            }

            if (!historyItems.get(position).title.equals("")) {
                holder.groupDateView.setText(historyItems.get(position).title);
            }

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(historyItems.get(position).timeStamp);

            // weekend colors
            if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                holder.groupDateView.setTextColor(colorAccentRed);
                holder.groupLayout.setBackgroundColor(colorPaleRed);

                holder.useView.setTextColor(colorAccentRed);

            } else if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                holder.groupDateView.setTextColor(colorDarkGreen);
                holder.groupLayout.setBackgroundColor(colorLightGreen);

                holder.useView.setTextColor(colorDarkGreen);
            } else {
                holder.groupDateView.setTextColor(colorGrey);
                holder.groupLayout.setBackgroundColor(Color.LTGRAY);

                holder.useView.setTextColor(colorGrey);
            }

            // A title with no total hides the duration view and clears its text, so a recycled
            // header does not keep an old value.
            if (totalDurations.containsKey(historyItems.get(position).title)) {
                long total = totalDurations.get(historyItems.get(position).title);
                String durationStr = AppUtils.formatShortDurationDecimal(context, total);

                holder.useView.setText(durationStr);
                holder.useView.setVisibility(View.VISIBLE);
            } else {
                holder.useView.setText("");
                holder.useView.setVisibility(View.GONE);
            }

            holder.groupDateView.setText(historyItems.get(position).title);

            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            // Rows with the same title get the same id, which is how the list groups them under
            // one sticky header. A title not found in sectionKeys gives -1.
            String sectionTitle = historyItems.get(position).title;
            int sectionId = sectionKeys.indexOf(sectionTitle);
            return sectionId;
        }


        @Override
        public Object[] getSections() {
            Object[] sections = sectionTitles.toArray();
            return sections;
        }

        @Override
        public int getPositionForSection(int section) {
            // Scans the rows for the first one whose "title shortcutId" equals the section's
            // entry. It returns 0 for a negative section or when nothing matches.
            if (section >= 0) {
                String sectionTitle = sectionTitles.get(section);
                for (int i = 0; i != historyItems.size(); i++) {
                    String sTitle = historyItems.get(i).title + " " + historyItems.get(i).shortcutId;
                    if (sTitle.equals(sectionTitle)) {
                        return i;
                    }
                }
            }
            return 0;
        }

        @Override
        public int getSectionForPosition(int position) {
            // Builds the same "title shortcutId" string, trims it, and returns its index in
            // sectionKeys, or -1 when it is absent.
            String sectionTitle = historyItems.get(position).title + " " + historyItems.get(position).shortcutId;
            sectionTitle = sectionTitle.trim();
            int sectionIndex = sectionKeys.indexOf(sectionTitle);
            return sectionIndex;
        }
    }


    /**
     * Caches the row's child views. packageName records which app the row currently shows, and the
     * icon task checks it before writing an icon.
     */
    static class RowHolder {
        public TextView dateView;
        public TextView durationView;
        public TextView appNameView;
        public ImageView iconView;
        public ProgressBar summaryProgress;
        public ProgressBar regularProgress;
        public TextView accessCountView;

        public String packageName = "";

        public RowHolder(View convertView) {
            this.dateView = (TextView) convertView.findViewById(R.id.tvDate);
            this.durationView = (TextView) convertView.findViewById(R.id.tvDuration);
            this.appNameView = (TextView) convertView.findViewById(R.id.tvAppName);

            this.iconView = (ImageView) convertView.findViewById(R.id.image);

            this.summaryProgress = (ProgressBar) convertView.findViewById(R.id.rowProgressBarSummary);
            this.regularProgress = (ProgressBar) convertView.findViewById(R.id.rowProgressBarRegular);

            this.accessCountView = (TextView) convertView.findViewById(R.id.tvNumAccess);
        }

    }

    /**
     * Caches the header's title view, total-duration view and background layout so recycled
     * headers skip findViewById.
     */
    static class HeaderHolder {
        public TextView groupDateView;
        public TextView useView;
        public LinearLayout groupLayout;

        public HeaderHolder(View convertView) {
            this.groupDateView = (TextView) convertView.findViewById(R.id.tvGroupDate);
            this.useView = (TextView) convertView.findViewById(R.id.tvUse);
            this.groupLayout = (LinearLayout) convertView.findViewById(R.id.groupLayout);
        }
    }
}
