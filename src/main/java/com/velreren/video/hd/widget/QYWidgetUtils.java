/*
 * Shared static state and helpers for the video widget: request settings such as the key and
 * paging values, intent action names, a service-availability flag with its tip text, debug
 * logging, device and app info, reflective bean copying, a network check and toast shortcuts.
 * XMLDataParser resets isServiceAvailable to true on each header parse. It sets the flag to false
 * and replaces the tip with the server's reason text when the response code is -1000.
 * XMLDataGetter.appendReqUrl appends KEY to every request URL it builds.
 */
package com.velreren.video.hd.widget;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.velreren.video.hd.utils.NetWorkTypeUtils;

import java.lang.reflect.Method;

public class QYWidgetUtils {
	private static boolean DEBUG = true;
	/**
	 * Sent as the key query parameter by XMLDataGetter.appendReqUrl on every URL it builds.
	 */
	public static String KEY = "YOUR_API_KEY";
	public static String QYWIDGET_DATA_PAGENUM = "1";
	public static String QYWIDGET_DATA_PAGESIZE = "20"; 
	public static final int TRIGGER_HOUR_1 = 7;
	public static final int TRIGGER_HOUR_2 = 11;
	public static final int TRIGGER_HOUR_3 = 15;
	public static final int TRIGGER_HOUR_4 = 19;
	public static final int TRIGGER_HOUR_5 = 23;
	public static final int TRIGGER_HOUR_6 = 24;
	private static boolean getDataFromServer = true;//from default ，true，from  server

	public static final int FLAG_PAGE_UP = -1;
	public static final int FLAG_PAGE_INIT = 0;
	public static final int FLAG_PAGE_DOWN = 1;
	public static String QYWIDGET_INTENT_DO_XML_PARSE = "QYWIDGET_INTENT_DO_XML_PARSE";
	public static String QYWIDGET_INTENT_PAGE_UP = "QYWIDGET_INTENT_PAGE_UP";
	public static String QYWIDGET_INTENT_PAGE_DOWN = "QYWIDGET_INTENT_PAGE_DOWN";
	public static String QYWIDGET_INTENT_PLAY_URL_FORWARD = "QYWIDGET_INTENT_PLAY_URL_FORWARD";
	private static final String CUSTOM_TAG = "";//for log debug

	/**
	 * Written by XMLDataParser during each header parse, so read it after parsing to learn whether
	 * the last response reported the service as unavailable.
	 */
	public static boolean isServiceAvailable = true;
	public static String ServiceUnavailableTip = " Service is unavailable now ";
	public static boolean DebugFlag = true;
	
	public static boolean isGetDataFromServer() {
		return getDataFromServer;
	}

	public static void setGetDataFromServer(boolean getDataFromServer) {
		QYWidgetUtils.getDataFromServer = getDataFromServer;
	}

	/**
	 * Logs at debug level only while DEBUG is true; when it is false the call returns before
	 * touching Log.
	 */
	public static void printLog(String tag, String logMsg) {
		if (!DEBUG) {
			return;
		}
		Log.d(tag, logMsg);
	}
	
	/**
	 * 获取设备的IEMI号
	 * @param context
	 * @return
	 */
	public static String getIEMI(Context context){
		TelephonyManager telephonyManager =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager.getDeviceId();
	}
	/**
	 * 获取OS的当前手机的一些相关信息
	 * @return
	 */
	public static String getOSInfo(){
		// Joins SDK, manufacturer and product with dashes; the trailing conditional always yields
		// an empty string, so nothing follows the product.
		return android.os.Build.VERSION.SDK+"-"+
						android.os.Build.MANUFACTURER+"-"+
						android.os.Build.PRODUCT+
						("".equals("")?"":"-");
	}
	
	/**
	 * 获取版本号名
	 * @param context
	 * @return
	 */
	public static String getClientVersionName(Context context){
		// Stays null when the package manager cannot find this app's own package, so callers get
		// null rather than an exception.
		String versionName = null;
		try {
			PackageInfo packageInfo;
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}
	
	/**
	 * 拷贝bean包，用反射机制
	 * @param resourceBean
	 * @param destBean
	 * @return
	 */
	public static Object copyBean(Object resourceBean,Object destBean){
		try {
			// Matching is by name only. Each source method starting with get is invoked with no
			// arguments, and its result is passed to every dest method whose name after set equals
			// the part after get, ignoring case, so getTitle feeds both setTitle and setTITLE.
			// Only methods declared on the classes themselves are scanned, not inherited ones.
			Method[] destMethodList = destBean.getClass().getDeclaredMethods();
			Method[] sourceMethodList = resourceBean.getClass().getDeclaredMethods();
			for (int i = 0; i < sourceMethodList.length; i++) {
				Method sourceMethod = sourceMethodList[i];
				String setMethodName = sourceMethod.getName();
				if(setMethodName != null && setMethodName.startsWith("get")){
					String sourceMethodActionName = setMethodName.substring(3);
					Object sourceActionResult = sourceMethod.invoke(resourceBean, null);
					for (int j = 0; j < destMethodList.length; j++) {
						Method destMethod = destMethodList[j];
						String destMethodActionName = destMethod.getName();
						if(destMethodActionName != null && destMethodActionName.startsWith("set")){
							String destName = destMethodActionName.substring(3);
							if(destName != null && destName.equalsIgnoreCase(sourceMethodActionName)){
								destMethod.invoke(destBean,new Object[]{sourceActionResult});
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// Any reflection failure, such as a setter whose parameter type does not fit the
			// getter's result, aborts the copy and yields null; setters already invoked keep their
			// effect on destBean.
			e.printStackTrace();
			return null;
		}
		return destBean;
	}
	
	/**
	 * 网络是否能用
	 * @param context
	 * @return
	 */
	public static boolean isNetWorkUsable(Context context){
		boolean flag = false;
		// Usable here means only that NetWorkTypeUtils reported some available network info, not
		// that the server answers.
		NetworkInfo netWorkInfo = NetWorkTypeUtils.getAvailableNetWorkInfo(context);
		if(netWorkInfo != null){
			flag = true;
		}else{
			flag = false;
		}
		return flag;
	}
	
	/**
	 * 获取发送给服务器的标识头里面的机型信息
	 * @return
	 */
	public static String getUserAgent(){
		return Build.MODEL;
	}
	
	/**
	 * 按照指定的时间长短显示提示信息
	 * @param context
	 * @param resID
	 */
	public static void notifyByToastLong(Context context, int resID){
		Toast.makeText(context, resID, Toast.LENGTH_LONG).show();
	}
	
	public static void notifyByToastShort(Context context, int resID){
		Toast.makeText(context, resID, Toast.LENGTH_SHORT).show();
	}
}
