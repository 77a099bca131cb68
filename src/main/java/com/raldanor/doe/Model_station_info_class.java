/*
 * One station_info row; ownerId starts at 1, the logo key the list adapter falls back to.
 */
package com.raldanor.doe;

public class Model_station_info_class {

	String name;
	double latitude;
	double longitude;
	int stateId;
	int ownerId;

	public Model_station_info_class()
	{
		this.name = "";
		this.latitude = 0.0;
		this.longitude = 0.0;
		this.stateId = 0;
		this.ownerId = 1;
	}

}
