/*
 * The app's static hub: the signed-in user, the screens the tab bar finishes on a switch, the
 * foreground and download screens, navigation to detail, play, search and the more/my items, the
 * play address lookups (TS resources of an episode, TS and MP4 addresses), play history rows, play
 * statistics, search suggestions and history, and the network monitor that tells the download
 * service when the network changes.
 */
package com.velreren.video.hd.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;

import com.velreren.video.hd.R;
import com.velreren.video.hd.data.QYVideoDataProvider;
import com.velreren.video.hd.data.SharedPreferencesService;
import com.velreren.video.hd.data.XMLDataGetter;
import com.velreren.video.hd.data.XMLDataParser;
import com.velreren.video.hd.detail.VideoDetailActivity;
import com.velreren.video.hd.download.DownLoadService;
import com.velreren.video.hd.meta.Album;
import com.velreren.video.hd.meta.Episode;
import com.velreren.video.hd.meta.NetData;
import com.velreren.video.hd.meta.PlayInfo;
import com.velreren.video.hd.meta.User;
import com.velreren.video.hd.meta.VideoResource;
import com.velreren.video.hd.more.SettingActivity;
import com.velreren.video.hd.myqiyi.DownLoadLoadingActivity;
import com.velreren.video.hd.play.VideoPlayActivity;
import com.velreren.video.hd.search.SearchResultActivity;
import com.velreren.video.hd.widget.DataProcess;
import com.velreren.video.hd.widget.QYVideoAppWidgetProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.cyvavan.vplayer.QYTSPlayer;

public class QYUIController {
	private static final String TAG = "QYUIController";

	public static final String IFACE_VIDEO_RES = "videoRes";//某一集的TS码流列表
	public static final String IFACE_VIDEO_URL = "videoUrl";//由vid获取TS播放地址
	public static final String IFACE_SUGGEST = "suggest";//搜索关联词
	public static final String IFACE_PLAY_STAT = "playStat";//播放统计
	public static final String IFACE_RETRIEVE_PASSWORD = "retrievePassword";//找回密码页面

	public static User user;

	/**
	 * Screens left open under the tab screens; finished on a tab switch and on exit.
	 */
	public static Activity mUnFinishFirstActivity;
	public static Activity mUnFinishSecondActivity;

	private static Activity mActiveActivity;
	private static DownLoadLoadingActivity mLoadingActivity;
	private static String mPauseServiceReson;
	private static BroadcastReceiver mNetConnectionReceiver;

	/**
	 * Finishes the screens the tab bar keeps open under the current one.
	 */
	public static void finishUnFinishedActivities() {
		if (mUnFinishFirstActivity != null) {
			mUnFinishFirstActivity.finish();
			mUnFinishFirstActivity = null;
		}
		if (mUnFinishSecondActivity != null) {
			mUnFinishSecondActivity.finish();
			mUnFinishSecondActivity = null;
		}
	}

	public static void setActiveActivity(Activity activity) {
		mActiveActivity = activity;
	}

	/**
	 * Clears the foreground screen only when it is still the given one.
	 */
	public static void clearActiveActivity(Activity activity) {
		if (mActiveActivity == activity) {
			mActiveActivity = null;
		}
	}

	public static void setLoadingActivity(DownLoadLoadingActivity activity) {
		mLoadingActivity = activity;
	}

	public static void clearLoadingActivity() {
		mLoadingActivity = null;
	}

	/**
	 * The open download queue screen, whose handler DownLoadService posts progress to; null when
	 * it is not open.
	 */
	public static DownLoadLoadingActivity getLoadingActivity() {
		return mLoadingActivity;
	}

	public static void setPauseServiceReson(String reson) {
		mPauseServiceReson = reson;
	}

	public static String getPauseServiceReson() {
		return mPauseServiceReson;
	}

	public static void showVideoDetail(Activity activity, Album album, boolean isNeedConnect,
			String categoryId) {
		Intent intent = new Intent(activity, VideoDetailActivity.class);
		intent.putExtra("qy_videoid", album.getId());
		intent.putExtra("album", album);
		intent.putExtra("qy_isneedconnect", isNeedConnect);
		intent.putExtra("mCurrentCategoryId", categoryId);
		activity.startActivity(intent);
	}

	public static void showMyItemActivity(Activity activity, Class<?> cls) {
		activity.startActivity(new Intent(activity, cls));
		QYUtils.overridePendingTransition(activity, 0, 0);
	}

	public static void showMoreItemActivity(Activity activity, Class<?> cls) {
		activity.startActivity(new Intent(activity, cls));
		QYUtils.overridePendingTransition(activity, 0, 0);
	}

	public static void showSettingsActivity(Activity activity) {
		showMoreItemActivity(activity, SettingActivity.class);
	}

	public static void showSearchResult(Activity activity, String key) {
		Intent intent = new Intent(activity, SearchResultActivity.class);
		intent.putExtra("searchKey", key);
		activity.startActivity(intent);
	}

