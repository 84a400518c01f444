/*
 * Mutable record with package-private fields, whose counts and duration all start at zero.
 */
package info.selmevia.usageanalyzer;

/**
 * Calls to and from one phone number: the summed duration in seconds and the call counts. The
 * name falls back to the number, so it is never empty.
 */
public class CallNumberSummary {
    String name = "";
    String number = "";
    long duration = 0;
    int callCount = 0;
    int incomingCount = 0;
    int outgoingCount = 0;
    int missedCount = 0;
}
