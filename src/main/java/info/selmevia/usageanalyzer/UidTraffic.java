/*
 * Plain holder with package-private fields; the byte totals start at zero like the times.
 */
package info.selmevia.usageanalyzer;

/**
 * Bytes sent and received by one uid over Wi-Fi and mobile; the start and end times stay 0 until
 * assigned.
 */
public class UidTraffic {
    int uid = 0;
    long wifiBytes = 0;
    long mobileBytes = 0;
    long wifiStart = 0;
    long wifiEnd = 0;
    long mobileStart = 0;
    long mobileEnd = 0;
}
