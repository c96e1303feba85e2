/*
 * Plays one online episode at a time through the MP4 view and is reused for later episodes.
 * initPlay resets the per-episode state and registers the connectivity receiver on its first call.
 * It then resolves the address on a worker thread and posts the result back through the handler.
 * Preparing seeks to the saved position and starts a progress tick every 500 ms. Completion saves
 * a finished record, then either requests the next episode or closes the screen. onPause and
 * onResume carry the position across through pausedPosition, and onDestroy saves the reached
 * position only once playback has started.
 */
package com.velreren.video.hd.play;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velreren.video.hd.R;
import com.velreren.video.hd.data.VideoInfoPicker;
import com.velreren.video.hd.meta.Album;
import com.velreren.video.hd.meta.Episode;
import com.velreren.video.hd.meta.NetData;
import com.velreren.video.hd.meta.PlayInfo;
import com.velreren.video.hd.meta.VideoResource;
import com.velreren.video.hd.myqiyi.HistoryActivity;
import com.velreren.video.hd.receiver.NetWorkPlayBroadcastReceiver;
import com.velreren.video.hd.utils.QYUIController;
import com.velreren.video.hd.utils.RequestNextTask;

/**
 * 在线MP4播放：取得剧集的MP4实际地址后用VideoView播放，带播放/暂停、进度条、时间和音量条(SoundView)<p>
 * 播完自动播放下一集，退出时保存播放记录，网络变化时由NetWorkPlayBroadcastReceiver处理
 */
public class PrimaryPlayController implements VideoPlayActivity.PlayController {
	private static final int PROGRESS_CHANGED = 0;
	private static final int HIDE_CONTROLBAR = 1;
	/**
	 * Milliseconds after the last interaction before the control bar and volume view are hidden.
	 */
	private static final int HIDE_DELAY_TIME = 5000;

	protected Activity activity;
	protected VideoView videoView;
	private View loadingView;
	private TextView loadingText;
	private View controlBar;
	private ImageButton playButton;
	private SeekBar seekBar;
	private TextView playedText;
	private TextView durationText;
	private TextView titleText;
	private View soundView;

	private Album album;
	private Episode episode;
	private PlayInfo playInfo;
	private NetWorkPlayBroadcastReceiver netWorkReceiver;
	private boolean error;
	/** 本集是否已开始播放，开始后退出才记录播放历史 */
	private boolean played;
	/** 已播放到的位置(ms) */
	private int position;
	/** 首次准备好后跳到的位置(播放历史) */
	private int seekWhenPrepared;
	/** 界面暂停时的位置，-1表示不需要恢复 */
	private int pausedPosition = -1;

