package com.github.mikephil.charting.components;

/** Plain stand-in for MPAndroidChart's YAxis; labels are drawn left of the viewport. */
public class YAxis extends AxisBase {
    public enum YAxisLabelPosition { OUTSIDE_CHART, INSIDE_CHART }

    protected YAxisLabelPosition position = YAxisLabelPosition.OUTSIDE_CHART;
    protected float spaceTop = 10f;
    protected float spaceBottom = 10f;

    public void setPosition(YAxisLabelPosition pos) { position = pos; }
    /** Extra room above the largest value, in percent of the range. */
    public void setSpaceTop(float percent) { spaceTop = percent; }
    public float getSpaceTop() { return spaceTop; }
    public void setSpaceBottom(float percent) { spaceBottom = percent; }
}
