/*
 * Builds the main screen's tabbed pager from the module switches, rebuilds it when settings return
 * OK or a reload has been flagged, and passes activity-level results on to the pages. onCreate
 * starts the background service, sets up the toolbar menu and the pager listeners, then calls
 * buildPages; onResume calls it again only when requestReload set the static flag. The static
 * caches, popup flag and permission arrays are shared with the pages, and onScreenOff empties the
 * caches. The page fragments are also kept in fields so onActivityResult and reloadEventPages can
 * reach them; each field is null while its module is off.
 */
package info.selmevia.usageanalyzer;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.chaoji.useing.R;
import com.google.ads.consent.ConsentStatus;

import java.util.ArrayList;

/**
 * Launcher screen: one page per module switched on in AppPreferences, in a ViewPager with tabs.
 * Each page brings its own Toolbar and menu; the tab strip's overflow holds the app-wide items.
 */
public class MainActivity extends UpgradeCheckActivity {
    // Google's published test ad unit.
    public static String adUnitId = "ca-app-pub-3940256099942544/6300978111";
    /**
     * Starts null, and nothing in this class assigns it.
     */
    public static ConsentStatus consentStatus = null;
    /**
     * Each cache holds at most 300 entries; with sizeOf not overridden LruCache counts entries,
     * and when full it drops the least recently used one.
     */
    public static LruCache<String, Drawable> iconCache = new LruCache<String, Drawable>(300);
    public static LruCache<String, AppInfo> appInfoCache = new LruCache<String, AppInfo>(300);
    /**
     * The pager's scroll state: 0 (idle) lets the chart popups open, so none opens while paging.
     */
    public static int popupBlockState = 0;
    /**
     * One-permission arrays in the form requestPermissions takes, shared so that every page asks
     * for the same permission names.
     */
    public static String[] callLogPermissions = {Manifest.permission.READ_CALL_LOG};
    public static String[] contactPermissions = {Manifest.permission.READ_CONTACTS};
    public static String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * onActivityResult rebuilds menu and pages only for this code together with RESULT_OK.
     */
    private static final int REQUEST_SETTINGS = 1002;
    /**
     * Static, so a flag set while no instance is resumed still reaches the next onResume;
     * buildPages clears it.
     */
    private static boolean reloadRequested = false;

    /**
     * A page field is null when its module is off, which is why every use checks it first; the
     * call log, traffic and permission pages are held only in pages.
     */
    public AppTimeFragment appListFragment;
    public UsageChartFragment usageChartFragment;
    public DistributionChartFragment distributionChartFragment;
    public HistoryFragment historyFragment;
    public CallStatFragment callStatFragment;
    public StorageHolderFragment storageHolderFragment;
    public MainHelper mainHelper = new MainHelper();

    /**
     * Parallel lists: index i of pages, pageIcons and pageTitles describes the same tab, so
     * addPage appends to all three together and buildPages clears all three together.
     */
    private ArrayList<Fragment> pages = new ArrayList<Fragment>();
    private ArrayList<Integer> pageIcons = new ArrayList<Integer>();
    private ArrayList<Integer> pageTitles = new ArrayList<Integer>();
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    /**
     * The hooks the pages reach through MainActivity: the main menu and the storage tab's child.
     */
    public class MainHelper {
        /**
         * Clearing first stops repeated calls from stacking duplicate items; with visible false
         * the toolbar is left with no items at all. The store item reads showStoreIcon on every
         * call, so calling this again picks up a changed setting.
         */
        public void refreshMenu(boolean visible) {
            toolbar.getMenu().clear();
            if (!visible) return;
            toolbar.inflateMenu(R.menu.main_menu);
            toolbar.getMenu().findItem(R.id.action_store).setVisible(AppPreferences.showStoreIcon);
        }

        /**
         * Does nothing while the storage module is off.
         */
        public void refresh() {
            if (storageHolderFragment != null) {
                storageHolderFragment.refresh();
            }
        }
    }

    /**
     * Called before BGService brings this screen back once access is granted, so the pages load
     * again.
     */
    public static void requestReload() {
        reloadRequested = true;
    }

