/*
 * Checks MainActivity's four usage pages against usage times in the sample phone data: the app
 * grid, the pie chart, the weekday or hour bar chart and the session history. It also covers the
 * per-app summary, the settings screen and the exclusion pickers. Pages load in the background, so
 * reads go through shown, without, minutes and slices. These call Host.idle up to 100 times until
 * the expected text or data appears, then hand back what is there for the assertion to judge.
 * Choices such as system apps and range, and the stored preferences, are shared between pages,
 * which the last tests check. main holds the latest MainActivity and is read by most helpers.
 */
package info.selmevia.usageanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.RectF;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.chaoji.useing.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;

import info.selmevia.usageanalyzer.device.Host;
import info.selmevia.usageanalyzer.device.Phone;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The usage-time jobs through MainActivity on the sample phone (stubs/device/phone.txt), whose
 * usage lines give these times by hand: for the last 30 days Chat 4:51, Music Player 3:10, News
 * 1:56, Maps 1:54, Tile Game 1:45, Camera 0:13, Messages 0:12, Phone 0:10, Calculator and Settings
 * 0:05 each; the uninstalled com.example.oldquiz 0:03 and the home screen app (Home) 0:03 are
 * left out at first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h3000dp") // tall enough to show a week's history
public class UsageJobsTest {
    /**
     * The default grid for 30 days in usage order. Times under an hour show minutes and seconds
     * and longer ones add hours, for example Camera 13:00 and Chat 4:51:00.
     */
    private static final String MONTH = "Chat\n4:51:00\nMusic Player\n3:10:00\nNews\n1:56:00\nMaps\n1:54:00\nTile Game\n1:45:00\n"
            + "Camera\n13:00\nMessages\n12:00\nPhone\n10:00\nCalculator\n05:00\nSettings\n05:00\n";
    /**
     * Set by start, or by the tests that call Host.startMain themselves; show, day, time and
     * pickInRowMenu read it.
     */
    private MainActivity main;

