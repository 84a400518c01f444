// Stand-in for MPAndroidChart 3.x (not the real library): the x axis of a bar chart.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
    /** Where the labels go; this stand-in draws them below the bars, the one place the app asks for. */
    public enum XAxisPosition { BOTTOM }

    private float labelRotationAngle = 0f;

    public void setPosition(XAxisPosition position) {
    }

    /** In degrees, clockwise. */
    public void setLabelRotationAngle(float angle) { labelRotationAngle = angle; }

    public float getLabelRotationAngle() { return labelRotationAngle; }
}
