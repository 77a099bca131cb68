/*
 * Each change of text, typeface, size cap or view size reruns fit, which binary-searches between
 * the 8sp floor and the cap by laying the text out at each trial size, then applies the result in
 * pixels through the superclass.
 */
package com.lb.auto_fit_textview;

import android.content.Context;
import android.graphics.Typeface;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Plain stand-in for the AutoResizeTextView library class: shrinks the text size until the text
 * fits the view's width, height and max lines, never below 8sp nor above the size set.
 */
public class AutoResizeTextView extends TextView {
    private float maxTextSize;

    public AutoResizeTextView(Context context) {
        this(context, null);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        maxTextSize = getTextSize();
    }

    @Override
    public void setTextSize(int unit, float size) {
        maxTextSize = TypedValue.applyDimension(unit, size, getResources().getDisplayMetrics());
        fit();
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);
        fit();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after) {
        super.onTextChanged(text, start, before, after);
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) fit();
    }

    /** Binary search for the largest size (in px) whose text layout fits the content box. */
    private void fit() {
        int w = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int h = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        if (maxTextSize <= 0 || w <= 0 || h <= 0 || getText() == null) return;
        float lo = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 8, getResources().getDisplayMetrics());
        float hi = Math.max(lo, maxTextSize);
        if (fits(hi, w, h)) {
            lo = hi;
        } else {
            while (hi - lo > 0.5f) {
                float mid = (lo + hi) / 2f;
                if (fits(mid, w, h)) lo = mid; else hi = mid;
            }
        }
        if (Math.abs(getTextSize() - lo) > 0.01f) super.setTextSize(TypedValue.COMPLEX_UNIT_PX, lo);
    }

    private boolean fits(float size, int w, int h) {
        TextPaint paint = new TextPaint(getPaint());
        paint.setTextSize(size);
        CharSequence text = getText();
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, w)
                .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
                .setIncludePad(getIncludeFontPadding())
                .build();
        int maxLines = getMaxLines();
        return (maxLines <= 0 || layout.getLineCount() <= maxLines) && layout.getHeight() <= h;
    }
}
