package info.selmevia.usageanalyzer;

/**
 * First and last time pair; both stay 0 until assigned.
 */
public class UsageTimes {
    long firstTime = 0;
    long count = 0;
}
