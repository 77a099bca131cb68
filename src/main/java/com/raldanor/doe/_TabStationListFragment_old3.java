/*
 * Keeps station metadata and two sets of index readings in static fields and turns them into an
 * expandable list of stations. set_confirmed_psi_data_all_stations creates one model per station
 * holding today's index. It merges any cached online readings through
 * set_online_psi_data_all_stations and then builds the list in the order of the confirmed data.
 * Online readings that arrive before confirmed data are only cached until confirmed data comes in.
 * Because the data fields are static, onCreateView replays whatever earlier instances received.
 */
package com.raldanor.doe;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class _TabStationListFragment_old3 extends Fragment {
    public static final String TAG = "TabStationListFragment2";
    /**
     * Static, so data received by one instance stays for later instances, and init_parameters
     * replays it.
     */
    private static Communication.JsonClass_GottenPSI[] Data_confirmed;
    private static Communication.JsonClass_GottenPSI[] Data_online;
    private static Communication.JsonClass_GetStationInfo[] Data_stations;
    static int[] air_station_ids;
    static String[] air_station_names;
    View rootView;
    List<String> groupList;
    Map<Integer, Model_station_list_class> map_id_psi ;
    Map<String, Model_station_list_class> station_info;
    private static int previousGroupPosition = -1;
    private Boolean isVisible = false;
    private Boolean isStarted = false;
    private Boolean isStationInfoReceived = false;
    /**
     * Starts false, copied from isStationInfoReceived, and only
     * set_confirmed_psi_data_all_stations sets it to true.
     */
    private Boolean isStationDataReceived = isStationInfoReceived;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (container == null) {
            return null;
        }
        rootView = inflater.inflate(R.layout.fragment_station_list, container, false);

        // Runs after rootView is assigned, because replaying confirmed data builds the list inside
        // rootView.
        init_parameters();

        setRetainInstance(true);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // isStarted and isVisible together gate get_station_info; each lifecycle hook sets one of
        // the flags and then calls it.
        isStarted = true;
        get_station_info();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isVisible = isVisibleToUser;
        get_station_info();
    }

    private void get_station_info() {
        if (isStarted && isVisible){
        }
    }

    private void init_parameters() {
        if (Data_stations!=null)
            set_air_stations_info(Data_stations);
        if (Data_confirmed!=null)
            set_confirmed_psi_data_all_stations(Data_confirmed);
    }

    private void init_persian_fonts() {
        Typeface typeface_bold = Typeface.createFromAsset(getActivity().getAssets(), "BNaznnBd.ttf");
        Typeface typeface_normal = Typeface.createFromAsset(getActivity().getAssets(), "BNazanin.ttf");
        Typeface typeface_yekan = Typeface.createFromAsset(getActivity().getAssets(), "BYekan.ttf");
    }

    private void init_expandable_list_view() {
        createGroupList();

        createCollection();

        final ExpandableListView expListView = rootView.findViewById(R.id.station_list);

        ExpandableListAdapter expAdapter = new ExpandableListAdapter(getActivity(),(ViewGroup) rootView, station_info, groupList);
        expListView.setAdapter(expAdapter);
        expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
                if (previousGroupPosition != -1 && groupPosition != previousGroupPosition) {
                    expListView.collapseGroup(previousGroupPosition);
                }
                previousGroupPosition = groupPosition;
            }
        });
    }

    public void set_air_stations_info(Communication.JsonClass_GetStationInfo[] Info) {
        Data_stations = Info;

        // Index 0 is reserved for an aggregate entry with id 0 and a fixed label, so stations
        // shift up by one. With 3 stations, both arrays have length 4 and the station at position
        // k of Info sits at index k+1.
        air_station_ids = new int[Info.length + 1];
        air_station_names = new String[Info.length + 1];

        air_station_ids[0] = 0;
        air_station_names[0] = "میانگین کل ایستگاه ها";

        for (int i = 1; i <= Data_stations.length; i++) {
            air_station_ids[i] = Data_stations[i-1].Id;
            air_station_names[i] = Data_stations[i-1].Name;
        }
    }

    public void set_confirmed_psi_data_all_stations(Communication.JsonClass_GottenPSI[] Psi_data_cfm) {
        Data_confirmed = Psi_data_cfm;

        // Recreated on every call, so online values merged earlier are lost until they are merged
        // again below.
        map_id_psi = new HashMap<>();
        for (int i=0 ; i<Data_confirmed.length ; i++) {
            Model_station_list_class obj = new Model_station_list_class();
            // Confirmed data supplies only today's index; the other fields keep model defaults
            // until online data fills them in.
            obj.provider = "aqc";
            obj.psi_today = Data_confirmed[i].a;
            map_id_psi.put(Data_confirmed[i].i, obj);
        }

        isStationDataReceived = true;

        // Applies online readings that were cached before confirmed data arrived.
        if (Data_online!=null)
            set_online_psi_data_all_stations(Data_online);

        init_expandable_list_view();
    }

    public void set_online_psi_data_all_stations(Communication.JsonClass_GottenPSI[] Psi_data_online) {
        Data_online = Psi_data_online;

        // Without confirmed models there is nothing to update, so the readings are only cached.
        if (!isStationDataReceived) {
            return;
        }

        for (int i=0 ; i<Data_online.length ; i++) {
            try {
                // A station missing from the confirmed data has no model, so the lookup yields
                // null and the catch skips the rest of that entry. This method does not rebuild
                // the list.
                map_id_psi.get(Data_online[i].i).psi_curr = Data_online[i].a;
                map_id_psi.get(Data_online[i].i).co = Data_online[i].c;
                map_id_psi.get(Data_online[i].i).no2 = Data_online[i].no;
                map_id_psi.get(Data_online[i].i).so2 = Data_online[i].s;
                map_id_psi.get(Data_online[i].i).pm2_5 = Data_online[i].p2;
                map_id_psi.get(Data_online[i].i).pm10= Data_online[i].p1;
                map_id_psi.get(Data_online[i].i).o3= Data_online[i].O3;
            } catch (Exception e) {}
        }
    }

    private void createGroupList() {
        groupList = new ArrayList<>();

        // Names keep the order of Data_confirmed and are not sorted, so group i matches
        // Data_confirmed[i].
        for (int i=0 ; i<Data_confirmed.length ; i++)
            groupList.add(Data_confirmed[i].na);
    }

    private void createCollection() {
        station_info = new LinkedHashMap<>();
        for (int i=0 ; i<Data_confirmed.length ; i++) {
            try {
                // Pairs entries by index with createGroupList. A repeated name overwrites the
                // earlier entry, which leaves fewer keys than groups.
                station_info.put(groupList.get(i), map_id_psi.get(Data_confirmed[i].i));
            } catch (Exception e) {}
        }
    }
}
