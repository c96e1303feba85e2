/*
 * Holds one category's id, name, subtypes and album list, plus int constants for known category
 * ids. The id itself is stored as a String, so comparing it with these int constants needs a
 * conversion on one side.
 */
package com.velreren.video.hd.meta;

import java.util.List;

public class Category {

	public static final int CATEGORY_DEFAULT_HD = -2;
	public static final int CATEGORY_DEFAULT_MOIVE = 1;
	public static final int CATEGORY_DEFAULT_TV = 2;
	public static final int CATEGORY_DEFAULT_RECORD = 3;
	public static final int CATEGORY_DEFAULT_CARTOON = 4;
	public static final int CATEGORY_DEFAULT_FUN = 7;
	public static final int CATEGORY_DEFAULT_TOURISM = 9;
	public static final int CATEGORY_DEFAULT_PUBLICITY = 11;
	
	/**
	 * Shares the value 2 with CATEGORY_DEFAULT_TV, so the two cannot be told apart by value alone.
	 */
	public static final int LEAF_CATEGORY_PUBLICITY_SOURCE = 2;

	private String mId;
	private String mName;
	private List<SubType> mSubTypes;
	private List<Album> mVideos;

	public Category() {
	}

	public Category(String id) {
		mId = id;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public List<SubType> getSubTypes() {
		return mSubTypes;
	}

	public void setSubTypes(List<SubType> subTypes) {
		this.mSubTypes = subTypes;
	}

	public List<Album> getVideos() {
		return mVideos;
	}

	public void setVideos(List<Album> videos) {
		mVideos = videos;
	}

}
