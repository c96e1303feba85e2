/*
 * Serializable bean for one album's metadata: titles, cover and focus images, people, counts,
 * rating, tags, dates, vote data, a download flag and its episodes. Each accessor reads or writes
 * one field with no checks or conversion, so number-like values such as counts, year and duration
 * stay strings exactly as set. Serializing an Album also writes the episodes list, so that list
 * and its elements must be Serializable at runtime, as Episode is.
 */
package com.velreren.video.hd.meta;

import java.io.Serializable;
import java.util.List;

public class Album implements Serializable {

	private String IPLimit;

	public String getIPLimit() {
		return IPLimit;
	}

	public void setIPLimit(String mIPLimit) {
		IPLimit = mIPLimit;
	}

	public Album() {
	}

	/**
	 * Sets only the id; the other strings and the list stay null, rate stays 0 and downLoad stays
	 * false until set.
	 */
	public Album(String id) {
		Id = id;
	}

	private String title;
	private String cover;
	private String totalCount;
	/**
	 * The only numeric field; it is 0.0 when never set, which reads the same as an explicit zero
	 * rating.
	 */
	private float rate;
	private String duration;
	private String director;
	private String actors;
	private String introduction;
	private String Id;
	private String episodeCount;
	private String focusTitle;

	public String getTitle() {
		return title;
	}

	public void setTitle(String mTitle) {
		this.title = mTitle;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String mCover) {
		this.cover = mCover;
	}

	public String getTotalCount() {
		return totalCount;
	}

	/**
	 * Stored as given; nothing here parses it into a number.
	 */
	public void setTotalCount(String totalCount) {
		this.totalCount = totalCount;
	}

	public float getRate() {
		return rate;
	}

	public void setRate(float mRate) {
		this.rate = mRate;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String mDuration) {
		this.duration = mDuration;
	}

	public String getDirector() {
		return director;
	}

	public void setDirector(String mDirector) {
		this.director = mDirector;
	}

	public String getActors() {
		return actors;
	}

	public void setActors(String mActors) {
		this.actors = mActors;
	}

	public String getIntroduction() {
		return introduction;
	}

	public void setIntroduction(String mIntroduction) {
		this.introduction = mIntroduction;
	}

	public String getId() {
		return Id;
	}

	public void setId(String mId) {
		this.Id = mId;
	}

	public String getEpisodeCount() {
		return episodeCount;
	}

	public void setEpisodeCount(String mEpisodeCount) {
		this.episodeCount = mEpisodeCount;
	}

	public String getFocusTitle() {
		return focusTitle;
	}

	public void setFocusTitle(String focusTitle) {
		this.focusTitle = focusTitle;
	}

	public String getFocusDesc() {
		return focusDesc;
	}

	public void setFocusDesc(String mFocusDesc) {
		this.focusDesc = mFocusDesc;
	}

	public String getFocusImage() {
		return focusImage;
	}

	public void setFocusImage(String mFocusImage) {
		this.focusImage = mFocusImage;
	}

	/**
	 * Returns the held list itself, so changes made through it change this album; it is null until
	 * setEpisodes is called.
	 */
	public List<Episode> getEpisodes() {
		return episodes;
	}

	/**
	 * Keeps the given reference rather than a copy, so later changes by the caller show through
	 * getEpisodes.
	 */
	public void setEpisodes(List<Episode> mEpisodes) {
		this.episodes = mEpisodes;
	}

	public String getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(String mCategoryId) {
		this.categoryId = mCategoryId;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String mTag) {
		this.tag = mTag;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String mYear) {
		this.year = mYear;
	}

	public String getProducer() {
		return producer;
	}

	public void setProducer(String mProducer) {
		this.producer = mProducer;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String mCreateTime) {
		this.createTime = mCreateTime;
	}

	private String focusDesc;
	private String focusImage;
	private List<Episode> episodes;
	private String categoryId;
	private String tag;
	private String year;
	private String producer;
	private String createTime;

	private String voteStatus;
	private String voters;

	/**
	 * False until setDownLoad is called; nothing else in the class changes it.
	 */
	private boolean downLoad;

	public String getVoteStatus() {
		return voteStatus;
	}

	public void setVoteStatus(String voteStatus) {
		this.voteStatus = voteStatus;
	}

	public String getVoters() {
		return voters;
	}

	public void setVoters(String voters) {
		this.voters = voters;
	}

	public boolean isDownLoad() {
		return downLoad;
	}

	public void setDownLoad(boolean downLoad) {
		this.downLoad = downLoad;
	}

	/**
	 * 所属栏目名称
	 */
	private String columnName;

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

}