	/**
	 * Bound to the looper of the thread that builds the controller; it carries the progress ticks,
	 * the auto-hide and the posted play address.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PROGRESS_CHANGED:
				// The tick keeps rescheduling itself while paused and only refreshes while
				// playing; only onPlayCompletion and onDestroy stop the chain.
				if (videoView.isPlaying()) {
					position = videoView.getCurrentPosition();
					seekBar.setProgress(position);
					playedText.setText(formatTime(position));
				}
				sendEmptyMessageDelayed(PROGRESS_CHANGED, 500);
				break;
			case HIDE_CONTROLBAR:
				controlBar.setVisibility(View.GONE);
				soundView.setVisibility(View.GONE);
				break;
			}
		}
	};

	public PrimaryPlayController(View root, Activity activity) {
		this.activity = activity;
		videoView = (VideoView) root.findViewById(R.id.mp4_video_view);
		loadingView = root.findViewById(R.id.loading_progress_view);
		loadingText = (TextView) root.findViewById(R.id.loading_text);
		controlBar = root.findViewById(R.id.player_controlbar);
		playButton = (ImageButton) root.findViewById(R.id.btn_play);
		seekBar = (SeekBar) root.findViewById(R.id.seekbar);
		playedText = (TextView) root.findViewById(R.id.has_played);
		durationText = (TextView) root.findViewById(R.id.duration);
		titleText = (TextView) root.findViewById(R.id.video_title);
		soundView = root.findViewById(R.id.view_volumn);

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				loadingView.setVisibility(View.GONE);
				int duration = videoView.getDuration();
				// The bar's maximum is the duration in ms, so progress, position and seekTo all
				// share one unit.
				seekBar.setMax(duration);
				durationText.setText(formatTime(duration));
				// A one-shot jump to the history position; it is reset to 0 so it applies only to
				// the first prepare after initPlay.
				if (seekWhenPrepared > 0) {
					videoView.seekTo(seekWhenPrepared);
					seekWhenPrepared = 0;
				}
				// From here on, onDestroy saves the reached position as history.
				played = true;
				playButton.setImageResource(R.drawable.btn_pause);
				// Removing the pending tick first keeps a single 500 ms chain running.
				handler.removeMessages(PROGRESS_CHANGED);
				handler.sendEmptyMessage(PROGRESS_CHANGED);
				showControlBar();
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				playButton.setImageResource(R.drawable.btn_play);
				onPlayCompletion();
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				showErrorDialog(R.string.msg_error);
				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// the completion listener.
				return true;
			}
		});
		videoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (controlBar.getVisibility() == View.VISIBLE) {
					controlBar.setVisibility(View.GONE);
					soundView.setVisibility(View.GONE);
				} else {
					showControlBar();
				}
			}
		});
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (videoView.isPlaying()) {
					videoView.pause();
					playButton.setImageResource(R.drawable.btn_play);
				} else {
					videoView.start();
					playButton.setImageResource(R.drawable.btn_pause);
				}
				showControlBar();
			}
		});
		root.findViewById(R.id.btn_mute).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				soundView.setVisibility(soundView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				showControlBar();
			}
		});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					playedText.setText(formatTime(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Holds the bar open while dragging; onStopTrackingTouch restarts the countdown
				// through showControlBar.
				handler.removeMessages(HIDE_CONTROLBAR);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Updating position here lets onDestroy save the spot the user dragged to even
				// before the next tick.
				position = seekBar.getProgress();
				videoView.seekTo(position);
				showControlBar();
			}
		});
	}

	@Override
	public void initPlay(Album album, Episode episode, PlayInfo playInfo, String path) {
		if (playInfo == null && album != null && episode != null) {
			playInfo = QYUIController.getPlayInfoFromAlbum(album, episode);
		}
		this.album = album;
		this.episode = episode;
		this.playInfo = playInfo;
		// Every per-episode flag is reset so a new call does not inherit the previous episode's
		// state.
		error = false;
		played = false;
		position = 0;
		pausedPosition = -1;
		// For example, a saved position of 90000 ms makes the first prepare seek to 90000; zero or
		// less starts from the beginning.
		seekWhenPrepared = playInfo != null && playInfo.getPlayPosition() > 0 ? (int) playInfo.getPlayPosition() : 0;
		// Registered only once per controller and unregistered in onDestroy.
		if (netWorkReceiver == null) {
			netWorkReceiver = new NetWorkPlayBroadcastReceiver(videoView, activity, this);
			activity.registerReceiver(netWorkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		videoView.stopPlayback();
		setTitle(episode != null ? episode.getTVName() : playInfo != null ? playInfo.getTvName() : album != null ? album.getTitle() : null);
		showLoading();
		// The album lookup does network I/O, so it runs off the UI thread; the result comes back
		// through the handler before any view is touched.
		new Thread() {
			public void run() {
				final String url = getPlayUrl();
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (url == null) {
							showErrorDialog(R.string.msg_play_no_address_tip);
						} else {
							play(url);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * 在工作线程中执行：只有播放信息(如播放历史)时先取专辑信息找到该集，再由该集的MP4资源取得实际地址
	 */
	private String getPlayUrl() {
		// Only an episode without resources needs the album lookup; album and episode are replaced
		// only when an episode with the same tv id is found.
		if (episode == null || episode.getmResList() == null) {
			String albumId = playInfo != null ? playInfo.getAlbumId() : album != null ? album.getId() : null;
			String tvId = episode != null ? episode.getTVId() : playInfo != null ? playInfo.getTvId() : null;
			NetData netData = albumId == null ? null : new VideoInfoPicker().parseAlbumInfo(activity, albumId);
			if (netData != null && netData.content != null && ((Album) netData.content).getEpisodes() != null) {
				for (Episode ep : ((Album) netData.content).getEpisodes()) {
					if (ep.getTVId() != null && ep.getTVId().equals(tvId)) {
						album = (Album) netData.content;
						episode = ep;
						break;
					}
				}
			}
		}
		if (episode == null || episode.getmResList() == null) {
			return null;
		}
		String value = null;
		// The loop does not stop early, so when several entries are MP4 the last one is used.
		for (VideoResource res : episode.getmResList()) {
			if ("MP4".equals(res.getmType())) {
				value = res.getmValue();
			}
		}
		return value == null ? null : QYUIController.getActualMp4Url(value);
	}

