/*
 * Builds one row of an air-quality scale from XML by inflating its own layout into this
 * PercentRelativeLayout and styling it by the row_index attribute. That index picks the background
 * color, title, range and explanation text from resource arrays, and the explanation's line limit
 * from maxLines, so every array must have an entry for it. Row 3 gives its two title views half
 * the height each, and rows above 3 use white text.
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

public class CustomIndexRowLayout extends PercentRelativeLayout {

    String[] air_quality_texts;
    String[] air_quality_explanation;
    String[] air_quality_range;
    int[] air_quality_color_array;

    Typeface tf_small_4_samll_labels, b_nazaninb_tf;
    LayoutInflater mInflater;
    AutofitTextView title_text, title_text2, range_text, explanation_text;

    /**
     * Line limit for each row index. There are seven entries, so row_index must be 0 to 6; row 2
     * gives the explanation 2 lines and row 4 gives it 4.
     */
    int[] maxLines = new int[]{1, 1, 2, 3, 4,2,2};

    /**
     * Both constructors take an attribute set, because init reads row_index from it.
     */
    public CustomIndexRowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public CustomIndexRowLayout(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
        init(context, set);
    }

    private void init(Context context, AttributeSet attrs) {


        air_quality_color_array = getResources().getIntArray(
                R.array.air_quality_color_array);

        air_quality_texts = getResources().getStringArray(R.array.air_quality_str);
        air_quality_range = getResources().getStringArray(R.array.air_quality_range);
        air_quality_explanation = getResources().getStringArray(R.array.air_quality_explanation);

        b_nazaninb_tf = Typeface.createFromAsset(getContext().getAssets(), "BNaznnBd.ttf");
        tf_small_4_samll_labels = Typeface.createFromAsset(getContext().getAssets(), "BYekan.ttf");


        mInflater = LayoutInflater.from(context);
        // Attaching to this layout returns the layout itself, so the lookups below find the
        // inflated children.
        View view = mInflater.inflate(R.layout.custom_index_row_layout, this, true);


        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomIndexRowLayout, 0, 0);

        // Reads the row_index attribute, with 0 as the default. The value indexes every array below.
        Integer index = typedArray.getInteger(R.styleable.CustomIndexRowLayout_row_index, 0);


        // Recycled right after the only read, since the index has already been copied out.
        typedArray.recycle();

        title_text = view.findViewById(R.id.title_text);
        title_text2 = view.findViewById(R.id.title_text2);
        range_text = view.findViewById(R.id.range_text);
        explanation_text = view.findViewById(R.id.explanation_text);

        // Row 3 splits the row between title_text and title_text2 at 50% height each; other rows
        // keep the heights set in the layout file.
        if (index == 3) {


            PercentRelativeLayout.LayoutParams lp = (PercentRelativeLayout.LayoutParams) title_text.getLayoutParams();
            lp.getPercentLayoutInfo().heightPercent = 0.5f;
            title_text.requestLayout();

            lp = (PercentRelativeLayout.LayoutParams) title_text2.getLayoutParams();
            lp.getPercentLayoutInfo().heightPercent = 0.5f;
            title_text2.requestLayout();
        }

        explanation_text.setMaxLines(maxLines[index]);

        title_text.setTypeface(tf_small_4_samll_labels);
        title_text2.setTypeface(tf_small_4_samll_labels);
        range_text.setTypeface(tf_small_4_samll_labels);
        explanation_text.setTypeface(tf_small_4_samll_labels);

        title_text.setBackgroundColor(air_quality_color_array[index]);
        title_text2.setBackgroundColor(air_quality_color_array[index]);
        range_text.setBackgroundColor(air_quality_color_array[index]);
        explanation_text.setBackgroundColor(air_quality_color_array[index]);

        // Rows 4 to 6 switch all four views to white text, while rows 0 to 3 keep the layout's
        // text color.
        if(index>3){
            title_text.setTextColor(Color.WHITE);
            title_text2.setTextColor(Color.WHITE);
            range_text.setTextColor(Color.WHITE);
            explanation_text.setTextColor(Color.WHITE);
        }

        title_text.setText(air_quality_texts[index]);
        range_text.setText(air_quality_range[index]);
        explanation_text.setText(air_quality_explanation[index]);

    }
}
