/*
 * Application subclass that publishes itself and other shared state through static fields and
 * installs a process-wide crash handler on create. AppSummaryTrafficActivity reads selectedApp and
 * clears it on finish. The handler logs the crash, writes it through AppUtils.addLog, sets a
 * one-shot alarm that sends a broadcast to BootReceiver five seconds later, and exits the process.
 */
package info.selmevia.usageanalyzer;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.StrictMode;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Appi extends Application
{
    /**
     * Set only in onCreate, so getInstance returns null before the Application has been created.
     */
    public static Appi instance;
    public static AppUsage pendingUsage;
    public static AppTraffic selectedApp;
    public static boolean isReady = false;

    @Override
    public void onCreate()
    {
        super.onCreate();

        instance = this;

        // Replaces any existing VM policy with one built with no detections enabled.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        installCrashHandler();
    }

    @Override
    public Context getApplicationContext()
    {
        return super.getApplicationContext();
    }

    public static Appi getInstance()
    {
        return instance;
    }

    private void installCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            // Guards against a second crash while the first one is being logged; a repeated call
            // returns early, but the finally block still sets the alarm and exits.
            public boolean handlingCrash = false;

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                try {

                    if(handlingCrash)
                        return;

                    handlingCrash = true;

                    Log.e("usageAnalyzer", "### FATAL EXCEPTION: " + thread.getName() + "\n",
                            ex);

                    StringWriter errors = new StringWriter();
                    ex.printStackTrace(new PrintWriter(errors));
                    AppUtils.addLog(getApplicationContext(), "usageAnalyzer",
                            "### FATAL EXCEPTION: " + ex.getMessage() + "\n" + errors.toString());

                } catch (final Throwable t) {

                    // A DeadObjectException thrown while logging is dropped without any log entry;
                    // other failures are logged to Logcat.
                    if (t instanceof DeadObjectException) {
                        {}
                    } else {
                        try {
                            Log.e("usageAnalyzer", "### Error reporting crash", t);
                        } catch (Throwable ignored) {
                        }
                    }
                } finally {

                    // schedule a restart through BootReceiver, then kill the process
                    Intent intent = new Intent(Appi.getInstance().getBaseContext(), BootReceiver.class);

                    // FLAG_ONE_SHOT lets the PendingIntent be sent only once; the alarm uses
                    // wall-clock RTC time without waking the device, so a sleeping device delivers
                    // it late.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(
                            Appi.getInstance().getBaseContext(), 0,
                            intent, PendingIntent.FLAG_ONE_SHOT);

                    AlarmManager mgr = (AlarmManager) Appi.getInstance().getBaseContext().getSystemService(Context.ALARM_SERVICE);

                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 5000,
                            pendingIntent);

                    // Ends the process with status 10 after the alarm is set, so the restart
                    // depends entirely on BootReceiver getting that broadcast.
                    System.exit(10);
                }
            }
        });
    }
}
