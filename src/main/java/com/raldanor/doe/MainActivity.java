/*
 * Runs the main screen by filling static lists of regions, stations and AQI rows that the tabs
 * read directly. onCreate prepares the bundled database, restores the chosen province and the
 * null-station flag from shared preferences, loads the cached rows for that province, then builds
 * the province spinner and a three-page pager. refresh_data gets a token and starts a chain of
 * requests, regions then stations then logo version then logos (only when newer) then AQI, where
 * each success stores its rows in the database and the static fields before starting the next
 * step. The last step redraws every tab that has a view. A 401 on any step restarts the whole
 * chain once.
 */
package com.raldanor.doe;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The main screen: a province chooser above the home, station list and map tabs. The data of the
 * selected province comes from the bundled database first and then from the web service.
 */
public class MainActivity extends FragmentActivity {

    public static final String TAG = "MainActivity";
    /**
     * These static fields are shared with the tabs and are swapped whole, by load_cached_data and
     * by the request steps, rather than changed in place.
     */
    static List<Model_region_info_class> regionInfo;
    static Model_province_info_class[] allProvincesInfo;
    /**
     * Index into allProvincesInfo; 7 is Tehran, the province shown until another is chosen.
     */
    static int selected_province = 7;
    static ViewModel_aqi[] Data_aqi;
    static Map<Integer, Model_station_info_class> stationInfo;
    /**
     * Read by the tabs when they redraw; toggled from the menu and saved under the same key that
     * onCreate reads.
     */
    static boolean is_null_stations_shown;

    SharedPreferences mPrefs;
    /**
     * One editor serves every preference write; each write uses commit, which saves before it
     * returns.
     */
    SharedPreferences.Editor mEditor;
    DatabaseHandler db;
    /**
     * Set while the chain runs again after a 401, so that a second 401 ends it.
     */
    boolean is_token_renewed;
    CustomPersianSpinner provinces_spinner;
    /**
     * The home, station list and map tabs, as the pager made them.
     */
    Fragment[] tabs = new Fragment[3];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mEditor = mPrefs.edit();
        db = new DatabaseHandler(this, getFilesDir().getAbsolutePath());
        try {
            // prepareDatabase passes a failed copy on as an IOException, which is what makes the
            // finish below reachable.
            db.prepareDatabase();
        } catch (IOException e) {
            Log.d(TAG, String.valueOf(e.getMessage()));
            // Without its database the screen has nothing to show.
            finish();
            return;
        }
        // The province rows must be loaded before the saved selection is used, since that
        // selection is a position in this array.
        allProvincesInfo = db.getProvinceInfoAllRows("provinces_info");
        // The saved value is an array position, not a province id; load_cached_data maps it
        // through _province_id (in the bundled table position 7 holds id 8).
        selected_province = mPrefs.getInt("selected_province", 7);
        is_null_stations_shown = mPrefs.getBoolean("is_null_stations_shown", false);
        // Runs before the pager exists, so the tabs created below find the static lists already
        // filled from the cache.
        load_cached_data();

