/*
 * Draws and refreshes a home-screen air-quality widget whose per-widget state lives in default
 * SharedPreferences under keys formed by appending the widget id (for example "aqi_index" + 7
 * gives "aqi_index7"). An update first repaints the whole widget from those keys, then recomputes
 * the location text and font size, then after a short delay repaints again and broadcasts an
 * update request to WidgetIntentReceiver. Because RemoteViews cannot apply a custom font to a
 * TextView, every text is painted into a bitmap by setTexts, sized from the layout dimensions
 * cached in the static fields. Deleting a widget removes all of its keys.
 */
package com.raldanor.doe;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

@SuppressWarnings("unused")
public class WidgetProvider extends AppWidgetProvider
{
	static String TAG="WidgetProvider";
	/**
	 * Pixel sizes of the widget's text and image areas, left at -1 until the first
	 * updateWholeWidget computes them once for the process. WidgetUpdateService also reads
	 * left_layout_width and aqi_text_height, and sees -1 if no full update has run yet.
	 */
	static int left_layout_width=-1, aqi_text_height=-1, location_text_height=-1, recommendation_text_height=-1, right_layout_width=-1, aqi_image_height=-1, time_text_height=-1;
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) 
	{
		for (int widgetId : appWidgetIds) 
		{
			// Each widget is refreshed on its own, using only its own preference keys.
			pushPeriodicWidgetUpdate(context, widgetId);
		}		
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		for (int widgetId : appWidgetIds)
			deletePref(context, widgetId);
	}
	
	public void deletePref(Context context, int widgetId)
	{
		// Each key removed below is suffixed with the widget id, so other widgets' settings are
		// untouched; apply() writes asynchronously.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		
		editor.remove("selected_province_index" + widgetId);
		editor.remove("selected_province_id" + widgetId);
		editor.remove("selected_province_name" + widgetId);
		editor.remove("selected_region_index" + widgetId);
		editor.remove("selected_region_id" + widgetId);
		editor.remove("selected_region_name" + widgetId);
		editor.remove("selected_position_province_changed" + widgetId);
		
		editor.remove("animated_refresh_icon_visibility" + widgetId);
		editor.remove("refresh_icon_visibility" + widgetId);
		
		editor.remove("location_text" + widgetId);
		editor.remove("location_text_size" + widgetId);
		editor.remove("aqi_text" + widgetId);
		
		editor.remove("update_date_time" + widgetId);
		
		editor.remove("aqi_index" + widgetId);
		editor.remove("pm_index" + widgetId);
		editor.remove("no2_index" + widgetId);
		editor.remove("o3_index" + widgetId);
		editor.remove("co_index" + widgetId);
		editor.remove("so2_index" + widgetId);
		editor.remove("recommendation_text" + widgetId);
		editor.apply();
	}
	
	//This function builds and returns an explicit Intent to be broadcast from the widget to a receiver
	public static Intent buildBroadcastIntent(Context context, Class<?> broadcstReceiver, String action, int widgetId) 
	{
		Intent broadcastIntent = new Intent(context, broadcstReceiver);
		broadcastIntent.setAction(action);
		broadcastIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		return broadcastIntent;
	}
	public static Intent buildActivityIntent(Context context, Class<?> activity, String action, int widgetId) 
	{
		Intent activityIntent = new Intent(context, activity);
		activityIntent.setAction(action);
		activityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		return activityIntent;
	}
	
	
	public static PendingIntent buildBroadcastPendingIntent(Context context, Class<?> broadcstReceiver, String action, int widgetId)
	{
		// The widget id is the request code, so each widget gets its own PendingIntent. Without
		// it, intents that differ only in their extras would map to one shared PendingIntent and
		// every widget would report the same id.
		PendingIntent broadcastPendingIntent = PendingIntent.getBroadcast(context, widgetId, buildBroadcastIntent(context, broadcstReceiver, action, widgetId), PendingIntent.FLAG_IMMUTABLE);
		return broadcastPendingIntent;
	}
	public static PendingIntent buildActivityPendingIntent(Context context, Class<?> activity, String action, int widgetId)
	{
		PendingIntent activityPendingIntent = PendingIntent.getActivity(context, widgetId, buildActivityIntent(context, activity, action, widgetId), PendingIntent.FLAG_IMMUTABLE);
		return activityPendingIntent;
	}
	
	//Important functions for setting up the widget periodic update
	public static void pushPeriodicWidgetUpdate(Context context, int widgetId) 
	{
		// Runs in this order: repaint with stored values, then rebuild the location text, which
		// schedules a second repaint plus a data refresh broadcast.
		updateWholeWidget(context, widgetId);
		setLocationText(context, widgetId);
	}
	//These functions are used to pass texts to the remoteviews and update the content of a specific layout in the updated widget
	//The functions also use the stored update time and air quality index for setting the current background for the widget
	public static void updateWholeWidget(Context context, int widgetId)
	{
		// time_text_height stays -1 until this block has run, so it acts as the flag that all
		// seven sizes are cached. Each size is a percentage of the minimum widget width or height;
		// for example, a 250 px minimum width at 60 percent gives left_layout_width 150.
		if (time_text_height==-1)
		{
			left_layout_width=(int)(context.getResources().getDimension(R.dimen.min_width_widget)*context.getResources().getInteger(R.integer.widget_left_layout_percent_weight)/100.0f);
			aqi_text_height=(int)(context.getResources().getDimension(R.dimen.min_height_widget)*context.getResources().getInteger(R.integer.widget_aqi_text_percent_height)/100.0f);
			location_text_height=(int)(context.getResources().getDimension(R.dimen.min_height_widget)*context.getResources().getInteger(R.integer.widget_location_text_percent_height)/100.0f);
			recommendation_text_height=(int)(context.getResources().getDimension(R.dimen.min_height_widget)*context.getResources().getInteger(R.integer.widget_recommendation_text_percent_height)/100.0f);
			right_layout_width=(int)(context.getResources().getDimension(R.dimen.min_width_widget)*context.getResources().getInteger(R.integer.widget_right_layout_percent_weight)/100.0f);
			aqi_image_height=(int)(context.getResources().getDimension(R.dimen.min_height_widget)*context.getResources().getInteger(R.integer.widget_aqi_image_percent_height)/100.0f);
			time_text_height=(int)(context.getResources().getDimension(R.dimen.min_height_widget)*context.getResources().getInteger(R.integer.widget_time_text_percent_height)/100.0f);
		}
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);
		
		SharedPreferences widgetPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		//set up the onclicklistener for the pendingIntents for the time_text, location text and the recommendation text
		remoteViews.setOnClickPendingIntent(R.id.time_text, buildBroadcastPendingIntent(context, WidgetIntentReceiver.class, "WIDGET_UPDATE_ACTION", widgetId));
		remoteViews.setOnClickPendingIntent(R.id.location_text, buildActivityPendingIntent(context, WidgetConfigureActivity.class, "APPWIDGET_CONFIGURE", widgetId));
		remoteViews.setOnClickPendingIntent(R.id.recommendation_text, buildActivityPendingIntent(context, WidgetRecommendationActivity.class, "APPWIDGET_RECOMMENDATION", widgetId));
		
		//here the specific background image for each AQI will be setup
		int aqi_index_curr=widgetPrefs.getInt("aqi_index" + widgetId, 0);
		TypedArray background_drawables=context.getResources().obtainTypedArray(R.array.widget_background_drawable_array);
		int background_drawable_id=background_drawables.getResourceId(aqi_index_curr, 0);
		// TypedArrays must be recycled after use; the id was read out first.
		background_drawables.recycle();
		remoteViews.setInt(R.id.main_widget_layout, "setBackgroundResource", background_drawable_id);
		TypedArray widget_aqi_images=context.getResources().obtainTypedArray(R.array.widget_aqi_image_array);
		int widget_aqi_image_id=widget_aqi_images.getResourceId(aqi_index_curr, 0);
		widget_aqi_images.recycle();
		remoteViews.setImageViewResource(R.id.aqi_image, widget_aqi_image_id);
				
		//the texts are drawn into bitmaps and set with setImageViewBitmap
		remoteViews.setImageViewBitmap(R.id.time_text, setTexts(context, widgetPrefs.getString("update_date_time"+ widgetId  , ""), context.getResources().getInteger(R.integer.time_text_size), Paint.Align.LEFT, right_layout_width, time_text_height));
		// The two refresh icons default to the idle state: the animated one hidden and the static
		// one shown.
		remoteViews.setViewVisibility(R.id.animated_refresh_icon, widgetPrefs.getInt("animated_refresh_icon_visibility" + widgetId, View.GONE));
		remoteViews.setViewVisibility(R.id.refresh_icon, widgetPrefs.getInt("refresh_icon_visibility" + widgetId, View.VISIBLE));
		
		// The font size was computed by setLocationText; the fallback of 1 only applies before
		// that method has stored a value.
		remoteViews.setImageViewBitmap(R.id.location_text, setTexts(context, widgetPrefs.getString("location_text"+ widgetId, ""), widgetPrefs.getInt("location_text_size"+ widgetId, 1), Paint.Align.CENTER, left_layout_width, location_text_height));
		remoteViews.setImageViewBitmap(R.id.aqi_text, setTexts(context, widgetPrefs.getString("aqi_text"+ widgetId, ""), 30, Paint.Align.CENTER, left_layout_width, aqi_text_height));
		
		remoteViews.setImageViewBitmap(R.id.recommendation_text, setTexts(context, widgetPrefs.getString("recommendation_text"+ widgetId, ""), context.getResources().getInteger(R.integer.time_text_size), Paint.Align.CENTER, left_layout_width, recommendation_text_height));
		
		// One RemoteViews holds every change, so the widget is replaced in a single
		// updateAppWidget call.
		widgetManager.updateAppWidget(widgetId, remoteViews);
	}
	//this function puts the text and builds the bitmap used for writing any text on the widget
	public static Bitmap setTexts(Context context, String s, int textSize, Paint.Align textAlignment, int width, int height) 
	{ 
	    // This 1x1 bitmap is returned if anything below throws, for example when width or height
	    // is still -1 or 0 and createBitmap rejects it.
	    Bitmap myBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
	    try 
	    {
	    int textX=0, textY=0;
	    myBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    Canvas myCanvas = new Canvas(myBitmap);
	    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    Typeface yekan_typeface = Typeface.createFromAsset(context.getAssets(),"BYekan.ttf");

	    float scale = context.getResources().getDisplayMetrics().density;
	    paint.setTypeface(yekan_typeface);
	    paint.setStyle(Paint.Style.FILL);
	    paint.setColor(Color.BLACK);
	    paint.setTextAlign(textAlignment);
	    // The size is in dp converted to pixels with rounding: 30 at density 2.0 gives 60.5 px.
	    paint.setTextSize(textSize * scale+ 0.5f);
	    paint.setFakeBoldText(true);
	    if (textAlignment==Paint.Align.LEFT)
    	{
    		textX=0;
    		// Left-aligned text is placed at the half point of (height + descent). Centered text
    		// is placed at half the height plus the full descent, so with height 40 and descent 5
    		// the baseline is 22 for left and 25 for centered.
    		textY=(int) ((height +paint.descent()) / 2f);
    	}
	    else
	    {
	    	textX=width/2;
	    	textY=(int) ((height / 2f) +paint.descent());
	    }
	    // Text wider than the bitmap is cut and ends with an ellipsis, so it never overflows the
	    // area.
	    myCanvas.drawText(TextUtils.ellipsize(s, new TextPaint(paint), width, TextUtils.TruncateAt.END).toString(), textX, textY, paint);
	    }
	    catch (Exception e)
	    {
	    	Log.d(TAG, "error in writing in bitmap: " + e.getMessage());
	    }
	    
	    return myBitmap;
	}
	
	//this function is used to clear the texts, for example when a widget is refreshing
	public static void clearTexts(Context context, int widgetId)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		// commit() writes synchronously, so updateWholeWidget reads the emptied values right
		// after.
		editor.putString("aqi_text"+ widgetId, "").commit();
		editor.putString("update_date_time"+ widgetId, "").commit();
		updateWholeWidget(context, widgetId);
	}
	
	
	//in this function we build the location text and a font size that fits it in the bitmap
	public static void setLocationText(Context context, int widgetId)
	{
		SharedPreferences widgetPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = widgetPrefs.edit();
		
		// The text always contains " : ", so its length is at least 3 and the division below never
		// divides by zero.
		String location_text=widgetPrefs.getString("selected_province_name" + widgetId,"") + " : " + widgetPrefs.getString("selected_region_name"+ widgetId,"");
		//the maximum font size (30) fits 13 characters; longer texts get a proportionally smaller font size
		int rounded_maximum_font_size=Math.min((int)((13/(float)location_text.length())*30),30);
		editor.putString("location_text"+ widgetId, location_text).commit();
		editor.putInt("location_text_size"+ widgetId, rounded_maximum_font_size).commit();
		
		// The Handler is bound to the calling thread's Looper; after 100 ms it repaints with the
		// new location text and then asks WidgetIntentReceiver to refresh this widget's data.
		new Handler().postDelayed(new Runnable() {
			  @Override
			  public void run() {
				  updateWholeWidget(context, widgetId);
				  Intent intent=buildBroadcastIntent(context, WidgetIntentReceiver.class, "WIDGET_UPDATE_ACTION", widgetId);
				  context.sendBroadcast(intent);
			  }
			}, 100);
	}
}
