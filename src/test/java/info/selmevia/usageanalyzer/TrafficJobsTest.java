/*
 * Checks the Data page fragment and the per-app traffic summary against byte counts in the sample
 * phone data. It covers the app grid for the chosen network type, range and sort, the share bars,
 * and the SIM picker with its stored subscriber id. It also covers the phone-state permission
 * panel, the empty page without usage access, and the summary's totals, seven-day chart and menu.
 * Every test goes through start or open, which sets main, so the helpers that read preferences or
 * started intents always use the latest MainActivity. Host.newProcess followed by open restarts
 * the app with its stored preferences kept.
 */
package info.selmevia.usageanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.chaoji.useing.R;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;

import info.selmevia.usageanalyzer.device.Host;
import info.selmevia.usageanalyzer.device.Phone;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The Data page and the traffic summary on the sample phone (the bytes worked out from phone.txt by hand). */
@RunWith(RobolectricTestRunner.class)
public class TrafficJobsTest {
    private static final File SAMPLE = new File("stubs/device/phone.txt");
    /**
     * Set by open; openSummary and the preference checks read it, so it must be set before they
     * run.
     */
    private MainActivity main;

    @Test
    public void dataPageShowsEachAppsBytesForTheRangeSortedAndWithShareBars() throws Exception {
        AppTrafficFragment page = start(SAMPLE);
        GridView grid = (GridView) page.getView().findViewById(R.id.gridviewWidget);
        // First-start defaults: Wi-Fi, the last 30 days, sorted by usage with the biggest first.
        assertEquals("Wi-Fi - Last 30 days", toolbar(page).getTitle().toString());
        assertEquals("Sorted by usage", toolbar(page).getSubtitle().toString());
        assertEquals("Music Player\n198 MB\nChat\n185 MB\nSettings\n122 MB\nNews\n22 MB\n", Host.visibleText(grid));
        int[] sharePercents = {37, 35, 23, 4}; // of 539689 KB in all
        // Each bar holds the app's share as a whole percent; 37 + 35 + 23 + 4 is 99, so the bars
        // are not expected to add up to 100.
        for (int i = 0; i < sharePercents.length; i++) {
            assertEquals(sharePercents[i], ((ProgressBar) grid.getChildAt(i).findViewById(R.id.progressBar)).getProgress());
        }

        // Mobile data sorted by name adds Removed apps, which sorts among the named apps.
        Host.menu(page.getView(), R.id.action_type_mobile);
        Host.menu(page.getView(), R.id.action_sort_name);
        // The subtitle is compared with the string resource, not a literal, so it follows whatever
        // that resource says.
        assertEquals(main.getString(R.string.sort_name), toolbar(page).getSubtitle().toString());
        assertEquals("Chat\n22 MB\nMaps\n66 MB\nMessages\n2 MB\nNews\n7 MB\nRemoved apps\n1000 KB\nTile Game\n11 MB\n",
                Host.visibleText(grid));
        // Narrowing to today keeps the type and sort; only Chat has mobile bytes today.
        Host.menu(page.getView(), R.id.action_range_day);
        assertEquals("Mobile data - Today", toolbar(page).getTitle().toString());
        assertEquals("Chat\n5 MB\n", Host.visibleText(grid));
        Menu menu = toolbar(page).getMenu(); // one tick in each of the three choices
        assertTrue(menu.findItem(R.id.action_type_mobile).isChecked() && menu.findItem(R.id.action_sort_name).isChecked()
                && menu.findItem(R.id.action_range_day).isChecked());

        // The listener is taken from the mListener field by reflection and called as a pull would
        // call it. Refreshing must stay on until Host.idle lets the reload finish, and the grid
        // must come back with the same choices.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) page.getView().findViewById(R.id.swipeRefreshLayout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh(); // a pull
        assertTrue(swipe.isRefreshing());
        Host.idle();
        assertFalse(swipe.isRefreshing());
        assertEquals("Chat\n5 MB\n", Host.visibleText(grid));
    }

