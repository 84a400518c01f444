package info.selmevia.usageanalyzer;

/**
 * A file count and a total size in bytes; both stay 0 until assigned.
 */
public class UsageTimes {
    long totalSize = 0;
    long count = 0;
}
