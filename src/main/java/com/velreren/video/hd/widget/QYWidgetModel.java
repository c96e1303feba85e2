/*
 * Process-wide static state shared by the widget provider and the service: the album list the
 * widget pages through and a bitmap cache. addData and clearDataContainer change the list, and the
 * provider reads it by index through getDataContainer.
 */
package com.velreren.video.hd.widget;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the widget video list and the bitmap cache.
 */
public class QYWidgetModel
{
	private static String TAG = "QYWidgetModel";
	
	/**
	 * LRU Cache for bitmaps.
	 */
	public static LruCache<String, Bitmap> mImageCache;
	
	private static final int CACHE_CAPACITY = 60;
	
	static
	{
		mImageCache = new LruCache<String, Bitmap>(CACHE_CAPACITY);
	}
	
	//video list.
	private static List<Album> categoryVideos = new ArrayList<Album>();
	
	
	/**
	 * get video data list.
	 */
	public static List<Album> getDataContainer()
	{
		return categoryVideos;
	}
	
	/**
	 * clear the video data list.
	 */
	public static void clearDataContainer()
	{
		categoryVideos.clear();
	}
	
	/**
	 * judge whether the widget category videos list is empty.
	 */
	public static boolean isDataContainEmpty()
	{
		return (null == categoryVideos || categoryVideos.size() <= 0);
	}
	
	/**
	 * add a object to widget video list.
	 */
	public static void addData(Album object)
	{
		categoryVideos.add(object);
	}
	
	/**
	 * Returns -1 only if the list were null, so callers treat any size of 0 or less as empty.
	 */
	public static int getDataContainSize()
	{
		return (null != categoryVideos) ? categoryVideos.size() : (-1);
	}
}