    @Test
    public void simPickerStoresTheChosenSimAndAsksForARestart() throws Exception {
        AppTrafficFragment page = start(SAMPLE);
        // On the sample phone, with the phone permission held, the SIM item is visible.
        assertTrue(toolbar(page).getMenu().findItem(R.id.action_select_sim_card).isVisible());
        Host.menu(page.getView(), R.id.action_select_sim_card);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog lists each SIM by name with a bracketed number, then Cancel and OK.
        assertEquals("Select SIM card\nPersonal [1]\nWork [2]\nCancel\nOK\n", Host.visibleText(dialog.getWindow().getDecorView()));
        ListView sims = (ListView) dialog.findViewById(R.id.lvSim);
        // The current SIM is tinted blue and the others light gray; simTint reads the tint back.
        assertEquals(Color.BLUE, simTint(sims, 0));
        assertEquals(Color.LTGRAY, simTint(sims, 1));

        // Clicking the second row stores its subscriber id at once, before OK, and moves the blue
        // tint to that row.
        sims.performItemClick(sims.getChildAt(1), 1, 1);
        Host.idle();
        assertEquals("001020987654321", AppPreferences.getInstance(main).getPreferSubscriberId());
        assertEquals(Color.LTGRAY, simTint(sims, 0));
        assertEquals(Color.BLUE, simTint(sims, 1));

        // OK leads to a notice that the app will close, with a single OK button.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("Select SIM card\nThe app will close to apply the SIM card change. Please open it again.\nOK\n",
                Host.dialogText());
    }

    @Test
    public void belowAndroid10MobileBytesAreTheChosenSimsOnly() throws Exception {
        // Saves the real level so that finally can put it back; SDK_INT is static and shared by
        // every later test in the run.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28); // the subscriber id goes into each query
        try {
            AppTrafficFragment page = start(SAMPLE);
            Host.menu(page.getView(), R.id.action_type_mobile);
            // Chat shows 13 MB here against 22 MB in the name-sorted run at the default level, so
            // at level 28 not all mobile bytes are counted.
            assertEquals("Maps\n66 MB\nChat\n13 MB\nTile Game\n11 MB\nNews\n7 MB\nMessages\n2 MB\nRemoved apps\n1000 KB\n",
                    Host.visibleText(page.getView().findViewById(R.id.gridviewWidget)));

            AppPreferences.getInstance(main).setPreferSubscriberId("001020987654321"); // Work, as the picker stores it
            Host.newProcess(); // the restart that the reload prompt asks for
            page = open();
            // After the restart only the Work SIM is counted: Chat shows 10 MB.
            assertEquals("Chat\n10 MB\n", Host.visibleText(page.getView().findViewById(R.id.gridviewWidget)));
            AppSummaryTrafficActivity summary = openSummary(page, 0);
            // The summary's mobile totals are Work's only too: 8.20 down + 1.56 up is 9.76, shown
            // as 10 MB in the grid.
            assertEquals("D: 8.20 MB\nU: 1.56 MB", text(summary, R.id.tvTrafficMobile));

            Host.menu(page.getView(), R.id.action_range_day); // nothing on this SIM today: the empty page offers the picker
            TextView empty = (TextView) page.getView().findViewById(R.id.emptyView);
            assertEquals("No data usage\n\n(Tap here to select a SIM card)", empty.getText().toString());
            // The empty text can be tapped and opens the SIM picker, whose first line is its
            // title.
            empty.performClick();
            assertEquals(main.getString(R.string.select_sim_card), Host.dialogText().split("\n")[0]);

            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
            Host.newProcess(); // the permission taken back: the first SIM seen before is counted
            page = open();
            // Chat shows 5 MB, which differs from both the 13 MB and the 10 MB above.
            assertEquals("Chat\n5 MB\n", Host.visibleText(page.getView().findViewById(R.id.gridviewWidget)));
        } finally {
            // Restored in finally so that a failing assertion cannot leave SDK_INT at 28 for later
            // tests.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void mobileModeWithoutThePhonePermissionShowsThePanelUntilItIsGranted() throws Exception {
        // Starts with the phone-state permission denied; the panel stays hidden while the Wi-Fi
        // default is shown.
        AppTrafficFragment page = start(SAMPLE, Manifest.permission.READ_PHONE_STATE);
        View panel = page.getView().findViewById(R.id.permissionLayout);
        assertEquals(View.GONE, panel.getVisibility());
        Host.menu(page.getView(), R.id.action_type_mobile);
        // Mobile mode needs the permission: the panel shows and the SIM item is hidden.
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertFalse(toolbar(page).getMenu().findItem(R.id.action_select_sim_card).isVisible());

        page.getView().findViewById(R.id.btnPermission).performClick();
        // The button's request must carry code 10002; granting it through Host.grantLastRequest
        // hides the panel again.
        assertEquals(10002, Host.grantLastRequest(main).requestCode);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void withoutUsageAccessTheEmptyPageLeadsToTheSetting() throws Exception {
        AppTrafficFragment page = start(new File("src/test/resources/traffic-no-usage-access.txt"));
        TextView empty = (TextView) page.getView().findViewById(R.id.emptyView);
        assertTrue(empty.isShown());
        assertEquals(main.getString(R.string.enable_usage_statistics), empty.getText().toString());
        // Drops the intents started so far, so the next one read comes from the tap.
        shadowOf(main).clearNextStartedActivities();
        empty.performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void tappingAnAppOpensItsTrafficSummaryWithTotalsAndSevenDays() throws Exception {
        AppTrafficFragment page = start(SAMPLE);
        // Position 1 is Chat in the default usage order: Music Player, Chat, Settings, News.
        AppSummaryTrafficActivity summary = openSummary(page, 1);
        assertEquals("Chat", text(summary, R.id.tvTitle));
        assertEquals("Last 30 days", text(summary, R.id.tvDateRange));
        // Wi-Fi 156.00 down + 28.80 up is 184.8 MB, Chat's 185 MB in the grid.
        assertEquals("D: 156.00 MB\nU: 28.80 MB", text(summary, R.id.tvTrafficWifi));
        assertEquals("D: 18.70 MB\nU: 3.76 MB", text(summary, R.id.tvTrafficMobile));
        // The chart's data is read from its data field by reflection; the first set holds one
        // stacked entry per day.
        BarData chart = ReflectionHelpers.getField(summary.findViewById(R.id.barchart), "data"); // the bars drawn
        BarDataSet days = chart.getDataSets().get(0);
        // k turns kilobytes into megabytes so the table below can be written as MB plus KB, for
        // example 3.2 MB + 700 KB.
        float k = 1 / 1024f;
        float[][] mobileAndWifiMb = {{7.7f, 26.1f}, {3.2f + 700 * k, 35.5f}, {0, 49}, {5 + 900 * k, 0}, {0, 21}, {0, 42.2f}, {5, 11}}; // -6d .. today
        for (int i = 0; i < 7; i++) {
            float[] bytes = days.getEntryForIndex(i).getYVals();
            // Each entry holds bytes, mobile then Wi-Fi, turned into MB by dividing by 1 << 20.
            // The seven Wi-Fi bars add up to 26.1 + 35.5 + 49 + 21 + 42.2 + 11 = 184.8 MB, the
            // 30-day total.
            assertEquals(mobileAndWifiMb[i][0], bytes[0] / (1 << 20), 0.001);
            assertEquals(mobileAndWifiMb[i][1], bytes[1] / (1 << 20), 0.001);
        }

        Menu menu = ((Toolbar) summary.findViewById(R.id.toolbar)).getMenu();
        assertFalse(menu.findItem(R.id.action_app_info).isVisible()); // no purchase
        assertTrue(summary.findViewById(R.id.adRelativeLayout).isShown());
        // The permission item opens AppPermissionActivity with the package in the packageName
        // extra.
        menu.performIdentifierAction(R.id.action_permission, 0);
        Intent permissions = shadowOf(summary).getNextStartedActivity();
        assertEquals(AppPermissionActivity.class.getName(), permissions.getComponent().getClassName());
        assertEquals("com.example.chat", permissions.getStringExtra("packageName"));
        assertTrue(menu.findItem(R.id.action_uninstall).isEnabled());
        // Uninstall starts ACTION_DELETE with package data; comparing action and data in one
        // string shows both if it fails.
        menu.performIdentifierAction(R.id.action_uninstall, 0);
        Intent uninstall = shadowOf(summary).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE + " package:com.example.chat", uninstall.getAction() + " " + uninstall.getData());
    }

    @Test
    public void withAPurchaseTheSummaryOffersAppInfoAndShowsNoAd() throws Exception {
        AppTrafficFragment page = start(SAMPLE);
        AppPreferences.getInstance(main).setBuyFullApp(true); // after MainActivity's purchase sync
        AppSummaryTrafficActivity summary = openSummary(page, 2); // Settings, a system app
        Menu menu = ((Toolbar) summary.findViewById(R.id.toolbar)).getMenu();
        // With the full app bought there is no ad and app info is offered, while the system app
        // still cannot be uninstalled.
        assertFalse(summary.findViewById(R.id.adRelativeLayout).isShown());
        assertFalse(menu.findItem(R.id.action_uninstall).isEnabled());
        assertTrue(menu.findItem(R.id.action_app_info).isVisible());
        menu.performIdentifierAction(R.id.action_app_info, 0);
        Intent info = shadowOf(summary).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:com.android.settings", info.getAction() + " " + info.getData());
    }

    /** Starts the app on a phone, on the Data page. */
    private AppTrafficFragment start(File phone, String... deniedPermissions) throws Exception {
        // The phone data is installed and the permissions denied before open, so the page is built
        // without those permissions.
        Phone.install(phone);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(deniedPermissions);
        return open();
    }

    /**
     * Sets main for the helpers. Page 6 is the Data page, and the cast fails if the pager holds
     * another fragment there.
     */
    private AppTrafficFragment open() throws Exception {
        main = Host.startMain(null);
        return (AppTrafficFragment) Host.showPage(main, 6);
    }

    /**
     * Clears the earlier started intents so the one read comes from this click. It checks that the
     * intent names the summary class, then builds the summary from it.
     */
    private AppSummaryTrafficActivity openSummary(AppTrafficFragment page, int position) {
        GridView grid = (GridView) page.getView().findViewById(R.id.gridviewWidget);
        shadowOf(main).clearNextStartedActivities();
        grid.performItemClick(grid.getChildAt(position), position, position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AppSummaryTrafficActivity.class.getName(), intent.getComponent().getClassName());
        return Host.start(AppSummaryTrafficActivity.class, intent);
    }

    private static Toolbar toolbar(AppTrafficFragment page) {
        return (Toolbar) page.getView().findViewById(R.id.toolbar);
    }

    /**
     * Finds the tint by comparing the icon's color filter with SRC_ATOP filters of blue and light
     * gray; 0 means neither matched.
     */
    private static int simTint(ListView sims, int row) {
        ImageView icon = (ImageView) sims.getChildAt(row).findViewById(R.id.image);
        for (int color : new int[] {Color.BLUE, Color.LTGRAY}) {
            if (new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP).equals(icon.getColorFilter())) {
                return color;
            }
        }
        return 0;
    }

    private static String text(AppSummaryTrafficActivity summary, int id) {
        return ((TextView) summary.findViewById(id)).getText().toString();
    }
}
