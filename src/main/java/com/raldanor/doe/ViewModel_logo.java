/*
 * Plain data holder pairing an owner id with an image string.
 */
package com.raldanor.doe;

public class ViewModel_logo {
    public int ownerId;
    public String image;
}
