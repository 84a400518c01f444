/*
 * Mutable display state for one scan row: label, count, selection, enablement.
 */
package info.selmevia.usageanalyzer;

class ScanState {
    String text = "";
    int count = 0;
    boolean selected = false;
    boolean enabled = true;
}
