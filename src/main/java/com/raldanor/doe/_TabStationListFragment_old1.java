/*
 * Converts the shared MainActivity.Data_aqi readings into one model per station and shows the
 * stations in an expandable list sorted by Persian name. After the activity is created,
 * set_psi_for_stations builds map_id_psi keyed by station id. It then calls
 * init_expandable_list_view, which builds the sorted name list, maps each name to its model and
 * attaches the adapter. Stations whose current index is 0 are left out unless
 * MainActivity.is_null_stations_shown is set, and only one group stays open at a time.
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

public class _TabStationListFragment_old1 extends Fragment {
    public static final String TAG = "TabStationListFragment";
    View rootView;
    List<String> groupList;
    Map<Integer, Model_station_list_class> map_id_psi ;
    Map<String, Integer> map_name_id;
    Map<String, Model_station_list_class> station_info;
    /**
     * Static, so the last expanded position is shared by every instance of this fragment and
     * outlives a rebuilt view.
     */
    private static int previousGroupPosition = -1;
    ViewModel_aqi[] sorted_data_psi;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without a container there is nothing to attach the layout to, so no view is created.
        if (container == null) {
            return null;
        }

        rootView = inflater.inflate(R.layout.fragment_station_list, container, false);

        // Keeps this instance across configuration changes, together with its maps and lists.
        setRetainInstance(true);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list is built here rather than in onCreateView because it needs both rootView and
        // the host activity.
        set_psi_for_stations();
    }

    private void init_parameters() {
    }

    private void init_persian_fonts() {
        Typeface typeface_bold = Typeface.createFromAsset(getActivity().getAssets(), "BNaznnBd.ttf");
        Typeface typeface_normal = Typeface.createFromAsset(getActivity().getAssets(), "BNazanin.ttf");
        Typeface typeface_yekan = Typeface.createFromAsset(getActivity().getAssets(), "BYekan.ttf");
    }

    private void init_expandable_list_view() {
        // Needs both the readings and an inflated view; if either is missing, no adapter is set.
        if (MainActivity.Data_aqi == null || rootView==null) { return; }
        createGroupList();

        createCollection();

        final ExpandableListView expListView = rootView.findViewById(R.id.station_list);
        if (expListView==null) { return; }
        _ExpandableListAdapter_old1 expAdapter = new _ExpandableListAdapter_old1(getActivity(),(ViewGroup) rootView, station_info, groupList);
        expListView.setAdapter(expAdapter);
        expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
                // Collapsing the earlier group when another one expands keeps at most one station
                // open; -1 means no group has been opened yet.
                if (previousGroupPosition != -1 && groupPosition != previousGroupPosition) {
                    expListView.collapseGroup(previousGroupPosition);
                }
                previousGroupPosition = groupPosition;
            }
        });
    }

    public void set_psi_for_stations() {
        // Both sources are needed: Data_aqi for the readings and stationInfo for the names used in
        // createGroupList.
        if (MainActivity.Data_aqi == null || MainActivity.stationInfo == null) {
            return;
        }

        map_id_psi = new HashMap<>();

        for (ViewModel_aqi station_psi : MainActivity.Data_aqi) {

            try {
                Model_station_list_class obj = new Model_station_list_class();
                obj.provider = "doe";
                // A missing reading becomes 0, and a current index of 0 is what later hides a
                // station.
                obj.psi_today = station_psi.aqI11==null ? 0 : station_psi.aqI11.intValue();
                obj.psi_curr = station_psi.aqi==null ? 0 : station_psi.aqi.intValue();
                obj.co = station_psi.co==null ? 0 : station_psi.co.intValue();
                obj.no2 = station_psi.nO2==null ? 0 : station_psi.nO2.intValue();
                obj.so2 = station_psi.sO2==null ? 0 : station_psi.sO2.intValue();
                obj.pm2_5 = station_psi.pM2_5==null ? 0 : station_psi.pM2_5.intValue();
                obj.pm10 = station_psi.pM10==null ? 0 : station_psi.pM10.intValue();
                obj.o3 = station_psi.o3==null ? 0 : station_psi.o3.intValue();

                map_id_psi.put(station_psi.stationId, obj);

            } catch (Exception e) {
                // A station whose conversion throws is logged and gets no entry in map_id_psi.
                Log.d(TAG, e.getMessage());
            }
        }
        init_expandable_list_view();
    }

    private void createGroupList() {
        map_name_id = new LinkedHashMap<>();
        groupList = new ArrayList<>();

        for (ViewModel_aqi data_psi : MainActivity.Data_aqi) {
            int id = data_psi.stationId;
            // Stations without a current index are dropped unless the user chose to show them.
            if ((map_id_psi.get(id).psi_curr == 0) && !MainActivity.is_null_stations_shown) { continue; }
            groupList.add(MainActivity.stationInfo.get(id).name);
            map_name_id.put(MainActivity.stationInfo.get(id).name , id);
        }

        // PRIMARY strength compares base letters only, so names that differ just in case or
        // diacritics sort as equal.
        Collator collator = Collator.getInstance(new Locale("fa", "IR"));
        collator.setStrength(Collator.PRIMARY);
        Collections.sort(groupList, collator);

    }

    private void createCollection() {
        station_info = new LinkedHashMap<>();
        int kept = 0;

        for (int i=0 ; i<MainActivity.Data_aqi.length ; i++) {
            try {
                int id = MainActivity.Data_aqi[i].stationId;
                if ((map_id_psi.get(id).psi_curr == 0) && !MainActivity.is_null_stations_shown) {continue; }
                // The loop repeats createGroupList's filter only to count kept stations, so kept
                // walks the sorted groupList from 0. For example, with three readings where the
                // second is filtered out, kept takes 0 and 1 over the two sorted names. Each name
                // is mapped back to its id through map_name_id, and if two stations share a name,
                // only the later id's model is kept.
                String str = groupList.get(kept++);
                station_info.put(str, map_id_psi.get(map_name_id.get(str)));
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }
        }
    }
}
