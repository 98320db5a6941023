/*
 * Provides two shared option sets for Universal Image Loader. Item covers show item_bg while
 * loading and for empty or failed images. Location covers show location_cover while loading and
 * are drawn with rounded corners of radius 500. Both cache in memory and on disk and decode to
 * RGB_565.
 */
package com.renreto.boombox.util;

import android.graphics.Bitmap;

import com.renreto.boombox.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class DisplayImageOptionsUtil {
	
	public static DisplayImageOptions getItemCoverOptions() {
		DisplayImageOptions msgOptions = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.item_bg)
		.showImageForEmptyUri(R.drawable.item_bg)
		.showImageOnFail(R.drawable.item_bg).cacheInMemory(true)
		.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		
		return msgOptions;
	}
	
	public static DisplayImageOptions getLocationCoverOptions() {
		DisplayImageOptions msgOptions = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.location_cover)
		.cacheInMemory(true)
		.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new RoundedBitmapDisplayer(500))
		.build();
		
		return msgOptions;
	}
}
