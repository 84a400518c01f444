// Stand-in for MPAndroidChart 3.x (not the real library): writes large values short, 1500 as "1.5k".
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

public class LargeValueFormatter implements IValueFormatter {
    private static final String[] SUFFIXES = {"", "k", "m", "b", "t"};

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        double shown = value;
        int i = 0;
        while (Math.abs(shown) >= 1000 && i < SUFFIXES.length - 1) {
            shown /= 1000;
            i++;
        }
        return new DecimalFormat("#.#").format(shown) + SUFFIXES[i];
    }
}
