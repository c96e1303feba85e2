/*
 * Turns XML responses from the video service into app data objects. Larger documents go through
 * DOM parsing with one reused DocumentBuilder; short key–value replies go through Android pull
 * parsers. Each public parse method takes an InputStream and returns a status code, NetData,
 * Version, String or list. XML and I/O failures are printed and replaced by a fallback value. Data
 * other screens read later is kept in the static DataCache (shared by every instance) or in the
 * instance fields videos and searchKeys, so callers run a parse method first and then read the
 * matching getter.
 */
package com.velreren.video.hd.data;

import android.util.Xml;

import com.velreren.video.hd.meta.Album;
import com.velreren.video.hd.meta.Category;
import com.velreren.video.hd.meta.DownloadLimit;
import com.velreren.video.hd.meta.Episode;
import com.velreren.video.hd.meta.LeafCategory;
import com.velreren.video.hd.meta.NetData;
import com.velreren.video.hd.meta.SubType;
import com.velreren.video.hd.meta.Version;
import com.velreren.video.hd.meta.VideoResource;
import com.velreren.video.hd.utils.QYUIController;
import com.velreren.video.hd.utils.QYUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMLDataParser {
    /**
     * Static and public, so any class can read it. In this class only parseIface10Headers writes
     * it, setting "0" or "122" when a video-list response carries a total. Any other response
     * leaves the previous value in place.
     */
    public static String RESPONSECODE = "";

    /**
     * Holds the albums of the last video-list response whose total was positive. parseVideosXML
     * assigns a new list here rather than adding to this one, so a reference taken earlier from
     * getVideos keeps showing the older albums.
     */
    private List<Album> videos = new ArrayList<Album>();
    /**
     * parseSearchKey appends keywords here and nothing in this class removes them, so repeated
     * successful searches accumulate entries, including repeats of the same keyword.
     */
    private List<String> searchKeys = new ArrayList<String>();
    private HashMap<String, String> enterResponse;
    /**
     * One factory, configured in the constructor, produces the single builder below. Every
     * DOM-based parse method of this instance reuses that builder. A DocumentBuilder is not
     * required to be thread-safe, so those methods should not run on the same instance at the same
     * time.
     */
    private DocumentBuilderFactory dbfactory = DocumentBuilderFactory.newInstance();
    private DocumentBuilder db;

    /**
     * Created eagerly when the class is initialized; getInstance hands out this object.
     */
    private static XMLDataParser instance = new XMLDataParser();

    /**
     * The fields are static, so they belong to the class rather than to any parser object: every
     * XMLDataParser instance reads and writes the same collections for as long as the class stays
     * loaded. The outer class accesses the private fields directly. In this class they are only
     * appended to, put into by key, or filled in place, never cleared.
     */
    public static class DataCache {
        private static List<Album> focusVideos = new ArrayList<Album>();
        /**
         * A LinkedHashMap keeps prefectures in the order their names were first inserted. Putting
         * an existing name again replaces its album list without moving its position.
         */
        private static Map<String, List<Album>> prefecturesMap = new LinkedHashMap<String, List<Album>>();
        private static List<Category> categoryList = new ArrayList<Category>();
        private static Map<String, String> aboutInformation = new HashMap<String, String>();
        private static List<Map<String, String>> helpInformation = new ArrayList<Map<String, String>>();
        /**
         * Filled in place by parseInitAppXML through its setters. Callers that kept this object
         * from getDownloadLimit therefore see the values of the latest initialization response.
         */
        private static DownloadLimit downloadLimit = new DownloadLimit();
        /**
         * Filled in place by parseInitAppXML when its response has a version element.
         * parseVersionInfoXML builds its own Version and never touches this one.
         */
        private static Version version = new Version();
    }

    /**
     * Returns the shared map itself, not a copy. It is filled by parseInitAppXML's sibling
     * parseInformationForHelpAndAbout, keyed by the tag names featrues, contact_me, about and
     * usage.
     */
    public Map<String, String> getAboutInformation() {
        return DataCache.aboutInformation;
    }

    /**
     * Each entry is one faq item with question and answer keys. The list grows on every successful
     * parseInformationForHelpAndAbout call because it is never emptied.
     */
    public List<Map<String, String>> getHelpInformation() {
        return DataCache.helpInformation;
    }

    /**
     * Returns the shared DownloadLimit object whose three values parseInitAppXML stores as raw
     * strings.
     */
    public DownloadLimit getDownloadLimit() {
        return DataCache.downloadLimit;
    }

    private Version version;

    public XMLDataParser() {
        // 禁止DOCTYPE声明, 防止外部实体注入; 解析器不支持时忽略
        try {
            dbfactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        // Entity references are not replaced with their text while the DOM tree is built.
        dbfactory.setExpandEntityReferences(false);
        try {
            // If the builder cannot be created, the exception is only printed and db remains null.
            db = dbfactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析应用初始化的响应
     * @param xmlDoc
     * @return 状态码
     */
    public int parseInitAppXML(InputStream xmlDoc) {
        int result;
        // Result codes: a null stream gives -1. respcode -1000 records the pause reason and
        // returns -1000. Any other non-zero respcode is returned unchanged, so respcode 3 returns
        // 3. The method returns 0 only when respcode is 0 and a version element exists.
        if (xmlDoc == null) {
            result = -1;
        } else {
            try {
                Document dom = db.parse(xmlDoc);
                Element docEle = dom.getDocumentElement();
                // 获取响应码
                NodeList responseNode = docEle.getElementsByTagName("respcode");
                Element responseElement = (Element) responseNode.item(0);
                // respcode is converted directly, so "-4" becomes -4. A missing or non-numeric
                // respcode makes Integer.valueOf throw NumberFormatException, which is neither a
                // SAXException nor an IOException and so propagates to the caller.
                result = Integer.valueOf(getValueFromElement(responseElement));
                if (result == -1000) {
                    String stopReson = parseReson(docEle);
                    // The reason text, or null when no reason element exists, is handed to
                    // QYUIController before returning, so the pause reason is recorded before the
                    // caller sees -1000.
                    QYUIController.setPauseServiceReson(stopReson);
                    return -1000;
                }
                // 响应失败, 直接返回
                if (result != 0) {
                    return result;
                }
                // 如果DID的真实值大于16位, 那么去除头8位尾8位, 剩余部分继续作为did的值
                Element didElement = (Element) docEle.getElementsByTagName("did").item(0);
                String didString = getValueFromElement(didElement);
                // For example, a 40-character did becomes substring(8, 32), its middle 24
                // characters. A did of 16 characters or fewer leaves XMLDataGetter.DID as it was.
                if (didString.length() > 16) {
                    XMLDataGetter.DID = didString.substring(8, didString.length() - 8);
                }
                
                Element defaultLimitElement = (Element) docEle.getElementsByTagName("download_limit").item(0);
                Element userLimitElement = (Element) docEle.getElementsByTagName("nldl").item(0);
                Element vipLimitElement = (Element) docEle.getElementsByTagName("vldl").item(0);
                // The limits are stored as trimmed strings without any numeric check. A missing
                // element yields null, which is passed on to the setter as is.
                String defaultLimit = getValueFromElement(defaultLimitElement);
                String userLimit = getValueFromElement(userLimitElement);
                String vipLimit = getValueFromElement(vipLimitElement);
                DataCache.downloadLimit.setDefaultLimit(defaultLimit);
                DataCache.downloadLimit.setUserLimit(userLimit);
                DataCache.downloadLimit.setVipLimit(vipLimit);
                
                // 获取版本
                NodeList versionNodeList = docEle.getElementsByTagName("version");
                // The version element is read only from its first occurrence. The four child
                // values go into the shared DataCache.version, not into a new object.
                if (versionNodeList != null && versionNodeList.getLength() > 0) {
                    // 获取更新类型强制还是可选
                    Element type = (Element) ((Element) versionNodeList.item(0)).getElementsByTagName("type").item(0);
                    // 获取更新的内容描述(可有换行)
                    Element changes = (Element) ((Element) versionNodeList.item(0))
                            .getElementsByTagName("changes").item(0);
                    // 获取更新包下载地址
                    Element updateUrl = (Element) ((Element) versionNodeList.item(0))
                            .getElementsByTagName("url").item(0);
                    // 获取新版本号
                    Element newVersion = (Element) ((Element) versionNodeList.item(0))
                            .getElementsByTagName("newversion").item(0);

                    String typeValue = getValueFromElement(type);
                    String changesValue = getValueFromElement(changes);
                    String updateUrlValue = getValueFromElement(updateUrl);
                    String newVerValue = getValueFromElement(newVersion);

                    DataCache.version.setUpdateType(typeValue);
                    DataCache.version.setChanges(changesValue);
                    DataCache.version.setUpdateUrl(updateUrlValue);
                    DataCache.version.setNewVersion(newVerValue);

                    // This is the only path that returns 0. A response with respcode 0 but no
                    // version element continues to result = -1 below, even though DID and the
                    // download limits have already been stored.
                    return 0;
                }
            } catch (SAXException e) { // 处理xml错误
                e.printStackTrace();
            } catch (IOException e) { // 处理xml IO错误
                e.printStackTrace();
            }
            // Reached after a caught SAX or I/O error, or when a successful response has no
            // version element.
            result = -1;
        }
        return result;
    }

    /**
     * 解析推荐数据的响应
     * @param xmlDoc
     * @return 状态码
     */
    public int parseCommendXMLNew(InputStream xmlDoc) {
        int result;
        if (xmlDoc == null) {
            result = -1;
        } else {
            try {
                Document dom = db.parse(xmlDoc);
                // 获取根节点
                Element docEle = dom.getDocumentElement();

                // parseRespCode reduces the server code to 0, -1000, -4 or -1. Unlike
                // parseInitAppXML, a -1000 here does not record a pause reason.
                result = parseRespCode(docEle);

                if (result == 0) {
                    // Each of the three calls reads its own section of the same tree and writes
                    // into DataCache. Nothing clears those collections first, so a second
                    // successful call appends the focus albums and categories again. Prefectures
                    // of the same name are replaced instead.
                    parseFocusVideos(docEle);
                    parseCategorys(docEle);
                    parsePrefectures(docEle);
                    result = 0;
                }

                return result;
            } catch (SAXException e) { // 处理xml错误
                e.printStackTrace();
            } catch (IOException e) { // 处理xml IO错误
                e.printStackTrace();
            }
            // A parse or I/O failure reports -1, the same value parseRespCode uses for an unknown
            // respcode.
            result = -1;
        }
        return result;
    }
    /**
     * 解析注册接口的响应, 返回NetData
     * @param xmlDoc
     * @return NetData 
     */
    public NetData parseRegisterResponse(InputStream xmlDoc) {
        // Returns null for a null stream or for any exception while reading. Tag names are matched
        // at any depth, and when a name occurs more than once the last value read wins.
        NetData netData = null;
        if (xmlDoc != null) {
            String responseCode = "";
            String code = "";

            try {
                XmlPullParser parse = Xml.newPullParser();
                parse.setInput(xmlDoc, "UTF-8");

                int eventType = parse.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {

                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            /*
                             * <response>
                             *     <respcode></respcode>
                             *     <data>
                             *         <code></code>
                             *     </data>
                             * </response>
                             */
                            if ("respcode".equals(parse.getName())) {
                                // The pull-parser overload consumes the element text up to its end
                                // tag. The parse.next call at the bottom of the loop therefore
                                // moves past that end tag rather than re-reading the text.
                                responseCode = getValueFromElement(parse);
                            } else if ("code".equals(parse.getName())) {
                                code = getValueFromElement(parse);
                            }
                            break;
                        default:
                            break;
                    }
                    eventType = parse.next();
                }
                // If no respcode was read, responseCode stays "" and Integer.valueOf throws. The
                // catch below then leaves netData null, so any non-null result carries a numeric
                // code.
                netData = new NetData(Integer.valueOf(responseCode), code);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        return netData;
    }
    
    /**
     * 通过Token登录API获取登录信息
     * @param xmlDoc
     */
    public NetData parseEnterResponse(InputStream xmlDoc) {
        NetData netData = null;
        if (xmlDoc != null) {
            String responseCode = "";
            String code = "";
            enterResponse = null;
            try {
                XmlPullParser parse = Xml.newPullParser();
                parse.setInput(xmlDoc, "UTF-8");

                int eventType = parse.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {

                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            // The pull parser reports START_DOCUMENT before its first next call,
                            // so the map exists before any start tag is handled in this loop.
                            enterResponse = new HashMap<String, String>();
                            break;
                        case XmlPullParser.START_TAG:
                            /*
                             * <response>
                             *     <respcode></respcode>
                             *     <data>
                             *         <code></code>
                             *         <uid></uid>
                             *         <uname></uname>
                             *         <cookie_qencry></cookie_qencry>
                             *     </data>
                             * </response>
                             */
                            if ("respcode".equals(parse.getName())) {
                                responseCode = getValueFromElement(parse);
                            } else if ("code".equals(parse.getName())) {
                                code = getValueFromElement(parse);
                            } else if ("uid".equals(parse.getName())) {
                                String uid = getValueFromElement(parse);
                                enterResponse.put("uid", uid);
                            } else if ("uname".equals(parse.getName())) {
                                String uname = getValueFromElement(parse);
                                enterResponse.put("uname", uname);
                            } else if ("cookie_qencry".equals(parse.getName())) {
                                String cookie = getValueFromElement(parse);
                                // The cookie_qencry element is stored under the shorter key
                                // cookie. Consumers of the map must use that key.
                                enterResponse.put("cookie", cookie);
                            }
                            break;
                        default:
                            break;
                    }
                    eventType = parse.next();
                }
 
                // The map travels inside NetData together with the numeric respcode and the code
                // text. As in parseRegisterResponse, a missing respcode ends in the catch and a
                // null return.
                netData = new NetData(Integer.valueOf(responseCode), code, enterResponse);
            } catch (Exception e) {
                e.printStackTrace();
            }
              
        }
        
        return netData;
    }
    
    /**
     * 会员信息与登录信息相似，都是以NetData方式返回
     * @param xmlDoc
     * @return
     */
    public NetData parseVIPResponse(InputStream xmlDoc) {
        NetData netData = null;
        if (xmlDoc != null) {
            String responseCode = "";
            String code = "";
            HashMap<String, String> vipResponse = null;
            try {
                XmlPullParser parse = Xml.newPullParser();
                parse.setInput(xmlDoc, "UTF-8");

                int eventType = parse.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {

                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            // As in parseEnterResponse, the map is created on START_DOCUMENT so
                            // every tag branch below can put into it.
                            vipResponse = new HashMap<String, String>();
                            break;
                        case XmlPullParser.START_TAG:
                            /*      
                             * <response>
                             *          <respcode></respcode>
                             *          <data>
                             *                  <code></code>
                             *                  <reason></reason>
                             *                  <data></data>
                             *                  <msg></msg>
                             *                  <deadline></deadline>
                             *                  <type></type>
                             *                  <channel></channel>
                             *                  <level></level>
                             *                  <v_type></v_type>
                             *          </data>
                             * </response>      
                             */ 
                            
                            if ("respcode".equals(parse.getName())) {
                                responseCode = getValueFromElement(parse);
                            } else if ("code".equals(parse.getName())) {
                                code = getValueFromElement(parse);
                                // code is kept both as the NetData code and inside the map under
                                // code, so either can be read by the caller.
                                vipResponse.put("code", code);
                            } else if ("reason".equals(parse.getName())) {
                                String reason = getValueFromElement(parse);
                                vipResponse.put("reason", reason);
                            } else if ("data".equals(parse.getName()) && parse.getDepth() > 2) {
                                // Only the inner data element holds text; the outer one that
                                // wraps code and the rest is passed over.
                                String dataValue = getValueFromElement(parse);
                                vipResponse.put("data", dataValue);
                            } else if ("msg".equals(parse.getName())) {
                                String msg = getValueFromElement(parse);
                                vipResponse.put("msg", msg);
                            } else if ("deadline".equals(parse.getName())) {
                                String deadline = getValueFromElement(parse);
                                vipResponse.put("deadline", deadline);
                            } else if ("type".equals(parse.getName())) {
                                String type = getValueFromElement(parse);
                                vipResponse.put("type", type);
                            } else if ("channel".equals(parse.getName())) {
                                String channel = getValueFromElement(parse);
                                vipResponse.put("channel", channel);
                            } else if ("level".equals(parse.getName())) {
                                String level = getValueFromElement(parse);
                                vipResponse.put("level", level);
                            } else if ("v_type".equals(parse.getName())) {
                                String v_type = getValueFromElement(parse);
                                vipResponse.put("v_type", v_type);
                            }
                            break;
                        default:
                            break;
                    }
                    eventType = parse.next();
                }
                // Every recognised tag's trimmed text, or "" when blank, ends up in the map under
                // its own tag name. Tags that never appear are simply absent from the map.
                netData = new NetData(Integer.valueOf(responseCode), code, vipResponse);
            } catch (Exception e) {
                e.printStackTrace();
            } 
        }
        
        return netData;
    }
    
    /**
     * 解析影片列表的响应
     * @param xmlDoc
     * @return 影片总数 或者 返回错误码（小于0的值）
     */
    public int parseVideosXML(InputStream xmlDoc) {
        // -1000 is the initial value, and the early return below relies on it. A null stream gives
        // -1, a parse failure gives 0, and otherwise the result of parseIface10Headers is
        // returned.
        int totalCount = -1000;
        if (xmlDoc == null) {
            totalCount = -1;
        } else {
            try {
                Document dom = db.parse(xmlDoc);
                Element docEle = dom.getDocumentElement();

                if (parseRespCode(docEle) == -1000) {
                    String stopReson = parseReson(docEle);
                    QYUIController.setPauseServiceReson(stopReson);
                    return totalCount;
                }
                // A positive total replaces videos with the albums found under the first result
                // element. A zero or negative total leaves the previous videos list untouched.
                totalCount = parseIface10Headers(docEle);
                if (totalCount > 0) {
                    videos = parseAlbums(docEle.getElementsByTagName("result"));
                }
                return totalCount;
            } catch (SAXException e) { // 处理xml错误
                e.printStackTrace();
            } catch (IOException e) { // 处理xml IO错误
                e.printStackTrace();
            }
            // A caught SAX or I/O error returns 0, the same as an empty result, not a negative
            // error code.
            totalCount = 0;
        }
        return totalCount;
    }

    /**
     * 解析专辑信息的响应
     * @param xmlDoc
     * @return
     */
    public NetData parseAlbumInfoXML(InputStream xmlDoc) {
        // respcode is not examined. The value is null for a null stream, a parse failure, or a
        // response without a result element or album. NetData can wrap a null Album when the album
        // has no album_id.
        NetData value = null;
        if (xmlDoc == null) {
            return null;
        } else {
            try {
                Document dom = db.parse(xmlDoc);
                Element docEle = dom.getDocumentElement();
                NodeList resultNode = docEle.getElementsByTagName("result");
                if (resultNode != null && resultNode.getLength() > 0) {
                    Element alubm = (Element) ((Element) resultNode.item(0)).getElementsByTagName(
                            "album").item(0);
                    if (alubm != null) {
                        value = new NetData(setVideoValue(alubm));
                    }
                }
            } catch (SAXException e) { // 处理xml错误
                e.printStackTrace();
            } catch (IOException e) { // 处理xml IO错误
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * 解析视频信息的响应, 返回播放地址
     * @param xmlDoc
     * @return
     */
    public String parseVideoInfoXML(InputStream xmlDoc) {
        String value = null;
        if (xmlDoc == null) {
            return null;
        } else {
            try {
                Document dom = db.parse(xmlDoc);
                Element docEle = dom.getDocumentElement();
                // Only the first video element is used. url is its first descendant with that name
                // in document order. The result is the trimmed text, "" for blank text, or null
                // when missing.
                NodeList videoNode = docEle.getElementsByTagName("video");
                if (videoNode != null && videoNode.getLength() > 0) {
                    Element url = (Element) ((Element) videoNode.item(0)).getElementsByTagName(
                            "url").item(0);
                    if (url != null) {
                        value = getValueFromElement(url);
                    }
                }
            } catch (SAXException e) { // 处理xml错误
                e.printStackTrace();
            } catch (IOException e) { // 处理xml IO错误
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Fills the caller's Album in place and returns nothing. A null stream or null album does
     * nothing, and a parse failure is only printed, leaving the album unchanged.
     */
    public void parseVoteInfoXML(InputStream xmlDoc, Album data) {
        if (xmlDoc == null || data == null) {
        } else {
            try {
                Document dom = db.parse(xmlDoc);
                Element docEle = dom.getDocumentElement();
                NodeList resultNode = docEle.getElementsByTagName("result");
                if (resultNode != null && resultNode.getLength() > 0) {
                    // 获取投票状态
                    Element status = (Element) ((Element) resultNode.item(0)).getElementsByTagName(
                            "status").item(0);
                    // 获取得分
                    Element score = (Element) ((Element) resultNode.item(0)).getElementsByTagName(
                            "score").item(0);
                    // 获取投票人数
                    Element voters = (Element) ((Element) resultNode.item(0)).getElementsByTagName(
                            "voters").item(0);
                    // voters and status are stored as strings straight from the first result
                    // element, null when missing.
                    data.setVoters(getValueFromElement(voters));
                    data.setVoteStatus(getValueFromElement(status));
                    String scoreValue = getValueFromElement(score);
                    // The rate changes only when score has text, so "8.5" sets 8.5f, while a
                    // missing or blank score keeps the album's previous rate.
                    if (scoreValue != null && !"".equals(scoreValue)) {
                        data.setRate(Float.valueOf(scoreValue.trim()));
                    }
                }
            } catch (SAXException e) { // 处理xml错误
                e.printStackTrace();
            } catch (IOException e) { // 处理xml IO错误
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a fresh Version, which differs from parseInitAppXML writing into DataCache.version.
     * Returns null for a null stream, a parse failure or a response without a version element.
     */
    public Version parseVersionInfoXML(InputStream xmlDoc) {
        Version version = null;
        if (xmlDoc == null) {
            version = null;
        } else {
            try {
                Document dom = db.parse(xmlDoc);
                Element docEle = dom.getDocumentElement();
                NodeList versionNode = docEle.getElementsByTagName("version");
                if (versionNode != null && versionNode.getLength() > 0) {
                    // 获取更新类型强制还是可选
                    Element type = (Element) ((Element) versionNode.item(0)).getElementsByTagName(
                            "type").item(0);
                    // 获取更新的内容描述(可有换行)
                    Element changes = (Element) ((Element) versionNode.item(0)).getElementsByTagName(
                            "changes").item(0);
                    // 获取更新包下载地址
                    Element updateUrl = (Element) ((Element) versionNode.item(0))
                            .getElementsByTagName("url").item(0);
                    // 获取新版本号
                    Element newVersion = (Element) ((Element) versionNode.item(0))
                            .getElementsByTagName("newversion").item(0);

                    String typeValue = getValueFromElement(type);
                    String changesValue = getValueFromElement(changes);
                    String updateUrlValue = getValueFromElement(updateUrl);
                    String newVerValue = getValueFromElement(newVersion);

                    version = new Version();
                    version.setUpdateType(typeValue);
                    version.setChanges(changesValue);
                    version.setUpdateUrl(updateUrlValue);
                    version.setNewVersion(newVerValue);

                }
            } catch (SAXException e) { // 处理xml错误
                e.printStackTrace();
            } catch (IOException e) { // 处理xml IO错误
                e.printStackTrace();
            }
        }
        return version;
    }

    /**
     * 提取响应的状态码
     * @param docEle 响应状态码文档
     * @return 返回获取到的响应码，
     */
    private int parseRespCode(Element docEle) {
        // Mapping: "0" gives 0, "-1000" gives -1000, "-4" gives -4, and anything else, including a
        // missing respcode (null), gives -1. For example, "122" becomes -1 here, while
        // parseIface10Headers treats it as a success.
        int result = 0;
        Element respcode = (Element) docEle.getElementsByTagName("respcode").item(0);
        String respcodeValue = getValueFromElement(respcode);
        if ("-1000".equals(respcodeValue)) {
            result = -1000;
        } else if (!"0".equals(respcodeValue)) {
            result = "-4".equals(respcodeValue) ? -4 : -1;
        }
        return result;
    }

    /**
     * 提取停用的原因
     * @param docEle 响应状态码文档
     * @return 返回获取到的停用原因
     */
    private String parseReson(Element docEle) {
        // Returns the trimmed text of the first reason element anywhere in the document, "" when
        // it is blank, or null when there is none.
        Element reason = (Element) docEle.getElementsByTagName("reason").item(0);
        String reasonValue = getValueFromElement(reason);
        return reasonValue;
    }

    /**
     * 提取影片总数信息
     * @param docEle 响应状态码文档
     * @return 返回影片总数或错误码
     */
    private int parseIface10Headers(Element docEle) {
        // Worked cases: respcode 0 with total " 35 " returns 35 and sets RESPONSECODE to "0".
        // respcode 122 with a total returns that total and sets "122". respcode 2 returns 0 and
        // leaves RESPONSECODE alone. Anything else returns -1, including 0 or 122 without a total
        // element. An empty or blank total counts as 0.
        int result = 0;
        Element respcode = (Element) docEle.getElementsByTagName("respcode").item(0);
        NodeList totalCountNode = docEle.getElementsByTagName("total");
        String respcodeValue = getValueFromElement(respcode);
        if ("0".equals(respcodeValue) && totalCountNode != null
                && totalCountNode.getLength() > 0) {
            RESPONSECODE = "0";
            Element totalCountElement = (Element) totalCountNode.item(0);
            String totalCount = getValueFromElement(totalCountElement);
            result = totalCount == null || "".equals(totalCount) ? 0 : Integer.parseInt(totalCount);
        } else if ("122".equals(respcodeValue)
                && totalCountNode != null && totalCountNode.getLength() > 0) {
            RESPONSECODE = "122";
            Element totalCountElement = (Element) totalCountNode.item(0);
            String totalCount = getValueFromElement(totalCountElement);
            result = totalCount == null || "".equals(totalCount) ? 0 : Integer.parseInt(totalCount);
        } else if (!"2".equals(respcodeValue)) {
            result = -1;
        }
        return result;
    }

    /**
     * 提取分类信息
     * @param docEle 解析文档
     */
    private void parseCategorys(Element docEle) {
        // Only direct element children of the first categories element become categories. The
        // node-type check skips the whitespace text nodes between them.
        NodeList categoriesNode = docEle.getElementsByTagName("categories");
        if (categoriesNode != null && categoriesNode.getLength() > 0) {
            NodeList categorys = categoriesNode.item(0).getChildNodes();
            for (int i = 0; i < categorys.getLength(); i++) {
                if (categorys.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element category = (Element) categorys.item(i);
                    setCategoryValue(category);
                }
            }
        }
    }

    /**
     * 提取焦点影片信息
     * @param docEle 解析文档
     */
    private void parseFocusVideos(Element docEle) {
        // Each element child of the first focus element becomes one album. A child without
        // album_id makes setVideoValue return null, and that null is added to the list as well.
        NodeList focusNode = docEle.getElementsByTagName("focus");
        if (focusNode != null && focusNode.getLength() > 0) {
            NodeList focusAlubms = focusNode.item(0).getChildNodes();
            for (int i = 0; i < focusAlubms.getLength(); i++) {
                if (focusAlubms.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element focusAlubm = (Element) focusAlubms.item(i);
                    DataCache.focusVideos.add(setVideoValue(focusAlubm));
                }
            }
        }
    }

    /**
     * 提取分地区影片信息
     * @param docEle 响应状态码文档
     */
    private void parsePrefectures(Element docEle) {
        // Each element child of the first prefectures element is handed to setPrefecturesValue,
        // which may skip it or replace an earlier entry with the same name.
        NodeList prefecturesNode = docEle.getElementsByTagName("prefectures");
        if (prefecturesNode != null && prefecturesNode.getLength() > 0) {
            NodeList prefectures = prefecturesNode.item(0).getChildNodes();
            for (int i = 0; i < prefectures.getLength(); i++) {
                if (prefectures.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element prefecture = (Element) prefectures.item(i);
                    setPrefecturesValue(prefecture);
                }
            }
        }
    }

    /**
     * The name comes from the first prefecture_name element anywhere below this node. An empty or
     * missing name skips the prefecture entirely. Otherwise its albums come from its first albums
     * element, and the put replaces any list already stored under that name.
     */
    private void setPrefecturesValue(Element prefecture) {
        Element prefectureName = (Element) prefecture.getElementsByTagName("prefecture_name").item(
                0);
        String prefectureNameString = getValueFromElement(prefectureName);
        if (prefectureNameString != null && !"".equals(prefectureNameString)) {
            NodeList albumsNode = prefecture.getElementsByTagName("albums");
            List<Album> albums = parseAlbums(albumsNode);
            DataCache.prefecturesMap.put(prefectureNameString, albums);
        }
    }

    /**
     * category_id and category_name are searched through the whole subtree, so the first match in
     * document order wins. The category is appended even when its id is null.
     */
    private void setCategoryValue(Element categoryElement) {
        Element id = (Element) categoryElement.getElementsByTagName("category_id").item(0);
        Element name = (Element) categoryElement.getElementsByTagName("category_name").item(0);
        Category category = new Category(getValueFromElement(id));
        category.setName(getValueFromElement(name));
        List<SubType> subTypes = parseSubtypes(categoryElement);
        category.setSubTypes(subTypes);
        DataCache.categoryList.add(category);
    }

    /**
     * Only the first node of the list is examined, but every album below it at any depth is
     * collected. getElementsByTagName returns only elements, so the type check always passes. Null
     * albums from setVideoValue are kept. With no node the list is empty, never null.
     */
    private List<Album> parseAlbums(NodeList albumsNode) {
        List<Album> categoryAlbums = new ArrayList<Album>();

        if (albumsNode != null && albumsNode.getLength() > 0) {
            NodeList alubms = ((Element) albumsNode.item(0)).getElementsByTagName("album");
            for (int i = 0; i < alubms.getLength(); i++) {
                if (alubms.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element alubm = (Element) alubms.item(i);
                    categoryAlbums.add(setVideoValue(alubm));
                }
            }
        }
        return categoryAlbums;
    }

    /**
     * Each element child of the first subtypes element becomes a SubType. Its leaf categories are
     * the element children of that subtype's first leaf_categories element.
     */
    private List<SubType> parseSubtypes(Element category) {
        List<SubType> subTypes = new ArrayList<SubType>();
        NodeList subtypesNodeList = category.getElementsByTagName("subtypes");
        if (subtypesNodeList != null && subtypesNodeList.getLength() > 0) {
            NodeList subtypeNodes = subtypesNodeList.item(0).getChildNodes();
            for (int i = 0; i < subtypeNodes.getLength(); i++) {
                if (subtypeNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element subtypeElement = (Element) subtypeNodes.item(i);
                    Element subtypeIdElement = (Element) subtypeElement.getElementsByTagName(
                            "sub_type_id").item(0);
                    Element subtypeNameElement = (Element) subtypeElement.getElementsByTagName(
                            "sub_type_name").item(0);
                    NodeList leafCategorysNodeList = subtypeElement
                            .getElementsByTagName("leaf_categories");
                    // A subtype without leaf_categories still gets this empty list, so
                    // setLeafCategory never receives null from here.
                    List<LeafCategory> leafCategorys = new ArrayList<LeafCategory>();
                    if (leafCategorysNodeList != null && leafCategorysNodeList.getLength() > 0) {
                        NodeList leafCategoryNodes = leafCategorysNodeList.item(0)
                                .getChildNodes();
                        for (int j = 0; j < leafCategoryNodes.getLength(); j++) {
                            if (leafCategoryNodes.item(j).getNodeType() == Node.ELEMENT_NODE) {
                                Element leafCategoryElement = (Element) leafCategoryNodes.item(j);
                                Element leafCategoryIdElement = (Element) leafCategoryElement
                                        .getElementsByTagName("leaf_category_id").item(0);
                                Element leafCategoryNameElement = (Element) leafCategoryElement
                                        .getElementsByTagName("leaf_category_name").item(0);
                                LeafCategory leafCategory = new LeafCategory();
                                leafCategory.setId(getValueFromElement(leafCategoryIdElement));
                                leafCategory.setName(getValueFromElement(leafCategoryNameElement));
                                leafCategorys.add(leafCategory);
                            }
                        }
                    }
                    SubType subType = new SubType();
                    subType.setId(getValueFromElement(subtypeIdElement));
                    subType.setName(getValueFromElement(subtypeNameElement));
                    subType.setLeafCategory(leafCategorys);
                    subTypes.add(subType);
                }
            }
        }
        return subTypes;
    }

    /**
     * @param element 
     * @return Album
     */
    Album setVideoValue(Element element) {

        // Each lookup searches the whole album subtree in document order, so a tag with the same
        // name inside an episode would be picked up if the album itself lacked it.
        Element id = (Element) element.getElementsByTagName("album_id").item(0);
        Element title = (Element) element.getElementsByTagName("title").item(0);
        Element img = (Element) element.getElementsByTagName("img").item(0);
        Element category_id = (Element) element.getElementsByTagName("category_id").item(0);
        Element score = (Element) element.getElementsByTagName("score").item(0);
        Element total_count = (Element) element.getElementsByTagName("tv_sets").item(0);
        Element episode_count = (Element) element.getElementsByTagName("episode_count").item(0);
        Element segs = (Element) element.getElementsByTagName("episodes").item(0);
        Element duration = (Element) element.getElementsByTagName("duration").item(0);
        Element tag = (Element) element.getElementsByTagName("tag").item(0);
        Element year = (Element) element.getElementsByTagName("year").item(0);
        Element producer = (Element) element.getElementsByTagName("producer").item(0);
        Element directors = (Element) element.getElementsByTagName("directors").item(0);
        Element mainactors = (Element) element.getElementsByTagName("mainactors").item(0);
        Element createtime = (Element) element.getElementsByTagName("createtime").item(0);
        Element focus_title = (Element) element.getElementsByTagName("focus_title").item(0);
        Element focus_pic = (Element) element.getElementsByTagName("focus_pic").item(0);
        Element focus_desc = (Element) element.getElementsByTagName("focus_desc").item(0);
        Element desc = (Element) element.getElementsByTagName("desc").item(0);
        Element downLoad = (Element) element.getElementsByTagName("download").item(0);
        Element columnName = (Element) element.getElementsByTagName("column_name").item(0);
        Element ipLitmit = null;
        // item(0) is null when no ip_limit element exists, which later makes the album's IP limit
        // default to "0".
        if (element.getElementsByTagName("ip_limit") != null) {
            ipLitmit = (Element) element.getElementsByTagName("ip_limit").item(0);
        }


        // The album id is read first because every Episode built below records it as its album id.
        String idValue = getValueFromElement(id);
        List<Episode> episodesList = new ArrayList<Episode>();
        // Every element child of episodes is treated as one episode, whatever its tag name, and
        // episodes keep their document order.
        if (segs != null) {
            NodeList segList = segs.getChildNodes();

            for (int i = 0; i < segList.getLength(); i++) {
                Node item = segList.item(i);
                if (item.getNodeType() == Node.ELEMENT_NODE) {
                    Element episode = (Element) item;
                    Element episodeID = (Element) episode.getElementsByTagName("tv_id").item(0);
                    Element episodeName = (Element) episode.getElementsByTagName("tv_name")
                            .item(0);
                    Element episodeOrder = (Element) episode.getElementsByTagName("order").item(0);
                    Element episodeUrl = (Element) episode.getElementsByTagName("url").item(0);
                    Element episodeDuration = (Element) episode.getElementsByTagName("tv_duration")
                            .item(0);
                    Element episodeStartTime = (Element) episode.getElementsByTagName("start_time")
                            .item(0);
                    Element episodeEndTime = (Element) episode.getElementsByTagName("end_time")
                            .item(0);
                    Element videoRes = (Element) episode.getElementsByTagName("res_list").item(0);
                    // Each element child of res_list becomes a VideoResource with sort, type and
                    // value strings. An episode without res_list gets an empty list.
                    List<VideoResource> resList = new ArrayList<VideoResource>();
                    if (videoRes != null) {
                        NodeList videoResList = videoRes.getChildNodes();
                        for (int j = 0; j < videoResList.getLength(); j++) {
                            Node resNode = videoResList.item(j);
                            if (resNode.getNodeType() == Node.ELEMENT_NODE) {
                                Element videoResource = (Element) resNode;
                                Element sort = (Element) videoResource.getElementsByTagName(
                                        "res_sort").item(0);
                                Element type = (Element) videoResource.getElementsByTagName("type")
                                        .item(0);
                                Element value = (Element) videoResource.getElementsByTagName(
                                        "value").item(0);
                                VideoResource vResource = new VideoResource();
                                vResource.setmResSort(getValueFromElement(sort));
                                vResource.setmType(getValueFromElement(type));
                                vResource.setmValue(getValueFromElement(value));
                                resList.add(vResource);
                            }
                        }
                    }
                    // All episode fields are trimmed strings, "" for blank text and null for
                    // missing elements. No numeric conversion happens here.
                    Episode episodeInfo = new Episode();
                    episodeInfo.setAlbumId(idValue);
                    episodeInfo.setTVName(getValueFromElement(episodeName));
                    episodeInfo.setTVId(getValueFromElement(episodeID));
                    episodeInfo.setOrder(getValueFromElement(episodeOrder));
                    episodeInfo.setUri(getValueFromElement(episodeUrl));
                    episodeInfo.setTVDuration(getValueFromElement(episodeDuration));
                    episodeInfo.setStartTime(getValueFromElement(episodeStartTime));
                    episodeInfo.setEndTime(getValueFromElement(episodeEndTime));
                    episodeInfo.setmResList(resList);
                    episodesList.add(episodeInfo);
                }
            }
        }

        Album video = null;
        // An album is built only when album_id has text. Otherwise null is returned and the
        // episodes parsed above are discarded, and callers such as parseAlbums add that null to
        // their lists.
        if (idValue != null && !"".equals(idValue)) {
            video = new Album(idValue);
            video.setTitle(getValueFromElement(title));
            video.setCover(getValueFromElement(img));
            video.setCategoryId(getValueFromElement(category_id));

            String scoreVal = getValueFromElement(score);
            // A missing, empty or blank score gives 0. Otherwise the text is parsed as a float, so
            // "7.9" becomes 7.9f.
            video.setRate(scoreVal == null || "".equals(scoreVal) ? 0: Float.valueOf(scoreVal.trim()));
            video.setTotalCount(getValueFromElement(total_count));
            video.setEpisodeCount(getValueFromElement(episode_count));
            video.setEpisodes(episodesList);
            video.setDuration(getValueFromElement(duration));
            video.setTag(getValueFromElement(tag));
            video.setYear(getValueFromElement(year));
            video.setProducer(getValueFromElement(producer));
            video.setDirector(getValueFromElement(directors));
            video.setActors(getValueFromElement(mainactors));
            video.setCreateTime(getValueFromElement(createtime));
            video.setFocusTitle(getValueFromElement(focus_title));
            video.setFocusImage(getValueFromElement(focus_pic));
            video.setFocusDesc(getValueFromElement(focus_desc));
            video.setColumnName(getValueFromElement(columnName));
            video.setIntroduction(getValueFromElement(desc));
            String downLoadValue = getValueFromElement(downLoad);
            // Only the exact text "0" turns download off, so "1", "2", any other text or a missing
            // download element turns it on.
            video.setDownLoad(!"0".equals(downLoadValue));
            // Without an ip_limit element the album keeps "0". Otherwise the trimmed text is
            // logged and stored.
            String ipLitmitStr = "0";
            if (ipLitmit != null) {
                ipLitmitStr = getValueFromElement(ipLitmit).trim();
                QYUtils.printLog("ipLitmitStr", ipLitmitStr);
            }
            video.setIPLimit(ipLitmitStr);
        }
        return video;
    }

    /**
     * 从节点中获得值, 节点为空或没有子节点时返回null
     * @param e 
     * @return String
     */
    private String getValueFromElement(Element e) {
        // Rules: a null element or an element with no children gives null, so <title/> yields
        // null. A first child whose value is blank or null gives "", so <title>  </title> yields
        // "". Otherwise the trimmed value is returned, so <title> Foo </title> yields Foo.
        String result = null;
        if (e == null || e.getFirstChild() == null) {
            result = null;
        } else {
            // Only the first child node is read. Text split by a comment or CDATA returns just its
            // first piece, and a first child that is an element has a null node value, which gives
            // "".
            String value = e.getFirstChild().getNodeValue();
            if (value == null || value.trim() == null || value.trim().length() <= 0) {
                result = "";
            } else {
                result = value.trim();
            }
        }
        return result;
    }

    /**
     * Must be called while the parser is on a START_TAG. On success the parser is left on the
     * matching END_TAG. It never returns null: blank text and any XML or I/O error both give "",
     * with the error only printed.
     */
    private String getValueFromElement(XmlPullParser parse) {
        String result = "";
        if (parse == null) {
            result = "";
        } else {
            try {
                String value = parse.nextText();
                if (value == null || value.trim() == null || value.trim().length() <= 0) {
                    result = "";
                } else {
                    return value.trim();
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return result;
    }

    /**
     * 观看历史的上传API,返回NetData
     */
    public NetData parseHistoryTraceToServer(InputStream xmlDoc) {
        NetData netData = null;
        if (xmlDoc != null) {

            // "-100" stands as the code when no respcode element is seen. Text is taken with
            // nextText and not trimmed, so respcode must be bare digits or the conversion throws
            // and null is returned.
            String responseString = "-100";
            String codeString = "";
            try {

                XmlPullParser parse = Xml.newPullParser();
                parse.setInput(xmlDoc, "UTF-8");

                int eventType = parse.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    /*
                     * <response>
                     *      <respcode>0</respcode>
                     *      <data>
                     *          <code></code>
                     *      </data>
                     * </response>
                     */
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if ("respcode".equals(parse.getName())) {
                                responseString = parse.nextText();
                            } else if ("code".equals(parse.getName())) {
                                codeString = parse.nextText();
                            }
                            break;                        
                        default:
                            break;
                    }
                    eventType = parse.next();
                }
                // Any conversion or parse exception is caught below, leaving netData null.
                int responseCode = Integer.valueOf(responseString);
                netData = new NetData(responseCode, codeString);
                
            } catch (Exception e) {
                e.printStackTrace();
            } 
        }
        return netData;
    }
    
    /**
     * 搜索关键词获取API的解析
     * @param xmlDoc
     */
    public int parseSearchKey(InputStream xmlDoc) {
        // There is no null check for the stream. Any exception while reading is printed, and the
        // code read so far, or "-100", is still returned.
        String responseCode = "-100";
        try {
            
            String responseString = "";
            XmlPullParser parse = Xml.newPullParser();
            parse.setInput(xmlDoc, "UTF-8");

            int eventType = parse.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                /*
                 * <response>
                 *      <respcode>0</respcode>
                 *      <data>
                 *          <code></code>
                 *          <pagecount></pagecount>
                 *          <keywords></keywords>
                 *      </data>
                 * </response>
                 */
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("respcode".equals(parse.getName())) {
                            responseCode = parse.nextText();
                        } else if ("keywords".equals(parse.getName())) {
                            responseString = parse.nextText();
                        }
                        break;
                    default:
                        break;
                }
                eventType = parse.next();
            }

            if ("0".equals(responseCode)) {
                // Keywords are split on commas: "a,b,c" adds three entries. An empty keywords text
                // adds one empty string, because splitting "" gives a one-element array.
                String[] searchKey = responseString.split(",");
                for (String s : searchKey) {
                    searchKeys.add(s);
                }
            }
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This conversion sits outside the try, so a respcode that is not numeric throws
        // NumberFormatException to the caller instead of being caught.
        return Integer.valueOf(responseCode);
    }

    /**
     * 搜索关联词获取API
     * @param xmlDoc
     */
    public NetData parseSearchSuggest(InputStream xmlDoc) {
        NetData netData = null;
        if (xmlDoc != null) {

            String responseCode = "-100";
            String responseString = "";
            List<String> searchSuggests = null;
            try {

                XmlPullParser parse = Xml.newPullParser();
                parse.setInput(xmlDoc, "UTF-8");

                int eventType = parse.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    /*
                     * <response>
                     *      <respcode>0</respcode>
                     *      <data>
                     *          <code></code>
                     *          <pagecount></pagecount>
                     *          <suggests></suggests>
                     *      </data>
                     * </response>
                     */
                    
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            // The list is created on START_DOCUMENT, so it exists for the NetData
                            // below even when the response is not successful.
                            searchSuggests = new ArrayList<String>();
                            break;
                        case XmlPullParser.START_TAG:
                            if ("respcode".equals(parse.getName())) {
                                responseCode = parse.nextText();
                            } else if ("suggests".equals(parse.getName())) {
                                responseString = parse.nextText();
                            }
                            break;
                        default:
                            break;
                    }
                    eventType = parse.next();
                }

                if ("0".equals(responseCode)) {
                    // 存储到Data 对象中进行返回
                    String[] searchSuggestsString = responseString.split(",");
                    // Suggestions are split on commas, so "a,b" adds a and b. With a respcode
                    // other than "0" the list stays empty but is still returned with that code.
                    searchSuggests.addAll(Arrays.asList(searchSuggestsString));
                }
                // A response without respcode reports -100. A non-numeric respcode throws inside
                // the try, so null is returned.
                netData = new NetData(Integer.valueOf(responseCode), searchSuggests);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } 
        return netData;
    }
    
    /**
     * 观看历史记录获取API的解析
     * @param xmlDoc
     */
    public NetData parseHistoryRecords(InputStream xmlDoc) {
        NetData netData = null;
        if (xmlDoc != null) {
            String respcodeString = null;
            String codeString = null;
            List<Map<String,String>> historyTraces = null;
            Map<String, String> historyTrace = null;
            try {
                XmlPullParser parse = Xml.newPullParser();
                parse.setInput(xmlDoc, "UTF-8");

                int eventType = parse.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    /*
                     * <response>
                     *      <respcode>0</respcode>
                     *      <data>
                     *          <code></code>
                     *          <data>
                     *              <albumId></albumId>
                     *              <tvId></tvId>
                     *              <videoPlayTime></videoPlayTime>
                     *              <terminalId></terminalId>
                     *          </data> 
                     *        ....
                     *      </data>
                     * </response>
                     */                    
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            historyTraces = new ArrayList<Map<String, String>>();
                            break;
                        case XmlPullParser.START_TAG:
                            if ("respcode".equals(parse.getName())) {
                                respcodeString = parse.nextText();
                            } else if ("code".equals(parse.getName())) {
                                codeString = parse.nextText();
                            } else if ("data".equals(parse.getName())) {
                                // Each data start tag begins a fresh map, and the END_TAG branch
                                // appends the current map once when a data element closes, so an
                                // outer data that wraps the records adds nothing more. Field tags
                                // are therefore expected inside a data element.
                                historyTrace = new HashMap<String,String>(); 
                            } else if ("albumId".equals(parse.getName())) {
                                    historyTrace.put("albumId", parse.nextText());
                            } else if ("tvId".equals(parse.getName())) {
                                    historyTrace.put("tvId", parse.nextText());
                            } else if ("videoPlayTime".equals(parse.getName())) {
                                    historyTrace.put("videoPlayTime", parse.nextText());      
                            } else if ("terminalId".equals(parse.getName())) {
                                    historyTrace.put("terminalId", parse.nextText());
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            if ("data".equals(parse.getName()) && historyTrace != null) {
                                historyTraces.add(historyTrace);
                                historyTrace = null;
                            }
                            break; 
                        default:
                            break;
                    }
                    eventType = parse.next();
                }
                // respcodeString stays null when no respcode was read. The conversion then throws,
                // the catch runs, and null is returned.
                int respcode = Integer.valueOf(respcodeString);
                netData = new NetData(respcode, codeString, historyTraces);
            } catch (Exception e) {
                e.printStackTrace();
            } 
        }
        return netData;
    }
    
    /**
     * 获取帮助和关于信息，包括使用说明，
     */
    public int parseInformationForHelpAndAbout(InputStream xmlDoc) {
        // -999 is returned when no respcode is read, when it is not numeric, or when any exception
        // occurs. Otherwise the numeric respcode is returned.
        int result = -999;
        String responseCode = "-999";
        Map<String, String> helpItem = null;
        try {
            XmlPullParser parse = Xml.newPullParser();
            parse.setInput(xmlDoc, "UTF-8");
            int eventtype = parse.getEventType();
            while (eventtype != XmlPullParser.END_DOCUMENT) {
                /*
                 * <dataRoot>
                 *      <respcode></respcode>
                 *      <data>
                 *          <featrues></featrues>
                 *          <contact_me></contact_me>
                 *          <about></about> 
                 *          <usage></usage>
                 *          <faq>
                 *              <q></q>
                 *              <a></a>
                 *          </faq>
                 *      <data>
                 * </dataRoot>
                 */
                switch (eventtype) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if ("respcode".equals(parse.getName())) {
                            responseCode = getValueFromElement(parse);
                        } else if ("featrues".equals(parse.getName())) {
                            // Keys are the tag names as spelled, including featrues, so readers of
                            // getAboutInformation must use the same spelling. A later response
                            // overwrites each key.
                            DataCache.aboutInformation.put("featrues", getValueFromElement(parse));
                        } else if ("contact_me".equals(parse.getName())) {
                            DataCache.aboutInformation.put("contact_me", getValueFromElement(parse));
                        } else if ("about".equals(parse.getName())) {
                            DataCache.aboutInformation.put("about", getValueFromElement(parse));
                        } else if ("usage".equals(parse.getName())) {
                            DataCache.aboutInformation.put("usage", getValueFromElement(parse));
                        } else if ("faq".equals(parse.getName())) {
                            // A faq start tag creates the item that the following q and a tags
                            // fill. q or a outside a faq finds helpItem null and is ignored.
                            helpItem = new HashMap<String, String>();
                        } else if ("q".equals(parse.getName())) {
                            if (helpItem != null) {
                                helpItem.put("question", getValueFromElement(parse));
                            }
                        } else if ("a".equals(parse.getName())) {
                            if (helpItem != null) {
                                helpItem.put("answer", getValueFromElement(parse));
                            }
                        } 
                        break;
                    case XmlPullParser.END_TAG:
                        if ("faq".equals(parse.getName())) {
                            // Each finished faq is appended to the shared help list, and helpItem
                            // is reset so stray q or a tags after it are dropped.
                            DataCache.helpInformation.add(helpItem);
                            helpItem = null;
                        }
                        break;
                }
                eventtype = parse.next();
            }
            // The numeric respcode is returned after the whole document has been read, so help and
            // about data are stored whatever code the server sent.
            result = Integer.valueOf(responseCode);
        } catch (Exception e) {
            e.printStackTrace();
            result = -999;
        }
        return result;
    }
    
    /**
     * Returns the shared list itself, filled by parseCommendXMLNew, and it may contain null
     * entries for focus items without album_id.
     */
    public List<Album> getFocusVideos() {
        return DataCache.focusVideos;
    }

    public List<Category> getCategoryList() {
        return DataCache.categoryList;
    }
    
    /**
     * Returns the current list object. parseVideosXML assigns a new list on each positive result,
     * so this should be called again after each parse.
     */
    public List<Album> getVideos() {
        return videos;
    }
    
    /**
     * The live list that parseSearchKey keeps appending to.
     */
    public List<String> getSearchKeys() {
        return searchKeys;
    }
    
    /**
     * Maps each prefecture name to its albums, in first-insertion order, as filled by
     * parseCommendXMLNew.
     */
    public Map<String, List<Album>> getPrefectures() {
        return DataCache.prefecturesMap;
    }

    /**
     * Returns the shared Version filled by parseInitAppXML, not the object returned by
     * parseVersionInfoXML.
     */
    public Version getVersion() {
        return DataCache.version;
    }
    
    public HashMap<String, String> getEnterResponse() {
        return enterResponse;
    }
    
    /**
     * instance is assigned when the class is initialized, so this normally returns that object.
     * The null check is not synchronized.
     */
    public static XMLDataParser getInstance() {
        if (instance == null) {
            instance = new XMLDataParser();
        }
        return instance;
    }

    /**
     * Works like parseVideoInfoXML but returns the vid text of the first video element: null for a
     * null stream, a missing element or an error.
     */
    public String parseVideoInfoXMLForTs(InputStream xmlDoc) {
        String value = null;
        if (xmlDoc == null) {
            return null;
        } else {
            try {
                Document dom = db.parse(xmlDoc);
                Element docEle = dom.getDocumentElement();
                NodeList videoNode = docEle.getElementsByTagName("video");
                if (videoNode != null && videoNode.getLength() > 0) {
                    Element vid = (Element) ((Element) videoNode.item(0)).getElementsByTagName(
                            "vid").item(0);
                    if (vid != null) {
                        value = getValueFromElement(vid);
                    }
                }
            } catch (SAXException e) { // 处理xml错误
                e.printStackTrace();
            } catch (IOException e) { // 处理xml IO错误
                e.printStackTrace();
            }
        }
        return value;
    }
    
    /**
     * Empties the list in place, so callers holding the list from getVideos see it emptied too.
     */
    public void clearVideos() {
        if (videos != null) {
            videos.clear();
        }
        
    }

    /**
     * A null stream gives null. Otherwise a list is returned, empty when no video or res_list
     * exists or when parsing fails.
     */
    public List<VideoResource> parseVideoListInfoXMLForIs(InputStream xmlDoc) {
        List<VideoResource> resources = new ArrayList<VideoResource>();
        if (xmlDoc == null) {
            resources = null;
        } else {
            try {
                Document dom = db.parse(xmlDoc);
                Element docEle = dom.getDocumentElement();
                NodeList videoNode = docEle.getElementsByTagName("video");
                if (videoNode != null && videoNode.getLength() > 0) {
                    NodeList reEleList = ((Element) videoNode.item(0))
                            .getElementsByTagName("res_list");
                    if (reEleList != null && reEleList.getLength() > 0) {
                        Element videoRes = (Element) reEleList.item(0);
                        if (videoRes != null) {
                            // Every element child of the first res_list under the first video is
                            // read for res_sort, type, value and res_type; text nodes such as
                            // indentation give a null resElement and are not kept.
                            NodeList resElements = videoRes.getChildNodes();
                            if (reEleList != null && resElements.getLength() > 0) {
                                for (int i = 0; i < resElements.getLength(); i++) {
                                    Element resElement = resElements.item(i) instanceof Element
                                            ? (Element) resElements.item(i) : null;
                                    VideoResource mVideoResource = new VideoResource();
                                    if (resElement != null) {
                                        Element res_sort = (Element) resElement.getElementsByTagName(
                                                "res_sort").item(0);
                                        Element type = (Element) resElement.getElementsByTagName("type")
                                                .item(0);
                                        Element value = (Element) resElement.getElementsByTagName("value")
                                                .item(0);
                                        Element res_type = (Element) resElement.getElementsByTagName(
                                                "res_type").item(0);
                                        mVideoResource.setmResSort(getValueFromElement(res_sort));
                                        mVideoResource.setmType(getValueFromElement(type));
                                        mVideoResource.setmValue(getValueFromElement(value));
                                        mVideoResource.setmResType(getValueFromElement(res_type));

                                    }
                                    // A VideoResource is built for every child, but only those
                                    // whose type equals TS ignoring case are kept, so "ts" is kept
                                    // and "MP4" is dropped.
                                    if("TS".equalsIgnoreCase(mVideoResource.getmType()))
                                        resources.add(mVideoResource);
                                }
                            }

                        }

                    }

                }
            } catch (SAXException e) { // 处理xml错误
                e.printStackTrace();
            } catch (IOException e) { // 处理xml IO错误
                e.printStackTrace();
            }
        }
        return resources;
    }

}
