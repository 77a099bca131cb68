/*
 * Values the station list shows for each station: PSI readings, owner id and six pollutant levels.
 * All start at 0 except owner_id, which starts at 1, so unboxing them never meets null; a PSI of 0
 * is shown as "-".
 */
package com.raldanor.doe;

public class Model_station_list_class {

	String provider;
	Integer psi_curr;
	Integer psi_today;
	Integer psi_yesterday;
	Integer owner_id;
	
	Integer pm2_5 ;
	Integer pm10 ;
	Integer co ;
	Integer no2 ;
	Integer o3 ;
	Integer so2 ;
	
	public Model_station_list_class()
	{
		this.provider = "doe";
		this.psi_curr = 0;
		this.psi_today = 0;
		this.psi_yesterday = 0;
		this.owner_id = 1;
		
		this.pm2_5 = 0 ;
		this.pm10 = 0 ;
		this.co = 0 ;
		this.no2 = 0 ;
		this.o3 = 0 ;
		this.so2 = 0 ;

	}
	
}
