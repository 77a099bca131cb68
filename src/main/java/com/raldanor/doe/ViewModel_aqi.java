/*
 * Holds one station's air-quality reading: an overall AQI plus per-pollutant values, any of which
 * may be null.
 */
package com.raldanor.doe;

public class ViewModel_aqi {
    public Integer id;
    public Integer stationId;
    public String date;
    public Integer aqi;
    public Integer pM2_5;
    public Integer pM10;
    public Integer o3;
    public Integer nO2;
    public Integer sO2;
    public Integer co;
    public Integer aqI11;
    public Integer aqI11_Last;
    public Integer regionId;
}
