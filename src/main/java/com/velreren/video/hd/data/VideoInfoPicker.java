/*
 * The app's data facade. Each request method builds its request with XMLDataGetter (base address,
 * iface, key, the did from initApp and its own parameters), fetches the reply and hands it to a
 * parse method of the shared XMLDataParser; the getters read what those parses left in the
 * parser's cache, so a fresh VideoInfoPicker sees every earlier fetch. Parses run one at a time,
 * since the shared parser reuses one DocumentBuilder. Cover and focus images are fetched once into
 * QYUtils' image cache folders, one file per image URL, and read back from there.
 */
package com.velreren.video.hd.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.velreren.video.hd.meta.Album;
import com.velreren.video.hd.meta.Category;
import com.velreren.video.hd.meta.DownloadLimit;
import com.velreren.video.hd.meta.NetData;
import com.velreren.video.hd.meta.Version;
import com.velreren.video.hd.utils.NetWorkTypeUtils;
import com.velreren.video.hd.utils.QYUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public class VideoInfoPicker {

	private static final String TAG = "VideoInfoPicker";

	/**
	 * Singleton shared by every instance: each getter returns what the last parse cached there,
	 * and the request methods lock on it while parsing.
	 */
	private XMLDataParser parser = XMLDataParser.getInstance();

	public VideoInfoPicker() {
	}

	/**
	 * 初始化应用: 获取did、下载限制和版本信息
	 * @return 0 成功, -1000 服务暂停, -4 设备号无效, 其他为错误
	 */
	public int initApp(Context context) {
		// Stays -1 if the request or the parse throws.
		int result = -1;
		try {
			// Each value goes through encode, so a null becomes empty. The network type is
			// appended as it is.
			String params = "id=" + encode(QYUtils.getIEMI(context))
					+ "&ver=" + encode(QYUtils.getClientVersionName(context))
					+ "&os=" + encode(QYUtils.getOSVersionInfo())
					+ "&ua=" + encode(QYUtils.getUserAgent())
					+ "&network=" + NetWorkTypeUtils.getNetWorkType(context);
			// The init request is a POST whose body ends in did=, empty until a did has been
			// parsed, since DID starts null.
			InputStream is = post(XMLDataGetter.IFACE_INIT_APP, params);
			synchronized (parser) {
				result = parser.parseInitAppXML(is);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public Version getVersion() {
		return parser.getVersion();
	}

	public DownloadLimit getDownloadLimit() {
		return parser.getDownloadLimit();
	}

	/**
	 * 获取首页焦点图、分类和专区
	 * @return 0 成功
	 */
	public int parseFocusMainNew(Context context) {
		int result = -1;
		try {
			// A null params means the URL carries only the key and did.
			InputStream is = XMLDataGetter.get(XMLDataGetter.IFACE_RECOMMEND, null);
			synchronized (parser) {
				result = parser.parseCommendXMLNew(is);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public List<Album> getFocusAlbums() {
		return parser.getFocusVideos();
	}

	public Map<String, List<Album>> getPrefectures() {
		return parser.getPrefectures();
	}

	public List<Category> getCategorys() {
		return parser.getCategoryList();
	}

	/**
	 * 按分类和叶子分类获取一页影片
	 * @return 影片总数, 小于等于0为无数据或错误
	 */
	public int parseChannels(Context context, String categoryId, String leafCategoryId, String page,
			String sortType, int pageSize) {
		// categoryId and leafCategoryId are URL-encoded, while page and sortType go unencoded. For
		// example, id "1", a null leaf, page "2" and size 30 give
		// category_id=1&leaf_category_id=&page=2&page_size=30&sort=….
		return parseVideos(XMLDataGetter.IFACE_VIDEOS, "category_id=" + encode(categoryId)
				+ "&leaf_category_id=" + encode(leafCategoryId) + "&page=" + page
				+ "&page_size=" + pageSize + "&sort=" + sortType);
	}

	/**
	 * 按分类和字段值(叶子分类名)获取一页影片
	 * @return 影片总数, 小于等于0为无数据或错误
	 */
	public int parseChannelsByFieldValue(Context context, String categoryId, String fieldValue,
			String page, String sortType, int pageSize) {
		return parseVideos(XMLDataGetter.IFACE_VIDEOS, "category_id=" + encode(categoryId)
				+ "&field_value=" + encode(fieldValue) + "&page=" + page
				+ "&page_size=" + pageSize + "&sort=" + sortType);
	}

	/**
	 * 搜索影片
	 * @return 影片总数, 小于等于0为无数据或错误; XMLDataParser.RESPONSECODE为"122"时没有搜到
	 */
	public int parseSearchs(Context context, String keyword, String needRecommend, String page,
			String sortType, int pageSize) {
		return parseVideos(XMLDataGetter.IFACE_SEARCH, "keyword=" + encode(keyword)
				+ "&need_recommend=" + needRecommend + "&page=" + page
				+ "&page_size=" + pageSize + "&sort=" + sortType);
	}

	/**
	 * Shared path for channel, field-value and search lists; returns -1 when the request or parse
	 * throws.
	 */
	private int parseVideos(String iface, String params) {
		int totalCount = -1;
		try {
			InputStream is = XMLDataGetter.get(iface, params);
			synchronized (parser) {
				totalCount = parser.parseVideosXML(is);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return totalCount;
	}

	public List<Album> getVideos() {
		return parser.getVideos();
	}

	/**
	 * 获取搜索热词, 替换之前获取的热词; 获取失败时没有热词
	 */
	public int parseSearchKeys(int limit) {
		int result = -1;
		try {
			// The list is emptied before the request, so a failed fetch leaves no keys rather than
			// the previous ones.
			parser.getSearchKeys().clear();
			InputStream is = XMLDataGetter.get(XMLDataGetter.IFACE_SEARCH_KEY, "limit=" + limit);
			synchronized (parser) {
				result = parser.parseSearchKey(is);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public List<String> getSearchKeys() {
		return parser.getSearchKeys();
	}

	/**
	 * 获取专辑信息, content为Album
	 */
	public NetData parseAlbumInfo(Context context, String albumId) {
		return parseAlbum("album_id=" + encode(albumId));
	}

	/**
	 * 获取专辑中某一集的信息, content为只含该集的Album
	 */
	public NetData parseAlbumInfo(Context context, String albumId, String tvId) {
		return parseAlbum("album_id=" + encode(albumId) + "&tv_id=" + encode(tvId));
	}

	/**
	 * Returns null when the request or parse throws.
	 */
	private NetData parseAlbum(String params) {
		NetData netData = null;
		try {
			InputStream is = XMLDataGetter.get(XMLDataGetter.IFACE_ALBUM, params);
			synchronized (parser) {
				netData = parser.parseAlbumInfoXML(is);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return netData;
	}

	/**
	 * 获取帮助和关于信息
	 * @return 0 成功
	 */
	public int getInformationForHelpAndAbout(Context context) {
		int result = -1;
		try {
			InputStream is = XMLDataGetter.get(XMLDataGetter.IFACE_INFORMATION, null);
			synchronized (parser) {
				result = parser.parseInformationForHelpAndAbout(is);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public Map<String, String> getAboutInformation() {
		return parser.getAboutInformation();
	}

	public List<Map<String, String>> getHelpInformation() {
		return parser.getHelpInformation();
	}

	/**
	 * 提交意见反馈, 各值按调用者给出的原样发送
	 * @return 0 成功
	 */
	public int feedBackInformation(Map<String, String> datas) {
		// Pairs are joined with &, keys and values unencoded, and a null value is sent as empty:
		// {a=1, b=null} gives a=1&b=.
		StringBuilder params = new StringBuilder();
		for (Map.Entry<String, String> data : datas.entrySet()) {
			if (params.length() > 0) {
				params.append("&");
			}
			params.append(data.getKey()).append("=").append(data.getValue() == null ? "" : data.getValue());
		}
		NetData netData = null;
		try {
			// post appends &did= to the body; the reply parses without holding the parser lock.
			netData = parser.parseHistoryTraceToServer(post(XMLDataGetter.IFACE_FEEDBACK, params.toString()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// -1 when nothing came back; otherwise the server's response code.
		return netData == null ? -1 : netData.responseCode;
	}

	/**
	 * Account and password are URL-encoded; any failure returns null.
	 */
	public NetData registerAccount(Context context, String account, String password) {
		try {
			return parser.parseRegisterResponse(post(XMLDataGetter.IFACE_REGISTER,
					"account=" + encode(account) + "&password=" + encode(password)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 登录, content为含uid、uname和cookie(认证串)的HashMap
	 */
	public NetData enterAccount(Context context, String account, String password) {
		try {
			return parser.parseEnterResponse(post(XMLDataGetter.IFACE_LOGIN,
					"account=" + encode(account) + "&password=" + encode(password)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public NetData getAccountVIP(Context context, String auth) {
		try {
			return parser.parseVIPResponse(XMLDataGetter.get(XMLDataGetter.IFACE_VIP, "auth=" + encode(auth)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取服务端的播放历史, content为含albumId、tvId、videoPlayTime和terminalId的Map列表
	 */
	public NetData parseHistoryRecords(Context context, String auth) {
		try {
			return parser.parseHistoryRecords(XMLDataGetter.get(XMLDataGetter.IFACE_HISTORY, "auth=" + encode(auth)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public NetData deleteHistoryTrace(Context context, String auth, String tvId) {
		try {
			return parser.parseHistoryTraceToServer(XMLDataGetter.get(XMLDataGetter.IFACE_HISTORY_DELETE,
					"auth=" + encode(auth) + "&tvId=" + encode(tvId)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public NetData clearHistoryTrace(Context context, String auth) {
		try {
			return parser.parseHistoryTraceToServer(XMLDataGetter.get(XMLDataGetter.IFACE_HISTORY_CLEAR,
					"auth=" + encode(auth)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 获取图片: 已缓存时读缓存, 否则下载到缓存目录后读出
	 * @param focus true为焦点图缓存, false为封面缓存
	 */
	public Bitmap returnBitmapFromNet(Context context, String albumId, String imgUrl, boolean focus,
			BitmapFactory.Options options) {
		// Null for an empty URL. Otherwise the path is fixed by the URL's MD5 in the focus or
		// cover folder.
		File file = getImageFile(context, imgUrl, focus);
		if (file == null) {
			return null;
		}
		// The network is used only when no cached file exists for this URL.
		if (!file.exists()) {
			QYUtils.printLog(TAG, "fetch image of album " + albumId + ": " + imgUrl);
			saveImage(imgUrl, file);
		}
		// Checked again because saveImage swallows failures and may leave no file.
		return file.exists() ? BitmapFactory.decodeFile(file.getPath(), options) : null;
	}

	public Bitmap returnBitmapFromNet(Context context, String albumId, String imgUrl) {
		return returnBitmapFromNet(context, albumId, imgUrl, false, null);
	}

	/**
	 * 只读缓存中的图片, 没有时返回null
	 */
	public Bitmap returnBitmapFromLocal(Context context, String imgUrl, boolean focus,
			BitmapFactory.Options options) {
		File file = getImageFile(context, imgUrl, focus);
		if (file == null || !file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getPath(), options);
	}

	public Bitmap returnBitmapFromLocal(Context context, String imgUrl) {
		return returnBitmapFromLocal(context, imgUrl, false, null);
	}

	private File getImageFile(Context context, String imgUrl, boolean focus) {
		if (QYUtils.isStringEmpty(imgUrl)) {
			return null;
		}
		// focus picks the folder, so the same URL can be cached once in each folder.
		File dir = focus ? QYUtils.getLocalFocusImageCacheDir(context) : QYUtils.getLocalImageCacheDir(context);
		return new File(dir, QYUtils.MD5Helper(imgUrl));
	}

	/**
	 * Downloads into a temporary file beside the target and renames it, so a reader never sees a
	 * half-written image.
	 */
	private void saveImage(String imgUrl, File file) {
		File tmp = null;
		try {
			URLConnection con = XMLDataGetter.getHttpConnection(imgUrl);
			if (con == null) {
				return;
			}
			// The temp file is made in the target's folder, so renameTo moves it within one
			// directory.
			tmp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
			InputStream in = con.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			byte[] buffer = new byte[8 * 1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
			tmp.renameTo(file);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// After a successful rename tmp no longer exists. This only clears a partial download
			// or a file left by a failed rename.
			if (tmp != null && tmp.exists()) {
				tmp.delete();
			}
		}
	}

	/**
	 * POST to {base}iface?key=KEY with the form body params&did=DID.
	 */
	private InputStream post(String iface, String params) throws IOException {
		// A null params leaves only the key in the URL; the form body carries the parameters and
		// the did.
		String url = XMLDataGetter.appendReqUrl(iface, null);
		QYUtils.printLog(TAG, "url: " + url);
		return XMLDataGetter.readAll(XMLDataGetter.getHttpPostConnection(url, "POST",
				params + "&" + XMLDataGetter.getDIDParam()));
	}

	/**
	 * UTF-8 form encoding with null as empty: "a b&c" becomes "a+b%26c". If UTF-8 is unavailable
	 * the raw value is returned.
	 */
	private static String encode(String value) {
		try {
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}
}
