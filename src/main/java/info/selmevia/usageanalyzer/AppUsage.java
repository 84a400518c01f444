/*
 * Plain holder for one app's usage row; AppTimeFragment's load sets label from the installed app
 * or the package name, and the grid reads usageTime for both its text and its bar.
 */
package info.selmevia.usageanalyzer;

import android.graphics.drawable.Drawable;

/**
 * Per-app total time with display label. The total starts at zero.
 */
class AppUsage {
    long usageTime = 0;
    String label = "";
    Drawable icon = null;

    // filled by UsageStatsHelper.getUsageStats; times in ms
    String packageName = "";
    String appName = "";
    long lastUsedTime = 0;
    String lastTimeUsedText = "";
    long firstTimeStamp = 0;
    long lastTimeStamp = 0;
    long foregroundSeconds = 0;
    String foregroundTimeText = "";
    boolean installed = false;
    boolean systemApp = false;
}
