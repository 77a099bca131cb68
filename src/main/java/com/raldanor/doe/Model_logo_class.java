/*
 * An owner's logo kept as Base64 text, decoded to bytes and then to a Bitmap on each request.
 */
package com.raldanor.doe;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class Model_logo_class {
	int owner_id;
	String image_base64;
		
	public Model_logo_class()
	{
		this.owner_id = 0;
		this.image_base64 = "";
	}
	
    public byte[] getImageBytes()
    {
    	return  Base64.decode(this.image_base64, Base64.DEFAULT);
    }
    
    public Bitmap getImageBitmap()
    {
    	byte[] decodedString = this.getImageBytes();
    	// decodeByteArray returns null when the bytes are not an image, as with the default empty
    	// string.
    	return BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
    }
    
}
