/*
 * Three AQI values for a region, each starting at 0.
 */
package com.raldanor.doe;

public class Model_region_data_class {

	Integer aqi;
	Integer aqi11;
	Integer aqi11_last;

	public Model_region_data_class()
	{
		this.aqi = 0;
		this.aqi11 = 0;
		this.aqi11_last = 0;
	}
}
