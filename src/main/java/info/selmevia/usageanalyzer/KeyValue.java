/*
 * Pairs a string key with a string value, both starting empty.
 */
package info.selmevia.usageanalyzer;

public class KeyValue {
    String key = "";
    String value = "";
}
