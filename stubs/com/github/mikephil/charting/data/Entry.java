package com.github.mikephil.charting.data;

/** Plain stand-in for MPAndroidChart's Entry. */
public class Entry {
    /**
     * Fixed at construction: unlike MPAndroidChart's Entry, there are no setters or attached data.
     */
    private final float x, y;

    public Entry(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() { return x; }
    public float getY() { return y; }
}
