/*
 * Receives broadcasts for the bar chart widget and forwards each one, with its bForce flag, to
 * BarchartWidgetService as a queued job, but only while at least one such widget is placed.
 */
package info.selmevia.usageanalyzer;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class BarchartWidget extends AppWidgetProvider {

    private boolean forceUpdate = false;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        BarchartWidgetService.requestUpdate(context, forceUpdate);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, getClass());

        // only update when widgets of this provider exist
        int[] appWidgetIds = mgr.getAppWidgetIds(thisWidget);
        if(appWidgetIds.length > 0) {
            // super.onReceive already runs onUpdate for standard update broadcasts before this
            // flag is read, so those enqueue twice; the refresh broadcast, which has no action,
            // goes only this way.
            forceUpdate = intent.getBooleanExtra("bForce", false);
            this.onUpdate(context, mgr, appWidgetIds);
        }
    }
}
