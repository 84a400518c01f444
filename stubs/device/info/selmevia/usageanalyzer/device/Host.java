package info.selmevia.usageanalyzer.device;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chaoji.useing.R;

import info.selmevia.usageanalyzer.AppPreferences;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Stands in for the host (the phone's system and the user's eyes under Robolectric), not app code:
 * lets the main looper and the app's background tasks run, turns pages as a swipe would, and reads
 * the visible text of a screen.
 */
public final class Host {
    private Host() {
    }

    /**
     * Robolectric gives every test a new Application but keeps the app's statics: the settings
     * singleton is let go so that it binds to this test's application, as in a new process.
     */
    public static void newProcess() {
        ReflectionHelpers.setStaticField(AppPreferences.class, "instance", null);
    }

    /**
     * Runs the main looper until it and the AsyncTask threads have stayed idle for a while
     * (AsyncTasks run on real threads).
     */
    public static void idle() {
        int quiet = 0;
        for (int i = 0; i < 200 && quiet < 4; i++) {
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            boolean busy = !ShadowLooper.shadowMainLooper().isIdle() || tasks.getActiveCount() > 0;
            ShadowLooper.idleMainLooper();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Turns MainActivity's pager to the given page, as a swipe or a tab tap does. */
    public static void showPage(Activity main, int position) {
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(position, false);
        idle();
    }

    /** The visible text under a view, one line per TextView, depth-first. */
    public static String visibleText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
