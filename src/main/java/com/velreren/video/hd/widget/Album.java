/*
 * Holds one album's descriptive data as plain mutable fields, each with a getter and a setter.
 * Nothing is validated, parsed or derived, so every value comes back exactly as it was set. Nearly
 * all values are kept as strings, including counts, year and times. The rating is a float, and the
 * cover can be kept both as a string and as a decoded bitmap. No access is synchronized, so
 * callers that share one instance across threads must coordinate access themselves.
 */
package com.velreren.video.hd.widget;

import android.graphics.Bitmap;

import com.velreren.video.hd.meta.Episode;

import java.util.List;

/**
 * Every reference field starts as null and mRate starts at 0 until a setter runs.
 */
public class Album {
	private String mId;
	private String mTitle;
	private String mCover;
	private String mDuration;
	private String mActors;
	private String mDirector;
	/**
	 * Stored as text like the year and times, so any comparison or arithmetic needs the caller to
	 * parse it first, and no format is enforced.
	 */
	private String mEpisodeCount;
	private String mIntroduction;
	private String mCreateTime;
	private String mCategoryId;
	private String mTag;
	private String mYear;
	private String mProducer;
	private String mFocusDesc;
	private String mFocusImage;
	/**
	 * Kept independently of mCover: setting the string does not load or clear the bitmap, and
	 * setting the bitmap does not change the string.
	 */
	private Bitmap mCoverBitmap;
	private String mUpdateTimeText;
	private List<Episode> mEpisodes;
	private float mRate;
	private String mVoteStatus;
	private String mVoters;
	private String mIPLimit;

	/**
	 * Leaves every field at its default; the other constructor fills only the id.
	 */
	public Album() {
	}

	public Album(String id) {
		mId = id;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getCover() {
		return mCover;
	}

	public void setCover(String cover) {
		mCover = cover;
	}

	public float getRate() {
		return mRate;
	}

	public void setRate(float rate) {
		mRate = rate;
	}

	public String getDuration() {
		return mDuration;
	}

	public void setDuration(String duration) {
		mDuration = duration;
	}

	public String getDirector() {
		return mDirector;
	}

	public void setDirector(String director) {
		mDirector = director;
	}

	public String getActors() {
		return mActors;
	}

	public void setActors(String actors) {
		mActors = actors;
	}

	public String getIntroduction() {
		return mIntroduction;
	}

	public void setIntroduction(String introduction) {
		mIntroduction = introduction;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getEpisodeCount() {
		return mEpisodeCount;
	}

	public void setEpisodeCount(String episodeCount) {
		mEpisodeCount = episodeCount;
	}

	public String getFocusDesc() {
		return mFocusDesc;
	}

	public void setFocusDesc(String focusDesc) {
		mFocusDesc = focusDesc;
	}

	public String getFocusImage() {
		return mFocusImage;
	}

	public void setFocusImage(String focusImage) {
		mFocusImage = focusImage;
	}

	public List<Episode> getEpisodes() {
		return mEpisodes;
	}

	/**
	 * The caller's list reference is stored as given, so later changes to that list show through
	 * getEpisodes.
	 */
	public void setEpisodes(List<Episode> episodes) {
		mEpisodes = episodes;
	}

	public String getCategoryId() {
		return mCategoryId;
	}

	public void setCategoryId(String categoryId) {
		mCategoryId = categoryId;
	}

	public String getTag() {
		return mTag;
	}

	public void setTag(String tag) {
		mTag = tag;
	}

	public String getYear() {
		return mYear;
	}

	public void setYear(String year) {
		mYear = year;
	}

	public String getProducer() {
		return mProducer;
	}

	public void setProducer(String producer) {
		mProducer = producer;
	}

	public String getCreateTime() {
		return mCreateTime;
	}

	public void setCreateTime(String createTime) {
		mCreateTime = createTime;
	}

	public String getVoteStatus() {
		return mVoteStatus;
	}

	public void setVoteStatus(String voteStatus) {
		mVoteStatus = voteStatus;
	}

	public String getVoters() {
		return mVoters;
	}

	public void setVoters(String voters) {
		mVoters = voters;
	}

	public void setCoverBitmap(Bitmap bitmap) {
		mCoverBitmap = bitmap;
	}

	public Bitmap getCoverBitmap() {
		return mCoverBitmap;
	}

	public void setUpdateTimeText(String updateTimeText) {
		mUpdateTimeText = updateTimeText;
	}

	public String getUpdateTimeText() {
		return mUpdateTimeText;
	}
	
	public String getIPLimit() {
		return mIPLimit;
	}
	public void setIPLimit(String iPLimit) {
		mIPLimit = iPLimit;
	}

}
