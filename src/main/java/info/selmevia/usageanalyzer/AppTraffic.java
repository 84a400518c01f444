/*
 * Plain holder for one app's name, package, version, use times and count, uid, and mobile and
 * Wi-Fi byte totals with their display texts and date ranges; it has no logic.
 */
package info.selmevia.usageanalyzer;

/**
 * Per-app usage record. Strings default to empty and times and count to 0.
 */
public class AppTraffic {
    public AppTraffic() {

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
    int uid = 0;
    long mobileBytes = 0;
    long wifiBytes = 0;
    String mobileText = "";
    String wifiText = "";
    String mobileDateRange = "";
    String wifiDateRange = "";
}
