/*
 * Holds the result of an update check: change notes, new version, update type and update url, all
 * as strings. The constants list the string values an update type can take. Because they are
 * Strings, matching one against getUpdateType needs equals, not ==.
 */
package com.velreren.video.hd.meta;

public class Version {
	public static final String VERSION_PAUSE_SERVICE = "-1";
	public static final String VERSION_NOUPDATE = "0";
	public static final String VERSION_NEEDUPDATE = "1";
	public static final String VERSION_FORCEUPDATE = "2";

	private String mChanges;
	private String mNewVersion;
	/**
	 * 0 无需更新 1 可以更新 2 必须更新
	 */
	private String mUpdateType;
	private String mUpdateUrl;

	public String getUpdateType() {
		return mUpdateType;
	}

	public void setUpdateType(String updateType) {
		this.mUpdateType = updateType;
	}

	public String getChanges() {
		return mChanges;
	}

	public void setChanges(String chanage) {
		this.mChanges = chanage;
	}

	public String getUpdateUrl() {
		return mUpdateUrl;
	}

	public void setUpdateUrl(String updateUrl) {
		this.mUpdateUrl = updateUrl;
	}

	public String getNewVersion() {
		return mNewVersion;
	}

	public void setNewVersion(String mNewVersion) {
		this.mNewVersion = mNewVersion;
	}

}
