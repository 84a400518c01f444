/*
 * Widget provider that turns each update into work for ApptimeWidgetService. onReceive reads a
 * "bForce" flag from any incoming intent and, when widgets are placed, calls onUpdate for all of
 * them. onUpdate puts the flag into the intent it enqueues.
 */
package info.selmevia.usageanalyzer;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class ApptimeWidget extends AppWidgetProvider {
    /**
     * Per-instance value; onUpdate copies it into the "bForce" extra.
     */
    private boolean forceUpdate = false;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        final Intent intent = new Intent(context, ApptimeWidgetService.class);
        intent.putExtra("bForce", forceUpdate);

        ApptimeWidgetService.enqueue(context, intent);
    }

    @Override
    public void onReceive(Context context, Intent paramIntent) {
        // super.onReceive runs before forceUpdate is read, so any onUpdate it dispatches carries
        // the field's earlier value.
        super.onReceive(context, paramIntent);
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = mgr.getAppWidgetIds(new ComponentName(context, getClass()));
        // With no placed widgets, nothing is enqueued and the flag is not read.
        if ( appWidgetIds.length > 0 ) {
            forceUpdate = paramIntent.getBooleanExtra("bForce", false);

            onUpdate(context, mgr, appWidgetIds);
        }
    }
}
