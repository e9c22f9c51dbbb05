/*
 * Keeps one process-wide map from a name to a Drawable, created on the first getInstance call.
 * Adding under an existing name replaces the old image, and getImage returns null for an unknown
 * name.
 */
package com.telsafen.apptoola.model;

import android.graphics.drawable.Drawable;

import java.util.HashMap;

public class ImagesHolder {

	private static ImagesHolder mInstance = null;
	private HashMap<String, Drawable> mBitmapHash;

	private ImagesHolder()
	{
		mBitmapHash = new HashMap<String, Drawable>();
	}

	public static ImagesHolder getInstance()
	{
		if(mInstance == null)
			mInstance = new ImagesHolder();
		return mInstance;
	}


	public void addImage(String name, Drawable image)
	{
		mBitmapHash.put(name, image);
	}


	public Drawable getImage(String name)
	{
		if(mBitmapHash.containsKey(name))
			return mBitmapHash.get(name);
		else 
			return null;

	}


	public boolean hasImage(String name) {
		return mBitmapHash.containsKey(name);
	}
}
