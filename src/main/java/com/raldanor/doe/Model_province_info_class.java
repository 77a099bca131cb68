/*
 * Province name and bounding box. Each bound is kept twice, as a named field and in _bounds
 * ordered west, south, east, north; the constructor maps minX to west, minY to south, maxX to east
 * and maxY to north.
 */
package com.raldanor.doe;

public class Model_province_info_class {

	String _name;
	float _West;
	float _South;
	float _East;
	float _North;
	float[] _bounds;
	int _province_id;
	
	public Model_province_info_class() 
	{
		this._bounds = new float[]{0,0,0,0};
		_province_id = 0;
	}
	
	public Model_province_info_class(String name, 
			float minX, 
			float minY, 
			float maxX, 
			float maxY,
			int id) 
	{
		this._bounds = new float[]{0,0,0,0};
		this._province_id = 0;
		
		this._name = name;
		this._West = minX;
		this._bounds[0] = minX;
		this._South = minY;
		this._bounds[1] = minY;
		this._East = maxX;
		this._bounds[2] = maxX;
		this._North = maxY;
		this._bounds[3] = maxY;
		this._province_id = id;
	}
	
}
