// Stand-in for MPAndroidChart 3.x (not the real library): a list of entries with their colours and
// value text settings.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.List;

public abstract class DataSet<T extends Entry> {
    private final List<T> entries;
    private final String label;
    private int[] colors = {Color.rgb(140, 234, 255)};
    private IValueFormatter valueFormatter;
    private float valueTextSize = 17f;
    private int valueTextColor = Color.BLACK;
    private boolean drawValues = true;

    /**
     * A null list is stored as is, so later calls throw; MPAndroidChart swaps in an empty list.
     */
    public DataSet(List<T> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public String getLabel() { return label; }

    public int getEntryCount() { return entries.size(); }

    public T getEntryForIndex(int index) { return entries.get(index); }

    /**
     * Recomputed on each call, and 0 with no entries, where MPAndroidChart caches it and gives
     * Float.MAX_VALUE.
     */
    public float getYMin() {
        float min = entries.isEmpty() ? 0f : Float.MAX_VALUE;
        for (T entry : entries) min = Math.min(min, entry.getY());
        return min;
    }

    public float getYMax() {
        float max = entries.isEmpty() ? 0f : -Float.MAX_VALUE;
        for (T entry : entries) max = Math.max(max, entry.getY());
        return max;
    }

    public void setColor(int color) { colors = new int[]{color}; }

    public void setColors(int... colors) { this.colors = colors; }

    /** The colour of the entry (or stack part) at index; the colours repeat. */
    public int getColor(int index) { return colors[index % colors.length]; }

    public void setValueFormatter(IValueFormatter formatter) { valueFormatter = formatter; }

    /** The text drawn for a value, "" for none. */
    public String formatValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        if (valueFormatter == null) return new DecimalFormat("#.#").format(value);
        return valueFormatter.getFormattedValue(value, entry, dataSetIndex, viewPortHandler);
    }

    /** In dp. */
    public void setValueTextSize(float size) { valueTextSize = size; }

    public float getValueTextSize() { return valueTextSize; }

    public void setValueTextColor(int color) { valueTextColor = color; }

    public int getValueTextColor() { return valueTextColor; }

    public void setDrawValues(boolean enabled) { drawValues = enabled; }

    public boolean isDrawValuesEnabled() { return drawValues; }
}
