/*
 * Shows one expandable row per station name in groupList, reading each station's data from the
 * station_info map. Each group has exactly one child, a bar chart of six pollutant values. The
 * group header shows the expand arrow, owner logo, name, current and today PSI, and a background
 * tinted by air-quality class. The constructor casts the Activity to MainActivity and loads all
 * logos once from its database, so the context must be a MainActivity, and later logo changes are
 * not seen by this adapter.
 */
package com.raldanor.doe;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;

import com.lb.auto_fit_textview.AutoResizeTextView;

import java.util.List;
import java.util.Map;

public class ExpandableListAdapter extends BaseExpandableListAdapter {

	public static final String TAG = "ExpandableListAdapter2";

	private Activity context;
	private Map<String, Model_station_list_class> station_info;
	/**
	 * Order of the groups. Each entry must be a key of station_info, because getChildView and
	 * getGroupView read the model from it without a null check.
	 */
	List<String> groupList;
	/**
	 * Indexed by MainActivity.get_quality_index in getGroupView.
	 */
	int[] air_quality_color_array;
	Map<Integer, Model_logo_class> logos;
	/**
	 * Needs at least six labels, since getChildView reads indices 0 to 5.
	 */
	String[] pollutant_text_array;
	private ViewGroup container ;

	public ExpandableListAdapter(Activity context, 
			ViewGroup container,
			Map<String, Model_station_list_class> station_info,
			List<String> groupList) {
		this.context = context;
		this.container = container;
		this.groupList = groupList;
		this.station_info = station_info;
		this.air_quality_color_array = container.getResources().getIntArray(R.array.air_quality_color_array);
		this.pollutant_text_array = container.getResources().getStringArray(R.array.pollutant_text_array);

		this.logos = ((MainActivity)context).db.getLogos();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// childPosition is ignored because every group has one child, the station's model.
		return station_info.get(groupList.get(groupPosition));
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View view, ViewGroup parent)
	{
		// Bars are ordered PM2.5, PM10, CO, NO2, O3, SO2, while their labels come from
		// pollutant_text_array indices 0, 1, 5, 4, 2, 3. For example, bar 2 (CO) takes label index
		// 5.
		String[] app_data_strings = new String[6];
		float[] app_data_float = new float[6];

		String station_name = (String)getGroup(groupPosition);
		Model_station_list_class model_station_list_class = station_info.get(station_name);

		app_data_strings[0] = pollutant_text_array[0];
		// The Integer fields unbox to float here; the model constructor sets them to 0, so a model
		// built that way never unboxes null.
		app_data_float[0] = model_station_list_class.pm2_5;

		app_data_strings[1] = pollutant_text_array[1];
		app_data_float[1] = model_station_list_class.pm10;

		app_data_strings[2] = pollutant_text_array[5];
		app_data_float[2] = model_station_list_class.co;

		app_data_strings[3] = pollutant_text_array[4];
		app_data_float[3] = model_station_list_class.no2;

		app_data_strings[4] = pollutant_text_array[2];
		app_data_float[4] = model_station_list_class.o3;

		app_data_strings[5] = pollutant_text_array[3];
		app_data_float[5] = model_station_list_class.so2;

		LayoutInflater inflater = context.getLayoutInflater();

		if (view == null) {

			// Inflated against container with attachToRoot false; a recycled view is reused as it
			// is.
			view = inflater.inflate(R.layout.child_item, container, false);
		}

		// A new chart helper is built on every bind, also for a recycled view.
		BarChartParticles barChartParticles = new BarChartParticles(
				context,
				view,
				R.id.graph_bar_particles);

		barChartParticles.setupChart(
				barChartParticles.getData(
						app_data_strings,
						app_data_float)
			);

		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition)
	{
		// Exactly one child per group, which keeps getChild's fixed return consistent.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return groupList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View groupView, ViewGroup parent) 
	{

		// The fonts are created from assets again on each call of getGroupView.
		Typeface tf_bnaznn_bd = Typeface.createFromAsset(context.getAssets(), "BNaznnBd.ttf");
		Typeface tf_bnazanin = Typeface.createFromAsset(context.getAssets(), "BNazanin.ttf");
		Typeface tf_Yekan = Typeface.createFromAsset(context.getAssets(), "BYekan.ttf");

		String station_name = (String) getGroup(groupPosition);
		Model_station_list_class model_station_list_class = station_info.get(station_name);

		if (groupView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			groupView = inflater.inflate(R.layout.group_item2, container, false);
		}

		// Any exception while binding is logged, and the partly bound view is still returned.
		try
		{
			ImageView image_arrow = groupView
					.findViewById(R.id.arrow_image);

			if (isExpanded) 
			{
				image_arrow.setImageResource(R.drawable.arrow_up_black);
			} 
			else 
			{
				image_arrow.setImageResource(R.drawable.arrow_down_black);
			}

			ImageView owner_logo_img = groupView.findViewById(R.id.provider_image);
			
			// The logo keys are Integer, so owner_id is looked up as the same key type.
			if(this.logos.containsKey(model_station_list_class.owner_id))
			{
				owner_logo_img.setImageBitmap(this.logos.get(model_station_list_class.owner_id).getImageBitmap());
			}
			else
			{
				// Owners without a logo fall back to key 1, and without owner 1 to no image.
				owner_logo_img.setImageBitmap(this.logos.containsKey(1) ? this.logos.get(1).getImageBitmap() : null);
			}

			AutoResizeTextView txt_station = groupView.findViewById(R.id.station_name);
			txt_station.setTypeface(tf_bnaznn_bd);
			txt_station.setText(station_name);

			AutoResizeTextView txt_psi = groupView.findViewById(R.id.station_psi_curr_val);
			txt_psi.setTypeface(tf_Yekan);
			// A value of 0 is shown as "-"; the same holds for today's value below.
			txt_psi.setText(model_station_list_class.psi_curr==0 ? "-" : String.valueOf(model_station_list_class.psi_curr));

			AutoResizeTextView txt_psi_today = groupView.findViewById(R.id.station_psi_today_val);
			txt_psi_today.setTypeface(tf_Yekan);
			txt_psi_today.setText(model_station_list_class.psi_today==0 ? "-" : String.valueOf(model_station_list_class.psi_today));

			// The row background must be a LayerDrawable holding a GradientDrawable with id
			// background_group_item_drawable. Otherwise the cast throws and the catch below skips
			// the tint.
			LayerDrawable layer_drawable = (LayerDrawable)groupView.getBackground();
			GradientDrawable shape = (GradientDrawable)layer_drawable.findDrawableByLayerId(R.id.background_group_item_drawable);
			shape.setColor(air_quality_color_array[ MainActivity.get_quality_index(model_station_list_class.psi_curr) ]);
			// 133 out of 255 is about 52% opacity.
			shape.setAlpha(133);

		}catch(Exception e)
		{
			if(e.getMessage()!=null)
				Log.d(TAG, e.getMessage());
		}

		return groupView;
	}

	@Override
	public boolean hasStableIds() {
		// The ids are plain positions, as returned by getGroupId and getChildId.
		return true;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
