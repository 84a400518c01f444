/*
 * Mutable record with package-private fields; timeInMillis and dayOfWeek start at zero.
 */
package info.selmevia.usageanalyzer;

/**
 * Defaults are an empty package name and eventType -1 until filled.
 */
public class DayRecord {
    String packageName = "";
    int eventType = -1;
    long timeInMillis;
    String dateLabel = "";
    int dayOfWeek = 0;
}
