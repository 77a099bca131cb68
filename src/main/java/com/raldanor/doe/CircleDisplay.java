/*
 * Draws one value as a gauge: the constructor loads the band colour array and a font from the
 * app's assets, showValue and setInnerColor only store state and ask for a redraw, and onDraw lays
 * out the inner disc, the band-coloured ring and three lines of text. Every size is scaled from
 * the smaller half of the view, so the gauge fits any width and height. The ring colour is picked
 * through MainActivity.get_quality_index, so the colour array and that method must agree on the
 * number of bands.
 */
package com.raldanor.doe;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring in the colour of the value's air-quality band around an inner disc that shows the value,
 * a title above it and a subtitle below it.
 */
public class CircleDisplay extends View {

    /**
     * Kept as a float, but each use in onDraw casts it to int, which cuts the fraction toward zero
     * (e.g. 87.9 is drawn as 87 and banded as 87).
     */
    float value;
    String title = "", subtitle = "";
    int innerColor = Color.WHITE;
    int[] air_quality_color_array;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleDisplay(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Indexed by the band that get_quality_index returns, so this array needs one entry for
        // every band that method can give.
        air_quality_color_array = getResources().getIntArray(R.array.air_quality_color_array);
        // One Paint serves every shape and text in onDraw, so each drawing step there sets its own
        // style, colour and size before it draws.
        paint.setTypeface(Typeface.createFromAsset(context.getAssets(), "BYekan.ttf"));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setInnerColor(int color) {
        innerColor = color;
        invalidate();
    }

    /**
     * The value is drawn without its fraction. animated only asks for a redraw here.
     */
    public void showValue(float value, String title, String subtitle, boolean animated) {
        this.value = value;
        this.title = title;
        this.subtitle = subtitle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The 5% margin keeps the ring's outer edge inside the view; e.g. a 200×300 px view gives
        // cx 100, cy 150, radius 95 and ring 14.25.
        float radius = Math.min(cx, cy) * 0.95f;
        float ring = radius * 0.15f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(innerColor);
        // The disc stops where the ring begins, so the ring does not overlap the inner colour.
        canvas.drawCircle(cx, cy, radius - ring, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ring);
        paint.setColor(air_quality_color_array[MainActivity.get_quality_index((int) value)]);
        // A stroke is centred on its path, so the oval is inset by half the ring width; with
        // radius 95 and ring 14.25 the path radius is 87.875 and the ring spans 80.75 to 95.
        canvas.drawArc(new RectF(cx - radius + ring / 2, cy - radius + ring / 2, cx + radius - ring / 2,
                cy + radius - ring / 2), 0, 360, false, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextSize(radius * 0.5f);
        // The baseline sits 0.18 radius below the centre so that the digits, drawn above their
        // baseline, look centred in the disc.
        canvas.drawText(String.valueOf((int) value), cx, cy + radius * 0.18f, paint);
        paint.setTextSize(radius * 0.22f);
        canvas.drawText(title, cx, cy - radius * 0.35f, paint);
        canvas.drawText(subtitle, cx, cy + radius * 0.55f, paint);
    }

    public static class Utils {

        /**
         * For example, 15 dp at density 2.0 gives 30 px.
         */
        public static float convertDpToPixel(Resources resources, float dp) {
            // density is pixels per dp, so the product is the pixel size on this screen.
            return dp * resources.getDisplayMetrics().density;
        }
    }
}