	public static void showRetrievePasswordWebPage(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(XMLDataGetter.appendReqUrl(
				IFACE_RETRIEVE_PASSWORD, null)));
		activity.startActivity(intent);
	}

	/**
	 * First-run disclaimer: accepting stores it and starts the startup through WELCOME_ACTION,
	 * declining quits.
	 */
	public static AlertDialog showDisclaimerDialog(final Activity activity, Handler handler) {
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.disclaimer_title)
				.setMessage(R.string.disclaimer_content)
				.setPositiveButton(R.string.disclaimer_accept,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								activity.getSharedPreferences("qy_settings", Context.MODE_PRIVATE)
										.edit().putBoolean("first_disclaimer", false).commit();
								Intent i = new Intent();
								i.setAction("WELCOME_ACTION");
								activity.sendBroadcast(i);
							}
						})
				.setNegativeButton(R.string.disclaimer_decline,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								activity.finish();
							}
						})
				.create();
		dialog.setCancelable(false);
		dialog.show();
		return dialog;
	}

	/**
	 * Watches network changes for the whole process (registered once): on a mobile network
	 * without the 3G download permit the download service is told to stop, on any other
	 * connected network to go on.
	 */
	public static void startNetConnextionService(Context context) {
		if (mNetConnectionReceiver != null) {
			return;
		}
		mNetConnectionReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				NetworkInfo info = NetWorkTypeUtils.getAvailableNetWorkInfo(context);
				if (info == null) {
					return;
				}
				boolean permit = new SharedPreferencesService(context).isDownloadPermitTip();
				if (info.getType() == ConnectivityManager.TYPE_MOBILE && !permit) {
					context.sendBroadcast(new Intent(DownLoadService.ACTION_CANCEL_3G));
				} else {
					context.sendBroadcast(new Intent(DownLoadService.ACTION_CONTINUE_3G));
				}
			}
		};
		context.getApplicationContext().registerReceiver(mNetConnectionReceiver,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public static void stopDownload(Context context) {
		context.stopService(new Intent(context, DownLoadService.class));
	}

	/**
	 * Whether to warn before playing on a mobile network, by the setting: every time, once per
	 * run of the app, or never.
	 */
	public static boolean showNetWorkPlayTipFlag(Context context) {
		switch (new SharedPreferencesService(context).getPlayNetTip()) {
		case SettingActivity.NETWORKTIP_EVERYTIME:
			return true;
		case SettingActivity.NETWORKTIP_ONLYONCE:
			if (SettingActivity.isNetWorkPlayTip()) {
				return false;
			}
			SettingActivity.setNetWorkPlayTip(true);
			return true;
		default:
			return false;
		}
	}

	/**
	 * A downloaded file: played by the local controller.
	 */
	public static void showMovieView(Context context, String path) {
		Intent intent = new Intent(context, VideoPlayActivity.class);
		intent.putExtra("local", true);
		intent.putExtra("path", path);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * An episode with a TS stream (or a history entry, whose streams the player looks up by tv
	 * id) plays in the TS player; one with only an MP4 address plays in VideoPlayActivity.
	 */
	public static void showMovieView(Activity activity, Album album, Episode episode,
			PlayInfo playInfo, String categoryId) {
		Intent intent = new Intent();
		boolean playTs = episode == null || hasTsResource(episode);
		XMLDataGetter.ISPlayTS = playTs;
		if (playTs) {
			intent.setClass(activity, QYTSPlayer.class);
			intent.putExtra("mCategoryId", categoryId);
			intent.putExtra("playedPosition", (int) playInfo.getPlayPosition());
			intent.putExtra("tv_duration", (int) playInfo.getTvDuration());
			intent.putExtra("isHistory", playInfo.isPlayHistory());
		} else {
			intent.setClass(activity, VideoPlayActivity.class);
			intent.putExtra("local", false);
		}
		intent.putExtra("album", album);
		intent.putExtra("episode", episode);
		intent.putExtra("playInfo", playInfo);
		activity.startActivity(intent);
	}

	private static boolean hasTsResource(Episode episode) {
		List<VideoResource> list = episode.getmResList();
		if (list != null) {
			for (VideoResource res : list) {
				if ("TS".equalsIgnoreCase(res.getmType())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The same PlayInfo the widget builds for an album's episode.
	 */
	public static PlayInfo getPlayInfoFromAlbum(Album album, Episode episode) {
		return new QYVideoAppWidgetProvider().getPlayInfoFromAlbum(album, episode);
	}

	/**
	 * The real address of an episode's MP4 (mediator) address; null without one.
	 */
	public static String getActualMp4Url(String url) {
		if (url == null) {
			return null;
		}
		return DataProcess.getActualPlayUrl(url);
	}

	/**
	 * The TS streams of an episode, in the server's order (the first is the default); empty when
	 * the request fails.
	 */
	public static List<VideoResource> getVideoResourceByTvID(String tvId) {
		List<VideoResource> list = null;
		try {
			InputStream is = XMLDataGetter.get(IFACE_VIDEO_RES, "tv_id=" + encode(tvId));
			XMLDataParser parser = XMLDataParser.getInstance();
			synchronized (parser) {
				list = parser.parseVideoListInfoXMLForIs(is);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return list == null ? new ArrayList<VideoResource>() : list;
	}

	/**
	 * The playable TS address of a stream vid; null when the request fails.
	 */
	public static String getActualTsUrl(String vid) {
		try {
			InputStream is = XMLDataGetter.get(IFACE_VIDEO_URL, "vid=" + encode(vid) + "&ua="
					+ encode(QYUtils.getUserAgent()) + "&os=" + encode(QYUtils.getOSVersionInfo()));
			XMLDataParser parser = XMLDataParser.getInstance();
			synchronized (parser) {
				return parser.parseVideoInfoXML(is);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Sends the play statistics of the player that is closing (tv_id, buffer_count, load_time,
	 * play_duration, pause_count, drag_count). Runs on a worker thread.
	 */
	public static void exitPlay(Context context, Map<String, String> map) {
		StringBuilder params = new StringBuilder("id=").append(encode(QYUtils.getIEMI(context)));
		for (Map.Entry<String, String> e : map.entrySet()) {
			params.append('&').append(e.getKey()).append('=').append(encode(e.getValue()));
		}
		try {
			XMLDataGetter.get(IFACE_PLAY_STAT, params.toString());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores one play record of the signed-in user fetched from the server (playPosition in
	 * seconds), replacing the local record of the same album.
	 */
	public static void addVideoToHisDb(Context context, Album album, Episode episode,
			long playPosition, int terminalId) {
		PlayInfo info = getPlayInfoFromAlbum(album, episode);
		ContentValues values = new ContentValues();
		values.put("albumid", album.getId());
		values.put("categoryid", album.getCategoryId());
		values.put("episodecount", album.getEpisodeCount());
		values.put("name", album.getTitle());
		values.put("img", album.getCover());
		values.put("isoversea", album.getIPLimit());
		values.put("tvid", episode.getTVId());
		values.put("url", episode.getUri());
		values.put("tvname", episode.getTVName());
		values.put("playorder", episode.getOrder());
		values.put("startplaytime", System.currentTimeMillis());
		values.put("playposition", playPosition * 1000);
		values.put("lastorder", info.isLastOrder() ? 1 : 0);
		values.put("user", 1);
		values.put("synchro", 1);
		values.put("tvduration", info.getTvDuration());
		values.put("starttime", info.getStartTime());
		values.put("endtime", info.getEndTime());
		values.put("terminalid", terminalId);
		ContentResolver resolver = context.getContentResolver();
		resolver.delete(QYVideoDataProvider.ALBUM_URI, "albumid = ? AND user = 1",
				new String[] { album.getId() });
		resolver.insert(QYVideoDataProvider.ALBUM_URI, values);
	}

	/**
	 * Puts the key at the top of the search history, once.
	 */
	public static void addSearchKeyToHistory(Context context, String key) {
		ContentResolver resolver = context.getContentResolver();
		resolver.delete(QYVideoDataProvider.SEARCHHISTORY_URI, "searchhistory = ?",
				new String[] { key });
		ContentValues values = new ContentValues();
		values.put("searchhistory", key);
		resolver.insert(QYVideoDataProvider.SEARCHHISTORY_URI, values);
	}

	/**
	 * Wires a search box: the search button is enabled and the clear icon shown only for
	 * non-blank text, the icon empties the box, and each change fetches suggestions off the UI
	 * thread into the box's adapter.
	 */
	public static void controlSearchKeyEditText(final Activity activity,
			final AutoCompleteTextView textView, final Button searchButton,
			final ImageView clearView, final ArrayAdapter<String> adapter, final Handler handler,
			ArrayList<String> suggests) {
		boolean hasText = textView.getText().toString().trim().length() > 0;
		searchButton.setEnabled(hasText);
		clearView.setVisibility(hasText ? View.VISIBLE : View.GONE);
		clearView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				textView.setText("");
			}
		});
		textView.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				final String key = s.toString().trim();
				searchButton.setEnabled(key.length() > 0);
				clearView.setVisibility(key.length() > 0 ? View.VISIBLE : View.GONE);
				if (key.length() == 0 || textView.isPerformingCompletion()) {
					return;
				}
				new Thread() {
					public void run() {
						final List<String> result = getSearchSuggests(key);
						if (result == null) {
							return;
						}
						handler.post(new Runnable() {
							public void run() {
								if (activity.isFinishing()
										|| !key.equals(textView.getText().toString().trim())) {
									return;
								}
								adapter.clear();
								for (String str : result) {
									adapter.add(str);
								}
								adapter.getFilter().filter(key, textView);
							}
						});
					}
				}.start();
			}
		});
	}

	@SuppressWarnings("unchecked")
	private static List<String> getSearchSuggests(String key) {
		try {
			InputStream is = XMLDataGetter.get(IFACE_SUGGEST, "keyword=" + encode(key));
			NetData netData = XMLDataParser.getInstance().parseSearchSuggest(is);
			if (netData != null && netData.responseCode == 0) {
				return (List<String>) netData.content;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
}
