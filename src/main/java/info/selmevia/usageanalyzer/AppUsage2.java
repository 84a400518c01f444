package info.selmevia.usageanalyzer;

/**
 * Per-app usage record. Strings default to empty and times and count to 0.
 */
public class AppUsage2 {
    public AppUsage2() {

    }

    String appName      = "";
    String packageName  = "";
    String versionName  = "";
    String category  = "";
    long firstUsedTime  = 0;
    long lastUsedTime   = 0;
    String label        = "";
    String iconPath     = "";
    public int usageCount = 0;
}
