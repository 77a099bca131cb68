/*
 * Shows three circular value displays for one region chosen in a spinner, filled from the
 * MainActivity.Data_aqi row whose regionId matches that region and whose stationId is negative.
 * onCreateView inflates the layout and restores the saved spinner index, onActivityCreated then
 * builds the spinner and fills the displays, and each later selection repeats the fill and saves
 * the index. The selected index is a static field shared by the fragment and the spinner callback,
 * and it is persisted under "selected_region" in MainActivity's preferences.
 */
package com.raldanor.doe;

import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

public class TabHomeFragment extends Fragment {

    public static final String TAG = "TabHomeFragment";
    CircleDisplay cd_now, cd_yesterday, cd_today;
    CustomPersianSpinner regions_spinner;
    View rootView;
    /**
     * Index into MainActivity.regionInfo. It is static, so it outlives any one fragment instance.
     * A value of -1 means nothing is chosen yet, and init_region_spinner replaces it with
     * get_center_region_positon.
     */
    public static int selectedPositionRegions = -1;

    public TabHomeFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Returning early leaves rootView and the three displays null, and set_psi_for_rpm checks
        // for that before drawing.
        if (container == null) {
            return null;
        }

        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        init_parameters();

        // A retained fragment object keeps its fields across configuration changes instead of
        // being recreated.
        this.setRetainInstance(true);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init_region_spinner();
        set_psi_for_rpm();
    }

    private void init_parameters() {
        // Requires the host to be a MainActivity, or the cast throws. With no preferences, or no
        // saved key, the index falls back to -1.
        if(((MainActivity)getContext()).mPrefs!=null){
            selectedPositionRegions = ((MainActivity)getContext()).mPrefs.getInt("selected_region",-1);
        }else{
            selectedPositionRegions = -1;  //This is the index of selected item in each spinner
        }

        cd_now = rootView.findViewById(R.id.cd_now);
        cd_yesterday = rootView.findViewById(R.id.cd_yesterday);
        cd_today = rootView.findViewById(R.id.cd_today);


        int background_color_color;
        // From API 23 (M) Context.getColor is available directly. Older versions go through
        // ContextCompat for the same colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            background_color_color = getContext().getColor(R.color.main_background);
        }else{
            background_color_color=ContextCompat.getColor(getContext(),R.color.main_background);
        }

        cd_now.setInnerColor(background_color_color);
        cd_yesterday.setInnerColor(background_color_color);
        cd_today.setInnerColor(background_color_color);
        // Each display starts at 0 with an empty subtitle until set_psi_for_rpm finds data.
        cd_now.showValue(0, "اکنون", "", true);
        cd_yesterday.showValue(0, "دیروز", "" , true);
        cd_today.showValue(0, "امروز", "" , true);
    }

    private void init_persian_fonts(){
        Typeface tf_1 = Typeface.createFromAsset(getActivity().getAssets(), "BNaznnBd.ttf");
        Typeface tf_2 = Typeface.createFromAsset(getActivity().getAssets(), "BNazanin.ttf");
        Typeface tf_3 = Typeface.createFromAsset(getActivity().getAssets(), "BYekan.ttf");
    }

    public void init_region_spinner(){
        if (MainActivity.regionInfo == null) { return; }
        // Only the first entry is checked: if regionInfo belongs to a province other than the
        // selected one, no spinner is built. An empty list passes.
        if (MainActivity.regionInfo.size() > 0 && MainActivity.regionInfo.get(0).province_id != MainActivity.allProvincesInfo[MainActivity.selected_province]._province_id){ return; }
        //////////////////
        if (selectedPositionRegions == -1) {
            selectedPositionRegions = get_center_region_positon();
        }

        int raw_width;
        // Masking screenLayout isolates the size class. Large and xlarge screens pass 300 as the
        // width argument, and all others pass 150.
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch(screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                raw_width = 300;
                break;
            default:
                raw_width = 150;
        }

        // The override copies the spinner's position into the static index, refreshes the
        // displays, and commits the index to preferences. Any exception is logged only when it has
        // a message.
        regions_spinner = new CustomPersianSpinner(rootView, R.id.regions_spinner, MainActivity.regionInfo, selectedPositionRegions, raw_width, "TabHomeFragment"){
            @Override
            public void setOnItemSelected() {
                TabHomeFragment.selectedPositionRegions = TabHomeFragment.this.regions_spinner.selected_position;
                try {
                    TabHomeFragment.this.set_psi_for_rpm();
                    ((MainActivity)TabHomeFragment.this.getContext()).mEditor.putInt("selected_region",TabHomeFragment.selectedPositionRegions).commit();
                } catch (Exception e) {
                    if (e.getMessage()!=null) {
                        Log.d(TAG,e.getMessage());
                    }
                }
            }
        };
        regions_spinner.init_spinner();
    }

    public void set_psi_for_rpm() {
        if (MainActivity.regionInfo == null) { return; }
        if (MainActivity.Data_aqi == null) { return; }
        // The displays are null when onCreateView returned early.
        if (cd_now == null || cd_today == null || cd_yesterday == null) {return;}
        if (MainActivity.regionInfo.size() > 0 && MainActivity.regionInfo.get(0).province_id != MainActivity.allProvincesInfo[MainActivity.selected_province]._province_id){ return; }
        // stationInfo is a map, and its first key's stateId must match the selected province.
        if (MainActivity.stationInfo.size() > 0 && MainActivity.stationInfo.get(MainActivity.stationInfo.keySet().toArray()[0]).stateId != MainActivity.allProvincesInfo[MainActivity.selected_province]._province_id) { return; }
        //////////////////////
        for (ViewModel_aqi model_aqi:MainActivity.Data_aqi) {
            try {
                // If selectedPositionRegions is out of range, get throws on every row. Each throw
                // is caught, so nothing is redrawn.
                if (model_aqi.regionId == MainActivity.regionInfo.get(selectedPositionRegions).region_id  && model_aqi.stationId < 0) {
                    // For a date shaped like "...T14:30:00", the slice runs from just after 'T' up
                    // to the first ':' and gives "14".
                    int start_time = model_aqi.date.indexOf('T') + 1;
                    int end_time = model_aqi.date.indexOf(':');
                    String hour_min_now = model_aqi.date.substring(start_time, end_time);
                    // A null value shows 0 with an empty time label.
                    cd_now.showValue(model_aqi.aqi == null ? 0 : model_aqi.aqi , "اکنون", (model_aqi.aqi == null) ? "" : hour_min_now, true);
                    cd_today.showValue(model_aqi.aqI11 == null ? 0 : model_aqi.aqI11 , "امروز", "", true);
                    cd_yesterday.showValue(model_aqi.aqI11_Last == null ? 0 : model_aqi.aqI11_Last , "دیروز", "", true);
                    // Only the first matching row is used.
                    break;
                }
            } catch (Exception e) {
                if (e.getMessage()!=null) {
                    Log.d(TAG, e.getMessage());
                }
            }
        }
    }


    /**
     * Returns the first index whose region_id equals the selected province's _province_id, or 0
     * when nothing matches or the list is empty.
     */
    public int get_center_region_positon(){
        int result = 0;
        for (int  i = 0 ; i < MainActivity.regionInfo.size(); i++) {
            if (MainActivity.regionInfo.get(i).region_id == MainActivity.allProvincesInfo[MainActivity.selected_province]._province_id) {
                result = i;
                break;
            }
        }
        return result;
    }

}
