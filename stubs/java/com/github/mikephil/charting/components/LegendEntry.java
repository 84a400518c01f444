// Stand-in for MPAndroidChart 3.x (not the real library): one line of a legend, a colour and a label.
package com.github.mikephil.charting.components;

public class LegendEntry {
    public String label;
    public int formColor;

    public LegendEntry() {
    }
}
