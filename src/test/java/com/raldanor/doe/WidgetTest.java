/*
 * Exercises the home-screen widget's provider, refresh receiver, configure and recommendation
 * screens and update service under Robolectric, against the local service from ServedAppTest.
 * State shared by the app and the tests lives in default SharedPreferences under base key names
 * with a widget id appended, so tests seed or read those keys directly. ID is the usual widget and
 * ID + 1 a second one whose keys must stay apart. A refresh is started by binding ID to
 * WidgetProvider and broadcasting WIDGET_UPDATE_ACTION. The main looper is then run through the
 * app's delays with pass, and the test waits on the service's request counts with idleUntilServed.
 */
package com.raldanor.doe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends ServedAppTest {

    static final String LOGIN = "v1/login/", REGIONS = "api/v1/Region/Get/", AQI = "api/v2/AQI/Get/";
    /**
     * Per-widget keys are the base name followed by this number, as in "aqi_text3".
     */
    static final int ID = 3;

    Application app;
    SharedPreferences prefs;
    ShadowAppWidgetManager widgets;

    /**
     * JUnit runs ServedAppTest's startService before this, so the service and Communication are
     * already set when these fields are filled.
     */
    @Before
    public void setUpWidgets() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    /**
     * Runs the main looper through ms of the app's delays.
     */
    static void pass(long ms) {
        // idleFor moves Robolectric's clock forward and runs every task due within ms; it does not
        // wait on real time the way idleUntil does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Puts widget ID on the home screen and sends it the refresh broadcast, past the refresh's delays.
     */
    void refresh() {
        // Binding first gives the widget manager a widget for ID, which getViewFor(ID) reads in
        // the assertions.
        widgets.bindAppWidgetId(ID, new ComponentName(app, WidgetProvider.class));
        app.sendBroadcast(WidgetProvider.buildBroadcastIntent(app, WidgetIntentReceiver.class, "WIDGET_UPDATE_ACTION", ID));
        // 2000 ms covers the refresh's own posted delays; answers from the service still need
        // idleUntilServed afterwards.
        pass(2000);
    }

    @Test
    public void refreshStoresTheChosenRegionsValues() {
        // Tehran's centre region, second of its regions in Persian order.
        prefs.edit().putInt("selected_province_id" + ID, 8).putInt("selected_region_index" + ID, 1).commit();
        refresh();
        idleUntilServed(AQI, 1);

        // Region 8: the highest of its stations' values, PM2.5 230, PM10 180, NO2 110, O3 60, CO 60, SO2 30.
        assertEquals("PM₂.₅ : 230", prefs.getString("aqi_text" + ID, null));
        // Each pollutant's band for the values above; aqi_index follows PM2.5's band 5.
        String[] keys = {"aqi_index", "pm_index", "no2_index", "o3_index", "co_index", "so2_index"};
        int[] bands = {5, 5, 3, 2, 2, 1};
        for (int i = 0; i < keys.length; i++)
            assertEquals(keys[i], bands[i], prefs.getInt(keys[i] + ID, -1));
        // Recommendation arrays are indexed by band minus one, so band 5 reads entry 4.
        assertEquals(app.getResources().getStringArray(R.array.PM_recommendation_text_array)[4],
                prefs.getString("recommendation_text" + ID, null));
        // The stored time is the Iranian short date, a dash, then the time; only the date and dash
        // are checked.
        assertTrue(prefs.getString("update_date_time" + ID, "").startsWith(new CalendarTool().getIranianShortDate() + "-"));
        // The animated icon is hidden again once the data has been handled.
        assertEquals(View.GONE, widgets.getViewFor(ID).findViewById(R.id.animated_refresh_icon).getVisibility());
    }

    @Test
    public void a401RenewsTheTokenOnceThenTheRefreshOrConfigureEnds() {
        refresh();
        idleUntilServed(AQI, 1);
        service.revokeTokens();
        refresh();
        idleUntilServed(AQI, 3);
        // First refresh: 1 login, 1 AQI. After the revoke the held token draws a 401 on AQI 2, one
        // login renews it and AQI 3 is sent, giving 2 logins.
        assertEquals(2, service.requests(LOGIN));

        // Tokens that expire as they are made: every data request answers 401, and each request logs in first.
        service.expiresIn = 0;
        service.revokeTokens();
        refresh();
        idleUntilServed(AQI, 5);
        // Login 3, AQI 4 refused, login 4, AQI 5 refused, then the refresh ends without a third
        // try.
        assertEquals(4, service.requests(LOGIN));
        assertEquals(5, service.requests(AQI));
        // The ended refresh restores the plain refresh icon.
        assertEquals(View.VISIBLE, prefs.getInt("refresh_icon_visibility" + ID, -1));

        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID);
        Activity activity = Robolectric.buildActivity(WidgetConfigureActivity.class, intent).setup().get();
        pass(2000);
        // The screen's spinner runs its hook twice as it opens: two sequences, one of them run again.
        idleUntilServed(REGIONS, 4);
        // Each of the two sequences goes login, regions refused, login, regions refused: 4 more
        // logins (4 to 8) and 4 region requests, with no regions loaded.
        assertEquals(8, service.requests(LOGIN));
        assertEquals(4, service.requests(REGIONS));
        // The OK button stays disabled because no region list arrived.
        assertTrue(!activity.findViewById(R.id.ok_button).isEnabled());
    }

    @Test
    public void configureStoresTheChosenProvinceAndRegionForTheWidget() {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID);
        WidgetConfigureActivity activity = Robolectric.buildActivity(WidgetConfigureActivity.class, intent).setup().get();
        // Lets the screen's delayed load start before waiting for its first region answer.
        pass(2000);
        idleUntilServed(REGIONS, 1);
        // The default province, Tehran; its regions in Persian order: Eslamshahr, Tehran, Rey, Shemiranat.
        ((Spinner) activity.findViewById(R.id.regions_spinner)).setSelection(3);
        // Lets the spinner's selection listener run before OK is clicked.
        pass(100);
        activity.findViewById(R.id.ok_button).performClick();

        // The index is the province spinner's position, while the id and name come from the
        // service's data; all three are stored, and likewise for the region.
        assertEquals(7, prefs.getInt("selected_province_index" + ID, -1));
        assertEquals(8, prefs.getInt("selected_province_id" + ID, -1));
        assertEquals("تهران", prefs.getString("selected_province_name" + ID, null));
        assertEquals(3, prefs.getInt("selected_region_index" + ID, -1));
        assertEquals(801, prefs.getInt("selected_region_id" + ID, -1));
        assertEquals("شمیرانات", prefs.getString("selected_region_name" + ID, null));
        // ACTION_APPWIDGET_CONFIGURE requires a RESULT_OK reply carrying the widget id before the
        // launcher keeps the widget.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(ID, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recommendationsColourAndFillEachRowFromTheStoredIndices() {
        String[] keys = {"pm_index", "no2_index", "o3_index", "co_index", "so2_index"};
        int[] rows = {R.id.row_PM, R.id.row_NO2, R.id.row_O3, R.id.row_CO, R.id.row_SO2};
        // Index 0 and 1 get fixed texts; from 2 up the text is array entry index − 1: O3 3 gives
        // entry 2, CO 6 gives 5, SO2 2 gives 1.
        int[] indices = {0, 1, 3, 6, 2};
        String[] texts = {"بدون داده", "ندارد", app.getResources().getStringArray(R.array.O3_recommendation_text_array)[2],
                app.getResources().getStringArray(R.array.CO_recommendation_text_array)[5],
                app.getResources().getStringArray(R.array.SO2_recommendation_text_array)[1]};
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 0; i < keys.length; i++)
            editor.putInt(keys[i] + ID, indices[i]);
        editor.commit();

        // Built by the app's own helper, so the activity reads ID from the same extras the widget
        // sends.
        Activity activity = Robolectric.buildActivity(WidgetRecommendationActivity.class, WidgetProvider.buildActivityIntent(
                app, WidgetRecommendationActivity.class, "APPWIDGET_RECOMMENDATION", ID)).setup().get();

        // Colours, unlike texts, are indexed by the stored index directly, including 0.
        int[] colors = app.getResources().getIntArray(R.array.air_quality_color_array);
        for (int i = 0; i < rows.length; i++) {
            WidgetCustomIndexRowLayout row = activity.findViewById(rows[i]);
            assertEquals(texts[i], row.recommendation_text.getText().toString());
            assertEquals(colors[indices[i]], ((ColorDrawable) row.recommendation_text.getBackground()).getColor());
            assertEquals(colors[indices[i]], ((ColorDrawable) row.pollutant_text.getBackground()).getColor());
        }
    }

    @Test
    public void deletingAWidgetRemovesItsKeysOnly() {
        String[] keys = {"selected_province_index", "selected_province_id", "selected_province_name",
                "selected_region_index", "selected_region_id", "selected_region_name", "location_text",
                "location_text_size", "aqi_text", "aqi_index", "update_date_time", "refresh_icon_visibility",
                "animated_refresh_icon_visibility"};
        // Only the ID + 1 copies are expected to survive the delete.
        Set<String> kept = new HashSet<>();
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : keys) {
            // Values are strings whatever the key's usual type; removal is by key alone.
            editor.putString(key + ID, "x").putString(key + (ID + 1), "x");
            kept.add(key + (ID + 1));
        }
        editor.commit();

        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, WidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ID));
        // Runs tasks already queued on the main looper without moving the clock.
        pass(0); // delivers the broadcast

        // A fresh application per test starts with empty preferences, so equality proves all
        // thirteen ID keys were removed and no ID + 1 key was touched.
        assertEquals(kept, prefs.getAll().keySet());
    }

    @Test
    public void updateServiceRedrawsTheGivenWidgetsAndStops() {
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget);
        Bitmap before = aqiBitmap(id);
        Intent intent = new Intent(app, WidgetUpdateService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id});
        // Starts the service with the one widget id in EXTRA_APPWIDGET_IDS and runs a single start
        // command.
        WidgetUpdateService updater = Robolectric.buildService(WidgetUpdateService.class, intent).create().startCommand(0, 1).get();

        Bitmap after = aqiBitmap(id);
        // A new bitmap object shows the service drew the text again, sized left_layout_width by
        // aqi_text_height.
        assertNotSame(before, after);
        assertEquals(WidgetProvider.left_layout_width, after.getWidth());
        assertEquals(WidgetProvider.aqi_text_height, after.getHeight());
        assertTrue(shadowOf(updater).isStoppedBySelf());
    }

    Bitmap aqiBitmap(int id) {
        // The value is drawn into a bitmap shown by an ImageView, not set as text, so it is read
        // back through the BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) widgets.getViewFor(id).findViewById(R.id.aqi_text)).getDrawable()).getBitmap();
    }

    @Test
    public void pmTakesTheWorseBandOfPm25AndPm10() {
        // No stored choice: West Azerbaijan's third region, Mahabad, PM2.5 95 (band 2) and PM10 110 (band 3).
        refresh();
        idleUntilServed(AQI, 1);

        // The text names the pollutant with the worse band: PM10's band 3 beats PM2.5's band 2, so
        // PM10's 110 is shown and pm_index is 3.
        assertEquals("PM₁₀ : 110", prefs.getString("aqi_text" + ID, null));
        assertEquals(3, prefs.getInt("pm_index" + ID, -1));
    }

    @Test
    public void withoutAConnectionTheRefreshPutsTheIconsBackWithoutARequest() {
        // A null active network is how the app sees no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        refresh();
        // Gives a request that should not have been sent the time to arrive.
        idleUntilServed(LOGIN, 0);

        assertEquals(View.VISIBLE, prefs.getInt("refresh_icon_visibility" + ID, -1));
        assertEquals(View.GONE, prefs.getInt("animated_refresh_icon_visibility" + ID, -1));
        assertEquals(View.VISIBLE, widgets.getViewFor(ID).findViewById(R.id.refresh_icon).getVisibility());
        // Both icon values were put back and not one login was requested.
        assertEquals(0, service.requests(LOGIN));
    }

    @Test
    public void configureWithoutAWidgetIdFinishesCancelled() {
        // Only create runs; with no widget id extra the activity finishes cancelled there.
        Activity activity = Robolectric.buildActivity(WidgetConfigureActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)).create().get();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theLongestTextsFitTheWidgetWhole() {
        widgets.createWidget(WidgetProvider.class, R.layout.widget);
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.createFromAsset(app.getAssets(), "BYekan.ttf"));
        paint.setFakeBoldText(true);
        float density = app.getResources().getDisplayMetrics().density;
        // Drawn as setTexts draws them: a 13-character location and a three-digit value at 30, the time at time_text_size.
        String[] texts = {"PM₂.₅ : 320", "فارس : مرودشت", "1405/09/26-09:00"};
        int[] sizes = {30, 30, app.getResources().getInteger(R.integer.time_text_size)};
        int[] widths = {WidgetProvider.left_layout_width, WidgetProvider.left_layout_width, WidgetProvider.right_layout_width};
        for (int i = 0; i < texts.length; i++) {
            // Scales the size by the screen density and adds 0.5 as in setTexts.
            paint.setTextSize(sizes[i] * density + 0.5f);
            // ellipsize returns the text unchanged only when it fits within the width, so equality
            // means nothing was cut.
            assertEquals(texts[i], TextUtils.ellipsize(texts[i], paint, widths[i], TextUtils.TruncateAt.END).toString());
        }
    }

    @Test
    public void locationTextShrinksPastThirteenCharacters() {
        prefs.edit().putString("selected_province_name" + ID, "تهران").putString("selected_region_name" + ID, "تهران")
                .putString("selected_province_name" + (ID + 1), "تهران").putString("selected_region_name" + (ID + 1), "شمیران").commit();
        WidgetProvider.setLocationText(app, ID);
        WidgetProvider.setLocationText(app, ID + 1);

        // "تهران : تهران" is 5 + 3 + 5 = 13 characters and keeps size 30.
        assertEquals("تهران : تهران", prefs.getString("location_text" + ID, null));
        assertEquals(30, prefs.getInt("location_text_size" + ID, -1));
        // "تهران : شمیران" is 5 + 3 + 6 = 14 characters, one past the limit, and drops to 27.
        assertEquals("تهران : شمیران", prefs.getString("location_text" + (ID + 1), null));
        assertEquals(27, prefs.getInt("location_text_size" + (ID + 1), -1));
    }
}
