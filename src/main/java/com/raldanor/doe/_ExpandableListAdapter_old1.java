/*
 * Fills an expandable list where each group row is a monitoring station, keyed by name in
 * groupList and looked up in the station_info map. Each group has exactly one child, which draws a
 * bar chart of the station's six pollutant values. The group row shows an expand/collapse arrow,
 * the provider's logo, the station name, the current and daily index values, and a background
 * coloured by the current value's quality category.
 */
package com.raldanor.doe;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;

import com.lb.auto_fit_textview.AutoResizeTextView;

import java.util.List;
import java.util.Map;

public class _ExpandableListAdapter_old1 extends BaseExpandableListAdapter 
{
	private Activity context;
    /**
     * The map is read only with names from groupList, so every listed name must have an entry or
     * the lookups return null.
     */
    private Map<String, Model_station_list_class> station_info;
	private ViewGroup container;
    List<String> groupList;
    /**
     * Both arrays are loaded once from resources; the colours are indexed by quality category, and
     * the pollutant labels by the positions remapped in getChildView.
     */
    int [] air_quality_color_array;
    String [] pollutant_text_array;
 
    public _ExpandableListAdapter_old1(Activity context, ViewGroup container, Map<String, Model_station_list_class> station_info, List<String> groupList) 
    {
        this.context = context;
        this.container = container;
        this.groupList=groupList;
        this.station_info=station_info;
        air_quality_color_array=container.getResources().getIntArray(R.array.air_quality_color_array);
        pollutant_text_array=container.getResources().getStringArray(R.array.pollutant_text_array);
    }
    
    @Override
    public Object getChild(int groupPosition, int childPosititon) 
    {
    	// childPosition is ignored because each group has exactly one child, the station's own
    	// data.
    	String station_name = groupList.get(groupPosition);
        return station_info.get(station_name);
    }
 
