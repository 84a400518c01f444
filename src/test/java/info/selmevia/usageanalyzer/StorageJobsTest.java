/*
 * Drives MainActivity's storage page under Robolectric against the sample phone data and checks
 * the text it shows. It covers the app storage list and an app's storage summary with its menu
 * intents, the media breakdown with its per-type file dialog, and the storage permission panel.
 * Each test installs the phone data, starts MainActivity, turns the pager to STORAGE_PAGE and
 * picks a mode through the holder fragment's menu before reading the visible text back. The media
 * text is held once in MEDIA and compared whole by several tests. One test also checks that the
 * chosen mode outlasts a page turn and a new process.
 */
package info.selmevia.usageanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.chaoji.useing.R;
import com.google.android.gms.ads.AdView;

import info.selmevia.usageanalyzer.device.Host;
import info.selmevia.usageanalyzer.device.Phone;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** The storage page's jobs on the sample phone: app storage, its app summary, media and the storage permission. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class StorageJobsTest {
    /**
     * Pager position of the storage page, passed to Host.showPage. The cancelled-load test also
     * sets the pager to STORAGE_PAGE - 1 and then STORAGE_PAGE directly, so this must stay a pager
     * position.
     */
    private static final int STORAGE_PAGE = 7;
    /**
     * Each view's text takes one line: a category with its file count, its size, then one line
     * pair per extension. The counts add up, for example Audio (4) is MP3 2 + M4A 1 + OGG 1. Any
     * change to the media list layout changes this string for every test that uses it.
     */
    private static final String MEDIA = "Media storage\nAudio  (4)\n13.02 MB\n  -   MP3  (2)\n11.53 MB\n  -   M4A  (1)\n1.36 MB\n"
            + "  -   OGG  (1)\n122.88 KB\nImages  (3)\n6.84 MB\n  -   JPG  (2)\n6.19 MB\n  -   PNG  (1)\n655.36 KB\n"
            + "Videos  (2)\n375.39 MB\n  -   MP4  (2)\n375.39 MB\nDocuments  (3)\n353.28 KB\n  -   PDF  (1)\n225.28 KB\n"
            + "  -   DOCX  (1)\n87.04 KB\n  -   DOC  (1)\n40.96 KB\n";

    /**
     * Passes no data file to Host.startMain, so every caller installs the sample phone with
     * Phone.install beforehand.
     */
    private MainActivity startOnStoragePage() throws Exception {
        MainActivity main = Host.startMain(null);
        Host.showPage(main, STORAGE_PAGE);
        return main;
    }

    /**
     * Reads the whole holder fragment's view, so the result covers whichever mode, apps or media,
     * is showing.
     */
    private static String shown(MainActivity main) {
        return Host.visibleText(main.storageHolderFragment.getView());
    }

    /**
     * The item id picks the mode, apps or media, from the menu of the holder fragment's view.
     */
    private static void chooseMode(MainActivity main, int itemId) {
        Host.menu(main.storageHolderFragment.getView(), itemId);
    }

    @Test
    public void appStorageShowsTheVolumesAndTheAppsBySizeAndOpensAnAppsSummary() throws Exception {
        Phone.install(new File("stubs/device/phone.txt"));
        MainActivity main = startOnStoragePage();

        // The volumes come first, with free space as a size and a percent of the total (41.50 of
        // 128.00 GB is 32%, 50.20 of 64.00 GB is 78%). The apps follow, largest first, down to
        // Calculator at 2.10 MB.
        assertTrue(shown(main), shown(main).startsWith("App storage\nInternal storage \u2013 total\n128.00 GB\n"
                + "Internal storage \u2013 free\n41.50 GB / 32%\nExternal storage \u2013 total\n64.00 GB\n"
                + "External storage \u2013 free\n50.20 GB / 78%\nTile Game\n95.00 MB\nMaps\n61.00 MB\nChat\n48.00 MB\n"
                + "Settings\n32.00 MB\nMusic Player\n27.00 MB\nCamera\n22.00 MB\nSystem UI\n18.00 MB\nNews\n15.00 MB\n"
                + "Messages\n14.00 MB\nPhone\n12.00 MB\nHome\n9.50 MB\nCalculator\n2.10 MB\n"));

        // Tapping the Tile Game row must start the summary; Host.start builds it from the intent
        // that the main activity recorded.
        Host.tapRow((ListView) main.storageHolderFragment.getView().findViewById(R.id.lvStorage), "Tile Game");
        Activity summary = Host.start(AppSummaryStorageActivity.class, shadowOf(main).getNextStartedActivity());
        // The summary is expected to show an install time of 20:00:00 exactly 200 days before
        // today, so the expected text follows the day the test runs.
        Calendar installed = Calendar.getInstance();
        installed.add(Calendar.DATE, -200);
        installed.set(Calendar.HOUR_OF_DAY, 20);
        installed.set(Calendar.MINUTE, 0);
        installed.set(Calendar.SECOND, 0);
        String installTime = DateUtils.formatDateTime(summary, installed.getTimeInMillis(),
                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
        // Compares the text under the toolbar's root view, the whole screen: the size matches the
        // list row, then the activity, service and permission counts and the target SDK.
        assertEquals("Tile Game\nInstalled\n" + installTime + "\nApp size\n95.00 MB\nActivities\n1\nServices\n0\n"
                + "Permissions\n3\nTarget SDK\nAndroid 5.1 (22)\n", Host.visibleText(summary.findViewById(R.id.toolbar).getRootView()));
        // Without a purchase the ad holder is shown and its first child is an AdView.
        ViewGroup ad = (ViewGroup) summary.findViewById(R.id.adRelativeLayout);
        assertTrue(ad.isShown() && ad.getChildAt(0) instanceof AdView);

        Toolbar toolbar = (Toolbar) summary.findViewById(R.id.toolbar);
        // A user app's uninstall item is enabled. App info must open the system details screen for
        // the package behind Tile Game.
        assertTrue(toolbar.getMenu().findItem(R.id.action_uninstall).isEnabled());
        toolbar.getMenu().performIdentifierAction(R.id.action_app_info, 0);
        Intent settings = shadowOf(summary).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.example.oldgame", settings.getDataString());
    }

    @Test
    public void summaryOfAnUpdatedSystemAppShowsItsUpdateKeepsItAndShowsNoAdAfterAPurchase() throws Exception {
        // Here startMain takes the data file itself, so no Phone.install call is needed.
        Activity main = Host.startMain(new File("stubs/device/phone.txt"));
        // The remove-ad purchase is set before the summary opens, so the summary is built with it
        // already in place.
        AppPreferences.getInstance(main).setBuyRemoveAd(true);
        StorageItem settingsApp = new StorageItem();
        settingsApp.packageName = "com.android.settings";
        // The item carries only a package name, yet the summary is expected to show 32.00 MB, the
        // same as Settings' row in the app storage list.
        StorageFragment.openAppSummary(main, settingsApp, false, null);
        Activity summary = Host.start(AppSummaryStorageActivity.class, shadowOf(main).getNextStartedActivity());

        String text = Host.visibleText(summary.findViewById(R.id.toolbar).getRootView());
        // Only parts of the text are checked: an Updated line, the size and the five permissions.
        assertTrue(text, text.contains("\nUpdated\n") && text.contains("App size\n32.00 MB\n") && text.contains("Permissions\n5\n"));
        // The system app's uninstall item is disabled. With the purchase, the whole ad holder is
        // hidden, not only the ad inside it.
        assertFalse(((Toolbar) summary.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_uninstall).isEnabled());
        assertFalse(summary.findViewById(R.id.adRelativeLayoutHolder).isShown());
    }

    @Test
    public void mediaShowsEachCategorysCountAndSizeAndTheChosenModeIsRemembered() throws Exception {
        Phone.install(new File("stubs/device/phone.txt"));
        MainActivity main = startOnStoragePage();

        chooseMode(main, R.id.action_storage_media);
        assertEquals(MEDIA, shown(main));

        // Turning away to page 0 and back must keep media mode.
        Host.showPage(main, 0);
        Host.showPage(main, STORAGE_PAGE);
        assertEquals(MEDIA, shown(main));

        // A new process and a fresh MainActivity must still open in media mode, so the choice is
        // stored beyond the activity.
        Host.newProcess();
        MainActivity again = startOnStoragePage();
        assertEquals(MEDIA, shown(again));
        // Switching back to apps brings back the app storage list.
        chooseMode(again, R.id.action_storage_apps);
        assertTrue(shown(again).startsWith("App storage\n"));
    }

    @Test
    public void mediaWhoseLoadWasCancelledBeforeItRanLoadsAgainWhenShown() throws Exception {
        Phone.install(new File("stubs/device/phone.txt"));
        // Builds the activity through a controller, not Host.startMain, so that recreate can be
        // called on it; Host.idle lets the first setup settle.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        Host.idle();
        Host.showPage(screen.get(), STORAGE_PAGE);
        chooseMode(screen.get(), R.id.action_storage_media);

        // Another task holds the AsyncTask queue while the phone is turned twice: the second
        // screen's load cancels the first one's, which had not run.
        final CountDownLatch otherTask = new CountDownLatch(1);
        // Queues a task on AsyncTask's serial executor that blocks until the latch is released.
        // Every load queued after it waits and is still unstarted when it gets cancelled.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    otherTask.await();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so that an interrupt is not swallowed.
                    Thread.currentThread().interrupt();
                }
            }
        });
        try {
            screen.recreate();
            screen.recreate();
            // Runs the main-thread work left by both recreations before the pager is touched.
            ShadowLooper.idleMainLooper();
            ViewPager pager = (ViewPager) screen.get().findViewById(R.id.viewPager);
            // Moving to the page before and then back, without animation, shows the storage page
            // again. That must start a new load in place of the cancelled one.
            pager.setCurrentItem(STORAGE_PAGE - 1, false);
            pager.setCurrentItem(STORAGE_PAGE, false);
        } finally {
            // Released in finally so the serial executor is freed even if a step above throws.
            // Otherwise later AsyncTasks in the run would wait forever behind the blocker.
            otherTask.countDown();
        }
        // Only now can the queued loads run; the full media text must appear afterwards.
        Host.idle();
        assertEquals(MEDIA, shown(screen.get()));
    }

    @Test
    public void aCategorysFilesShowInADialogAndATappedFileOpensInAnotherApp() throws Exception {
        Phone.install(new File("stubs/device/phone.txt"));
        MainActivity main = startOnStoragePage();
        chooseMode(main, R.id.action_storage_media);

        // Tapping the MP3 line of the media list opens a dialog listing that type's files.
        Host.tapRow((ListView) main.storageHolderFragment.getView().findViewById(R.id.lvMedia), "MP3");
        // Goes from the latest dialog's list to its root view, so the text takes in the title, the
        // rows and the buttons.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.lvSubmedia).getRootView();
        // The \S+ allows any storage root before /Music. The two sizes add up to the MP3 line:
        // 7.13 + 4.40 = 11.53 MB.
        assertTrue(Host.visibleText(dialog), Host.visibleText(dialog).matches("File type : mp3\nEvening Rain\n\\S+/Music/Evening Rain.mp3\n7.13 MB\n"
                + "Morning Walk\n\\S+/Music/Morning Walk.mp3\n4.40 MB\nCancel\nOK\n"));

        // Tapping a file must start a view intent typed audio/mpeg whose path ends with the file's
        // path under Music.
        Host.tapRow((ListView) dialog.findViewById(R.id.lvSubmedia), "Morning Walk");
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("audio/mpeg", open.getType());
        assertTrue(open.getData().getPath().endsWith("/Music/Morning Walk.mp3"));
    }

    @Test
    public void withoutTheStoragePermissionMediaAsksForItAndLoadsOnceGranted() throws Exception {
        Phone.install(new File("stubs/device/phone.txt"));
        // Denies external storage reading before start, so media mode shows the permission panel
        // in place of the list.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = startOnStoragePage();
        chooseMode(main, R.id.action_storage_media);
        assertEquals("Media storage\nStorage permission is needed to list your media files.\nGrant\n", shown(main));

        // The Grant button must request READ_EXTERNAL_STORAGE. Its request code is kept so both
        // answers below can be fed back with it.
        main.storageHolderFragment.getView().findViewById(R.id.btnPermission).performClick();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        int request = shadowOf(main).getLastRequestedPermission().requestCode;
        // Denied: the panel stays and a dialog offers the app's settings.
        main.onRequestPermissionsResult(request, MainActivity.storagePermissions, new int[] {PackageManager.PERMISSION_DENIED});
        // Lets the dialog shown for the denial appear before its text is read.
        Host.idle();
        assertEquals("Storage permission is needed to list your media files.\nCancel\nGrant\n",
                Host.dialogText());
        assertTrue(shown(main).endsWith("Grant\n"));

        // The shadow grant comes before the result, so any permission check made after the result
        // finds it granted; the full media text must then load.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(request, MainActivity.storagePermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Host.idle();
        assertEquals(MEDIA, shown(main));
    }
}
