/*
 * Mutable record with package-private fields; text fields start as empty strings and numbers at
 * zero, so none is null.
 */
package info.selmevia.usageanalyzer;

/**
 * One row of the call log. The date is the provider's epoch milliseconds as text, the duration is
 * in seconds and the type is a CallLog.Calls type.
 */
public class CallRecord {
    String id = "";
    String name = "";
    String number = "";
    String date = "";
    long duration = 0;
    String photoUri = "";
    String photoId = "";
    int type = 0;
    long subscriptionId = 0;
}
