// Stand-in for MPAndroidChart 3.x (not the real library): how a chart's legend is laid out. Entries
// run in a row along the bottom (HORIZONTAL) or in a column at the left (VERTICAL).
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    public enum LegendVerticalAlignment { TOP, CENTER, BOTTOM }

    /** This stand-in always starts the legend at the left, the one alignment the app asks for. */
    public enum LegendHorizontalAlignment { LEFT }

    public enum LegendOrientation { HORIZONTAL, VERTICAL }

    public enum LegendPosition { LEFT_OF_CHART_CENTER }

    private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;
    private LegendOrientation orientation = LegendOrientation.HORIZONTAL;
    private boolean drawInside = false;
    private boolean wordWrap = false;
    private float xEntrySpace = 6f;
    private float yEntrySpace = 0f;
    private float formToTextSpace = 5f;
    private LegendEntry[] custom;

    public void setVerticalAlignment(LegendVerticalAlignment alignment) { verticalAlignment = alignment; }

    public LegendVerticalAlignment getVerticalAlignment() { return verticalAlignment; }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
    }

    public void setOrientation(LegendOrientation orientation) { this.orientation = orientation; }

    public LegendOrientation getOrientation() { return orientation; }

    /** LEFT_OF_CHART_CENTER: a column left of the chart, centred from top to bottom. */
    public void setPosition(LegendPosition position) {
        verticalAlignment = LegendVerticalAlignment.CENTER;
        orientation = LegendOrientation.VERTICAL;
        drawInside = false;
    }

    /** true: drawn over the chart; false: the chart leaves room for it. */
    public void setDrawInside(boolean enabled) { drawInside = enabled; }

    public boolean isDrawInsideEnabled() { return drawInside; }

    /** Lets a row of entries go on to a new line when it is too wide. */
    public void setWordWrapEnabled(boolean enabled) { wordWrap = enabled; }

    public boolean isWordWrapEnabled() { return wordWrap; }

    public void setXEntrySpace(float space) { xEntrySpace = space; }

    public float getXEntrySpace() { return xEntrySpace; }

    public void setYEntrySpace(float space) { yEntrySpace = space; }

    public float getYEntrySpace() { return yEntrySpace; }

    public void setFormToTextSpace(float space) { formToTextSpace = space; }

    public float getFormToTextSpace() { return formToTextSpace; }

    /** Entries shown instead of those taken from the data. */
    public void setCustom(LegendEntry[] entries) { custom = entries; }

    public LegendEntry[] getCustom() { return custom; }
}
