package com.github.mikephil.charting.components;

/** Plain stand-in for MPAndroidChart's Description (not drawn). */
public class Description extends ComponentBase {
}
