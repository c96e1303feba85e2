/*
 * Holds one account's state: a name, activation and vip flags, an auth string and a deadline
 * string, all read and written through plain accessors without checks. The full constructor takes
 * the values in field order, and the empty one leaves the strings null and the flags false.
 */
package com.velreren.video.hd.meta;

public class User {

	private String acount;
	private boolean activation;
	private String auth;
	private boolean vip;
	private String deadLine;
	
	public User(){}

	public User(String acount, boolean activation, String auth, boolean vip,
			String deadLine) {
		this.acount = acount;
		this.activation = activation;
		this.auth = auth;
		this.vip = vip;
		this.deadLine = deadLine;
	}

	public String getAcount() {
		return acount;
	}

	public void setAcount(String acount) {
		this.acount = acount;
	}

	public boolean isActivation() {
		return activation;
	}

	public void setActivation(boolean activation) {
		this.activation = activation;
	}

	public String getAuth() {
		return auth;
	}

	public void setAuth(String auth) {
		this.auth = auth;
	}

	public boolean isVip() {
		return vip;
	}

	public void setVip(boolean vip) {
		this.vip = vip;
	}

	public String getDeadLine() {
		return deadLine;
	}

	public void setDeadLine(String deadLine) {
		this.deadLine = deadLine;
	}
	
	
}
