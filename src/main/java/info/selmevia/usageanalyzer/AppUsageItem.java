package info.selmevia.usageanalyzer;

import android.graphics.drawable.Drawable;

/**
 * Per-app total time with display label. The total starts at zero.
 */
class AppUsageItem {
    long totalTime = 0;
    String label = "";
    Drawable icon = null;
}
