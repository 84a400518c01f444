/*
 * Exercises the main screen's menu, settings, store, start-up prompts, ads and log viewer under
 * Robolectric. Each test installs a device file, sets preferences or the install age, starts
 * screens through Host and checks stored preferences, dialogs, toasts and the intents started.
 * installedDaysAgo rewrites the package's first install time, which the day-based rules read.
 * tapMenu needs main to be started first, and several tests start MainActivity more than once to
 * see what a restart shows. settings() reads the default shared preferences, where the checks look
 * for stored choices.
 */
package info.selmevia.usageanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.chaoji.useing.R;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdView;

import info.selmevia.usageanalyzer.device.BillingStore;
import info.selmevia.usageanalyzer.device.Host;
import info.selmevia.usageanalyzer.device.Phone;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by each test that starts MainActivity; tapMenu reads its toolbar.
     */
    private MainActivity main;

    @Test
    public void settingsFromTheMenuAreStoredAndRebuildThePages() throws Exception {
        Phone.install(new File("stubs/device/phone.txt"));
        // Twenty days old, so the related apps entry is offered, unlike the next test's zero days.
        installedDaysAgo(20);
        main = Host.startMain(null);
        Intent asked = tapMenu(R.id.action_settings);
        Activity settings = Host.start(AppPreferenceActivity.class, asked);
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        // titles wraps every title in bars, so this checks the two entries appear adjacent and in
        // this order.
        assertTrue(titles(list).contains("|Related apps|Auto Task|"));
        tapPreference(list, "Page: call log");
        settings.finish();
        // The settings result is handed back to main by hand, which then rebuilds its pages.
        shadowOf(main).receiveResult(asked, shadowOf(settings).getResultCode(), null);
        Host.idle();

        // Reading with default true means a missing key fails as well as a stored true.
        assertFalse(settings().getBoolean(AppPreferences.moduleCallLogKey, true));
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabLayout);
        // Eight tabs remain with the call log page turned off, and the data page now sits at index
        // 5.
        assertEquals(8, tabs.getTabCount());
        assertEquals("Data", tabs.getTabAt(5).getText().toString());
    }

    @Test
    public void relatedAppsOnlyAfterTheFirstDay() throws Exception {
        Phone.install(new File("stubs/device/phone.txt"));
        // Zero days means installed one minute ago, before the first day is up.
        installedDaysAgo(0);
        Activity settings = Host.start(AppPreferenceActivity.class, null);
        assertFalse(titles((ListView) settings.findViewById(android.R.id.list)).contains("Related apps"));
    }

    @Test
    public void storeListsTheAskedProductsAndCannotSell() throws Exception {
        main = Host.startMain(new File("stubs/device/phone.txt"));
        Activity store = Host.start(UpgradeActivity.class, tapMenu(R.id.action_store));
        assertTrue(Host.visibleText(store.getWindow().getDecorView()).startsWith(
                "All features \nUnlocks the widgets, the longer exclusion lists and removes the ads.\n$4.99\n"
                        + "Remove ads \nRemoves the ads from every screen.\n$1.99\n"));

        Host.row((ListView) store.findViewById(R.id.lvProduct), "Remove ads").findViewById(R.id.btnBuy).performClick();
        // Without a billing connection the buy tap ends in this toast and sets neither static
        // purchase flag.
        assertEquals("Cannot process the request now. Please try again later.", ShadowToast.getTextOfLatestToast());
        assertFalse(AppPreferences.buyRemoveAd || AppPreferences.buyFullApp);
    }

    @Test
    public void aPurchaseWithoutAValidSignatureIsNotOwned() throws Exception {
        Phone.install(new File("stubs/device/phone.txt"));
        // The item is owned but carries no valid signature, so opening the store must not treat it
        // as bought.
        BillingStore.own(UpgradeActivity.SKU_REMOVE_AD);
        AppPreferences.getInstance(app).setBuyRemoveAd(true);
        Activity store = Host.start(UpgradeActivity.class, null);

        assertTrue(Host.row((ListView) store.findViewById(R.id.lvProduct), "Remove ads").findViewById(R.id.btnBuy).isEnabled());
        // The store must have cleared the preference the test set; default true fails on a missing
        // key too.
        assertFalse(settings().getBoolean(AppPreferences.buyRemoveAdKey, true));
    }

    @Test
    public void purchaseCheckRevokesUnownedItemsAndTheRateAnswerIsRemembered() throws Exception {
        Phone.install(new File("stubs/device/phone.txt"));
        installedDaysAgo(20);
        AppPreferences prefs = AppPreferences.getInstance(app);
        prefs.setAskRate(true);
        prefs.setBuyFullApp(true);
        prefs.setBuyRemoveAd(true);
        main = Host.startMain(null);

        // Start-up's purchase check clears both flags the test set, since the store owns neither
        // item.
        assertFalse(settings().getBoolean(AppPreferences.buyFullAppKey, true) || settings().getBoolean(AppPreferences.buyRemoveAdKey, true));
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.visibleText(rate.getWindow().getDecorView()).startsWith("Rate this app\n"));
        rate.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        // Declining the rating prompt stores askRate as false, so it is not shown again.
        assertFalse(settings().getBoolean(AppPreferences.askRateKey, true));
    }

    @Test
    public void upgradePromptAfterTwoWeeksOpensTheStoreOnce() throws Exception {
        Phone.install(new File("stubs/device/phone.txt"));
        installedDaysAgo(20);
        // With the rating prompt off, the upgrade prompt is the only one that can show.
        AppPreferences.getInstance(app).setAskRate(false);
        AppPreferences.getInstance(app).setAskUpgrade(true);
        main = Host.startMain(null);

        AlertDialog upgrade = (AlertDialog) ShadowDialog.getLatestDialog();
        // The day count comes from the install age set above, twenty days.
        assertTrue(Host.visibleText(upgrade.getWindow().getDecorView()).startsWith("Upgrade now\nYou have used this app for 20 days."));
        upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(UpgradeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        int shown = ShadowDialog.getShownDialogs().size();
        main = Host.startMain(null);
        // A second start shows no new dialog, so the prompt opens the store only once.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void promptsWaitTheirDaysAndSkipAPurchase() throws Exception {
        Phone.install(new File("stubs/device/phone.txt"));
        installedDaysAgo(20);
        AppPreferences prefs = AppPreferences.getInstance(app);
        prefs.setAskRate(true);
        prefs.setAskUpgrade(true);
        // Day 0 and day 13 are too early for either prompt; day 20 would be late enough, but a
        // purchase skips the upgrade offer.
        for (int days : new int[] {0, 13, 20}) {
            installedDaysAgo(days);
            if (days == 20) {
                prefs.setBuyFullApp(true); // a test's own call; the check revokes it once connected
            }
            main = Host.startMain(null);
            // Any dialog shown in an earlier pass would still be returned here, so all three
            // passes must stay silent.
            assertNull(ShadowDialog.getLatestDialog());
            // After the first pass only the upgrade prompt's rules are left to test.
            prefs.setAskRate(false);
        }
    }

    @Test
    public void adsShowAfterTheConsentStepWithoutAPurchase() throws Exception {
        Phone.install(new File("stubs/device/phone.txt"));
        Intent permissions = new Intent(app, AppPermissionActivity.class).putExtra("packageName", "com.example.chat");
        // Without a purchase, and after the consent step, both detail screens end with a visible
        // banner.
        assertTrue(adShown(Host.start(AppPermissionActivity.class, permissions)));
        Intent storage = new Intent(app, AppSummaryStorageActivity.class).putExtra("packageName", "com.example.chat");
        assertTrue(adShown(Host.start(AppSummaryStorageActivity.class, storage)));
    }

    @Test
    public void noAdWithAPurchaseOfflineOrWithoutUsageAccess() throws Exception {
        Phone.install(new File("src/test/resources/no-usage-access.txt"));
        Intent permissions = new Intent(app, AppPermissionActivity.class).putExtra("packageName", "com.example.chat");
        Intent storage = new Intent(app, AppSummaryStorageActivity.class).putExtra("packageName", "com.example.chat");
        assertFalse(adShown(Host.start(AppPermissionActivity.class, permissions))); // a banner needs usage access
        assertTrue(adShown(Host.start(AppSummaryStorageActivity.class, storage)));

        AppPreferences.getInstance(app).setBuyFullApp(true); // a test's own call
        Activity paid = Host.start(AppSummaryStorageActivity.class, storage);
        // With the full app neither the banner nor its holder shows.
        assertFalse(adShown(paid) || paid.findViewById(R.id.adRelativeLayoutHolder).isShown());

        AppPreferences.getInstance(app).setBuyFullApp(false);
        // No active network means no ad, even without a purchase.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(adShown(Host.start(AppSummaryStorageActivity.class, storage)));
    }

    @Test
    public void inTheEeaTheConsentFormComesFirstAdFreeOpensTheStoreNonPersonalizedLoadsTheAd() throws Exception {
        Phone.install(new File("src/test/resources/eea-phone.txt"));
        Intent permissions = new Intent(app, AppPermissionActivity.class).putExtra("packageName", "com.example.chat");
        Activity screen = Host.start(AppPermissionActivity.class, permissions);
        // In the EEA the consent form opens first and no ad loads until a choice is made.
        assertTrue(Host.dialogText().endsWith("\nPersonalized ads\nNon-personalized ads\nAd-free\n"));
        assertFalse(adShown(screen));
        Host.tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), "Ad-free");
        assertEquals(UpgradeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Choosing ad-free records no consent, so the form is shown again on the next start.
        screen = Host.start(AppPermissionActivity.class, permissions); // ad-free gave no consent: the form asks again
        Host.tapRow(((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), "Non-personalized ads");
        assertTrue(adShown(screen));
        // The choice is kept in MainActivity's static field.
        assertEquals(ConsentStatus.NON_PERSONALIZED, MainActivity.consentStatus);
        assertTrue(ShadowLog.getLogsForTag("usageAnalyzer").stream().anyMatch(log -> log.msg.equals("*** NPA"))); // the npa extra
    }

    @Test
    public void logViewerShowsTheRowsColouredByMarkerRefreshesAndClears() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A half-hour offset makes a wrong time-zone conversion in the shown time detectable; the
        // finally block restores the default for later tests.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:30"));
        try {
            main = Host.startMain(new File("stubs/device/phone.txt"));
            String[] messages = {"RESTARTED BY SYSTEM", "*** BGService:updateWidget()", "onHandleIntent", "### FATAL EXCEPTION: x", "other"};
            int[] colours = {Color.BLACK, Color.GREEN, Color.BLUE, Color.RED, Color.DKGRAY};
            for (String message : messages) {
                AppUtils.addLog(app, "tag", message);
            }
            Activity log = Host.start(LogActivity.class, tapMenu(R.id.action_log));
            ListView rows = (ListView) log.findViewById(R.id.lvLog);
            for (int i = 0; i < messages.length; i++) {
                TextView message = (TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.tvMessage);
                assertEquals(messages[i], message.getText().toString());
                // The text colour depends on the message's marker; the last message has none and
                // gets dark grey.
                assertEquals(colours[i], message.getCurrentTextColor());
            }
            String shownTime = ((TextView) rows.getChildAt(0).findViewById(R.id.tvDate)).getText().toString();
            long shown = new SimpleDateFormat("HH:mm:ss").parse(shownTime).getTime();
            long now = new SimpleDateFormat("HH:mm:ss").parse(new SimpleDateFormat("HH:mm:ss").format(new Date())).getTime();
            // Both sides are parsed as times of day, so a log written just before midnight and
            // read after it differs by over 23 hours; 23:59:50 against 00:00:20 gives 86370000 ms.
            assertTrue(shownTime, Math.abs(now - shown) < 60000 || Math.abs(now - shown) > 23 * 3600000);

            AppUtils.addLog(app, "tag", "later");
            shadowOf(log).clickMenuItem(R.id.action_refresh);
            Host.idle();
            // Refresh reloads the five logged rows plus the one added just before it.
            assertEquals(6, rows.getAdapter().getCount());
            shadowOf(log).clickMenuItem(R.id.action_clear);
            Host.idle();
            // After clearing, the list is empty and the empty view takes its place.
            assertEquals("No data", ((TextView) log.findViewById(R.id.emptyView)).getText().toString());
            assertTrue(log.findViewById(R.id.emptyView).isShown());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    // Taps an item of MainActivity's menu and returns the screen it asked for.
    private Intent tapMenu(int item) {
        ((Toolbar) main.findViewById(R.id.mainToolbar)).getMenu().performIdentifierAction(item, 0);
        // Returns the intent the tap started, so the test can start that screen itself through
        // Host.start.
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Sets firstInstallTime a whole number of days plus one minute back, so 20 is just past twenty
     * days.
     */
    private void installedDaysAgo(int days) {
        // The long literal keeps the product in long arithmetic; 25 days is 2160000000 ms, past
        // the int limit.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime =
                System.currentTimeMillis() - days * 24 * 3600000L - 60000;
    }

    private SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static String titles(ListView list) {
        // The leading bar and the one after each title let contains match whole titles and their
        // order.
        StringBuilder titles = new StringBuilder("|");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.append(((Preference) list.getAdapter().getItem(i)).getTitle()).append('|');
        }
        return titles.toString();
    }

    private static void tapPreference(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (title.equals(((Preference) list.getAdapter().getItem(i)).getTitle().toString())) {
                // Clicks every entry with that title, not just the first, and passes no view.
                list.performItemClick(null, i, 0);
            }
        }
    }

    private static boolean adShown(Activity screen) {
        ViewGroup box = (ViewGroup) screen.findViewById(R.id.adRelativeLayout);
        // The ad counts only when its container shows, holds children and its last child is a
        // visible AdView.
        return box.isShown() && box.getChildCount() > 0 && box.getChildAt(box.getChildCount() - 1) instanceof AdView
                && box.getChildAt(box.getChildCount() - 1).isShown();
    }
}