    /**
     * Drops every cached icon and app entry; the next lookup for each key finds nothing and the
     * entry has to be loaded again.
     */
    public static void onScreenOff() {
        iconCache.evictAll();
        appInfoCache.evictAll();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // UpgradeCheckActivity loads AppPreferences before its prompts. The pages are built anew
        // from the module flags on every start, so no fragment is restored.
        super.onCreate(null);
        setContentView(R.layout.activity_main);

        // mainShown records whether usage access is granted at the moment this screen is created.
        BGService.launchService(this);
        BGService.updateStatus(this);
        BGService.mainShown = AppUtils.hasUsageStatsAccess(this);

        toolbar = (Toolbar) findViewById(R.id.mainToolbar);
        // The menu is inflated before the click listener is set; the listener sends every click to
        // onMainMenuItemClick.
        mainHelper.refreshMenu(true);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onMainMenuItemClick(item);
            }
        });

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Saved on every selection so buildPages can reopen the same index, both on a
                // rebuild and on the next start.
                AppPreferences.getInstance(MainActivity.this).setLastViewPageNum(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // ViewPager reports 0 for idle, 1 for dragging and 2 for settling; any non-zero
                // value keeps the chart popups closed.
                popupBlockState = state;
            }
        });

        buildPages();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds only when flagged, so an ordinary return to this screen keeps the current pages
        // and their state.
        if (reloadRequested) {
            buildPages();
        }
    }

    /**
     * Drops the current pages and adds one per module switched on.
     */
    private void buildPages() {
        // Cleared first, so this rebuild answers any request that is still pending.
        reloadRequested = false;
        // Detaches the shown pages; the pager keeps every page it ever showed, detached, under a
        // tag made from its position, so they are removed for the new pages to take their place.
        viewPager.setAdapter(null);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The first loop removes every fragment the manager still lists; the second also removes
        // old pages that are detached and so may not appear in that list.
        for (Fragment fragment : fragmentManager.getFragments()) {
            transaction.remove(fragment);
        }
        for (Fragment page : pages) {
            if (page.isDetached()) {
                transaction.remove(page);
            }
        }
        // Committed at once rather than queued, so the old fragments are gone before the new
        // adapter looks up pages under the same position tags; state loss is allowed because
        // onCreate restores nothing anyway.
        transaction.commitNowAllowingStateLoss();
        pages.clear();
        pageIcons.clear();
        pageTitles.clear();

        // The order of these calls fixes the tab order, and a module that is off adds no page, so
        // the pages after it shift left. For example, with the pie chart off, history moves from
        // index 3 to 2, and a saved lastViewPageNum of 3 then opens the page after history.
        appListFragment = AppPreferences.moduleAppsGrid ? AppTimeFragment.newInstance() : null;
        addPage(appListFragment, AppTimeFragment.iconRes, AppTimeFragment.titleRes);
        usageChartFragment = AppPreferences.moduleAppsPieChart ? UsageChartFragment.newInstance() : null;
        addPage(usageChartFragment, UsageChartFragment.pieChartIcon, UsageChartFragment.pieChartTitle);
        distributionChartFragment = AppPreferences.moduleAppsBarChart ? DistributionChartFragment.newInstance() : null;
        addPage(distributionChartFragment, DistributionChartFragment.iconRes, DistributionChartFragment.titleRes);
        historyFragment = AppPreferences.moduleAppsHistory ? HistoryFragment.newInstance() : null;
        addPage(historyFragment, HistoryFragment.tabIcon, HistoryFragment.tabTitle);
        callStatFragment = AppPreferences.moduleCallChart ? CallStatFragment.newInstance() : null;
        addPage(callStatFragment, CallStatFragment.iconRes, CallStatFragment.titleRes);
        addPage(AppPreferences.moduleCallLog ? CallLogFragment.newInstance() : null, CallLogFragment.callLogIcon, CallLogFragment.callLogTitleRes);
        addPage(AppPreferences.moduleAppTraffic ? AppTrafficFragment.newInstance() : null, AppTrafficFragment.tabIconRes, AppTrafficFragment.titleRes);
        storageHolderFragment = AppPreferences.moduleStorage ? StorageHolderFragment.newInstance() : null;
        addPage(storageHolderFragment, StorageHolderFragment.iconRes, StorageHolderFragment.titleRes);
        addPage(AppPreferences.modulePermission ? PermissionFragment.newInstance() : null, PermissionFragment.iconRes, PermissionFragment.titleRes);

        // getItem hands back the prebuilt fragment; FragmentPagerAdapter calls it only for a
        // position that has no fragment under that position's tag, which the removals above
        // ensure.
        viewPager.setAdapter(new FragmentPagerAdapter(fragmentManager) {
            @Override
            public Fragment getItem(int position) {
                return pages.get(position);
            }

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(pageTitles.get(position));
            }
        });
        // setupWithViewPager makes one tab per page, titled by getPageTitle, so the icons can only
        // be set after it runs; getTabAt gets valid indices because i stays below the page count.
        tabLayout.setupWithViewPager(viewPager);
        for (int i = 0; i != pages.size(); i++) {
            tabLayout.getTabAt(i).setIcon(pageIcons.get(i));
        }
        // Guards against an index saved while more modules were on: a saved 5 with only 3 pages
        // leaves the pager on page 0.
        if (AppPreferences.lastViewPageNum < pages.size()) {
            viewPager.setCurrentItem(AppPreferences.lastViewPageNum);
        }
    }

    /**
     * A null page stands for a module that is off; skipping it keeps the three lists the same
     * length.
     */
    private void addPage(Fragment page, int icon, int title) {
        if (page != null) {
            pages.add(page);
            pageIcons.add(icon);
            pageTitles.add(title);
        }
    }

    /**
     * Returns true for the four handled items so the click goes no further; any other id returns
     * false.
     */
    private boolean onMainMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                // Started for a result so that leaving settings with RESULT_OK rebuilds the menu
                // and the pages.
                startActivityForResult(new Intent(this, AppPreferenceActivity.class), REQUEST_SETTINGS);
                return true;
            case R.id.action_store:
                startActivity(new Intent(this, UpgradeActivity.class));
                return true;
            case R.id.action_log:
                startActivity(new Intent(this, LogActivity.class));
                return true;
            case R.id.action_share:
                BGService.shareApp(this, getPackageName());
                return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The menu is refreshed before the rebuild so the store item follows the new setting.
        if (requestCode == REQUEST_SETTINGS && resultCode == RESULT_OK) {
            mainHelper.refreshMenu(true);
            buildPages();
        } else if (requestCode == 1001) {
            // Both exclusion pickers answer with 1001 and no result code, so every page that
            // reads an exclusion list reloads.
            if (appListFragment != null && appListFragment.getView() != null) {
                appListFragment.setupMenu();
                appListFragment.reloadData();
            }
            if (usageChartFragment != null && usageChartFragment.getView() != null) {
                usageChartFragment.setupMenu();
                usageChartFragment.refreshChart();
            }
            // The history exclusion list also applies to the distribution page.
            reloadEventPages();
        }
    }

    /**
     * Reloads the history and distribution pages, which read the week's events with the include
     * settings and the history exclusion list; each only once its view exists.
     */
    public void reloadEventPages() {
        if (historyFragment != null && historyFragment.getView() != null) {
            historyFragment.reloadHistory();
        }
        if (distributionChartFragment != null && distributionChartFragment.getView() != null) {
            distributionChartFragment.loadDataAsync();
        }
    }

    /**
     * The pages ask through the activity with plain request codes (10001, 10002, 12350, 12351),
     * which FragmentActivity does not route to fragments; each page picks its own code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // FragmentActivity sets the upper 16 bits of codes from a fragment's own request and
        // routes those itself in the super call; only plain codes below 65536 go on to the pages.
        if ((requestCode & 0xffff0000) != 0) return;

        // Every page gets every plain code, so each page has to ignore the codes it did not pick.
        for (Fragment page : pages) {
            page.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The storage page's media fragment is not in pages, so it is called directly, and only
        // when it exists.
        if (storageHolderFragment != null && storageHolderFragment.mediaFragment != null) {
            storageHolderFragment.mediaFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Opens the usage-access settings; BGService brings this screen back once access is granted.
     */
    public void openUsageAccessSettings() {
        // A failure to open the settings screen is caught and printed, and showMainWhenReady is
        // then skipped because it comes after startActivity.
        try {
            startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
            BGService.showMainWhenReady();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
