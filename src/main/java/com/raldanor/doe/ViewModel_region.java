/*
 * Holds one region as parsed from JSON by GetRegions: ids and names.
 */
package com.raldanor.doe;

public class ViewModel_region {
    public int regionId;
    public int stateId;
    public String regionName_Fa;
    public String regionName_En;
}
