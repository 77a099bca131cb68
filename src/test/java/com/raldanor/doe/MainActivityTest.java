/*
 * Starts MainActivity under Robolectric with the bundled database and no saved preferences, and
 * checks that the province spinner holds all 31 provinces with position 7 selected, and that the
 * pager's three tabs were captured into activity.tabs in home, list and map order.
 */
package com.raldanor.doe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsFromTheBundledDatabaseWithTheProvinceChooserAndThreeTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Spinner provinces = activity.findViewById(R.id.provinces_spinner);
        assertEquals(31, provinces.getCount());
        assertEquals(7, provinces.getSelectedItemPosition());
        assertTrue(provinces.getSelectedItem().toString().contains("تهران"));
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        // The tabs array is filled through the pager's instantiateItem, so these checks also show
        // that each page was made.
        assertTrue(activity.tabs[0] instanceof TabHomeFragment);
        assertTrue(activity.tabs[1] instanceof TabStationListFragment);
        assertTrue(activity.tabs[2] instanceof TabStationMapFragment);
        assertEquals(activity.getString(R.string.tab_station_map), pager.getAdapter().getPageTitle(2));
    }
}
