package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Plain stand-in for MPAndroidChart's BarChart: draws bars, value labels, x labels and the left
 * axis inside fixed viewport offsets. No touch, zoom, legend, description or animation.
 */
public class BarChart extends View {
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;
    private int noDataTextColor = Color.BLACK;
    private float offLeft, offTop, offRight, offBottom;
    private boolean touchEnabled = true, dragEnabled = true, scaleEnabled = true, pinchZoom;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Description getDescription() { return description; }
    public Legend getLegend() { return legend; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public BarData getData() { return data; }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public void setNoDataTextColor(int color) { noDataTextColor = color; }
    /**
     * These four flags are only stored and nothing reads them, since this view handles no
     * gestures; in MPAndroidChart they turn touch, panning and zooming on and off.
     */
    public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }
    public void setDragEnabled(boolean enabled) { dragEnabled = enabled; }
    public void setScaleEnabled(boolean enabled) { scaleEnabled = enabled; }
    public void setPinchZoom(boolean enabled) { pinchZoom = enabled; }

    /** Offsets in pixels between the view edges and the plotting area. */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        offLeft = left;
        offTop = top;
        offRight = right;
        offBottom = bottom;
        invalidate();
    }

    /** No animation: the chart is simply redrawn. */
    public void animateY(int durationMillis) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        if (data == null || data.getEntryCount() == 0) {
            setText(null, 12f, noDataTextColor, Paint.Align.CENTER, density);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        float l = offLeft, t = offTop, r = getWidth() - offRight, b = getHeight() - offBottom;
        if (r <= l || b <= t) return;

        // The bottom is the smaller of zero and the lowest value, and setSpaceBottom has no
        // effect; MPAndroidChart lowers the axis minimum by that percentage.
        float yMin = Math.min(0f, data.getYMin());
        float yMax = Math.max(yMin + 1f, data.getYMax());
        yMax += (yMax - yMin) * axisLeft.getSpaceTop() / 100f;
        float xMin = data.getXMin();
        float slot = (r - l) / (data.getXMax() - xMin + 1f);
        float yScale = (b - t) / (yMax - yMin);

        // Left axis grid lines and integer labels.
        int step = Math.max(1, (int) Math.ceil((yMax - yMin) / 5f));
        for (float v = (float) Math.ceil(yMin / step) * step; v <= yMax; v += step) {
            float y = b - (v - yMin) * yScale;
            if (axisLeft.isEnabled() && axisLeft.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                paint.setStrokeWidth(1f);
                canvas.drawLine(l, y, r, y, paint);
            }
            if (axisLeft.isEnabled()) {
                setText(axisLeft.getTypeface(), axisLeft.getTextSize(), axisLeft.getTextColor(), Paint.Align.RIGHT, density);
                canvas.drawText(label(axisLeft, v), l - 4 * density, y + paint.getTextSize() / 3f, paint);
            }
        }

        // Bars with their value labels.
        float base = b - (0f - yMin) * yScale;
        for (int s = 0; s < data.getDataSets().size(); s++) {
            BarDataSet set = data.getDataSets().get(s);
            IValueFormatter f = set.getValueFormatter();
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                float cx = l + (e.getX() - xMin + 0.5f) * slot;
                float top = b - (e.getY() - yMin) * yScale;
                paint.setColor(set.getColor(i));
                canvas.drawRect(cx - slot * 0.425f, Math.min(top, base), cx + slot * 0.425f, Math.max(top, base), paint);
                if (!set.isDrawValuesEnabled()) continue;
                String text = f != null ? f.getFormattedValue(e.getY(), e, s, viewPortHandler) : String.valueOf(e.getY());
                if (text == null || text.isEmpty()) continue;
                setText(set.getValueTypeface(), set.getValueTextSize(), Color.BLACK, Paint.Align.CENTER, density);
                canvas.drawText(text, cx, Math.min(top, base) - 4 * density, paint);
            }
        }

        // X axis line and labels under the bars.
        if (!xAxis.isEnabled()) return;
        if (xAxis.isDrawAxisLineEnabled()) {
            paint.setColor(Color.GRAY);
            paint.setStrokeWidth(density);
            canvas.drawLine(l, base, r, base, paint);
        }
        setText(xAxis.getTypeface(), xAxis.getTextSize(), xAxis.getTextColor(), Paint.Align.CENTER, density);
        for (float x = xMin; x <= data.getXMax(); x++) {
            canvas.drawText(label(xAxis, x), l + (x - xMin + 0.5f) * slot, b + paint.getTextSize() + 4 * density, paint);
        }
    }

    private static String label(AxisBase axis, float value) {
        if (axis.getValueFormatter() == null) return String.valueOf(Math.round(value));
        String s = axis.getValueFormatter().getFormattedValue(value, axis);
        return s == null ? "" : s;
    }

    private void setText(Typeface tf, float sizeDp, int color, Paint.Align align, float density) {
        paint.setTypeface(tf);
        // Sizes arrive in dp and are scaled here; MPAndroidChart components already hold them in
        // pixels.
        paint.setTextSize(sizeDp * density);
        paint.setColor(color);
        paint.setTextAlign(align);
    }
}