    @Override
    public long getChildId(int groupPosition, int childPosition) 
    {
        // Always 0 in practice, since getChildrenCount returns 1.
        return childPosition;
    }
 
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) 
    {
    	String[] pollutant_names=new String [6];
    	float[] pollutant_values=new float [6];
    	
    	String station_name = (String) getGroup(groupPosition);
        Model_station_list_class station_info_curr=station_info.get(station_name);
        
        // The chart order is PM2.5, PM10, CO, NO2, O3, SO2, taken from label positions 0, 1, 5, 4,
        // 2, 3. Values are truncated to whole numbers before being stored as floats, so 12.7 plots
        // as 12.
        pollutant_names[0]=pollutant_text_array[0];
        pollutant_values[0]=station_info_curr.pm2_5.intValue();
        pollutant_names[1]=pollutant_text_array[1];
        pollutant_values[1]=station_info_curr.pm10.intValue();
        pollutant_names[2]=pollutant_text_array[5];
        pollutant_values[2]=station_info_curr.co.intValue();
        pollutant_names[3]=pollutant_text_array[4];
        pollutant_values[3]=station_info_curr.no2.intValue();
        pollutant_names[4]=pollutant_text_array[2];
        pollutant_values[4]=station_info_curr.o3.intValue();
        pollutant_names[5]=pollutant_text_array[3];
        pollutant_values[5]=station_info_curr.so2.intValue();
        
        LayoutInflater inflater = context.getLayoutInflater();
        if (convertView == null) 
        {
            // A recycled view is reused as is, and the chart is rebuilt on it below every time.
            convertView = inflater.inflate(R.layout.child_item, container,false);
        }
        
        BarChartParticles pollution_station_chart_particles=new BarChartParticles(context, convertView, R.id.graph_bar_particles);
        // A new chart object is bound to the row's graph view on every call and fills it with the
        // six labels and values.
        pollution_station_chart_particles.setupChart(pollution_station_chart_particles.getData(pollutant_names, pollutant_values));
        
        return convertView;
    }
 
    @Override
    public int getChildrenCount(int groupPosition) 
    {
    	//this return value should always be 1 for showing only the graph on the child view
    	return 1;
    }
 
    @Override
    public Object getGroup(int groupPosition) 
    {
        return groupList.get(groupPosition);
    }
 
    @Override
    public int getGroupCount() 
    {
        return groupList.size();
    }
 
    @Override
    public long getGroupId(int groupPosition) 
    {
        return groupPosition;
    }
    
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) 
    {
        Typeface typeface_b_nazanin_bold=Typeface.createFromAsset(context.getAssets(),"BNaznnBd.ttf");
        Typeface typeface_b_nazanin=Typeface.createFromAsset(context.getAssets(),"BNazanin.ttf");
        Typeface typeface_b_yekan=Typeface.createFromAsset(context.getAssets(),"BYekan.ttf");
        String station_name=(String) getGroup(groupPosition);
        Model_station_list_class station_info_curr=station_info.get(station_name);
        if (convertView == null) 
       	{
       	    String serviceString = Context.LAYOUT_INFLATER_SERVICE;
       	    LayoutInflater li = (LayoutInflater)context.getSystemService(serviceString);
       	    convertView = li.inflate(R.layout.group_item1, container, false);
       	}
        
        ImageView arrow_image=convertView.findViewById(R.id.arrow_image);
        if(isExpanded)
        {
        	arrow_image.setImageResource(R.drawable.arrow_up_green);
        }
        else
        {
        	arrow_image.setImageResource(R.drawable.arrow_down_green);
        }
        ImageView provider_logo=convertView.findViewById(R.id.provider_image);
        // The logo is chosen by substring match on the provider string. If neither "doe" nor "aqc"
        // matches, the image is left as it was, which may be the logo of a recycled row.
        if(station_info_curr.provider.contains("doe"))
        {
            provider_logo.setImageResource(R.drawable.logo_image_doe_green);
        }
        else if(station_info_curr.provider.contains("aqc"))
        {
            provider_logo.setImageResource(R.drawable.logo_image_aqc_green);
        }
        
        AutoResizeTextView station_name_textview=convertView.findViewById(R.id.station_name);
        station_name_textview.setTypeface(typeface_b_nazanin_bold);
        station_name_textview.setText(station_name);
        

        AutoResizeTextView station_psi_curr_val_textview=convertView.findViewById(R.id.station_psi_curr_val);
        station_psi_curr_val_textview.setTypeface(typeface_b_yekan);
        station_psi_curr_val_textview.setText(String.valueOf(station_info_curr.psi_curr));

        
        AutoResizeTextView station_psi_today_val_textview=convertView.findViewById(R.id.station_psi_today_val);
        station_psi_today_val_textview.setTypeface(typeface_b_yekan);
        station_psi_today_val_textview.setText(String.valueOf(station_info_curr.psi_today));
        
        // The category from MainActivity indexes air_quality_color_array. For categories above 3
        // the text turns white so it stays readable on the darker colours.
        int quality_index=MainActivity.get_quality_index(station_info_curr.psi_curr);
        
        AutoResizeTextView station_psi_curr_textview=convertView.findViewById(R.id.station_psi_curr);
        if (quality_index>3)
        {
        	station_psi_curr_val_textview.setTextColor(Color.WHITE);
        	station_psi_curr_textview.setTextColor(Color.WHITE);
        }
        else
        {
        	station_psi_curr_val_textview.setTextColor(Color.BLACK);
        	station_psi_curr_textview.setTextColor(Color.BLACK);
        }
        // Both current-value labels use layered backgrounds, and only the layer with the given id
        // is recoloured. That lets the top and bottom halves share the category colour.
        GradientDrawable curr_psi_color_group_item_top_drawable=(GradientDrawable)((LayerDrawable)station_psi_curr_val_textview.getBackground()).findDrawableByLayerId(R.id.background_group_item_curr_top_drawable);
        curr_psi_color_group_item_top_drawable.setColor(air_quality_color_array[quality_index]);
              
        GradientDrawable curr_psi_color_group_item_bottom_drawable=(GradientDrawable)((LayerDrawable)station_psi_curr_textview.getBackground()).findDrawableByLayerId(R.id.background_group_item_curr_bottom_drawable);
        curr_psi_color_group_item_bottom_drawable.setColor(air_quality_color_array[quality_index]);
    
        return convertView;
    }
 
    @Override
    public boolean hasStableIds() 
    {
        // Ids are group and child positions, so they stay stable only while groupList keeps its
        // order.
        return true;
    }
 
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) 
    {
        return true;
    }
}
