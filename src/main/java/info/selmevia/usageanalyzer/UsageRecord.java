/*
 * Holds one package and class's start and end times, with foreground and background durations that
 * start at zero.
 */
package info.selmevia.usageanalyzer;

public class UsageRecord {
    public long startTime;
    public long endTime;
    public long foregroundTime = 0;
    public long backgroundTime = 0;
    public String packageName;
    public String className;
}
