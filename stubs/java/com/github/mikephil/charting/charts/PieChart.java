// Stand-in for MPAndroidChart 3.x (not the real library): a ring chart drawn with plain Canvas calls:
// slices clockwise from the top in the data set's colours, each with its value text (the share in
// percent with setUsePercentValues) and, if wanted, its label, a hole in the hole colour, and the
// centre text. A selected slice is drawn a little larger.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;

public class PieChart extends Chart<PieData> {
    /** The hole's radius, in percent of the pie's. */
    private static final float HOLE_RADIUS = 50f;
    private static final float SELECTION_SHIFT = 8f;
    private boolean usePercentValues = false;
    private boolean drawEntryLabels = true;
    private CharSequence centerText = "";
    private float centerTextSize = 12f;
    private int centerTextColor = Color.BLACK;
    private float entryLabelTextSize = 13f;
    private int entryLabelColor = Color.WHITE;
    private int holeColor = Color.WHITE;
    private float transparentCircleRadius = 55f;
    // Set by layoutPie.
    private float centerX, centerY, radius;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** true: the value formatter is given each slice's share in percent instead of its value. */
    public void setUsePercentValues(boolean enabled) { usePercentValues = enabled; }

    public void setCenterText(CharSequence text) { centerText = text; }

    public void setCenterTextSize(float size) { centerTextSize = size; }

    public void setCenterTextColor(int color) { centerTextColor = color; }

    public void setEntryLabelTextSize(float size) { entryLabelTextSize = size; }

    public void setEntryLabelColor(int color) { entryLabelColor = color; }

    /** Whether the slices carry their labels. */
    public void setDrawSliceText(boolean enabled) { drawEntryLabels = enabled; }

    /** Nothing to do: this stand-in does not turn. */
    public void setRotationEnabled(boolean enabled) {
    }

    public void setHoleColor(int color) { holeColor = color; }

    /** A pale ring around the hole out to this radius, in percent of the pie's. */
    public void setTransparentCircleRadius(float percent) { transparentCircleRadius = percent; }

    @Override
    protected void drawData(Canvas canvas, RectF area) {
        layoutPie(area);
        PieDataSet set = data.getDataSet();
        float total = set == null ? 0f : total(set);
        if (total <= 0f) return;
        float inner = radius * HOLE_RADIUS / 100f;
        float angle = 270f;
        paint.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = set.getEntryForIndex(i).getValue() / total * 360f;
            float outer = isHighlighted(i, 0) ? radius + dp(SELECTION_SHIFT) : radius;
            float gap = Math.min(sweep, (float) Math.toDegrees(dp(set.getSliceSpace()) / radius));
            paint.setColor(set.getColor(i));
            ring(canvas, inner, outer, angle + gap / 2f, sweep - gap);
            angle += sweep;
        }
        if (transparentCircleRadius > HOLE_RADIUS) {
            paint.setColor(Color.argb(100, 255, 255, 255));
            ring(canvas, inner, radius * transparentCircleRadius / 100f, 0f, 360f);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(holeColor);
        canvas.drawCircle(centerX, centerY, inner, paint);

        angle = 270f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry entry = set.getEntryForIndex(i);
            float sweep = entry.getValue() / total * 360f;
            double middle = Math.toRadians(angle + sweep / 2f);
            float x = centerX + (float) Math.cos(middle) * (radius + inner) / 2f;
            float y = centerY + (float) Math.sin(middle) * (radius + inner) / 2f;
            String value = set.isDrawValuesEnabled()
                    ? set.formatValue(usePercentValues ? entry.getValue() / total * 100f : entry.getValue(), entry, 0, viewPortHandler) : "";
            boolean label = drawEntryLabels && entry.getLabel() != null;
            // The label ends just above the slice's middle, the value starts below it.
            if (label) drawText(canvas, entry.getLabel(), x, y, entryLabelTextSize, entryLabelColor, Paint.Align.CENTER);
            float valueSize = dp(set.getValueTextSize());
            drawText(canvas, value, x, label ? y + valueSize : y + valueSize / 3f, set.getValueTextSize(), set.getValueTextColor(), Paint.Align.CENTER);
            angle += sweep;
        }

        String[] lines = centerText == null ? new String[0] : centerText.toString().split("\n");
        paint.setTextSize(dp(centerTextSize));
        float lineHeight = paint.getFontSpacing();
        float top = centerY - lines.length * lineHeight / 2f - paint.ascent();
        for (int i = 0; i < lines.length; i++) {
            drawText(canvas, lines[i], centerX, top + i * lineHeight, centerTextSize, centerTextColor, Paint.Align.CENTER);
        }
    }

    /** The slice under the point; the hole and the outside select nothing. */
    @Override
    protected Highlight highlightAt(RectF area, float x, float y) {
        layoutPie(area);
        PieDataSet set = data.getDataSet();
        double distance = Math.hypot(x - centerX, y - centerY);
        if (set == null || total(set) <= 0f || distance > radius || distance < radius * HOLE_RADIUS / 100f) return null;
        double angle = (Math.toDegrees(Math.atan2(y - centerY, x - centerX)) - 270.0 + 720.0) % 360.0;
        float end = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            end += set.getEntryForIndex(i).getValue() / total(set) * 360f;
            if (angle < end) return new Highlight(i, 0);
        }
        return null;
    }

    @Override
    protected Entry entryFor(Highlight highlight) {
        return data.getDataSet().getEntryForIndex((int) highlight.getX());
    }

    @Override
    protected LegendEntry[] legendEntries() {
        PieDataSet set = data.getDataSet();
        LegendEntry[] entries = new LegendEntry[set == null ? 0 : set.getEntryCount()];
        for (int i = 0; i < entries.length; i++) entries[i] = legendEntry(set.getEntryForIndex(i).getLabel(), set.getColor(i));
        return entries;
    }

    private void layoutPie(RectF area) {
        centerX = area.centerX();
        centerY = area.centerY();
        radius = Math.max(0f, Math.min(area.width(), area.height()) / 2f - dp(SELECTION_SHIFT));
    }

    private static float total(PieDataSet set) {
        float total = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) total += set.getEntryForIndex(i).getValue();
        return total;
    }

    /** A part of a ring between the two radii, as a thick arc. */
    private void ring(Canvas canvas, float inner, float outer, float start, float sweep) {
        float middle = (inner + outer) / 2f;
        paint.setStrokeWidth(outer - inner);
        canvas.drawArc(new RectF(centerX - middle, centerY - middle, centerX + middle, centerY + middle), start, sweep, false, paint);
    }
}
