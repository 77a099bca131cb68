/*
 * Builds and styles a non-interactive bar chart of particle readings on an MPAndroidChart BarChart
 * found inside a parent view. getData turns label and value arrays into a single data set,
 * colouring each bar from a resource colour array through MainActivity.get_quality_index, and
 * keeps the labels for the x-axis formatter. setupChart then installs that data and sets up axes,
 * fonts and a one-second vertical animation. getData should run before labels are drawn, or they
 * come out empty. The context must be a MainActivity because setupChart casts it to read display
 * metrics.
 */
package com.raldanor.doe;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class BarChartParticles {
    String Tag = "BarChartParticles";
    String[] mXVals;
    Context context;
    View parent;
    BarChart mBarChart;
    /**
     * Bar colours, indexed by the quality index of each value; an index past the end of this array
     * makes getData throw.
     */
    int[] air_quality_color_array;
    /**
     * Extents of the data most recently built by getData; they hold 1, 0 and 1 until it runs.
     */
    float
            x_max = 1,
            y_min = 0,
            y_max = 1;

    Typeface persian_font;

    public BarChartParticles(Context context, View parent,int bar_chart_id) {
        this.context = context;
        this.parent = parent;
        air_quality_color_array = parent.getResources().getIntArray(R.array.air_quality_color_array);
        mBarChart = this.parent.findViewById(bar_chart_id);
        Typeface.createFromAsset(this.context.getAssets(), "BNaznnBd.ttf");
        persian_font = Typeface.createFromAsset(this.context.getAssets(), "BNazanin.ttf");
    }


    public void setupChart(BarData data) {
        mBarChart.getDescription().setEnabled(false);
        mBarChart.setTouchEnabled(false);
        mBarChart.setDragEnabled(false);
        mBarChart.setScaleEnabled(false);
        mBarChart.setPinchZoom(false);

        DisplayMetrics dm = new DisplayMetrics();
        ((MainActivity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Density relative to 320 dpi: 480 dpi gives 1.5, so the left offset becomes 120 px. Only
        // the left offset, which holds the y labels, scales; the other offsets stay fixed pixels.
        float scale_factor = dm.densityDpi / 320f;

        mBarChart.setViewPortOffsets(80*scale_factor, 50, 20, 80);
        mBarChart.setData(data);
        mBarChart.setNoDataTextColor(Color.BLACK);

        Legend l = mBarChart.getLegend();
        l.setEnabled(false);

        XAxis xAxis = mBarChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setTypeface(persian_font);
        xAxis.setTextSize(15f);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(false);
        xAxis.setGranularityEnabled(true);

        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                try {
                    // Entry x values are the indexes 0 to n-1 from getData, so truncating the axis
                    // value picks the matching label. A null label array or an index out of range
                    // is caught and gives an empty label.
                    return mXVals[(int) value];
                } catch (Exception e) {
                    if(e.getMessage() != null)
                        Log.d(Tag, "setXValueFormatter: " + e.getMessage());
                }
                return "";
            }
        });

        YAxis yAxisLeft = mBarChart.getAxisLeft();
        yAxisLeft.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        yAxisLeft.setTypeface(persian_font);
        yAxisLeft.setTextColor(Color.BLACK);
        yAxisLeft.setTextSize(22f);
        yAxisLeft.setDrawGridLines(true);
        yAxisLeft.setDrawAxisLine(false);
        yAxisLeft.setGranularityEnabled(true);
        // Pads the y range by 10 percent above and below so bars and their value labels are not
        // clipped.
        yAxisLeft.setSpaceTop(10f);
        yAxisLeft.setSpaceBottom(10f);
        YAxis yAxisRight = mBarChart.getAxisRight();
        yAxisRight.setEnabled(false);

        mBarChart.animateY(1000);
    }

    /**
     * Stores the labels for the x-axis formatter and builds one bar per value, using each value's
     * position as its x, so labels and values must line up by index.
     */
    BarData getData(String[] mXVals, float[] values) {

        this.mXVals = mXVals;
        List<BarEntry> entries = new ArrayList<>();
        List<Integer> entry_colors = new ArrayList<>();

        for (int i = 0; i < values.length; i++) {
            entries.add(new BarEntry(i, values[i]));
            // The value is truncated before the quality lookup, so 35.9 is rated as 35.
            entry_colors.add(air_quality_color_array[MainActivity.get_quality_index((int) values[i])]);
        }
        BarDataSet dataset = new BarDataSet(entries, "DataSet");
        dataset.setColors(entry_colors);
        dataset.setDrawValues(true);//set true to show values on each bar
        dataset.setValueFormatter(new MyValueFormatter());
        dataset.setValueTextSize(22f);
        dataset.setValueTypeface(persian_font);

        BarData data = new BarData();
        data.addDataSet(dataset);

        // Records the built data's extents in the fields above.
        x_max = data.getXMax();
        y_min = data.getYMin();
        y_max = data.getYMax();

        return data;
    }

    /**
     * Formats bar value labels as whole numbers with thousands grouping, so 1234.6 shows as
     * "1,235".
     */
    public class MyValueFormatter implements IValueFormatter {
        private DecimalFormat mFormat;

        public MyValueFormatter() {
            mFormat = new DecimalFormat("###,###,###");
        }

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            // Bars with a value of zero get no label.
            if (value == 0)
                return "";
            return mFormat.format(value);
        }
    }


}
