/*
 * A region's name with its own id and its parent province id, as read from region_info.
 */
package com.raldanor.doe;

public class Model_region_info_class {
	
	int province_id;
	int region_id;
	String name;

	public Model_region_info_class()
	{
		this.province_id = 0;
		this.region_id = 0;
		this.name = "";
	}

	public String getName()
	{
		return this.name;
	}
}
