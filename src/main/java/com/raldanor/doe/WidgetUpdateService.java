/*
 * A started service that, for each widget id it is given, draws a random number from 0 to 99 into
 * the AQI text bitmap. It makes tapping the time text send a standard widget update broadcast to
 * WidgetProvider for all of those ids, then stops itself.
 */
package com.raldanor.doe;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Paint;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Random;

public class WidgetUpdateService extends Service 
{
	@Override
	public void onStart(Intent intent, int startId) 
	{
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
		int[] allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
		for (int widgetId : allWidgetIds) 
		{
	        int number = (new Random().nextInt(100));
	        RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(),  R.layout.widget);
	        Log.w("WidgetExample", String.valueOf(number));
	        // Set the text
	        remoteViews.setImageViewBitmap(R.id.aqi_text, WidgetProvider.setTexts(getApplicationContext(), "Random: " + String.valueOf(number), 30, Paint.Align.CENTER, WidgetProvider.left_layout_width, WidgetProvider.aqi_text_height));

	        // Register an onClickListener
	        Intent clickIntent = new Intent(getApplicationContext(), WidgetProvider.class);

	        clickIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
	        // The tap sends every id, so onUpdate refreshes all widgets, not just the one tapped.
	        clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);

	        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, clickIntent, PendingIntent.FLAG_IMMUTABLE);
	        remoteViews.setOnClickPendingIntent(R.id.time_text, pendingIntent);
	        appWidgetManager.updateAppWidget(widgetId, remoteViews);
		}
		// The service stops after one pass; nothing is kept running.
		stopSelf();
		super.onStart(intent, startId);
	}
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}
}
