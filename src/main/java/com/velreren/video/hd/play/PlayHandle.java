/*
 * Records playback and resolves play addresses. savePlayTrace merges album, episode and playInfo
 * into one album-table row, updating or inserting by albumid and user. For an active user it also
 * posts the record on a new thread through sendToServer. sendToServer marks matching rows
 * synchro=1 once the server answers with both success codes. getActualPlayUrl asks the server for
 * a play address and cuts the first http address out of the reply text.
 */
package com.velreren.video.hd.play;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velreren.video.hd.data.QYVideoDataProvider;
import com.velreren.video.hd.data.XMLDataGetter;
import com.velreren.video.hd.data.XMLDataParser;
import com.velreren.video.hd.meta.Album;
import com.velreren.video.hd.meta.Episode;
import com.velreren.video.hd.meta.NetData;
import com.velreren.video.hd.meta.PlayInfo;
import com.velreren.video.hd.utils.QYUtils;

import java.io.InputStream;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 播放记录：把一次播放写入本地播放历史(album表)，登录用户同时上传到服务端<p>
 * 另提供剧集地址到实际播放地址的转换
 */
public class PlayHandle {
	private static final String TAG = "PlayHandle";
	/** 上传一条播放记录 */
	public static final String IFACE_HISTORY_UPLOAD = "historyUpload";
	/** 剧集地址换取实际播放地址 */
	public static final String IFACE_PLAY_URL = "playUrl";

	private Context context;
	private Album album;
	private Episode episode;
	private PlayInfo playInfo;

	public PlayHandle(Context context, Album album, Episode episode, PlayInfo playInfo) {
		// The application context is kept so the upload thread does not hold an activity.
		this.context = context.getApplicationContext();
		this.album = album;
		this.episode = episode;
		this.playInfo = playInfo;
	}

	/**
	 * 保存播放记录，每个专辑只保留最近一条
	 * @param startPlayTime 记录时间
	 * @param playedTime 已播放到的位置(ms)，-1000表示已播放完成
	 */
	public void savePlayTrace(long startPlayTime, long playedTime) {
		// The album id comes from the album, or else from playInfo; with neither there is no
		// record.
		final String albumId = album != null ? album.getId() : playInfo != null ? playInfo.getAlbumId() : null;
		if (albumId == null) {
			return;
		}
		// 有用户时(含只注册的)记为该用户的记录，与播放历史界面的范围一致；登录用户才上传
		final String user = QYUtils.isUser() ? "1" : "0";
		ContentValues values = new ContentValues();
		values.put("albumid", albumId);
		values.put("isplayed", 1);
		values.put("startplaytime", startPlayTime);
		values.put("playposition", playedTime);
		values.put("user", user);
		values.put("synchro", 0);
		// Puts run playInfo, then episode, then album, so episode values replace tvid, url and
		// tvname, and the album's categoryid replaces playInfo's.
		if (playInfo != null) {
			values.put("tvid", playInfo.getTvId());
			values.put("url", playInfo.getPlayUrl());
			values.put("categoryid", playInfo.getCategoryId());
			values.put("isoversea", playInfo.getiPLimit());
			values.put("tvname", playInfo.getTvName());
			values.put("tvduration", playInfo.getTvDuration());
			values.put("starttime", playInfo.getStartTime());
			values.put("endtime", playInfo.getEndTime());
			values.put("lastorder", playInfo.isLastOrder() ? 1 : 0);
		}
		if (episode != null) {
			values.put("tvid", episode.getTVId());
			values.put("url", episode.getUri());
			values.put("tvname", episode.getTVName());
			values.put("playorder", episode.getOrder());
		}
		if (album != null) {
			values.put("name", album.getTitle());
			values.put("img", album.getCover());
			values.put("categoryid", album.getCategoryId());
			values.put("episodecount", album.getEpisodeCount());
		}
		ContentResolver resolver = context.getContentResolver();
		String where = "albumid = ? AND user = ?";
		String[] args = new String[] { albumId, user };
		// A count query decides between update and insert, keeping one row per album and user.
		Cursor cursor = resolver.query(QYVideoDataProvider.ALBUM_URI, QYVideoDataProvider.COLUMNS_COUNT, where, args, null);
		boolean exists = cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0;
		if (cursor != null) {
			cursor.close();
		}
		if (exists) {
			resolver.update(QYVideoDataProvider.ALBUM_URI, values, where, args);
		} else {
			resolver.insert(QYVideoDataProvider.ALBUM_URI, values);
		}
		// Nothing is uploaded without a tvid, since the server record and the synchro update both
		// key on it.
		if (QYUtils.isActiveUser() && values.getAsString("tvid") != null) {
			final Map<String, String> datas = new HashMap<String, String>();
			datas.put("auth", QYUtils.getUserAuth());
			datas.put("tvId", values.getAsString("tvid"));
			datas.put("videoId", values.getAsString("url"));
			try {
				// A null or unencodable tvname leaves videoName out of the upload.
				datas.put("videoName", URLEncoder.encode(values.getAsString("tvname"), "UTF-8"));
			} catch (Exception e) {
			}
			// Milliseconds to whole seconds: 125400 gives 125, and the finished marker -1000 gives
			// -1.
			datas.put("videoPlayTime", String.valueOf(playedTime / 1000L));//s
			datas.put("videoDuration", values.getAsString("tvduration"));
			new Thread() {
				public void run() {
					sendToServer(context, datas);
				}
			}.start();
		}
	}

