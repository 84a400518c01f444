// Stand-in for MPAndroidChart 3.x (not the real library): the data of a bar chart.
package com.github.mikephil.charting.data;

import java.util.Arrays;

public class BarData extends ChartData<BarDataSet> {
    private float barWidth = 0.85f;

    public BarData(BarDataSet... dataSets) {
        this.dataSets.addAll(Arrays.asList(dataSets));
    }

    /** A bar's width as a share of the room between two x values. */
    public void setBarWidth(float width) { barWidth = width; }

    public float getBarWidth() { return barWidth; }
}
