/*
 * Carries one network result in three public fields: an int responseCode, a String code and an
 * arbitrary content object. Each constructor fills a subset of them and leaves the rest at 0 or
 * null.
 */
package com.velreren.video.hd.meta;

public class NetData {

	public NetData() {

	}

	public NetData(Object content) {
		this.content = content;
	}

	public NetData(int responseCode, Object content) {
		this.responseCode = responseCode;
		this.content = content;
	}

	/**
	 * A String second argument binds here rather than to the Object overload, so it lands in code,
	 * not content.
	 */
	public NetData(int responseCode, String code) {
		this.responseCode = responseCode;
		this.code = code;
	}
	
	public NetData(int responseCode,String code, Object content) {
		this.responseCode = responseCode;
		this.code = code;
		this.content = content;
    }


	public int responseCode;
	public String code;
	public Object content;
}
