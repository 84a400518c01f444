/*
 * Runs an Android background service together with static helpers that other components reach
 * through its public static fields. onCreate stores the service as the shared context, loads
 * preferences, checks for a usage-access settings screen, listens for screen on and off
 * broadcasts, asks the three widget services to refresh and, on Android 8.0 or later, schedules a
 * periodic update job. The chart builders read AppPreferences and usage statistics, draw an
 * MPAndroidChart bar or pie chart off screen at a computed size and return its bitmap inside
 * RemoteViews. Other helpers poll for permissions before reopening MainActivity, share an app's
 * store page and pick a subscriber ID.
 */
package info.selmevia.usageanalyzer;

import android.Manifest;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.chaoji.useing.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

/**
 * State lives in static fields so the static helpers work without a bound service; onBind returns
 * null, so the service is only ever started, and onStartCommand keeps it sticky.
 */
public class BGService extends Service
{
    /**
     * Set true in onCreate and on every start command, false in onDestroy.
     */
    public static boolean running = false;
    /**
     * Holds the service itself once onCreate has run; showMainWhenReady, showMainWhenPermitted and
     * refreshStatus skip their work while it is null. onDestroy leaves it set.
     */
    public static Context appContext = null;
    /**
     * Points at the live service between onCreate and onDestroy, null otherwise.
     */
    public static BGService instance = null;
    /**
     * When false, both chart builders skip the usage queries and draw from an empty list, which
     * gives a bar chart with no bars and the grey placeholder pie.
     */
    public static boolean hasUsageData = false;
    /**
     * True only on Lollipop or later when some activity resolves for the usage access settings
     * action; see refreshUsageAccess.
     */
    public static boolean usageAccessGranted = false;
    public static boolean ifaceStatsAvailable = false;
    public static boolean hasTelephony = false;
    public static boolean pendingFlag = false;
    /**
     * Set by showMainWhenReady just before it reopens MainActivity.
     */
    public static boolean mainShown = false;
    public static boolean showDetail = true;
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("M月dd日");
    private ScreenReceiver screenReceiver;
    private IntentFilter screenOnFilter, screenOffFilter;
    /**
     * Read from each start intent; true only when the starter put the boolean extra startbyuser
     * set to true.
     */
    public boolean startedByUser = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_STICKY asks the system to recreate the service after it is killed; such a restart
        // may deliver a null intent, which handleIntent treats as not started by the user.
        handleIntent(intent);
        return START_STICKY;
    }

    private void handleIntent(Intent intent)
    {
        try
        {
            // A null intent comes from a sticky restart, so no activity is opened in that case.
            if(intent==null)
                startedByUser = false;
            else
                startedByUser = intent.getBooleanExtra("startbyuser", false);

            running = true;
            if (startedByUser)
            {
                // Starting an activity from a service context needs FLAG_ACTIVITY_NEW_TASK;
                // CLEAR_TOP closes any activities stacked above an existing MainActivity in that
                // task.
                Intent i = new Intent();
                i.setClass(this, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        }
        catch (Exception ex)
        {
            // Failures are only printed, so a bad intent never stops the service from running.
            ex.printStackTrace();
        }
    }

    /**
     * Order matters: preferences must be loaded before refreshStatus and updateWidgets, because
     * the widget builders read AppPreferences fields such as distributionChartIndex and includeLauncherApps.
     */
    public void onCreate()
    {
        // This line is logged on every create, including a first start through launchService, not
        // only on a system restart.
        super.onCreate();
        Log.d("usageAnalyzer", "***** RESTARTED BY SYSTEM ******");
        AppUtils.addLog(this, "usageAnalyzer", "***** RESTARTED BY SYSTEM ******");

        // Static state is published before the steps below, because refreshStatus reads appContext
        // and the widget update is handed the same context.
        running = true;
        appContext = this;
        instance = this;

        AppPreferences.getInstance(appContext).loadPreferences();
        init();
        refreshStatus();
        // Screen on and off broadcasts reach only receivers registered at run time, so the
        // receiver is registered here and removed again in onDestroy.
        registerScreenReceiver();

        Log.d("usageAnalyzer", "*** prepare Update Widget");
        BGService.updateWidgets(appContext, false);

        // Rescheduled on every create; scheduleUpdateJob cancels id 10001 first, so repeated
        // creates still leave a single periodic job.
        scheduleUpdateJob(appContext);
    }

    public static void scheduleUpdateJob(Context ctx)
    {
        try
        {
            // A null context or a system below Android 8.0 schedules nothing and leaves any
            // existing job as it is.
            if (ctx != null)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    JobScheduler jobScheduler = (JobScheduler) ctx.getSystemService(JOB_SCHEDULER_SERVICE);
                    // Cancelling id 10001 before scheduling under the same id leaves exactly one
                    // job, carrying the settings built below.
                    jobScheduler.cancel(10001); // clear old jobs
                    JobInfo.Builder builder = new JobInfo.Builder(10001, new ComponentName(ctx, UpdateWidgetJobService.class));
                    builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
                    // Failed runs retry with linear backoff starting at 60000 ms (one minute); the
                    // period of 900000 ms is 15 minutes, the shortest period JobScheduler allows
                    // for a periodic job.
                    builder.setBackoffCriteria(1 * 60 * 1000, JobInfo.BACKOFF_POLICY_LINEAR);
                    builder.setPeriodic(15 * 60 * 1000);
                    builder.setRequiresCharging(false);
                    // A persisted job survives a device reboot; the platform only accepts this
                    // when the app holds the boot-completed permission.
                    builder.setPersisted(true);
                    jobScheduler.schedule(builder.build());
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void refreshStatus()
    {
        // Only usageAccessGranted is refreshed here; ifaceStatsAvailable and hasTelephony keep
        // their values, and updateStatus refreshes those too.
        if (appContext != null)
        {
            refreshUsageAccess(appContext);
        }
    }

    /**
     * Refreshes three static flags together: ifaceStatsAvailable, hasTelephony and
     * usageAccessGranted.
     */
    public static void updateStatus(Context context)
    {
        // The three steps have no try block, so if one helper throws, the exception reaches the
        // caller and the flags after it keep their old values.
        ifaceStatsAvailable = IfaceStatsReader.hasActiveIface();
        hasTelephony = AppUtils.hasTelephony(context);
        refreshUsageAccess(context);
    }

    public void onDestroy()
    {
        super.onDestroy();

        running = false;
        // Unregistering pairs with registerScreenReceiver in onCreate; a service destroyed with
        // its receiver still registered makes the platform report a leaked receiver.
        instance = null;
        unregisterScreenReceiver();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means no client can bind; the service is used only through startService.
        return null;
    }

    private void init()
    {
    }

    private void registerScreenReceiver()
    {
        // One receiver object is registered twice, once per action; a single unregisterReceiver
        // call later removes every filter registered for it.
        screenOnFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screenReceiver = new ScreenReceiver();
        registerReceiver(screenReceiver, screenOnFilter);
        registerReceiver(screenReceiver, screenOffFilter);
    }

    private void unregisterScreenReceiver()
    {
        try
        {
            // The null check and the reset make a second call do nothing; unregistering the same
            // receiver twice would throw IllegalArgumentException, which the catch would also
            // absorb.
            if (screenReceiver != null)
                unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public static void updateWidgets(Context context, boolean refresh)
    {
        try
        {
            // The three requests run in order inside one try block, so if the pie request throws,
            // the bar and app-time widgets are not asked to update on that call.
            if (context != null)
            {
                Log.d("usageAnalyzer", "*** Update Widget");
                // refresh reaches both chart services unchanged; onConfigurationChanged passes
                // true and onCreate passes false.
                PiechartWidgetService.requestUpdate(context, refresh);
                BarchartWidgetService.requestUpdate(context, refresh);
                // The app-time widget is driven through its enqueue helper with a plain intent
                // that carries no refresh flag.
                Intent msgIntent = new Intent(context, ApptimeWidgetService.class);
                ApptimeWidgetService.enqueue(context, msgIntent);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Any configuration change, such as rotation or a locale switch, redraws every widget with
        // refresh set, because the chart bitmaps take their size and strings from resources.
        if (appContext != null)
        {
            updateWidgets(appContext, true);
        }
    }

    public static void refreshUsageAccess(Context ctx)
    {
        // Starts false below Lollipop; on Lollipop or later it becomes the result of the settings
        // lookup. It tells whether the usage access settings screen exists on the device, not
        // whether the user granted access; showMainWhenReady checks the grant itself through
        // AppUtils.hasUsageStatsAccess.
        usageAccessGranted = AppUtils.isLollipopOrLater();
        if (usageAccessGranted)
        {
            usageAccessGranted = isUsageAccessSettingAvailable(ctx);
        }
    }

    private static boolean isUsageAccessSettingAvailable(Context ctx)
    {
        try
        {
            // Returns true only when the context and package manager exist and some activity
            // handles ACTION_USAGE_ACCESS_SETTINGS; every other path, including an exception,
            // yields false.
            if (ctx != null)
            {
                Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                final PackageManager mgr = ctx.getPackageManager();
                if (mgr != null)
                {
                    if (intent.resolveActivity(mgr) != null)
                        return true;
                }
                else
                    return false;
            }
            return false;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    public static void showMainWhenReady()
    {
        try
        {
            // Below Lollipop, or before the service has set appContext, nothing happens and no
            // background task starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                if (BGService.appContext != null)
                {
                    new AsyncTask<Integer, Void, Void>()
                    {
                        // Task fields written in doInBackground and read in onPostExecute, which
                        // AsyncTask runs on the main thread after the background work ends.
                        boolean granted = false;
                        int count = 0;

                        @Override
                        protected Void doInBackground(Integer... params)
                        {
                            try
                            {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                {
                                    boolean task = true;
                                    // Polls every 800 ms until access is granted or the counter
                                    // passes 120. Each failed check sleeps and then increments
                                    // count; after the 121st failed check count is 121, so the
                                    // loop gives up after 121 checks and 96800 ms (121 × 800 ms)
                                    // of sleeping.
                                    while (task)
                                    {
                                        this.granted = AppUtils.hasUsageStatsAccess(BGService.appContext);
                                        if (!this.granted)
                                        {
                                            Thread.sleep(800);
                                            this.count++;
                                            if (this.count > 120)
                                                task = false;
                                        }
                                        else
                                            task = false;
                                    }
                                }
                            }
                            catch (Exception ex)
                            {
                                // An interruption or other error ends polling, and granted keeps
                                // the result of the last check.
                                ex.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPreExecute()
                        {
                            super.onPreExecute();
                        }

                        @Override
                        protected void onPostExecute(Void p)
                        {
                            super.onPostExecute(p);
                            try
                            {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                                {
                                    // Nothing is shown when polling timed out, since granted is
                                    // still false then.
                                    if (this.granted)
                                    {
                                        if (BGService.appContext != null)
                                        {
                                            // Both the flag and the reload request are set before
                                            // the start intent is sent, so they are already in
                                            // place when the activity is launched.
                                            BGService.mainShown = true;
                                            MainActivity.requestReload();

                                            Intent intent = new Intent();
                                            intent.setClass(BGService.appContext, MainActivity.class);
                                            // NEW_TASK is needed because the start comes from the
                                            // service context, not from an activity.
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                            BGService.appContext.startActivity(intent);
                                        }
                                        System.gc();
                                    }
                                }
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                                Log.d("usageAnalyzer","***** Cannot show MainActivity (i)... " + ex.getMessage());
                            }
                        }
                    }.execute(0);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.d("usageAnalyzer","***** Cannot show MainActivity... " + ex.getMessage());
        }
    }

    /**
     * Works like showMainWhenReady but needs Android 6.0, the first release with run-time
     * permissions, and waits until PermissionUtil.hasPermissions reports
     * CallStatFragment.permissions granted; unlike showMainWhenReady it leaves mainShown
     * untouched.
     */
    public static void showMainWhenPermitted()
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if (BGService.appContext != null)
                {
                    new AsyncTask<Integer, Void, Void>()
                    {
                        boolean granted = false;
                        int count = 0;

                        @Override
                        protected Void doInBackground(Integer... params)
                        {
                            try
                            {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                {
                                    boolean task = true;
                                    // Same bound as showMainWhenReady: at most 121 checks, 800 ms
                                    // apart, before giving up.
                                    while (task)
                                    {
                                        this.granted = PermissionUtil.hasPermissions(BGService.appContext, CallStatFragment.permissions);
                                        if (!this.granted)
                                        {
                                            Thread.sleep(800);
                                            this.count++;
                                            if (this.count > 120)
                                                task = false;
                                        }
                                        else
                                            task = false;
                                    }
                                }
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                            return null;
                        }

                        @Override
                        protected void onPreExecute()
                        {
                            super.onPreExecute();
                        }

                        @Override
                        protected void onPostExecute(Void p)
                        {
                            super.onPostExecute(p);
                            try
                            {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                {
                                    if (this.granted)
                                    {
                                        if (BGService.appContext != null)
                                        {
                                            // Only the reload request and the activity start
                                            // happen here, with no mainShown flag.
                                            MainActivity.requestReload();

                                            Intent intent = new Intent();
                                            intent.setClass(BGService.appContext, MainActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                            BGService.appContext.startActivity(intent);
                                        }
                                        System.gc();
                                    }
                                }
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                                Log.d("usageAnalyzer","***** Cannot show MainActivity (i)... " + ex.getMessage());
                            }
                        }
                    }.execute(0);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.d("usageAnalyzer","***** Cannot show MainActivity... " + ex.getMessage());
        }
    }

    /**
     * Does nothing for a null context.
     */
    public static void shareApp(Context ctx, String pkg)
    {
        if (ctx != null)
        {
            // The chooser lists apps that accept plain text; the subject carries the label of pkg
            // and the body carries the store details page address built from pkg.
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            String title = AppUtils.getAppLabel(ctx, pkg);
            String message = "https://play.google.com/store/apps/details?id=" + pkg;

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            ctx.startActivity(Intent.createChooser(shareIntent, ctx.getString(R.string.share)));
        }
    }

    /**
     * Returns null only for a null context. Otherwise it always returns a RemoteViews with the
     * chart image visible and the loading text hidden; if drawing fails, including on
     * OutOfMemoryError, no bitmap is set on it.
     */
    public static RemoteViews buildBarChartWidget(Context ctx)
    {
        if (ctx == null)
            return null;

        // pass events
        List<EventState> usageEvents;
        // 0 groups usage by hour of day and 1 by day of week; any other value leaves the bucket
        // table empty.
        int chartMode = AppPreferences.distributionChartIndex;

        if (hasUsageData)
        {
            // Events for the week, filtered by the uninstalled-app and system-app preferences.
            usageEvents = UsageStatsHelper.getAppEventsForWeek(ctx, "", false, AppPreferences.includeUninstalledApps, AppPreferences.includeSystemApps);
        }
        else
        {
            usageEvents = new ArrayList<>();
        }

        // remove launcher
        if(!AppPreferences.includeLauncherApps)
        {
            try
            {
                // Builds a filtered copy instead of removing in place; events whose className is
                // null are dropped too, and the copy replaces usageEvents only when the whole loop
                // finishes without throwing.
                List<EventState> weekEvents = new ArrayList<>();
                String launcherPkg = AppUtils.getHomeLauncherPackage(ctx);
                for (int i = 0; i != usageEvents.size(); i++)
                {
                    if (usageEvents.get(i).className != null && !usageEvents.get(i).className.equals(launcherPkg))
                        weekEvents.add(usageEvents.get(i));
                }
                usageEvents = weekEvents;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // interested events
        Hashtable<Integer, Long> eTable = new Hashtable<>();
        // Each bucket adds up the events' duration field. The bucket key comes from the event's
        // own time in the default time zone.
        for (int i = 0; i != usageEvents.size(); i++)
        {
            EventState es = usageEvents.get(i);
            long ts = es.event.getTimeStamp();
            Calendar eventTime = Calendar.getInstance();
            eventTime.setTimeInMillis(ts);
            // Hours or days with no events get no key at all, so buildChartData receives only the
            // filled buckets.
            if (chartMode == 0) // hour
            {
                // HOUR_OF_DAY runs from 0 to 23. Example: events at 14:05 lasting 60000 ms and at
                // 14:50 lasting 30000 ms both land in key 14, which ends at 90000.
                int hr = eventTime.get(Calendar.HOUR_OF_DAY);
                if (!eTable.containsKey(hr))
                    eTable.put(hr, es.duration);
                else
                    eTable.put(hr, eTable.get(hr) + es.duration);
            }
            else if (chartMode == 1) // week
            {
                // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so week keys are 1 to 7.
                int d = eventTime.get(Calendar.DAY_OF_WEEK);
                if (!eTable.containsKey(d))
                    eTable.put(d, es.duration);
                else
                    eTable.put(d, eTable.get(d) + es.duration);
            }
        }

        // The layout is built before drawing, so a RemoteViews can be returned even when the
        // drawing below throws.
        RemoteViews remoteViews = new RemoteViews(ctx.getPackageName(), R.layout.barchart_widget);
        remoteViews.setViewVisibility(R.id.ivChart, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.tvLoading, View.GONE);

        try
        {
            BarChart barChart = new BarChart(ctx);
            int textSize = 12;

            if (ctx != null)
            {
                // for pie chart's value
                textSize = AppUtils.pxToDp(ctx, ctx.getResources().getDimension(R.dimen.pie_chart_font_size_dp));
                AppUtils.pxToDp(ctx, ctx.getResources().getDimension(R.dimen.pie_chart_percent_font_size_dp));
            }

            // apply data
            BarDataSet bds = DistributionChartFragment.buildChartData(ctx, Color.parseColor("#42A5F5"), textSize, chartMode, eTable);
            // The data set comes from the same helper the in-app distribution chart uses, built
            // from the bucket table and chart mode in one fixed blue.
            BarData barData = new BarData(bds);
            barChart.setData(barData);

            // Chart Style
            Description c = new Description();
            c.setText("");
            barChart.setDescription(c);

            Legend barLegend = barChart.getLegend();
            barLegend.setEnabled(false);

            barChart.setDrawValueAboveBar(false);

            barChart.setScaleEnabled(false);
            barChart.setDrawGridBackground(false);

            XAxis _xAxis = barChart.getXAxis();
            _xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            _xAxis.setEnabled(true);
            _xAxis.setTextSize((float) textSize);
            // Hour labels are turned 45 degrees since up to 24 of them share the width; the seven
            // weekday labels stay level.
            if(chartMode==0)
                _xAxis.setLabelRotationAngle(45f);
            else
                _xAxis.setLabelRotationAngle(0f);

            _xAxis.setTextSize((float) textSize);
            _xAxis.setGridColor(Color.WHITE);

            YAxis leftAxis = barChart.getAxisLeft();
            leftAxis.setDrawAxisLine(true);
            leftAxis.setDrawGridLines(false);
            // Both axes start at zero; only the right axis is drawn, with about three labels.
            leftAxis.setAxisMinimum(0f);
            leftAxis.setEnabled(false);

            YAxis rightAxis = barChart.getAxisRight();
            rightAxis.setDrawAxisLine(false);
            rightAxis.setDrawGridLines(false);
            rightAxis.setAxisMinimum(0f);
            rightAxis.setEnabled(true);
            rightAxis.setLabelCount(3);
            rightAxis.setTextSize((float) textSize);

            // data label
            rightAxis.setTextSize((float) textSize);
            // data label
            rightAxis.setValueFormatter(new IAxisValueFormatter()
            {
                @Override
                public String getFormattedValue(float value, AxisBase axis)
                {
                    // Axis values are durations held as floats; zero gets no label, and the rest
                    // are cast to long before formatting, which drops any fraction.
                    if (value == 0)
                        return "";
                    return AppUtils.formatShortDurationDecimal(ctx, (long) value);
                }
            });

            _xAxis.setValueFormatter(new IAxisValueFormatter()
            {
                @Override
                public String getFormattedValue(float value, AxisBase axis)
                {
                    // Finds a label by scanning every entry for one whose x equals the axis value
                    // and returning the string of that entry's data object; a position with no
                    // matching entry, or one whose entry has no data, gets an empty label.
                    for(int i=0;i!=bds.getEntryCount();i++)
                    {
                        BarEntry be = bds.getEntryForIndex(i);

                        if (chartMode == 0)
                        {
                            if(value == be.getX())
                            {
                                if(be.getData()!=null)
                                {
                                    String hourLabel = be.getData().toString();
                                    // In hour mode an entry whose label is exactly 5:00 is
                                    // skipped, so that position shows no text.
                                    if(!hourLabel.equals("5:00"))
                                        return hourLabel;
                                }
                            }
                        }
                        else
                        {
                            if(value == be.getX())
                            {
                                if(be.getData()!=null)
                                {
                                    return be.getData().toString();
                                }
                            }
                        }
                    }
                    return "";
                }
            });

            barChart.setExtraBottomOffset(15);
            // The bitmap is static inside a widget, so touch and scaling are switched off.
            barChart.setTouchEnabled(false);
            barChart.setScaleEnabled(false);

            // Size is 80 percent of the configured screen width in pixels, with a floor of 512 ×
            // 336. Example: a 1000 px width gives factor 800, so 800 × 525 (800 / 1.523 = 525.3,
            // truncated); a 600 px width gives 480, below 512, so 512 × 336 stays. 512 / 1.523 is
            // about 336, so both branches keep the same aspect ratio.
            float screenWidthInPx = AppUtils.dpToPxFloat(ctx, (float) ctx.getResources().getInteger(R.integer.screen_width_dp));
            int width = 512;
            int height = 336;
            int factor = (int) (screenWidthInPx * 0.8f);
            if (factor > 512)
            {
                width = factor;
                height = (int) (width / 1.523f);
            }
            // The chart is never attached to a window, so it gets exact measure specs and a manual
            // layout before its bitmap is taken; without them it would have zero size.
            barChart.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            barChart.layout(0, 0, barChart.getMeasuredWidth(), barChart.getMeasuredHeight());
            Bitmap bmp = barChart.getChartBitmap();

            remoteViews.setImageViewBitmap(R.id.ivChart, bmp);
            Log.d("usageAnalyzer", "*** Barchart width/height: " + width + "/" + height);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        catch (OutOfMemoryError ex)
        {
            ex.printStackTrace();
        }
        return remoteViews;
    }

    public static RemoteViews buildPieChartWidget(Context ctx, String screenOnSeconds, String screenOffSeconds)
    {
        // Returns null only for a null context; like the bar builder, every other path returns the
        // layout, without an image if drawing fails.
        if(ctx==null)
            return null;

        List<AppUsage> appUsages = null;

        RemoteViews remoteViews = new RemoteViews(ctx.getPackageName(), R.layout.piechart_widget);
        remoteViews.setViewVisibility(R.id.ivChart, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.tvLoading, View.GONE);

        // The thread check only writes a log line; drawing goes on the same way on any thread.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            Log.d("usageAnalyzer", "Main thread");
        }

        try
        {
            PieChart pieChart = new PieChart(ctx);

            if (hasUsageData)
            {
                // Usage comes filtered and sorted by the preferences passed in; the order of this
                // list decides which apps get their own slices below.
                appUsages = UsageStatsHelper.getUsageStats(ctx, AppPreferences.includeUninstalledApps, AppPreferences.includeSystemApps,
                        AppPreferences.includeLauncherApps, AppPreferences.includeGridMe, AppPreferences.mainGridSortOrder, AppPreferences.mainUsageQueryRangeIndex,"");
            }
            else
            {
                appUsages = new ArrayList<>();
            }

            Log.d("usageAnalyzer", "*** Piechart size: " + appUsages.size());

            //declare colors to be applied to pie chart
            int[] color = new int[]{
                    Color.parseColor("#2196F3"),
                    Color.parseColor("#7C4DFF"),
                    Color.parseColor("#109618"),
                    Color.parseColor("#FF9900"),
                    Color.parseColor("#DC3912"),
                    Color.parseColor("#64DD17"),
                    Color.parseColor("#1804f4"),
                    Color.parseColor("#E25668"),
                    Color.parseColor("#E28956"),
                    Color.parseColor("#E2CF56")
            };

            List<PieEntry> pieEntries = new ArrayList<>();
            float percent = 0.0f;
            float max = -99999.0f;

            // stats is a new list holding the same AppUsage objects, so the label assignment below
            // still changes the objects held in appUsages.
            List<AppUsage> stats = new ArrayList<>();
            for (int i = 0; i != appUsages.size(); i++)
            {
                stats.add(appUsages.get(i));
            }

            // Sums every app's usageTime, including apps later folded into the others slice; the
            // total drives the empty-chart case and the center text.
            long totalUsageTime = 0;
            for (int i = 0; i != stats.size(); i++)
            {
                totalUsageTime += stats.get(i).usageTime;
            }

            boolean hideLegend = false;
            // With no usage at all, the chart becomes one light grey full slice with no legend,
            // and its view visibility is set to GONE.
            if (totalUsageTime == 0)
            {
                pieChart.setVisibility(View.GONE);
            }

            if (totalUsageTime == 0)
            {
                hideLegend = true;
                // color
                color[0] = Color.parseColor("#F5F5F5");
            }

            // Legend labels are padded to 20 characters, or 35 on a large screen.
            int subLength = 20;
            if(ctx != null)
            {
                if (AppUtils.isLargeScreen(ctx))
                    subLength = 35;
            }

            if(totalUsageTime > 0)
            {
                // With fewer than 8 apps each gets its own slice. Otherwise the first six get
                // slices and the rest are summed into one others slice, so at most seven slices
                // share the ten colors.
                if (stats.size() < 8)
                {
                    for (int i = 0; i != stats.size(); i++)
                    {
                        AppUsage appUsage = stats.get(i);
                        appUsage.label = AppUtils.getAppLabel(ctx, appUsage.packageName);
                        // An empty label falls back to the package name, and the result is stored
                        // on the AppUsage itself.
                        if(appUsage.label.equals(""))
                            appUsage.label = appUsage.packageName; // pkg name is last resort
                        String pkg1Display = AppUtils.padRight(appUsage.label, subLength);
                        // When padding yields more than 20 characters, the text is cut to its
                        // first 19.
                        if (pkg1Display.length() > 20)
                            pkg1Display = pkg1Display.substring(0, 19);

                        pieEntries.add(new PieEntry(appUsage.usageTime, pkg1Display, i));
                    }
                }
                else
                {
                    long othersUsageTime = 0;
                    for (int i = 0; i != stats.size(); i++)
                    {
                        AppUsage appUsage = stats.get(i);
                        String pkg = appUsage.packageName;

                        pkg = AppUtils.getAppLabel(ctx, appUsage.packageName);
                        // CJK labels are shortened once they are longer than half of subLength,
                        // other labels once they are longer than subLength. Example with subLength
                        // 20: a 12-character CJK name exceeds 10 and is ellipsized, while a
                        // 12-character Latin name is kept as it is.
                        boolean cjk = AppUtils.containsCjk(pkg.trim());

                        // resize
                        if(cjk)
                        {
                            if (pkg.length() > subLength / 2)
                                pkg = AppUtils.ellipsize(pkg, subLength, cjk);
                        }
                        else
                        {
                            if (pkg.length() > subLength)
                                pkg = AppUtils.ellipsize(pkg, subLength, cjk);
                        }
                        if (pkg.length() > 20)
                            pkg = pkg.substring(0, 19);

                        pkg = AppUtils.padRight(pkg, subLength);

                        // Index i is stored as the entry data, so the own slices carry 0 to 5.
                        if (i < 6)
                            pieEntries.add(new PieEntry(appUsage.usageTime, pkg + "", i));
                        else
                            othersUsageTime += appUsage.usageTime;

                    }
                    // The others slice is added only when its sum is positive, and it carries data
                    // 6.
                    if (othersUsageTime > 0)
                    {
                        String desc = ctx.getString(R.string.others);
                        pieEntries.add(new PieEntry(othersUsageTime, desc + "", 6));
                    }
                }
            }
            else
            {
                // Placeholder slice of value 1 so the chart still draws a full circle; it takes
                // color[0], which was set to light grey above.
                pieEntries.add(new PieEntry(1.0f, "", 1));
            }

            if(totalUsageTime > 0)
            {
                for (int i = 0; i != pieEntries.size(); i++)
                {
                    percent = pieEntries.get(i).getValue();
                    if (percent > max)
                    {
                        max = percent;
                    }
                }
            }

            PieDataSet pieDataSet = new PieDataSet(pieEntries, "");
            // Colors are assigned to slices in list order.
            pieDataSet.setColors(color);
            pieDataSet.setSliceSpace(0f);

            // for pie chart's value
            int textSize = 12;
            int percentSize = 10;
            if (ctx != null)
            {
                textSize = AppUtils.pxToDp(ctx, ctx.getResources().getDimension(R.dimen.widget_pie_chart_font_size_dp));
                percentSize = AppUtils.pxToDp(ctx, ctx.getResources().getDimension(R.dimen.widget_pie_chart_percent_font_size_dp));
            }

            PieData pieData = new PieData();
            pieData.setDataSet(pieDataSet);
            // With percent values on, the formatter below receives each slice's share of the total
            // rather than its usage time. Example: slices of 50, 30 and 20 minutes arrive as 50,
            // 30 and 20.
            pieChart.setUsePercentValues(true);
            pieData.setValueFormatter(new IValueFormatter()
            {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler)
                {
                    DecimalFormat df = new DecimalFormat("###,###,###");

                    // A single slice covering the whole chart, including the placeholder, is left
                    // unlabelled.
                    if (value == 100)
                        return "";

                    // Shares under 5 percent show nothing; the rest are rounded to whole numbers
                    // by DecimalFormat's half-even rounding, so 33.3 prints as 33%.
                    if (value >= 5)
                    {
                        return df.format(value) + "%";
                    } else
                        return "";
                }
            });
            pieData.setDrawValues(true);
            pieData.setValueTextColor(Color.WHITE);
            pieData.setValueTextSize((float) percentSize);

            // The legend sits left of the chart center as one top-aligned vertical column with no
            // spacing, and is switched off entirely for the empty chart.
            Legend _l = pieChart.getLegend();
            _l.setEnabled(true);
            _l.setWordWrapEnabled(true);
            _l.setTextColor(Color.DKGRAY);
            _l.setTextSize((float) textSize);

            _l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
            _l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
            _l.setOrientation(Legend.LegendOrientation.VERTICAL);
            _l.setDrawInside(false);
            _l.setWordWrapEnabled(true);

            _l.setYEntrySpace(0f);
            _l.setXEntrySpace(0f);
            _l.setXOffset(0f);
            _l.setYOffset(-50f);

            _l.setFormToTextSpace(0f);

            pieChart.getLegend().setPosition(Legend.LegendPosition.LEFT_OF_CHART_CENTER);

            if (hideLegend)
                pieChart.getLegend().setEnabled(false);

            // A result of exactly a dash becomes an empty string; any other duration is put on its
            // own line below the title.
            String desc = AppUtils.formatShortDurationDecimal(ctx, totalUsageTime);

            if (desc.equals("-"))
                desc = "";
            else
                desc = "\n" + desc;

            // The used-time title shows only when neither hideCenterTitle nor compactWidget is
            // set; otherwise only the duration is shown, with its leading newline trimmed.
            if(!AppPreferences.hideCenterTitle && !AppPreferences.compactWidget)
                pieChart.setCenterText(ctx.getString(R.string.used_time) + desc);
            else
                pieChart.setCenterText(desc.trim());

            pieChart.setCenterTextSize(textSize);
            pieChart.setCenterTextColor(Color.DKGRAY);
            pieChart.getDescription().setText("");
            pieChart.setData(pieData);

            // label
            pieChart.setEntryLabelTextSize(textSize);
            pieChart.setEntryLabelColor(Color.WHITE);
            // Slice labels are not drawn on the pie, so app names appear only in the legend.
            pieChart.setDrawSliceText(false);

            pieChart.setRotationEnabled(false);

            // inner hole
            pieChart.setHoleColor(Color.TRANSPARENT);
            pieChart.setTransparentCircleRadius(0f);
            pieChart.offsetLeftAndRight(0);
            pieChart.setExtraOffsets(0f, 0f, 0f, 0f);

            // An empty chart gets a lighter center text.
            if (totalUsageTime <= 0)
            {
                pieChart.setCenterTextColor(Color.LTGRAY);
            }
            else
            {
                AppUtils.pxToDp(ctx, ctx.getResources().getDimension(R.dimen.daily_net_chart_width_half_pie_chart_shift));

                Log.d("usageAnalyzer", "*** Pie width: " + (float) pieChart.getWidth());
            }

            // Same sizing rule as the bar widget: 80 percent of the screen width in pixels when
            // that exceeds 512, else 512 × 336, then a manual measure and layout because the chart
            // has no window.
            float screenWidthInPx = AppUtils.dpToPxFloat(ctx, (float) ctx.getResources().getInteger(R.integer.screen_width_dp));
            int width = 512;
            int height = 336;
            int factor = (int) (screenWidthInPx * 0.8f);
            if (factor > 512)
            {
                width = factor;
                height = (int) (width / 1.523f);
            }
            pieChart.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            pieChart.layout(0, 0, pieChart.getMeasuredWidth(), pieChart.getMeasuredHeight());
            Bitmap bmp = pieChart.getChartBitmap();

            remoteViews.setImageViewBitmap(R.id.ivChart, bmp);
            Log.d("usageAnalyzer", "*** Piechart width/height: " + width + "/" + height);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        catch (OutOfMemoryError ex)
        {
            ex.printStackTrace();
        }
        return remoteViews;
    }

    /**
     * Plain startService; if the service is not running this leads to onCreate, and the intent
     * carries no startbyuser extra, so handleIntent opens no activity.
     */
    public static void launchService(Context ctx)
    {
        if (ctx != null)
        {
            Intent PighoneService = new Intent();
            PighoneService.setClass(ctx, BGService.class);
            ctx.startService(PighoneService);
        }
    }

    /**
     * Returns an empty string when tm is null, READ_PHONE_STATE is not granted, the subscriber ID
     * is null or anything throws.
     */
    public static String getSubscriberId(Context ctx, TelephonyManager tm)
    {
        try
        {
            if (tm != null)
            {
                if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                {
                    // With no preferred ID saved, the subscriber ID reported by tm is used.
                    if (AppPreferences.preferSubscriberId.equals(""))
                    {
                        String subscriberId = tm.getSubscriberId();
                        return subscriberId == null ? "" : subscriberId;
                    }
                    else
                    {
                        SimCard[] simCards = AppUtils.getSimInfos(ctx);
                        // With zero or one SIM the preference is ignored; with more, the preferred
                        // ID is returned only when a SIM reports it, and otherwise control falls
                        // through to the tm value below.
                        if (simCards == null || simCards.length == 0 || simCards.length == 1)
                        {
                            String subscriberId = tm.getSubscriberId();
                            return subscriberId == null ? "" : subscriberId;
                        }

                        for (int i = 0; i != simCards.length; i++)
                        {
                            // equals is called on each SIM's subscriberId, so a SIM with a null ID
                            // throws here, and the catch turns that into an empty result.
                            if(simCards[i].subscriberId.equals(AppPreferences.preferSubscriberId))
                                return AppPreferences.preferSubscriberId;
                        }
                    }
                    String subscriberId = tm.getSubscriberId();
                    return subscriberId == null ? "" : subscriberId;
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return "";
    }

    public static String getFirstSubscriberId(Context ctx)
    {
        if(ctx != null)
        {
            // Splits on semicolons; an empty stored list yields one empty element, so the fallback
            // then returns an empty string.
            String subscriberIdList[] = AppPreferences.mobileSubscriberIdList.split(";");
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            // A null TelephonyManager is handled inside getSubscriberId, which returns an empty
            // string in that case and so leads to the stored-list fallback.
            String subscriberId = BGService.getSubscriberId(ctx, tm);
            if (subscriberId.equals(""))
            {
                if (subscriberIdList.length != 0)
                {
                    // The loop returns on its first element, so only the first stored ID is used,
                    // trimmed. Example: a stored list of " A; B" gives "A".
                    for (String id : subscriberIdList)
                    {
                        return id.trim();
                    }
                }
            }
        }
        return "";
    }
}
