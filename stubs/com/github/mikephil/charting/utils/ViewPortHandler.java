package com.github.mikephil.charting.utils;

/** Plain stand-in for MPAndroidChart's ViewPortHandler; only passed to value formatters. */
public class ViewPortHandler {
}
