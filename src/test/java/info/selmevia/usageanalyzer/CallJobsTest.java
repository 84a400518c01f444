/*
 * Drives the two call pages through the running MainActivity on device data files. start switches
 * to a page by index, actions go through clicks, popup and toolbar menus or dialog buttons, and
 * asserts read visible text, chart entries, request codes or started intents. Host.idle follows
 * each action so background loads finish before the checks. The call range and chart modes live in
 * AppPreferences, which is how a choice on one page reaches the other.
 */
package info.selmevia.usageanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.chaoji.useing.R;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieEntry;

import info.selmevia.usageanalyzer.device.Host;
import info.selmevia.usageanalyzer.device.Phone;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone-call jobs on the sample phone (stubs/device/phone.txt: 13 calls, 3 of them missed, one
 * 20 days old) and on a phone whose call log the app may not read yet.
 */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
    /**
     * These are page indexes in tab order: 4 is the call-stats tab and 5 the call-log tab.
     */
    private static final int STATS = 4;
    private static final int LOG = 5;

    private MainActivity main;

    /**
     * Starts the app on the given data file, keeps the activity in main and returns the fragment
     * of the chosen page.
     */
    private Fragment start(String dataFile, int page) throws Exception {
        main = Host.startMain(new File(dataFile));
        return Host.showPage(main, page);
    }

    /** Each entry of the chart's data as "label=value" (the bar's x label, or the slice's label). */
    private static String entries(View chart) {
        // Reads the chart's data field directly, so one helper serves both pie and bar charts. A
        // pie entry is named by its trimmed label and a bar by the x label kept in its data. The
        // long cast truncates each value to a whole number.
        ChartData<?> data = ReflectionHelpers.getField(chart, "data");
        StringBuilder out = new StringBuilder();
        for (DataSet<?> set : data.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                String label = e instanceof PieEntry ? ((PieEntry) e).getLabel().trim() : String.valueOf(e.getData());
                out.append(out.length() > 0 ? ", " : "").append(label).append('=').append((long) e.getY());
            }
        }
        return out.toString();
    }

    /**
     * Totals the values of entries(chart), taking each value after the last '=' so a label
     * containing '=' still parses. On the sample phone the contact pie sums to 4835 seconds, the
     * 1:20:35 shown as used time.
     */
    private static long sum(View chart) {
        long total = 0;
        for (String entry : entries(chart).split(", ")) {
            total += Long.parseLong(entry.substring(entry.lastIndexOf('=') + 1));
        }
        return total;
    }

    /**
     * The header tap has to come first: it opens the popup, whose menu is then read from the
     * page's configMenu field. The final idle lets the reload started by the choice finish.
     */
    private void pickFromPopup(Fragment log, int item) {
        log.getView().findViewById(R.id.tvType).performClick();
        PopupMenu menu = ReflectionHelpers.getField(log, "configMenu");
        menu.getMenu().performIdentifierAction(item, 0);
        Host.idle();
    }

    @Test
    public void callLogListsConnectedCallsNewestFirstUnderCountAndTotalTalkTime() throws Exception {
        Fragment log = start("stubs/device/phone.txt", LOG);

        String text = Host.visibleText(log.getView());
        assertTrue(text, text.startsWith("10 calls  /  1:20:35\nAll\nAlice Moreau\n"));
        assertTrue(text, text.contains("+15550100101\nOutgoing - 03:15\n+15550100199\n"));
        ListView list = (ListView) log.getView().findViewById(R.id.lvCall);
        assertEquals(1, list.getHeaderViewsCount());
        // The adapter also counts non-call views, the header checked above among them, so
        // subtracting 2 leaves the 10 call rows.
        assertEquals(10, list.getAdapter().getCount() - 2);
    }

    @Test
    public void headerPopupFiltersByTypeAndRange() throws Exception {
        Fragment log = start("stubs/device/phone.txt", LOG);

        pickFromPopup(log, R.id.action_missed);
        String text = Host.visibleText(log.getView());
        assertTrue(text, text.startsWith("3 calls\nMissed\nBob Lindqvist\n"));
        assertEquals(3, ((ListView) log.getView().findViewById(R.id.lvCall)).getAdapter().getCount() - 2);
        pickFromPopup(log, R.id.action_incoming);
        assertTrue(Host.visibleText(log.getView()).startsWith("5 calls  /  49:35\nIncoming\n"));
        pickFromPopup(log, R.id.action_all);
        pickFromPopup(log, R.id.action_range_week);
        assertTrue(Host.visibleText(log.getView()).startsWith("9 calls  /  1:14:35\nAll\n"));

        // Reopening the popup from ivMore shows both the type and the range choice checked, and
        // the week range is stored as index 0.
        log.getView().findViewById(R.id.ivMore).performClick();
        PopupMenu menu = ReflectionHelpers.getField(log, "configMenu");
        assertTrue(menu.getMenu().findItem(R.id.action_all).isChecked());
        assertTrue(menu.getMenu().findItem(R.id.action_range_week).isChecked());
        assertEquals(0, AppPreferences.getInstance(main).getCallQueryRange());
    }

    @Test
    public void aLoadEndingAfterTheUserLeftTheScreenDoesNotCrash() throws Exception {
        Phone.install(new File("stubs/device/phone.txt"));
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        Host.idle();
        Fragment log = Host.showPage(screen.get(), LOG);
        log.getView().findViewById(R.id.tvType).performClick();
        ((PopupMenu) ReflectionHelpers.getField(log, "configMenu")).getMenu().performIdentifierAction(R.id.action_missed, 0);

        screen.pause().stop().destroy();
        Host.idle();
        assertFalse(log.isAdded());
        assertEquals("3 calls", ((TextView) ReflectionHelpers.getField(log, "nameText")).getText().toString());
    }

    @Test
    public void tappedNumberOpensItsCallsAndChartAndDials() throws Exception {
        Fragment log = start("stubs/device/phone.txt", LOG);
        ListView list = (ListView) log.getView().findViewById(R.id.lvCall);

        list.performItemClick(list.getChildAt(1), 1, 0);
        Host.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        Toolbar toolbar = (Toolbar) dialog.findViewById(R.id.toolbar);
        assertEquals("Alice Moreau", toolbar.getTitle());
        assertEquals("4 calls  /  32:45", toolbar.getSubtitle());
        assertEquals(4, ((ListView) dialog.findViewById(R.id.lvDetail)).getAdapter().getCount());
        LinearLayout chartHolder = (LinearLayout) dialog.findViewById(R.id.chartHolderLayout);
        assertEquals(24, entries(chartHolder.getChildAt(0)).split(", ").length);
        assertEquals(1965, sum(chartHolder.getChildAt(0)));

        ((Spinner) dialog.findViewById(R.id.typeSpinner)).setSelection(1);
        Host.idle();
        // After the spinner moves to its second entry, index 1 is stored and the same 1965 seconds
        // are regrouped into 7 bars.
        assertEquals(1, AppPreferences.callLogChartDistributionModeIndex);
        assertEquals(7, entries(chartHolder.getChildAt(0)).split(", ").length);
        assertEquals(1965, sum(chartHolder.getChildAt(0)));

        // Both the positive and the neutral button must open the dialer on the tapped number
        // rather than place the call.
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL}) {
            dialog.getButton(button).performClick();
            Host.idle();
            Intent dial = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:+15550100101", dial.getDataString());
        }
    }

    @Test
    public void secondTapWhileTheDetailLoadsOffersCallAndSms() throws Exception {
        // The two taps come with no idle between them, so the second arrives while the first tap's
        // detail still loads. The page then shows its item popup instead, with the edit entry
        // hidden on this unnamed number's row.
        Fragment log = start("stubs/device/phone.txt", LOG);
        ListView list = (ListView) log.getView().findViewById(R.id.lvCall);

        list.performItemClick(list.getChildAt(2), 2, 0);
        list.performItemClick(list.getChildAt(2), 2, 0);
        PopupMenu itemMenu = ReflectionHelpers.getField(log, "itemMenu");
        assertFalse(itemMenu.getMenu().findItem(R.id.action_edit).isVisible());
        itemMenu.getMenu().performIdentifierAction(R.id.action_sms, 0);
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms", sms.getScheme());
        assertEquals("+15550100199", sms.getData().getSchemeSpecificPart());

        // The unnamed number's detail is titled with the number.
        Host.idle();
        // The first tap's detail opens only after this idle. A single call of 45 seconds is shown
        // as 45s.
        Toolbar toolbar = (Toolbar) ShadowDialog.getLatestDialog().findViewById(R.id.toolbar);
        assertEquals("Phone number: +15550100199", toolbar.getTitle());
        assertEquals("1 calls  /  45s", toolbar.getSubtitle());
    }

    @Test
    public void statsMenuSwitchesChartsAndRange() throws Exception {
        Fragment stats = start("stubs/device/phone.txt", STATS);
        View root = stats.getView();
        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);

        assertEquals("Talk time by contact - 1 year", toolbar.getTitle());
        assertEquals("Bob Lindqvist=2585, Alice Moreau=1965, Carmen Ortiz=160, Dental Office=80, +15550100199=45",
                entries(root.findViewById(R.id.piechart)));
        assertEquals("Used time\n1:20:35", ReflectionHelpers.getField(root.findViewById(R.id.piechart), "centerText").toString());

        // In the by-type mode the contact pie is hidden, the type pie shows 5 outgoing and 5
        // incoming calls, and the distribution submenu is disabled.
        toolbar.getMenu().performIdentifierAction(R.id.action_chart_type, 0);
        assertEquals("Calls by type - 1 year", toolbar.getTitle());
        assertTrue(toolbar.getMenu().findItem(R.id.action_chart_type).isChecked());
        assertFalse(toolbar.getMenu().findItem(R.id.action_distribution).isEnabled());
        assertEquals(View.VISIBLE, root.findViewById(R.id.piechartType).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.piechart).getVisibility());
        assertEquals("Outgoing - 5=5, Incoming - 5=5", entries(root.findViewById(R.id.piechartType)));

        // The distribution chart starts with 7 bars beginning on Sunday and holding all 4835
        // seconds. The hour choice stores index 0 and switches to 24 bars.
        toolbar.getMenu().performIdentifierAction(R.id.action_chart_distribution, 0);
        assertTrue(toolbar.getMenu().findItem(R.id.action_distribution).isEnabled());
        assertTrue(entries(root.findViewById(R.id.barchart)).startsWith("Sun="));
        assertEquals(7, entries(root.findViewById(R.id.barchart)).split(", ").length);
        assertEquals(4835, sum(root.findViewById(R.id.barchart)));
        toolbar.getMenu().performIdentifierAction(R.id.action_distribution_hour, 0);
        assertEquals(0, AppPreferences.distributionCallChartIndex);
        assertEquals(24, entries(root.findViewById(R.id.barchart)).split(", ").length);

        // Narrowing to 7 days keeps the chart mode and drops the 20-day-old call: 4835 - 4475 =
        // 360 seconds, its 6 minutes.
        toolbar.getMenu().performIdentifierAction(R.id.action_range_week, 0);
        assertEquals("Talk time by time of day - 7 days", toolbar.getTitle());
        assertTrue(toolbar.getMenu().findItem(R.id.action_range_week).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.action_chart_distribution).isChecked());
        assertEquals(4475, sum(root.findViewById(R.id.barchart)));
    }

    @Test
    public void callStatsQueriesCloseTheirCursors() throws Exception {
        main = Host.startMain(new File("stubs/device/phone.txt"));
        final ContentProvider calls = ShadowContentResolver.getProvider(CallLog.Calls.CONTENT_URI);
        final List<Cursor> served = new ArrayList<Cursor>();
        ContentProvider counted = new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
                served.add(calls.query(uri, projection, selection, args, sortOrder));
                return served.get(served.size() - 1);
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        };
        counted.attachInfo(main, null);
        ShadowContentResolver.registerProviderInternal("call_log", counted);

        Host.menu(Host.showPage(main, STATS).getView(), R.id.action_range_week);
        assertFalse(served.isEmpty());
        for (Cursor cursor : served) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void rangeChosenOnOneCallPageIsShownByTheOther() throws Exception {
        Fragment log = start("stubs/device/phone.txt", LOG);
        pickFromPopup(log, R.id.action_range_week);

        View root = Host.showPage(main, STATS).getView();
        assertEquals("Talk time by contact - 7 days", ((Toolbar) root.findViewById(R.id.toolbar)).getTitle());
        assertEquals(4475, sum(root.findViewById(R.id.piechart)));

        ((Toolbar) root.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_range_year, 0);
        Host.showPage(main, LOG);
        assertTrue(Host.visibleText(log.getView()).startsWith("10 calls  /  1:20:35\n"));
    }

    @Test
    public void callLogPermissionPanelRequestsAndLoadsOnceGranted() throws Exception {
        Fragment log = start("src/test/resources/phone-no-call-log.txt", LOG);
        assertEquals("Allow access to the call log to list your calls.\nGrant\n", Host.visibleText(log.getView()));

        ShadowActivity.PermissionsRequest request = grantAfterTap(log);
        assertEquals(12350, request.requestCode);
        String text = Host.visibleText(log.getView());
        assertTrue(text, text.startsWith("2 calls  /  02:30\nAll\nBob Lindqvist\n"));
        assertEquals(1, ((ListView) log.getView().findViewById(R.id.lvCall)).getFooterViewsCount());
    }

    @Test
    public void callStatsPermissionPanelRequestsAndLoadsOnceGranted() throws Exception {
        Fragment stats = start("src/test/resources/phone-no-call-log.txt", STATS);
        assertEquals("Allow access to the call log to show call statistics.\nGrant\n", Host.visibleText(stats.getView()));

        ShadowActivity.PermissionsRequest request = grantAfterTap(stats);
        assertEquals(10001, request.requestCode);
        assertTrue(Host.visibleText(stats.getView()).startsWith("Talk time by contact - 1 year\n"));
        assertEquals("Alice Moreau=120, Bob Lindqvist=30", entries(stats.getView().findViewById(R.id.piechart)));
    }

    /** Taps the panel's button, then the system grants and answers through MainActivity. */
    private ShadowActivity.PermissionsRequest grantAfterTap(Fragment page) {
        // Returns the request so callers can check its code; the first requested permission must
        // be the call log.
        page.getView().findViewById(R.id.btnPermission).performClick();
        ShadowActivity.PermissionsRequest request = Host.grantLastRequest(main);
        assertEquals(Manifest.permission.READ_CALL_LOG, request.requestedPermissions[0]);
        return request;
    }

    @Test
    public void refusedPermissionLeavesThePanelAndOffersTheAppSettings() throws Exception {
        Fragment log = start("src/test/resources/phone-no-call-log.txt", LOG);
        log.getView().findViewById(R.id.btnPermission).performClick();

        main.onRequestPermissionsResult(12350, MainActivity.callLogPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Host.idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Allow access to the call log to list your calls.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        assertEquals("Allow access to the call log to list your calls.\nGrant\n", Host.visibleText(log.getView()));
    }
}
