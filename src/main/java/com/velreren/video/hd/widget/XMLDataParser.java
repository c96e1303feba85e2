/*
 * Parses the widget's XML feed with DOM, turning each album under the first result element into an
 * Album with its episodes and storing it in QYWidgetModel. parseWidgetDataXML drives the work.
 * parseIface10Headers first reads the response code, page total and server time and sets the
 * global service flags in QYWidgetUtils. Only a positive total leads to clearing the model and
 * parsing albums. getValueFromElement supplies every text value, so missing elements become null
 * throughout, and one shared DocumentBuilder behind the getInstance singleton does all parsing.
 */
package com.velreren.video.hd.widget;

import com.velreren.video.hd.utils.QYUtils;
import com.velreren.video.hd.meta.Episode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLDataParser {
	private static XMLDataParser instance = new XMLDataParser();

	public static XMLDataParser getInstance() {
		if (instance == null) {
			instance = new XMLDataParser();
		}
		return instance;
	}

	private DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
	private DocumentBuilder db;

	/**
	 * Disallowing DOCTYPE declarations and leaving entity references unexpanded keeps documents
	 * from defining or pulling in entities. If the parser rejects the feature, the printed
	 * exception is the only trace and parsing continues with default settings.
	 */
	private XMLDataParser() {
		// 禁止DOCTYPE及外部实体，解析器不支持时沿用默认配置
		try {
			dbfactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		dbfactory.setExpandEntityReferences(false);
		try {
			db = dbfactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 解析widget的widgetdata_xml
	 * 
	 * @param in
	 * @return 返回 页面总数total
	 */
	public synchronized int parseWidgetDataXML(InputStream in) {
		// Returns -1 for null input or a missing document or root element, and 0 when the stream
		// cannot be read or is not well-formed XML. Otherwise it returns the header result
		// described on parseIface10Headers. Synchronized because every call shares the single
		// DocumentBuilder, which is not safe for concurrent use.
		if (in == null) {
			return -1;
		}
		try {
			Document dom = db.parse(in);
			if (dom == null) {
				QYWidgetUtils.printLog("XMLDataParser","dom == null: ");
				return -1;
			}
			Element docEle = dom.getDocumentElement();
			if (docEle == null){
				QYWidgetUtils.printLog("XMLDataParser","docEle == null: ");
				return -1;
			}
			//如果返回的总页数是 <= 0，那么不parse内容
			int totalPage = parseIface10Headers(docEle); // 解析公用信息 headers
			// The model is cleared only when new albums will be parsed, so a code of 2, an error
			// code or -1000 leaves the previously loaded data in place.
			if (totalPage > 0) {
				QYWidgetModel.clearDataContainer();
				parseAlbums(docEle.getElementsByTagName("result")); // 解析视频内容封装数据
			}
			return totalPage;
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * 		对于iface 1.0, 除了<feed>主节点外，如果服务端返回的是<review>节点，则需要进行取值， 比如：
	 * 		<?xml version="1.0" encoding="utf-8"?> <feed>
	 * 		<review>
	 * 		<respcode>0</respcode> //0接口数据返回正常,2接口正常但是返回空结果，-1接口异常，请看日志
	 * 		<respdesc>获取数据成功</respdesc> 
	 * 		</review>
	 * 		<result relates="recommend/focus">
	 * 		<album a="20.00000"> 
	 * 		</album> 
	 * 		</result> 
	 * 		</feed>
	 * @return respcode为0时返回total值，2返回0，-1000（服务不可用）返回-1000，其他返回-1
	 */
	private int parseIface10Headers(Element docEle){
		int finalType = -1;//0接口数据返回正常,2接口正常但是返回空结果，-1接口异常，-1000服务不可用
		/*
		 * 每次该方法被调用都认为“服务类可用”，如果获取到-1000的返回（表示服务端服务不可用），重置该flag为false，
		 * 所以在解析完xml以后再判断该flag，如果是false，那么就执行不可用操作
		 */
		QYWidgetUtils.isServiceAvailable = true;
		// getElementsByTagName searches all descendants, so respcode, serverTime, total and reason
		// are each taken from their first occurrence anywhere in the document. A missing respcode
		// gives a null value, which matches no branch and leaves -1.
		Element respcode = (Element) docEle.getElementsByTagName("respcode").item(0);//结果码
		//获取服务器时间，全局保存
		NodeList serverTimeNode = docEle.getElementsByTagName("serverTime");
		if( null != serverTimeNode && serverTimeNode.getLength() > 0 ){
			// Stored in a global field; an empty serverTime element stores null and a
			// whitespace-only one stores an empty string.
			DataProcess.TIME_SERVER = getValueFromElement((Element)serverTimeNode.item(0));
		}
		
		NodeList totalCountNode = docEle.getElementsByTagName("total");//代表所有的页面喝刷新总数
		NodeList servsrStateNode = docEle.getElementsByTagName("reason");//服务器状态，如果失败，那么就显示这个，值就是reason
		String respcodeValue = getValueFromElement(respcode);
		QYWidgetUtils.printLog("XMLDataParser", "respcode: " + respcodeValue);
		QYWidgetUtils.printLog("XMLDataParser", "totalCountNode.getLength(): " + totalCountNode.getLength());
		if ("0".equals(respcodeValue) && totalCountNode != null && totalCountNode.getLength() > 0) {
			Element totalCountElement = (Element) totalCountNode.item(0);
			// Example: respcode 0 with <total> 12 </total> returns 12. A non-numeric total makes
			// Integer.parseInt throw NumberFormatException, which parseWidgetDataXML does not
			// catch.
			String totalCount = getValueFromElement(totalCountElement).trim();
			finalType = Integer.parseInt(totalCount);
		} else if ("2".equals(respcodeValue)) {
			finalType = 0;
		} else if ("-1000".equals(respcodeValue)) {
			//服务不可用的标示
			if (servsrStateNode != null && servsrStateNode.getLength() > 0) {
				Element serverReasonElement = (Element) servsrStateNode.item(0);
				String serverReason = getValueFromElement(serverReasonElement);
				QYWidgetUtils.ServiceUnavailableTip = serverReason;
			}
			
			QYWidgetUtils.isServiceAvailable = false;
			finalType = -1000;//标明不可用
		}
		return finalType;
	}

	private void parseAlbums(NodeList albumsNode) {
		if (albumsNode == null || albumsNode.getLength() <= 0) {
			return;
		}
		// Only the first result element is read. Text nodes such as whitespace between albums are
		// skipped, and each element child becomes one Album.
		NodeList alubms = albumsNode.item(0).getChildNodes();
		for (int i = 0; i < alubms.getLength(); i++) {
			if (alubms.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element album = (Element) alubms.item(i);
				QYWidgetModel.addData(setVideoValue(album));
			}
		}
	}

	private String getValueFromElement(Element e) {
		String value = null;
		if (e == null || e.getFirstChild() == null) {
			return null;
		}
		// Only the first child's value is used, trimmed. An element with no child gives null and
		// whitespace-only text gives an empty string, so <title> Foo </title> gives Foo.
		value = e.getFirstChild().getNodeValue();
		return value == null || value.trim() == null || value.trim().length() <= 0 ? "" : value.trim();
	}

	// 解析album节点及其episodes下的剧集
	private Album setVideoValue(Element element) {
		// item(0) returns null when a tag is absent, so each missing field ends up null. These
		// lookups search all descendants of the album element, including its episodes.
		Element id = (Element) element.getElementsByTagName("album_id").item(0);
		Element title = (Element) element.getElementsByTagName("title").item(0);
		Element img = (Element) element.getElementsByTagName("img").item(0);
		Element category_id = (Element) element.getElementsByTagName("category_id").item(0);
		Element score = (Element) element.getElementsByTagName("score").item(0);
		Element episode_count = (Element) element.getElementsByTagName("episode_count").item(0);
		Element segs = (Element) element.getElementsByTagName("episodes").item(0); // 剧集
		Element duration = (Element) element.getElementsByTagName("duration").item(0);
		Element tag = (Element) element.getElementsByTagName("tag").item(0);
		Element year = (Element) element.getElementsByTagName("year").item(0);
		Element producer = (Element) element.getElementsByTagName("producer").item(0);
		Element directors = (Element) element.getElementsByTagName("directors").item(0);
		Element mainactors = (Element) element.getElementsByTagName("mainactors").item(0);
		Element createtime = (Element) element.getElementsByTagName("createtime").item(0);
		Element focus_pic = (Element) element.getElementsByTagName("focus_pic").item(0);
		Element focus_desc = (Element) element.getElementsByTagName("focus_desc").item(0);
		Element desc = (Element) element.getElementsByTagName("desc").item(0);
		Element updateTimeTextEle = (Element) element.getElementsByTagName("timeText").item(0);
		Element ipLitmit =null;
		if(element.getElementsByTagName("ip_limit")!=null){
			ipLitmit = (Element) element.getElementsByTagName("ip_limit").item(0);
		}
		
		String idValue = getValueFromElement(id);
		List<Episode> episodesList = new ArrayList<Episode>();
		if (segs != null) {
			// An Episode is built for each element child of the first episodes element and tagged
			// with the album's id; this list is built before the id is checked.
			NodeList segList = segs.getChildNodes();
			for (int i = 0; i < segList.getLength(); i++) {
				Node item = segList.item(i);
				if (item.getNodeType() != Node.ELEMENT_NODE){
					continue;
				}
				Element episode = (Element) item;
				Element episodeID = (Element) episode.getElementsByTagName("tv_id").item(0);
				Element episodeName = (Element) episode.getElementsByTagName("tv_name").item(0);
				Element episodeOrder = (Element) episode.getElementsByTagName("order").item(0);
				Element episodeUrl = (Element) episode.getElementsByTagName("url").item(0);
				Element episodeDuration = (Element) episode.getElementsByTagName("tv_duration").item(0);
				Element episodeStartTime = (Element) episode.getElementsByTagName("start_time").item(0);
				Element episodeEndTime = (Element) episode.getElementsByTagName("end_time").item(0);

				Episode episodeInfo = new Episode();
				episodeInfo.setAlbumId(idValue);
				episodeInfo.setTVId(getValueFromElement(episodeID));
				episodeInfo.setTVName(getValueFromElement(episodeName));
				episodeInfo.setOrder(getValueFromElement(episodeOrder));
				episodeInfo.setUri(getValueFromElement(episodeUrl));
				episodeInfo.setTVDuration(getValueFromElement(episodeDuration));
				episodeInfo.setStartTime(getValueFromElement(episodeStartTime));
				episodeInfo.setEndTime(getValueFromElement(episodeEndTime));
				episodesList.add(episodeInfo);
			}
		}

		Album video = null;
		// An album without a non-empty album_id is dropped by returning null, along with any
		// episodes already parsed for it.
		if (idValue != null && !"".equals(idValue)) {
			video = new Album(idValue);
			video.setTitle(getValueFromElement(title));
			video.setCover(getValueFromElement(img));
			video.setCategoryId(getValueFromElement(category_id));
			String scoreStr = getValueFromElement(score);
			// A missing score gives rate 0, but whitespace-only score text gives an empty string,
			// on which Float.valueOf throws NumberFormatException.
			video.setRate(scoreStr == null ? 0 : Float.valueOf(scoreStr.trim()));
			video.setEpisodeCount(getValueFromElement(episode_count));
			video.setEpisodes(episodesList);
			video.setDuration(getValueFromElement(duration));
			video.setTag(getValueFromElement(tag));
			video.setYear(getValueFromElement(year));
			video.setProducer(getValueFromElement(producer));
			video.setDirector(getValueFromElement(directors));
			video.setActors(getValueFromElement(mainactors));
			video.setCreateTime(getValueFromElement(createtime));
			video.setFocusImage(getValueFromElement(focus_pic));
			video.setFocusDesc(getValueFromElement(focus_desc));
			video.setIntroduction(getValueFromElement(desc));
			video.setUpdateTimeText(getValueFromElement(updateTimeTextEle));
			// Defaults to 0 when no ip_limit element exists. getElementsByTagName never returns
			// null, so the absent case is caught by item(0) being null.
			String ipLitmitStr = "0";
			if(ipLitmit!=null){
				ipLitmitStr = getValueFromElement(ipLitmit).trim() ;
				QYUtils.printLog("ipLitmitStr",ipLitmitStr);
			}
			video.setIPLimit(ipLitmitStr);
		} else {
			return null;
		}
		return video;
	}

}
