/*
 * Reads the installed package's version name or version code through PackageManager. Each lookup
 * catches NameNotFoundException and falls back to null or -1. isNeedUpdate reports true only when
 * that fallback (or another negative code) comes back.
 */
package com.velreren.video.hd.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;

public class ClientUpdateService { 

	static boolean isNeedUpdate(Context context, Class clazz) {
		int curVer = getVersionCode(context, clazz);
		// getVersionCode yields -1 when the package lookup throws, so this branch means the
		// version could not be read.
		if (curVer < 0) {
			return true;  // update needed if current version is invalid
		}
		return false;
	}

	static void startUpdater() {
	}

	static String getVersionName(Context context, Class clazz) {
		String versionName = null;
		try {
			// ComponentName(Context, Class) takes its package from the context, so clazz does not
			// change which package is queried.
			ComponentName cn = new ComponentName(context, clazz);
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(cn.getPackageName(), 0);
			versionName = pinfo.versionName;
		} catch (NameNotFoundException e) {
		}
		return versionName;
	}

	static int getVersionCode(Context context, Class clazz) {
		int versionCode = -1;
		try {
			ComponentName cn = new ComponentName(context, clazz);
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(cn.getPackageName(), 0);
			versionCode = pinfo.versionCode;
		} catch (NameNotFoundException e) {
		}
		return versionCode;
	}

	/**
	 * Same lookup as the class-based overload, but it uses the context's package name directly.
	 */
	public static String getVersionName(Context context) {
		String versionName = null;
		try {
			PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = packInfo.versionName;
		} catch (NameNotFoundException e) {
		}
		return versionName;
	}
}
