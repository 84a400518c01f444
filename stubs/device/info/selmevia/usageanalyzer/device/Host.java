package info.selmevia.usageanalyzer.device;

import android.app.Activity;
import android.graphics.Rect;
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
     * Runs the main looper until it and the AsyncTask pool (AsyncTasks run on real threads) have
     * stayed idle for a while.
     */
    public static void idle() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        for (int i = 0; i < 400 && quiet < 4; i++) {
            boolean busy = !ShadowLooper.shadowMainLooper().isIdle() || tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty();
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
        collect(view, out, false);
        return out.toString();
    }

    /** The text a user sees in a window: as visibleText, less what is paged or scrolled off it. */
    public static String screenText(View window) {
        StringBuilder out = new StringBuilder();
        collect(window, out, true);
        return out.toString();
    }

    /** Whether a view is shown and a part of it lies inside its window. */
    public static boolean onScreen(View view) {
        return view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    private static void collect(View view, StringBuilder out, boolean screenOnly) {
        if (view.getVisibility() != View.VISIBLE || screenOnly && !view.getGlobalVisibleRect(new Rect())) {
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
                collect(group.getChildAt(i), out, screenOnly);
            }
        }
    }
}
