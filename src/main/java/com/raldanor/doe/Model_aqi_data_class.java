/*
 * Holds one DataAqi row as read by getAqiData. The constructor writes each value twice, into this
 * object's fields and into a new ViewModel_aqi held in jason, with one chained assignment per
 * field.
 */
package com.raldanor.doe;

public class Model_aqi_data_class {
	
	public ViewModel_aqi jason;
	public Integer id;
	public Integer stationId;
	public Integer regionId;
	public Integer aqi;
	public Integer aqI11;
	public Integer aqI11_Last;

	public Integer pM10;
	public Integer pM2_5;
	public Integer o3;
	public Integer nO2;
	public Integer co;
	public Integer sO2;
	public String data_date;
	public String update_date;

	public Model_aqi_data_class(Integer id, Integer stationId, Integer regionId, 
			Integer co,
			Integer o3,
			Integer nO2,
			Integer sO2,
			Integer pM10, 
			Integer pM2_5,
			Integer aqi,
			Integer aqI11, 
			Integer aqI11_Last,
			String data_date, 
			String update_date)
	{
		jason = new ViewModel_aqi();
		jason.id= this.id= id;
		jason.stationId= this.stationId= stationId;
		jason.regionId= this.regionId= regionId;
		jason.co= this.co= co;
		jason.o3= this.o3= o3;
		jason.nO2= this.nO2= nO2;
		jason.sO2= this.sO2= sO2;
		jason.pM10= this.pM10= pM10;
		jason.pM2_5= this.pM2_5= pM2_5;
		jason.aqi= this.aqi= aqi;
		jason.aqI11= this.aqI11= aqI11;
		jason.aqI11_Last= this.aqI11_Last= aqI11_Last;
		// data_date is stored as jason.date, while update_date exists only here and not on jason.
		jason.date= this.data_date= data_date;
		this.update_date= update_date;

	}

}
