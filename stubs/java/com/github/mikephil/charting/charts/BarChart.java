// Stand-in for MPAndroidChart 3.x (not the real library): a bar chart drawn with plain Canvas calls:
// bars (a stacked bar part by part, in the data set's colours), their value texts, x labels from the
// x axis's formatter, and the labels, grid and axis lines of the left and right y axes, which share
// one scale from the axis minimum to a tenth above the highest bar, labelled every round step.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

import java.util.List;

public class BarChart extends Chart<BarData> {
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private boolean drawValueAboveBar = true;
    private boolean drawGridBackground = false;
    // Set by layoutBars: where the bars go, and the scales.
    private final RectF content = new RectF();
    private float xMin, slot, yMin, yMax, yStep;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() { return xAxis; }

    public YAxis getAxisLeft() { return axisLeft; }

    public YAxis getAxisRight() { return axisRight; }

    /** true: a bar's value text goes above it; false: inside its top. */
    public void setDrawValueAboveBar(boolean enabled) { drawValueAboveBar = enabled; }

    public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; }

    /** Nothing to do: this stand-in does not zoom. */
    public void setScaleEnabled(boolean enabled) {
    }

    @Override
    protected void drawData(Canvas canvas, RectF area) {
        layoutBars(area);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(dp(1f));
        if (drawGridBackground) {
            paint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, paint);
        }
        drawYAxis(canvas, axisLeft, true);
        drawYAxis(canvas, axisRight, false);
        drawXAxis(canvas);
        List<BarDataSet> sets = data.getDataSets();
        canvas.save();
        canvas.clipRect(content);
        for (int d = 0; d < sets.size(); d++) {
            BarDataSet set = sets.get(d);
            float half = data.getBarWidth() * slot / 2f;
            for (int j = 0; j < set.getEntryCount(); j++) {
                BarEntry entry = set.getEntryForIndex(j);
                float x = xPx(entry.getX());
                float[] parts = entry.getYVals() != null ? entry.getYVals() : new float[]{entry.getY()};
                // Parts stack in order from zero, so a negative part is drawn down from the
                // running sum; MPAndroidChart instead stacks negative parts downward from zero,
                // apart from the positive ones.
                float base = 0f;
                for (int k = 0; k < parts.length; k++) {
                    paint.setColor(set.getColor(entry.getYVals() != null ? k : j));
                    canvas.drawRect(x - half, yPx(base + parts[k]), x + half, yPx(base), paint);
                    base += parts[k];
                }
                if (isHighlighted(entry.getX(), d)) {
                    paint.setColor(Color.argb(120, 0, 0, 0));
                    canvas.drawRect(x - half, yPx(entry.getY()), x + half, yPx(0f), paint);
                }
            }
        }
        canvas.restore();
        for (int d = 0; d < sets.size(); d++) {
            BarDataSet set = sets.get(d);
            for (int j = 0; set.isDrawValuesEnabled() && j < set.getEntryCount(); j++) {
                BarEntry entry = set.getEntryForIndex(j);
                float top = yPx(Math.max(entry.getY(), 0f));
                paint.setTextSize(dp(set.getValueTextSize()));
                float y = drawValueAboveBar ? top - dp(3f) : top + dp(3f) - paint.ascent();
                // A stacked entry gets one text here, its y; MPAndroidChart draws a value text for
                // each part of the stack.
                drawText(canvas, set.formatValue(entry.getY(), entry, d, viewPortHandler), xPx(entry.getX()), y,
                        set.getValueTextSize(), set.getValueTextColor(), Paint.Align.CENTER);
            }
        }
    }

    /** The bar whose column holds the point. */
    @Override
    protected Highlight highlightAt(RectF area, float x, float y) {
        layoutBars(area);
        if (!content.contains(x, y)) return null;
        List<BarDataSet> sets = data.getDataSets();
        for (int d = 0; d < sets.size(); d++) {
            for (int j = 0; j < sets.get(d).getEntryCount(); j++) {
                float barX = sets.get(d).getEntryForIndex(j).getX();
                if (Math.abs(x - xPx(barX)) <= data.getBarWidth() * slot / 2f) return new Highlight(barX, d);
            }
        }
        return null;
    }

    @Override
    protected Entry entryFor(Highlight highlight) {
        BarDataSet set = data.getDataSets().get(highlight.getDataSetIndex());
        for (int j = 0; j < set.getEntryCount(); j++) {
            if (set.getEntryForIndex(j).getX() == highlight.getX()) return set.getEntryForIndex(j);
        }
        return null;
    }

    @Override
    protected LegendEntry[] legendEntries() {
        List<BarDataSet> sets = data.getDataSets();
        LegendEntry[] entries = new LegendEntry[sets.size()];
        for (int d = 0; d < sets.size(); d++) entries[d] = legendEntry(sets.get(d).getLabel(), sets.get(d).getColor(0));
        return entries;
    }

    private void layoutBars(RectF area) {
        // Both axes take the left axis's minimum when it is set, where MPAndroidChart gives each
        // axis its own minimum and range.
        Float min = axisLeft.getAxisMinimum() != null ? axisLeft.getAxisMinimum() : axisRight.getAxisMinimum();
        yMin = min != null ? min : Math.min(0f, data.getYMin());
        float max = Math.max(data.getYMax(), yMin);
        // The right axis's label count sets the step for both axes whenever it is enabled; in
        // MPAndroidChart each axis computes its labels from its own count.
        YAxis scaleAxis = axisRight.isEnabled() ? axisRight : axisLeft;
        yStep = niceStep((max - yMin) / (scaleAxis.getLabelCount() - 1));
        yMax = max > yMin ? max + (max - yMin) / 10f : yMin + yStep;

        float first = Float.MAX_VALUE, last = -Float.MAX_VALUE;
        for (BarDataSet set : data.getDataSets()) {
            for (int j = 0; j < set.getEntryCount(); j++) {
                first = Math.min(first, set.getEntryForIndex(j).getX());
                last = Math.max(last, set.getEntryForIndex(j).getX());
            }
        }
        if (first > last) first = last = 0f;
        xMin = first - 0.5f;

        paint.setTextSize(dp(scaleAxis.getTextSize()));
        content.set(area.left + yLabelsWidth(axisLeft), area.top + paint.getFontSpacing() / 2f,
                area.right - yLabelsWidth(axisRight), area.bottom - xLabelsHeight());
        slot = content.width() / (last - first + 1f);
    }

    /** The step of 1, 2 or 5 times a power of ten nearest to raw. */
    private static float niceStep(float raw) {
        if (!(raw > 0f)) return 1f;
        float magnitude = (float) Math.pow(10, Math.floor(Math.log10(raw)));
        float n = raw / magnitude;
        return (n < 1.5f ? 1f : n < 3.5f ? 2f : n < 7.5f ? 5f : 10f) * magnitude;
    }

    /** The index of the highest label; labels go every step from the minimum. */
    private int tickCount() { return (int) Math.floor((yMax - yMin) / yStep + 1e-4); }

    private float yPx(float value) { return content.bottom - (value - yMin) / (yMax - yMin) * content.height(); }

    private float xPx(float x) { return content.left + (x - xMin) * slot; }

    private float yLabelsWidth(YAxis axis) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) return 0f;
        paint.setTextSize(dp(axis.getTextSize()));
        float width = 0f;
        for (int k = 0; k <= tickCount(); k++) width = Math.max(width, paint.measureText(axis.formatLabel(yMin + k * yStep)));
        return width + 2f * dp(axis.getXOffset());
    }

    private float xLabelsHeight() {
        if (!xAxis.isEnabled() || !xAxis.isDrawLabelsEnabled() || data.getDataSets().isEmpty()) return 0f;
        paint.setTextSize(dp(xAxis.getTextSize()));
        BarDataSet set = data.getDataSets().get(0);
        float width = 0f;
        for (int j = 0; j < set.getEntryCount(); j++) width = Math.max(width, paint.measureText(xAxis.formatLabel(set.getEntryForIndex(j).getX())));
        double angle = Math.toRadians(xAxis.getLabelRotationAngle());
        return (float) (Math.abs(Math.sin(angle)) * width + Math.abs(Math.cos(angle)) * paint.getFontSpacing()) + dp(xAxis.getYOffset());
    }

    private void drawYAxis(Canvas canvas, YAxis axis, boolean left) {
        if (!axis.isEnabled()) return;
        for (int k = 0; k <= tickCount(); k++) {
            float value = yMin + k * yStep;
            float y = yPx(value);
            if (axis.isDrawGridLinesEnabled()) {
                paint.setColor(axis.getGridColor());
                canvas.drawLine(content.left, y, content.right, y, paint);
            }
            if (axis.isDrawLabelsEnabled() && (k < tickCount() || axis.isDrawTopYLabelEntryEnabled())) {
                paint.setTextSize(dp(axis.getTextSize()));
                drawText(canvas, axis.formatLabel(value), left ? content.left - dp(axis.getXOffset()) : content.right + dp(axis.getXOffset()),
                        y - (paint.ascent() + paint.descent()) / 2f, axis.getTextSize(), axis.getTextColor(), left ? Paint.Align.RIGHT : Paint.Align.LEFT);
            }
        }
        if (axis.isDrawAxisLineEnabled()) {
            paint.setColor(Color.GRAY);
            float x = left ? content.left : content.right;
            canvas.drawLine(x, content.top, x, content.bottom, paint);
        }
    }

    /** A label below each bar of the first data set, turned clockwise by the rotation angle. */
    private void drawXAxis(Canvas canvas) {
        if (!xAxis.isEnabled() || data.getDataSets().isEmpty()) return;
        // Labels come only from the entries of the first data set, whereas MPAndroidChart spaces x
        // labels over the axis range by its label count and granularity.
        BarDataSet set = data.getDataSets().get(0);
        float angle = xAxis.getLabelRotationAngle();
        for (int j = 0; j < set.getEntryCount(); j++) {
            float value = set.getEntryForIndex(j).getX();
            float x = xPx(value);
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(xAxis.getGridColor());
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            }
            if (xAxis.isDrawLabelsEnabled()) {
                // Labels always go below the content here; MPAndroidChart's x axis sits at the top
                // unless its position is set otherwise.
                float y = content.bottom + dp(xAxis.getYOffset());
                paint.setTextSize(dp(xAxis.getTextSize()));
                canvas.save();
                canvas.rotate(angle, x, y);
                drawText(canvas, xAxis.formatLabel(value), x, y - paint.ascent(), xAxis.getTextSize(), xAxis.getTextColor(),
                        angle == 0f ? Paint.Align.CENTER : Paint.Align.LEFT);
                canvas.restore();
            }
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            paint.setColor(Color.GRAY);
            canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint);
        }
    }
}
