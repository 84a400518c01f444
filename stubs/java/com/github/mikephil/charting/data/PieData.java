// Stand-in for MPAndroidChart 3.x (not the real library): the data of a pie chart, one data set.
package com.github.mikephil.charting.data;

public class PieData extends ChartData<PieDataSet> {
    public void setDataSet(PieDataSet dataSet) {
        dataSets.clear();
        dataSets.add(dataSet);
    }

    public PieDataSet getDataSet() { return dataSets.isEmpty() ? null : dataSets.get(0); }
}
