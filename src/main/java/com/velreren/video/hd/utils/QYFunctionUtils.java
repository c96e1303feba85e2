/*
 * Shared helpers behind the video screens: starting playback, bookmarking albums, queueing episode
 * downloads under per-day quotas, syncing play history with the server, cleaning the download
 * directory and building the episode-picker dialog. Nothing is cached in this class; state lives
 * in content-provider tables reached through the ContentResolver, in SharedPreferences counters,
 * in serialized files under the collection and "more" directories, and in the static
 * QYUIController.user. The public playVideo overloads pass network checks and end in a private
 * overload that chooses between a mobile-data prompt and launching the player directly. The
 * download dialog calls initDownLoad, which checks storage, free space and connectivity, then
 * requestEpisodeDownLoadOther applies queue and quota limits, inserts the row on a worker thread
 * and posts back through a Handler to report success and start DownLoadService.
 */
package com.velreren.video.hd.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.velreren.video.hd.R;
import com.velreren.video.hd.WelcomeActivity;
import com.velreren.video.hd.data.QYVideoDataProvider;
import com.velreren.video.hd.data.SharedPreferencesService;
import com.velreren.video.hd.data.VideoInfoPicker;
import com.velreren.video.hd.download.DownLoadService;
import com.velreren.video.hd.download.VideoUtils;
import com.velreren.video.hd.meta.Album;
import com.velreren.video.hd.meta.Category;
import com.velreren.video.hd.meta.DownloadLimit;
import com.velreren.video.hd.meta.Episode;
import com.velreren.video.hd.meta.NetData;
import com.velreren.video.hd.meta.PlayInfo;
import com.velreren.video.hd.meta.User;
import com.velreren.video.hd.meta.VideoResource;
import com.velreren.video.hd.play.PlayHandle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 创建一些和业务逻辑相关的方法，方便复用和更新
 * 
 */
public class QYFunctionUtils {
	/**分集序号的前缀*/
	private static final String	SEQUENCE_PREFIX	= "0";
	/**
	 * Separator between the zero-padded sequence number and the episode name in record-list
	 * labels, e.g. "01" + "." + name.
	 */
	private static final String	DIVIDE			= ".";
	/**
	 * Upper bound on unfinished download rows; requestEpisodeDownLoadOther refuses once the count
	 * of rows with finish <> 1 reaches this value.
	 */
	private static final int DOWNLOAD_QUENE_MAXSIZE = 10;
	/**
	 * Buttons per TableRow in the grid layout: a new row starts whenever the index is a multiple
	 * of 5, so 12 episodes give rows of 5, 5 and 2.
	 */
	private static final int COLUM_EPISODES = 5;
	/**
	 * After a new bookmark is inserted, a table holding more rows than this loses its single
	 * oldest row by createTime; at most one row is removed per call.
	 */
	private static final int COLLECTION_FILE_MAXSIZE = 100;
	
	

	/**
	 * <i>mp4</i>地址
	 * 
	 * @param episode
	 * @return
	 */
	static String getMp4SrcUrl(Episode episode) {
		String url = null;
		List<VideoResource> list = episode.getmResList();
		// The loop has no break, so when several resources are typed "MP4" the last one wins; with
		// none, url stays null and that null is what getActualMp4Url receives.
		for (VideoResource res : list) {
			if ("MP4".equals(res.getmType())) {
				url = res.getmValue();
			}
		}
		url = QYUIController.getActualMp4Url(url);
		return url;
	}

	// 播放Mp4格式的视频
	public static void playVideo(Context context, String path) {
		// Hands the path straight to the player without the network checks that the other
		// overloads perform.
		QYUIController.showMovieView(context, path);
	}

	/**
	 * Plays from a ready PlayInfo such as a stored history row; album and episode go to the
	 * private overload as null.
	 */
	public static void playVideo(Activity activity, PlayInfo playInfo, String mCategoryId) {
		if (!WelcomeActivity.verifyNetworkType(activity, false)) {
			return;
		}
		playVideo(activity, null, null, playInfo, mCategoryId);
	}

	public static void playVideo(Activity activity, Album album, Episode episode, String mCategoryId) {
		if (!WelcomeActivity.verifyNetworkType(activity, false)) {
			return;
		}
		// When the album has no history, the PlayInfo is derived from the album and chosen episode
		// by QYUIController.
		PlayInfo playInfo = QYUIController.getPlayInfoFromAlbum(album, episode);
		playVideo(activity, album, episode, playInfo, mCategoryId);
	}

