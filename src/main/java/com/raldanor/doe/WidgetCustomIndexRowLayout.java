/*
 * Custom row view for a pollutant table. Each instance inflates its row layout into itself and
 * picks its pollutant label from the row_index XML attribute. Later, set_recommendation_text gives
 * it a quality index and a recommendation, and colors both cells from the air quality color array.
 * Row index 0 acts as a header row, with white cells, bold type and a fixed heading text.
 */
package com.raldanor.doe;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.percentlayout.widget.PercentRelativeLayout;

import me.grantland.widget.AutofitTextView;

public class WidgetCustomIndexRowLayout extends PercentRelativeLayout {
    Context context;
    AutofitTextView pollutant_text, recommendation_text;
    String[] pollutant_str;
    int[] air_quality_color_array;
    /**
     * Caps the recommendation cell at four lines. It is applied only once, in init, so changing
     * the field afterwards does not affect a row that is already inflated.
     */
    int maxLines = 4;

    public WidgetCustomIndexRowLayout( Context context, AttributeSet attrs) {
        super(context, attrs);
		this.context = context;
        init(context, attrs);
    }

    public WidgetCustomIndexRowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
		this.context = context;
        init(context, attrs);
    }

    /**
     * Inflates the row layout and sets up the pollutant and recommendation texts
     * from the styled pollutant index.
     */
    private void init( final Context context, AttributeSet attrs) {
        // Both arrays are indexed directly by numbers: the color array by air quality index in
        // set_recommendation_text, and the string array by row_index in init. Each must therefore
        // be long enough for every index it receives.
        air_quality_color_array = this.getResources().getIntArray(R.array.air_quality_color_array);
        pollutant_str=getResources().getStringArray(R.array.pollutant_str);
        Typeface.createFromAsset(this.getContext().getAssets(), "BNaznnBd.ttf");
        Typeface format_2 = Typeface.createFromAsset(this.getContext().getAssets(), "BYekan.ttf");
        View view = LayoutInflater.from (context).inflate (R.layout.widget_custom_index_row_layout, this, true);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomIndexRowLayout,0, 0);
        // row_index defaults to 0 when the attribute is absent, which makes the row render as the
        // header.
        final Integer main_text = a.getInteger(R.styleable.CustomIndexRowLayout_row_index, 0);
        a.recycle();
        pollutant_text = view.findViewById(R.id.pollutant_text);
        recommendation_text = view.findViewById(R.id.recommendation_text);
        recommendation_text.setMaxLines(maxLines);

        pollutant_text.setTypeface(format_2);
        recommendation_text.setTypeface(format_2);

        pollutant_text.setText(pollutant_str[main_text]);
        // Row 0 replaces the regular styling with white backgrounds, bold type and a fixed Persian
        // heading where a recommendation would otherwise go.
        if(main_text==0){
            pollutant_text.setBackgroundColor(Color.WHITE);
            recommendation_text.setBackgroundColor(Color.WHITE);
            pollutant_text.setTypeface(format_2, Typeface.BOLD);
            recommendation_text.setTypeface(format_2, Typeface.BOLD);

            recommendation_text.setText("دستورالعمل‌های احتیاطی");
        }
    }



    public void set_recommendation_text(int air_quality_index,String recommendation_str) {
        // The same index picks the background for both cells. For example, index 5 uses the sixth
        // entry of the color array.
        pollutant_text.setBackgroundColor(air_quality_color_array[air_quality_index]);
        recommendation_text.setBackgroundColor(air_quality_color_array[air_quality_index]);
        // Indices above 3 switch both texts to white.
        if(air_quality_index>3) {
            pollutant_text.setTextColor(Color.WHITE);
            recommendation_text.setTextColor(Color.WHITE);
        }
        // Indices 0 and 1 replace the caller's recommendation with fixed Persian texts, so the
        // passed string is shown only from index 2 upward.
        if(air_quality_index == 0)
            recommendation_str="بدون داده";
        else if(air_quality_index == 1)
            recommendation_str="ندارد";

        recommendation_text.setText(recommendation_str);
    }
}
