/*
 * Mutable long that starts at 0, so holders of the reference see updates.
 */
package info.selmevia.usageanalyzer;

class TimeHolder {
    long value = 0;
}
