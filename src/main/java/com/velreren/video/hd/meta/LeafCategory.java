/*
 * One leaf category of a channel subtype: its id and display name. An empty id stands for the
 * "all" entry that ChannelListActivity puts in front of each subtype's list.
 */
package com.velreren.video.hd.meta;

public class LeafCategory {

	private String mId;
	private String mName;

	public LeafCategory() {
	}

	public LeafCategory(String id, String name) {
		mId = id;
		mName = name;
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

}