	protected void play(String url) {
		videoView.setVideoPath(url);
		videoView.start();
	}

	protected void setTitle(String title) {
		titleText.setText(title);
	}

	protected void showLoading() {
		loadingText.setText(R.string.loading_video);
		loadingView.setVisibility(View.VISIBLE);
	}

	/**
	 * 播放完成：记录本集已看完，有下一集时播放下一集，否则退出
	 */
	protected void onPlayCompletion() {
		handler.removeMessages(PROGRESS_CHANGED);
		// Records the episode as finished before any switch to the next one.
		saveHistory(HistoryActivity.VIDEO_HISTORY_FINISH);
		// Cleared so that onDestroy does not overwrite the finished record with a plain position.
		played = false;
		boolean hasNext;
		if (album != null && episode != null) {
			try {
				// Order and count are numeric strings: order "3" with count "10" has a next
				// episode, and a non-numeric value ends playback.
				hasNext = Integer.valueOf(episode.getOrder()) < Integer.valueOf(album.getEpisodeCount());
			} catch (NumberFormatException e) {
				hasNext = false;
			}
		} else {
			hasNext = playInfo != null && !playInfo.isLastOrder();
		}
		if (hasNext) {
			// When hasNext came from the playInfo branch, playInfo is non-null, so these fallbacks
			// cannot dereference null.
			String albumId = album != null ? album.getId() : playInfo.getAlbumId();
			String tvId = episode != null ? episode.getTVId() : playInfo.getTvId();
			new RequestNextTask(activity, this, loadingView, loadingText).execute(albumId, tvId);
		} else {
			activity.finish();
		}
	}

	private void saveHistory(int playedTime) {
		if (album != null || playInfo != null) {
			new PlayHandle(activity, album, episode, playInfo).savePlayTrace(System.currentTimeMillis(), playedTime);
		}
	}

	private void showControlBar() {
		controlBar.setVisibility(View.VISIBLE);
		// Removing the pending hide before re-sending restarts the full countdown on every
		// interaction.
		handler.removeMessages(HIDE_CONTROLBAR);
		handler.sendEmptyMessageDelayed(HIDE_CONTROLBAR, HIDE_DELAY_TIME);
	}

	protected void showErrorDialog(int messageId) {
		// The flag is set even when no dialog is shown, so isError still reports the failure.
		error = true;
		loadingView.setVisibility(View.GONE);
		// Skips the dialog when the activity is already finishing, since it would have no window
		// to attach to.
		if (activity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(activity).setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.msg_error_title).setMessage(messageId).setCancelable(false)
				.setPositiveButton(R.string.msg_error_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.finish();
					}
				}).show();
	}

	static String formatTime(int ms) {
		int seconds = ms / 1000;
		// For example, 3725000 ms gives 3725 s, which formats as 01:02:05.
		return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	public boolean isError() {
		return error;
	}

	/**
	 * 界面暂停时记住位置，恢复(且已解锁)时从该位置继续
	 */
	private void resume() {
		// -1 means nothing is waiting to resume; it is set back to -1 so a position is resumed
		// only once.
		if (pausedPosition >= 0) {
			videoView.seekTo(pausedPosition);
			videoView.start();
			playButton.setImageResource(R.drawable.btn_pause);
			pausedPosition = -1;
		}
	}

	@Override
	public void onResume() {
		KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
		// While the lock screen restricts input the video stays paused; invalidate resumes without
		// this check.
		if (!keyguardManager.inKeyguardRestrictedInputMode()) {
			resume();
		}
	}

	@Override
	public void invalidate() {
		resume();
	}

	@Override
	public void onPause() {
		// Only a playing video records pausedPosition, so a video the user paused stays paused
		// after onResume.
		if (videoView.isPlaying()) {
			position = videoView.getCurrentPosition();
			pausedPosition = position;
			videoView.pause();
			playButton.setImageResource(R.drawable.btn_play);
		}
	}

	@Override
	public void onDestroy() {
		// Drops pending ticks, the hide message and a play address that has not been delivered
		// yet.
		handler.removeCallbacksAndMessages(null);
		if (netWorkReceiver != null) {
			try {
				activity.unregisterReceiver(netWorkReceiver);
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
		// Saves the last known position only for an episode that has started and not completed.
		if (played) {
			saveHistory(position);
		}
		videoView.stopPlayback();
	}
}
