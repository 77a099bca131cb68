/*
 * Holds a station's id, two names, owner id, coordinates and state id.
 */
package com.raldanor.doe;

public class ViewModel_station {
    public int stationId;
    public String stationName_Fa;
    public String stationName_En;
    public int ownerId;
    public double latitude;
    public double longitude;
    public int stateId;
}
