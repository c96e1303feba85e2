/*
 * Network state helpers for the app and the home-screen widget: the connected active network,
 * the access-type token sent to the server as "network=" (1 Wi-Fi, 2 mobile, as
 * QYUtils.getAccessType) and whether a mobile link is 3G or faster.
 */
package com.velreren.video.hd.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetWorkTypeUtils {

	/**
	 * The active network when it is connected, otherwise null.
	 */
	public static NetworkInfo getAvailableNetWorkInfo(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager == null) {
			return null;
		}
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			return info;
		}
		return null;
	}

	/**
	 * "1" on Wi-Fi, "2" on any other connected network, "" with no network.
	 */
	public static String getNetWorkType(Context context) {
		return QYUtils.getAccessType(context);
	}

	/**
	 * True when the connected network is mobile and its subtype is 3G or faster; GPRS, EDGE, CDMA,
	 * 1xRTT, iDEN, GSM and unknown subtypes count as slower.
	 */
	public static boolean isThirdGeneration(Context context) {
		NetworkInfo info = getAvailableNetWorkInfo(context);
		if (info == null || info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return false;
		}
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
		case TelephonyManager.NETWORK_TYPE_GSM:
			return false;
		default:
			return true;
		}
	}
}
