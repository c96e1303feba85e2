/*
 * Static helpers shared across the app: lazily cached private storage directories, device and
 * client identity strings, density conversions, toast display, stream reading, MD5 hex hashing and
 * string checks. All state lives in static fields, so the cached directories, session id and last
 * toast are shared by every caller in the process. getIEMI relies on MD5Helper for its fallback,
 * and the user checks read the user held by QYUIController.
 */
package com.velreren.video.hd.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.velreren.video.hd.data.VideoInfoPicker;
import com.velreren.video.hd.meta.Category;
import com.velreren.video.hd.meta.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QYUtils {
	public static String mNewVersion;
	public static String mUpdateUrl;
	public static String mUpdateType;
	public static String mChanges;

	public static final int SCREEN_DEFAULT_WIDTH = 320;
	public static final int SCREEN_DEFAULT_HEIGHT = 480;
	public static final int AREAR_NOCONTENT_HEIGHT = 120;
	// detail activity vote view bar height
	public static final int DETAIL_VOTEBAR_HEIGHT = 30;
	public static final int FLICK_BAR_HEIGHT = 41;

	/**
	 * title height
	 */
	public static final int TITLE_FUN_HEIGTH = 80;
	public static final int TITLE_OTHER_HEIGTH = 65;

	// for collection ,detail activity and video play activity
	public static final int CONTEXT_MENU_PLAY = 1;
	public static final int CONTEXT_MENU_DOWNLOAD = 2;
	public static final int CONTEXT_MENU_COLLECTION = 3;
	public static final int CONTEXT_MENU_UNCOLLECTION = 4;
	public static final int CONTEXT_MENU_DETAIL = 5;
	public static final int CONTEXT_MENU_DELETE = 6;
	public static final int CONTEXT_MENU_CLEAR = 7;

	public static final int MENU_DELETE = 1;
	public static final int MENU_CLEAR = 2;

	public static final int NUMBER_TWO = 2;
	public static final int NUMBER_THREE = 3;

	public final static String MOBILE_PLATFORM = "android";

	// note_qpd_history_type 变量
	public final static int VIDEO_HISTORY_COMPUTER_1 = 11; // 搜索
	public final static int VIDEO_HISTORY_COMPUTER_2 = 12; // 记录点(详细页历史记录)
	public final static int VIDEO_HISTORY_FLAT_1 = 21; // 搜索
	public final static int VIDEO_HISTORY_FLAT_2 = 22; // 记录点(详细页历史记录)
	public final static int VIDEO_HISTORY_MOBILE_1 = 31; // 搜索
	public final static int VIDEO_HISTORY_MOBILE_2 = 32; // 记录点(详细页历史记录)
	public final static int VIDEO_HISTORY_TV_1 = 51; // 推荐视频

	// video list
	public static final String VIDEO_SORT_RATE = "0"; // 热门
	public static final String VIDEO_SORT_SCOURE = "4"; // 推荐
	public static final String VIDEO_SORT_TIME = "5"; // 最新

	/**
	 * These match the Build.VERSION_CODES values for the same releases, so they compare directly
	 * with getSDKVersionNumber.
	 */
	public final static int SDK_VERSION_CUPCAKE = 3;
	public final static int SDK_VERSION_DONUT = 4;
	public final static int SDK_VERSION_ECLAIR = 5;
	public final static int SDK_VERSION_ECLAIR_01 = 6;
	public final static int SDK_VERSION_ECLAIR_UPDATE1 = 7;
	public final static int SDK_VERSION_FROYO = 8;

	/**
	 * Starts true, so printLog passes every message to Log.d unless this is changed.
	 */
	private static boolean DEBUG = true;
	private static final String CUSTOM_TAG = "";

	/**
	 * Used only by notifyByToastDisLast: the context the cached toast was built for, and that
	 * toast.
	 */
	private static Context sContext;
	private static Toast lastToast;

	/**
	 * Null until setSid is called; read and written only through getSid and setSid.
	 */
	private static String sid;

	public static String getSid() {
		return sid;
	}

	public static void setSid(String sid) {
		QYUtils.sid = sid;
	}

	private static File collectionDir;

	/**
	 * Unlike the other directory getters, this does not store the result, so getDir runs on every
	 * call until setCollectionDir supplies a directory.
	 */
	public static File getCollectionDir(Context conext) {
		if (collectionDir != null)
			return collectionDir;
		else
			return conext.getDir("collection", 939524096);
	}

	public static void setCollectionDir(File collectionDir) {
		QYUtils.collectionDir = collectionDir;
	}

	private static File moreDir;

	/**
	 * Looks the directory up once and caches it; setMoreDir overrides the cache, and setting null
	 * makes the next call look it up again. The two image cache getters below follow the same
	 * pattern.
	 */
	public static File getMoreDir(Context conext) {
		if (moreDir == null) {
			moreDir = conext.getDir("more", 939524096);
		}
		return moreDir;
	}

	public static void setMoreDir(File moreDir) {
		QYUtils.moreDir = moreDir;
	}

	private static File imageLocalCacheDir;

	public static void setLocalImageCacheDir(File dir) {
		imageLocalCacheDir = dir;
	}

	public static File getLocalImageCacheDir(Context context) {
		if (imageLocalCacheDir == null) {
			imageLocalCacheDir = context.getDir("imagecahe", 939524096);
		}
		return imageLocalCacheDir;
	}

	private static File focusImageLocalCacheDir;

	public static void setLocalFocusImageCacheDir(File dir) {
		focusImageLocalCacheDir = dir;
	}

	public static File getLocalFocusImageCacheDir(Context context) {
		if (focusImageLocalCacheDir == null) {
			focusImageLocalCacheDir = context.getDir("focusimgcahe", 939524096);
		}
		return focusImageLocalCacheDir;
	}

	public static void printLog(String logtag, String logmsg) {
		if (DEBUG) {
			Log.d(logtag, logmsg);
		}
	}

	/**
	 * Looks up overridePendingTransition(int, int) on the activity's runtime class and invokes it
	 * with objs as its arguments, so objs must hold exactly two Integers; any reflection failure
	 * is only printed and the call returns normally.
	 */
	public static void overridePendingTransition(Activity a, Object... objs) {
		Class<? extends Activity> cl = a.getClass();
		try {
			Method overPendingMethod = cl.getMethod(
					"overridePendingTransition", int.class, int.class);
			overPendingMethod.invoke(a, objs);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prefers the telephony device ID; if that is null or empty, uses the MD5 hex of the Wi-Fi MAC
	 * address, and if no Wi-Fi info or MAC exists, "unkown" plus the current milliseconds, which
	 * differs on every call. A null context gives "".
	 */
	public static String getIEMI(Context context) {
		String imei = "";
		if (context == null)
			return "";

		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		imei = telephonyManager.getDeviceId();
		if (null == imei || imei.length() <= 0) {
			WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			if (null == wifiInfo) {
				imei = "unkown" + System.currentTimeMillis();
			} else {
				String mac = wifiInfo.getMacAddress();
				if (null == mac || "".equals(mac.trim())) {
					imei = "unkown" + System.currentTimeMillis();
				} else {
					imei = MD5Helper(mac);
				}
			}
		}

		return imei;
	}

	public static String getIMSI(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getSubscriberId();
	}

	public static String getSIMSerialNum(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getSimSerialNumber();
	}

	/**
	 * Returns "" for a null context or when the package lookup fails.
	 */
	public static String getClientVersionName(Context context) {
		String clientVersion = "";
		if (context == null)
			return "";

		PackageManager manager = context.getPackageManager();
		PackageInfo info;
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
			clientVersion = info.versionName; // get client version name from
			// AndroidManifest.xml
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return clientVersion;
	}

	/**
	 * Any available non-Wi-Fi network, mobile or otherwise, maps to "2"; no network gives "".
	 */
	public static String getAccessType(Context context) {

		// 1:wi-fi 2:mobile
		String mAccessType = "";
		final NetworkInfo info = NetWorkTypeUtils
				.getAvailableNetWorkInfo(context);
		if (info != null) {

			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				mAccessType = "1";
			} else {
				mAccessType = "2";
			}

		}

		return mAccessType;
	}

	/**
	 * change dip to px according to current phone density
	 */
	public static int dipToPx(Context context, int dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to nearest: 3 dip at density 1.5 is 4.5 + 0.5 = 5,
		// and 10 dip gives 15.5, cast to 15. pxToDip below rounds the same way.
		int pxValue = (int) (dipValue * scale + 0.5f);
		return pxValue;
	}

	/**
	 * change to dip according to current phone density
	 * 
	 * @param context
	 * @param pxValue
	 *            px value
	 * @return dip value
	 */
	public static int pxToDip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	private static final String buildTimes = "18";

	private static String buildInfo = "";

	/**
	 * get the build info
	 * 
	 * @return
	 */
	public static String getBuildInfo() {
		// Overwrites the static field on every call, so the result never changes between calls.
		buildInfo = "1204027";
		buildInfo = buildInfo + buildTimes; // include day and build times
		return buildInfo;
	}

	/**
	 * get os version
	 * 
	 * @return
	 */
	public static String getOSVersionInfo() {

		String osVersion = Build.VERSION.RELEASE;
		return osVersion;

	}

	/**
	 * get sdk version number
	 * 
	 * @return
	 */
	public static int getSDKVersionNumber() {
		return Build.VERSION.SDK_INT;

	}

	/**
	 * get mobile model
	 * 
	 * @return
	 */
	public static String getMobileModel() {
		return Build.MODEL;
	}

	/**
	 * get resolution
	 * 
	 * @param currentContext
	 * @return string like 1280x720
	 */
	public static String getMobileResolution(Context currentContext) {
		String mobileResolution = "";
		// Only an Activity can reach its WindowManager here, so any other context, or null, yields
		// "".
		if (currentContext != null && currentContext instanceof Activity) {
			DisplayMetrics dm = new DisplayMetrics();
			((Activity) currentContext).getWindowManager().getDefaultDisplay()
					.getMetrics(dm);
			mobileResolution = dm.widthPixels + "x" + dm.heightPixels;
		}

		return mobileResolution;
	}

	/**
	 * Casts the context to Activity without a check. The value is width times 2.5, truncated and
	 * then negated: a 1280-pixel-wide display gives -3200.
	 */
	public static int getGalleryVelocity(Context currentContext) {
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) currentContext).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);

		// fling velocity scaled to the screen width
		return -(int) (dm.widthPixels * 2.5);
	}

	/**
	 * filter input string ,delete the invalid characters
	 * 
	 * @param str
	 * @return
	 */
	public static String replaceBlank(String str) {
		// \s* already covers tab, CR and LF, so the result is str with every whitespace character
		// removed, e.g. "a b\tc" becomes "abc"; the empty matches that \s* allows replace nothing.
		// A null str throws.
		Pattern p = Pattern.compile("\\s*|\t|\r|\n");
		Matcher m = p.matcher(str);
		String dest = m.replaceAll("");
		return dest;
	}

	/**
	 * show the toast when app has something to notice user inside the app
	 * 
	 * @param context
	 * @param stringResourceID
	 */
	public static void notifyByToast(Context context, int stringResourceID) {
		Toast.makeText(context, stringResourceID, Toast.LENGTH_SHORT).show();
		return;
	}

	/**
	 * only show the toast once every time .
	 * 
	 * @param context
	 * @param stringResourceID
	 */
	public static void notifyByToastDisLast(Context context, int stringResourceID) {

		if (context == null)
			return;
		// A Toast is built only for a new context or on first use; otherwise the cached one gets
		// the new text, so rapid calls replace the shown message instead of queuing more toasts.
		if (!context.equals(sContext) || lastToast == null) {
			// 和上次提示的context不同 ，或者是没有上次提示信息
			sContext = context;
			lastToast = Toast.makeText(context, stringResourceID,
					Toast.LENGTH_SHORT);

		}
		// Any exception from show is printed, not thrown to the caller.
		lastToast.setText(stringResourceID);
		try {
			lastToast.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return;
	}

	/**
	 * show the toast when app has something to notice user inside the app
	 * 
	 * @param context
	 * @param text
	 */
	public static void notifyByToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		return;
	}

	/**
	 * Convert input stream as string wrapper method
	 * 
	 * @param is
	 * @return
	 */
	public static String getTextFromInputStream(InputStream is) {
		// Collects all bytes in 1024-byte chunks before decoding once with the platform default
		// charset, so a multi-byte character split across chunks still decodes. On IOException the
		// result is "" and is is closed too.
		try {
			byte[] buffer = new byte[1024];
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			int len = -1;
			while ((len = is.read(buffer)) != -1) {
				bo.write(buffer, 0, len);
			}
			String str = new String(bo.toByteArray());
			bo.close();
			is.close();
			return str;
		} catch (IOException e) {
			e.printStackTrace();
			try {
				is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		return "";
	}

	/**
	 * look up the category name by the category id
	 * 
	 * @param id
	 *            category id
	 * @return category name, or "" if not found
	 */
	public static String getCategoryNameById(int id) {
		// Scans a freshly built category list; each id is parsed as a decimal int, so a
		// non-numeric id throws NumberFormatException.
		List<Category> categorys = new VideoInfoPicker().getCategorys();
		for (Category category : categorys) {
			if (id == Integer.valueOf(category.getId()).intValue()) {
				return category.getName();
			}
		}
		return "";
	}

	/**
	 * MD5 hex digest of the text
	 * 
	 * @param text
	 * @return
	 */
	public static String MD5Helper(String text) {
		try {

			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			digest.reset();
			digest.update(text.getBytes("UTF-8"));
			byte[] digesta = digest.digest();
			StringBuilder buffer = new StringBuilder();
			int i;
			for (i = 0; i < digesta.length; i++) {
				// Masking with 0xFF maps each byte to 0..255, and values below 16 get a leading
				// zero: 0x0A gives "0a", -1 gives "ff". The result is always 32 lowercase hex
				// characters.
				if (Integer.toHexString(0xFF & digesta[i]).length() == 1) {
					buffer.append("0")
							.append(Integer.toHexString(0xFF & digesta[i]));
				} else {
					buffer.append(Integer.toHexString(0xFF & digesta[i]));
				}
			}
			return buffer.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Reached only if MD5 or UTF-8 is unavailable; the caller then gets a RuntimeException
		// instead of a value.
		throw new RuntimeException("no device Id");
	}

	/**
	 * check whether the string is empty or not
	 * 
	 * @param string
	 * @return
	 */
	public static boolean isStringEmpty(String string) {
		// True for null, empty or whitespace-only input such as " \t".
		if (string == null || string.trim() == null
				|| string.trim().length() <= 0)
			return true;
		return false;
	}

	/**
	 * get the android http request's agent
	 * 
	 * @return
	 */
	public static String getUserAgent() {
		return (Build.MANUFACTURER) + "-" + (Build.MODEL);
	}

	/**
	 * These checks read QYUIController.user at call time; getUserAuth returns null unless that
	 * user exists and isActivation is true.
	 */
	public static boolean isUser() {
		User user = QYUIController.user;
		return (user != null);
	}

	public static boolean isActiveUser() {
		User user = QYUIController.user;
		return (user != null && user.isActivation());
	}

	public static String getUserAuth() {
		if (isActiveUser()) {
			return QYUIController.user.getAuth();
		}
		return null;
	}

	/**
	 * Long.toHexString drops leading zeros, so a long whose top four bits are all zero prints
	 * fewer than 16 digits; such draws are repeated, making the result always 32 hex characters.
	 * Both values pass about 225 times in 256.
	 */
	public static final String getRandomString() {

		Random rand = new Random();
		long l = 0, l2 = 0;

		String s1, s2;

		do {
			l = rand.nextLong();
			l2 = rand.nextLong();
			s1 = Long.toHexString(l);
			s2 = Long.toHexString(l2);
		} while (s1.length() != 16 || s2.length() != 16);

		s1 = s1 + s2;

		return s1;
	}

	/**
	 * Check the str is null or length zero
	 * @param str
	 * @return 
	 */
	public static boolean isNullString(String str){
		// Unlike isStringEmpty, whitespace counts as content: " " returns false.
		if(str == null || "".equals(str))
			return true;
		return false;
	}

	public static String replaceChar(String str) {
		// Strips only CR, LF, space and tab, a narrower set than replaceBlank; a null str throws.
		return str.replace("\r","").replace("\n","").replace(" ","").replace("\t","");
	}
}
