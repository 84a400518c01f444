/*
 * Configuration screen the widget host opens when a BarchartWidget is placed. onCreate sets a
 * canceled result, loads preferences and reads the widget id, and goes on to the requirement
 * checks only for a valid id. When Android 5.0+, BGService's usage-access flag and real stats
 * access all hold and the full app was bought, it queues BarchartWidgetService and returns
 * RESULT_OK with the id. Otherwise it shows a toast or the premium dialog.
 */
package info.selmevia.usageanalyzer;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.chaoji.useing.R;

public class ConfigurationBarchartWidgetActivity extends Activity {
    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    private Context context = this;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set the result to CANCELED in case user backs out
        setResult(Activity.RESULT_CANCELED);

        // Loading preferences first is required because checkRequirements decides on
        // AppPreferences.buyFullApp.
        initSettings();

        // finish() does not end onCreate, so an invalid id returns before checkRequirements.
        readWidgetId();
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            return;
        }

        checkRequirements();
    }

    private void initSettings() {
        AppPreferences.getInstance(context).loadPreferences();
    }

    private void checkRequirements() {
        // Runs before the static BGService.usageAccessGranted is read, so the checks below see any
        // change it makes.
        BGService.refreshUsageAccess(this);
        boolean hasUsageAccess = AppUtils.hasUsageStatsAccess(this);

        boolean allConditionsMet = AppUtils.isLollipopOrLater()
                && BGService.usageAccessGranted
                && hasUsageAccess;

        if (allConditionsMet) {
            if (AppPreferences.buyFullApp) {
                // call service to show the widget right away
                Intent jobService = new Intent(this, BarchartWidgetService.class);
                // The job intent also carries the new widget id as the widgetId extra; the
                // service's throttle may drop this request if a run finished under 500 ms earlier.
                jobService.putExtra("widgetId", widgetId);
                BarchartWidgetService.enqueue(this, jobService);

                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                setResult(RESULT_OK, resultValue);

                finish();
            } else {
                // Online, the premium dialog is shown and the activity is left open with the
                // result still RESULT_CANCELED as far as this method goes; offline, a toast is
                // shown and the activity finishes.
                if (AppUtils.isConnectedOrConnecting(this)) {
                    // internet is available
                    AppUtils.showPremiumDialog(this);
                } else {
                    // no internet access
                    Toast.makeText(this, getString(R.string.premium_feature), Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        } else {
            // Every failing case gets one toast and finish. If the flag is set but stats access is
            // missing, the first message is shown; otherwise, below Android 6, the second;
            // otherwise the flag is unset. An Android 5.1 device whose flag is set but lacks stats
            // access gets the first message.
            if (BGService.usageAccessGranted && !hasUsageAccess) {
                Toast.makeText(this, getString(R.string.enable_usage_statistics), Toast.LENGTH_SHORT).show();
                finish();
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Toast.makeText(this, getString(R.string.android_6_above_only), Toast.LENGTH_SHORT).show();
                finish();
            } else if (!BGService.usageAccessGranted) {
                Toast.makeText(this, getString(R.string.usage_access_not_enabled_or_not_supported), Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    private void readWidgetId() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
    }

    @Override
    public void finish() {
        // Each finish call, the early one in readWidgetId included, is logged before the activity
        // closes.
        AppUtils.addLog(this, "usageAnalyzer", "*** ConfigBarchartWidgetActivity FINISH");

        super.finish();
    }
}
