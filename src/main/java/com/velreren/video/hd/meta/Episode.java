/*
 * Serializable bean for one episode: its ids, order, uri, name, duration, start and end times, and
 * a list of VideoResource entries. Every value is kept exactly as set, and each accessor reads or
 * writes one field with no checks.
 */
package com.velreren.video.hd.meta;

import java.io.Serializable;
import java.util.List;

public class Episode implements Serializable {

	private String TVId;
	
	private String order;
	private String Uri;
	private String albumId;
	
    private String TVName;
	private String TVDuration;
	private String startTime;
	private String endTime;
	public String getTVId() {
		return TVId;
	}
	public void setTVId(String tvId) {
		TVId = tvId;
	}
	public String getOrder() {
		return order;
	}
	public void setOrder(String order) {
		this.order = order;
	}
	public String getUri() {
		return Uri;
	}
	public void setUri(String uri) {
		Uri = uri;
	}
	
	
	public String getAlbumId() {
		return albumId;
	}
	public void setAlbumId(String albumId) {
		this.albumId = albumId;
	}
	public void setTVName(String tvName) {
		TVName = tvName;
	}
	public String getTVName() {
		return TVName;
	}
	public String getTVDuration() {
		return TVDuration;
	}
	public void setTVDuration(String tVDuration) {
		TVDuration = tVDuration;
	}
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public String getEndTime() {
		return endTime;
	}
	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}
	
	/**
	 * Serializing an Episode also writes this list. The list and each VideoResource in it must
	 * therefore be Serializable at runtime, or writeObject throws NotSerializableException.
	 */
	private List<VideoResource> mResList;
	
	public List<VideoResource> getmResList() {
		return mResList;
	}
	public void setmResList(List<VideoResource> mResList) {
		this.mResList = mResList;
	}
	
}
