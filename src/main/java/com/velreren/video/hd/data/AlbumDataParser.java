/*
 * Fetches album data as XML from the "iface3" endpoint. Each public method builds a query string,
 * gets a URLConnection from XMLDataGetter, parses the response into a DOM, then reads the first
 * element with a given tag. All parses store their root in one static field, so each read depends
 * on the last parse, which leaves it null when it fails. Any failure reaches the caller as a null
 * return.
 */
package com.velreren.video.hd.data;

import android.content.Context;
import android.util.Log;

import com.velreren.video.hd.meta.Album;
import com.velreren.video.hd.utils.NetWorkTypeUtils;
import com.velreren.video.hd.utils.QYUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class AlbumDataParser {

	private static final boolean DEBUG = false;
	/**
	 * Holds the root of the last parsed document, or null when the last parse failed; the readers
	 * then find no element. Concurrent callers share this field.
	 */
	private static Element docRoot = null;

	/**
	 * 初始化document
	 * 
	 * @param inputStream
	 */
	private static void parse(InputStream inputStream) {

		// A null stream or a failed parse leaves docRoot null.
		docRoot = null;
		if (inputStream != null) {
			DocumentBuilderFactory dbfactory = DocumentBuilderFactory
					.newInstance();
			// Parsers that lack this feature throw ParserConfigurationException; that is ignored
			// and parsing goes on with default settings.
			try {
				// reject DOCTYPE declarations where the parser supports it
				dbfactory.setFeature(
						"http://apache.org/xml/features/disallow-doctype-decl",
						true);
			} catch (ParserConfigurationException e) {
				// feature not supported by this parser
			}
			// Parse errors are only printed; docRoot stays null, so callers return null.
			try {
				DocumentBuilder db = dbfactory.newDocumentBuilder();
				Document dom = db.parse(inputStream);
				docRoot = dom.getDocumentElement();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The first element with the given tag in the last parsed document, or null when there is none
	 * or the last parse failed.
	 */
	private static Element firstElement(String tag) {
		return docRoot == null ? null : (Element) docRoot.getElementsByTagName(tag).item(0);
	}

	/**
	 * 获取在线视频的地址
	 * 
	 * @param albumId
	 */
	public static String getVideoUrl(Context context, String albumId) {

		String videoUrl = null;
		try {
			String reqUrl = null;
			// Only the user agent and OS string are URL-encoded as UTF-8. The album id and network
			// type go in as they are.
			reqUrl = "album_id=" + albumId + "&network="
					+ NetWorkTypeUtils.getNetWorkType(context) + "&ua="
					+ URLEncoder.encode(QYUtils.getUserAgent(), "UTF-8")
					+ "&os="
					+ URLEncoder.encode(QYUtils.getOSVersionInfo(), "UTF-8");

			reqUrl = XMLDataGetter
					.appendReqUrl(XMLDataGetter.IFACE_ALBUM, reqUrl);
			URLConnection connection = XMLDataGetter.getHttpConnection(reqUrl);

			if (connection != null) {
				parse(connection.getInputStream());
				// item(0) returns null when there is no "url" tag. When there are several, the
				// first in document order wins.
				Element urlElement = firstElement("url");

				// Only the first child's value is taken. An empty <url/> has no child, so videoUrl
				// stays null.
				if (urlElement != null && urlElement.getFirstChild() != null) {
					videoUrl = urlElement.getFirstChild().getNodeValue();
				}
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return videoUrl;
	}

	/**
	 * 获取视频VID
	 * 
	 * @param albumId
	 */
	public static String getVideoVid(String albumId) {
	
        String reqUrl = null;
		try {
			// This request sends only the album id. The HD variants below add res_type=16.
			String paramsStr = "album_id=" + albumId;
			reqUrl = XMLDataGetter.appendReqUrl(
			XMLDataGetter.IFACE_ALBUM, paramsStr);
			URLConnection connection = XMLDataGetter
			.getHttpConnection(reqUrl);

			if (connection == null)
				return null;
			parse(connection.getInputStream());
			Element element = firstElement("vid");
			// A missing or empty vid tag gives null, the same result as a failed connection.
			if (element == null || element.getFirstChild() == null) {
				return null;
			}
			String vid = element.getFirstChild().getNodeValue();
			Log.d("AlbumDataParser", "getVideoVid() vid: " + vid);
			return vid;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 获取HD视频VID
	 * 
	 * @param albumId
	 */
	public static String getHDVideoVid(String albumId) {
	
        String reqUrl = null;
		try {
			// Differs from getVideoVid only by the extra res_type=16 parameter. The parsing and
			// return rules are the same.
			String paramsStr = "album_id=" + albumId+"&res_type=16";
			reqUrl = XMLDataGetter.appendReqUrl(
			XMLDataGetter.IFACE_ALBUM, paramsStr);
			URLConnection connection = XMLDataGetter
			.getHttpConnection(reqUrl);

			if (connection == null)
				return null;
			
			parse(connection.getInputStream());
			
			Element element = firstElement("vid");
			if (element == null || element.getFirstChild() == null) {
				return null;
			}
			String vid = element.getFirstChild().getNodeValue();
			Log.d("AlbumDataParser", "getVideoVid() vid: " + vid);
			return vid;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 获取电视剧HD视频VID
	 * 
	 * @param albumId
	 * @param tvId
	 */
	public static String getHDTvVid(String albumId, String tvId) {
	
        String reqUrl = null;
		try {
			// For example, albumId "a" and tvId "t" give "album_id=a&res_type=16&tv_id=t". A null
			// tvId is concatenated as the text "null".
			String paramsStr = "album_id=" + albumId+"&res_type=16&tv_id="+tvId;
			reqUrl = XMLDataGetter.appendReqUrl(
			XMLDataGetter.IFACE_ALBUM, paramsStr);
			URLConnection connection = XMLDataGetter
			.getHttpConnection(reqUrl);

			if (connection == null)
				return null;
			
			parse(connection.getInputStream());
			
			Element element = firstElement("vid");
			if (element == null || element.getFirstChild() == null) {
				return null;
			}
			String vid = element.getFirstChild().getNodeValue();
			Log.d("AlbumDataParser", "getVideoVid() vid: " + vid);
			return vid;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取专辑信息
	 * 
	 * @param albumId
	 */
	public static Album getAlbum(String albumId) {

		Album album = null;
		try {
			String reqUrl = "album_id=" + albumId;
			reqUrl = XMLDataGetter.appendReqUrl(XMLDataGetter.IFACE_ALBUM,
					reqUrl);

			URLConnection connection = XMLDataGetter.getHttpConnection(reqUrl);
			if (connection != null) {
				parse(connection.getInputStream());

				// The first album element is turned into an Album by XMLDataParser.setVideoValue.
				// Any further album elements are ignored.
				Element albumElement = firstElement("album");
				if (albumElement != null) {
					album = XMLDataParser.getInstance().setVideoValue(
							albumElement);
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Null if there was no connection, a failed parse, no album tag, or an I/O error.
		return album;
	}
}
