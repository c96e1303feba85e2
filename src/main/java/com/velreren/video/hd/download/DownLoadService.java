/*
 * Downloads queued videos one at a time. Each command from onStartCommand and each broadcast the
 * receiver gets ends in startNext, startLoad or stopLoad. startNext takes the oldest unfinished
 * waiting row from the download table and hands it to a VideoLoader. That loader's listeners write
 * progress and completion back to the row and notify the loading screen if it is open; completion
 * and errors then chain to the next row. loader and currentTVId mark the one running task. Each
 * listener keeps the loader it was created for, so callbacks from a replaced loader do not chain
 * or stop anything.
 */
package com.velreren.video.hd.download;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.velreren.video.hd.data.QYVideoDataProvider;
import com.velreren.video.hd.data.SharedPreferencesService;
import com.velreren.video.hd.meta.TVHold;
import com.velreren.video.hd.myqiyi.DownLoadLoadingActivity;
import com.velreren.video.hd.utils.NetWorkTypeUtils;
import com.velreren.video.hd.utils.QYFunctionUtils;
import com.velreren.video.hd.utils.QYUIController;

/**
 * 下载服务：按创建时间依次下载下载表中等待(state=0)的视频，一次只下载一个<p>
 * 通过VideoLoader完成断点续传，进度写回下载表并通知下载中界面
 */
public class DownLoadService extends Service {
	private static final String TAG = "DownLoadService";

	/**
	 * Intent extra naming the command; a null intent, a missing command or an unknown one falls
	 * through to the auto-start branch.
	 */
	public static final String COMMAND = "command";
	public static final String COMMAND_AUTO_START = "command.auto.START";
	public static final String COMMAND_SPECIFY_START = "command.specify.START";
	public static final String COMMAND_PAUSE = "command.PAUSE";

	public static final String ACTION_FACADE_LOADING_START = "com.velreren.video.action.facadeLoading.START";
	public static final String ACTION_DELETE_ITEM = "com.velreren.video.action_DELETE_ITEM";
	public static final String ACTION_CANCEL_3G = "com.velreren.video.action.cancle.3g.DOWNLAOD";
	public static final String ACTION_CONTINUE_3G = "com.velreren.video.action.continue.3g.DOWNLAOD";

	/** 服务处理完一条命令后置为true，下载中界面据此放开暂停/继续按钮 */
	public static boolean initFinish = true;

