/*
 * Data holder carrying a single integer version code and nothing else.
 */
package com.raldanor.doe;

public class ViewModel_version {
    public int versionCode;
}
