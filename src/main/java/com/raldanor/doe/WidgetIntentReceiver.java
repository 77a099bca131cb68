/*
 * Handles the widget update broadcast. It marks the refresh spinner visible in shared preferences,
 * checks connectivity and obtains a token. It then loads the province's regions if none are held
 * yet, fetches AQI rows and stores the chosen region's values under the widget id. Every completed
 * path writes the spinner and refresh icon visibilities back and then calls
 * WidgetProvider.updateWholeWidget. The network steps chain through callbacks, so context,
 * appWidgetId, province_id and regionInfo are kept in fields for those callbacks to read. A single
 * 401 from either endpoint clears the token expiry and restarts the sequence once per refresh.
 */
package com.raldanor.doe;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class WidgetIntentReceiver extends BroadcastReceiver {
    /**
     * Set by refresh and read later by the asynchronous callbacks, which receive no arguments
     * carrying them.
     */
    int province_id, appWidgetId;
    Context context;
    /**
     * Holds regions in CustomComparatorRegion order. The stored selected_region_index is a
     * position in this sorted list.
     */
    List<Model_region_info_class> regionInfo;
    ViewModel_aqi[] Data_aqi;
    /**
     * Limits the 401 retry to one attempt, so a second unauthorized response ends the sequence
     * instead of repeating it. It is reset at the start of each refresh.
     */
    boolean is_token_renewed;
    static String TAG="WidgetIntentReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Accepts any action that contains this text, not only an exact match. Broadcasts without
        // extras are ignored.
        if (intent.getAction().contains("WIDGET_UPDATE_ACTION")) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // A missing id falls back to INVALID_APPWIDGET_ID, and refresh still runs with
                // that value as the suffix of every preference key.
                final int final_widgetId = extras.getInt( AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                refresh(context, final_widgetId);

                // Schedules a second redraw one second later on the receiving thread's looper. It
                // runs whether or not the network sequence has finished.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WidgetProvider.updateWholeWidget(context, final_widgetId);
                    }
                }, 1000);
            }
        }
    }

    public void refresh( Context context, int appWidgetId) {
        try {
            this.context=context;
            this.appWidgetId=appWidgetId;
            this.is_token_renewed=false;

            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            final SharedPreferences.Editor mEditor = sharedPref.edit();
            // Shows the spinner and hides the static icon before any network work. Each completed
            // path below writes the opposite pair.
            mEditor.putInt("animated_refresh_icon_visibility" + this.appWidgetId, View.VISIBLE).commit();
            mEditor.putInt("refresh_icon_visibility" + this.appWidgetId, View.INVISIBLE).commit();

            // Uses province id 2 when this widget has none stored.
            province_id = sharedPref.getInt("selected_province_id" + this.appWidgetId, 2);

            final Communication communication = new Communication();

            // The connectivity check and the start of the sequence run 10 ms later on the same
            // looper. Any exception inside is caught and dropped.
            new Handler().postDelayed( new Runnable() {
                @Override
                public void run() {
                    try {
                        ConnectivityManager connectivityManager = (ConnectivityManager) WidgetIntentReceiver.this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

	                // Without a connection, the icons are restored and the widget is redrawn at
	                // once, and no token request is made.
	                if (!communication.CheckInternetConnection(connectivityManager)) {
		                mEditor.putInt("animated_refresh_icon_visibility" + WidgetIntentReceiver.this.appWidgetId, View.GONE).commit();
		                mEditor.putInt("refresh_icon_visibility" + WidgetIntentReceiver.this.appWidgetId, View.VISIBLE).commit();
                        WidgetProvider.updateWholeWidget(WidgetIntentReceiver.this.context, WidgetIntentReceiver.this.appWidgetId);
		                return;
	                }

	                // Redraws first so the spinner shows while the requests run.
	                WidgetProvider.updateWholeWidget(WidgetIntentReceiver.this.context, WidgetIntentReceiver.this.appWidgetId);

		                get_data_sequence();
                    } catch (Exception ex) { }
                }
            }, 10);
        }
        catch(Exception ex){
        }
    }

    private void get_data_sequence() {
        // Regions are fetched only when none are held; otherwise the held list goes straight to
        // the AQI request. A failed token request only restores the icons.
        Communication.getToken(new Communication.OnTokenReceivedCallback() {
	        @Override
	        public void onTokenReceived(boolean success) {
		        if (success) {
			        if (regionInfo == null || regionInfo.size() == 0) {
				        GetRegions();
			        } else {
				        GetAQIs();
			        }
		        } else {
			        stop_refresh_animation();
		        }
	        }
        });
    }
    public void GetRegions(){
        RequestParams params= new RequestParams();
        // Both requests filter by the same province id read in refresh.
        params.put("StateId", String.valueOf(province_id));
        Communication.get("api/v1/Region/Get/", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Gson gson = new Gson();
                ViewModel_region[] data = gson.fromJson(responseString, ViewModel_region[].class);
                regionInfo = new ArrayList<>();
                // Copies only regionId, regionName_Fa and stateId from each parsed entry.
                for (int idx = 0; idx < data.length; idx++) {
                    Model_region_info_class info = new Model_region_info_class();
                    info.region_id = data[idx].regionId;
                    info.name = data[idx].regionName_Fa;
                    info.province_id = data[idx].stateId;
                    regionInfo.add(info);
                }
                // Sorting must happen before GetAQIs, because setData looks up the selected region
                // by its position in this list.
                Collections.sort(regionInfo, new CustomComparatorRegion());
                GetAQIs();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
               stop_refresh_animation();
                    // On the first 401 the whole sequence runs again with a new token. The spinner
                    // has already been stopped at this point.
                    if (statusCode == 401 && !is_token_renewed) {
                        is_token_renewed = true;
                        Communication.TokenExpiration = null;
                        get_data_sequence();
                    }
            }
        });
    }

    public void GetAQIs(){
        RequestParams params= new RequestParams();
        params.put("StateId", String.valueOf(province_id));
        Communication.get("api/v2/AQI/Get/", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Gson gson = new Gson();
                ViewModel_aqi[] data = gson.fromJson(responseString, ViewModel_aqi[].class);
                setData(data);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                // Follows the same pattern as GetRegions: the icons are restored, then there is at
                // most one retry after a 401.
                stop_refresh_animation();
                    if (statusCode == 401 && !is_token_renewed) {
                        is_token_renewed = true;
                        Communication.TokenExpiration = null;
                        get_data_sequence();
                    }
                
            }
        });
    }

    /**
     * Writes the idle icon state for the current widget and redraws. The token failure and both
     * request failure handlers use it.
     */
    private void stop_refresh_animation() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor mEditor = sharedPref.edit();
        mEditor.putInt("animated_refresh_icon_visibility" + appWidgetId, View.GONE).commit();
        mEditor.putInt("refresh_icon_visibility" + appWidgetId, View.VISIBLE).commit();
        WidgetProvider.updateWholeWidget(context, appWidgetId);
    }


    /**
     * Stores the first row whose regionId matches the selected region and whose stationId is
     * negative. It saves the label and each pollutant's quality index, then stamps the update time
     * and restores the icons. If no row matches, every index stays 0 and the AQI text stays empty.
     */
    public void setData(ViewModel_aqi[] Data) {
        String aqi_text_str="";

        int aqi_index_int = 0, o3_index_int = 0, pm_index_int = 0, co_index_int = 0, so2_index_int = 0, no2_index_int = 0;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor mEditor = sharedPref.edit();

        // Index 2 is used when no region was chosen. The value is a position in the sorted
        // regionInfo.
        int selected_region_index = sharedPref.getInt("selected_region_index" + appWidgetId, 2);
        for (ViewModel_aqi row : Data) {
            try {
                // An out-of-range index or a null list throws here. The exception is logged for
                // that row and the loop moves on, so the defaults may end up stored.
                if (row.regionId == regionInfo.get(selected_region_index).region_id && row.stationId<0) {
                    // A null aqi yields an empty label, which takes the no-data branch.
                    String main_index_str = row.aqi == null ? "" : get_main_index(row);
                    if(main_index_str.length()>0){
                        // For example, a dominant PM10 with aqi 87 gives the text "PM₁₀ : 87" and
                        // an aqi_index of 2.
                        aqi_text_str=main_index_str + String.valueOf(row.aqi);
                        aqi_index_int = get_quality_index(row.aqi);
                        // PM2.5 and PM10 share one stored index, the higher of their two bands.
                        pm_index_int=Math.max(get_quality_index(row.pM2_5), get_quality_index(row.pM10));
                        no2_index_int = get_quality_index(row.nO2);
                        o3_index_int = get_quality_index(row.o3);
                        co_index_int = get_quality_index(row.co);
                        so2_index_int = get_quality_index(row.sO2);
                    }else{
                        aqi_text_str=("بدون داده");
                    }
                    // Called in both branches. With an empty label it stores an empty
                    // recommendation.
                    set_recommendation_text(main_index_str, aqi_index_int);
                    break;
                }
            } catch (Exception ex) {
                if(ex.getMessage()!= null) Log.d(TAG, ex.getMessage());

            }
        }
        mEditor.putString("aqi_text" + appWidgetId, aqi_text_str).commit();
        mEditor.putInt("aqi_index" + appWidgetId, aqi_index_int).commit();
        mEditor.putInt("pm_index" + appWidgetId, pm_index_int).commit();
        mEditor.putInt("no2_index" + appWidgetId, no2_index_int).commit();
        mEditor.putInt("o3_index" + appWidgetId, o3_index_int).commit();
        mEditor.putInt("co_index" + appWidgetId, co_index_int).commit();
        mEditor.putInt("so2_index" + appWidgetId, so2_index_int).commit();
        CalendarTool calendarTool = new CalendarTool();
        String IranianDate=calendarTool.getIranianShortDate();
        Calendar calendar = Calendar.getInstance();
        // Appends the time as zero-padded 24-hour values; for example, 9:05 gives "-09:05" after
        // the date.
        IranianDate+= "-" + String.format("%02d", calendar.get(Calendar.HOUR_OF_DAY));
        IranianDate+=":" + String.format("%02d", calendar.get(Calendar.MINUTE));
        mEditor.putString("update_date_time" + appWidgetId, IranianDate).commit();

        mEditor.putInt("animated_refresh_icon_visibility" + appWidgetId, View.GONE).commit();
        mEditor.putInt("refresh_icon_visibility" + appWidgetId, View.VISIBLE).commit();
        WidgetProvider.updateWholeWidget(context, appWidgetId);
    }

    /**
     * Returns the label of the first pollutant whose value reaches the overall aqi, checked in the
     * fixed order PM2.5, PM10, O3, SO2, NO2, CO. For aqi 87 with pM2_5 60 and pM10 87, it returns
     * the PM10 label. An empty result means no pollutant reaches the aqi. The caller only calls
     * this when aqi is non-null.
     */
    private String get_main_index(ViewModel_aqi row){
        if (row.pM2_5 != null && row.aqi <= row.pM2_5)
            return "PM₂.₅ : ";
        else if (row.pM10 != null && row.aqi <= row.pM10)
            return "PM₁₀ : ";
        else if (row.o3 != null && row.aqi <= row.o3)
            return "O₃ : ";
        else if (row.sO2 != null && row.aqi <= row.sO2)
            return "SO₂ : ";
        else if (row.nO2 != null && row.aqi <= row.nO2)
            return "NO₂ : ";
        else if (row.co != null && row.aqi <= row.co)
            return "CO : ";

        return "";
    }

    public void set_recommendation_text(String main_index, int air_index) {
        String[] recommendation_text_array={""};
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor mEditor = sharedPref.edit();
        if(main_index.length()>0) {
            // Only the first letter chooses the array, so both PM labels share the PM texts and
            // each other label is matched by its initial.
            switch (main_index.toUpperCase().charAt(0))
            {
                case 'P' :
                    recommendation_text_array = context.getResources().getStringArray(R.array.PM_recommendation_text_array);
                    break;
                case 'N' :
                    recommendation_text_array = context.getResources().getStringArray(R.array.NO2_recommendation_text_array);
                    break;
                case 'O' :
                    recommendation_text_array = context.getResources().getStringArray(R.array.O3_recommendation_text_array);
                    break;
                case 'C' :
                    recommendation_text_array = context.getResources().getStringArray(R.array.CO_recommendation_text_array);
                    break;
                case 'S' :
                    recommendation_text_array = context.getResources().getStringArray(R.array.SO2_recommendation_text_array);
                    break;
            }
            // Quality index 1 selects the first entry. This line runs only when a label exists.
            main_index=recommendation_text_array[air_index-1];
        }
        // The value is written even when it is empty, so each call replaces whatever
        // recommendation was stored before.
        mEditor.putString("recommendation_text" + appWidgetId, main_index).commit();
    }

    /**
     * For example, 120 gives (119 / 50) + 1 = 3. A value of 50 maps to 1 and 51 maps to 2, so each
     * band includes its upper bound. Null, zero and negative values give 0.
     */
    public int get_quality_index(Integer value) {
        // 0 = no data; 1-4 = bands of 50 up to 200; 5 = up to 300; 6 = above 300
        if(value!=null && value>=1)
        {
            if(value<=200)
                return (Math.abs(value - 1) / 50)+1;
            else {
                if (value <= 300)
                    return 5;
                else
                    return 6;
            }
        }else
            return 0;
    }
}
