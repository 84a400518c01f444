// Stand-in for MPAndroidChart 3.x (not the real library): one value at a position on the x axis.
package com.github.mikephil.charting.data;

public class Entry {
    private final float x;
    private final float y;
    private final Object data;

    public Entry(float x, float y, Object data) {
        this.x = x;
        this.y = y;
        this.data = data;
    }

    public float getX() { return x; }

    public float getY() { return y; }

    /** The object handed to the constructor, e.g. a bar's label. */
    public Object getData() { return data; }
}