	/**
	 * 播放专辑<p>
	 * 有播放记录时按记录播放，否则播放第一集
	 * @param activity
	 * @param album
	 */
	public static void playVideo(Activity activity, Album album, String mCategoryId) {
		if(WelcomeActivity.verifyNetworkType(activity, false)){
			ContentResolver resolver = activity.getContentResolver();
			Cursor cursor;
			/*
			 * 从db中获取该专辑最近的一条播放记录，有记录则按记录的位置播放，否则播放第一集
			 */
			String select = "user=";
			if(QYUIController.user!=null && QYUIController.user.isActivation()){//activation
				select += "1";//用户
			}else{
				select += "0";
			}
			select += " AND " + "albumid" + "=" + album.getId();
			// The LIMIT clause rides on the ORDER BY text because this query signature takes no
			// separate limit, so at most the most recent row by startplaytime comes back.
			String sortOrder = "startplaytime" + " DESC " + "limit 1";
			cursor = resolver.query(QYVideoDataProvider.ALBUM_URI, QYVideoDataProvider.COLUMNS_ALBUM, select, null, sortOrder);
			if (cursor != null && cursor.moveToFirst()) {
				String albumId = cursor.getString(cursor.getColumnIndex("albumid"));
				String tVId = cursor.getString(cursor.getColumnIndex("tvid"));
				int playPosition = cursor.getInt(cursor.getColumnIndex("playposition"));
				String url = cursor.getString(cursor.getColumnIndex("url"));
				int lastOrder = cursor.getInt(cursor.getColumnIndex("lastorder"));
				// lastorder is stored as an int: 0 maps to false, any other value to true.
				boolean last = true;
				if (lastOrder == 0) {
					last = false;
				}
				String categoryId = cursor.getString(cursor.getColumnIndex("categoryid"));
				String isOverSea = cursor.getString(cursor.getColumnIndex("isoversea"));
				String tvName = cursor.getString(cursor.getColumnIndex("tvname"));
				int tvDuration = cursor.getInt(cursor.getColumnIndex("tvduration"));
				int startTime = cursor.getInt(cursor.getColumnIndex("starttime"));
				int endTime = cursor.getInt(cursor.getColumnIndex("endtime"));
				// The cursor is closed as soon as every column is read, before playback starts.
				cursor.close();
				// The row's own categoryid goes into PlayInfo, while the caller's mCategoryId
				// travels separately to the player.
				PlayInfo playInfo = new PlayInfo(albumId, tVId, playPosition, url, last, categoryId, true, isOverSea, tvName, tvDuration, startTime, endTime);
				playVideo(activity, playInfo, mCategoryId);
				return;
			}else{
				if (cursor != null) {
					cursor.close();
				}
				// No history row: the first episode is played; an album with an empty episode list
				// throws IndexOutOfBoundsException, which is caught and printed, so nothing plays.
				try {
					Episode episode = album.getEpisodes().get(0);
					playVideo(activity, album, episode, mCategoryId);
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * Does nothing when playInfo is null. With no usable network it shows the no-network dialog;
	 * on mobile data it shows a prompt instead of playing when showNetWorkPlayTipFlag is true,
	 * using a different message for 3G than for slower mobile links; any other connection type
	 * plays at once.
	 */
	private static void playVideo(Activity activity, Album album, Episode episode, PlayInfo playInfo, String mCategoryId){
		if(!WelcomeActivity.verifyNetworkType(activity, false)){
			return;
		}
		if(playInfo!=null){
			NetworkInfo info = NetWorkTypeUtils.getAvailableNetWorkInfo(activity);
			if(info==null){
				ShowDialogUtils.showNoNetDialog(activity);
			}else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {// 网端
				if (!NetWorkTypeUtils.isThirdGeneration(activity)) {// 非3G网端
					if (QYUIController.showNetWorkPlayTipFlag(activity)) {					
						// The prompt receives every playback argument, the same set passed to
						// showMovieView in the branch below.
						ShowDialogUtils.showNetWorkPlayPreTip(activity, R.string.msg_net_two, album, episode, playInfo, mCategoryId);
					} else {
						QYUIController.showMovieView(activity, album, episode, playInfo, mCategoryId);
					}
				} else {// 3g播放
					if (QYUIController.showNetWorkPlayTipFlag(activity)) {
						ShowDialogUtils.showNetWorkPlayPreTip(activity, R.string.msg_net_third, album, episode, playInfo, mCategoryId);
					} else {
						QYUIController.showMovieView(activity, album, episode, playInfo, mCategoryId);
					}
				}
			} else {
				QYUIController.showMovieView(activity, album, episode, playInfo, mCategoryId);
			}
		}
	}
	
	/**
	 * 是否已经收藏了某个专辑
	 * @param context
	 * @param albId
	 * @return
	 */
	public static boolean hasCollection(Context context, String albId) {
		ContentResolver resolver = context.getContentResolver();
		String where = "albumid = " + albId;
		Cursor cursor = resolver.query(QYVideoDataProvider.COLLECTION_URI, QYVideoDataProvider.COLUMNS_COUNT, where, null, null);
		return cursor != null && cursor.moveToFirst() && cursor.getInt(0) >= 1;
	}

	/**
	 * 收藏专辑<p>
	 * 点击收藏加入的数据会保存到本地某个目录下，采用序列化保存<br>
	 * 
	 * @param context
	 * @param album
	 */
	public static void collection(Context context, Album album) {
		try {
			ContentResolver resolver = context.getContentResolver();
			String albumId = album.getId();
			File collectionFileDir = QYUtils.getCollectionDir(context);
			File f = new File(collectionFileDir, albumId);
			// Canonical-path check: an id such as "../x" resolves outside the collection directory
			// and the call returns with no file written, no row touched and no toast.
			if(!isInDirectory(collectionFileDir, f)){
				return;
			}
			// Re-bookmarking only moves createTime to now, which makes this album the newest in
			// createTime order and last in line for trimming.
			if(f.exists()){
				ContentValues values = new ContentValues();
				values.put("createTime", System.currentTimeMillis());
				//将数据表中的那条记录的CREATE_TIME字段更新成最新的事件
				String where = "albumid=" + albumId;
				resolver.update(QYVideoDataProvider.COLLECTION_URI, values, where, null);
				QYUtils.notifyByToast(context, R.string.detail_collection_success);
			}else{
				// The file is written before the row is inserted, so the row is inserted only
				// after the serialized album was written.
				ObjectOutputStream ops = new ObjectOutputStream(new FileOutputStream(f));
				ops.writeObject(album);
				ops.close();
				ContentValues values = new ContentValues();
				values.put("albumid", albumId);
				values.put("createTime", System.currentTimeMillis());
				resolver.insert(QYVideoDataProvider.COLLECTION_URI, values);
				//查询收藏记录个数，大于100时删除最早的一条
				Cursor c = resolver.query(QYVideoDataProvider.COLLECTION_URI, null, null, null, "createTime");
				if(c.getCount()>COLLECTION_FILE_MAXSIZE){
					c.moveToFirst();
					int id = c.getInt(c.getColumnIndex("_id"));
					if(id!=-1){
						String where = "_id"+"="+String.valueOf(id);
						resolver.delete(QYVideoDataProvider.COLLECTION_URI, where, null);
					}
				}
				c.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 从db中删除相应的视频专辑以及相关专辑信息<p>
	 * 
	 * @param albumid
	 */
	public  static void deleteCollection(Context context, String albumid) {
		File collectionFileDir = QYUtils.getCollectionDir(context);
		File f = new File(collectionFileDir, albumid);
		if(isInDirectory(collectionFileDir, f) && f.exists()){
			f.delete();
		}
		ContentResolver resolver = context.getContentResolver();
		String where = "albumid = "+albumid;
		resolver.delete(QYVideoDataProvider.COLLECTION_URI, where, null);
	}

	/**
	 * 下载专辑的第一集<p>
	 * @param context
	 * @param album
	 * @param initLoad
	 */
	public static void initDownLoad(Context context, Album album, InitLoad initLoad) {
		// Only the first episode is queued; get(0) throws IndexOutOfBoundsException for an empty
		// list and nothing here catches it.
		final Episode episode = album.getEpisodes().get(0);//注意一共有多少个视频！！！
		if (episode != null) {
			initDownLoad(context, episode, initLoad);// 每点击一次下载按钮下载
		}
	}
	
	/**
	 * Outcome callback for a queue request: initFailed is called on every refusal path, initSucess
	 * only after the row is inserted, from the Handler's thread; the episode lists use it to
	 * re-enable or mark the tapped item.
	 */
	public interface InitLoad{
		/***初始化下载状态成功*/
		public void initSucess();
		public void initFailed();
	}
	
	/**
	 * 点击初始化下载，一次只会下载一个视频<p>
	 * 
	 * @param context
	 * @param episode
	 * @param initLoad
	 *            回调初始化状态
	 */
	public static void initDownLoad(final Context context, final Episode episode, final InitLoad initLoad) {
		// Checks run in a fixed order, storage mounted, then free space, then connectivity, then
		// queue size and quota; each refusal shows its own message, calls initFailed and stops.
		if (!VideoUtils.isExternalStorageMountAvailable()) {
			QYUtils.notifyByToast(context, R.string.download_init_no_sdcard);
			initLoad.initFailed();
			return;
		} else {
			long available = VideoUtils.getAvailableExternalSotrageSize();
			// Free external storage in bytes is compared with a fixed threshold; anything below it
			// refuses the download.
			if (available < 536870912L) {
				QYUtils.notifyByToast(context, R.string.download_error_insufficient_sdcard);
				initLoad.initFailed();
				return;
			}
		}

		NetworkInfo info = NetWorkTypeUtils.getAvailableNetWorkInfo(context);
		if(info==null){
			// The Context is cast to Activity here, so callers must pass an Activity or a
			// ClassCastException is thrown when no network is available.
			ShowDialogUtils.showNoNetDialog((Activity)context);
			initLoad.initFailed();
			return;
		}
		// 任何情况下启动下载，都会检测其相应的限制次数
		requestEpisodeDownLoadOther(context, episode, initLoad);
	}


	/**
	 * 按用户类型（未登录、非VIP、VIP）检查每日下载次数限制，然后把视频加入下载队列<br>
	 * 给sp的时候加了时间锁
	 * 
	 * @param context
	 * @param episode
	 * @param initLoad
	 */
	public static void requestEpisodeDownLoadOther(final Context context, final Episode episode, final InitLoad initLoad) {
		ContentResolver resolver = context.getContentResolver();
		// 查询下载器中未完成的任务，达到上限时放弃
		String where = "finish" + "<> 1";
		Cursor cursor = resolver.query(QYVideoDataProvider.DOWNLOAD_URI, QYVideoDataProvider.COLUMNS_DOWNLOAD, where, null, null);
		// With 10 pending rows the request is refused and the toast text has the limit formatted
		// into it.
		if (cursor != null && cursor.getCount() >= DOWNLOAD_QUENE_MAXSIZE) {
			QYUtils.notifyByToast(context, context.getString(R.string.download_task_full, DOWNLOAD_QUENE_MAXSIZE));
			initLoad.initFailed();
			return;
		}
		VideoInfoPicker dataPicker = new VideoInfoPicker();
		// Limits arrive as strings; an empty string becomes 0, and a 0 limit skips that user
		// type's quota check entirely, so downloads are unlimited.
		final DownloadLimit limits = dataPicker.getDownloadLimit();
		SharedPreferencesService sps = new SharedPreferencesService(context);
		// Today's date as "yyyy-MM-dd" is compared with the stored date; a different value means
		// the counter starts over.
		String date = getCurrentDate();
		User user = QYUIController.user;
		// Three branches of the same shape, for no user, non-VIP and VIP, each with its own stored
		// counter but sharing one stored date. With a limit of 3 and a counter of 2 today, the
		// download is allowed and 3 is saved; the next call finds 3 >= 3 and is refused. On a new
		// day the date is saved and the counter set to 1, counting this download.
		if(user == null){//非登陆状态
			String limit = limits.getDefaultLimit();
			// Integer.valueOf throws NumberFormatException for non-numeric limit text, which
			// nothing here catches.
			int defaultLimit = QYUtils.isStringEmpty(limit) ? 0 : Integer.valueOf(limit);
			if(defaultLimit != 0){
				if(date.equals(sps.getDate())){//当天
					int k = sps.getDownloadDefaultLimit();
					if(k>=defaultLimit){//不允许进行下载
						//弹出提示对话框
						ShowDialogUtils.showDownloadLimitGeneral(context, Integer.valueOf(limits.getDefaultLimit()));
						initLoad.initFailed();
						return;
					}else{
						// The counter is written now, before the row is inserted on the worker
						// thread.
						k++;
						sps.setDownloadDefaultLimit(k);
					}
				}else{//第二天
					// Reached only with a non-zero limit, so only a negative configured limit is
					// refused on a new day.
					if(defaultLimit<1){
						//弹出提示对话框
						ShowDialogUtils.showDownloadLimitGeneral(context, Integer.valueOf(limits.getDefaultLimit()));
						initLoad.initFailed();
						return;
					}
					sps.setDate(date);
					sps.setDownloadDefaultLimit(1);
				}
			}
		}else{//登陆状态
			if(!user.isVip()){
				String temp = limits.getUserLimit();
				int userLimit = QYUtils.isStringEmpty(temp) ? 0 : Integer.valueOf(temp);
				if(userLimit != 0){
					//非VIP检测可下载次数
					if(date.equals(sps.getDate())){//当天
						int k = sps.getDownloadUserLimit();
						if(k>=userLimit){//不允许进行下载
							//弹出提示对话框
							ShowDialogUtils.showDownloadLimitGeneral(context, Integer.valueOf(limits.getUserLimit()));
							initLoad.initFailed();
							return;
						}else{
							k++;
							sps.setDownloadUserLimit(k);
						}
					}else{//第二天
						if(userLimit<1){
							//弹出提示对话框
							ShowDialogUtils.showDownloadLimitGeneral(context, Integer.valueOf(limits.getUserLimit()));
							initLoad.initFailed();
							return;
						}
						sps.setDate(date);
						sps.setDownloadUserLimit(1);
					}
				}
			}else{//VIP用户
				
				String temp = limits.getVipLimit();
				int vipLimit = QYUtils.isStringEmpty(temp) ? 0 : Integer.valueOf(temp);
				if(vipLimit != 0){
					//VIP检测可下载次数
					if(date.equals(sps.getDate())){//当天
						int k = sps.getDownloadVipLimit();
						if(k>=vipLimit){//不允许进行下载
							//弹出提示对话框
							ShowDialogUtils.showDownloadLimitVip(context, Integer.valueOf(limits.getVipLimit()));
							initLoad.initFailed();
							return;
						}else{
							k++;
							sps.setDownloadVipLimit(k);
						}
					}else{//第二天
						if(vipLimit<1){
							//弹出提示对话框
							ShowDialogUtils.showDownloadLimitVip(context, Integer.valueOf(limits.getVipLimit()));
							initLoad.initFailed();
							return;
						}
						sps.setDate(date);
						sps.setDownloadVipLimit(1);
					}
				}
			
			}
		}
		
		// 初始任务，加入到下载集中
		final Handler handler = new Handler();
		final ContentResolver contentResolver = resolver;
		new Thread(new Runnable() {
			public void run() {
				// Resolving the MP4 URL happens on the worker thread, off the calling thread.
				String url = getMp4SrcUrl(episode);
				ContentValues values = new ContentValues();
				values.put("createtime", System.currentTimeMillis());
				// finish=false makes the new row count toward the pending-queue limit checked
				// above.
				values.put("finish", false);
				values.put("albumid", episode.getAlbumId());
				values.put("tvname", episode.getTVName());
				// Rows are matched by tvid in hasDownload and getDownloadEpisodes, so this value
				// ties the queue entry to its episode.
				values.put("tvid", episode.getTVId());// 区分多个下载
				values.put("url", url);

				values.put("rate", 0);
				values.put("state", 0);
				contentResolver.insert(QYVideoDataProvider.DOWNLOAD_URI, values);

				handler.post(new Runnable() {
					@Override
					public void run() {
						// 提示加入队列成功，并启动下载服务
						QYUtils.notifyByToast(context, R.string.download_append_quene_success);
						initLoad.initSucess();
						Intent intent = new Intent(context, DownLoadService.class);
						// DownLoadService receives this command string in the "command" extra.
						intent.putExtra("command", "command.auto.START");
						context.startService(intent);
					}
				});
			}
		}).start();
	}
	/**
	 * Formats the current time with the device's default time zone, so the quota day changes at
	 * local midnight.
	 */
	private static String getCurrentDate(){
		Date date = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		String today = formatter.format(date);
		return today;
	}

	/**
	 * 把本地未同步的用户播放记录发送到服务端，然后删除已同步的记录
	 * @param context
	 */
	public static void trimNetHistoryTrace(Context context) {
		ContentResolver resolver = context.getContentResolver();
		String where = "synchro <> 1 AND user = 1";
		Cursor cursor = resolver.query(QYVideoDataProvider.ALBUM_URI, null, where, null, "startplaytime");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// user.getAuth() is called for each row, so QYUIController.user must be set
				// whenever such rows exist.
				User user = QYUIController.user;
				String tvId = cursor.getString(cursor.getColumnIndex("tvid"));
				String url = cursor.getString(cursor.getColumnIndex("url"));
				String tvName = cursor.getString(cursor.getColumnIndex("tvname"));
				long playPosition = cursor.getLong(cursor.getColumnIndex("playposition"));
				long tvDuration = cursor.getLong(cursor.getColumnIndex("tvduration"));
				Map<String, String> datas = new HashMap<String, String>();
				datas.put("auth", user.getAuth());
				datas.put("tvId", tvId);
				datas.put("videoId", url);
				try {
					// If encoding throws, the exception is ignored and videoName is simply left
					// out of the request map.
					datas.put("videoName", URLEncoder.encode(tvName, "UTF-8"));
				} catch (Exception e) {
				}
				// Position is divided by 1000 before sending, e.g. 95500 becomes "95"; duration
				// below is sent unconverted.
				datas.put("videoPlayTime", String.valueOf(playPosition / 1000L));//s
				datas.put("videoDuration", String.valueOf(tvDuration));
				PlayHandle.sendToServer(context, datas);
			}
		}
		String deleteWhere = "synchro = 1 AND user = 1";
		resolver.delete(QYVideoDataProvider.ALBUM_URI, deleteWhere, null);
	}

	/**
	 * On a worker thread, local unsynced history is uploaded first, then the server's list is
	 * fetched; each record is resolved through parseAlbumInfo and its album's first episode is
	 * stored locally with the reported position and terminal id.
	 */
	public static void startGetHistoryRecords(final Context context, final VideoInfoPicker videoInfoPicker, final String auth) {
		// 获取服务端的播放历史，存入本地历史记录
		new Thread(){
			public void run() {
				QYFunctionUtils.trimNetHistoryTrace(context);//先把本地未同步的播放记录发送到服务端
				NetData data = videoInfoPicker.parseHistoryRecords(context,auth);//根据用户认证信息获取服务端用户播放信息
				// Only a zero responseCode combined with the exact code string counts as success;
				// anything else leaves local history untouched apart from the upload above.
				if(data!=null && data.responseCode==0 && "A00000".equals(data.code)){//获取用户的历史观看列表
					List<Map<String, String>> maps = (List<Map<String, String>>) data.content;
					Collections.reverse(maps);// the records come newest first: stored from the oldest, the newest gets the latest time
					for(Map<String,String> map : maps){
						String id = map.get("albumId");
						String tvId = map.get("tvId");
						String _playPosition = map.get("videoPlayTime");
						String terminalId = map.get("terminalId");
						// The position string is parsed as a float and truncated, so "12.7"
						// becomes 12; a null or non-numeric value throws and ends the thread's
						// loop, as does a bad terminalId.
						float playPositionFloat = Float.valueOf(_playPosition);//s
						int terminalIdInt = Integer.valueOf(terminalId);
						long playPosition = (long) playPositionFloat;
						NetData albumData = videoInfoPicker.parseAlbumInfo(context, id, tvId);
						if(albumData!=null && albumData.content!=null){
							Album album = (Album) albumData.content;
							if(album!=null && album.getEpisodes().size()>0){
								Episode episode = album.getEpisodes().get(0);
								if(episode!=null){
									QYUIController.addVideoToHisDb(context, album, episode, playPosition,terminalIdInt);
								}
							}
						}
					}
				}
			}
		}.start();
	}
	
	/**
	 * Deletes every file in the download directory whose name VideoUtils.isFileOf matches against
	 * the given episode name.
	 */
	public static void deleteLoadFile(final String tVName){
		File dir = VideoUtils.getDownloadDirectory();
		if (dir != null) {
			File deleteFiles[] = dir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					return filename == null ? false : VideoUtils.isFileOf(filename, tVName);
				}
			});
			for (File f : deleteFiles) {
				f.delete();
			}
		}
	}
	
	/**
	 * Deletes files whose names contain ".tp" or ".xml" anywhere, e.g. "clip.tp" or "a.xml.bak".
	 */
	public static void clearLoadingFiles(){
		File dir = VideoUtils.getDownloadDirectory();
		if (dir != null) {
			File deleteFiles[] = dir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					return filename == null ? false : filename.indexOf(".tp")>=0 || filename.indexOf(".xml")>=0;
				}
			});
			for (File f : deleteFiles) {
				f.delete();
			}
		}
	}
	
	/**
	 * Exact complement of clearLoadingFiles: deletes every entry whose name contains neither ".tp"
	 * nor ".xml", so the two calls together cover the whole directory.
	 */
	public static void clearLoadedFiles(){
		File dir = VideoUtils.getDownloadDirectory();
		if (dir != null) {
			File deleteFiles[] = dir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					return filename == null ? false : filename.indexOf(".tp")==-1 && filename.indexOf(".xml")==-1;
				}
			});
			for (File f : deleteFiles) {
				f.delete();
			}
		}
	}
	
	/**
	 * 某个视频是否下载完成
	 * @param context
	 * @param tvId
	 * @return
	 */
	public static boolean hasDownload(Context context, String tvId){
		boolean has;
		if(!VideoUtils.isExternalStorageMountAvailable()){//没有sdcard检测已下载完成的视频
			has = false;
		}else{
			ContentResolver resolver = context.getContentResolver();
			String where = "tvid="+tvId;
			Cursor cursor = resolver.query(QYVideoDataProvider.DOWNLOAD_URI, null, where, null, null);
			if(cursor!=null){
				if(cursor.getCount()>0 && cursor.moveToFirst()){
					float rate = cursor.getFloat(cursor.getColumnIndex("rate"));
					String fileName = cursor.getString(cursor.getColumnIndex("tvname"));
					if(rate>0.0f){
						if(VideoUtils.isExternalStorageMountAvailable() && !VideoUtils.searchDownloadedFile(fileName)){//当前百分比大于零，并且是存在sdcard，那么说明下载完成后从sdcard上删除掉了该文件
							where = "tvid="+tvId;
							resolver.delete(QYVideoDataProvider.DOWNLOAD_URI, where, null);
							has = false;
						}else{
							has = true;
						}
					}else{
						has = true;
					}
				}else{
					has = false;
				}
				cursor.close();
			}else{
				has = false;
			}
		}
		return has;
	}
	
	/**
	 * 查询搜索历史是否存在记录
	 * @return
	 */
	public static boolean hasSearchHistory(Context context) {
		ContentResolver resolver = context.getContentResolver();
		String columns[] = QYVideoDataProvider.COLUMNS_COUNT;
		Cursor cursor = resolver.query(QYVideoDataProvider.SEARCHHISTORY_URI, columns, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			int count = cursor.getInt(0);
			if (count >= 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 展示某个专辑的分集，准备下载<p>
	 * 1.获取合集内容。<br>
	 * 2.绘制分集列表，再设置某个分集的点击事件
	 * @param context
	 */
	public static void showDownloadList(final Context context,final Handler handler,final String albumId) {
		//获取数据
		final ProgressDialog loadingAlbumDialog = ProgressDialog.show(context, context.getString(R.string.exit_title), context.getString(R.string.menu_episode_loading));
		new Thread(){
			public void run() {
				final VideoInfoPicker picker = new VideoInfoPicker();
				final NetData netData = picker.parseAlbumInfo(context,albumId);
				handler.post(new Runnable() {
					@Override
					public void run() {
						loadingAlbumDialog.cancel();
						if(netData!=null && netData.content!=null){
							Album album = (Album) netData.content;
							showDownloadList(context, album);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * 显示专辑的分集下载对话框
	 * @param context
	 * @param album
	 */
	public static void showDownloadList(final Context context,final Album album) {
		final Dialog dialog = new Dialog(context, R.style.Theme_DetailDialog);
		View diaView = LayoutInflater.from(context).inflate(R.layout.context_menu_episode_list, null);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(diaView);
		ImageView closeImageView = (ImageView) dialog.findViewById(R.id.menu_close_dialog_download);
		closeImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dialog != null) {
					dialog.cancel();
				}
			}
		});
		//分类3、9、11用列表显示分集，其他分类用表格显示
		if(Category.CATEGORY_DEFAULT_RECORD==Integer.valueOf(album.getCategoryId())
				||Category.CATEGORY_DEFAULT_TOURISM==Integer.valueOf(album.getCategoryId())
				||Category.CATEGORY_DEFAULT_PUBLICITY==Integer.valueOf(album.getCategoryId())
				){
			LinearLayout linearLayout = (LinearLayout) diaView.findViewById(R.id.menu_episode_record_list);
			linearLayout.setVisibility(View.VISIBLE);
			initDownloadRecordEpisodeList(context,linearLayout,album);
		}else{
			TableLayout tableLayout = (TableLayout) diaView.findViewById(R.id.menu_episode_tv_list);
			tableLayout.setVisibility(View.VISIBLE);
			QYFunctionUtils.initDownloadTVEpisodeList(context, tableLayout, album);
		}
		
		dialog.show();
	}
	
	/**
	 * <p>
	 * 查找某个合集中已经下载或者正在下载的视频集
	 * 
	 * @param context
	 * @param album
	 * @return
	 */
	public static List<String> getDownloadEpisodes(Context context, Album album) {
		List<String> downloadTVId = new ArrayList<String>();
		ContentResolver resolver = context.getContentResolver();
		String[] columns = { "tvid", "rate", "tvname"};
		String where = "albumid = " + album.getId();
		Cursor cursor = resolver.query(QYVideoDataProvider.DOWNLOAD_URI, columns, where, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String tvId = cursor.getString(cursor.getColumnIndex("tvid"));
				float rate = cursor.getFloat(cursor.getColumnIndex("rate"));
				String fileName = cursor.getString(cursor.getColumnIndex("tvname"));
				if(rate>0.0f && VideoUtils.isExternalStorageMountAvailable() && !VideoUtils.searchDownloadedFile(fileName)){//当前百分比大于零，并且是存在sdcard，那么说明下载完成后从sdcard上删除掉了该文件
					String deletewhere = "tvid="+tvId;
					resolver.delete(QYVideoDataProvider.DOWNLOAD_URI, deletewhere, null);
				}else{
					downloadTVId.add(tvId);
				}
			}
			cursor.close();
		}
		return downloadTVId;
	}

	/**
	 * 各种类型下载集<p>
	 * table case
	 */
	private static void initDownloadTVEpisodeList(final Context context, TableLayout episodeListLayout, Album album) {
		episodeListLayout.setVisibility(View.VISIBLE);
		int bwidth = QYUtils.dipToPx(context, 57);
		int bheight = QYUtils.dipToPx(context, 30);

		// 取得当前专辑已经下载或正在下载的视频集
		List<String> downloadeds = QYFunctionUtils.getDownloadEpisodes(context, album);

		TableRow line = null;
		List<Episode> episodes = null;
		int siz = 0;
		if (album != null) {
			episodes = album.getEpisodes();
			if (episodes != null) {
				siz = episodes.size();
			}
		}
		for (int i = 0; i < siz; i++) {
			// line is null before the loop, but index 0 always creates a row first, so it is never
			// null when the block is added.
			if (i % COLUM_EPISODES == 0) {// 5列一行
				line = new TableRow(context);
				episodeListLayout.addView(line);
			}
			final RelativeLayout block = new RelativeLayout(context);
			final Episode epis = episodes.get(i);
			final Button episodeView = new Button(context);
			RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			episodeView.setLayoutParams(rl);
			episodeView.setTextSize(15);
			episodeView.setPadding(QYUtils.dipToPx(context, 4), QYUtils.dipToPx(context, 2), QYUtils.dipToPx(context, 4), QYUtils.dipToPx(context, 0));
			episodeView.setBackgroundResource(R.drawable.button_detail_episode);
			episodeView.setTextColor(Color.WHITE);
			episodeView.setText(epis.getOrder());
			episodeView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final View ev = v;
					// Clicks are blocked while the checks and insert run, so a second tap cannot
					// queue the same episode twice; initFailed restores clickability and
					// initSucess marks the block instead.
					ev.setClickable(false);
					QYFunctionUtils.initDownLoad(context, epis, new QYFunctionUtils.InitLoad() {
						@Override
						public void initSucess() {
							markerTVDownload(context,block,episodeView);
						}
						@Override
						public void initFailed() {
							ev.setClickable(true);
						}
					});
				}
			});
			block.addView(episodeView);
			// indexOf compares tvid strings with equals, so a match needs identical text.
			if (downloadeds.indexOf(epis.getTVId()) >= 0) {
				markerTVDownload(context,block,episodeView);
			}
			TableRow.LayoutParams tl = new TableRow.LayoutParams(bwidth, bheight);
			tl.setMargins(QYUtils.dipToPx(context, 2), QYUtils.dipToPx(context, 4), QYUtils.dipToPx(context, 2), QYUtils.dipToPx(context, 0));
			line.addView(block, tl);
		}
	}

	/**
	 * Adds the downloaded icon at the block's right edge and disables the button, for both the
	 * success callback and episodes found already queued.
	 */
	static void markerTVDownload(Context context,RelativeLayout block,Button episodeView){
		ImageView downloaded = new ImageView(context);
		RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
		downloaded.setLayoutParams(rLayoutParams);
		downloaded.setImageResource(R.drawable.detail_episode_downloaded);
		block.addView(downloaded);
		episodeView.setEnabled(false);
	}

	/**
	 * 获取下载录制集<p>
	 * linear layout
	 * 
	 */
	private static void initDownloadRecordEpisodeList(final Context context, LinearLayout linearLayout, Album album) {
		linearLayout.setVisibility(View.VISIBLE);
		List<String> downloadeds = QYFunctionUtils.getDownloadEpisodes(context, album);
		if (album != null) {
			List<Episode> episodes = album.getEpisodes();
			int siz = 0;
			if (episodes != null) {
				siz = episodes.size();
			}
			for (int i = 0; i < siz; i++) {
				final RelativeLayout line = new RelativeLayout(context);
				final Episode episode = episodes.get(i);
				final TextView episodeView = new TextView(context);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				episodeView.setLayoutParams(layoutParams);
				episodeView.setGravity(Gravity.CENTER_VERTICAL);
				String text = new StringBuilder(context.getString(R.string.detail_episode_list_prefix )).append(QYFunctionUtils.formatSequence(i)).append(DIVIDE).append(episode.getTVName()).toString();
				episodeView.setText(text);
				episodeView.setSingleLine();
				episodeView.setTag(episode.getTVId());// 设置视频的生成id
				episodeView.setTextSize(17);
				episodeView.setTextColor(Color.WHITE);
				episodeView.setBackgroundResource(R.drawable.button_detail_episode);
				episodeView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final View ev = v;
						ev.setClickable(false);
						QYFunctionUtils.initDownLoad(context, episode, new QYFunctionUtils.InitLoad() {
							@Override
							public void initSucess() {
								markerRecordDownload(context,line,episodeView);
							}

							@Override
							public void initFailed() {
								ev.setClickable(true);
							}
						});
					}
				});
				line.addView(episodeView, new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				if (downloadeds.indexOf(episode.getTVId()) >= 0) {
					QYFunctionUtils.markerRecordDownload(context, line, episodeView);
				}
				LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				ll.topMargin = QYUtils.dipToPx(context, 10);
				linearLayout.addView(line, ll);
			}
		}
	}

	/**
	 * Converts a zero-based index to a one-based label padded to two digits: 0 gives "01", 8 gives
	 * "09", 9 gives "10", 99 gives "100" unchanged.
	 */
	private static String formatSequence(int i) {
		String seq = String.valueOf(i + 1);
		if (seq.length() == 1) {
			seq = SEQUENCE_PREFIX + "" + seq;
		}
		return seq;
	}

	/**
	 * Same marker as markerTVDownload, for the text rows of the list layout.
	 */
	static void markerRecordDownload(Context context,RelativeLayout line,TextView episodeView){
		ImageView downloaded = new ImageView(context);
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		rl.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
		downloaded.setLayoutParams(rl);
		downloaded.setImageResource(R.drawable.detail_episode_downloaded);
		line.addView(downloaded);
		episodeView.setEnabled(false);
	}

	/**
	 * True only when the episode count text parses to exactly 1; false for a null album;
	 * non-numeric or null text throws NumberFormatException.
	 */
	public static boolean hasSingEpisode(Album album) {
		boolean isSingle = false;
		if(album!=null){
			String episodeCount = album.getEpisodeCount();
			int count = Integer.valueOf(episodeCount);
			if(count == 1){
				isSingle = true;
			}
		}
		return isSingle;
	}
	
	/**
	 * File names in the "more" directory, shared by saveMoreInfo and the two readers below.
	 */
	public static final String MORE_ABOUT = "about";
	public static final String MORE_HELP = "help";
	/**
	 * 删除已经存在的序列化文件，然后存储最新的关于和帮助信息的序列化文件
	 */
	public static void saveMoreInfo(Context context, VideoInfoPicker dataPacker) {
		Map<String, String> m = dataPacker.getAboutInformation();
		List<Map<String, String>> l = dataPacker.getHelpInformation();
		File more_about = new File(QYUtils.getMoreDir(context), MORE_ABOUT);
		File more_help = new File(QYUtils.getMoreDir(context), MORE_HELP);
		if (more_about.exists()) {
			more_about.delete();
		}
		if (more_help.exists()) {
			more_help.delete();
		}
		try {
			write(m, more_about);
			write(l, more_help);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 获取关于信息
	 * 
	 * @param context
	 * @return
	 */
	public static Map<String, String> readMoreAbout(Context context) {
		Map<String, String> m = null;
		try {
			File f = new File(QYUtils.getMoreDir(context), MORE_ABOUT);
			if (f.exists()) {
				ObjectInputStream ins = new ObjectInputStream(new FileInputStream(f));
				m = (Map<String, String>) ins.readObject();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return m;
	}
	/**
	 * 获取帮助信息
	 * 
	 * @param context
	 * @return
	 */
	public static List<Map<String, String>> readMoreHelp(Context context) {
		List<Map<String, String>> m = null;
		try {
			File f = new File(QYUtils.getMoreDir(context), MORE_HELP);
			if (f.exists()) {
				ObjectInputStream ins = new ObjectInputStream(new FileInputStream(f));
				m = (List<Map<String, String>>) ins.readObject();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return m;
	}
	

	/**
	 * Canonical paths resolve ".." and links before comparing; the trailing separator keeps
	 * "/d/coll" from matching "/d/coll2/x". An IOException yields false, so callers skip the file
	 * operation.
	 */
	private static boolean isInDirectory(File dir, File f) {
		try {
			String base = dir.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Serializes one object to the file, replacing previous content; the object must be
	 * Serializable, or writeObject throws NotSerializableException.
	 */
	private static void write(Object m,File f) throws FileNotFoundException, IOException {
		ObjectOutputStream ops;
		ops = new ObjectOutputStream(new FileOutputStream(f));
		ops.writeObject(m);
		ops.close();
	}
}