    @Test
    public void appsGridShowsEachAppsTimeAndATapOpensItsSummary() throws Exception {
        View grid = start("stubs/device/phone.txt", 0);
        // Waits for Settings, the last row, so the whole grid has loaded before it is compared.
        assertEquals("Last 30 days\n" + MONTH, shown(grid, "Settings"));

        GridView cells = (GridView) grid.findViewById(R.id.gvApps);
        // Position 1 is Music Player; the tapped app's usage is expected in Appi.pendingUsage when
        // the summary starts.
        cells.performItemClick(cells.getChildAt(1), 1, 1);
        assertEquals(AppSummaryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("com.example.music", Appi.pendingUsage.packageName);
    }

    @Test
    public void appsGridShowsThisAppOnlyWithItsSetting() throws Exception {
        // In this data this app also has usage, but by default it is left out of the grid.
        View grid = start("src/test/resources/usage-this-app.txt", 0);
        assertEquals("Last 30 days\nChat\n20:00\n", shown(grid, "Chat"));
        ((Toolbar) main.findViewById(R.id.mainToolbar)).getMenu().performIdentifierAction(R.id.action_settings, 0);
        // Builds the settings screen from its intent, taps the "Include this app" row, then passes
        // the screen's result code back to main as a closing screen would.
        Intent asked = shadowOf(main).getNextStartedActivity();
        Activity settings = Host.start(AppPreferenceActivity.class, asked);
        Host.tapRow((ListView) settings.findViewById(android.R.id.list), "Include this app");
        settings.finish();
        shadowOf(main).receiveResult(asked, shadowOf(settings).getResultCode(), null);
        // After the setting the grid shows Usage Analyzer first, at 30:00.
        assertEquals("Last 30 days\nUsage Analyzer\n30:00\nChat\n20:00\n", shown(show(0), "Usage Analyzer"));
    }

    @Test
    public void gridMenuSortsIncludesAndNarrowsTheRange() throws Exception {
        View grid = start("stubs/device/phone.txt", 0);
        // Waits for the first load to finish before the sort is changed, so the next wait is for
        // the reload.
        shown(grid, "Settings");
        Host.menu(grid, R.id.action_sort_name);
        // Waits for Calculator followed by Camera, an order that only the name sort gives.
        assertEquals("Last 30 days\nCalculator\n05:00\nCamera\n13:00\nChat\n4:51:00\nMaps\n1:54:00\nMessages\n12:00\nMusic Player\n3:10:00\n"
                + "News\n1:56:00\nPhone\n10:00\nSettings\n05:00\nTile Game\n1:45:00\n", shown(grid, "Calculator\n05:00\nCamera"));

        // An uninstalled app has no name and shows its package; the home screen app counts as a launcher.
        Host.menu(grid, R.id.action_include_uninstalled_apps);
        // The wait below is on Home, which shows only once launcher apps are included.
        Host.menu(grid, R.id.action_include_launcher_apps);
        assertEquals("Last 30 days\ncom.example.oldquiz\n03:00\nCalculator\n05:00\nCamera\n13:00\nChat\n4:51:00\nHome\n03:00\nMaps\n1:54:00\n"
                + "Messages\n12:00\nMusic Player\n3:10:00\nNews\n1:56:00\nPhone\n10:00\nSettings\n05:00\nTile Game\n1:45:00\n", shown(grid, "Home"));

        // Without system apps, for yesterday and today, by last use.
        Host.menu(grid, R.id.action_include_system_apps);
        Host.menu(grid, R.id.action_range_day);
        Host.menu(grid, R.id.action_sort_last_use);
        // Yesterday and today only, so the times shrink, for example Chat from 4:51:00 to 1:28:00.
        // Camera, Messages, Phone and Settings are gone with the system apps.
        assertEquals("Last 24 hours\nCalculator\n03:00\nMusic Player\n40:00\nNews\n38:00\nChat\n1:28:00\nMaps\n38:00\n", shown(grid, "Calculator\n03:00\nMusic"));
        // The day range is stored as index 3; the default of -1 tells a missing key apart.
        assertEquals(3, AppPreferences.getPreferences(main).getInt(AppPreferences.mainUsageQueryRangeIndexKey, -1));
    }

    @Test
    public void pieChartShowsTheSixLargestAppsAndOthersAndATapOpensAnApp() throws Exception {
        Phone.install(new File("stubs/device/phone.txt"));
        // Lets the shadow AppWidgetManager report support for pinning, which the widget button's
        // check below relies on.
        shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).setRequestPinAppWidgetSupported(true);
        main = Host.startMain(null);
        View page = show(1);
        assertTrue(page.findViewById(R.id.btnWidgetAvailable).isShown()); // the launcher pins widgets and none is added
        PieChart chart = (PieChart) page.findViewById(R.id.pieChart);
        // The six largest apps by time, then Others.
        assertEquals("Chat, Music Player, News, Maps, Tile Game, Camera, Others", slices(chart));
        // The total is 4:51 + 3:10 + 1:56 + 1:54 + 1:45 + 0:13 + 0:32 = 14:21. Others is 12 + 10 +
        // 5 + 5 = 32 minutes.
        assertEquals("Used time\n14:21:00", ReflectionHelpers.getField(chart, "centerText").toString());

        tap(chart, 6); // Messages, Phone, Calculator and Settings
        // Tapping Others shows a toast with its summed time rather than opening an app.
        assertEquals("Others\n\n00:32:00", ShadowToast.getTextOfLatestToast());
        // Slice 0 opens Chat's summary.
        tap(chart, 0);
        assertEquals(AppSummaryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("com.example.chat", Appi.pendingUsage.packageName);

        // Sorted by name the slices are still the six largest apps; six apps need no "Others".
        Host.menu(page, R.id.action_sort_name);
        // The slice order is unchanged by the sort.
        assertEquals("Chat, Music Player, News, Maps, Tile Game, Camera, Others", slices(chart));
        // Without system apps, Camera, Messages, Phone and Settings drop out. The six apps left
        // need no Others and are now shown in name order.
        Host.menu(page, R.id.action_include_system_apps);
        assertEquals("Calculator, Chat, Maps, Music Player, News, Tile Game", slices(chart));
    }

    @Test
    public void barChartShowsTheWeekByWeekdayOrHourAndATapListsThatTimesApps() throws Exception {
        View page = start("stubs/device/phone.txt", 2);
        BarChart chart = (BarChart) page.findViewById(R.id.barchart);
        shown(page, "Distribution - Weekday");
        String[] days = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
        // Bars run from Sunday to Saturday, so Calendar.DAY_OF_WEEK minus 1 gives the bar for six
        // days ago.
        int bar = dayOfWeek(-6) - 1;
        tap(chart, bar); // 2:55 on that day: News 18, Chat 34, Maps 35, Music Player 48 and Tile Game 40 minutes
        // Without the full app the popup lists only the three largest apps, with an upgrade
        // prompt.
        assertEquals("Weekday - " + days[bar] + "\nUpgrade to see all apps\nMusic Player\n48:00\nTile Game\n40:00\nMaps\n35:00\nUpgrade\nOK\n", popup());
        // The bar's height is 18 + 34 + 35 + 48 + 40 = 175 minutes.
        assertEquals(175, minutes(chart, bar, 175));

        // By hour, remembered; bar 3 is 8:00, where Maps ends 38 minutes yesterday.
        Host.menu(page, R.id.action_distribution_hour);
        // Hour mode is stored as index 0 under distributionChartIndexKey.
        assertEquals(0, AppPreferences.getPreferences(main).getInt(AppPreferences.distributionChartIndexKey, -1));
        shown(page, "Distribution - Hour");
        tap(chart, 3);
        String hour = popup();
        assertTrue(hour, hour.startsWith("Hour - 8:00\n") && hour.contains("Maps\n38:00\n"));

        // Without the full app, the widget icon offers an upgrade.
        page.findViewById(R.id.btnWidgetAvailable).performClick();
        // The popup must carry the premium-feature text.
        assertTrue(popup().contains(main.getString(R.string.premium_feature)));
    }

    @Test
    public void historyListsTheWeeksSessionsUnderDayTotalsInDetailOrSummary() throws Exception {
        View page = start("stubs/device/phone.txt", 3);
        // Day headers are computed through AppUtils.formatDateTime, so the text follows the date
        // of the run.
        String twoDaysAgo = day(-2), fourDaysAgo = day(-4);
        String detail = shown(page, twoDaysAgo);
        // In detail mode each session shows its name, start time and length. The day total 1:29:00
        // is 32 + 9 + 26 + 7 + 15 = 89 minutes of the five sessions shown.
        assertTrue(detail, detail.contains("Music Player\n6:32 PM\n32:00\n" + twoDaysAgo + "\n1:29:00\nCamera\n4:49 PM\n09:00\n"
                + "Chat\n12:41 PM\n26:00\nMessages\n9:52 AM\n07:00\nNews\n7:35 AM\n15:00\n"));

        // A summary row per app and day: its sessions' count and time, the longest first.
        Host.menu(page, R.id.action_mode_history_summary_list);
        // Waits for a count in parentheses, which only summary rows have.
        String summary = shown(page, "(2)");
        // Chat's two sessions add to 1:30:00, and the day's total is 90 + 41 + 25 + 6 = 162
        // minutes, 2:42:00.
        assertTrue(summary, summary.contains("Chat\n(2)\n1:30:00\n" + fourDaysAgo + "\n2:42:00\nMaps\n(1)\n41:00\nNews\n(1)\n25:00\nPhone\n(1)\n06:00\n"));
        // Summary mode is stored as 1 under historyModeNumKey.
        assertEquals(1, AppPreferences.getPreferences(main).getInt(AppPreferences.historyModeNumKey, -1));
    }

    @Test
    public void historyRowMenuOpensTheAppOrExcludesItUpToThreeAppsWithoutTheFullApp() throws Exception {
        Phone.install(new File("stubs/device/phone.txt"));
        // Set on the static field before the start, so the history already holds oldquiz.
        AppPreferences.includeUninstalledApps = true;
        main = Host.startMain(null);
        View page = show(3);
        shown(page, "com.example.oldquiz");
        // Calculator's details open the summary with its 3 minutes in pendingUsage.
        pickInRowMenu(page, "Calculator", R.id.action_details);
        assertEquals(AppSummaryActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3 * 60000, Appi.pendingUsage.usageTime);
        // An uninstalled app shows a toast, not a summary.
        pickInRowMenu(page, "com.example.oldquiz", R.id.action_details);
        assertEquals(main.getString(R.string.app_uninstalled), ShadowToast.getTextOfLatestToast());

        // Each exclusion is confirmed with the dialog's positive button, and the app must then
        // leave the list.
        for (String app : new String[] {"Music Player", "Messages", "News"}) {
            pickInRowMenu(page, app, R.id.action_add_exclusion);
            assertEquals("Exclude from history\n" + app + "\nCancel\nOK\n", popup());
            ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
            assertTrue(!without(page, app + "\n").contains(app + "\n"));
        }
        // The excluded packages are stored with a ';' after each.
        assertEquals("com.example.music;com.example.messages;com.example.news;", AppPreferences.historyIgnorePackageFilter);
        pickInRowMenu(page, "Calculator", R.id.action_add_exclusion);
        // A fourth exclusion without the full app brings up the upgrade dialog.
        assertTrue(popup().startsWith("Upgrade\n" + main.getString(R.string.upgrade_max_exclusion)));
    }

    @Test
    public void appSummaryShowsTheAppsUsageAndRemembersItsChart() throws Exception {
        View grid = start("stubs/device/phone.txt", 0);
        shown(grid, "Settings");
        GridView cells = (GridView) grid.findViewById(R.id.gvApps);
        cells.performItemClick(cells.getChildAt(0), 0, 0);
        AppSummaryActivity summary = Host.start(AppSummaryActivity.class, shadowOf(main).getNextStartedActivity());
        // Waits for the chart label in the summary window's text.
        String text = shown(summary.getWindow().getDecorView(), "By hour");
        // The install time comes from the package manager and the last use from pendingUsage, both
        // formatted by time(), so the check follows the run.
        assertEquals("Chat\nInstalled\n" + time(installed("com.example.chat")) + "\nUsed time\n04:51:00\nLast used\n"
                + time(Appi.pendingUsage.lastUsedTime) + "\nBy hour\n", text);
        assertTrue(((ViewGroup) summary.findViewById(R.id.adRelativeLayout)).getChildAt(0).isShown()); // no purchase: a banner ad

        // By weekday, remembered; the chart has a bar a day.
        ((Spinner) summary.findViewById(R.id.typeSpinner)).setSelection(1);
        // Lets the spinner's selection take effect; weekday mode is stored as 1.
        Host.idle();
        assertEquals(1, AppPreferences.getPreferences(main).getInt(AppPreferences.chartDistributionModeIndexKey, -1));
        BarChart chart = (BarChart) ((ViewGroup) summary.findViewById(R.id.chartHolderLayout)).getChildAt(0);
        // The weekday chart has seven entries, one for each day.
        assertEquals(7, ((BarData) ReflectionHelpers.getField(chart, "data")).getDataSets().get(0).getEntryCount());

        // App info needs a purchase; a system app cannot be uninstalled.
        Menu menu = ((Toolbar) summary.findViewById(R.id.toolbar)).getMenu();
        // Joined into one string so a failure shows all three values.
        assertEquals("false true true", menu.findItem(R.id.action_app_info).isVisible() + " " + menu.findItem(R.id.action_permission).isVisible()
                + " " + menu.findItem(R.id.action_uninstall).isEnabled());
        // Row 9 is Settings, the last in the grid, which is a system app.
        cells.performItemClick(cells.getChildAt(9), 9, 9);
        summary = Host.start(AppSummaryActivity.class, shadowOf(main).getNextStartedActivity());
        assertTrue(!((Toolbar) summary.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_uninstall).isEnabled());
    }

    @Test
    public void exclusionPickersStoreTheirListAndThePagesReload() throws Exception {
        View grid = start("stubs/device/phone.txt", 0);
        shown(grid, "Settings");
        // The exclusion item starts the picker for a result; its intent is taken from that record
        // so it can be answered.
        Host.menu(grid, R.id.action_exclusion_list);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        SelectAppActivity select = Host.start(SelectAppActivity.class, picker);
        assertEquals("Installed apps\nHome\nSettings\nCalculator\nCamera\nChat\nPhone\nMaps\nMessages\n"
                + "Music Player\nNews\nTile Game\nUsage Analyzer\nOthers\nSystem UI\nExclusion list\n", shown(select.getWindow().getDecorView(), "System UI"));
        // tick finds the row by package name among the adapter items.
        tick(select, "com.example.chat");
        // Saving writes the list straight to AppPreferences.hideList.
        select.findViewById(R.id.fabSave).performClick();
        assertEquals("com.example.chat;", AppPreferences.hideList);
        // The result is passed back by hand; Host.idle lets the grid reload without Chat.
        shadowOf(main).receiveResult(picker, shadowOf(select).getResultCode(), null);
        Host.idle();
        assertEquals("Last 30 days\n" + MONTH.replace("Chat\n4:51:00\n", ""), without(grid, "Chat"));
        // The menu title shows how many apps are excluded.
        assertEquals("Exclusion list (1)", ((Toolbar) grid.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_exclusion_list).getTitle().toString());

        // The history's own list: News leaves the history page.
        View history = show(3);
        shown(history, "News");
        // History has its own picker and its own list, historyIgnorePackageFilter, separate from
        // hideList.
        Host.menu(history, R.id.action_exclusion_list_history);
        picker = shadowOf(main).getNextStartedActivityForResult().intent;
        SelectAppHistoryActivity selectHistory = Host.start(SelectAppHistoryActivity.class, picker);
        shown(selectHistory.getWindow().getDecorView(), "System UI");
        tick(selectHistory, "com.example.news");
        selectHistory.findViewById(R.id.fabSave).performClick();
        shadowOf(main).receiveResult(picker, shadowOf(selectHistory).getResultCode(), null);
        Host.idle();
        assertEquals("com.example.news;", AppPreferences.historyIgnorePackageFilter);
        assertTrue(!without(history, "News").contains("News"));
    }

    @Test
    public void aChangeOnOnePageShowsOnThePagesThatShareIt() throws Exception {
        // Starts on history and waits for Phone so that the shared data has loaded before the bar
        // chart is read.
        shown(start("stubs/device/phone.txt", 3), "Phone");
        BarChart chart = (BarChart) show(2).findViewById(R.id.barchart);
        int friday = dayOfWeek(-4) - 1; // News 25, Maps 41, Phone 6 and Chat 55 + 35 minutes
        // The bar is 55 + 35 + 25 + 41 + 6 = 162 minutes.
        assertEquals(162, minutes(chart, friday, 162));

        // Without system apps, set on the pie page: Phone leaves that day's bar, the history and the grid.
        Host.menu(main.usageChartFragment.getView(), R.id.action_include_system_apps);
        // 162 - 6 = 156 minutes once Phone's 6 minutes are dropped.
        assertEquals(156, minutes(chart, friday, 156));
        // History's day total falls to 2:36:00, the same 156 minutes.
        assertTrue(without(main.historyFragment.getView(), "Phone").contains(day(-4) + "\n2:36:00"));
        // The grid loses Camera, Messages, Phone and Settings.
        assertEquals("Last 30 days\nChat\n4:51:00\nMusic Player\n3:10:00\nNews\n1:56:00\nMaps\n1:54:00\nTile Game\n1:45:00\nCalculator\n05:00\n",
                shown(show(0), "Calculator"));

        // A week, set on the grid: the pie's title and slices follow.
        Host.menu(main.appListFragment.getView(), R.id.action_range_week);
        // The range set on the grid shows in the pie page's toolbar title.
        assertEquals("Last 7 days", ((Toolbar) main.usageChartFragment.getView().findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Chat, Music Player, News, Maps, Tile Game, Calculator", slices((PieChart) show(1).findViewById(R.id.pieChart)));
        assertEquals(156, minutes((BarChart) show(2).findViewById(R.id.barchart), friday, 156)); // drawn again in the page's new view
    }

    @Test
    public void withoutUsageAccessThePagesAreEmptyAndATapOpensItsSettings() throws Exception {
        start("src/test/resources/usage-no-access.txt", 0);
        // Expected empty texts for pages 0 to 3; the bar chart and history pages have their own
        // strings.
        String[] asks = {main.getString(R.string.enable_usage_statistics), main.getString(R.string.enable_usage_statistics),
                main.getString(R.string.no_info), main.getString(R.string.no_history)};
        for (int page = 0; page < 4; page++) {
            TextView empty = (TextView) show(page).findViewById(R.id.emptyView);
            assertEquals(asks[page] + "\n", shown(empty, asks[page]));
            // Every empty view opens the usage access settings when tapped.
            empty.performClick();
            assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        }

        // A swipe on the laid-out pie page loads again (held, then run on a worker): the placeholder slice is drawn.
        View pie = show(1);
        // Points Robolectric's paused AsyncTask shadow at a list, so the refresh's task is held
        // rather than run.
        List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pie.findViewById(R.id.swipeRefreshLayout), "mListener")).onRefresh();
        // Reset straight away so later tasks run as usual.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Runs the main-thread work queued within 100 ms of the refresh.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Runs the held task on its own thread and joins it, so it is done before the chart is
        // read.
        Thread load = new Thread(loads.get(0));
        load.start();
        load.join();
        // slices trims the labels, so the placeholder slice's label comes out empty.
        assertEquals("", slices((PieChart) pie.findViewById(R.id.pieChart)));
    }

    /**
     * Hands the data file to Host.startMain, then turns to the page.
     */
    private View start(String dataFile, int page) throws Exception {
        main = Host.startMain(new File(dataFile));
        return show(page);
    }

    /** Turns to a page, as a swipe does, and gives its view. */
    private View show(int page) {
        // The cast-free getView works for any page fragment Host.showPage returns.
        return Host.showPage(main, page).getView();
    }

    /** The visible text once it holds the expected part (the pages load in the background). */
    private static String shown(View view, String expected) {
        // Stops after 100 idles and returns the text anyway, so the caller's assertion reports
        // what was there.
        for (int i = 0; i < 100 && !text(view).contains(expected); i++) {
            Host.idle();
        }
        return text(view);
    }

    /** The visible text once the given part has left it. */
    private static String without(View view, String gone) {
        for (int i = 0; i < 100 && text(view).contains(gone); i++) {
            Host.idle();
        }
        return text(view);
    }

    /** The visible text, with the narrow space that times have before AM or PM written as a space. */
    private static String text(View view) {
        // Times formatted with a narrow space before AM or PM would otherwise never match the
        // plain spaces in the expected text.
        return Host.visibleText(view).replace('\u202f', ' ');
    }

    /**
     * Calendar.DAY_OF_WEEK of a day some days from today: Sunday is 1 and Saturday is 7.
     */
    private static int dayOfWeek(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        return day.get(Calendar.DAY_OF_WEEK);
    }

    /** A bar's minutes, once it shows the expected ones (the page loads in the background). */
    private static int minutes(BarChart chart, int bar, int expected) {
        // Stays -1 until the chart has data. A bar's y value is milliseconds, divided by 60000 and
        // cut down to whole minutes.
        int minutes = -1;
        for (int i = 0; i < 100 && minutes != expected; i++) {
            Host.idle();
            BarData data = ReflectionHelpers.getField(chart, "data");
            minutes = data == null ? -1 : (int) (data.getDataSets().get(0).getEntryForIndex(bar).getY() / 60000);
        }
        return minutes;
    }

    /** A day as the history heads it, some days from today. */
    private String day(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        // Uses the app's own AppUtils formatter so the text matches the headers as the history
        // draws them.
        return AppUtils.formatDateTime(main, day.getTimeInMillis());
    }

    private String time(long time) {
        // The narrow space is replaced as in text(), so these times match the text read from the
        // screen.
        return DateUtils.formatDateTime(main, time, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL).replace('\u202f', ' ');
    }

    private long installed(String app) throws Exception {
        // The first install time that the package manager reports for the package.
        return main.getPackageManager().getPackageInfo(app, 0).firstInstallTime;
    }

    /** Taps the newest history row of an app and picks an item of its menu. */
    private void pickInRowMenu(View page, String app, int item) {
        // The sticky-header list wraps a plain ListView; rows are searched among its laid-out
        // children only.
        ListView rows = ((StickyListHeadersListView) page.findViewById(R.id.lvHistory)).getWrappedList();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // (?s) lets . match newlines; the app's name must be a whole line within the row.
            if (Host.visibleText(rows.getChildAt(i)).matches("(?s)(.*\n)?" + app + "\n.*")) {
                // Adds the first visible position so the click carries the adapter position, not
                // the child index.
                rows.performItemClick(rows.getChildAt(i), rows.getFirstVisiblePosition() + i, 0);
                // The row's popup menu is read from historyFragment's popupMenu field and its item
                // performed directly.
                PopupMenu popup = ReflectionHelpers.getField(main.historyFragment, "popupMenu");
                popup.getMenu().performIdentifierAction(item, 0);
                Host.idle();
                return;
            }
        }
        // Fails when no laid-out row shows the app.
        throw new AssertionError("no row of " + app);
    }

