/*
 * Reads call-log rows for one phone number, sums their durations by hour of day or by weekday, and
 * draws those sums as an MPAndroidChart bar chart. The data path is buildUsageByTime, then
 * setupChart, which calls createBarData to lay out bars in a fixed order and installs axis
 * formatters that read labels back from each entry's data object. The query reads shared static
 * settings at call time: AppPreferences.callQueryRangeIndex picks the time window,
 * AppPreferences.callLogFilterIndex picks the call type, and CallLogFragment.hideZeroDuration
 * drops zero-length calls. A periodType of 0 means hours; any other value groups by weekday,
 * though createBarData only builds weekday bars for 1.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.util.Log;

import com.chaoji.useing.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class CallUsageHelper {
    /**
     * Returns an empty list when context is null, the call-log permissions are not all granted, or
     * AppUtils.hasCallLog is false. Otherwise it returns the matching records in the reverse of
     * the order the provider gave them.
     */
    private static List<CallRecord> queryCallLogs(Context context, String queryNumber) {
        List<CallRecord> records = new ArrayList<CallRecord>();

        if (context == null) {
            return records;
        }

        if (!PermissionUtil.hasPermissions(context, MainActivity.callLogPermissions)) {
            return records;
        }

        records = new ArrayList<CallRecord>();

        if (AppUtils.hasCallLog(context)) {
            Uri uri = Uri.parse("content://call_log/calls");

            // timeAgo stays 0 for a range index outside 0..3, so "date > 0" keeps calls of any
            // date.
            long timeAgo = 0;
            // The calendar starts at the current time. Each case moves it back a number of days
            // and takes that instant's epoch millis as the lower bound. For example, index 0
            // yields the instant exactly seven days before now.
            Calendar cal = Calendar.getInstance();
            switch (AppPreferences.callQueryRangeIndex) {

                case 0: //7 days
                    cal.add(Calendar.DAY_OF_YEAR, -7);
                    timeAgo = cal.getTimeInMillis();
                    break;

                case 1: //14 days
                    cal.add(Calendar.DAY_OF_YEAR, -14);
                    timeAgo = cal.getTimeInMillis();
                    break;

                case 2: //30 days
                    cal.add(Calendar.DAY_OF_YEAR, -30);
                    timeAgo = cal.getTimeInMillis();
                    break;

                case 3: //365 days
                    cal.add(Calendar.DAY_OF_YEAR, -365);
                    timeAgo = cal.getTimeInMillis();
                    break;

            }

            // The bound and the number are passed as selection arguments rather than spliced into
            // the SQL. The date column holds epoch millis, so the bound is sent as its decimal
            // text.
            String queryStr = "date > ? AND number = ?";
            String[] queryParams = new String[]{ timeAgo + "", queryNumber + "" };

            Cursor cursor = context.getContentResolver().query(uri, null
                                , queryStr
                                , queryParams, null);

            // If the query returns no rows, moveToFirst is false and no records are built.
            if (cursor != null && cursor.moveToFirst()) {

                do {
                    // Columns are looked up by name on each row. A column missing from the
                    // provider's table yields index -1 and makes the read fail.
                    String _id = cursor.getString(cursor.getColumnIndex("_id"));
                    String number = cursor.getString(cursor.getColumnIndex("number"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String photoUri = "";
                    // photo_uri is read only on Marshmallow or later; on older releases it stays
                    // the empty string.
                    if (AppUtils.isMarshmallowOrLater()) {
                        photoUri = cursor.getString(cursor.getColumnIndex("photo_uri"));
                    }
                    String photoId = cursor.getString(cursor.getColumnIndex("photo_id"));
                    String date = cursor.getString(cursor.getColumnIndex("date"));
                    // The type column is read as text and parsed, so a non-numeric value throws
                    // NumberFormatException out of the method.
                    int type = Integer.parseInt(cursor.getString(cursor.getColumnIndex("type")));

                    long duration = cursor.getLong(cursor.getColumnIndex("duration"));
                    // subscription_id is read only on Lollipop or later; otherwise it is 0.
                    long subscriptionId = AppUtils.isLollipopOrLater() ? cursor.getLong(cursor.getColumnIndex("subscription_id")) : 0;

                    StringBuilder sb = new StringBuilder();
                    sb.append(_id).append(": ").append(name).append(" (").append(number).append(") - ");
                    // Only incoming, outgoing and missed types are logged. Other types skip
                    // logging but can still pass the filter below when the index is 0 or out of
                    // range.
                    switch (type) {
                        case CallLog.Calls.INCOMING_TYPE:
                            sb.append(": ").append("INCOMING");
                            Log.v("usageAnalyzer", sb.toString());
                            break;

                        case CallLog.Calls.OUTGOING_TYPE:
                            sb.append(": ").append("OUTGOING");
                            Log.v("usageAnalyzer", sb.toString());
                            break;

                        case CallLog.Calls.MISSED_TYPE:
                            sb.append(": ").append("MISSED");
                            Log.v("usageAnalyzer", sb.toString());
                            break;
                    }

                    // filter indexes other than 1..3 accept every call type
                    if (AppPreferences.callLogFilterIndex == 0 ||
                            (AppPreferences.callLogFilterIndex == 1 && (type == CallLog.Calls.INCOMING_TYPE)) ||
                            (AppPreferences.callLogFilterIndex == 2 && (type == CallLog.Calls.OUTGOING_TYPE)) ||
                            (AppPreferences.callLogFilterIndex == 3 && (type == CallLog.Calls.MISSED_TYPE)) ||
                            (AppPreferences.callLogFilterIndex < 0 || AppPreferences.callLogFilterIndex > 3)
                            ) {

                        CallRecord record = new CallRecord();
                        record.name = name;
                        record.id = _id;
                        record.date = date;

                        record.number = number;
                        record.duration = duration;
                        record.photoUri = photoUri;
                        record.photoId = photoId;
                        record.type = type;
                        record.subscriptionId = subscriptionId;
                        // With hideZeroDuration set, a call is kept only if its duration is above
                        // 0, so unanswered calls drop out.
                        if (CallLogFragment.hideZeroDuration) {
                            if (record.duration > 0) {
                                records.add(record);
                            }
                        } else {
                            records.add(record);
                        }
                    }

                } while (cursor.moveToNext());
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        Collections.reverse(records);

        return records;
    }


    /**
     * Keys are Calendar fields taken in the device's default time zone. For periodType 0 a key is
     * HOUR_OF_DAY, from 0 to 23; for any other value it is DAY_OF_WEEK, from 1 (Sunday) to 7. Each
     * value is the summed call duration. For example, calls at 9:15 lasting 60 and at 9:40 lasting
     * 30 give key 9 a value of 90. Hours or days with no calls get no key.
     */
    public static Hashtable<Integer, Long> buildUsageByTime(Context context, String number, int periodType) {

        Hashtable<Integer, Long> list = new Hashtable<Integer, Long>();

        List<CallRecord> records = queryCallLogs(context, number);

        list.clear();
        for (int i=0; i!=records.size(); i++) {
            CallRecord record = records.get(i);
            // record.date is the provider's epoch-millisecond text; a non-numeric value throws
            // NumberFormatException.
            long dateTime = Long.parseLong(record.date);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(dateTime);

            if (periodType == 0) {
                int curHour = cal.get(Calendar.HOUR_OF_DAY);
                if (!list.containsKey(curHour)) {
                    list.put(curHour, record.duration);
                } else {
                    long accValue = list.get(curHour);
                    accValue += record.duration;
                    list.put(curHour, accValue);
                }

            } else {
                int curDay = cal.get(Calendar.DAY_OF_WEEK);
                if (!list.containsKey(curDay)) {
                    list.put(curDay, record.duration);
                } else {
                    long accValue = list.get(curDay);
                    accValue += record.duration;
                    list.put(curDay, accValue);
                }
            }
        }

        return list;
    }


    /**
     * Does nothing if chart, list or context is null. Otherwise it replaces the chart's data, sets
     * the description and axes, and redraws it. Scaling is turned off, so users cannot zoom the
     * bars.
     */
    public static void setupChart(final Context context, BarChart chart, int chartColor, int textSize, Hashtable<Integer, Long> list,
                                  String label, final int periodType) {
        if (chart == null || list == null || context == null)
            return;

        boolean showBarValue = true;

        // If periodType is neither 0 nor 1, the data set has no entries and the chart draws no
        // bars.
        final BarDataSet barDataSet = createBarData(context, chartColor, textSize, list, periodType);
        chart.setData(new BarData(barDataSet));
        final Description description = new Description();
        description.setText(label);
        description.setPosition(0f, 0f);
        chart.setDescription(description);
        chart.getLegend().setEnabled(false);

        chart.setDrawValueAboveBar(showBarValue);
        chart.setScaleEnabled(false);

        final XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setEnabled(true);
        // The hour chart has 24 bars, so its labels are tilted 45 degrees to fit; the seven
        // weekday labels stay flat.
        if (periodType == 0) {
            xAxis.setLabelRotationAngle(45f);
        }
        else {
            xAxis.setLabelRotationAngle(0f);
        }
        xAxis.setTextSize(textSize);

        final YAxis yAxisLeft = chart.getAxisLeft();
        final YAxis yAxisRight = chart.getAxisRight();
        yAxisLeft.setDrawAxisLine(true);
        yAxisLeft.setDrawGridLines(false);
        yAxisLeft.setAxisMinimum(0f);
        // Only the right axis is shown, starting at 0 with about three labels.
        yAxisLeft.setEnabled(false);
        yAxisRight.setDrawAxisLine(true);
        yAxisRight.setDrawGridLines(false);
        yAxisRight.setAxisMinimum(0f);
        yAxisRight.setEnabled(true);
        yAxisRight.setLabelCount(3);
        yAxisRight.setTextSize(12);

        // Axis values are in the call-log duration unit and are formatted by
        // AppUtils.formatShortDuration. The 0 label is left blank, so the baseline shows no text.
        final IAxisValueFormatter formatter = new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axisBase) {
                if (value == 0)
                    return "";

                return AppUtils.formatShortDuration(context, (long) value);
            }
        };
        yAxisRight.setValueFormatter(formatter);

        //set x axis label
        final IAxisValueFormatter formatterX = new IAxisValueFormatter() {

            @Override
            public String getFormattedValue(float value, AxisBase axisBase) {

                for (int i=0; i!=barDataSet.getEntryCount(); i++) {
                    BarEntry entry = barDataSet.getEntryForIndex(i);
                    if (periodType == 0) {
                        if (value == entry.getX() && entry.getData() != null) {
                            String result = entry.getData().toString();
                            // On the hour chart the "4:00" label is suppressed; it belongs to the
                            // first bar, at x = 0.
                            if (!result.equals("4:00")) {
                                return result;
                            }
                        }
                    } else {
                        if (value == entry.getX() && entry.getData() != null)
                            return entry.getData().toString();
                    }
                }

                return "";
            }
        };
        xAxis.setValueFormatter(formatterX);

        chart.setScaleEnabled(false);
        chart.invalidate();
    }


    /**
     * Its getFormattedValue returns an empty string for every bar, so no numbers are printed above
     * the bars, whatever maxValue holds.
     */
    public static class MaxValueFormatter implements IValueFormatter {
        long maxValue = 0;
        public MaxValueFormatter(long p_maxValue) {
            maxValue = p_maxValue;
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return "";
        }
    }


    /**
     * Returns null when list is null. It builds bars at consecutive x positions starting at 0,
     * each carrying its label text as entry data for the x-axis formatter.
     */
    public static BarDataSet createBarData(Context context, int chartColor, int textSize, Hashtable<Integer, Long> list, int periodType) {
        if (list == null)
            return null;

        List<BarEntry> entries = new ArrayList<BarEntry>();

        // The hour layout starts the day at 4:00: x = 0 is 4:00, x = 19 is 23:00, x = 20 is 0:00,
        // and x = 23 is 3:00. All 24 hours get a bar, with 0 for hours that have no key.
        if (periodType == 0) {
            int x = 0;
            int startHour = 4;
            int endHour = 24;

            for (int i=startHour; i!=endHour; i++) {
                if (list.containsKey(i)) {
                    long value = list.get(i);
                    BarEntry a = new BarEntry(x, (value), i + ":00");
                    entries.add(a);
                } else {
                    BarEntry a = new BarEntry(x, (0), i + ":00");
                    entries.add(a);
                }
                x++;
            }

            for (int i=0; i!=startHour; i++) {
                if (list.containsKey(i)) {
                    long value = list.get(i);
                    BarEntry a = new BarEntry(x, (value), i + ":00");
                    entries.add(a);
                } else {
                    BarEntry a = new BarEntry(x, (0), i + ":00");
                    entries.add(a);
                }
                x++;
            }
        }
        else if (periodType == 1) { //Calendar.DAY_OF_WEEK: 1 - sun, 2 -mon, 3 -tue, ... , 7 -sat

            int x = 0;
            for (int i=0; i!=7; i++) {
                int day = i+1;
                if (list.containsKey(day)) {
                    long value = list.get(day);
                    BarEntry a = new BarEntry(x, (value), getDayName(context, day));
                    entries.add(a);
                } else {
                    BarEntry a = new BarEntry(x, (0), getDayName(context, day));
                    entries.add(a);
                }
                x++;
            }
        }


        BarDataSet dataSet = new BarDataSet(entries, "");
        dataSet.setColor(chartColor);
        dataSet.setValueTextSize(textSize);

        // A data set keeps a single value formatter, so the MaxValueFormatter set below replaces
        // this one.
        dataSet.setValueFormatter(new com.github.mikephil.charting.formatter.LargeValueFormatter());

        //find max
        long maxValue = 0;
        for (int key : list.keySet()) {
            long value = list.get(key);
            if (value > maxValue)
                maxValue = value;
        }
        dataSet.setValueFormatter(new MaxValueFormatter(maxValue));

        return dataSet;
    }

    /**
     * Maps the Calendar weekday constants 1 to 7 to their localized short names. Any other value,
     * or an exception while reading the resource, gives an empty string.
     */
    private static String getDayName(Context context, int day) {
        try {
            switch (day) {
                case Calendar.SUNDAY:
                    return context.getString(R.string.sun);
                case Calendar.MONDAY:
                    return context.getString(R.string.mon);
                case Calendar.TUESDAY:
                    return context.getString(R.string.tue);
                case Calendar.WEDNESDAY:
                    return context.getString(R.string.wed);
                case Calendar.THURSDAY:
                    return context.getString(R.string.thu);
                case Calendar.FRIDAY:
                    return context.getString(R.string.fri);
                case Calendar.SATURDAY:
                    return context.getString(R.string.sat);
            }
        }
        catch (Exception e) {}
        return "";
    }
}
