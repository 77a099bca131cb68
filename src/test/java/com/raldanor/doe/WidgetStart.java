package com.raldanor.doe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The widget's start on this machine, with Robolectric as the launcher: adds the widget, configures
 * it for Khoy (West Azerbaijan) against the service at -Daqms.url (the stand-in, by default on port
 * 8080), lets it refresh, opens its recommendations and saves target/widget-*.png.
 * Run: mvn test -Dtest=WidgetStart [-Daqms.url=http://127.0.0.1:8080/Service/]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetStart {

    @Test
    public void start() throws IOException {
        Communication.baseUrl = System.getProperty("aqms.url", "http://127.0.0.1:8080/Service/");
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget);
        saveWidget(widgets.getViewFor(id), "target/widget-before.png");
        // onUpdate's own refresh, for the default region, goes first.
        passUntil(() -> prefs.contains("update_date_time" + id));

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        WidgetConfigureActivity activity = Robolectric.buildActivity(WidgetConfigureActivity.class, configure).setup().get();
        ((Spinner) activity.findViewById(R.id.provinces_spinner)).setSelection(1);
        Spinner regions = activity.findViewById(R.id.regions_spinner);
        passUntil(() -> regions.getCount() > 0);
        regions.setSelection(1);
        AppStart.saveScreen(activity.getWindow().getDecorView(), "target/widget-configure.png");
        activity.findViewById(R.id.ok_button).performClick();

        // OK redraws the widget and sends it the refresh after 100 ms; the refresh shows the
        // animated icon until the data has come.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        passUntil(() -> prefs.getInt("animated_refresh_icon_visibility" + id, View.GONE) == View.GONE);
        saveWidget(widgets.getViewFor(id), "target/widget-after.png");

        Intent recommendations = WidgetProvider.buildActivityIntent(app, WidgetRecommendationActivity.class, "APPWIDGET_RECOMMENDATION", id);
        AppStart.saveScreen(Robolectric.buildActivity(WidgetRecommendationActivity.class, recommendations).setup().get()
                .getWindow().getDecorView(), "target/widget-recommendations.png");
    }

    /**
     * Runs the main looper, 100 ms of the app's delays at a time, until done holds.
     */
    static void passUntil(BooleanSupplier done) {
        ServedAppTest.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.getAsBoolean();
        });
    }

    /**
     * Lays the widget out at its minimum size and saves a picture of it.
     */
    static void saveWidget(View widget, String file) throws IOException {
        Resources res = widget.getResources();
        int width = (int) res.getDimension(R.dimen.min_width_widget), height = (int) res.getDimension(R.dimen.min_height_widget);
        widget.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, width, height);
        AppStart.saveScreen(widget, file);
    }
}
