/*
 * Holds three limit values, one each for the default, user and vip cases. They are strings, set
 * and read without parsing or checks, and null until set.
 */
package com.velreren.video.hd.meta;

public class DownloadLimit {

	private String defaultLimit;
	private String userLimit;
	private String vipLimit;
	public String getDefaultLimit() {
		return defaultLimit;
	}
	public void setDefaultLimit(String defaultLimit) {
		this.defaultLimit = defaultLimit;
	}
	public String getUserLimit() {
		return userLimit;
	}
	public void setUserLimit(String userLimit) {
		this.userLimit = userLimit;
	}
	public String getVipLimit() {
		return vipLimit;
	}
	public void setVipLimit(String vipLimit) {
		this.vipLimit = vipLimit;
	}

	
}
