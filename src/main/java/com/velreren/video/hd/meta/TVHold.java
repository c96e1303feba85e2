/*
 * Serializable pair of an episode id and name with value equality. equals compares both fields and
 * treats two null names as equal. hashCode mixes the fields with the multiplier 31, so equal
 * objects hash alike and can serve as HashMap keys.
 */
package com.velreren.video.hd.meta;

import java.io.Serializable;

/**
 * 电视剧的剧集id、name
 * */
public class TVHold implements Serializable {

	public int TVId;
	
	public String TVName;
	
	public TVHold(){}

	public TVHold(int tVId, String tVName) {
		TVId = tVId;
		TVName = tVName;
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With TVId 5 and a null name, result goes 31*1+5 = 36, then 31*36+0 = 1116.
		result = prime * result + TVId;
		result = prime * result + ((TVName == null) ? 0 : TVName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TVHold other = (TVHold) obj;
		if (TVId != other.TVId)
			return false;
		if (TVName == null) {
			if (other.TVName != null)
				return false;
		} else if (!TVName.equals(other.TVName))
			return false;
		return true;
	}
	
}
