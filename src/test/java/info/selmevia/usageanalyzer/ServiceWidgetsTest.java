/*
 * Drives the app's three home-screen widgets and their configuration screens under Robolectric.
 * Each widget test installs a device file, places a widget through the shadow AppWidgetManager,
 * runs the job the provider queued and inspects the views that job pushed. Chart widgets are
 * checked two ways: by the labels the DrawnText shadow collects from canvas text calls, and by
 * measuring bar pixels in the pushed bitmap. runJob clears that shared label list before every
 * run, so each check sees only the text of the last job. The configuration tests check result
 * codes, the upgrade dialog or toast, and the pending jobs.
 */
package info.selmevia.usageanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.graphics.BaseCanvas;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RemoteViewsService;

import com.chaoji.useing.R;

import info.selmevia.usageanalyzer.device.Host;
import info.selmevia.usageanalyzer.device.Launcher;
import info.selmevia.usageanalyzer.device.Phone;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNativeBaseCanvas;
import org.robolectric.shadows.ShadowToast;

/**
 * The three home-screen widgets and their configuration screens, with the home screen's part played
 * here: it places a widget, runs the update work the app queued and shows the views it pushed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {Launcher.Widgets.class, ServiceWidgetsTest.DrawnText.class})
public class ServiceWidgetsTest {

    /** Keeps the text drawn into a bitmap (a chart's labels) as words, in place of pixels. */
    @Implements(value = BaseCanvas.class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
    public static class DrawnText extends ShadowNativeBaseCanvas {
        /**
         * Static, so it is shared by every canvas; runJob clears it before each job, so the pie
         * test's exact, ordered comparison sees only one draw's labels.
         */
        static final List<String> texts = new ArrayList<String>();

        /**
         * Replaces only native text drawing, so labels become entries here rather than pixels,
         * while shapes still draw natively.
         */
        @Implementation
        protected static void nDrawText(long canvas, String text, int start, int end, float x, float y, int flags, long paint) {
            // Keeps just the start..end range actually drawn, trimmed, so a label padded with
            // spaces compares as the bare word.
            texts.add(text.substring(start, end).trim());
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    // The shadow plays the home screen: createWidget binds a new id to a provider and layout, and
    // getViewFor returns the view built from what was last pushed for that id.
    private ShadowAppWidgetManager homeScreen() {
        return shadowOf(AppWidgetManager.getInstance(app));
    }

    /** Runs the work queued for the service under its job id, as the system's job scheduler does. */
    private void runJob(Class<? extends Service> service, int jobId) {
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // Fails unless a job with this id is queued and targets this service; getPendingJob
        // returns null when nothing is queued.
        assertEquals(service.getName(), jobs.getPendingJob(jobId).getService().getClassName());
        // Cancelling makes a later check meaningful: after a refresh click, the assert above
        // passes only if the app queued the job again, and the configuration test can expect an
        // empty scheduler.
        jobs.cancel(jobId);
        DrawnText.texts.clear();
        // Runs the service's work with an empty intent, in place of the scheduler starting it.
        Host.runWork(service, new Intent());
    }

    /** Places a widget as the home screen does and shows it once the update its provider queued has run. */
    private View place(Class<? extends AppWidgetProvider> provider, int layout, Class<? extends Service> service, int jobId) {
        // Creating the widget triggers the provider, which queues the job that runJob then
        // requires.
        int id = homeScreen().createWidget(provider, layout);
        runJob(service, jobId);
        return homeScreen().getViewFor(id);
    }

    private static Bitmap chart(View widget) {
        // A hidden loading label shows the job finished drawing rather than leaving the
        // placeholder.
        assertEquals(View.GONE, widget.findViewById(R.id.tvLoading).getVisibility());
        // Assumes the chart view holds a BitmapDrawable; anything else fails the cast.
        return ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.ivChart)).getDrawable()).getBitmap();
    }

    @Test
    public void appTimeWidgetShowsTheAppsGridsAppsAndTimesAndOpensTheApp() throws Exception {
        MainActivity main = Host.startMain(new File("stubs/device/phone.txt"));
        GridView apps = (GridView) main.appListFragment.getView().findViewById(R.id.gvApps);
        // The app list fills asynchronously, so the main looper is idled until the grid has rows,
        // giving up after 100 rounds.
        for (int i = 0; i < 100 && apps.getAdapter().getCount() == 0; i++) Host.idle();

        View widget = place(ApptimeWidget.class, R.layout.apptime_widget, ApptimeWidgetService.class, 1001);
        assertEquals("Last 30 days\n", Host.visibleText(widget.findViewById(R.id.topBar)));
        // The home screen fills the grid from the app's RemoteViewsService.
        RemoteViewsService.RemoteViewsFactory grid = Robolectric.buildService(ApptimeRemoteViewService.class).create().get()
                .onGetViewFactory(new Intent());
        // The factory loads its rows in onDataSetChanged, so it must run before getCount and
        // getViewAt, just as a home screen calls it.
        grid.onDataSetChanged();
        List<String> appsGrid = new ArrayList<String>();
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            appsGrid.add(Host.visibleText(apps.getAdapter().getView(i, null, apps)));
        }
        List<String> widgetGrid = new ArrayList<String>();
        for (int i = 0; i < grid.getCount(); i++) {
            // Each remote row is inflated into the widget's own grid, so its text can be compared
            // with the app's rows.
            widgetGrid.add(Host.visibleText(grid.getViewAt(i).apply(app, (GridView) widget.findViewById(R.id.gridviewWidget))));
        }
        assertEquals("Chat\n4:51:00\n", appsGrid.get(0));
        // The widget must list the same apps, in the same order and with the same times, as the
        // app's grid.
        assertEquals(appsGrid, widgetGrid);

        widget.findViewById(R.id.mainFragmentHolder).performClick();
        // The click reaches the intent the widget set on its holder, which must open MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void barChartWidgetDrawsTheWeeksUsageByWeekdayWithoutTheHomeScreen() throws Exception {
        Phone.install(new File("src/test/resources/service-week.txt"));
        Bitmap bars = chart(place(BarchartWidget.class, R.layout.barchart_widget, BarchartWidgetService.class, 1102));

        // containsAll rather than equals, since the chart may draw other labels besides the day
        // names.
        assertTrue(DrawnText.texts.containsAll(Arrays.asList("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat")));
        // Bars from Sunday to Saturday: 1 h yesterday (the home screen's 2 h left out), 30 min the
        // day before, 1 h 30 min the day before that.
        TreeMap<Integer, Integer> minutes = new TreeMap<Integer, Integer>();
        // Minutes for yesterday, two days ago and three days ago, in that order.
        int[] minutesAgo = {60, 30, 90};
        for (int i = 0; i < 3; i++) {
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DATE, -1 - i);
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so the TreeMap yields values
            // Sunday first, like the bars from left to right; with today a Wednesday, Sun=90,
            // Mon=30, Tue=60.
            minutes.put(day.get(Calendar.DAY_OF_WEEK), minutesAgo[i]);
        }
        List<Integer> heights = barHeights(bars, Color.parseColor("#42A5F5"));
        // Only days with usage leave pixels of the bar colour, so exactly three bars must be
        // found.
        assertEquals(3, heights.size());
        // The 90-minute day's position in Sunday-first order is the tallest bar's index; it is 0
        // in the Wednesday example.
        int tallest = heights.get(new ArrayList<Integer>(minutes.values()).indexOf(90));
        int i = 0;
        for (int value : minutes.values()) {
            // Each bar against the tallest must match minutes/90 within 2%: a 60-minute bar is
            // 0.667 of it, so 200 px when the tallest is 300 px.
            assertEquals(value / 90.0, heights.get(i++) / (double) tallest, 0.02);
        }
    }

    /** The height of each bar of the colour, left to right, measured down its middle. */
    private static List<Integer> barHeights(Bitmap chart, int color) {
        // The lowest row holding the colour is taken as the bars' common base; the scan climbs
        // from the bitmap's bottom row.
        int base = chart.getHeight() - 1;
        while (!rowHas(chart, base, color)) base--;
        List<Integer> heights = new ArrayList<Integer>();
        for (int x = 0; x < chart.getWidth(); x++) {
            int start = x;
            while (x < chart.getWidth() && chart.getPixel(x, base) == color) x++;
            if (x > start) {
                int height = 0;
                while (chart.getPixel((start + x) / 2, base - height) == color) height++;
                heights.add(height);
            }
        }
        return heights;
    }

    private static boolean rowHas(Bitmap chart, int y, int color) {
        for (int x = 0; x < chart.getWidth(); x++) {
            // An exact ARGB match, so blended edge pixels never count as the colour.
            if (chart.getPixel(x, y) == color) return true;
        }
        return false;
    }

    @Test
    public void pieChartWidgetShowsTheSharesAndTheUsedTimeAndItsRefreshFollowsTheSetting() throws Exception {
        Phone.install(new File("src/test/resources/service-week.txt"));
        View widget = place(PiechartWidget.class, R.layout.piechart_widget, PiechartWidgetService.class, 1101);
        chart(widget);

        // The legend in list order, the slices' shares, then the centre text.
        assertEquals(Arrays.asList("News", "Chat", "Maps", "50%", "33%", "17%", "Used time", "3:00:00"), DrawnText.texts);

        // commit writes the setting synchronously, before the refresh whose job must read it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(AppPreferences.hideCenterTitleKey, true).commit();
        widget.findViewById(R.id.refreshLayout).performClick();
        // Idling lets the refresh click's work run and queue the job again.
        Host.idle();
        runJob(PiechartWidgetService.class, 1101);
        // With the title hidden, the used time is still drawn, as the last label.
        assertEquals("3:00:00", DrawnText.texts.get(DrawnText.texts.size() - 1));
        assertFalse(DrawnText.texts.contains("Used time"));
    }

    private Activity configure(Class<? extends Activity> screen, int widgetId) {
        // The same intent a home screen sends when it opens a widget's configuration screen for
        // that id.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        return Host.start(screen, intent);
    }

    @Test
    public void configurationScreensOfferTheUpgradeAndAddNoWidgetWithoutTheFullApp() throws Exception {
        Phone.install(new File("stubs/device/phone.txt"));
        List<Class<? extends Activity>> screens = Arrays.asList(ConfigurationApptimeWidgetActivity.class,
                ConfigurationBarchartWidgetActivity.class, ConfigurationPiechartWidgetActivity.class);
        for (Class<? extends Activity> screen : screens) {
            // Widget id 7 is never created; without the full app no widget is added, so the id is
            // never looked up.
            Activity configuration = configure(screen, 7);
            AlertDialog upgrade = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals(app.getString(R.string.premium_feature), shadowOf(upgrade).getMessage());
            // A cancelled result tells the home screen to drop the widget.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(configuration).getResultCode());
            upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.idle();
            assertEquals(UpgradeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            // Accepting the offer opens the store and also closes the configuration screen.
            assertTrue(configuration.isFinishing());
        }
        // Offline there is no store to offer: a note, and the screen closes.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Activity configuration = configure(ConfigurationPiechartWidgetActivity.class, 7);
        assertEquals(app.getString(R.string.premium_feature), ShadowToast.getTextOfLatestToast());
        assertTrue(configuration.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(configuration).getResultCode());
        // Cancelled configuration leaves no update work queued at all.
        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
    }

    @Test
    public void configurationScreensAddTheWidgetAndDrawItForTheFullApp() throws Exception {
        Phone.install(new File("src/test/resources/service-week.txt"));
        AppPreferences.getInstance(app).setBuyFullApp(true);
        int id = homeScreen().createWidget(BarchartWidget.class, R.layout.barchart_widget);
        // Clears the job queued by placing the widget, so the job runJob finds below can only come
        // from the configuration screen.
        app.getSystemService(JobScheduler.class).cancelAll();

        Activity configuration = configure(ConfigurationBarchartWidgetActivity.class, id);
        assertEquals(Activity.RESULT_OK, shadowOf(configuration).getResultCode());
        // The result must carry the same widget id, or the home screen would not accept the
        // widget.
        assertEquals(id, shadowOf(configuration).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(configuration.isFinishing());
        runJob(BarchartWidgetService.class, 1102);
        chart(homeScreen().getViewFor(id));
    }

    @Test
    public void configurationScreenAsksForUsageAccessFirst() throws Exception {
        Phone.install(new File("src/test/resources/service-no-access.txt"));
        AppPreferences.getInstance(app).setBuyFullApp(true);
        Activity configuration = configure(ConfigurationApptimeWidgetActivity.class, 7);
        // Even with the full app, missing usage access ends configuration with a note and a
        // cancelled result.
        assertEquals(app.getString(R.string.enable_usage_statistics), ShadowToast.getTextOfLatestToast());
        assertTrue(configuration.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(configuration).getResultCode());
    }
}
