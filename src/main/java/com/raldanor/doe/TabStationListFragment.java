/*
 * Builds an expandable list of stations from MainActivity.Data_aqi rows with a non-negative
 * stationId. set_psi_for_stations first collects each station's values into map_id_psi, and then
 * init_expandable_list_view runs createGroupList and createCollection before attaching the
 * adapter. That order matters: createGroupList reads map_id_psi, and createCollection reads the
 * name and id maps that createGroupList fills. A static expand listener keeps at most one group
 * open.
 */
package com.raldanor.doe;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TabStationListFragment extends Fragment {

    public static final String TAG = "TabStationListFragment2";
    List<String> groupList;
    Map<Integer, String> map_id_name; // station id to station name
    Map<String, Integer> map_name_id; // station name to station id
    /**
     * Keyed by station id and rebuilt on each set_psi_for_stations call.
     */
    Map<Integer, Model_station_list_class> map_id_psi;
    /**
     * Station name to values, passed to the adapter together with groupList.
     */
    Map<String, Model_station_list_class> station_info;
    View rootView;

    /**
     * Static, so the open group survives fragment rebuilds. A value of -1 means no group has been
     * expanded.
     */
    private static int previousGroupPosition = -1;

    public TabStationListFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null) {
            return null;
        }

        rootView = inflater.inflate(R.layout.fragment_station_list, container, false);

        set_psi_for_stations();

        this.setRetainInstance(true);

        return rootView;
    }

    private void init_parameters() {

    }

    private void init_persian_fonts(){
        Typeface tf_1 = Typeface.createFromAsset(getActivity().getAssets(), "BNaznnBd.ttf");
        Typeface tf_2 = Typeface.createFromAsset(getActivity().getAssets(), "BNazanin.ttf");
        Typeface tf_3 = Typeface.createFromAsset(getActivity().getAssets(), "BYekan.ttf");
    }

    private void init_expandable_list_view() {
        // rootView is null when onCreateView returned early.
        if (MainActivity.Data_aqi == null || rootView == null) {return;}
        createGroupList();
        createCollection();
        final ExpandableListView expListView = rootView.findViewById(R.id.station_list);
        if (expListView == null) {return;}
        ExpandableListAdapter expListAdapter = new ExpandableListAdapter(getActivity(), (ViewGroup) (rootView), station_info, groupList);
        expListView.setAdapter(expListAdapter);
        expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // After expanding group 2 and then group 5, group 2 is collapsed and 5 is stored.
                // Expanding the same group again collapses nothing.
                if(previousGroupPosition != -1 && groupPosition != previousGroupPosition) {
                    expListView.collapseGroup(previousGroupPosition);
                }
                previousGroupPosition = groupPosition;
            }
        });
    }

    public void set_psi_for_stations() {
        if (MainActivity.Data_aqi == null) { return; }
        // A fresh map means stations missing from the current data disappear. If a stationId
        // appears twice, its later row overwrites the earlier one.
        map_id_psi = new HashMap<>();
        for (ViewModel_aqi model_aqi : MainActivity.Data_aqi) {
            try {
                // Rows with a negative stationId are region rows. Each null field becomes 0, and
                // the others are converted with intValue.
                if (model_aqi.stationId >= 0) {
                    Model_station_list_class mm = new Model_station_list_class();
                    mm.psi_today = (model_aqi.aqI11 == null ? 0 : model_aqi.aqI11);
                    mm.psi_curr = (model_aqi.aqi == null ? 0 : model_aqi.aqi);
                    mm.co = (model_aqi.co == null ? 0 : model_aqi.co.intValue());
                    mm.no2 = (model_aqi.nO2 == null ? 0 : model_aqi.nO2.intValue());
                    mm.so2 = (model_aqi.sO2 == null ? 0 : model_aqi.sO2.intValue());
                    mm.pm2_5 = (model_aqi.pM2_5 == null ? 0 : model_aqi.pM2_5.intValue());
                    mm.pm10 = (model_aqi.pM10 == null ? 0 : model_aqi.pM10.intValue());
                    mm.o3 = (model_aqi.o3 == null ? 0 : model_aqi.o3.intValue());
                    map_id_psi.put(model_aqi.stationId, mm);
                }
            } catch (Exception e) {
                if (e.getMessage()!=null) {
                    Log.d(TAG, e.getMessage());
                }
            }
        }
        ///////
        init_expandable_list_view();
    }

    private void createGroupList() {
        // Linked maps keep the order of Data_aqi.
        map_name_id = new LinkedHashMap<>();
        map_id_name = new LinkedHashMap<>();
        groupList = new ArrayList<String>();
        for (ViewModel_aqi aqi : MainActivity.Data_aqi) {
            try {
                int station_id = aqi.stationId;
                // A station is listed if its current value is non-zero or
                // MainActivity.is_null_stations_shown is set. Region rows have no map_id_psi
                // entry, so the lookup throws and the catch skips them, as it does for ids missing
                // from stationInfo.
                if (map_id_psi.get(station_id).psi_curr.intValue() != 0 || MainActivity.is_null_stations_shown) {
                    groupList.add(MainActivity.stationInfo.get(station_id).name);
                    // When two ids share a name, the later id replaces the earlier one in
                    // map_name_id.
                    map_name_id.put(MainActivity.stationInfo.get(station_id).name, station_id);
                    map_id_name.put(station_id, MainActivity.stationInfo.get(station_id).name);
                }
            } catch (Exception e) {
                if (e.getMessage()!=null) {
                    Log.d(TAG, e.getMessage());
                }
            }
        }
        ////////////////////////
        Collator col_fa = Collator.getInstance(new Locale("fa", "IR"));
        // At primary strength, only base-letter differences affect the order. The sort is stable,
        // so sorting exactly first keeps equal names side by side among names equal at primary.
        col_fa.setStrength(Collator.PRIMARY);
        Collections.sort(groupList);
        Collections.sort(groupList, col_fa);
        // drop duplicate station names from the sorted list
        for (int i = groupList.size() - 1 ; i > 0 ; i--) {
            // Walking from the end keeps remove(i) from shifting unvisited entries. Duplicates are
            // adjacent only because of the two sorts, and equals is exact.
            if (groupList.get(i).equals(groupList.get(i-1))) {
                groupList.remove(i);
            }
        }
    }

    private void createCollection() {
        // Rebuilt on each call, so it only ever holds the current data.
        station_info = new LinkedHashMap<>();
        //////////
        for (int  i = 0 ; i < MainActivity.Data_aqi.length; i++) {
            try {
                int station_id = MainActivity.Data_aqi[i].stationId;
                // Uses the same filter as createGroupList, so the keys here match the group names.
                if (map_id_psi.get(station_id).psi_curr.intValue() != 0 || MainActivity.is_null_stations_shown) {
                    String station_name = map_id_name.get(station_id);
                    // Going through map_name_id means a name shared by several ids always resolves
                    // to the id stored last. owner_id, though, comes from the station of the
                    // current row.
                    Model_station_list_class mm = map_id_psi.get(map_name_id.get(station_name));
                    mm.owner_id = MainActivity.stationInfo.get(station_id).ownerId;
                    // A repeated name replaces the value but keeps its first insertion position.
                    station_info.put(station_name, mm);
                }
            } catch (Exception e) {
                if (e.getMessage()!=null) {
                    Log.d(TAG, e.getMessage());
                }
            }
        }
    }

}
