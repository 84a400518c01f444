/*
 * Drives the app under Robolectric as the system and a user would. newProcess resets the app's
 * statics before a test, and start and runWork bring up screens and job work. Each action ends
 * with idle, so the main looper and the AsyncTask pool settle before a test reads the screen's
 * text.
 */
package info.selmevia.usageanalyzer.device;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.JobIntentService;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.chaoji.useing.R;

import info.selmevia.usageanalyzer.AppPreferences;
import info.selmevia.usageanalyzer.AppTrafficFragment;
import info.selmevia.usageanalyzer.ApptimeWidgetService;
import info.selmevia.usageanalyzer.BarchartWidgetService;
import info.selmevia.usageanalyzer.MainActivity;
import info.selmevia.usageanalyzer.PiechartWidgetService;
import info.selmevia.usageanalyzer.UsageStatsHelper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the host (the phone's system, the user's hands and eyes under Robolectric), not app
 * code: starts the app as a new process, its screens and its queued job work, lets the main looper
 * and the app's background tasks run, answers permission requests, turns pages, picks menu items and
 * taps list rows as a user would, and reads the visible text of a screen.
 */
public final class Host {
    /** The settings' compiled-in values, noted on the first newProcess of a JVM. */
    private static Map<Field, Object> settingsAtStart;

    private Host() {
    }

    /**
     * Robolectric gives every test a new Application but keeps the app's statics: they are set as a
     * new process has them. The first call (surefire starts a JVM per test class, so no test has
     * changed them yet) notes the settings' static fields, later calls put them back; the settings
     * singleton, the job queues and the system services that the app keeps are let go, so that they
     * bind to this test's application.
     */
    public static void newProcess() {
        if (settingsAtStart == null) {
            settingsAtStart = new HashMap<>();
            for (Field field : AppPreferences.class.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    settingsAtStart.put(field, ReflectionHelpers.getStaticField(field));
                }
            }
        }
        for (Map.Entry<Field, Object> setting : settingsAtStart.entrySet()) {
            ReflectionHelpers.setStaticField(setting.getKey(), setting.getValue());
        }
        ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null);
        ReflectionHelpers.setStaticField(JobIntentService.class, "sClassWorkEnqueuer", new HashMap<Object, Object>());
        for (Class<?> service : Arrays.asList(ApptimeWidgetService.class, BarchartWidgetService.class, PiechartWidgetService.class)) {
            ReflectionHelpers.setStaticField(service, "appWidgetManager", null);
        }
        for (Class<?> reader : Arrays.asList(AppTrafficFragment.class, UsageStatsHelper.class)) {
            ReflectionHelpers.setStaticField(reader, "networkStatsManager", null);
        }
    }

    /** Starts MainActivity, on the phone of a data file if one is given, and lets it load. */
    public static MainActivity startMain(File phone) throws IOException {
        if (phone != null) {
            Phone.install(phone);
        }
        return start(MainActivity.class, null);
    }

    /** Starts a screen with the intent that asked for it, as the system does, and lets it load. */
    public static <T extends Activity> T start(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Runs work that the app enqueued for a JobIntentService, as the job scheduler does. */
    public static void runWork(Class<? extends Service> service, Intent work) {
        ServiceController<? extends Service> controller = Robolectric.buildService(service, work).create();
        // Unlike the system, this goes through no JobScheduler and no onStartCommand: the work
        // intent reaches onHandleWork directly, and only once.
        ReflectionHelpers.callInstanceMethod(controller.get(), "onHandleWork", ClassParameter.from(Intent.class, work));
        idle();
        controller.destroy();
    }

    /** The user grants what the activity asked for last; the system answers it. */
    public static ShadowActivity.PermissionsRequest grantLastRequest(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // Passes a single PERMISSION_GRANTED however many permissions were asked for, unlike
        // Android, which gives one result per requested permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        return request;
    }

    /**
     * Runs the main looper until it and the AsyncTask pool (AsyncTasks run on real threads) have
     * stayed idle for a while.
     */
    public static void idle() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        // Four quiet rounds in a row, about 100 ms, count as idle. After 400 rounds of 25 ms,
        // about 10 s, it returns without failing even if work is still running.
        for (int i = 0; i < 400 && quiet < 4; i++) {
            boolean busy = !ShadowLooper.shadowMainLooper().isIdle() || tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty();
            ShadowLooper.idleMainLooper();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Turns MainActivity's pager to the given page, as a swipe or a tab tap does, and gives that page. */
    public static Fragment showPage(Activity main, int position) {
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(position, false);
        idle();
        for (Fragment page : ((FragmentActivity) main).getSupportFragmentManager().getFragments()) {
            if (page.isMenuVisible()) {
                return page;
            }
        }
        throw new AssertionError("no page shown");
    }

    /** Picks an item of the toolbar menu of a page or screen, as a tap on it does. */
    public static void menu(View page, int item) {
        ((Toolbar) page.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /** The first row of a list that shows the given text. */
    public static View row(AdapterView<?> list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (visibleText(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Taps the list row that shows the given text, as a finger would. */
    public static void tapRow(AdapterView<?> list, String text) {
        View row = row(list, text);
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idle();
    }

    /** The visible text of the dialog shown last. */
    public static String dialogText() {
        return visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** The visible text under a view, one line per TextView, depth-first. */
    public static String visibleText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out, false);
        return out.toString();
    }

    /** The text a user sees in a window: as visibleText, less what is paged or scrolled off it. */
    public static String screenText(View window) {
        StringBuilder out = new StringBuilder();
        collect(window, out, true);
        return out.toString();
    }

    /** Whether a view is shown and a part of it lies inside its window. */
    public static boolean onScreen(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    private static void collect(View view, StringBuilder out, boolean screenOnly) {
        if (view.getVisibility() != View.VISIBLE || screenOnly && !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out, screenOnly);
            }
        }
    }
}
