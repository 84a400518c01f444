// Stand-in for MPAndroidChart 3.x (not the real library): a chart's description text, drawn at the
// bottom right unless given a position (in pixels, where the text ends).
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    /**
     * Empty by default, so nothing is drawn; MPAndroidChart starts with "Description Label".
     */
    private String text = "";
    private float[] position;

    public void setText(String text) { this.text = text; }

    public String getText() { return text; }

    public void setPosition(float x, float y) { position = new float[]{x, y}; }

    /** {x, y}, or null for the bottom right corner. */
    public float[] getPosition() { return position; }
}
