/*
 * One playable resource of an episode, from a res_list entry: its sort, type ("MP4" or "TS"),
 * value (the MP4 address or the TS vid) and res_type (the quality, 16 being HD). Serializable, as
 * it travels inside Episode and Album.
 */
package com.velreren.video.hd.meta;

import java.io.Serializable;

public class VideoResource implements Serializable {

	private String mResSort;
	private String mType;
	private String mValue;
	private String mResType;

	public VideoResource() {
	}

	public String getmResSort() {
		return mResSort;
	}

	public void setmResSort(String mResSort) {
		this.mResSort = mResSort;
	}

	public String getmType() {
		return mType;
	}

	public void setmType(String mType) {
		this.mType = mType;
	}

	public String getmValue() {
		return mValue;
	}

	public void setmValue(String mValue) {
		this.mValue = mValue;
	}

	public String getmResType() {
		return mResType;
	}

	public void setmResType(String mResType) {
		this.mResType = mResType;
	}

}
