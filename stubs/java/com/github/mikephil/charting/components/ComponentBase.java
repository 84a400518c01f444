// Stand-in for MPAndroidChart 3.x (not the real library): what axes, legend and description share.
// Sizes and offsets are in dp.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public abstract class ComponentBase {
    private boolean enabled = true;
    private float xOffset = 5f;
    private float yOffset = 5f;
    private float textSize = 10f;
    private int textColor = Color.BLACK;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isEnabled() { return enabled; }

    public void setXOffset(float offset) { xOffset = offset; }

    public float getXOffset() { return xOffset; }

    public void setYOffset(float offset) { yOffset = offset; }

    public float getYOffset() { return yOffset; }

    public void setTextSize(float size) { textSize = size; }

    public float getTextSize() { return textSize; }

    public void setTextColor(int color) { textColor = color; }

    public int getTextColor() { return textColor; }
}
