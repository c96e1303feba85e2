/*
 * One filter group of a category (its id and name) with the leaf categories it offers. The list
 * is kept as given, so a mutable list lets the channel screen add its "all" entry in front.
 */
package com.velreren.video.hd.meta;

import java.util.List;

public class SubType {

	private String mId;
	private String mName;
	private List<LeafCategory> mLeafCategory;

	public SubType() {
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

	public List<LeafCategory> getLeafCategory() {
		return mLeafCategory;
	}

	public void setLeafCategory(List<LeafCategory> leafCategory) {
		this.mLeafCategory = leafCategory;
	}

}
