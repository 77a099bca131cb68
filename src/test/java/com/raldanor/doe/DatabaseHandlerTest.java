/*
 * Tests DatabaseHandler under Robolectric against the app's files directory: each test starts with
 * no database file, prepareDatabase copies the bundled one, and the tests cover the copy rule by
 * stored version, a failing copy, reading province rows by id and by position, and that each
 * insert method replaces earlier rows of its table.
 */
package com.raldanor.doe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHandlerTest {

    Context context = RuntimeEnvironment.getApplication();
    DatabaseHandler db;
    File file;

    @Before
    public void prepare() throws IOException {
        db = new DatabaseHandler(context, context.getFilesDir().getAbsolutePath());
        file = new File(context.getFilesDir(), "DOEDatabase.db");
        // Each Robolectric test gets a fresh files directory, so a database file left by another
        // test would fail here before any check.
        assertTrue(!file.exists());
        db.prepareDatabase();
    }

    /**
     * Writes the version straight into the file, so the next prepareDatabase sees an older copy.
     */
    private void setStoredVersion(int version) {
        SQLiteDatabase sql = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        sql.execSQL("UPDATE dbVersion SET version_id = ?", new Object[]{version});
        sql.close();
    }

    @Test
    public void theBundledFileIsCopiedWhenMissingOrOlderAndKeptAtVersion9() throws IOException {
        assertEquals(9, db.getVersionId("version_id", "dbVersion"));
        assertEquals(31, db.getRowCount("provinces_info"));

        db.addProvince("provinces_info", new Model_province_info_class("x", 1, 2, 3, 4, 0));
        db.prepareDatabase();
        assertEquals(32, db.getRowCount("provinces_info"));

        setStoredVersion(8);
        db.prepareDatabase();
        assertEquals(31, db.getRowCount("provinces_info"));
        assertEquals(9, db.getVersionId("version_id", "dbVersion"));
    }

    @Test
    public void aCopyThatFailsReachesTheCaller() {
        String missing_folder = new File(context.getFilesDir(), "missing").getPath();
        // The target folder does not exist, so the copy fails and the IOException reaches the
        // caller, which MainActivity answers with finish.
        assertThrows(IOException.class, () -> new DatabaseHandler(context, missing_folder).prepareDatabase());
    }

    @Test
    public void provinceRowsReadNameBoundsAndIdInOrder() {
        // getProvinceInfoRow takes the province id (8), while the list below is read by position
        // (7); both give the same province.
        Model_province_info_class tehran = db.getProvinceInfoRow("provinces_info", 8);
        assertEquals("تهران", tehran._name);
        assertEquals(8, tehran._province_id);
        assertTrue(tehran._West < tehran._East && tehran._South < tehran._North);
        // The bounds must lie inside a box of 44 to 64 degrees east and 25 to 40 degrees north.
        assertTrue(tehran._West > 44 && tehran._East < 64 && tehran._South > 25 && tehran._North < 40);
        Model_province_info_class[] all = db.getProvinceInfoAllRows("provinces_info");
        assertEquals(tehran._name, all[7]._name);

        db.addProvince("provinces_info", new Model_province_info_class("x", 1, 2, 3, 4, 0));
        // Position 31 is the first row after the 31 bundled ones; the constructor's fourth number
        // comes back as _North.
        Model_province_info_class added = db.getProvinceInfoAllRows("provinces_info")[31];
        assertEquals("x", added._name);
        assertEquals(4, added._North, 0);
    }

    @Test
    public void eachInsertIsReadBackAndReplacesThePreviousRows() {
        ViewModel_aqi aqi = new ViewModel_aqi();
        aqi.stationId = 5;
        aqi.regionId = 6;
        aqi.co = 1;
        aqi.o3 = 2;
        aqi.nO2 = 3;
        aqi.sO2 = 4;
        aqi.pM10 = 5;
        aqi.pM2_5 = 6;
        aqi.aqi = 7;
        aqi.aqI11 = 8;
        aqi.aqI11_Last = 9;
        aqi.date = "2026-12-17T10:00:00";
        db.insertAqiData(new ViewModel_aqi[]{aqi, aqi}, "now");
        db.insertAqiData(new ViewModel_aqi[]{aqi}, "later");
        db.insertAqiData(new ViewModel_aqi[0], "never");
        // As the assertions below require, only the second call's single row, dated "later",
        // remains after these four calls.
        db.insertAqiData(new ViewModel_aqi[]{aqi, aqi, aqi}, "");
        Model_aqi_data_class[] rows = db.getAqiData();
        assertEquals(1, rows.length);
        ViewModel_aqi read = rows[0].jason;
        // Every numeric field must come back in its own column, so a swapped pair would show up in
        // this string.
        assertEquals("5 6 1 2 3 4 5 6 7 8 9", read.stationId + " " + read.regionId + " " + read.co + " " + read.o3 + " "
                + read.nO2 + " " + read.sO2 + " " + read.pM10 + " " + read.pM2_5 + " " + read.aqi + " " + read.aqI11 + " " + read.aqI11_Last);
        assertEquals(aqi.date, read.date);
        assertEquals("later", rows[0].update_date);

        Map<Integer, Model_station_info_class> stations = new HashMap<>();
        for (int id = 1; id <= 3; id++) {
            Model_station_info_class station = new Model_station_info_class();
            station.name = "s" + id;
            station.latitude = 35.5;
            station.longitude = 51.25;
            // Station 3 is in state 2, so reading state 8 must return only stations 1 and 2.
            station.stateId = id == 3 ? 2 : 8;
            station.ownerId = id;
            stations.put(id, station);
        }
        db.insertStationInfo(stations);
        Map<Integer, Model_station_info_class> tehran = db.getStationInfo(8);
        assertEquals(2, tehran.size());
        assertEquals("s2", tehran.get(2).name);
        assertEquals(51.25, tehran.get(2).longitude, 0);
        assertEquals(35.5, tehran.get(2).latitude, 0);
        assertEquals(2, tehran.get(2).ownerId);

        List<Model_region_info_class> regions = new ArrayList<>();
        Model_region_info_class region = new Model_region_info_class();
        region.province_id = 8;
        region.region_id = 801;
        region.name = "r";
        regions.add(region);
        db.insertRegionInfo(regions);
        // The second insert of the same list must replace the first, leaving one row, not two.
        db.insertRegionInfo(regions);
        List<Model_region_info_class> read_regions = db.getRegionInfo(8);
        assertEquals(1, read_regions.size());
        assertEquals(801, read_regions.get(0).region_id);
        assertEquals("r", read_regions.get(0).name);
        assertEquals(0, db.getRegionInfo(2).size());

        Model_logo_class logo = new Model_logo_class();
        logo.owner_id = 2;
        logo.image_base64 = "aGk=";
        Map<Integer, Model_logo_class> logos = new HashMap<>();
        logos.put(2, logo);
        // The version passed with the logos is what getVersionId later reads from logoVersion.
        db.insertLogos(logos, 5);
        assertEquals("aGk=", db.getLogos().get(2).image_base64);
        assertEquals(1, db.getLogos().size());
        assertEquals(5, db.getVersionId("version_id", "logoVersion"));
    }
}
