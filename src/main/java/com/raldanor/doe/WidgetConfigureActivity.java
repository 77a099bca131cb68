/*
 * Lets the user pick a province and a region for one home-screen widget, then saves the choice
 * under preference keys suffixed with the widget id and returns RESULT_OK. Provinces come from a
 * local database. Regions for the chosen province are fetched from a web API after a one-second
 * delay, a connectivity check and a token request. Picking a province while no regions are loaded
 * disables OK until the fetched regions arrive and their spinner is built.
 */
package com.raldanor.doe;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WidgetConfigureActivity extends Activity {

    CustomPersianSpinner provinces_spinner, regions_spinner;
    /**
     * Static, so it is shared across instances and keeps any value from an earlier load if a later
     * database read fails.
     */
    static Model_province_info_class[] allProvincesInfo;

    /**
     * A value of -1 means nothing is chosen; init_province_spinner replaces a -1 province with
     * index 7.
     */
    public int selectedPositionProvince = -1, selectedPositionRegions = -1;
    public DatabaseHandler db;
    List<Model_region_info_class> regionInfo;
    String TAG = "WidgetConfigureActivity";
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent carries an id; every preference key
     * appends this id, so each widget keeps its own settings.
     */
    int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    /**
     * Allows one token renewal per getNewProvince call: GetRegions retries only the first 401 it
     * receives.
     */
    boolean is_token_renewed;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Set the result to CANCELED.  This will cause the widget host to cancel
// out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED);

        setContentView(R.layout.widget_configure);
        Intent intent = getIntent();
        // Setup runs only when the intent's action contains APPWIDGET_CONFIGURE; otherwise the
        // layout is shown without spinners or an OK handler.
        if (intent.getAction().contains("APPWIDGET_CONFIGURE")) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                appWidgetId = extras.getInt(
                        AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            // Without a widget id there is nothing to configure, so the activity closes with the
            // CANCELED result already set.
            if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                finish();
                return;
            }
            init_databsae();
            init_province_spinner();
            findViewById(R.id.ok_button).setOnClickListener(mOnClickListener);
        }
    }

    public void init_databsae() {
        db = new DatabaseHandler(this, getFilesDir().getAbsolutePath());
        try {
            // On any failure the error is logged and allProvincesInfo keeps its earlier value, so
            // init_province_spinner may return without building a spinner.
            db.prepareDatabase();
            allProvincesInfo = db.getProvinceInfoAllRows("provinces_info");
        } catch (Exception ex) {
            if (ex.getMessage() != null)
                Log.d(TAG, ex.getMessage());
            return;
        }

    }

    public void init_province_spinner() {
        if (allProvincesInfo == null)
            return;

        // The key carries the widget id, so widget 12 reads "selected_province_index12".
        selectedPositionProvince = PreferenceManager
                .getDefaultSharedPreferences(WidgetConfigureActivity.this)
                .getInt("selected_province_index" + appWidgetId, -1);

        if (selectedPositionProvince == -1)
            selectedPositionProvince = 7;

        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // The spinner is 200 wide, or 400 on large and extra-large screens.
        int spinner_width = 200;
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE)
            spinner_width = 400;

        /* init custome spinner */
        provinces_spinner = new CustomPersianSpinner(findViewById(R.id.widget_configure),
                R.id.provinces_spinner, allProvincesInfo, selectedPositionProvince, spinner_width,
                -1, TAG) {
            @Override
            public void setOnItemSelected() {
                SharedPreferences.Editor pref_editor = PreferenceManager
                        .getDefaultSharedPreferences(WidgetConfigureActivity.this).edit();
                // A different province discards the region state: the region position resets, the
                // changed flag is saved so init_region_spinner picks the province's center region,
                // and the old region items are cleared.
                if (selectedPositionProvince != provinces_spinner.selected_position) {
                    selectedPositionRegions = -1;
                    pref_editor.putBoolean("selected_position_province_changed" + appWidgetId, true).commit();
                    regionInfo = null;
                    if (regions_spinner != null)
                        regions_spinner.clearAllItems();
                }
                selectedPositionProvince = provinces_spinner.selected_position;
                try {
                    // With no regions loaded, OK is disabled and a fetch is scheduled; with
                    // regions already loaded, the region spinner is built at once.
                    if (regionInfo == null) {
                        /* Disable ok button*/
                        findViewById(R.id.ok_button).setEnabled(false);
                        getNewProvince(getBaseContext(),appWidgetId);
                    } else
                        init_region_spinner();
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }
            }
        };
        provinces_spinner.init_spinner();
    }

    public void init_region_spinner() {
        if (regionInfo == null)
            return;

        // The flag defaults to true, so a widget with no stored flag also starts at the center
        // region.
        if (PreferenceManager.getDefaultSharedPreferences(WidgetConfigureActivity.this)
                .getBoolean("selected_position_province_changed" + appWidgetId, true))
            selectedPositionRegions = get_center_region_positon();

        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        int spinner_width = 200;
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE)
            spinner_width = 400;

        regions_spinner = new CustomPersianSpinner(findViewById(R.id.widget_configure),
                R.id.regions_spinner, regionInfo, selectedPositionRegions, spinner_width, -1, TAG) {
            @Override
            public void setOnItemSelected() {
                selectedPositionRegions = regions_spinner.selected_position;
            }
        };
        /* Enable ok button*/
        findViewById(R.id.ok_button).setEnabled(true);
        regions_spinner.init_spinner();

    }

    /**
     * Returns the position of the first region whose region_id equals the selected province's
     * _province_id, or 0 when none matches. Regions with ids 5, 8 and 3 and a province id of 8
     * give 1.
     */
    public int get_center_region_positon(){
        int center_region_positon = 0;
        for (int i = 0 ; i < regionInfo.size(); i++)
            if (regionInfo.get(i).region_id == allProvincesInfo[selectedPositionProvince]._province_id) {
                center_region_positon = i;
                break;
            }
        return center_region_positon;
    }

    View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // regionInfo must be loaded and selectedPositionRegions must be a valid index for
            // these lookups to succeed.
            Model_province_info_class selected_province = allProvincesInfo[selectedPositionProvince];
            Model_region_info_class selected_region = regionInfo.get(selectedPositionRegions);
            // When the button is clicked, store the string locally
            SharedPreferences.Editor pref_editor = PreferenceManager
                    .getDefaultSharedPreferences(WidgetConfigureActivity.this).edit();
            // Each value is committed separately under a key ending in the widget id; the stored
            // province index is what init_province_spinner restores on the next launch.
            pref_editor.putInt("selected_province_index" + appWidgetId, selectedPositionProvince).commit();
            pref_editor.putInt("selected_province_id" + appWidgetId, selected_province._province_id).commit();
            pref_editor.putString("selected_province_name" + appWidgetId, selected_province._name).commit();

            pref_editor.putInt("selected_region_index" + appWidgetId, selectedPositionRegions).commit();
            pref_editor.putInt("selected_region_id" + appWidgetId, selected_region.region_id).commit();
            pref_editor.putString("selected_region_name" + appWidgetId, selected_region.name).commit();

            // It is the responsibility of the configuration activity to update the app widget
            String dataFetchAction = "WIDGET_UPDATE_ACTION";
            Intent intent = new Intent();
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setAction(dataFetchAction);
            // Make sure we pass back the original appWidgetId
            setResult(RESULT_OK, intent);

            // Runs after every commit above, so the saved values are already in place when it is
            // called.
            WidgetProvider.setLocationText(getBaseContext(), appWidgetId);
            finish();
        }
    };

    /**
     * Resets the renewal flag, then after one second checks connectivity on the calling thread's
     * Handler and starts the token and region fetch; with no connection nothing is fetched and OK
     * stays disabled.
     */
    public void getNewProvince(Context context, int appWidgetId) {
        is_token_renewed = false;
        try {
            final Communication communication = new Communication();
            final android.os.Handler handler = new android.os.Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        ConnectivityManager connectivityManager = (ConnectivityManager) getBaseContext()
                                .getSystemService(Context.CONNECTIVITY_SERVICE);
                        if (communication.CheckInternetConnection(connectivityManager)) {
                            get_data_sequence();
                        }
                    } catch (Exception ex) {
                        if (ex.getMessage() != null)
                            Log.d(TAG, ex.getMessage());
                    }
                }
            }, 1000);
        } catch (Exception e) {
        }
    }

    private void get_data_sequence() {

        // Requests a token and, on success, loads regions only if none are loaded yet; a failed
        // token request ends the chain with OK still disabled.
        Communication.getToken(new Communication.OnTokenReceivedCallback() {
            @Override
            public void onTokenReceived(boolean success) {
                if (success) {
                    if (regionInfo == null || regionInfo.size() == 0)
                        GetRegions();
                }
            }
        });
    }

    public void GetRegions() {
        RequestParams params = new RequestParams();
        // The region query is filtered by the selected province's _province_id sent as StateId.
        params.put("StateId", String.valueOf(allProvincesInfo[selectedPositionProvince]._province_id));
        Communication.get("api/v1/Region/Get/", params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  String responseString) {

                Gson gson = new Gson();
                // Gson maps each JSON element onto ViewModel_region fields by name; each element
                // is then copied into a Model_region_info_class, with regionName_Fa as its name.
                final ViewModel_region[] _region = gson.fromJson(responseString, ViewModel_region[].class);
                regionInfo = new ArrayList<>();
                for (int i = 0; i < _region.length; i++) {
                    Model_region_info_class region_info = new Model_region_info_class();
                    region_info.region_id = _region[i].regionId;
                    region_info.name = _region[i].regionName_Fa;
                    region_info.province_id = _region[i].stateId;
                    regionInfo.add(region_info);
                }

                // Sorting happens before the spinner is built, so the stored region positions
                // refer to the sorted order.
                Collections.sort(regionInfo, new CustomComparatorRegion());
                init_region_spinner();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  String responseString, Throwable throwable) {
                // A first 401 restarts the cycle with a new token. Other failures leave OK disabled.
                if (statusCode == 401 && !is_token_renewed) {
                    is_token_renewed = true;
                    Communication.TokenExpiration = null;
                    get_data_sequence();
                }
            }
        });
    }

}
