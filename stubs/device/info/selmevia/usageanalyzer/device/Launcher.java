package info.selmevia.usageanalyzer.device;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.highlight.Highlight;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.xmlpull.v1.XmlPullParser;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the phone's system (home screen, activity stack and Back, services, job scheduler,
 * permission dialogs, usage-access settings and App info, system broadcasts) and the user's hands
 * (the host under Robolectric), not app code. ./run.sh runs {@link #main}: {@code [data file] [what to start] [steps…]}
 * (see the README). It installs the data file with {@link Phone#install}, starts an activity or
 * places a widget, then does each step and, after it, prints the text on the screen (with an open
 * dialog, popup or toast) and writes a screenshot to target/screens/NN-step.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {Launcher.Jobs.class, Launcher.Widgets.class, Launcher.Back.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    private static final File SCREENS = new File("target/screens");
    /** The request code with which the home screen starts a widget's configure activity. */
    private static final int CONFIGURE = 0x7f00;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private final Deque<Integer> requestCodes = new ArrayDeque<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Set<Object> requests = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    private Activity home;
    private FrameLayout homeScreen;
    private FrameLayout.LayoutParams widgetPlace;
    private View widget;
    private int widgetId;
    private int widgetLayout;
    private String widgetName;
    private Activity systemScreen;
    private String systemScreenName;
    private Runnable systemAllow;
    private ShadowActivity.PermissionsRequest asked;
    private ActivityController<? extends Activity> asker;
    private String[] denied;
    private final Map<String, Integer> denials = new HashMap<>();
    private int startId;
    private int toasts;

    public static void main(String[] args) {
        System.setProperty("launcher.args", String.join("\n", args));
        Result result = new JUnitCore().run(Request.method(Launcher.class, "run"));
        for (Failure failure : result.getFailures()) {
            report("the launcher", failure.getException());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String joined = System.getProperty("launcher.args", "");
        Deque<String> args = new ArrayDeque<>(joined.isEmpty() ? new ArrayList<String>() : Arrays.asList(joined.split("\n")));
        File data = !args.isEmpty() && new File(args.peek()).isFile() ? new File(args.pop()) : new File("stubs/device/phone.txt");
        String start = !args.isEmpty() && Character.isUpperCase(args.peek().charAt(0)) ? args.pop() : "MainActivity";
        Phone.install(data);
        final Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            report("the app (thread " + thread.getName() + "; its crash handler ends the process)", e);
            if (appHandler != null) appHandler.uncaughtException(thread, e);
        });
        SCREENS.mkdirs();
        for (File old : SCREENS.listFiles()) old.delete();
        System.out.println("Phone: " + data);
        try {
            start(start);
        } catch (Throwable e) {
            report("starting " + start, e);
        }
        int number = 0;
        for (String step = start; step != null; step = args.poll()) {
            if (number > 0) {
                try {
                    step(step);
                } catch (Throwable e) {
                    report(step, e);
                }
            }
            settle();
            if (screens.isEmpty()) {
                System.out.println("(no screen of the app is left; steps not done: " + args + ")");
                if (number == 0) System.exit(1);
                return;
            }
            show(number++, step);
        }
    }

    // ---- starting: an activity of the manifest, or a widget placed on a home screen

    private void start(String spec) throws Exception {
        String[] parts = spec.split(":", 2);
        Class<?> type = component(parts[0]);
        if (AppWidgetProvider.class.isAssignableFrom(type)) {
            placeWidget(type.asSubclass(AppWidgetProvider.class));
            return;
        }
        Intent intent = new Intent(app, type);
        for (String extra : parts.length > 1 ? parts[1].split(",") : new String[0]) {
            String[] kv = extra.split("=", 2);
            if (kv[1].matches("true|false")) intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
            else if (kv[1].matches("-?\\d{1,9}")) intent.putExtra(kv[0], Integer.parseInt(kv[1]));
            else if (kv[1].matches("-?\\d+")) intent.putExtra(kv[0], Long.parseLong(kv[1]));
            else intent.putExtra(kv[0], kv[1]);
        }
        launch(intent, -1);
    }

    private Class<?> component(String simpleName) throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS);
        List<String> names = new ArrayList<>();
        for (ComponentInfo[] list : new ComponentInfo[][] {info.activities, info.receivers}) {
            for (ComponentInfo c : list) {
                if (c.name.endsWith("." + simpleName)) return Class.forName(c.name);
                names.add(c.name.substring(c.name.lastIndexOf('.') + 1));
            }
        }
        throw new IllegalArgumentException("the manifest has no " + simpleName + "; it has " + names);
    }

    /**
     * Places the widget on a plain home screen, at its least size, as a home screen does: it binds a
     * new id and, when the provider names a configure activity, starts it with that id and keeps the
     * widget only if it ends with RESULT_OK (see close); without one, the system sends the update.
     */
    private void placeWidget(Class<? extends AppWidgetProvider> provider) throws Exception {
        ActivityInfo info = app.getPackageManager().getReceiverInfo(new ComponentName(app, provider), PackageManager.GET_META_DATA);
        XmlResourceParser xml = info.loadXmlMetaData(app.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        while (xml.next() != XmlPullParser.START_TAG) {
        }
        TypedArray size = app.getResources().obtainAttributes(xml,
                new int[] {android.R.attr.minWidth, android.R.attr.minHeight, android.R.attr.initialLayout, android.R.attr.configure});
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class);
        screen.get().setTheme(android.R.style.Theme_DeviceDefault_NoActionBar);
        screens.push(screen.setup());
        requestCodes.push(-1);
        home = screen.get();
        homeScreen = new FrameLayout(home);
        homeScreen.setBackgroundColor(Color.rgb(38, 50, 56));
        home.setContentView(homeScreen);
        widgetName = provider.getSimpleName();
        int margin = size.getDimensionPixelSize(1, 0) / 10;
        widgetPlace = new FrameLayout.LayoutParams(size.getDimensionPixelSize(0, 0), size.getDimensionPixelSize(1, 0));
        widgetPlace.setMargins(margin, margin * 4, margin, margin);
        widgetLayout = size.getResourceId(2, 0);
        String configure = size.getString(3);
        size.recycle();
        if (configure == null) {
            widgetId = shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider, widgetLayout);
            showWidget();
            return;
        }
        widgetId = 1;
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(widgetId, new ComponentName(app, provider));
        System.out.println("(" + simpleName(configure) + " starts)");
        launch(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClassName(app, configure)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId), CONFIGURE);
    }

    /** Shows the placed widget: the views the app pushed for its id, else its initial layout. */
    private void showWidget() {
        widget = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
        AppWidgetHostView host = new AppWidgetHostView(home);
        host.addView(widget != null ? widget : (widget = LayoutInflater.from(app).inflate(widgetLayout, host, false)));
        homeScreen.addView(host, widgetPlace);
    }

    // ---- the system: activities started, finished and returning results; queued job work

    private Activity activity() {
        return screens.peek().get();
    }

    private void launch(Intent intent, int requestCode) throws Exception {
        push(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent), requestCode);
    }

    /** Starts a screen above the current one, which pauses and stops; it is no task's root, so Back finishes it. */
    private void push(ActivityController<? extends Activity> screen, int requestCode) {
        ActivityController<? extends Activity> parent = screens.peek();
        if (parent != null) parent.pause();
        try {
            shadowOf(screen.get()).setIsTaskRoot(parent == null);
            screens.push(screen.setup());
            requestCodes.push(requestCode);
        } catch (Throwable e) {
            if (parent != null) parent.resume();
            throw e;
        }
        if (parent != null) parent.stop();
    }

    private void close() {
        ActivityController<? extends Activity> done = screens.pop();
        int requestCode = requestCodes.pop();
        ShadowActivity shadow = shadowOf(done.get());
        System.out.println("(" + name(done.get()) + " closes)");
        done.pause().stop().destroy();
        ActivityController<? extends Activity> parent = screens.peek();
        if (parent != null) {
            parent.restart();
            if (requestCode == CONFIGURE && shadow.getResultCode() == Activity.RESULT_OK) {
                showWidget();
            } else if (requestCode == CONFIGURE) {
                ReflectionHelpers.<Map<Integer, ?>>getField(shadowOf(AppWidgetManager.getInstance(app)), "widgetInfos").remove(widgetId);
                System.out.println("(the home screen discarded the " + widgetName + ": its configure screen did not end with RESULT_OK)");
            } else if (requestCode >= 0) {
                shadowOf(parent.get()).callOnActivityResult(requestCode, shadow.getResultCode(), shadow.getResultIntent());
            }
            parent.resume();
        }
    }

    /** FLAG_ACTIVITY_CLEAR_TOP: a screen of the started class in the stack closes with all above it. */
    private void clearTop(Intent intent) {
        boolean found = false;
        for (ActivityController<? extends Activity> screen : screens) {
            found |= screen.get().getClass().getName().equals(intent.getComponent().getClassName());
        }
        // The matching screen closes along with every screen above it, and launch then starts a
        // new instance. This happens even with FLAG_ACTIVITY_SINGLE_TOP or a singleTop launch
        // mode, where Android keeps the existing instance and calls its onNewIntent.
        for (boolean top = true; found && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0; top = false) {
            ActivityController<? extends Activity> done = screens.pop();
            requestCodes.pop();
            System.out.println("(" + name(done.get()) + " closes)");
            if (top) done.pause().stop();
            done.destroy();
            found = !done.get().getClass().getName().equals(intent.getComponent().getClassName());
        }
    }

    /** A system settings screen that the app opened, about this app, until allow (which runs onAllow), deny or back. */
    private void openSystemScreen(String title, String text, Runnable onAllow) {
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class);
        screen.get().setTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar);
        push(screen, -1);
        systemScreen = screen.get();
        systemScreenName = title;
        systemAllow = onAllow;
        TextView view = new TextView(systemScreen);
        view.setText(title + "\n\n" + app.getApplicationInfo().loadLabel(app.getPackageManager()) + "\n" + text);
        systemScreen.setContentView(view);
        System.out.println("(the system's " + title + " screen opens)");
    }

    /** The system's App info of this app: its runtime permissions, on or off; allow turns on those of its last denied request. */
    private void openAppInfo() {
        StringBuilder text = new StringBuilder("Permissions");
        PackageManager manager = app.getPackageManager();
        for (String permission : shadowOf(manager).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions) {
            try {
                PermissionInfo info = manager.getPermissionInfo(permission, 0);
                if (info.getProtection() != PermissionInfo.PROTECTION_DANGEROUS) continue;
                text.append("\n").append(info.loadLabel(manager)).append(": ")
                        .append(app.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED ? "on" : "off");
            } catch (PackageManager.NameNotFoundException e) {
                // not a platform permission (the store's): not a runtime one
            }
        }
        openSystemScreen("App info", text.toString(), () -> {
            if (denied != null) permit(true, denied);
        });
    }

    /**
     * A new runtime-permission request of the top screen: the system's dialog covers it (it pauses)
     * until allow or deny; a request of only permissions held or not to be asked again is answered at once (true).
     */
    private boolean askPermission() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        if (request == null || !requests.add(request)) return false;
        asked = request;
        asker = screens.peek();
        asker.pause();
        for (String permission : request.requestedPermissions) {
            boolean held = app.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            if (!held && denials.getOrDefault(permission, 0) < 2) return false;
        }
        answer(false, false);
        return true;
    }

    /**
     * The phone's answer for this app's permissions: after a first denial the app is to show its
     * rationale; a second is "don't ask again" (no rationale, requests denied at once) until granted.
     */
    private void permit(boolean allow, String... permissions) {
        Phone.grant(allow, permissions);
        if (!allow) denied = permissions;
        for (String permission : permissions) {
            int times = allow ? 0 : denials.merge(permission, 1, Integer::sum);
            if (allow) denials.remove(permission);
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, times == 1);
        }
    }

    /**
     * The user's answer (tapped: allow or deny, else the dialog dismissed, which denies without
     * counting) in the system's permission dialog, or on a system settings screen (which it then leaves).
     */
    private void answer(boolean allow, boolean tapped) {
        if (asked != null) {
            if (tapped) permit(allow, asked.requestedPermissions);
            int[] results = new int[asked.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) results[i] = app.checkSelfPermission(asked.requestedPermissions[i]);
            ShadowActivity.PermissionsRequest request = asked;
            asked = null;
            Intent result = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results); // as the system's dialog returns it
            ReflectionHelpers.callInstanceMethod(Activity.class, asker.get(), "dispatchRequestPermissionsResult",
                    ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, result));
            asker.resume();
        } else if (activity() == systemScreen) {
            if (allow) systemAllow.run();
            systemScreen.finish();
        } else {
            throw new IllegalStateException("no permission dialog or system settings screen on the screen");
        }
    }

    /** Starts (creates once, then onStartCommand) each service that the app started; destroys those stopped. */
    private void startServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
                continue; // the store's billing service, bound (Robolectric lists it too), not started
            }
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                if (!services.containsKey(type)) {
                    System.out.println("(" + type.getSimpleName() + " starts)");
                    services.put(type, Robolectric.buildService(type, intent).create());
                }
                // Android numbers start ids separately for each service, beginning at 1. Here one
                // startId counter runs across all of the app's services, so a service's first
                // onStartCommand can get a higher id.
                services.get(type).withIntent(intent).startCommand(0, ++startId);
            } catch (Throwable e) {
                report("starting " + intent, e);
            }
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            for (ServiceController<? extends Service> service : services.values()) {
                if (service.get().getClass().getName().equals(intent.getComponent().getClassName())) service.get().stopSelf();
            }
        }
        services.values().removeIf(service -> {
            if (!shadowOf(service.get()).isStoppedBySelf()) return false;
            System.out.println("(" + service.get().getClass().getSimpleName() + " stops)");
            service.destroy();
            return true;
        });
    }

    /** The time of the app's scheduled periodic jobs comes: each runs in its JobService. */
    private void runScheduledJobs() throws Exception {
        if (Jobs.scheduled.isEmpty()) throw new IllegalStateException("the app has scheduled no job");
        for (JobInfo job : new ArrayList<>(Jobs.scheduled.values())) {
            if (!job.isPeriodic()) continue;
            System.out.println("(job " + job.getId() + " runs: " + simpleName(job.getService().getClassName()) + ")");
            ServiceController<? extends Service> service = Robolectric.buildService(
                    Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create();
            JobParameters parameters = new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(),
                    null, 0, false, false, false, null, null, null);
            if (!((JobService) service.get()).onStartJob(parameters)) service.destroy();
        }
    }

    /** Lets the app run until it is quiet (a second passes): looper, job work, finished and started activities. */
    private void settle() {
        for (int round = 0; round < 20 && !screens.isEmpty(); round++) {
            quiet();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            startServices();
            runJobs();
            quiet();
            try {
                if (activity().isFinishing()) {
                    close();
                    continue;
                }
                ShadowActivity.IntentForResult next = shadowOf(activity()).getNextStartedActivityForResult();
                if (next == null) {
                    if (askPermission()) continue;
                    return;
                }
                ResolveInfo target = app.getPackageManager().resolveActivity(next.intent, 0);
                if (target != null && Settings.ACTION_USAGE_ACCESS_SETTINGS.equals(next.intent.getAction())) {
                    openSystemScreen("Usage access", "Permit usage access: off", () -> Phone.usageAccess(true));
                    continue;
                }
                if (Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(next.intent.getAction())
                        && next.intent.getData() != null && app.getPackageName().equals(next.intent.getData().getSchemeSpecificPart())) {
                    openAppInfo();
                    continue;
                }
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.intent.getAction())) continue; // see askPermission
                if (target == null || !target.activityInfo.packageName.equals(app.getPackageName())) {
                    System.out.println("(the system is asked for " + next.intent + ": not shown here)");
                    continue;
                }
                next.intent.setClassName(app, target.activityInfo.name);
                clearTop(next.intent);
                System.out.println("(" + simpleName(target.activityInfo.name) + " starts)");
                launch(next.intent, next.requestCode);
            } catch (Throwable e) {
                report("the app", e);
            }
        }
    }

    /**
     * Lets the app's looper and tasks run until they are quiet; only the looper when a started screen
     * waits (it starts at once, as on a phone) or the system's settings are shown (the app's task
     * that polls for their switch goes on).
     */
    private void quiet() {
        boolean now = activity() == systemScreen || shadowOf(activity()).peekNextStartedActivityForResult() != null;
        if (now) ShadowLooper.idleMainLooper(); else Host.idle();
    }

    /** Runs the work that the app enqueued for its JobIntentServices, as the job scheduler would. */
    private void runJobs() {
        boolean ran = false;
        while (!Jobs.queue.isEmpty()) {
            Object[] job = Jobs.queue.remove(0);
            String service = ((JobInfo) job[0]).getService().getClassName();
            try {
                Host.runWork(Class.forName(service).asSubclass(Service.class), (Intent) job[1]);
            } catch (Throwable e) {
                report("the job of " + service, e);
            }
            ran = true;
        }
        if (ran && widget != null) {
            View current = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId);
            if (current != widget) {
                ViewGroup home = (ViewGroup) widget.getParent();
                home.addView(current, widget.getLayoutParams());
                home.removeView(widget);
                widget = current;
            }
            for (AbsListView list : views(widget, AbsListView.class, false)) fillFromService(list);
        }
    }

    /** The home screen's part of a widget's collection: its RemoteViewsService's factory gives the items. */
    private void fillFromService(final AbsListView list) {
        Object remote = ReflectionHelpers.getField(list, "mRemoteAdapter");
        if (remote == null) return;
        try {
            Intent intent = ReflectionHelpers.getField(remote, "mIntent");
            RemoteViewsService service = (RemoteViewsService) Robolectric.buildService(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().get();
            final RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
            factory.onCreate();
            factory.onDataSetChanged();
            list.setAdapter(new BaseAdapter() {
                public int getCount() {
                    return factory.getCount();
                }

                public Object getItem(int position) {
                    return null;
                }

                public long getItemId(int position) {
                    return factory.getItemId(position);
                }

                public View getView(int position, View convertView, ViewGroup parent) {
                    RemoteViews item = factory.getViewAt(position);
                    item.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                    return item.apply(parent.getContext(), parent);
                }
            });
        } catch (Throwable e) {
            report("the widget's collection", e);
        }
    }

    // ---- the user's steps

    private void step(String step) throws Exception {
        String[] kv = step.split("=", 2);
        String value = kv.length > 1 ? kv[1] : "";
        switch (kv[0]) {
            case "page": page(value); break;
            case "menu": menu(value); break;
            case "tap": tap(Integer.parseInt(value)); break;
            case "click": click(value); break;
            case "back": back(); break;
            case "bar": bar(Integer.parseInt(value)); break;
            case "allow": answer(true, true); break;
            case "deny": answer(false, true); break;
            case "boot": broadcast(Intent.ACTION_BOOT_COMPLETED); break;
            case "screen-off": broadcast(Intent.ACTION_SCREEN_OFF); break;
            case "screen-on": broadcast(Intent.ACTION_SCREEN_ON); break;
            case "job": runScheduledJobs(); break;
            default: throw new IllegalArgumentException("no such step: " + step
                    + " (steps: page=, menu=, tap=, bar=, click=, back, allow, deny, boot, screen-off, screen-on, job)");
        }
    }

    /** Turns the screen's pager to a page, by number (1 is the first) or by its tab title. */
    private void page(String page) {
        List<String> titles = new ArrayList<>();
        List<ViewPager> pagers = views(window(), ViewPager.class, true);
        for (ViewPager pager : pagers) {
            for (int i = 0; i < pager.getAdapter().getCount(); i++) {
                String title = String.valueOf(pager.getAdapter().getPageTitle(i));
                if (title.equalsIgnoreCase(page) || pager == pagers.get(0) && page.equals(String.valueOf(i + 1))) {
                    pager.setCurrentItem(i, false);
                    return;
                }
                titles.add(title);
            }
        }
        throw new IllegalArgumentException("no page " + page + " on this screen; pages: " + titles);
    }

    /** Presses a menu item (by its id's name) of a toolbar on the screen, overflow items included. */
    private void menu(String name) {
        int id = id(name);
        List<String> names = new ArrayList<>();
        for (Toolbar bar : views(window(), Toolbar.class, true)) {
            Menu menu = bar.getMenu();
            MenuItem item = menu.findItem(id);
            if (item != null && item.isVisible() && item.isEnabled()) {
                menu.performIdentifierAction(id, 0);
                return;
            }
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible() && menu.getItem(i).getItemId() != View.NO_ID) {
                    names.add(app.getResources().getResourceEntryName(menu.getItem(i).getItemId()));
                }
            }
        }
        throw new IllegalArgumentException("no menu item " + name + " on this screen; items: " + names);
    }

    /** Taps a row (1 is the first, headers not counted) of the largest list or grid on the screen. */
    private void tap(int row) {
        AdapterView<?> list = null;
        for (AdapterView<?> view : views(window(), AdapterView.class, true)) {
            if (!(view instanceof AbsSpinner) && (list == null || area(view) > area(list))) list = view;
        }
        if (list == null) throw new IllegalArgumentException("no list or grid on this screen");
        int headers = list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0;
        int rows = list.getCount() - headers - (list instanceof ListView ? ((ListView) list).getFooterViewsCount() : 0);
        if (row < 1 || row > rows) throw new IllegalArgumentException("no row " + row + ": the list has " + rows);
        int position = row - 1 + headers;
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
            Host.idle();
        }
        View target = list.getChildAt(position - list.getFirstVisiblePosition());
        for (View part : widget != null && screens.size() == 1 ? views(target, View.class, true) : new ArrayList<View>()) {
            if (part.hasOnClickListeners()) {
                target = part; // a widget's collection item answers taps on its parts that have a fill-in intent
                break;
            }
        }
        touch(target);
    }

    /** Taps bar or slice N (1 is the leftmost bar, the first slice) of the largest chart on the screen, at a point of it. */
    private void bar(int n) {
        Chart<?> chart = null;
        for (Chart<?> view : views(window(), Chart.class, true)) {
            if (chart == null || area(view) > area(chart)) chart = view;
        }
        if (chart == null || ReflectionHelpers.getField(chart, "data") == null) throw new IllegalArgumentException("no chart with data on this screen");
        RectF area = ReflectionHelpers.callInstanceMethod(chart, "layoutLegend", ClassParameter.from(Canvas.class, null));
        TreeMap<Float, List<float[]>> parts = new TreeMap<>(); // the points of each bar or slice, by its x
        for (int y = 0; y < chart.getHeight(); y += 3) {
            for (int x = 0; x < chart.getWidth(); x += 3) {
                Highlight at = ReflectionHelpers.callInstanceMethod(chart, "highlightAt", ClassParameter.from(RectF.class, area),
                        ClassParameter.from(float.class, x), ClassParameter.from(float.class, y));
                if (at != null) parts.computeIfAbsent(at.getX(), k -> new ArrayList<>()).add(new float[] {x, y});
            }
        }
        if (n < 1 || n > parts.size()) throw new IllegalArgumentException("no bar or slice " + n + ": the chart has " + parts.size());
        List<float[]> points = new ArrayList<>(parts.values()).get(n - 1);
        touch(chart, points.get(points.size() / 2)[0], points.get(points.size() / 2)[1]);
    }

    /** The system sends a broadcast to the app's receivers (the manifest's and those it registered). */
    private void broadcast(String action) {
        System.out.println("(the system sends " + action + ")");
        // On a phone only the system may send protected broadcasts such as ACTION_BOOT_COMPLETED
        // or ACTION_SCREEN_OFF, and an app that tries gets a SecurityException. Here the broadcast
        // goes out through the app's own context.
        app.sendBroadcast(new Intent(action));
    }

    /** A finger's tap on the middle of a view. */
    private static void touch(View view) {
        touch(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** A finger's tap at a point of a view: down and up, dispatched from its window's root. */
    private static void touch(View view, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long time = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(time, time, action, at[0] + x, at[1] + y, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
    }

    /** Clicks the view with that id's name (the app's ids, then Android's, e.g. button1 in a dialog). */
    private void click(String name) {
        int id = id(name);
        for (View view : views(window(), View.class, true)) {
            if (view.getId() == id) {
                view.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("no view " + name + " on this screen");
    }

    /** Back denies an open permission request, closes a popup, then a dialog, then goes back in the activity (not on the home screen). */
    private void back() {
        List<View> windows = overlays();
        if (asked != null && asker == screens.peek()) {
            answer(false, false);
            return;
        }
        if (windows.isEmpty()) {
            if (activity() != home) activity().onBackPressed();
            return;
        }
        View top = windows.get(windows.size() - 1);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (popup != null && popup.isShowing() && popup.getContentView().getRootView() == top) popup.dismiss();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.getWindow().getDecorView() == top) dialog.onBackPressed();
        }
    }

    private int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        id = id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
        if (id == 0) throw new IllegalArgumentException("no id named " + name);
        return id;
    }

    // ---- the screen: windows, text and screenshot

    /** The open dialogs of the top activity and the open popup, lowest first. */
    private List<View> overlays() {
        List<View> windows = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && ofTopActivity(dialog.getContext())) windows.add(dialog.getWindow().getDecorView());
        }
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (popup != null && popup.isShowing() && ofTopActivity(popup.getContentView().getContext())) {
            windows.add(popup.getContentView().getRootView());
        }
        return windows;
    }

    private boolean ofTopActivity(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return !(context instanceof Activity) || context == activity();
    }

    /** The window that the user's steps go to: the top dialog or popup, else the activity. */
    private View window() {
        List<View> windows = overlays();
        return windows.isEmpty() ? activity().getWindow().getDecorView() : windows.get(windows.size() - 1);
    }

    private void show(int number, String step) throws Exception {
        Activity activity = activity();
        View screen = activity.getWindow().getDecorView();
        System.out.println();
        System.out.println("=== " + number + " " + step + ": " + name(activity) + " ===");
        System.out.print(Host.screenText(screen));
        if (asked != null && asker == screens.peek()) {
            System.out.println("--- the system's permission dialog: allow " + app.getApplicationInfo().loadLabel(app.getPackageManager())
                    + " " + String.join(", ", asked.requestedPermissions) + "? (allow or deny) ---");
        }
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        screen.draw(canvas);
        for (View window : overlays()) {
            System.out.println("--- " + (window.getClass().getName().contains("Popup") ? "popup" : "dialog") + " ---");
            System.out.print(Host.screenText(window));
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            if ((params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (255 * params.dimAmount), 0, 0, 0));
            }
            Rect place = new Rect();
            Gravity.apply(Gravity.getAbsoluteGravity(params.gravity, View.LAYOUT_DIRECTION_LTR), window.getWidth(), window.getHeight(),
                    new Rect(0, 0, screen.getWidth(), screen.getHeight()), params.x, params.y, place);
            canvas.save();
            canvas.translate(place.left, place.top);
            window.draw(canvas);
            canvas.restore();
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("--- toast: " + ShadowToast.getTextOfLatestToast());
        }
        File file = new File(SCREENS, String.format("%02d-%s.png", number, step.replaceAll("[^A-Za-z0-9_=.-]+", "_")));
        try (OutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[screenshot " + file + "]");
    }

    /** A screen's name: the home screen, the system's settings or the app's activity class. */
    private String name(Activity activity) {
        if (activity == home) return widget != null ? "home screen with " + widgetName : "home screen";
        return activity == systemScreen ? "system: " + systemScreenName : activity.getClass().getSimpleName();
    }

    private static String simpleName(String className) {
        return className.substring(className.lastIndexOf('.') + 1);
    }

    private static int area(View view) {
        return view.getWidth() * view.getHeight();
    }

    /** The views of a type under root (only those on the screen, or all), depth-first. */
    private static <T extends View> List<T> views(View root, Class<T> type, boolean onScreen) {
        List<T> found = new ArrayList<>();
        if (onScreen && !Host.onScreen(root)) return found;
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type, onScreen));
        }
        return found;
    }

    /** Prints an exception readably: its message and where it came from, less the host's frames. */
    private static void report(String who, Throwable e) {
        System.out.println("!! " + who + " failed: " + e);
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (t != e) System.out.println("   caused by: " + t);
            int shown = 0;
            for (StackTraceElement frame : t.getStackTrace()) {
                if (shown < 8 && !frame.getClassName().matches("(org\\.robolectric|org\\.junit|java\\.lang\\.reflect|jdk\\.internal|sun\\.)\\..*")) {
                    System.out.println("     at " + frame);
                    shown++;
                }
            }
        }
    }

    /** The system's widget service: an update for a provider goes to each of its widgets (Robolectric's drops it). */
    @Implements(AppWidgetManager.class)
    public static class Widgets extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * The system's job scheduler: keeps the work that the app enqueues (Robolectric's drops it) for
     * runJobs, and the jobs it schedules, one list for the phone, for the job step.
     */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        static final List<Object[]> queue = new ArrayList<>();
        static final Map<Integer, JobInfo> scheduled = new TreeMap<>();

        @Override
        @Implementation
        public int schedule(JobInfo job) {
            System.out.println("(job " + job.getId() + " scheduled: " + simpleName(job.getService().getClassName())
                    + (job.isPeriodic() ? ", every " + job.getIntervalMillis() / 60000 + " min)" : ")"));
            // Android runs a scheduled job once its timing and constraints are met. Here a job
            // runs only when the job step calls runScheduledJobs, which skips jobs that are not
            // periodic, so a one-off scheduled job never runs.
            scheduled.put(job.getId(), job);
            return super.schedule(job);
        }

        @Override
        @Implementation
        public void cancel(int id) {
            scheduled.remove(id);
            super.cancel(id);
        }

        @Override
        @Implementation
        public int enqueue(JobInfo job, JobWorkItem work) {
            // Android's scheduler runs enqueued work in the job's service by itself. Here the work
            // only waits in queue with its intent until runJobs takes it. The job is not passed to
            // the parent shadow or added to scheduled, and the result is always RESULT_SUCCESS.
            queue.add(new Object[] {job, work.getIntent()});
            return JobScheduler.RESULT_SUCCESS; // work for now, not a scheduled job
        }
    }

    /**
     * Android's Back on a screen that is no task's root (one started from another) ends in its own
     * finish(); on a task's root Robolectric's way stays (the screen goes, as its task moves back).
     */
    @Implements(Activity.class)
    public static class Back extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Override
        @Implementation
        protected void onBackPressed() {
            // Android's Activity.onBackPressed first collapses an expanded action view of the
            // framework action bar and pops the framework fragment back stack, and only then
            // finishes. On a screen that is not the task root this goes straight to finish(), so
            // those steps are skipped.
            if (isTaskRoot()) super.onBackPressed(); else activity.finish();
        }
    }
}
