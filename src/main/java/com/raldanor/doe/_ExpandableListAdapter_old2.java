/*
 * Adapts a list of station names and a name-to-model map for an ExpandableListView. Each group row
 * shows one station's name, provider logo and two index values, each framed in the color of its
 * quality band. Each group has exactly one child, which draws a six-bar pollutant chart. Both
 * getGroupView and getChildView find the model by looking up the group's name in station_info, so
 * every name in groupList must be a key there. Colors and pollutant labels are read from resources
 * once in the constructor and shared by all rows.
 */
package com.raldanor.doe;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;

import com.lb.auto_fit_textview.AutoResizeTextView;

import java.util.List;
import java.util.Map;

public class _ExpandableListAdapter_old2 extends BaseExpandableListAdapter {

    private Activity context;
    private Map<String, Model_station_list_class> station_info;
    List<String> groupList;
    private ViewGroup container;
    /**
     * Indexed by the quality band that MainActivity.get_quality_index returns, so every band it
     * can return must be a valid index into this array.
     */
    int[] air_quality_color_array;
    String[] pollutant_text_array;

    public _ExpandableListAdapter_old2(Activity context,
                                       ViewGroup container,
                                       Map<String, Model_station_list_class> station_info,
                                       List<String> groupList) {
        this.context = context;
        this.container = container;
        this.groupList = groupList;
        this.station_info = station_info;

        // Resources are taken from the container view, and both arrays are loaded once here
        // instead of on every row.
        air_quality_color_array = container.getResources().getIntArray(R.array.air_quality_color_array);
        pollutant_text_array = container.getResources().getStringArray(R.array.pollutant_text_array);
    }

    /**
     * Every group has a single child, so childPosition is ignored and the child object is the
     * whole station model.
     */
    public Object getChild(int groupPosition, int childPosition) {
        return station_info.get(groupList.get(groupPosition));
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // The six slots fix the order of the bars: PM2.5, PM10, CO, NO2, O3, SO2.
        String[] text_pollutants = new String[6];
        float[] val_pollutants = new float[6];
        String positionName = (String) getGroup(groupPosition);
        Model_station_list_class obj = station_info.get(positionName);

        // Label indexes differ from slot indexes because the resource array is stored in another
        // order. For example, slot 2 holds CO with label 5 and slot 4 holds O3 with label 2, so
        // pollutant_text_array needs at least six entries.
        text_pollutants[0] = pollutant_text_array[0];
        val_pollutants[0]  = obj.pm2_5;
        text_pollutants[1] = pollutant_text_array[1];
        val_pollutants[1]  = obj.pm10;
        text_pollutants[2] = pollutant_text_array[5];
        val_pollutants[2]  = obj.co;
        text_pollutants[3] = pollutant_text_array[4];
        val_pollutants[3]  = obj.no2;
        text_pollutants[4] = pollutant_text_array[2];
        val_pollutants[4]  = obj.o3;
        text_pollutants[5] = pollutant_text_array[3];
        val_pollutants[5]  = obj.so2;

        LayoutInflater inflater = context.getLayoutInflater();

        // A recycled child view is reused as it is, but the chart below is rebuilt on every call,
        // so it always shows the current station's values.
        if (convertView == null) {
            // Inflating against container without attaching takes layout params from it and leaves
            // the parent to the ExpandableListView.
            convertView = inflater.inflate(R.layout.child_item, container, false);
                }
        BarChartParticles myBarChart = new BarChartParticles(context, convertView, R.id.graph_bar_particles);
        myBarChart.setupChart(myBarChart.getData(text_pollutants, val_pollutants));

        return convertView;
    }

    /**
     * One child per group, which matches getChild ignoring childPosition.
     */
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    public Object getGroup(int groupPosition) {
        return groupList.get(groupPosition);
    }

    public int getGroupCount() {
        return groupList.size();
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // The typefaces are loaded from assets again on every call to this method.
        Typeface typeface_bold = Typeface.createFromAsset(context.getAssets(), "BNaznnBd.ttf");
        Typeface typeface_normal = Typeface.createFromAsset(context.getAssets(), "BNazanin.ttf");
        Typeface typeface_yekan = Typeface.createFromAsset(context.getAssets(), "BYekan.ttf");

        String positionName = (String) getGroup(groupPosition);
        Model_station_list_class obj = station_info.get(positionName);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.group_item3, container, false);
        }

        ImageView arrowImage = convertView.findViewById(R.id.arrow_image);
        if (isExpanded) {
            arrowImage.setImageResource(R.drawable.arrow_up_black);
        } else {
            arrowImage.setImageResource(R.drawable.arrow_down_black);
        }

        ImageView imageView = convertView.findViewById(R.id.provider_image);
        // The "doe" test runs first, so a provider containing both strings gets that logo. A
        // provider matching neither keeps whatever image the recycled view last showed.
        if (obj.provider.contains("doe")) {
            imageView.setImageResource(R.drawable.logo_image_doe_green);
        } else if (obj.provider.contains("aqc")) {
            imageView.setImageResource(R.drawable.logo_image_aqc_green);
                }

        AutoResizeTextView textView1 = convertView.findViewById(R.id.station_name);
        textView1.setTypeface(typeface_bold);
        textView1.setText(positionName);

        AutoResizeTextView textView2a = convertView.findViewById(R.id.station_psi_curr_val);
        textView2a.setTypeface(typeface_yekan);
        textView2a.setText("شاخص اکنون: "+obj.psi_curr);

        AutoResizeTextView textView2b = convertView.findViewById(R.id.station_psi_today_val);
        textView2b.setTypeface(typeface_yekan);
        textView2b.setText("شاخص امروز: "+obj.psi_today);

        // 5 dp converted to pixels for the current screen, for example 10 px at density 2.0.
        int strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                context.getResources().getDisplayMetrics());

        GradientDrawable gradientDrawable;
        // The text view's background must be a LayerDrawable holding a GradientDrawable layer with
        // this id. Only that layer's stroke is recolored, to the color of the current index's
        // band.
        gradientDrawable = (GradientDrawable) ((LayerDrawable) textView2a.getBackground()).findDrawableByLayerId(R.id.background_group_item_psi_drawable);
        gradientDrawable.setStroke(strokeWidth, air_quality_color_array[MainActivity.get_quality_index(obj.psi_curr)]);

        gradientDrawable = (GradientDrawable) ((LayerDrawable) textView2b.getBackground()).findDrawableByLayerId(R.id.background_group_item_psi_drawable);
        gradientDrawable.setStroke(strokeWidth, air_quality_color_array[MainActivity.get_quality_index(obj.psi_today)]);

        return convertView;
    }

    /**
     * Ids are plain positions (see getGroupId and getChildId), so they stay stable only while
     * groupList keeps its order.
     */
    public boolean hasStableIds() {
        return true;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
