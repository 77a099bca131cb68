/*
 * Drives the map tab of a started MainActivity against served responses, waiting through
 * ServedAppTest until the AQI request has been served a given number of times. The tests check
 * each marker's title and band image with its number drawn on it, that taps open at most one info
 * window, that the camera fits the markers' bounds or else the province's bounds, that the map and
 * markers return after a pause and resume, and that the null-station menu item adds a marker with
 * a dash.
 */
package com.raldanor.doe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTest extends ServedAppTest {

    /**
     * Counted by idleUntilServed, so a wait for count n ends after the n-th AQI response.
     */
    static final String AQI = "api/v2/AQI/Get/";
    /**
     * Indexed by band, 0 for no data up to 6.
     */
    static final int[] MARKERS = {R.drawable.marker_0, R.drawable.marker_1, R.drawable.marker_2,
            R.drawable.marker_3, R.drawable.marker_4, R.drawable.marker_5, R.drawable.marker_6};
    /** Tehran's stations with a reading, in served order: name, aqi, band, main pollutant. */
    static final Object[][] TEHRAN = {{"آزادی", 160, 4, 0}, {"پیروزی", 230, 5, 0}, {"گلبرگ", 120, 3, 0},
            {"اقدسیه", 45, 1, 0}, {"دروس", 85, 2, 2}, {"شهر ری", 340, 6, 1}, {"اسلامشهر", 180, 4, 0}};

    ActivityController<MainActivity> controller;
    MainActivity activity;
    TabStationMapFragment tab;
    GoogleMap map;
    View mapView;

    void start() {
        // Granted before the activity starts so the map has its my-location button, which one test
        // taps.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Waiting for the first AQI response means the markers exist before findMap looks at them.
        idleUntilServed(AQI, 1);
        findMap();
    }

    /**
     * Must run again whenever the tab gets a new map fragment, since map and mapView belong to the
     * old one.
     */
    void findMap() {
        tab = (TabStationMapFragment) activity.tabs[2];
        SupportMapFragment f = (SupportMapFragment) tab.getChildFragmentManager().findFragmentById(R.id.map);
        f.getMapAsync(m -> map = m);
        mapView = f.getView();
    }

    void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same time and point make a tap.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Taps the marker's point, projected as the GoogleMap stand-in documents. */
    void tap(Marker m) {
        LatLng c = map.getCameraPosition().target, p = m.getPosition();
        // Pixels per degree of longitude: e.g. zoom 10 gives 256 × 1024 / 360 ≈ 728.2; latitude is
        // subtracted because screen y grows downward.
        double s = 256 * Math.pow(2, map.getCameraPosition().zoom) / 360;
        tap((float) (mapView.getWidth() / 2.0 + (p.longitude - c.longitude) * s),
                (float) (mapView.getHeight() / 2.0 - (p.latitude - c.latitude) * s));
    }

    void assertTarget(double lat, double lng) {
        // Within 1e-5 of a degree.
        assertEquals(lat, map.getCameraPosition().target.latitude, 1e-5);
        assertEquals(lng, map.getCameraPosition().target.longitude, 1e-5);
    }

    void assertOpen(Marker open) {
        // Each marker's window must be open exactly when it is the expected one; null means all
        // are closed.
        for (Marker m : tab.station_markers)
            assertEquals(m == open, m.isInfoWindowShown());
    }

    @Test
    public void eachStationWithAReadingGetsItsBandImageNumberedAndItsTitle() {
        start();
        Resources res = activity.getResources();
        String[] pollutants = res.getStringArray(R.array.pollutant_text_array);
        int[] colors = res.getIntArray(R.array.air_quality_color_array);
        List<Marker> markers = tab.station_markers;
        assertEquals(TEHRAN.length, markers.size());
        for (int i = 0; i < TEHRAN.length; i++) {
            Object[] e = TEHRAN[i];
            Marker m = markers.get(i);
            assertEquals("شاخص ایستگاه " + e[0] + ": " + e[1] + " (" + pollutants[(int) e[3]] + ")", m.getTitle());
            int band = (int) e[2];
            Bitmap icon = m.getIcon().getBitmap(), plain = BitmapFactory.decodeResource(res, MARKERS[band]);
            int w = plain.getWidth(), h = plain.getHeight();
            // The plain drawable's centre pixel is the band colour, which ties each marker image
            // to its band.
            assertEquals(colors[band], plain.getPixel(w / 2, h / 2));
            assertEquals(w, icon.getWidth());
            assertEquals(h, icon.getHeight());
            // The number changes a few pixels in the middle; any other image would change most.
            int changed = 0;
            for (int x = 0; x < w; x++)
                for (int y = 0; y < h; y++)
                    if (icon.getPixel(x, y) != plain.getPixel(x, y))
                        changed++;
            // More than 10 changed pixels and fewer than a fifth of the image.
            assertTrue(m.getTitle() + " changed " + changed, changed > 10 && changed < w * h / 5);
        }
    }

    @Test
    public void tapsOpenOneInfoWindowAndTheCameraFitsMarkersOrProvince() {
        start();
        // Two or more markers: the camera centres on the markers' bounds.
        assertTarget((35.545 + 35.796) / 2, (51.235 + 51.499) / 2);
        // Positions 0 and 5 follow TEHRAN's order.
        Marker azadi = tab.station_markers.get(0), rey = tab.station_markers.get(5);
        tap(azadi);
        assertOpen(azadi);
        // A second tap on an open marker closes its window.
        tap(azadi);
        assertOpen(null);
        tap(azadi);
        // Tapping another marker opens its window and closes the first.
        tap(rey);
        assertOpen(rey);

        // The my-location button brings the camera back to the bound.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(30, 50), new LatLng(31, 51)), 0));
        assertTarget(30.5, 50.5);
        float d = activity.getResources().getDisplayMetrics().density;
        // Taps a point 28 dp in from the top and right edges of the map.
        tap(mapView.getWidth() - 28 * d, 28 * d);
        assertTarget((35.545 + 35.796) / 2, (51.235 + 51.499) / 2);

        // No markers: the camera centres on the province's bound from the database.
        activity.provinces_spinner.setSelectedItem(0);
        // The province change starts a second chain, so the wait is for the second AQI response.
        idleUntilServed(AQI, 2);
        assertEquals(0, MainActivity.selected_province);
        assertTrue(tab.station_markers.isEmpty());
        assertTarget((36.8 + 39.4) / 2, (45.0 + 48.35) / 2);
    }

    @Test
    public void afterAPauseTheMapTabGetsItsMapAndMarkersBack() {
        start();
        SupportMapFragment before = (SupportMapFragment) tab.getChildFragmentManager().findFragmentById(R.id.map);
        float zoom = map.getCameraPosition().zoom;
        // On a device the pause and the resume are separate messages of the main looper.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        findMap();
        // onResume's detach and attach must have put a new map fragment in place.
        assertNotSame(before, tab.getChildFragmentManager().findFragmentById(R.id.map));
        assertEquals(TEHRAN.length, tab.station_markers.size());
        assertTarget((35.545 + 35.796) / 2, (51.235 + 51.499) / 2);
        // The new map must open at the same zoom as the old one.
        assertEquals(zoom, map.getCameraPosition().zoom, 1e-5);
        Marker azadi = tab.station_markers.get(0);
        tap(azadi);
        assertOpen(azadi);
    }

    @Test
    public void showingNullStationsAddsThemWithADash() {
        start();
        // With fresh preferences the flag starts off.
        assertFalse(MainActivity.is_null_stations_shown);
        // clickMenuItem goes through onOptionsItemSelected, which saves the flag and redraws the
        // tabs.
        shadowOf(activity).clickMenuItem(R.id.show_null_stations);
        assertTrue(MainActivity.is_null_stations_shown);
        // Seven stations with readings plus one without; it takes position 3 in served order.
        assertEquals(8, tab.station_markers.size());
        assertEquals("شاخص ایستگاه تربیت مدرس: -", tab.station_markers.get(3).getTitle());
        assertTrue(tab.station_markers.get(4).getTitle().contains("اقدسیه: 45"));
        // Its marker shows a dash, a short stroke across the middle; "null" would reach above and below it.
        Bitmap icon = tab.station_markers.get(3).getIcon().getBitmap(), plain = BitmapFactory.decodeResource(activity.getResources(), MARKERS[0]);
        int middle = 0, elsewhere = 0;
        for (int x = 0; x < icon.getWidth(); x++)
            for (int y = 0; y < icon.getHeight(); y++)
                if (icon.getPixel(x, y) != plain.getPixel(x, y)) {
                    if (Math.abs(y - icon.getHeight() / 2) <= 2) middle++;
                    else elsewhere++;
                }
        // Every changed pixel lies within two rows of the middle.
        assertTrue(middle > 0 && elsewhere == 0);
    }
}