	/**
	 * 上传一条播放记录，成功后把本地记录标记为已同步(synchro=1)<br>
	 * videoName由调用者编码，其它参数在这里编码
	 */
	public static void sendToServer(Context context, Map<String, String> datas) {
		StringBuilder params = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : datas.entrySet()) {
				// Null values are skipped, so a missing duration is not sent at all.
				if (entry.getValue() == null) {
					continue;
				}
				if (params.length() > 0) {
					params.append('&');
				}
				// videoName arrives already encoded from savePlayTrace and is left as is to avoid
				// double encoding.
				String value = "videoName".equals(entry.getKey()) ? entry.getValue() : URLEncoder.encode(entry.getValue(), "UTF-8");
				params.append(entry.getKey()).append('=').append(value);
			}
			URLConnection con = XMLDataGetter.getHttpPostConnection(XMLDataGetter.appendReqUrl(IFACE_HISTORY_UPLOAD, null), "POST", params.toString());
			if (con == null) {
				return;
			}
			InputStream is = con.getInputStream();
			NetData netData = XMLDataParser.getInstance().parseHistoryTraceToServer(is);
			is.close();
			// Both a zero response code and the A00000 code are needed before rows are marked
			// synced.
			if (netData != null && netData.responseCode == 0 && "A00000".equals(netData.code)) {
				ContentValues values = new ContentValues();
				values.put("synchro", 1);
				// Marks every signed-in row with this tvId.
				context.getContentResolver().update(QYVideoDataProvider.ALBUM_URI, values, "tvid = ? AND user = 1",
						new String[] { datas.get("tvId") });
			}
		} catch (Exception e) {
			QYUtils.printLog(TAG, "send play trace fail: " + e);
		}
	}

	/**
	 * 由剧集地址取得实际播放地址，服务端在应答中给出该地址，失败时返回null
	 */
	public static String getActualPlayUrl(String episodeUrl, String episodeId) {
		try {
			String params = "url=" + URLEncoder.encode(episodeUrl, "UTF-8") + "&tv_id=" + episodeId;
			URLConnection con = XMLDataGetter.getHttpConnection(XMLDataGetter.appendReqUrl(IFACE_PLAY_URL, params));
			if (con == null) {
				return null;
			}
			String text = QYUtils.getTextFromInputStream(con.getInputStream());
			// The address starts at the first "http" anywhere in the reply.
			int start = text == null ? -1 : text.indexOf("http");
			if (start < 0) {
				return null;
			}
			int end = start;
			// Scans up to a quote, angle bracket or whitespace, so an address wrapped in a tag or
			// quotes comes back without the closing characters.
			while (end < text.length() && "\"'<> \r\n\t".indexOf(text.charAt(end)) < 0) {
				end++;
			}
			return text.substring(start, end);
		} catch (Exception e) {
			QYUtils.printLog(TAG, "get actual play url fail: " + e);
		}
		return null;
	}
}
