/*
 * Wraps a Spinner found inside a parent view and fills it with names taken from regions, provinces
 * or plain strings. Each constructor only stores its inputs, and init_spinner must be called
 * afterwards to attach an adapter. That adapter applies a bold asset font, right alignment,
 * screen-size padding and a dp-based drop-down width, then restores selected_position. Each
 * selection change stores the new position and calls setOnItemSelected, an empty hook for
 * subclasses. Errors are caught and logged under TAG instead of being thrown.
 */
package com.raldanor.doe;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

public class CustomPersianSpinner {

    Spinner spinner;
    /**
     * selected_position is read when init_spinner runs and updated on each selection;
     * selected_text_color stays black for constructors that do not take it.
     */
    int selected_position, drop_down_width, selected_text_color = Color.BLACK;
    String TAG, items[];

    View parent;

    public CustomPersianSpinner(View parent, int id, List<Model_region_info_class> itemsArray,
                                int selected_position, int drop_down_width, String TAG) {

        // Finds the spinner in parent and prefixes each name with three spaces. Any exception,
        // such as from a null list, is logged with the TAG parameter and leaves the later fields
        // unset.
        try {

            this.parent = parent;
            spinner = parent.findViewById(id);
            items = new String[itemsArray.size()];

            for (int i = 0; i < itemsArray.size(); i++)
                items[i] = "   " + itemsArray.get(i).name;

            this.selected_position = selected_position;
            this.drop_down_width = drop_down_width;
            this.TAG = TAG;
        } catch (Exception err) {
            Log.d(TAG, err.getMessage());
        }

    }

    public CustomPersianSpinner(View parent, int id, List<Model_region_info_class> itemsArray,
                                int selected_position, int drop_down_width,int selected_text_color, String TAG) {

        try {

            this.parent = parent;
            spinner = parent.findViewById(id);
            items = new String[itemsArray.size()];

            for (int i = 0; i < itemsArray.size(); i++)
                items[i] = "   " + itemsArray.get(i).name;

            this.selected_position = selected_position;
            this.drop_down_width = drop_down_width;
            this.selected_text_color = selected_text_color;
            this.TAG = TAG;
        } catch (Exception err) {
            Log.d(TAG, err.getMessage());
        }

    }


    public CustomPersianSpinner(View parent, int id, Model_province_info_class[] itemsArray,
                                int selected_position, int drop_down_width,int selected_text_color, String TAG) {

        try {

            this.parent = parent;
            spinner = parent.findViewById(id);
            items = new String[itemsArray.length];

            for (int i = 0; i < itemsArray.length; i++)
                items[i] = "   " + itemsArray[i]._name;

            this.selected_position = selected_position;
            this.drop_down_width = drop_down_width;
            this.selected_text_color = selected_text_color;
            this.TAG = TAG;
        } catch (Exception err) {
            Log.d(TAG, err.getMessage());
        }

    }

    public CustomPersianSpinner(View parent, int id, Model_region_info_class[] itemsArray,
                                int selected_position, int drop_down_width, String TAG) {

        try {

            this.parent = parent;
            spinner = parent.findViewById(id);
            items = new String[itemsArray.length];

            for (int i = 0; i < itemsArray.length; i++)
                items[i] = "   " + itemsArray[i].name;

            this.selected_position = selected_position;
            this.drop_down_width = drop_down_width;
            this.TAG = TAG;
        } catch (Exception err) {
            Log.d(TAG, err.getMessage());
        }

    }

    /**
     * Uses the given strings as they are, without the three-space prefix.
     */
    public CustomPersianSpinner(View parent, int id, String[] itemsArray,
                                int selected_position, int drop_down_width, String TAG) {

        try {

            this.parent = parent;
            spinner = parent.findViewById(id);
            items = itemsArray;

            this.selected_position = selected_position;
            this.drop_down_width = drop_down_width;
            this.TAG = TAG;
        } catch (Exception err) {
            Log.d(TAG, err.getMessage());
        }

    }


    /**
     * Must run after construction; until it does, the spinner has no adapter from this class.
     */
    public void init_spinner() {

        try {

            float density = parent.getContext().getResources().getDisplayMetrics().density;

            final ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                    parent.getContext(), R.layout.custom_spinner_item_style, items) {

                String Path2font_BNaznnBd = "BNaznnBd.ttf";
                Typeface b_nazaninb_tf;

                {
                    // The font is loaded once per adapter rather than on each getView call.
                    b_nazaninb_tf = Typeface.createFromAsset(
                            parent.getContext().getAssets(), Path2font_BNaznnBd);
                }

                // Affects default (closed) state of the spinner
                @Override
                public View getView(int position, View convertView,
                                    ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    int layout = getContext().getResources().getConfiguration().screenLayout;

                    int padding_spinner = 50;
                    // Keeps only the screen-size bits. Small and normal screens get 50 px of right
                    // padding, large and xlarge get 100, and an undefined size keeps the default
                    // of 50. The value is in raw pixels and is not scaled by density.
                    layout = layout & Configuration.SCREENLAYOUT_SIZE_MASK;
                    switch (layout) {
                        case Configuration.SCREENLAYOUT_SIZE_SMALL:
                        case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                            padding_spinner = 50;
                            break;
                        case Configuration.SCREENLAYOUT_SIZE_LARGE:
                        case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                            padding_spinner = 100;
                            break;
                    }


                    ((TextView) view).setTextColor(selected_text_color);
                    ((TextView) view).setPadding(0, 0, padding_spinner, 0);
                    ((TextView) view).setTypeface(b_nazaninb_tf);
                    ((TextView) view).setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    return view;
                }

                // Affects opened state of the spinner
                @Override
                public View getDropDownView(int position, View convertView,
                                            ViewGroup parent) {
                    // Drop-down rows get only the font, so they keep the item layout's color,
                    // padding and gravity.
                    View view = super.getDropDownView(position, convertView,
                            parent);
                    ((TextView) view).setTypeface(b_nazaninb_tf);
                    return view;
                }
            };

            // drop_down_width is in dp: 200 on a screen with density 2.0 becomes 400 px.
            spinner.setDropDownWidth((int) (drop_down_width * density));
            spinner.setAdapter(dataAdapter);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // Stored so that a later init_spinner call restores this choice.
                    selected_position = position;

                    setOnItemSelected();
                }

                // When nothing is selected, selected_position keeps its last value.
                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // The listener is already attached, so a selection applied here can reach
            // setOnItemSelected.
            spinner.setSelection(selected_position);
        } catch (Exception err) {
            Log.d(TAG, err.getMessage());
        }
    }

    /**
     * Empty here; override it to react after selected_position has been updated.
     */
    public void setOnItemSelected() {

    }

    public void clearAllItems(){

        // Removes all items, and init_spinner must be called again to show them.
        spinner.setAdapter(null);
    }

    public void setSelectedItem(int selection){

        spinner.setSelection(selection);
    }
    /**
     * Counts the spinner's child views, not the adapter's items.
     */
    public int getChildCount(){
        return spinner.getChildCount();
    }
}
