/*
 * Lays children out as a RelativeLayout, sizing those that set a width or height fraction from
 * this layout's size less padding, for the measure pass only.
 */
package androidx.percentlayout.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Plain stand-in for androidx PercentRelativeLayout: a RelativeLayout whose children may size
 * themselves as a fraction of this layout via app:layout_widthPercent / app:layout_heightPercent
 * (top-level fraction attrs declared in the app's res/values/attrs.xml).
 */
public class PercentRelativeLayout extends RelativeLayout {

    public PercentRelativeLayout(Context context) {
        super(context);
    }

    public PercentRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PercentRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof RelativeLayout.LayoutParams) return new LayoutParams((RelativeLayout.LayoutParams) p);
        return new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    /** Sets percent sizes on the children's params for this pass, then restores them. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int h = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            ViewGroup.LayoutParams p = getChildAt(i).getLayoutParams();
            if (!(p instanceof LayoutParams)) continue;
            LayoutParams lp = (LayoutParams) p;
            lp.savedWidth = lp.width;
            lp.savedHeight = lp.height;
            if (lp.info.widthPercent >= 0) lp.width = Math.round(lp.info.widthPercent * w);
            if (lp.info.heightPercent >= 0) lp.height = Math.round(lp.info.heightPercent * h);
        }
        // Unlike androidx, which restores the params in onLayout and measures again when a child
        // ends up too small, this stub restores right after a single measure.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child.getLayoutParams() instanceof LayoutParams)) continue;
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            lp.width = lp.savedWidth;
            lp.height = lp.savedHeight;
        }
    }

    /** Fractions of the parent's size; -1 means unset. */
    public static class PercentLayoutInfo {
        public float widthPercent = -1f;
        public float heightPercent = -1f;
    }

    public static class LayoutParams extends RelativeLayout.LayoutParams {
        private PercentLayoutInfo info = new PercentLayoutInfo();
        private int savedWidth, savedHeight;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            if (attrs == null) return;
            info.widthPercent = readFraction(c, attrs, "layout_widthPercent");
            info.heightPercent = readFraction(c, attrs, "layout_heightPercent");
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(RelativeLayout.LayoutParams source) {
            super(source);
            if (source instanceof LayoutParams) {
                info.widthPercent = ((LayoutParams) source).info.widthPercent;
                info.heightPercent = ((LayoutParams) source).info.heightPercent;
            }
        }

        public PercentLayoutInfo getPercentLayoutInfo() {
            return info;
        }

        /**
         * Only width and height fractions are read here; androidx also reads percent margins and
         * an aspect ratio.
         */
        private static float readFraction(Context c, AttributeSet attrs, String name) {
            int id = c.getResources().getIdentifier(name, "attr", c.getPackageName());
            if (id == 0) return -1f;
            TypedArray a = c.obtainStyledAttributes(attrs, new int[]{id});
            float f = a.getFraction(0, 1, 1, -1f);
            a.recycle();
            return f;
        }
    }
}