        setContentView(R.layout.activity_main);
        init_province_spinner();
        ViewPager pager = findViewById(R.id.pager);
        // With three pages, a limit of two keeps the other two pages alive from any current page,
        // so paging never destroys a tab's view.
        pager.setOffscreenPageLimit(2);
        // All three tabs are resumed with the activity, since the map tab lets its map go on pause.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // The pager calls getItem only when it has no fragment for a position; fragments
                // restored after a recreation come back through instantiateItem instead.
                if (position == 0)
                    return new TabHomeFragment();
                return position == 1 ? new TabStationListFragment() : new TabStationMapFragment();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Capturing here rather than in getItem also records restored fragments, which
                // refresh_tabs and onResume reach through this array.
                tabs[position] = (Fragment) super.instantiateItem(container, position);
                return tabs[position];
            }

            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // The position must be 0 to 2, matching getCount, or the array index fails.
                return getString(new int[]{R.string.tab_home, R.string.tab_station_list, R.string.tab_station_map}[position]);
            }
        });

        // The map shows the user's place and its my-location button only with this permission.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Whatever the user answers, onRequestPermissionsResult redraws the tabs so the map
            // can pick up the new permission state.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
        // Runs after the pager is set, but its final refresh_tabs skips any tab whose view has not
        // been made yet.
        refresh_data();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The map tab removes its map when it pauses; making its view again brings the map back.
        Fragment map_tab = tabs[2];
        // Acts only when the map tab has a view whose child map fragment is gone, so a normal
        // resume leaves the tab alone.
        if (map_tab != null && map_tab.getView() != null
                && map_tab.getChildFragmentManager().findFragmentById(R.id.map) == null) {
            // Detaching destroys the fragment's view and attaching makes it again, which runs the
            // tab's view setup and puts a new map fragment in place.
            getSupportFragmentManager().beginTransaction().detach(map_tab).commit();
            getSupportFragmentManager().beginTransaction().attach(map_tab).commit();
        }
    }

    private void init_province_spinner() {
        provinces_spinner = new CustomPersianSpinner(findViewById(android.R.id.content), R.id.provinces_spinner,
                allProvincesInfo, selected_province, 200, Color.BLACK, TAG) {
            @Override
            public void setOnItemSelected() {
                // Choosing the position already shown does nothing, so no reload and no requests
                // are made for it.
                if (selected_position == selected_province)
                    return;
                selected_province = selected_position;
                // -1 clears the region choice both in the home tab and in the saved preferences,
                // since the old region belongs to the old province.
                TabHomeFragment.selectedPositionRegions = -1;
                mEditor.putInt("selected_province", selected_province).putInt("selected_region", -1).commit();
                // The cache is loaded and drawn first so the tabs change at once, then the
                // requests replace that data when they finish.
                load_cached_data();
                refresh_tabs();
                refresh_data();
            }
        };
        provinces_spinner.init_spinner();
    }

    /**
     * The database keeps the data of the last province that was fetched; rows of another province
     * are left out by the tabs.
     */
    void load_cached_data() {
        // Maps the spinner position to the province id used by the database queries and the
        // StateId request parameter.
        int province_id = allProvincesInfo[selected_province]._province_id;
        regionInfo = db.getRegionInfo(province_id);
        Collections.sort(regionInfo, new CustomComparatorRegion());
        stationInfo = db.getStationInfo(province_id);
        Model_aqi_data_class[] rows = db.getAqiData();
        Data_aqi = new ViewModel_aqi[rows.length];
        // Only the parsed reading of each cached row is kept; its update date is not used here.
        for (int i = 0; i < rows.length; i++)
            Data_aqi[i] = rows[i].jason;
    }

    /**
     * Redraws each tab whose view exists.
     */
    void refresh_tabs() {
        // A fragment can exist without a view (before its view is made, or while detached), and
        // the redraw methods work on its views, so those tabs are skipped.
        if (tabs[0] != null && tabs[0].getView() != null) {
            ((TabHomeFragment) tabs[0]).init_region_spinner();
            ((TabHomeFragment) tabs[0]).set_psi_for_rpm();
        }
        if (tabs[1] != null && tabs[1].getView() != null)
            ((TabStationListFragment) tabs[1]).set_psi_for_stations();
        if (tabs[2] != null && tabs[2].getView() != null)
            ((TabStationMapFragment) tabs[2]).set_psi_for_map_markers();
    }

    /**
     * Fetches regions, stations, the logos when their version is newer, and the AQI rows of the
     * selected province, one after another, then redraws the tabs. A failure keeps the cached
     * data; a 401 starts again once with a new token.
     */
    void refresh_data() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Without a connection the chain is not started and the cached data stays on screen.
        if (!new Communication().CheckInternetConnection(connectivityManager))
            return;
        // The province id is read once, so every step of this chain asks for the same province
        // even if the spinner changes meanwhile.
        final int province_id = allProvincesInfo[selected_province]._province_id;
        Communication.getToken(new Communication.OnTokenReceivedCallback() {
            @Override
            public void onTokenReceived(boolean success) {
                // A failed token request ends here, before any data request.
                if (success)
                    GetRegions(province_id);
            }
        });
    }

    /**
     * Gives every step the same failure handling; each step supplies only its onSuccess, which
     * starts the next step.
     */
    private abstract class StepHandler extends TextHttpResponseHandler {
        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            Log.d(TAG, "request failed: " + statusCode);
            // Traced: a first 401 with the flag false sets it true and restarts the chain; a
            // second 401 finds it true, sets it false and stops; any other status sets it false
            // and stops.
            is_token_renewed = statusCode == 401 && !is_token_renewed;
            if (is_token_renewed) {
                // The expiry is cleared before the restart, so refresh_data goes through
                // Communication.getToken again.
                Communication.TokenExpiration = null;
                refresh_data();
            }
        }
    }

    private RequestParams province_params(int province_id) {
        RequestParams params = new RequestParams();
        // The web service takes the province id as the StateId parameter, as text.
        params.put("StateId", String.valueOf(province_id));
        return params;
    }

    void GetRegions(final int province_id) {
        Communication.get("api/v1/Region/Get/", province_params(province_id), new StepHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                ViewModel_region[] data = new Gson().fromJson(responseString, ViewModel_region[].class);
                List<Model_region_info_class> regions = new ArrayList<>();
                for (ViewModel_region region : data) {
                    Model_region_info_class info = new Model_region_info_class();
                    info.region_id = region.regionId;
                    info.name = region.regionName_Fa;
                    info.province_id = region.stateId;
                    regions.add(info);
                }
                // Sorted with the same comparator as the cached list, so both sources give the
                // spinner one order.
                Collections.sort(regions, new CustomComparatorRegion());
                // With no cached regions there was none to choose, so the home tab takes the centre.
                if (regionInfo.isEmpty())
                    TabHomeFragment.selectedPositionRegions = -1;
                regionInfo = regions;
                // Each insert replaces the stored regions rather than adding to them.
                db.insertRegionInfo(regions);
                GetStations(province_id);
            }
        });
    }

    void GetStations(final int province_id) {
        Communication.get("api/v1/Station/Get/", province_params(province_id), new StepHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                ViewModel_station[] data = new Gson().fromJson(responseString, ViewModel_station[].class);
                Map<Integer, Model_station_info_class> stations = new HashMap<>();
                for (ViewModel_station station : data) {
                    Model_station_info_class info = new Model_station_info_class();
                    info.name = station.stationName_Fa;
                    info.latitude = station.latitude;
                    info.longitude = station.longitude;
                    info.stateId = station.stateId;
                    info.ownerId = station.ownerId;
                    // Keyed by station id, so a duplicate id in the response keeps only its last
                    // entry.
                    stations.put(station.stationId, info);
                }
                stationInfo = stations;
                db.insertStationInfo(stations);
                GetLogoVersion(province_id);
            }
        });
    }

    void GetLogoVersion(final int province_id) {
        // Logos are not per province, so no parameters are sent.
        Communication.get("api/v1/Logo/Version/", null, new StepHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                int version = new Gson().fromJson(responseString, ViewModel_version.class).versionCode;
                // Traced: stored version 5 and served version 5 go straight to the AQI step;
                // served 6 downloads the logos first.
                if (version > db.getVersionId("version_id", "logoVersion"))
                    GetLogos(province_id, version);
                else
                    GetAQIs(province_id);
            }
        });
    }

    void GetLogos(final int province_id, final int version) {
        Communication.get("api/v1/Logo/Get/", null, new StepHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                Map<Integer, Model_logo_class> logos = new HashMap<>();
                for (ViewModel_logo logo : new Gson().fromJson(responseString, ViewModel_logo[].class)) {
                    Model_logo_class model = new Model_logo_class();
                    model.owner_id = logo.ownerId;
                    model.image_base64 = logo.image;
                    logos.put(logo.ownerId, model);
                }
                // The logos and their version are stored in one call, so the stored version moves
                // on only when new logos are saved.
                db.insertLogos(logos, version);
                GetAQIs(province_id);
            }
        });
    }

    void GetAQIs(int province_id) {
        Communication.get("api/v2/AQI/Get/", province_params(province_id), new StepHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Clearing the flag after a full chain lets a later 401 earn its own retry.
                is_token_renewed = false;
                Data_aqi = new Gson().fromJson(responseString, ViewModel_aqi[].class);
                // The rows are stamped with this device's local time in the given pattern;
                // insertAqiData replaces the earlier rows.
                db.insertAqiData(Data_aqi, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
                refresh_tabs();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // The check mark shows the saved flag, since the menu is built after onCreate has read it.
        menu.findItem(R.id.show_null_stations).setChecked(is_null_stations_shown);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.show_null_stations)
            return super.onOptionsItemSelected(item);
        // The new state is the opposite of the item's current check, then saved and drawn at once.
        is_null_stations_shown = !item.isChecked();
        item.setChecked(is_null_stations_shown);
        mEditor.putBoolean("is_null_stations_shown", is_null_stations_shown).commit();
        refresh_tabs();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        refresh_tabs();
    }

    /**
     * The band of an AQI value, the index into air_quality_color_array: 0 no data, 1 good ... 6
     * hazardous.
     */
    public static int get_quality_index(Integer value) {
        // A new WidgetIntentReceiver is made on each call only to reach its banding method, so the
        // home screen widget and this screen band values alike.
        return new WidgetIntentReceiver().get_quality_index(value);
    }
}
