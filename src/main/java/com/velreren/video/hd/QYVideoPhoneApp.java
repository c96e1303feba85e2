/*
 * On start, the application constructs an FFMpeg object and prints the stack trace of any
 * Exception, so a failure there does not stop the process. It also holds static screen-size and
 * flag fields, and a helper that formats a version string.
 */
package com.velreren.video.hd;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.media.ffmpeg.FFMpeg;

public class QYVideoPhoneApp extends Application{
	
	public static final String PACKAGE_NAME = "com.velreren.video.pad";
	
	public static int SCREEN_WIDTH;

	public static int SCREEN_HEIGTH;
	
    private static final String TAG = QYVideoPhoneApp.class.getCanonicalName();

    private static final boolean DEBUG = false;
    
    public static boolean isHD = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
	    try {
			new FFMpeg();
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * Looks up the package named by PACKAGE_NAME and joins it to its version code, for example
	 * "com.velreren.video.pad:42". A missing package becomes a RuntimeException.
	 */
	private static String getVersionString(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(QYVideoPhoneApp.PACKAGE_NAME, 0);
            return QYVideoPhoneApp.PACKAGE_NAME + ":" + String.valueOf(pi.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

}
