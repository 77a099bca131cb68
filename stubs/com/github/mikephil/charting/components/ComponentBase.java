package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

/** Plain stand-in for MPAndroidChart's ComponentBase. Text size is in dp, kept within 6..24. */
public class ComponentBase {
    protected boolean enabled = true;
    protected Typeface typeface;
    protected float textSize = 10f;
    protected int textColor = Color.BLACK;

    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isEnabled() { return enabled; }
    public void setTypeface(Typeface tf) { typeface = tf; }
    public Typeface getTypeface() { return typeface; }
    /**
     * MPAndroidChart converts this size to pixels, so its getTextSize returns pixels, not dp.
     */
    public void setTextSize(float size) { textSize = Math.max(6f, Math.min(24f, size)); }
    public float getTextSize() { return textSize; }
    public void setTextColor(int color) { textColor = color; }
    public int getTextColor() { return textColor; }
}
