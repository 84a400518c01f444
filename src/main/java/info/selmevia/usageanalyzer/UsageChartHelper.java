/*
 * Turns one app's usage events for the week into per-bucket time totals and draws them as a bar
 * chart. collectUsageTotals sums event durations by hour of day or by weekday. buildBarData lays
 * those totals out as ordered BarEntry objects with text labels, and showUsageChart feeds the
 * resulting data set into a BarChart and configures its axes. The chartType passed to each method
 * must agree: 0 means hourly buckets and 1 means weekday buckets. Each entry carries its label
 * string as entry data, which the x-axis formatter reads back.
 */
package info.selmevia.usageanalyzer;

import android.content.Context;

import com.chaoji.useing.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class UsageChartHelper
{

    /**
     * Sums event.duration into buckets over the events returned for the week. When chartType is 0
     * the keys are 0..23 (HOUR_OF_DAY). Otherwise the keys are 1..7 (DAY_OF_WEEK, with Sunday =
     * 1). Buckets with no events are absent from the table, not zero. When BGService.mainShown is
     * false, usage is not queried and the table comes back empty.
     */
    public static Hashtable<Integer, Long> collectUsageTotals(Context context, String packageName, int chartType)
    {
        List<EventState> eventStatein = new ArrayList<EventState>();
        if ( BGService.mainShown == true )
        {
            eventStatein = UsageStatsHelper.getAppEventsForWeek(context, packageName, false, AppPreferences.includeUninstalledApps, AppPreferences.includeSystemApps);
        }
        else
        {
            eventStatein = new ArrayList<EventState>();
        }


        Hashtable<Integer, Long> totalsByBucket;
        final List<EventState> eventState = eventStatein;


        // Build the lookup tables
        totalsByBucket = new Hashtable<Integer, Long>();

        totalsByBucket.clear();

        for(int j = 0; j != eventState.size(); j++)
        {
            EventState event = eventState.get(j);
            // convert unix timestamp to hour
            long unixTimeMs = event.event.getTimeStamp();
            // Timestamps are epoch milliseconds, bucketed in the default time zone of
            // Calendar.getInstance(). Example: an event at 14:30 local time lasting 600000 adds
            // 600000 to key 14, or to key 2 if it fell on a Monday and chartType is not 0.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(unixTimeMs);
            if ( chartType == 0 )
            {
                int hour = calendar.get(Calendar.HOUR_OF_DAY);
                // The first event in a bucket creates the key, and later events add to it, so the
                // value is the bucket's running sum.
                if ( totalsByBucket.containsKey(hour) == false )
                {
                    totalsByBucket.put(hour, event.duration);
                }
                else
                {
                    long prevTotal = totalsByBucket.get(hour);
                    long newTotal = prevTotal + event.duration;
                    totalsByBucket.put(hour, newTotal);
                }
            }
            else
            {
                // Any chartType other than 0 takes this branch, so chartType 1 and any other value
                // both get weekday keys.
                int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                if ( totalsByBucket.containsKey(dayOfWeek) == false )
                {
                    totalsByBucket.put(dayOfWeek, event.duration);
                }
                else
                {
                    long prevTotal = totalsByBucket.get(dayOfWeek);
                    long newTotal = prevTotal + event.duration;
                    totalsByBucket.put(dayOfWeek, newTotal);
                }
            }
        }
        return totalsByBucket;
    }

    /**
     * Returns null only when the table is null. For chartType 0 it emits 24 bars starting at 4:00:
     * hours 4 to 23 take x 0 to 19 and hours 0 to 3 take x 20 to 23, so hour 9 lands at x 5 and
     * hour 0 at x 20. For chartType 1 it emits 7 bars. Any other chartType adds no entries, giving
     * an empty data set. Missing buckets become bars of height 0.
     */
    public static com.github.mikephil.charting.data.BarDataSet buildBarData(Context context, int color, int textSize, Hashtable<Integer, Long> totalsByBucket, int chartType)
    {
        if ( totalsByBucket != null )
        {
            ArrayList<BarEntry> entries = new ArrayList<>();
            // Only the hourly layout reads startHour and endHour; the weekday loop below uses
            // fixed bounds.
            int startHour = 4;
            int endHour = 24;
            if ( chartType != 0 )
            {
                if ( chartType == 1 )
                {
                    endHour = 8;
                    startHour = 1;
                }
                else
                {
                    startHour = 0;
                }
            }
            // x is the bar position, incremented once per entry so the bars are contiguous.
            int x = 0;

            if ( chartType == 0 )
            {
                for(int i = startHour; i != endHour; i++)
                {
                    if ( totalsByBucket.containsKey(i) == true )
                    {
                        long ms = totalsByBucket.get(i);
                        // The long total becomes the float y value, and the hour label is kept as
                        // entry data for the x-axis formatter.
                        entries.add(new BarEntry(x, ms, i + ":00"));
                    }
                    else
                    {
                        entries.add(new BarEntry(x, 0f, i + ":00"));
                    }

                    x++;
                }

                // Wraps around to hours 0 to 3 after 23, so the day reads from 4:00 through 3:00.
                for(int i = 0; i != startHour; i++)
                {
                    if ( totalsByBucket.containsKey(i) == true )
                    {
                        long ms = totalsByBucket.get(i);
                        entries.add(new BarEntry(x, ms, i + ":00"));
                    }
                    else
                    {
                        entries.add(new BarEntry(x, 0f, i + ":00"));
                    }
                    x++;
                }
            }
            else if ( chartType == 1 )
            {
                for(int i = 0; i != 7; i++)
                {
                    // i from 0 to 6 maps to keys 1 to 7, so Sunday is the first bar (x 0) and
                    // Saturday the last (x 6).
                    int dayOfWeek = i + 1;
                    if ( totalsByBucket.containsKey(dayOfWeek) == true )
                    {
                        long ms = totalsByBucket.get(dayOfWeek);
                        entries.add(new BarEntry(x, ms, getWeekdayName(context, dayOfWeek)));
                    }
                    else
                    {
                        entries.add(new BarEntry(x, 0f, getWeekdayName(context, dayOfWeek)));
                    }

                    x++;
                }
            }
            com.github.mikephil.charting.data.BarDataSet dataset = new com.github.mikephil.charting.data.BarDataSet(entries, "");

            dataset.setColor(color);

            dataset.setValueTextSize((float)textSize);

            // Replaced by the BlankValueFormatter set below, so the values drawn above the bars
            // are empty text.
            dataset.setValueFormatter(new com.github.mikephil.charting.formatter.LargeValueFormatter());

            // maxValue is the largest bucket total over every key in the table, or 0 when the
            // table is empty.
            long maxValue = 0;
            Enumeration<Integer> e = totalsByBucket.keys();
            while ( e.hasMoreElements() )
            {
                int key = e.nextElement();
                long totalValue = totalsByBucket.get(key);
                if ( totalValue > maxValue )
                {
                    maxValue = totalValue;
                }
            }
            dataset.setValueFormatter(new BlankValueFormatter(maxValue));
            return dataset;
        }

        return null;
    }

    /**
     * Maps a Calendar DAY_OF_WEEK constant to its short-name string resource. Any other number, or
     * an exception from getString, gives an empty string.
     */
    private static String getWeekdayName(Context context, int dayOfWeek)
    {
        try
        {
            switch(dayOfWeek)
            {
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
                case Calendar.SUNDAY:
                    return context.getString(R.string.sun);
            }
            return "";
        }
        catch(Exception e)
        {
        }
        return "";
    }

    /**
     * Does nothing if chart, totals or context is null. Because totalsByBucket is checked first,
     * buildBarData returns a data set here, though it holds no entries for an unknown chartType.
     */
    public static void showUsageChart(final Context context, BarChart chart, int color, int textSize, Hashtable<Integer, Long> totalsByBucket, int chartType)
    {
        if ( chart == null || totalsByBucket == null || context == null )
        {
            return;
        }
        final com.github.mikephil.charting.data.BarDataSet dataset = buildBarData(context, color, textSize, totalsByBucket, chartType);


        com.github.mikephil.charting.data.BarData barData = new com.github.mikephil.charting.data.BarData(dataset);

        // The axis settings below are applied after setData, and invalidate at the end redraws
        // with all of them in place.
        chart.setData(barData);


        // An empty description and a hidden legend leave only the bars and axis labels.
        com.github.mikephil.charting.components.Description description = new com.github.mikephil.charting.components.Description();
        description.setText("");
        chart.setDescription(description);

        chart.getLegend().setEnabled(false);

        // Values are placed above the bars, but BlankValueFormatter makes that text empty.
        chart.setDrawValueAboveBar(true);
        chart.setScaleEnabled(false);


        com.github.mikephil.charting.components.XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(com.github.mikephil.charting.components.XAxis.XAxisPosition.BOTTOM);

        xAxis.setEnabled(true);

        if ( chartType == 0 )
        {
            // Hourly labels such as 23:00 are rotated for 24 bars, while weekday names stay flat.
            xAxis.setLabelRotationAngle(45f);
        }
        else
        {
            xAxis.setLabelRotationAngle(0f);
        }

        final com.github.mikephil.charting.data.BarDataSet barDataLocal = dataset;
        final int chartTypeLocal = chartType;
        xAxis.setTextSize(textSize);
        // Maps an axis position back to a label by finding the entry with the same x and returning
        // the label stored as its data. A position with no matching entry gets an empty string.
        xAxis.setValueFormatter(new com.github.mikephil.charting.formatter.IAxisValueFormatter()
        {
            @Override
            public String getFormattedValue(float value, com.github.mikephil.charting.components.AxisBase axisBase)
            {

                for(int j = 0; j != barDataLocal.getEntryCount(); j++)
                {
                    BarEntry entry = barDataLocal.getEntryForIndex(j);
                    if ( chartTypeLocal == 0 )
                    {
                        // the "4:00" label of the daily chart is not shown
                        if ( value == entry.getX() && entry.getData() != null )
                        {
                            // it should be this bar, value equal on x-axis
                            String text = entry.getData().toString();
                            // On the hourly chart the loop moves past the 4:00 entry and, finding
                            // no other entry at that x, returns an empty string.
                            if ( text.equals("4:00") == false )
                            {
                                return text;
                            }
                        }
                    }
                    else
                    {
                        if ( value == entry.getX() && entry.getData() != null )
                        {
                            return entry.getData().toString();
                        }
                    }
                }
                return "";
            }
        });

        com.github.mikephil.charting.components.YAxis leftAxis = chart.getAxisLeft();

        leftAxis.setDrawAxisLine(true);
        leftAxis.setDrawGridLines(false);
        // Both y axes start at 0 so bars share a baseline, but only the right axis is shown.
        leftAxis.setAxisMinimum(0f);
        leftAxis.setEnabled(false);

        com.github.mikephil.charting.components.YAxis rightAxis = chart.getAxisRight();

        rightAxis.setDrawAxisLine(true);
        rightAxis.setDrawGridLines(false);
        rightAxis.setAxisMinimum(0f);
        rightAxis.setEnabled(true);
        // The right axis is the only visible scale and is set to about three labels.
        rightAxis.setLabelCount(3);
        rightAxis.setTextSize(12);
        rightAxis.setValueFormatter(new com.github.mikephil.charting.formatter.IAxisValueFormatter()
        {
            @Override
            public String getFormattedValue(float value, com.github.mikephil.charting.components.AxisBase axisBase)
            {
                // The zero line is left unlabeled.
                if ( value == 0 )
                {
                    return "";
                }
                else
                {
                    // Axis values are totals in milliseconds, so dividing by 1000 passes seconds
                    // to formatShortDuration; for example, 5400000 becomes 5400.
                    return AppUtils.formatShortDuration(context, (long)value / 1000L);
                }
            }

        });
        chart.setScaleEnabled(false);
        chart.invalidate();
    }

    /**
     * Constructed by buildBarData with the largest bucket total, which it keeps in maxValue.
     */
    public static class BlankValueFormatter implements com.github.mikephil.charting.formatter.IValueFormatter
    {
        long maxValue = 0;

        public BlankValueFormatter(long maxValue)
        {
            this.maxValue = maxValue;
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, com.github.mikephil.charting.utils.ViewPortHandler viewPortHandler)
        {
            // to hide the displayed value on top of bar
            return "";
        }
    }
}
