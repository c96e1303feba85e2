/*
 * Builds request URLs for the widget's data server and opens HTTP connections to them, trying up
 * to three times. Both connection helpers return either a connection whose response code was 200,
 * ready for the caller to read, or null when every attempt failed.
 */
package com.velreren.video.hd.widget;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

public class XMLDataGetter {
	public static final String IFACE_GET_WIDGET_DATA = "iface22";//获取WidgetData的借口
	public static final String IFACE_GETTIME = "http://data.video-service.example/t";//获取时间戳的url
	public static final long STANDARD_TIME = 9876543210L;
	
	
	private static final String URL_SERVERADDR = "http://iface.video-service.example/api/";//请求地址由此部分、iface和params组成
	private static String TAG = "XMLDataGetter";
	private static XMLDataGetter instance = new XMLDataGetter();

	/**
	 * 发送请求数据，并且返回一个Connection用来获取数据
	 * @param urlString
	 * @param reqMethod
	 * @param postData
	 * @return
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public static URLConnection getHttpPostConnection(String urlString, String reqMethod, String postData) throws MalformedURLException, IOException {  
		URL url = new URL(urlString); 
		// Each pass opens a fresh connection with 5 second connect and read timeouts. A non-200
		// reply or a socket timeout counts as one failed try, so at most three tries are made
		// before null is returned. Other IOExceptions are not caught and reach the caller.
		// postData must not be null, since its UTF-8 bytes are written as the request body.
		int times = 0;//连接服务器的尝试次数最多为3次
		HttpURLConnection con = null;
		boolean isConnected = false;
		while (!isConnected && times < 3) {
			try {
				con =(HttpURLConnection)url.openConnection();
				con.setRequestMethod(reqMethod);
				con.setConnectTimeout(5000);  
				con.setReadTimeout(5000);  
				con.setDoInput(true);
				con.setDoOutput(true);
				OutputStream os = con.getOutputStream();
				os.write(postData.getBytes("utf-8"));
				os.close();
				if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
					isConnected = true;
					times = 0;//复位超时次数为0，不然如果某次连接服务器超时，以后就一直连接不到服务器了
					break;// 链接成功
				} else {
					con.disconnect();
					times++;
				}
			} catch (SocketTimeoutException ex) {
				times++;
				QYWidgetUtils.printLog(TAG,"ex try connect to server times: " + times);
				if (times > 3) {
					return null;// 如果超时次数超过3次，那么就认为网络异常，直接返回
				}
			}
		}
		return isConnected ? con : null;
	}

	/**
	 * 返回一个指定url的connection
	 * @param urlString
	 * @return
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public static URLConnection getHttpConnection(String urlString) throws MalformedURLException, IOException {
		URL url = new URL(urlString);
		int times = 0;
		URLConnection con = null;
		boolean isConnected = false;
		while (!isConnected && times < 3) {
			try {
				con = url.openConnection();
				con.setConnectTimeout(5000);
				con.setReadTimeout(5000);
				// The cast requires an http or https URL; any other scheme makes openConnection
				// return a type that fails this cast.
				if (((HttpURLConnection) con).getResponseCode() == HttpURLConnection.HTTP_OK) {
					times = 0;
					isConnected = true;
					break;// 链接成功
				} else {
					((HttpURLConnection) con).disconnect();
					times++;
				}
			} catch (SocketTimeoutException ex) {
				times++;// 超时次数
				QYWidgetUtils.printLog(TAG,"ex try connect to server times: " + times);
			}
		}
		return isConnected ? con : null;
	}
	
	/**
	 * Example: iface iface22 with params page=1 gives the base address, then iface22?key= followed
	 * by QYWidgetUtils.KEY, then &page=1; null params add no trailing ampersand.
	 */
	public static String appendReqUrl(String iface, String otherparams) {
		return new StringBuilder(URL_SERVERADDR)
			.append(iface)
			.append("?key=").append(QYWidgetUtils.KEY)
			.append(otherparams == null ? "" : "&"+otherparams)
			.toString();
	}
	
	protected XMLDataGetter() {}
	
	public static XMLDataGetter getInstance() {
		return instance;
	}

}
