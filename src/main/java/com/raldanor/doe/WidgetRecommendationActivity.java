/*
 * Opens when the widget's recommendation text is tapped and shows one row per pollutant: PM, NO2,
 * O3, CO and SO2. Each row gets the widget's stored category for that pollutant and the matching
 * advice string from resources.
 */
package com.raldanor.doe;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class WidgetRecommendationActivity  extends Activity 
{
	String TAG="WidgetRecommendationActivity";
	/**
	 * Stays INVALID_APPWIDGET_ID unless the launching intent carries a widget id, in which case
	 * the activity closes itself.
	 */
	int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.widget_recommendations_layout);
	    
	    // Find the widget id from the intent. 
	    Intent intent = getIntent();
	    // Only intents whose action contains APPWIDGET_RECOMMENDATION are handled. For any other
	    // action the layout is shown with no data and the activity is not finished.
	    if (intent.getAction().contains("APPWIDGET_RECOMMENDATION"))
	    {
		    Bundle extras = intent.getExtras();
		    if (extras != null) 
		    {
		        appWidgetId = extras.getInt(
		                AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		        initialize();
		    }
		    
		    // If they gave us an intent without the widget id, just bail.
		    if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) 
		    {
		        finish();
		    }
	    }
	}
	
	private void initialize()
	{
		 SharedPreferences widgetPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		 WidgetCustomIndexRowLayout pm_row=findViewById(R.id.row_PM);
		 WidgetCustomIndexRowLayout no2_row=findViewById(R.id.row_NO2);
		 WidgetCustomIndexRowLayout o3_row=findViewById(R.id.row_O3);
		 WidgetCustomIndexRowLayout co_row=findViewById(R.id.row_CO);
		 WidgetCustomIndexRowLayout so2_row=findViewById(R.id.row_SO2);
		 
		 // Stored categories default to 0 when the widget has never received data.
		 int pm_index=widgetPrefs.getInt("pm_index" + appWidgetId, 0);
		 int no2_index=widgetPrefs.getInt("no2_index" + appWidgetId, 0);
		 int o3_index=widgetPrefs.getInt("o3_index" + appWidgetId, 0);
		 int co_index=widgetPrefs.getInt("co_index" + appWidgetId, 0);
		 int so2_index=widgetPrefs.getInt("so2_index" + appWidgetId, 0);
		 
		 // Category n selects advice entry n-1, and Math.max keeps category 0 on the first entry:
		 // category 0 or 1 gives entry 0, category 3 gives entry 2.
		 pm_row.set_recommendation_text(pm_index, getResources().getStringArray(R.array.PM_recommendation_text_array)[Math.max(pm_index-1, 0)]);
		 no2_row.set_recommendation_text(no2_index, getResources().getStringArray(R.array.NO2_recommendation_text_array)[Math.max(no2_index-1, 0)]);
		 o3_row.set_recommendation_text(o3_index, getResources().getStringArray(R.array.O3_recommendation_text_array)[Math.max(o3_index-1, 0)]);
		 co_row.set_recommendation_text(co_index, getResources().getStringArray(R.array.CO_recommendation_text_array)[Math.max(co_index-1, 0)]);
		 so2_row.set_recommendation_text(so2_index, getResources().getStringArray(R.array.SO2_recommendation_text_array)[Math.max(so2_index-1, 0)]);
	}
}
