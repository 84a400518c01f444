// Stand-in for MPAndroidChart 3.x (not the real library): a bar, either one value or a stack of values.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    private final float[] yVals;

    public BarEntry(float x, float y, Object data) {
        super(x, y, data);
        yVals = null;
    }

    /** A stacked bar: its y is the sum of the values, drawn from the bottom up. */
    public BarEntry(float x, float[] yVals, Object data) {
        super(x, sum(yVals), data);
        this.yVals = yVals;
    }

    /** The stacked values, or null for a bar of one value. */
    public float[] getYVals() { return yVals; }

    private static float sum(float[] values) {
        float sum = 0f;
        for (float value : values) sum += value;
        return sum;
    }
}
