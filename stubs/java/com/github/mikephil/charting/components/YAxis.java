// Stand-in for MPAndroidChart 3.x (not the real library): a y axis of a bar chart.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private boolean drawTopYLabelEntry = true;

    public void setDrawTopYLabelEntry(boolean enabled) { drawTopYLabelEntry = enabled; }

    public boolean isDrawTopYLabelEntryEnabled() { return drawTopYLabelEntry; }

    /** true: the axis starts at 0; false: at the data's minimum. */
    public void setStartAtZero(boolean startAtZero) { axisMinimum = startAtZero ? Float.valueOf(0f) : null; }
}
