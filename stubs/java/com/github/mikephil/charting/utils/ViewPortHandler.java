// Stand-in for MPAndroidChart 3.x (not the real library): the charts hand it to value formatters; it
// holds nothing here.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
