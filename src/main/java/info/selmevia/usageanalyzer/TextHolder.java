/*
 * Mutable holder for one text value, empty by default.
 */
package info.selmevia.usageanalyzer;

public class TextHolder {
    String text = "";
}
