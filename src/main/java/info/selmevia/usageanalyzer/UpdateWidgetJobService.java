/*
 * Job that, on Lollipop or later, reloads preferences and refreshes widgets through BGService only
 * when AppPreferences.buyFullApp is set; failures are printed and swallowed.
 */
package info.selmevia.usageanalyzer;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;

public class UpdateWidgetJobService extends JobService {

    private Context context = this;

    @Override
    public boolean onStartJob(JobParameters params) {

        try {
            if (AppUtils.isLollipopOrLater()) {
                AppPreferences.getInstance(context).loadPreferences();
                if (AppPreferences.buyFullApp == true) {
                    BGService.updateWidgets(context, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // False tells the scheduler the work finished inside this call.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }



}
