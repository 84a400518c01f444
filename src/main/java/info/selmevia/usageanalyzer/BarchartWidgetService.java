/*
 * Redraws every BarchartWidget as a queued background job on job id 1102. onHandleWork drops a
 * request that arrives within 500 ms of the last completed run. Otherwise it runs initialize,
 * which loads preferences, refreshes BGService's usage flags and caches system services, and then
 * updateWidget. updateWidget takes the chart views from BGService when usage data is readable and
 * falls back to the bare layout otherwise. It then attaches launch and refresh handlers and pushes
 * the result to all ids of the provider. The refresh handler broadcasts to BarchartWidget, which
 * enqueues work here again with bForce set.
 */
package info.selmevia.usageanalyzer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.MyJobIntentServiceHuawei;
import android.widget.RemoteViews;

import com.chaoji.useing.R;

public class BarchartWidgetService extends MyJobIntentServiceHuawei {
    private Context context = this;
    private static AppWidgetManager appWidgetManager;

    private PowerManager powerManager;
    /**
     * Held on the service instance, so the 500 ms window only spans requests handled before the
     * service is destroyed; 0 means no run has completed yet.
     */
    private long lastRunTime = 0;

    private boolean forceUpdate = false;

    static void enqueue(Context context, Intent intent) {
        enqueueWork(context, BarchartWidgetService.class, 1102, intent);
    }

    @Override
    protected void onHandleWork(final Intent intent) {
        try {
            // skip requests that come within 500 ms of the last run
            if (lastRunTime == 0 || !AppUtils.isWithinMillis(lastRunTime, System.currentTimeMillis(), 500)) {
                doWork(intent);
                // Stamped after doWork returns, so the window counts from the end of a run, and a
                // run that throws leaves it unchanged. After a run ending at 10,000 ms, a request
                // at 10,300 ms is dropped and never retried, while one at 10,600 ms runs.
                lastRunTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    protected void doWork(Intent intent) {
        initialize(intent);
        updateWidget(context);
    }


    private void initialize(Intent intent) {
        try {
            context = this;
            AppPreferences.getInstance(context).loadPreferences();

            BGService.refreshUsageAccess(context);

            if (appWidgetManager == null) {
                appWidgetManager = AppWidgetManager.getInstance(this);
            }

            if (powerManager == null) {
                powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);
            }

            forceUpdate = intent.getBooleanExtra("bForce", false);

            if (!AppUtils.isOreoOrLater()) {
                // before Oreo, start BGService if it is not running yet
                if (BGService.appContext == null) {
                    Intent intent1 = new Intent();
                    intent1.setClass(this, BGService.class);
                    startService(intent1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateWidget(Context context) {
        ComponentName thisWidget = new ComponentName(context, BarchartWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        if (appWidgetIds.length > 0) {

            RemoteViews views = null;
            // Chart content needs Android 5.0+ and the usage-access flag; a null result from
            // buildBarChartWidget skips the update below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                    && BGService.usageAccessGranted) {
                BGService.hasUsageData = AppUtils.hasUsageStatsAccess(context);
                if (BGService.hasUsageData) {
                    views = BGService.buildBarChartWidget(context);
                } else {
                    views = new RemoteViews(context.getPackageName(), R.layout.barchart_widget);
                }
            } else {
                views = new RemoteViews(context.getPackageName(), R.layout.barchart_widget);
            }

            if (views != null) {
                Intent launchIntent = new Intent(context, MainActivity.class);
                PendingIntent mainIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.mainFragmentHolder, mainIntent);

                // The views are pushed once with the launch handler, then again after the refresh
                // handler is added.
                appWidgetManager.updateAppWidget(thisWidget, views);

                Intent refreshIntent = new Intent(context, BarchartWidget.class);
                refreshIntent.putExtra("bForce", true);
                PendingIntent refreshPendingIntent = PendingIntent
                        .getBroadcast(context, 0, refreshIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.refreshLayout, refreshPendingIntent);

                appWidgetManager.updateAppWidget(thisWidget, views);
            }
        }
    }

    /**
     * A null context is ignored; the flag travels as the bForce extra that initialize reads.
     */
    public static void requestUpdate(Context context, boolean forceUpdate) {
        if (context != null) {
            Intent jobService = new Intent();
            jobService.putExtra("bForce", forceUpdate);
            enqueue(context, jobService);
        }
    }
}
