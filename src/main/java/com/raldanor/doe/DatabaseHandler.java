/*
 * Keeps a prebuilt SQLite file at a caller-chosen directory and reads and rewrites its tables.
 * prepareDatabase must run first: it copies the bundled asset there when the file is missing, or
 * when the version_id stored in its dbVersion table is below DATABASE_VERSION. Every other method
 * opens that file directly by path, runs one query or one table rewrite, and closes it before
 * returning, so no connection is held between calls. The insert methods clear a table and then
 * insert rows one by one without a transaction.
 */
package com.raldanor.doe;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseHandler extends SQLiteOpenHelper {

	private static final String TAG = "DatabaseHandler";
	/**
	 * Full path of the working database file; for example, path_to_save "/data/app" gives
	 * "/data/app/DOEDatabase.db". Every method opens this file directly.
	 */
	private String pathToSaveDBFile;
	// All Static variables
	// Database Version
	private static final int DATABASE_VERSION = 9;
	// Database Name
	private static final String DATABASE_NAME = "DOEDatabase.db";
	/**
	 * Used only to open the bundled asset in copyDataBase.
	 */
	private final Context myContext;

	// Constructor
	public DatabaseHandler(Context context,String path_to_save) {
		// The helper receives the same name and version, but the methods here open
		// pathToSaveDBFile themselves and never go through the helper's own open calls.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		/**
		 * 3rd argument to be passed is CursorFactory instance
		 */

		this.myContext = context;
		this.pathToSaveDBFile = new StringBuffer(path_to_save)
				.append("/")
				.append(DATABASE_NAME)
				.toString();
	}

	/**
	 * Copies the bundled database into place when it is missing or older
	 * than the current version.
	 * */
	public void prepareDatabase() throws IOException {
		// Any file at the path counts, even an empty one, and takes the version-check branch.
		boolean dbExist = checkDataBase();
		if (dbExist) {
			// database exists; replace it only if its version is outdated
			Log.d(TAG,"Database exists.");
			// With DATABASE_VERSION 9, a stored 8 triggers the recopy and a stored 9 or 10 keeps
			// the file. A file without a dbVersion row makes getVersionId throw, and that
			// exception is not caught here.
			int loc_version_id = getVersionId("version_id", "dbVersion");
			// A stored version below DATABASE_VERSION causes a delete and a fresh copy; that version
			// or higher keeps the file.
			if (DATABASE_VERSION > loc_version_id) {

				Log.d(TAG,"Database version is higher than old.");
				// The old file is removed before copying. If the copy then fails, the partial file is
				// removed too and the exception reaches the caller.
				deleteDb();

				try {

					copyDataBase();

				} catch (IOException e) {
					// Log.d rejects a null message, hence the guard.
					if(e.getMessage()!=null)
						Log.d(TAG, e.getMessage());
					deleteDb();
					throw e;
				}

			}
		} else {

			try {

				copyDataBase();

			} catch (IOException e) {
				if(e.getMessage()!=null)
					Log.d(TAG, e.getMessage());
				// A partial file would count as existing on the next start.
				deleteDb();
				throw e;
			}

		}

	}

	/**
	 * Check if the database already exist to avoid re-copying the file each
	 * time you open the application.
	 * 
	 * @return true if it exists, false if it doesn't
	 */
	private boolean checkDataBase() {

		boolean checkDB = false;

		try {
			File dbFile = new File(this.pathToSaveDBFile);
			// File.exists is the whole test; the contents are not opened or checked here.
			checkDB = dbFile.exists();
		} catch (SQLiteException e) {
			if(e.getMessage()!=null)
				Log.d(TAG, e.getMessage());
		}

		return checkDB;
	}

	/**
	 * Copies your database from your local assets-folder to the just created
	 * empty database in the system folder, from where it can be accessed and
	 * handled. This is done by transfering bytestream.
	 * */
	private void copyDataBase() throws IOException {

		// Open the target file as output and the asset db as input
		OutputStream myOutput = new FileOutputStream(this.pathToSaveDBFile);
		InputStream myInput = null;
		try {
			// The asset has the same name as the target file. The output file is created before
			// this open, so a missing asset leaves an empty file behind, which prepareDatabase
			// then deletes.
			myInput = this.myContext.getAssets().open(DATABASE_NAME);

			// transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream, which ends the loop. Each pass writes only the
			// bytes actually read, so the last short chunk is not padded.
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			myOutput.flush();
		} finally {
			// Close the streams, also when the copy fails
			if (myInput != null)
				myInput.close();
			// Closed in finally so both handles are released on failure too; the output is closed
			// after the input.
			myOutput.close();
		}

	}

	/**
	 * Removes the file at pathToSaveDBFile if present and does nothing when it is absent.
	 * prepareDatabase calls it before a recopy and after a failed copy.
	 */
	public void deleteDb()
	{
		File db_file = new File(this.pathToSaveDBFile);
		if(db_file.exists())
		{
			db_file.delete();
			Log.d(TAG,"Database deleted.");
		}
	}
	
	/**
	 * Only logs: all tables come from the copied asset, so no schema is created here.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		Log.d(TAG, "onCreate");

	}

	/**
	 * Left empty; version changes are handled by prepareDatabase replacing the whole file rather
	 * than migrating it.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Both names are pasted into the SQL text, and the value comes from column 0 of the first row.
	 * An empty table makes getInt throw because the cursor has no current row.
	 */
	public int getVersionId(String version_column, String version_table) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(this.pathToSaveDBFile,
				null, SQLiteDatabase.OPEN_READONLY);

		String query = "SELECT " + version_column + " FROM " + version_table;
		Cursor cursor = db.rawQuery(query, null);
		cursor.moveToFirst();
		int loc_version_id = cursor.getInt(0);
		cursor.close();

		db.close();

		return loc_version_id;
	}

	/**
	 * Matches the table's region_id column against province_id and reads only the first match.
	 * Columns are read by position: 1 is the name, 2 to 5 are the west, south, east and north
	 * bounds, and 6 is the id. With no match the cursor has no row and getString throws.
	 */
	public Model_province_info_class getProvinceInfoRow(String province_table,
			int province_id) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(this.pathToSaveDBFile,
				null, SQLiteDatabase.OPEN_READONLY);
		
		Cursor cursor = db.query(province_table, null, "region_id=?",
		new String[] { String.valueOf(province_id) }, null, null, null,
		null);
		
		if(cursor!=null)
			cursor.moveToFirst();

		Model_province_info_class model = new Model_province_info_class(cursor.getString(1), cursor
				.getFloat(2), cursor.getFloat(3), cursor.getFloat(4),cursor
				.getFloat(5), cursor.getInt(6));

		cursor.close();
		db.close();

		return model;
	}

	/**
	 * Reads every row in query order into an array sized by getCount, using the same column
	 * positions as getProvinceInfoRow. An empty table gives a zero-length array.
	 */
	public Model_province_info_class[] getProvinceInfoAllRows(
			String province_table) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(this.pathToSaveDBFile,
				null, SQLiteDatabase.OPEN_READONLY);

		Cursor cursor = db.query(province_table, null, null, null, null,
				null, null);

		if(cursor!=null)
			cursor.moveToFirst();

		int numRows = cursor.getCount();
		Model_province_info_class[] province_info_model = new Model_province_info_class[numRows];

		for (int i = 0; i < numRows; ++i) {

			province_info_model[i] = new Model_province_info_class(
					cursor.getString(1),
					cursor.getFloat(2),
					cursor.getFloat(3), cursor.getFloat(4),
					cursor.getFloat(5),
					cursor.getInt(6));
			// Advancing after each read keeps index i and the cursor row in step.
			cursor.moveToNext();
		}

		cursor.close();
		db.close();

		return province_info_model;
	}

	/**
	 * Replaces the whole DataAqi table with the given rows. Nothing changes when the array is null
	 * or empty or date_update is empty, so the stored data survives an empty update. A null
	 * date_update throws on length().
	 */
	public void insertAqiData(ViewModel_aqi[] viewModel_aqi, String date_update) {
		if(viewModel_aqi != null && viewModel_aqi.length!=0 && date_update.length()!=0)
		{
			
			SQLiteDatabase db = SQLiteDatabase.openDatabase(this.pathToSaveDBFile,
					null, SQLiteDatabase.OPEN_READWRITE);
			
			try
			{
				String table_name = "DataAqi";
				// A failed delete is only logged, and the inserts below still run on top of the
				// old rows.
				db.execSQL("delete from "+ table_name);
			}
			catch(Exception e)
			{
				
				Log.d(TAG, e.getMessage());
				
			}
			
			for (int i = 0; i < viewModel_aqi.length; ++i) 
			{
				
					ContentValues values = new ContentValues();
					values.put("station_id", viewModel_aqi[i].stationId) ;
					values.put("region_id", viewModel_aqi[i].regionId) ;
					values.put("co", viewModel_aqi[i].co);
					values.put("o3", viewModel_aqi[i].o3) ;
					values.put("no2", viewModel_aqi[i].nO2) ;
					values.put("so2", viewModel_aqi[i].sO2);
					values.put("pm10", viewModel_aqi[i].pM10); 
					values.put("pm2_5", viewModel_aqi[i].pM2_5) ;
					values.put("aqi", viewModel_aqi[i].aqi) ;
					values.put("aqi11", viewModel_aqi[i].aqI11);
					values.put("aqi11_Last", viewModel_aqi[i].aqI11_Last);
					values.put("data_date", viewModel_aqi[i].date);
					// Every row written by one call gets the same update_date.
					values.put("update_date", date_update);
					
					db.insert("DataAqi", null, values);
					
			}
			db.close();
		}
	}

	/**
	 * Columns are read by position in the constructor's parameter order: 0 id, 1 station_id, 2
	 * region_id, 3 co, 4 o3, 5 no2, 6 so2, 7 pm10, 8 pm2_5, 9 aqi, 10 aqi11, 11 aqi11_Last, 12
	 * data_date, 13 update_date. Column 0 is not written by insertAqiData.
	 */
	public Model_aqi_data_class[] getAqiData() {

		SQLiteDatabase db = SQLiteDatabase.openDatabase(this.pathToSaveDBFile,
				null, SQLiteDatabase.OPEN_READONLY);

		Cursor cursor = db.query("DataAqi", null, null, null, null,
				null, null);

		if(cursor!=null)
			cursor.moveToFirst();

		int numRows = cursor.getCount();
		Model_aqi_data_class[] aqi_info_model = new Model_aqi_data_class[numRows];

		for (int i = 0; i < numRows; ++i) 
		{
			aqi_info_model[i] = new Model_aqi_data_class(
					cursor.getInt(0),
					cursor.getInt(1),
					cursor.getInt(2), cursor.getInt(3),
					cursor.getInt(4),
					cursor.getInt(5),
					cursor.getInt(6), cursor.getInt(7),
					cursor.getInt(8),
					cursor.getInt(9),
					cursor.getInt(10), cursor.getInt(11),
					cursor.getString(12),
					cursor.getString(13));
			cursor.moveToNext();
		}

		cursor.close();
		db.close();

		return aqi_info_model;
	}

	/**
	 * Clears station_info and writes one row per map key, using the key as Id. Unlike
	 * insertAqiData there is no empty check, so an empty map leaves the table empty.
	 */
	public void insertStationInfo(Map<Integer, Model_station_info_class> stationMap) {

		SQLiteDatabase db = SQLiteDatabase.openDatabase(this.pathToSaveDBFile,
				null, SQLiteDatabase.OPEN_READWRITE);
		
		try
		{
			String table_name = "station_info";
			db.execSQL("delete from "+ table_name);
		}
		catch(Exception e)
		{
			
			Log.d(TAG, e.getMessage());
			
		}

		for (Integer key : stationMap.keySet()) 
		{
			ContentValues values = new ContentValues();
			values.put("Id", key) ;
			values.put("name", stationMap.get(key).name) ;
			values.put("lat", stationMap.get(key).latitude) ;
			values.put("lng", stationMap.get(key).longitude);
			values.put("state_id", stationMap.get(key).stateId) ;
			values.put("owner_id", stationMap.get(key).ownerId);
			
			db.insert("station_info", null, values);
		}

		db.close(); // Closing database connection
	}

	/**
	 * @param region_Id The PARENT(State, Province etc) ID.!
	 * @return The STATION INFO
	 */
	public Map<Integer, Model_station_info_class> getStationInfo(int region_Id) {

		// Keyed by column 0 (Id) and filtered on state_id, so region_Id selects stations by their
		// parent id. Columns 1 to 5 are name, lat, lng, state_id and owner_id.
		Map<Integer, Model_station_info_class> stationMap = new HashMap<Integer, Model_station_info_class>();

		SQLiteDatabase db = SQLiteDatabase.openDatabase(this.pathToSaveDBFile,
				null, SQLiteDatabase.OPEN_READONLY);

		Cursor cursor = db.query("station_info", null, "state_id=?",
				new String[] { String.valueOf(region_Id) }, null,
				null, null);

		if(cursor!=null)
			cursor.moveToFirst();

		int numRows = cursor.getCount();

		for (int i = 0; i < numRows; ++i)
		{

			Model_station_info_class model = new Model_station_info_class();
			model.name = cursor.getString(1);
			model.latitude = cursor.getFloat(2);
			model.longitude = cursor.getFloat(3);
			model.stateId = cursor.getInt(4);
			model.ownerId = cursor.getInt(5);
			stationMap.put(cursor.getInt(0), model);

			cursor.moveToNext();
		}

		cursor.close();
		db.close();

		return stationMap;
	}

	/**
	 * Id is the list index, so a list of three regions is stored as Ids 0, 1 and 2, and ids are
	 * renumbered on each call.
	 */
	public void insertRegionInfo(List<Model_region_info_class> regionList) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(this.pathToSaveDBFile,null, SQLiteDatabase.OPEN_READWRITE);


		try
		{
			String table_name = "region_info";
			db.execSQL("delete from "+ table_name);
		}
		catch(Exception e)
		{
			
			Log.d(TAG, e.getMessage());
			
		}
		
		for (int i = 0; i < regionList.size(); i++) 
		{
			ContentValues values = new ContentValues();
			values.put("Id", i) ;
			values.put("name", regionList.get(i).name) ;
			values.put("region_id", regionList.get(i).region_id);
			values.put("province_id", regionList.get(i).province_id);

			db.insert("region_info", null, values);
		}

		db.close(); // Closing database connection
	}

	/**
	 * Filters on province_id and reads columns 1 to 3 as province_id, region_id and name. Column
	 * 0, the Id written by insertRegionInfo, is dropped.
	 */
	public List<Model_region_info_class> getRegionInfo(int region_id) {

		List<Model_region_info_class> regionList = new ArrayList<Model_region_info_class>();

		SQLiteDatabase db = SQLiteDatabase.openDatabase(this.pathToSaveDBFile,
				null, SQLiteDatabase.OPEN_READONLY);

		//region_info
		Cursor cursor = db.query("region_info", null, "province_id=?",
				new String[] { String.valueOf(region_id) }, null,
				null,
				null);

		if(cursor!=null)
			cursor.moveToFirst();

		int numRows = cursor.getCount();

		for (int i = 0; i < numRows; ++i) 
		{

			Model_region_info_class model = new Model_region_info_class();
			model.province_id = cursor.getInt(1);
			model.region_id = cursor.getInt(2);
			model.name = cursor.getString(3);

			regionList.add(model);

			cursor.moveToNext();
		}

		cursor.close();
		db.close();

		return regionList;
	}

	/**
	 * owner_id comes from each model, not from the map key.
	 */
	public void insertLogos(Map<Integer, Model_logo_class> logoMap, int logo_version) {

		SQLiteDatabase db = SQLiteDatabase.openDatabase(this.pathToSaveDBFile,
				null, SQLiteDatabase.OPEN_READWRITE);

		try
		{
			String table_name = "owner_logo";
			db.execSQL("delete from "+ table_name);
		}
		catch(Exception e)
		{
			
			Log.d(TAG, e.getMessage());
			
		}
		
		for (Integer key : logoMap.keySet()) 
		{
			ContentValues values = new ContentValues();
			values.put("owner_id", logoMap.get(key).owner_id) ;
			values.put("logo", logoMap.get(key).image_base64) ;

			db.insert("owner_logo", null, values);

		}

		// With no where clause, update sets version_id on every row of logoVersion; an empty
		// logoVersion table stays empty.
		ContentValues values = new ContentValues();
		values.put("version_id",logo_version);
		db.update("logoVersion", values, null, null);

		db.close(); // Closing database connection
	}

	/**
	 * The map key is column 0 (owner_id); if two rows share an owner_id, the later row replaces
	 * the earlier one.
	 */
	public Map<Integer, Model_logo_class> getLogos() {
		Map<Integer, Model_logo_class> logoMap = new HashMap<Integer, Model_logo_class>();

		SQLiteDatabase db = SQLiteDatabase.openDatabase(this.pathToSaveDBFile,
				null, SQLiteDatabase.OPEN_READONLY);

		Cursor cursor = db.query("owner_logo", null, null, null, null,
				null, null);

		if(cursor!=null)
			cursor.moveToFirst();

		int numRows = cursor.getCount();

		for (int i = 0; i < numRows; ++i) 
		{
			Model_logo_class model = new Model_logo_class();

			model.owner_id = cursor.getInt(0);
			model.image_base64 = cursor.getString(1);

			logoMap.put(cursor.getInt(0), model);
			cursor.moveToNext();
		}

		cursor.close();
		db.close();

		return logoMap;
	}

	public int getRowCount(String tableName) 
	{
		SQLiteDatabase db = SQLiteDatabase.openDatabase(this.pathToSaveDBFile,
				null, SQLiteDatabase.OPEN_READONLY);
		// queryNumEntries returns a long, which is narrowed to int here.
		int result = (int) DatabaseUtils.queryNumEntries(db, tableName);
		db.close();
		return result;
	}

	/**
	 * Only the name and the four bounds are written; _province_id is not stored.
	 */
	public void addProvince(String tableName, Model_province_info_class _provinceInfo)
	{
		SQLiteDatabase db = SQLiteDatabase.openDatabase(this.pathToSaveDBFile,
				null, SQLiteDatabase.OPEN_READWRITE);
		
		ContentValues values = new ContentValues();
		
		values.put("name", _provinceInfo._name) ;
		values.put("west_bound", _provinceInfo._West) ;
		values.put("south_bound", _provinceInfo._South);
		values.put("east_bound", _provinceInfo._East);
		values.put("north_bound", _provinceInfo._North) ;
		
		db.insert(tableName, null, values);
		
		db.close();
	}

}
