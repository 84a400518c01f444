/*
 * On boot, if the user enabled auto start, clears the exit flag, redraws widgets right away for
 * full-app users and schedules BGService's update job; any failure is logged only with a fixed
 * message.
 */
package info.selmevia.usageanalyzer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try {
            AppPreferences.getInstance(context).loadPreferences();

            if (AppPreferences.autoStart) {
                AppPreferences.getInstance(context).setExit(false);

                if (AppPreferences.buyFullApp) {
                    // update widgets immediately
                    BGService.updateWidgets(context, false);
                }

                BGService.scheduleUpdateJob(context);
            }
        } catch (Exception e) {
            Log.d("usageAnalyzer", "*** BOOT Complete exception");
        }
    }
}
