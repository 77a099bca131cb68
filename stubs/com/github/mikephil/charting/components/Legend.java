package com.github.mikephil.charting.components;

/** Plain stand-in for MPAndroidChart's Legend (not drawn). */
public class Legend extends ComponentBase {
}