    /** Ticks an app in an exclusion picker. */
    private static void tick(Activity picker, String app) {
        // Rows are matched through the adapter item's package name, not the shown label.
        ListView rows = (ListView) picker.findViewById(R.id.lvMain);
        // Footer views are left out of the count. The checkbox is clicked on the child at the same
        // index, so the list must not be scrolled.
        for (int i = 0; i < rows.getCount() - rows.getFooterViewsCount(); i++) {
            if (app.equals(((ApplicationInfo) rows.getItemAtPosition(i)).packageName)) {
                rows.getChildAt(i).findViewById(R.id.cbHide).performClick();
            }
        }
    }

    /** The slices' labels, once the chart has data. */
    private static String slices(PieChart chart) {
        // Waits for data to be set, then joins the trimmed labels with commas.
        for (int i = 0; i < 100 && ReflectionHelpers.getField(chart, "data") == null; i++) {
            Host.idle();
        }
        PieDataSet set = ((PieData) ReflectionHelpers.getField(chart, "data")).getDataSet();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < set.getEntryCount(); i++) {
            out.append(i > 0 ? ", " : "").append(set.getEntryForIndex(i).getLabel().trim());
        }
        return out.toString();
    }

    /** Taps slice or bar i of a chart where the chart draws it. */
    private static void tap(Chart<?> chart, int i) {
        chart.getChartBitmap(); // lays the chart out
        float x, y;
        if (chart instanceof PieChart) {
            PieDataSet set = ((PieData) ReflectionHelpers.getField(chart, "data")).getDataSet();
            float before = 0f, total = 0f;
            for (int k = 0; k < set.getEntryCount(); k++) {
                before += k < i ? set.getEntryForIndex(k).getValue() : 0f;
                total += set.getEntryForIndex(k).getValue();
            }
            // Aims at the middle of slice i, measured from 270 degrees: (slices before it + half
            // of slice i) / total of 360 degrees. For a first slice holding a quarter, that is 270
            // + 45 = 315 degrees.
            double angle = Math.toRadians(270 + (before + set.getEntryForIndex(i).getValue() / 2f) / total * 360);
            // Tapping at 80% of the radius keeps the point inside the slice and away from the
            // centre text.
            float radius = 0.8f * (Float) ReflectionHelpers.getField(chart, "radius");
            x = (Float) ReflectionHelpers.getField(chart, "centerX") + radius * (float) Math.cos(angle);
            y = (Float) ReflectionHelpers.getField(chart, "centerY") + radius * (float) Math.sin(angle);
        } else {
            RectF bars = ReflectionHelpers.getField(chart, "content");
            // Aims at the middle of bar i, i + 0.5 slots from the content's left edge. y is one
            // pixel above the bottom so that even a short bar is hit.
            x = bars.left + (i + 0.5f) * (Float) ReflectionHelpers.getField(chart, "slot");
            y = bars.bottom - 1;
        }
        // Down then up at the same point with time 0, which the chart takes as a tap.
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the main-thread work queued within 200 ms of the tap, then lets the background work
        // finish.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        Host.idle();
    }

    /** The visible text of the dialog shown last, once the app is idle. */
    private static String popup() {
        // Idles first so that a dialog raised by the last action is showing before its text is
        // read.
        Host.idle();
        return Host.dialogText();
    }
}
