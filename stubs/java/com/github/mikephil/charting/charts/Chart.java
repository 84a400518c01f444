// Stand-in for MPAndroidChart 3.x (not the real library): a View that draws its data with plain Canvas
// calls, with legend, description and "no data" text, and reports taps on values. No animation, zoom
// or scrolling. Setters only record; clear(), highlightValues() and taps redraw.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

public abstract class Chart<T extends ChartData<?>> extends View {
    protected T data;
    protected Highlight[] highlighted;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Legend legend = new Legend();
    private Description description = new Description();
    private String noDataText = "No chart data available.";
    private int noDataTextColor = Color.rgb(247, 189, 51);
    private boolean touchEnabled = true;
    private float extraLeft, extraTop, extraRight, extraBottom;
    private OnChartValueSelectedListener listener;

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        this.data = data;
        highlighted = null;
    }

    /** Drops the data; the chart shows its "no data" text. */
    public void clear() {
        data = null;
        highlighted = null;
        invalidate();
    }

    public void setNoDataText(String text) { noDataText = text; }

    public void setNoDataTextColor(int color) { noDataTextColor = color; }

    public Description getDescription() { return description; }

    public void setDescription(Description description) { this.description = description; }

    public Legend getLegend() { return legend; }

    /** Room left free around the chart, in dp. */
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraLeft = left;
        extraTop = top;
        extraRight = right;
        extraBottom = bottom;
    }

    public void setExtraBottomOffset(float offset) { extraBottom = offset; }

    public void setExtraRightOffset(float offset) { extraRight = offset; }

    /** false: taps select nothing and reach no listener. */
    public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }

    /** Nothing to do: this stand-in does not scroll. */
    public void setDragDecelerationEnabled(boolean enabled) {
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) { this.listener = listener; }

    /** Marks these values as selected; null clears the selection. */
    public void highlightValues(Highlight[] highs) {
        highlighted = highs;
        invalidate();
    }

    /** The chart as drawn now, on white. */
    public Bitmap getChartBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        draw(canvas);
        return bitmap;
    }

    /** Draws the data into area, the room left by offsets and legend. */
    protected abstract void drawData(Canvas canvas, RectF area);

    /** The value at a point of area, or null. */
    protected abstract Highlight highlightAt(RectF area, float x, float y);

    protected abstract Entry entryFor(Highlight highlight);

    /** The legend's lines when no custom ones are set. */
    protected abstract LegendEntry[] legendEntries();

    @Override
    protected void onDraw(Canvas canvas) {
        if (data == null) {
            drawText(canvas, noDataText, getWidth() / 2f, getHeight() / 2f, 12f, noDataTextColor, Paint.Align.CENTER);
            return;
        }
        drawData(canvas, layoutLegend(canvas));
        if (description.isEnabled() && !description.getText().isEmpty()) {
            float[] position = description.getPosition();
            float x = position != null ? position[0] : getWidth() - dp(description.getXOffset());
            float y = position != null ? position[1] : getHeight() - dp(description.getYOffset());
            drawText(canvas, description.getText(), x, y, description.getTextSize(), description.getTextColor(), Paint.Align.RIGHT);
        }
    }

    /** A tap (on lifting the finger) selects the value under it, or nothing, and tells the listener. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || data == null) return false;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Highlight highlight = highlightAt(layoutLegend(null), event.getX(), event.getY());
            // Tapping the value that is already selected selects it again here and calls
            // onValueSelected, unlike MPAndroidChart, which clears the selection and calls
            // onNothingSelected.
            highlighted = highlight == null ? null : new Highlight[]{highlight};
            invalidate();
            if (listener != null && highlight == null) listener.onNothingSelected();
            if (listener != null && highlight != null) listener.onValueSelected(entryFor(highlight), highlight);
        }
        return true;
    }

    protected boolean isHighlighted(float x, int dataSetIndex) {
        if (highlighted == null) return false;
        for (Highlight h : highlighted) {
            if (h != null && h.getX() == x && h.getDataSetIndex() == dataSetIndex) return true;
        }
        return false;
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    protected void drawText(Canvas canvas, String text, float x, float y, float sizeDp, int color, Paint.Align align) {
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(dp(sizeDp));
        paint.setColor(color);
        paint.setTextAlign(align);
        canvas.drawText(text, x, y, paint);
    }

    protected static LegendEntry legendEntry(String label, int color) {
        LegendEntry entry = new LegendEntry();
        entry.label = label;
        entry.formColor = color;
        return entry;
    }

    /**
     * Lays the legend out, draws it when canvas is not null, and returns the room left for the
     * data: all of the view inside the extra offsets, less the legend unless it is drawn inside.
     */
    private RectF layoutLegend(Canvas canvas) {
        RectF area = new RectF(dp(extraLeft), dp(extraTop), getWidth() - dp(extraRight), getHeight() - dp(extraBottom));
        if (!legend.isEnabled()) return area;
        LegendEntry[] entries = legend.getCustom() != null ? legend.getCustom() : legendEntries();
        boolean vertical = legend.getOrientation() == Legend.LegendOrientation.VERTICAL;
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(dp(legend.getTextSize()));
        float form = dp(8f);
        float line = Math.max(form, paint.getFontSpacing()) + dp(legend.getYEntrySpace());
        float[] xs = new float[entries.length];
        float[] ys = new float[entries.length];
        float x = 0f, y = 0f, width = 0f;
        for (int i = 0; i < entries.length; i++) {
            String label = entries[i].label == null ? "" : entries[i].label;
            float w = form + dp(legend.getFormToTextSpace()) + paint.measureText(label);
            if (i > 0 && vertical) y += line;
            if (i > 0 && !vertical) x += dp(legend.getXEntrySpace());
            if (i > 0 && !vertical && legend.isWordWrapEnabled() && x + w > area.width()) {
                x = 0f;
                y += line;
            }
            xs[i] = x;
            ys[i] = y;
            if (!vertical) x += w;
            width = Math.max(width, xs[i] + w);
        }
        float height = entries.length == 0 ? 0f : y + line;
        float left = area.left + dp(legend.getXOffset());
        float top;
        switch (legend.getVerticalAlignment()) {
            case TOP: top = area.top + dp(legend.getYOffset()); break;
            case CENTER: top = area.centerY() - height / 2f + dp(legend.getYOffset()); break;
            default: top = area.bottom - height - dp(legend.getYOffset()); break;
        }
        top = Math.max(area.top, top);
        for (int i = 0; canvas != null && i < entries.length; i++) {
            float rowTop = top + ys[i];
            paint.setColor(entries[i].formColor);
            canvas.drawRect(left + xs[i], rowTop + (line - form) / 2f, left + xs[i] + form, rowTop + (line + form) / 2f, paint);
            String label = entries[i].label == null ? "" : entries[i].label;
            drawText(canvas, label, left + xs[i] + form + dp(legend.getFormToTextSpace()), rowTop + line / 2f - (paint.ascent() + paint.descent()) / 2f,
                    legend.getTextSize(), legend.getTextColor(), Paint.Align.LEFT);
        }
        if (legend.isDrawInsideEnabled()) return area;
        if (vertical) area.left = left + width + dp(legend.getXOffset());
        else if (legend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP) area.top = top + height;
        else area.bottom = top;
        return area;
    }
}
