/*
 * Redraws every ApptimeWidget as a queued background job. enqueue puts an intent on the job queue,
 * and onHandleWork runs doWork, which calls initialize and then updateWidget. initialize loads
 * preferences, caches system services and refreshes BGService's static usage-access flags.
 * updateWidget builds one RemoteViews with a grid fed by ApptimeRemoteViewService, a range title,
 * and launch and refresh handlers. It pushes that to all ids of the provider, then makes the grid
 * reload its items.
 */
package info.selmevia.usageanalyzer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.MyJobIntentServiceHuawei;
import android.widget.RemoteViews;

import com.chaoji.useing.R;

public class ApptimeWidgetService extends MyJobIntentServiceHuawei {
    private Context context = this;
    /**
     * Static, so a manager fetched once is reused by later service instances; initialize fills it
     * before updateWidget reads it.
     */
    private static AppWidgetManager appWidgetManager;

    private PowerManager powerManager;

    private boolean forceUpdate = false;

    /**
     * Work for this class is always queued under job id 1001, apart from the 1102 and 1101 used by
     * the other widget services.
     */
    static void enqueue(Context context, Intent intent) {
        enqueueWork(context, ApptimeWidgetService.class, 1001, intent);
    }


    @Override
    protected void onHandleWork(Intent intent) {
        doWork(intent);
    }

    protected void doWork(Intent intent) {
        // Exceptions from either step are printed and dropped, so one failed run does not keep the
        // service from handling later requests.
        try {
            initialize(intent);
            updateWidget(context);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    private void initialize(Intent intent) {
        context = this;
        try {
            BGService.mainShown = AppUtils.hasUsageStatsAccess(this);

            AppPreferences.getInstance(context).loadPreferences();

            if (appWidgetManager == null) {
                appWidgetManager = AppWidgetManager.getInstance(this);
            }

            if (powerManager == null) {
                powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);
            }

            BGService.refreshUsageAccess(context);
            forceUpdate = intent.getBooleanExtra("bForce", false);

            // Android 8 restricts starting background services from the background, which is why
            // this start is limited to older versions.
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
        ComponentName thisWidget = new ComponentName(context, ApptimeWidget.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        if (appWidgetIds.length > 0) {

            RemoteViews views = null;
            // All three branches inflate the same layout; the branching matters for its side
            // effect, refreshing BGService.hasUsageData on Android 6+ when usage access is flagged
            // as granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && BGService.usageAccessGranted) {
                BGService.hasUsageData = AppUtils.hasUsageStatsAccess(context);
                if (BGService.hasUsageData) {
                    views = new RemoteViews(context.getPackageName(), R.layout.apptime_widget);
                } else {
                    views = new RemoteViews(context.getPackageName(), R.layout.apptime_widget);
                }
            } else {
                views = new RemoteViews(context.getPackageName(), R.layout.apptime_widget);
            }

            // Adapter for the items of the grid view.
            Intent adapter = new Intent(context, ApptimeRemoteViewService.class);
            // Encoding the intent into its own data URI makes it distinct under
            // Intent.filterEquals, which ignores extras and is how the system matches remote
            // adapter intents.
            adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));

            // tvLoading is shown in place of the grid while the adapter reports no items.
            views.setEmptyView(R.id.gridviewWidget, R.id.tvLoading);
            views.setRemoteAdapter(R.id.gridviewWidget, adapter);

            views.setTextViewText(R.id.topBar, this.getRangeText());

            Intent launchIntent = new Intent(context, MainActivity.class);
            PendingIntent mainIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.mainFragmentHolder, mainIntent);
            // Grid items use mainIntent as their template, so a tap on an item opens MainActivity,
            // merged with any fill-in intent that item sets.
            views.setPendingIntentTemplate(R.id.gridviewWidget, mainIntent);

            // Tapping refreshLayout sends an explicit broadcast to ApptimeWidget with bForce=true;
            // FLAG_UPDATE_CURRENT keeps a single such PendingIntent and refreshes its extras.
            Intent refreshIntent = new Intent(context, ApptimeWidget.class);
            refreshIntent.putExtra("bForce", true);
            PendingIntent refreshPendingIntent = PendingIntent
                    .getBroadcast(context, 1, refreshIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.refreshLayout, refreshPendingIntent);

            views.setOnClickFillInIntent(R.id.tvAppName, launchIntent);

            appWidgetManager.updateAppWidget(thisWidget, views);

            // The item source is refreshed before the grid is notified, so the reload that
            // notifyDataChanged triggers reads the new data.
            ApptimeRemoteViewService.refreshItems(this.context);
            notifyDataChanged(this.context);

        }
    }

    /**
     * Maps AppPreferences.mainUsageQueryRangeIndex to a title: 0 year, 1 month, 2 week, 3 day, so
     * an index of 2 gives R.string.range_week; any other index returns the empty string.
     */
    private String getRangeText() {
        String result = "";
        switch (AppPreferences.mainUsageQueryRangeIndex) {
            case 0:
                result = getString(R.string.range_year); break;
            case 1:
                result = getString(R.string.range_month); break;
            case 2:
                result = getString(R.string.range_week); break;
            case 3:
                result = getString(R.string.range_day); break;
        }

        return result;
    }


    /**
     * Tells the grid of every ApptimeWidget id to reload its data; a null context is ignored.
     */
    public static void notifyDataChanged(Context context) {
        if (context != null) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            mgr.notifyAppWidgetViewDataChanged(
                    mgr.getAppWidgetIds(
                            new ComponentName(context, ApptimeWidget.class)), R.id.gridviewWidget);
        }
    }
}
