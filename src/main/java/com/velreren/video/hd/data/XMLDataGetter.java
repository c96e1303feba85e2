/*
 * The app's request helper. It is the widget's XMLDataGetter (base address, appendReqUrl,
 * getHttpConnection(url), getHttpPostConnection) with what the data package and the player add:
 * the device id handed out by initApp (DID, sent back as did=), the TS playback switch, and a GET
 * connection whose request method is named by the caller.
 */
package com.velreren.video.hd.data;

import com.velreren.video.hd.utils.QYUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

public class XMLDataGetter extends com.velreren.video.hd.widget.XMLDataGetter {

	public static final String IFACE_INIT_APP = "initApp";//初始化应用, POST
	public static final String IFACE_ALBUM = "iface3";//专辑信息
	public static final String IFACE_VIDEOS = "iface10";//频道影片列表
	public static final String IFACE_SEARCH_KEY = "iface11";//搜索热词
	public static final String IFACE_RECOMMEND = "recommend";//首页焦点图、分类、专区
	public static final String IFACE_SEARCH = "search";//搜索影片
	public static final String IFACE_INFORMATION = "information";//帮助和关于
	public static final String IFACE_FEEDBACK = "feedback";//意见反馈, POST
	public static final String IFACE_REGISTER = "register";//注册, POST
	public static final String IFACE_LOGIN = "login";//登录, POST
	public static final String IFACE_VIP = "vip";//会员信息
	public static final String IFACE_HISTORY = "history";//播放历史
	public static final String IFACE_HISTORY_DELETE = "historyDelete";//删除一条播放历史
	public static final String IFACE_HISTORY_CLEAR = "historyClear";//清空播放历史

	/**
	 * The middle part of the did that initApp returns (XMLDataParser.parseInitAppXML); null until
	 * then.
	 */
	public static String DID;
	/**
	 * Whether episodes play as TS streams: on, as online episodes play through QYTSPlayer, which
	 * then resolves the TS address of an episode picked in its gallery.
	 */
	public static boolean ISPlayTS = true;

	private static String TAG = "XMLDataGetter";

	protected XMLDataGetter() {}

	/**
	 * 返回一个指定url和请求方式的connection, 连接失败或响应码不是200时返回null
	 * @param urlString
	 * @param reqMethod
	 * @return
	 * @throws MalformedURLException
	 * @throws IOException
	 */
	public static URLConnection getHttpConnection(String urlString, String reqMethod) throws MalformedURLException, IOException {
		URL url = new URL(urlString);
		int times = 0;//连接服务器的尝试次数最多为3次
		HttpURLConnection con = null;
		while (times < 3) {
			try {
				con = (HttpURLConnection) url.openConnection();
				con.setRequestMethod(reqMethod);
				con.setConnectTimeout(5000);
				con.setReadTimeout(5000);
				if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
					return con;// 链接成功
				}
				times++;
			} catch (SocketTimeoutException ex) {
				times++;// 超时次数
				QYUtils.printLog(TAG, "ex try connect to server times: " + times);
			}
		}
		return null;
	}

	/**
	 * The did parameter that follows initApp's requests, "did=" when no did is known yet.
	 */
	public static String getDIDParam() {
		return "did=" + (DID == null ? "" : DID);
	}

	/**
	 * GET {base}iface?key=KEY&params&did=DID; the whole reply is read, or null without a
	 * connection.
	 */
	public static InputStream get(String iface, String params) throws IOException {
		String url = appendReqUrl(iface, (params == null ? "" : params + "&") + getDIDParam());
		QYUtils.printLog(TAG, "url: " + url);
		return readAll(getHttpConnection(url));
	}

	/**
	 * The whole reply of a connection, or null without one.
	 */
	public static InputStream readAll(URLConnection con) throws IOException {
		if (con == null) {
			return null;
		}
		InputStream in = con.getInputStream();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buffer = new byte[8 * 1024];
		int len;
		while ((len = in.read(buffer)) != -1) {
			bo.write(buffer, 0, len);
		}
		in.close();
		return new ByteArrayInputStream(bo.toByteArray());
	}

}
