/*
 * Shows air-quality stations as custom markers on a Google map that lives in a child
 * SupportMapFragment. onCreateView loads the marker image set and title size, then asks the child
 * fragment for the map. onMapReady stores the map and rebuilds the markers from the static reading
 * and station data in MainActivity, after which init_map fits the camera, sets zoom limits and
 * installs the click and info-window handlers. The camera frames the drawn markers, or the
 * selected province's edges when fewer than two markers exist. Zoom and center are copied into
 * static fields on pause so they outlive this fragment instance.
 */
package com.raldanor.doe;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class TabStationMapFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Static, so the value survives recreation of the fragment and is shared by every instance;
     * written only in onPause.
     */
    private static double lat;     /* last center location of map */
    private static double lon;
    /**
     * Zoom level, set from the camera in onPause and by setLocation, and passed back into
     * setLocation by init_map.
     */
    public static float z;
    private GoogleMap mMap;             /* map */
    public static final String TAG = "TabStationMapFragment";
    /**
     * Marker whose info window is open, or null; set_marker compares against it to close a window
     * on a second tap.
     */
    Marker lastMarker = null;
    /**
     * One quality index per added marker, in the same order as station_markers; each value picks a
     * marker image and a text color.
     */
    List<Integer> psi_index;
    int retry_count = 0;
    Typeface persian_font;
    TypedArray map_marker_images;         /* all marker images */
    List<Marker> station_markers;         /* all station markers */
    float marker_title_text_size;           /* size of markers title text*/
    String[] pollutant_text_array;        /* array of polloutants name: PM2.5 , PM10, ... */

    /**
     * Pixel padding used when fitting the camera to province_bound; stays 0 until setLocation sees
     * at least two markers.
     */
    int padding_boundary = 0;
    /**
     * Area the camera is fitted to, built either from marker positions or from the selected
     * province's stored edges.
     */
    LatLngBounds province_bound;
    SupportMapFragment mMapFragment;
    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // With no parent container there is nowhere to show the map, so no view is inflated and
        // nothing is initialized.
        if (container == null) {
            return null;
        }
        rootView = inflater.inflate(
                R.layout.fragment_station_map, container, false);
        init_persian_fonts();
        init_parameters();
        // Retaining the instance keeps fields such as station_markers and province_bound across
        // configuration changes.
        setRetainInstance(true);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Relies on init_parameters having already found the child map fragment.
        mMapFragment.onPause();
        FragmentManager fm = getChildFragmentManager();
        // Removes the nested map fragment found under the map id, if one is present.
        Fragment fragment = (fm.findFragmentById(R.id.map));
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commit();
        }
        if (mMap != null)
                /* Save the last camera center location and zoom factor of map */
        {
            CameraPosition cameraPosition = mMap.getCameraPosition();
            z = cameraPosition.zoom;
            lat = cameraPosition.target.latitude;
            lon = cameraPosition.target.longitude;
        }
    }

    private void init_parameters() {
        // get_main_index reads entries 0 to 5 of this array in the order PM2.5, PM10, O3, SO2,
        // NO2, CO.
        pollutant_text_array = getResources().getStringArray(
                R.array.pollutant_text_array);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((MainActivity) getContext()).getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        // A 320 dpi screen gives 1, so titles use 6 units; a 480 dpi screen gives about 0.67, so
        // titles use about 4 units.
        float scale_factor = 320f / displayMetrics.densityDpi;
        map_marker_images = getResources().obtainTypedArray(
                R.array.map_marker_images);
        marker_title_text_size = 6 * scale_factor;
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Large and extra-large screens switch to the large marker image set and double the title
        // size, for example 12 units at 320 dpi.
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            map_marker_images = getResources().obtainTypedArray(
                    R.array.map_marker_images_large);
            marker_title_text_size = 12 * scale_factor;
        }

        // Getting reference to the SupportMapFragment
        mMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        //Setting the onMapReady() method
        if (mMapFragment != null) {
            // onMapReady is called back once the map is ready, and that callback starts marker
            // building.
            mMapFragment.getMapAsync(this);
        }
    }

    private void init_persian_fonts() {
        Typeface.createFromAsset(getActivity().getAssets(), "BNaznnBd.ttf");
        Typeface.createFromAsset(getActivity().getAssets(), "BNazanin.ttf");
        // persian_font keeps this face for the text of marker info windows.
        persian_font = Typeface.createFromAsset(getActivity().getAssets(),
                "BYekan.ttf");
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is stored first because set_psi_for_map_markers does nothing while mMap is null.
        mMap = googleMap;
        set_psi_for_map_markers();
    }

    private void init_map() {
        try {

            // Without the location permission the method returns before any setup, so markers stay
            // but no camera fit, zoom limits, listeners or info-window adapter are installed.
            if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION)
                            != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(true);
            mMap.getUiSettings().setZoomControlsEnabled(true);
            mMap.getUiSettings().setRotateGesturesEnabled(false);
            // setLocation recomputes province_bound and padding_boundary before the camera is
            // fitted on the next line.
            setLocation(z);
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(province_bound, padding_boundary));
            // Zoom limits are measured from the fitted zoom: a fitted zoom of 10 gives a minimum
            // of 6 and a maximum of 14.
            float base_zoom = mMap.getCameraPosition().zoom - 4;
            mMap.setMaxZoomPreference(base_zoom + 8);
            mMap.setMinZoomPreference(base_zoom);
            // The my-location button refits the province bounds instead of centering on the user;
            // returning true stops the map's default handling.
            mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(province_bound, padding_boundary));
                    return true;
                }
            });
            // Returning true suppresses the map's default marker click behavior, so set_marker
            // alone opens and closes info windows.
            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    return set_marker(marker);
                }
            });
            mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

                @Override
                public View getInfoWindow(Marker marker) {
                    // Returning null keeps the default window frame and lets getInfoContents
                    // supply only the body.
                    return null;
                }

                @Override
                public View getInfoContents(Marker marker) {
                    TextView info = new TextView(getContext());
                    info.setTypeface(persian_font);
                    info.setText(marker.getTitle());
                    info.setTextSize(CircleDisplay.Utils.convertDpToPixel(getResources(), marker_title_text_size));
                    info.setTextColor(Color.BLACK);
                    return info;
                }
            });
        } catch (Exception ex) {
            // Any failure is only logged, which can leave the map partly configured.
            if (ex.getMessage() != null)
                Log.d(TAG, "map initializing error : " + ex.getMessage());
        }
    }

    /* Get LatBounds of selected province */
    public LatLngBounds set_province_bound_by_markers() {
        // Creation of bound
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // LatLng of the marker will be added to boud
        for (Marker mk : station_markers) {
            builder.include(mk.getPosition());
        }
        // LatLngBounds.Builder.build throws IllegalStateException when nothing was included;
        // setLocation calls this only with at least two markers.
        return builder.build();
    }

    /**
     * Stores the zoom in z, chooses the bounds and padding, then fits the camera; the fit itself
     * decides the zoom, so the argument does not move the camera.
     */
    public void setLocation(float zoom) {
        try {
            z = zoom;
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((MainActivity) getContext()).getWindowManager().getDefaultDisplay()
                    .getMetrics(displayMetrics);
            float scale_factor = displayMetrics.densityDpi / 320f;

            // With two or more markers the bounds enclose all of them; with zero or one, the
            // province's stored edges are used and padding_boundary keeps its previous value.
            if (station_markers != null && station_markers.size() > 1) {
                province_bound = set_province_bound_by_markers();
                // At 480 dpi the factor is 1.5, giving 150 pixels of padding; at 160 dpi it gives
                // 50 pixels.
                padding_boundary = (int) (100 * scale_factor);
            } else {
                /* Center the camera to selected province*/
                MainActivity main_activity = (MainActivity) getActivity();

                // The province is taken from MainActivity's province list at its selected_province
                // index.
                Model_province_info_class province_info = main_activity.allProvincesInfo[main_activity.selected_province];
                province_bound = new LatLngBounds(
                        new LatLng(province_info._South, province_info._West), new LatLng(province_info._North, province_info._East));

            }
           /* Move the camera to the bound*/
            if (mMap != null)
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(province_bound, padding_boundary));
        } catch (Exception e) {
            // On failure the error is logged and, while the fragment still has a context,
            // init_parameters runs again, which requests the map again.
            if (e.getMessage() != null)
                Log.d(TAG, e.getMessage());
            if (getContext() != null) {
                init_parameters();
            }
        }
    }

    /**
     * Toggles info windows: tapping the marker whose window is open closes it and clears
     * lastMarker, while tapping another closes the old window and opens the new one. The result is
     * true in every case.
     */
    private boolean set_marker(Marker marker) {
        if (lastMarker != null) {
            lastMarker.hideInfoWindow();
            if (lastMarker.equals(marker)) {
                lastMarker = null;
                return true;
            }
        }
        marker.showInfoWindow();
        lastMarker = marker;
        return true;
    }

    public void set_psi_for_map_markers() {
        // Both static data sources must be loaded; otherwise the method returns and any existing
        // markers stay on the map.
        if (MainActivity.Data_aqi == null || MainActivity.stationInfo == null)
            return;

        if (mMap!= null){
            // Clearing the map removes every previous marker, so both lists are rebuilt from empty
            // to stay in step with the map.
            mMap.clear();

            psi_index = new ArrayList<>();
            station_markers = new ArrayList<>();
            for (ViewModel_aqi aqi : MainActivity.Data_aqi) {
                if (aqi.stationId != null) {
                    Integer pollutant_max_value = 0;
                    Model_station_info_class current_station_info = MainActivity.stationInfo.get(aqi.stationId);
                    try {
                        // A missing or zero AQI counts as no reading. Such stations appear only
                        // when is_null_stations_shown is set, and their title and marker show "-".
                        if ((aqi.aqi != null && aqi.aqi != 0) || MainActivity.is_null_stations_shown) {

                            // The index chooses the row in map_marker_images and the text color
                            // used in writeTextOnDrawable.
                            psi_index.add(MainActivity.get_quality_index(aqi.aqi));

                            String snippet = "";

                            // get_main_index compares against aqi.aqi, so it is only called when
                            // that value is present.
                            if (aqi.aqi != null)
                                snippet = get_main_index(aqi);

                            // For AQI 85 led by the first pollutant, the title is the fixed label,
                            // the station name, ": 85", then " (" plus pollutant_text_array[0]
                            // plus ")".
                            String markerTitle = "شاخص ایستگاه " + current_station_info.name + ": " + ((aqi.aqi != null && aqi.aqi != 0) ? String.valueOf(aqi.aqi) : "-") + snippet;

                            /* Add a marker for the station*/
                            station_markers.add( mMap.addMarker(new MarkerOptions()
                                    .position(new LatLng(current_station_info.latitude, current_station_info.longitude))
                                    .icon(BitmapDescriptorFactory.fromBitmap(writeTextOnDrawable(map_marker_images.getResourceId(
                                            psi_index.get(psi_index.size() - 1), -1), psi_index.get(psi_index.size() - 1), (aqi.aqi != null && aqi.aqi != 0) ? String.valueOf(aqi.aqi) : "-")))
                                    .title(markerTitle)));
                            // The snippet holds the marker's position in station_markers, e.g. "0"
                            // for the first marker added.
                            station_markers.get(station_markers.size() - 1).setSnippet(String.valueOf(station_markers.size() - 1));
                        }
                    } catch (Exception ex) {
                        if (ex.getMessage() != null)
                            Log.d(TAG, ex.getMessage());
                    }
                }
            }
            // init_map runs after every rebuild, so the camera fit, zoom limits and listeners are
            // set again each time.
            init_map();
        }
    }

    /**
     * Returns the first pollutant, checked in the order PM2.5, PM10, O3, SO2, NO2, CO, whose
     * sub-index is at least the overall AQI, wrapped as " (name)", or an empty string if none
     * reaches it. For example, AQI 120 with PM2.5 at 90 and PM10 at 120 gives
     * pollutant_text_array[1]. aqi.aqi must be non-null.
     */
    private String get_main_index(ViewModel_aqi aqi) {
        String snippet;
        if (aqi.pM2_5 != null && aqi.aqi <= aqi.pM2_5)
            snippet = " (" + pollutant_text_array[0] + ")";
        else if (aqi.pM10 != null && aqi.aqi <= aqi.pM10)
            snippet = " (" + pollutant_text_array[1] + ")";
        else if (aqi.o3 != null && aqi.aqi <= aqi.o3)
            snippet = " (" + pollutant_text_array[2] + ")";
        else if (aqi.sO2 != null && aqi.aqi <= aqi.sO2)
            snippet = " (" + pollutant_text_array[3] + ")";
        else if (aqi.nO2 != null && aqi.aqi <= aqi.nO2)
            snippet = " (" + pollutant_text_array[4] + ")";
        else if (aqi.co != null && aqi.aqi <= aqi.co)
            snippet = " (" + pollutant_text_array[5] + ")";
        else
            snippet = "";
        return snippet;
    }

    /**
     * Decodes the marker image and makes a mutable ARGB_8888 copy so the canvas can draw on it,
     * then paints the text centered on the image.
     */
    private Bitmap writeTextOnDrawable(int drawableId, int _psi_index, String text) {
        Bitmap bm = BitmapFactory.decodeResource(getResources(), drawableId)
                .copy(Bitmap.Config.ARGB_8888, true);
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(),"BYekan.ttf");
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.BLACK);
        // Indexes above 3 get white text and all lower indexes get black.
        if (_psi_index > 3)
            paint.setColor(Color.WHITE);
        paint.setTypeface(tf);
        // The base size of 15 dp suits one or two characters such as "85" or "-", while
        // three-digit values like "120" drop to 11 dp below.
        paint.setTextSize(CircleDisplay.Utils.convertDpToPixel(getResources(),15));

        Canvas canvas = new Canvas(bm);

        //For text longer than two characters, reduce the font size
        if (text.length()>2)
            paint.setTextSize(CircleDisplay.Utils.convertDpToPixel(getResources(),11));
        //Calculate the positions
        int xPos = (canvas.getWidth() / 2);

        //"- ((paint.descent() + paint.ascent()) / 2)" is the distance from the baseline to the center.
        int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2));
        // With an ascent of -30 and a descent of 8, the baseline sits 11 pixels below the vertical
        // middle, which centers the glyphs; center alignment puts xPos at the middle of the text.
        canvas.drawText(text, xPos, yPos, paint);

        return bm;
    }
}
