/*
 * Serializable bundle of what playback needs for one episode. It holds album and episode ids, the
 * play url and resume position, the category, last-order and play-history flags, an iPLimit value,
 * the episode name, and its duration plus start and end times. The full constructor sets every
 * field in the order given. The empty one leaves strings null, ints 0 and flags false for the
 * setters to fill.
 */
package com.velreren.video.hd.meta;

import java.io.Serializable;

public class PlayInfo implements Serializable {
    private String albumId;
    private String tvId;
    private int playPosition;
    private String playUrl;
    private boolean lastOrder;
    private String categoryId;
    private boolean playHistory;
    private String iPLimit;
    
    private String tvName;
    private int tvDuration;
    private int startTime;
    private int endTime;
    
    public PlayInfo() {}
    
	/**
	 * Order matters here: several neighbouring parameters share a type, such as the String ids,
	 * url and category, so swapped arguments still compile.
	 */
	public PlayInfo(String albumId, String tvId, int playPosition,
			String playUrl, boolean lastOrder, String categoryId,
			boolean playHistory, String iPLimit, String tvName,
			int tvDuration, int startTime, int endTime) {
		this.albumId = albumId;
		this.tvId = tvId;
		this.playPosition = playPosition;
		this.playUrl = playUrl;
		this.lastOrder = lastOrder;
		this.categoryId = categoryId;
		this.playHistory = playHistory;
		this.iPLimit = iPLimit;
		this.tvName = tvName;
		this.tvDuration = tvDuration;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	public String getAlbumId() {
		return albumId;
	}

	public void setAlbumId(String albumId) {
		this.albumId = albumId;
	}

	public String getTvId() {
		return tvId;
	}

	public void setTvId(String tvId) {
		this.tvId = tvId;
	}

	/**
	 * Widens the int field to long on return, but the setter takes an int, so a position above
	 * Integer.MAX_VALUE cannot be stored.
	 */
	public long getPlayPosition() {
		return playPosition;
	}

	public void setPlayPosition(int playPosition) {
		this.playPosition = playPosition;
	}

	public String getPlayUrl() {
		return playUrl;
	}

	public void setPlayUrl(String playUrl) {
		this.playUrl = playUrl;
	}

	public boolean isLastOrder() {
		return lastOrder;
	}

	public void setLastOrder(boolean lastOrder) {
		this.lastOrder = lastOrder;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String categoryId) {
		this.categoryId = categoryId;
	}

	public boolean isPlayHistory() {
		return playHistory;
	}

	public void setPlayHistory(boolean playHistory) {
		this.playHistory = playHistory;
	}

	public String getiPLimit() {
		return iPLimit;
	}

	public void setiPLimit(String iPLimit) {
		this.iPLimit = iPLimit;
	}

	public String getTvName() {
		return tvName;
	}

	public void setTvName(String tvName) {
		this.tvName = tvName;
	}

	/**
	 * Uses the same int-to-long widening as getPlayPosition, while the start and end times come
	 * back as int.
	 */
	public long getTvDuration() {
		return tvDuration;
	}

	public void setTvDuration(int tvDuration) {
		this.tvDuration = tvDuration;
	}

	public int getStartTime() {
		return startTime;
	}

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public int getEndTime() {
		return endTime;
	}

	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}

	
}
