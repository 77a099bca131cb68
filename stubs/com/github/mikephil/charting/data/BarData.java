package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** Plain stand-in for MPAndroidChart's BarData. Bounds are 0 while there are no entries. */
public class BarData {
    /**
     * Only a no-argument constructor exists here; MPAndroidChart's BarData also takes its data
     * sets in a constructor.
     */
    private final List<BarDataSet> dataSets = new ArrayList<>();

    public void addDataSet(BarDataSet set) { dataSets.add(set); }
    public List<BarDataSet> getDataSets() { return dataSets; }

    public int getEntryCount() {
        int n = 0;
        for (BarDataSet s : dataSets) n += s.getEntryCount();
        return n;
    }

    public float getXMin() { return bound(true, false); }
    public float getXMax() { return bound(true, true); }
    public float getYMin() { return bound(false, false); }
    public float getYMax() { return bound(false, true); }

    private float bound(boolean x, boolean max) {
        float r = max ? -Float.MAX_VALUE : Float.MAX_VALUE;
        for (BarDataSet s : dataSets) {
            for (int i = 0; i < s.getEntryCount(); i++) {
                float v = x ? s.getEntryForIndex(i).getX() : s.getEntryForIndex(i).getY();
                r = max ? Math.max(r, v) : Math.min(r, v);
            }
        }
        return getEntryCount() == 0 ? 0f : r;
    }
}
