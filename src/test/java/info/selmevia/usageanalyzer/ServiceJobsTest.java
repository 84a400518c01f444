/*
 * Starts the service, jobs and receivers the way the app or the system would, then checks their
 * effects through Robolectric's shadows. These effects are the registered receivers, the pending
 * job ids, started activities, a scheduled alarm and the log screen. pendingJobs cancels whatever
 * it reports, so each check sees only what the step before it scheduled. Activities started from
 * background work are found by polling with Host.idle.
 */
package info.selmevia.usageanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.chaoji.useing.R;

import info.selmevia.usageanalyzer.device.Host;
import info.selmevia.usageanalyzer.device.Phone;

import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

/**
 * The background service, the quarter-hour refresh job, the boot and screen receivers and the crash
 * handler, started as the app or the system starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final JobScheduler jobs = app.getSystemService(JobScheduler.class);

    /** Creates the service that MainActivity started, as the system does. */
    private void startService() {
        // Drains the started-service queue until BGService's intent turns up, then creates the
        // service with it and delivers one start command. Intents for other services are consumed
        // and ignored.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(BGService.class.getName())) {
                Robolectric.buildService(BGService.class, started).create().startCommand(0, 1);
                return;
            }
        }
        fail("BGService was not started");
    }

    private TreeSet<Integer> pendingJobs() {
        // Collects the ids and then cancels every job, so the next call sees only new work. Tests
        // call this once to clear what start-up scheduled.
        TreeSet<Integer> ids = new TreeSet<Integer>();
        for (JobInfo job : jobs.getAllPendingJobs()) ids.add(job.getId());
        jobs.cancelAll();
        return ids;
    }

    /** The next activity started within a few seconds (a background task may start it). */
    private Intent nextStartedActivity() {
        // Idles up to 60 times until an activity start is recorded, for starts made by a
        // background task.
        Intent started = null;
        for (int i = 0; i < 60 && (started = shadowOf(app).getNextStartedActivity()) == null; i++) Host.idle();
        assertNotNull(started);
        return started;
    }

    /**
     * These are the job ids one widget refresh schedules, as both screen-on and the full-app
     * refresh job show.
     */
    private static final TreeSet<Integer> WIDGET_UPDATES = new TreeSet<Integer>(Arrays.asList(1001, 1101, 1102));

    @Test
    public void mainActivityStartsTheServiceThatWatchesTheScreenAndSchedulesTheRefresh() throws Exception {
        Host.startMain(new File("stubs/device/phone.txt"));
        startService();

        List<String> watched = new ArrayList<String>();
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.broadcastReceiver instanceof ScreenReceiver) watched.add(receiver.intentFilter.getAction(0));
        }
        assertEquals(Arrays.asList(Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF), watched);
        JobInfo refresh = jobs.getPendingJob(10001);
        assertEquals(UpdateWidgetJobService.class.getName(), refresh.getService().getClassName());
        assertEquals(15 * 60 * 1000, refresh.getIntervalMillis());
        assertTrue(refresh.isPersisted());
        assertTrue(BGService.usageAccessGranted && BGService.mainShown);
    }

    @Test
    public void screenOnRefreshesTheWidgetsAndScreenOffDropsTheCachedApps() throws Exception {
        Host.startMain(new File("stubs/device/phone.txt"));
        startService();
        // Clears the start-up jobs so only screen-on's jobs show up next.
        pendingJobs();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.idle();
        assertEquals(WIDGET_UPDATES, pendingJobs());
        // A cache entry is added first so screen-off has something to drop.
        MainActivity.appInfoCache.put("com.example.chat", new AppInfo());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.idle();
        assertEquals(0, MainActivity.appInfoCache.size());
    }

    @Test
    public void grantingUsageAccessInSettingsBringsTheAppBackWithItsData() throws Exception {
        Phone.install(new File("src/test/resources/service-no-access.txt"));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        startService();
        Host.idle();
        TextView prompt = (TextView) main.get().appListFragment.getView().findViewById(R.id.emptyView);
        assertEquals(app.getString(R.string.enable_usage_statistics), prompt.getText().toString());

        prompt.performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Intent back = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        main.pause().resume();
        View apps = main.get().appListFragment.getView().findViewById(R.id.gvApps);
        // Loading runs in the background, so up to 60 idles are given for the first app to appear.
        for (int i = 0; i < 60 && !Host.visibleText(apps).startsWith("Chat"); i++) Host.idle();
        assertEquals("Chat\n1:00:00\n", Host.visibleText(apps));
    }

    @Test
    public void grantingTheCallLogInSettingsBringsTheAppBack() throws Exception {
        Phone.install(new File("src/test/resources/service-no-access.txt"));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        startService();
        Host.showPage(main.get(), 4);
        main.get().callStatFragment.getView().findViewById(R.id.btnPermission).performClick();
        // The user refuses for good; the app then offers its settings page.
        main.get().onRequestPermissionsResult(10001, CallStatFragment.permissions, new int[] {PackageManager.PERMISSION_DENIED});
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        // Cleared so the next check can only see an activity started because of the grant.
        shadowOf(app).clearNextStartedActivities();

        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareSendsTheAppsStoreLink() throws Exception {
        MainActivity main = Host.startMain(new File("stubs/device/phone.txt"));
        ((Toolbar) main.findViewById(R.id.mainToolbar)).getMenu().performIdentifierAction(R.id.action_share, 0);

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=info.selmevia.usageanalyzer", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(app.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void theQuarterHourJobRefreshesTheWidgetsOnlyForTheFullApp() throws Exception {
        Phone.install(new File("stubs/device/phone.txt"));
        UpdateWidgetJobService job = Robolectric.buildService(UpdateWidgetJobService.class).create().get();

        job.onStartJob(null);
        assertTrue(pendingJobs().isEmpty());
        AppPreferences.getInstance(app).setBuyFullApp(true);
        job.onStartJob(null);
        assertEquals(WIDGET_UPDATES, pendingJobs());
    }

    @Test
    public void bootSchedulesTheRefreshWhenAutoStartIsOnAndRefreshesTheWidgetsOfTheFullApp() throws Exception {
        Phone.install(new File("stubs/device/phone.txt"));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        assertEquals(new TreeSet<Integer>(Arrays.asList(10001)), pendingJobs());

        AppPreferences.getInstance(app).setBuyFullApp(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        TreeSet<Integer> expected = new TreeSet<Integer>(WIDGET_UPDATES);
        expected.add(10001);
        assertEquals(expected, pendingJobs());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(AppPreferences.autoStartKey, false).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idle();
        assertTrue(pendingJobs().isEmpty());
    }

    @Test
    public void anUncaughtExceptionIsLoggedInRedAndARestartIsSetBeforeTheProcessEnds() throws Exception {
        // The process would end here: the exit is stopped and seen instead.
        System.setSecurityManager(new SecurityManager() {
            // An empty checkPermission allows everything else, including removing this manager in
            // the finally block.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // Calls the process-wide default handler, as the runtime would for an uncaught
            // exception.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            fail("the process did not end");
        } catch (SecurityException e) {
            assertEquals("exit 10", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }

        // The restart is an RTC alarm about 5 seconds ahead, allowing 2 seconds of slack, and its
        // intent targets BootReceiver.
        ShadowAlarmManager.ScheduledAlarm restart = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, restart.getType());
        assertEquals(System.currentTimeMillis() + 5000, restart.getTriggerAtMs(), 2000);
        assertEquals(BootReceiver.class.getName(), shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());

        // LogActivity loads in the background, so up to 20 idles are given. The first row is the
        // crash, drawn in red.
        ListView log = (ListView) Robolectric.buildActivity(LogActivity.class).setup().get().findViewById(R.id.lvLog);
        for (int i = 0; i < 20 && log.getAdapter().getCount() == 0; i++) Host.idle();
        TextView message = (TextView) log.getAdapter().getView(0, null, log).findViewById(R.id.tvMessage);
        assertTrue(message.getText().toString().startsWith("### FATAL EXCEPTION: boom\njava.lang.IllegalStateException: boom"));
        assertEquals(Color.RED, message.getCurrentTextColor());
    }
}
