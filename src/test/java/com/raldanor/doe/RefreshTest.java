/*
 * Drives MainActivity against the local air-quality service from ServedAppTest and checks what a
 * refresh leaves in the tabs, the database and the service's per-path request counters. Each test
 * starts through startServed, so every count begins after one handled AQI request. Tests then
 * change the service (password, token lifetime, revoked tokens, logo version) or the static
 * Communication token state. They call refresh_data and wait for the next running total of one
 * path before asserting login, region, AQI and logo counts.
 */
package com.raldanor.doe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RefreshTest extends ServedAppTest {

    /**
     * Paths as counted by service.requests; every count is a running total since the service
     * started for this test.
     */
    static final String AQI = "api/v2/AQI/Get/", LOGIN = "v1/login/", LOGOS = "api/v1/Logo/Get/", REGIONS = "api/v1/Region/Get/";

    /**
     * Setting up the activity starts its first refresh; waiting for one answered AQI request plus
     * idleUntilServed's extra idling lets the tabs and database fill before a test reads them.
     */
    MainActivity startServed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntilServed(AQI, 1);
        return activity;
    }

    @Test
    public void refreshFillsTheTabsAndTheDatabaseFromTheService() {
        MainActivity activity = startServed();

        TabHomeFragment home = (TabHomeFragment) activity.tabs[0];
        // Tehran's centre region: the highest of its stations' values.
        assertEquals(230, home.cd_now.value, 0);
        assertEquals(210, home.cd_today.value, 0);
        assertEquals(190, home.cd_yesterday.value, 0);
        ExpandableListView list = activity.tabs[1].getView().findViewById(R.id.station_list);
        assertEquals(7, list.getExpandableListAdapter().getGroupCount());
        assertEquals(4, activity.db.getRegionInfo(8).size());
        assertEquals(8, activity.db.getStationInfo(8).size());
        assertEquals(12, activity.db.getAqiData().length);
        assertEquals(2, activity.db.getLogos().size());
        assertEquals(1, activity.db.getVersionId("version_id", "logoVersion"));
    }

    @Test
    public void theOldListsGiveEveryListedNameItsStationWhenTwoStationsShareAName() {
        MainActivity activity = startServed();
        List<ViewModel_aqi> stations = new ArrayList<>();
        // Keeps only entries with a non-negative stationId, so both lists are built from the same
        // set whose size the first assertion compares against.
        for (ViewModel_aqi aqi : MainActivity.Data_aqi)
            if (aqi.stationId >= 0)
                stations.add(aqi);
        MainActivity.Data_aqi = stations.toArray(new ViewModel_aqi[0]);
        MainActivity.is_null_stations_shown = true;
        // Gives the second kept station the first one's name; the assertions then require one
        // group per station and every group name to be a key of station_info despite the clash.
        MainActivity.stationInfo.get(stations.get(1).stationId).name = MainActivity.stationInfo.get(stations.get(0).stationId).name;

        _TabStationListFragment_old1 old1 = new _TabStationListFragment_old1();
        _TabStationListFragment_old2 old2 = new _TabStationListFragment_old2();
        // commitNow attaches both fragments at once, so their lists exist before the assertions
        // read them.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, old1).add(android.R.id.content, old2).commitNow();
        assertEquals(stations.size(), old1.groupList.size());
        assertTrue(old1.station_info.keySet().containsAll(old1.groupList));
        assertTrue(old2.station_info.keySet().containsAll(old2.groupList));
    }

    @Test
    public void aWrongPasswordEndsWithNoTokenAndKeepsTheCachedData() {
        MainActivity activity = startServed();
        service.password = "another";
        // A null expiry forces a login on the next refresh, and the changed password makes that
        // login fail; the AQI count staying at 1 shows no data request followed, while the
        // database and home tab keep the first refresh's values.
        Communication.TokenExpiration = null;

        activity.refresh_data();
        idleUntilServed(LOGIN, 2);

        assertEquals("", Communication.Token);
        assertEquals(1, service.requests(AQI));
        assertEquals(12, activity.db.getAqiData().length);
        assertEquals(230, ((TabHomeFragment) activity.tabs[0]).cd_now.value, 0);
    }

    @Test
    public void anExpiredTokenIsRenewedAndA401RunsTheChainAgain() {
        MainActivity activity = startServed();
        String first = Communication.Token;
        // Moving the expiry two hours back makes the held token count as expired, so the refresh
        // logs in again (2 logins) before its AQI request and ends with a different token.
        Communication.TokenExpiration.add(java.util.Calendar.HOUR, -2);

        activity.refresh_data();
        idleUntilServed(AQI, 2);
        assertEquals(2, service.requests(LOGIN));
        assertTrue(!first.equals(Communication.Token));

        // The service forgets its tokens while the app still holds one that it thinks is valid.
        service.revokeTokens();
        activity.refresh_data();
        idleUntilServed(AQI, 3);
        // The revoked token draws a 401, one renewed login follows, and the AQI request goes
        // again: logins rise from 2 to 3 as AQI reaches 3.
        assertEquals(3, service.requests(LOGIN));
        assertEquals(12, activity.db.getAqiData().length);

        // Tokens that expire as they are made: the chain runs again once, then ends. Each request logs in first.
        service.expiresIn = 0;
        service.revokeTokens();
        activity.refresh_data();
        idleUntilServed(REGIONS, 6);
        // Two more logins (3 to 5) show the chain ran twice and then stopped rather than looping.
        assertEquals(5, service.requests(LOGIN));
        assertEquals(6, service.requests(REGIONS));
    }

    @Test
    public void aRefreshMadeWhileLoggingInWaitsForThatLogin() {
        MainActivity activity = startServed();
        Communication.TokenExpiration = null;

        activity.refresh_data();
        // The second call comes before the first call's login is answered; only one new login is
        // made (2 in all) while AQI reaches 3, so the second refresh used that same login.
        activity.refresh_data();
        idleUntilServed(AQI, 3);
        assertEquals(2, service.requests(LOGIN));
    }

    @Test
    public void logosAreFetchedOnlyWhenTheirVersionIsNewer() {
        MainActivity activity = startServed();
        assertEquals(1, service.requests(LOGOS));

        activity.refresh_data();
        idleUntilServed(AQI, 2);
        // The stored logo version equals the service's, so the second refresh makes no logo
        // request; raising the service's version to 2 brings one more request and stores 2.
        assertEquals(1, service.requests(LOGOS));

        service.logoVersion = 2;
        activity.refresh_data();
        idleUntilServed(AQI, 3);
        assertEquals(2, service.requests(LOGOS));
        assertEquals(2, activity.db.getVersionId("version_id", "logoVersion"));
    }
}
