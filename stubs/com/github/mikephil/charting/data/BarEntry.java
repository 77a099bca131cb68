package com.github.mikephil.charting.data;

/** Plain stand-in for MPAndroidChart's BarEntry. */
public class BarEntry extends Entry {
    public BarEntry(float x, float y) {
        super(x, y);
    }
}