	/**
	 * Non-null while a download runs; startNext and the specify-start branch both refuse to start
	 * another while it is set.
	 */
	private VideoLoader loader;
	private String currentTVId;
	private String currentTVName;
	/** 最近一次写入数据库的百分比 */
	private int savedPercent = -1;
	/**
	 * Created with the service, so error callbacks posted here run their cleanup on the service's
	 * thread rather than the loader's.
	 */
	private Handler handler = new Handler();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_FACADE_LOADING_START);
		filter.addAction(ACTION_DELETE_ITEM);
		filter.addAction(ACTION_CANCEL_3G);
		filter.addAction(ACTION_CONTINUE_3G);
		registerReceiver(receiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String command = intent == null ? null : intent.getStringExtra(COMMAND);
		if (COMMAND_PAUSE.equals(command)) {
			String tvId = intent.getStringExtra("tvId");
			// Only a pause of the running task stops anything here; a pause for any other tvId is
			// ignored by the service.
			if (tvId != null && tvId.equals(currentTVId)) {
				stopLoad();
				startNext();
			}
		} else if (COMMAND_SPECIFY_START.equals(command)) {
			// A specific start is dropped while another download runs or the network rules forbid
			// downloading.
			if (loader == null && canDownload()) {
				startLoad(intent.getStringExtra("tvId"), intent.getStringExtra("url"), intent.getStringExtra("tvName"));
			}
		} else {
			startNext();
		}
		initFinish = true;
		// The system does not restart the service with a null intent after killing it.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Caught because unregisterReceiver throws if the receiver is no longer registered.
			unregisterReceiver(receiver);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		stopLoad();
		initFinish = true;
	}

	/**
	 * 无网络，或在移动网络下而设置中不允许下载时，不开始下载
	 */
	private boolean canDownload() {
		NetworkInfo info = NetWorkTypeUtils.getAvailableNetWorkInfo(this);
		if (info == null) {
			return false;
		}
		// Wi-Fi and other non-mobile networks always allow downloading; on mobile it depends on
		// the isDownloadPermitTip preference.
		return info.getType() != ConnectivityManager.TYPE_MOBILE || new SharedPreferencesService(this).isDownloadPermitTip();
	}

	/**
	 * 取下一个等待中的任务开始下载，没有任务时结束服务
	 */
	private void startNext() {
		// Returns without stopping the service, so a later continue or command can still start the
		// queue.
		if (loader != null || !canDownload()) {
			return;
		}
		// Ordered by createtime, so the oldest waiting, unfinished row goes first.
		Cursor cursor = getContentResolver().query(QYVideoDataProvider.DOWNLOAD_URI, QYVideoDataProvider.COLUMNS_DOWNLOAD,
				"finish <> 1 AND state = ?", new String[] { String.valueOf(QYVideoDataProvider.DownLoad.State.WAIT) }, "createtime");
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					startLoad(cursor.getString(cursor.getColumnIndex("tvid")), cursor.getString(cursor.getColumnIndex("url")),
							cursor.getString(cursor.getColumnIndex("tvname")));
					return;
				}
			} finally {
				cursor.close();
			}
		}
		// Reached when the query yields no cursor or no waiting rows, so an empty queue ends the
		// service.
		stopSelf();
	}

	private void startLoad(final String tvId, String url, String tvName) {
		final String path;
		// If the loader cannot be set up, the row is paused. That takes it out of startNext's
		// query, so the next call does not pick the same row in an endless loop.
		try {
			path = VideoUtils.getExternalStorageFilePath(url, tvName);
			loader = new VideoLoader(url, this, true);
			loader.setPath(path);
			loader.setEpisodeName(tvName);
			loader.setEpisodeId(tvId);
		} catch (Exception e) {
			Log.e(TAG, "init loader fail: " + url);
			loader = null;
			pauseRow(tvId);
			startNext();
			return;
		}
		// Captured so each listener can tell whether it still belongs to the current download.
		final VideoLoader mLoader = loader;
		currentTVId = tvId;
		currentTVName = tvName;
		// Reset so the first progress callback of a new task always writes to the table.
		savedPercent = -1;
		mLoader.setOnLoadingUpdateListener(new VideoLoader.OnLoadingUpdateListener() {
			@Override
			public void onLoadingUpdate(float p) {
				if (mLoader != loader) {
					return;
				}
				postToLoadingActivity(DownLoadLoadingActivity.LOADING_RATE_WHAT, tvId, p);
				// p is a 0–1 fraction, and the row is written only when the whole percent changes.
				// For example, 0.423 writes rate 0.423 at 42, and a later 0.428 also gives 42 and
				// is skipped.
				int percent = (int) (p * 100);
				if (percent != savedPercent) {
					savedPercent = percent;
					ContentValues values = new ContentValues();
					values.put("rate", p);
					updateRow(tvId, values);
				}
			}
		});
		mLoader.setOnCompletionListener(new VideoLoader.OnCompletionListener() {
			@Override
			public void onCompletion() {
				// The row is always marked finished, even for a loader that is no longer current;
				// only the current loader chains to the next task.
				ContentValues values = new ContentValues();
				values.put("rate", 1.0f);
				values.put("finish", 1);
				values.put("path", path);
				updateRow(tvId, values);
				postToLoadingActivity(DownLoadLoadingActivity.LOADING_RATE_WHAT, tvId, 1.0f);
				if (mLoader == loader) {
					loader = null;
					currentTVId = null;
					startNext();
				}
			}
		});
		mLoader.setOnErrorListener(new VideoLoader.OnErrorListener() {
			@Override
			public void error(final int errorType) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Log.e(TAG, "download error " + errorType + " tvId " + tvId);
						// 出错的任务置为暂停，由用户手动继续，避免反复重试
						pauseRow(tvId);
						if (mLoader == loader) {
							stopLoad();
							startNext();
						}
					}
				});
			}
		});
		try {
			mLoader.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		postToLoadingActivity(DownLoadLoadingActivity.LOADING_INIT_WHAT, tvId, 0);
	}

	/**
	 * 停止当前下载并保存断点(.xml)
	 */
	private void stopLoad() {
		if (loader != null) {
			try {
				loader.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		loader = null;
		currentTVId = null;
		currentTVName = null;
	}

	private void pauseRow(String tvId) {
		ContentValues values = new ContentValues();
		// Once paused, the row no longer matches startNext's state filter until the user resumes
		// it.
		values.put("state", QYVideoDataProvider.DownLoad.State.PAUSE);
		updateRow(tvId, values);
	}

	private void updateRow(String tvId, ContentValues values) {
		// Updates every row with this tvid.
		getContentResolver().update(QYVideoDataProvider.DOWNLOAD_URI, values, "tvid = ?", new String[] { tvId });
	}

	private void postToLoadingActivity(int what, String tvId, float rate) {
		// No loading screen is open, so there is nothing to notify.
		DownLoadLoadingActivity activity = QYUIController.getLoadingActivity();
		if (activity == null) {
			return;
		}
		Message msg = activity.getHandler().obtainMessage(what);
		Bundle data = new Bundle();
		data.putString("tvId", tvId);
		data.putFloat("rate", rate);
		msg.setData(data);
		msg.sendToTarget();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (ACTION_FACADE_LOADING_START.equals(action)) {
				if (currentTVId != null) {
					postToLoadingActivity(DownLoadLoadingActivity.LOADING_INIT_WHAT, currentTVId, 0);
				}
			} else if (ACTION_DELETE_ITEM.equals(action)) {
				TVHold hold = (TVHold) intent.getSerializableExtra("tvHold");
				// Only deletion of the running item needs work here, compared by the string form
				// of TVId.
				if (hold != null && String.valueOf(hold.TVId).equals(currentTVId)) {
					final VideoLoader deleted = loader;
					final String tvName = currentTVName;
					stopLoad();
					// 断点文件在停止线程中写出，写完后再删除该视频的全部文件
					new Thread() {
						public void run() {
							// Waits at most 50 × 100 ms = 5 s for the stopped loader to finish
							// before its files are removed.
							for (int i = 0; i < 50 && deleted.isLoading(); i++) {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
								}
							}
							QYFunctionUtils.deleteLoadFile(tvName);
						}
					}.start();
					startNext();
				}
			} else if (ACTION_CANCEL_3G.equals(action)) {
				// Cancel only stops the running download if the current network now forbids
				// downloading; the null tvId tells the screen that nothing is loading.
				if (loader != null && !canDownload()) {
					stopLoad();
					postToLoadingActivity(DownLoadLoadingActivity.LOADING_INIT_WHAT, null, 0);
				}
			} else if (ACTION_CONTINUE_3G.equals(action)) {
				startNext();
			}
		}
	};
}
