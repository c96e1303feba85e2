/*
 * Plays a transport-stream video in FFMpegMovieViewAndroid and lays a popup control bar over it,
 * with a seek bar, volume, resolution switch and episode gallery. Intent extras feed getUrl on a
 * worker thread. The resolved URL is posted back to the main thread for setVideoPath, and
 * onPrepared then seeks, starts playback and begins myHandler's progress and skip-end loops.
 * Episode changes, resolution changes and completion all share playedTime, mPositionWhenPaused and
 * the static position index. Broadcast receivers for screen, keyguard and volume events keep
 * playback and the UI in step. onDestroy saves the play trace and reports the VideoPing counters.
 */
package me.cyvavan.vplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.media.ffmpeg.FFMpegMovieViewAndroid;
import com.media.ffmpeg.FFMpegPlayer;
import com.velreren.video.hd.QYVideoPhoneApp;
import com.velreren.video.hd.R;
import com.velreren.video.hd.data.AlbumDataParser;
import com.velreren.video.hd.data.SharedPreferencesService;
import com.velreren.video.hd.data.VideoInfoPicker;
import com.velreren.video.hd.data.XMLDataGetter;
import com.velreren.video.hd.data.XMLDataParser;
import com.velreren.video.hd.meta.Album;
import com.velreren.video.hd.meta.Episode;
import com.velreren.video.hd.meta.NetData;
import com.velreren.video.hd.meta.PlayInfo;
import com.velreren.video.hd.meta.VideoResource;
import com.velreren.video.hd.play.PlayHandle;
import com.velreren.video.hd.utils.CustomDialogActivity;
import com.velreren.video.hd.utils.NetWorkTypeUtils;
import com.velreren.video.hd.utils.QYUIController;
import com.velreren.video.hd.utils.QYUtils;
import com.velreren.video.hd.utils.ScreenReceiver;
import com.velreren.video.hd.widget.QYAdapterView;
import com.velreren.video.hd.widget.QYGallery;
import com.velreren.video.hd.widget.QYSoundView;
import com.sg.evraren.debug.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

public class QYTSPlayer extends Activity {

 
	/**
	 * Broadcast action that HdmiBroadcastReceiver listens for; onCreate registers it and onDestroy
	 * unregisters it.
	 */
	private static final String EXTDISP_PUBLIC_STATE = "com.motorola.intent.action.externaldisplaystate";
	private static final String TAG = "QYTSPlayer";
	/**
	 * Message codes handled by myHandler. PROGRESS_CHANGED and PLAY_SKIP_END re-send themselves,
	 * so each runs as a repeating loop until its pending messages are removed.
	 */
	private static final int PROGRESS_CHANGED = 0;
	private static final int HIDE_CONTROLER = 1;
	private static final int BUFFER_PERCENT = 2;
    private static final int PLAY_SKIP_END = 4;
	/**
	 * Dialog id given to showDialog for the skip-start-and-end prompt built in onCreateDialog.
	 */
	private static final int SKIPSTARTANDEND = 6;
	/**
	 * Delay in milliseconds before a HIDE_CONTROLER message hides the control bar; used by
	 * hideControllerDelay and by the seek bar release.
	 */
	private static final int TIME = 6868;

	/**
	 * Flags passed to setVideoScale by the double-tap handler and by onPrepared.
	 */
	private static final int SCREEN_FULL = 0;
	private static final int SCREEN_DEFAULT = 1;
	private static final int VOTE_STATUS_SUCCESS = 0;
	private static final int VOTE_STATUS_FAIL = 1;
	private static final int VOTE_STATUS_DENY = 2;
	private static final int REQUEST_VOTE = 1;

	/**
	 * Rating buckets computed in setVoteInfo: a rating in (n-1, n] maps to n, and a rating of
	 * exactly 0 maps to 1.
	 */
	private static final int VOTE_STATUS_VALUE1 = 1;
	private static final int VOTE_STATUS_VALUE2 = 2;
	private static final int VOTE_STATUS_VALUE3 = 3;
	private static final int VOTE_STATUS_VALUE4 = 4;
	private static final int VOTE_STATUS_VALUE5 = 5;

	private static final int PLAY_POSITION_DELAY = 1000;

	/**
	 * Index of the playing episode in mEpisodeAdapter. It is static, so it outlives the activity
	 * instance, and onDestroy resets it to 0 only when a URL was resolved.
	 */
	private static int position = 0;

	/**
	 * Stream volume saved when muting. The volume keys restore it, and the volume receiver shows
	 * it while silent.
	 */
	public static int backupVolume = 0;

	/**
	 * Seek target in ms. It starts from the "playedPosition" extra and user drags on the seek bar
	 * update it. It becomes -1 when an episode switch starts and -2 when the last episode ends the
	 * activity.
	 */
	private static int mPositionWhenPaused = 0;

	/**
	 * Filled from the player or seek bar just before the activity finishes, through the back key
	 * or an error dialog.
	 */
	private static int mDuration = 0;
	
	private static int screenWidth = 0;

	private static int screenHeight = 0;

	/**
	 * Only used for video player control bar.
	 */
	private static int controlHeight = 0;
	/**
	 * Position in ms to restore after a pause, a resolution change or an unlock. The completion
	 * listener sets it to -1000, which onPause reads as playback finished.
	 */
	private int playedTime;
	
	private FFMpegMovieViewAndroid mVideoView = null;
	private View mProgressView = null;
	private TextView mLoading_text = null;
	private SeekBar seekBar = null;
	private TextView durationTextView = null;
	private TextView playedTextView = null;
	private GestureDetector mGestureDetector = null;// gesture detector

	private AudioManager mAudioManager = null;
	private int maxVolume = 0;
	private int currentVolume = 0;

	private ImageButton btnPlay = null;
	private ImageButton btnMute = null;
	private Button btnReturn = null;
	private Button btnScore = null;
	private Button btnDetail = null;

	private View controlView = null;
	private PopupWindow controler = null;

	private QYSoundView mVolumnView = null;

	private Album mCurrentAlbum = null;
	private String mCategoryId = null;
	private String mCurrentTVId = null;
	private Episode mCurrentEpisode = null;
	private int tv_duration = 0;

	private int mEpisodeCount = 0;
	private QYGallery mEpisodeView;
	private EpisodeListAdapter mEpisodeAdapter;

	private RatingBar videoRateBar = null;
	private TextView scorePageScore;
	private TextView scorePageVoteNum;

	/**
	 * Tracks whether the popup controller is currently sized on screen; onTouchEvent uses it to
	 * choose between showing and hiding.
	 */
	private boolean isControllerShow = true;
	private boolean isPaused = false;
	private boolean isFullScreen = false;
	private boolean isSilent = false;
	private boolean isDetailShow = false;
	private boolean isScoreShow = false;
    /**
     * Last positive player position, stored by PROGRESS_CHANGED; the error dialogs copy it into
     * mPositionWhenPaused before finishing.
     */
    private int mCurSeekBarProgress;
    /**
     * Duration captured in onPause; onResume and the unlock receiver seek only when it is
     * positive.
     */
    private float mTv_Duration;

	private View mControlbar = null;
	private View screen_background_black;

	/**
	 * Gates episode clicks. A click that starts a switch clears it, and only a completion callback
	 * with result 1 sets it again.
	 */
	private boolean mIsQuitOk = true;

	public static final String LINK = "link";		
	public static final String TITLE = "title";		

	private final boolean DEBUG = false;
	/**
	 * Dialog id used when getUrl yields no address.
	 */
	private final int PLAY_NO_ADDRESS = 1;
	/**
	 * Set by the first onPrepared, so that resuming from history and the skip prompt happen only
	 * once per activity.
	 */
	private boolean hasPlay = false;

	private boolean isOnline = true;
	/**
	 * Set when an episode switch replaces the source. Resume paths then call start explicitly
	 * instead of only seeking.
	 */
	private boolean isChangedVideo = false;
	private PlayInfo mPlayInfo;
	private boolean isFromHistory;
    private long startPlayTime = 0;    // 开始播放的时间戳
    private boolean playForRecord = false; // 正常播放 标记是否应该记录播放位置、播放时间
	private List<VideoResource> mVideoResource = new ArrayList<VideoResource>();
	private VideoResource currentVideoResource;
	private Button videoType;
	private LinearLayout videoTypeContent;
	private ImageView super_icon;
	private ImageView hd_icon;
	private ImageView standard_icon;
	private TextView super_text;
	private TextView hd_text;
	private TextView standard_text;
	private PlayHandle playHandle;
	private Episode mEpisode;
	private Album album;
	private LinearLayout mLayoutUp;
	private LinearLayout mLayoutDown;
	private	LinearLayout mLayoutMiddle;
	private LinearLayout mLinearLayout;
	private ImageView progressBg;
	private QYGallery movingGallery;
	private TextView hd_mLoading_text;
	private String mUrl;
	private String mCurrentCategoryId;
	private boolean isFormHistory = true;

	/**
	 * Also called by attemptSkipEnd with a null player and result 0. Result 1 only reopens episode
	 * clicks. Any other result saves the trace with playedTime -1000, then either plays the next
	 * episode or finishes the activity.
	 */
	private FFMpegPlayer.OnCompletionListener mCompletionListener = new FFMpegPlayer.OnCompletionListener() {
		public void onCompletion(FFMpegPlayer mp ,int result) {
			if(result == 1){
				mIsQuitOk = true;
			}else{
				playHandle = null;
			    if(album!= null && mCurrentEpisode != null){
			        // Builds a fresh PlayHandle for the episode that just ended, so the saved
			        // trace belongs to it and not to the episode the activity was opened with.
			        playHandle = new PlayHandle(QYTSPlayer.this, album, mCurrentEpisode, QYUIController.getPlayInfoFromAlbum(album,mCurrentEpisode));
			    }
			    // The value -1000 is passed to savePlayTrace and is later read by onPause as
			    // "already finished".
			    playedTime = -1000;
				startPlayTime = System.currentTimeMillis();
                if(playHandle != null){
                    playHandle.savePlayTrace(startPlayTime, playedTime);
                }
			    mPositionWhenPaused = -1;
			    hasPlay = false;
			    // Advances only while position is below the last index. For example, with 5
			    // episodes and position 3, index 4 plays next; when position is 4, the branch
			    // below finishes the activity.
			    if (mEpisodeAdapter != null && mEpisodeAdapter.getCount() > 0 && position < mEpisodeAdapter.getCount() - 1) { 
			    	mProgressView.setVisibility(View.VISIBLE);
					// The poller keeps the controls hidden until the new stream reports playing,
					// then shows them again.
					mHandler.postDelayed(mPlayingChecker, 250);
			    	position = position + 1; 
					mPositionWhenPaused = -1;
					mEpisodeView.setSelection(position);
					mCurrentEpisode = (Episode) mEpisodeAdapter.getItem(position);
					playedTime = 0;
					mCurrentTVId = mCurrentEpisode.getTVId();
					mVideoView.stopPlayback();
					// Resource lookup and URL resolution run off the main thread. Only
					// setVideoPath and start are posted back through mHandler, because they touch
					// the view. If the resource list is empty, get(0) throws inside this thread.
					new Thread(new Runnable() {
						public void run() {
							mVideoResource = QYUIController.getVideoResourceByTvID(mCurrentTVId);
							currentVideoResource = mVideoResource.get(0);
							String tvVid = currentVideoResource.getmValue();
							final String url = QYUIController.getActualTsUrl(tvVid);
							mHandler.post(new Runnable() {
								public void run() {
									try {
										mVideoView.setVideoPath(url);
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									} catch (IllegalStateException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									}
									mVideoView.start();
									isOnline = true;
									isChangedVideo = true;
								}
							});
						}

					}).start();
					
			    	return;
			    } else if (mEpisodeAdapter != null && position == mEpisodeAdapter.getCount() - 1) {
                    mPositionWhenPaused = -2;  
                    mVideoView.stopPlayback();
			        finish();
			        return;
			    }else{
			        mPositionWhenPaused = -2;  
			    	mVideoView.stopPlayback();
			        finish();
			        return;
			    }
			}
			
		}
	};
	
	/**
	 * Driven by screen-off events: it polls once per second until the keyguard is active, then
	 * releases the player through releaseOnKeyPower and stops polling. A screen-on event removes
	 * any pending poll.
	 */
	private Handler lockHandler = new Handler(){
	
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_CHECK_LOCK:
				if(isLock()){
					removeMessages(WHAT_CHECK_LOCK);
					nowAction = null;
					Log.d( nowAction);
					mVideoView.releaseOnKeyPower();
					return;
				}else{
					this.sendEmptyMessageDelayed(WHAT_CHECK_LOCK, 1000);
				}
 
				break;

			}

		};

	};
	
	/**
	 * 锁屏\解锁 处理
	 */
	BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
 
		@Override
		public void onReceive( final Context context,  final Intent intent) {
			 
			if(intent.getAction().equals(Intent.ACTION_USER_PRESENT)){
				nowAction = null;
			   	Log.d( nowAction);
				mVideoView.openVideoOnResume();
				
				// 正常操作
				if(mVideoView != null)
				{
					// 优先检测网络
					NetworkInfo netInfo = NetWorkTypeUtils
							.getAvailableNetWorkInfo(QYTSPlayer.this);
					// With no network the error dialog (id 0) appears, but the restore steps below
					// still run.
					if (netInfo == null) {
						mProgressView.setVisibility(View.GONE);
						showDialog(0);
					}
					
					if (mUrl != null) {
						btnPlay.setImageResource(R.drawable.btn_pause);
						cancelDelayHide();
						// Same source: only seek back to playedTime. Changed source: seek and
						// start only if the screen was on before; otherwise just clear the flag.
						if(!isChangedVideo){
							if (playedTime > 0 && mTv_Duration > 0) {
								
								mVideoView.seekTo(playedTime);
								Log.d("seekTo(playedTime) = " + playedTime);
							}
						}else{
							if (ScreenReceiver.wasScreenOn) {
								if (playedTime > 0 && mTv_Duration > 0) {
									mVideoView.seekTo(playedTime);
									Log.d("seekTo(playedTime) = " + playedTime);
								}
								mVideoView.start();
							}else{
								isChangedVideo = false;
							}
						}
					} 
				}
			}else if(Intent.ACTION_SCREEN_OFF.equalsIgnoreCase(intent.getAction())){
				// Remembered so that onResume knows the unlock path will handle restoring
				// playback.
				nowAction = Intent.ACTION_SCREEN_OFF;
		    	Log.d( nowAction);
		    	lockHandler.sendEmptyMessage(WHAT_CHECK_LOCK);
			}else if(Intent.ACTION_SCREEN_ON.equalsIgnoreCase(intent.getAction())){
		    	nowAction = Intent.ACTION_SCREEN_ON;
		    	Log.d( nowAction);
		    	lockHandler.removeMessages(WHAT_CHECK_LOCK);
			}
			 
		}
	};
	  /**
	   * Message code for lockHandler. As a compile-time constant it can be used in the switch
	   * above its declaration.
	   */
	  protected static final int WHAT_CHECK_LOCK = 0x0;
	private BroadcastReceiver mReceiver;
	private MovingThread mThread;
    Handler mHandler = new Handler();
    /**
     * Last screen event seen: SCREEN_OFF, SCREEN_ON, or null after unlock. onResume reads it to
     * decide whether to restore playback itself.
     */
    private String nowAction = null;

	/**
	 * Polls until playback starts, then shows the controller and the episode bar.
	 */
	Runnable mPlayingChecker = new Runnable() {
		// Re-posts itself every 250 ms while not playing, keeping the episode bar invisible and
		// the window fullscreen. The first tick on which isPlaying is true stops the loop, sets
		// playForRecord so onDestroy saves history, and reveals the controls. Several posts can be
		// queued at once; each stops on its own once playback runs, and onDestroy removes them.
		public void run() {
				if (mVideoView.isPlaying()) {
					mEpisodeView.setVisibility(View.VISIBLE);
					progressBg.setVisibility(View.GONE);
					
					// 记录播放位置、播放时间
					playForRecord = true;
					
					mProgressView.setVisibility(View.GONE);
					showController();
                    mVideoView.setVisibility(View.VISIBLE);
                    if(mEpisodeView != null)mEpisodeView.setVisibility(View.VISIBLE);
					if (mControlbar != null) {
						mControlbar.setVisibility(View.VISIBLE);
						getWindow().clearFlags(
								WindowManager.LayoutParams.FLAG_FULLSCREEN);
					}
					if (mCurrentAlbum != null) {
						List<Episode>  eps = mCurrentAlbum.getEpisodes();
						// Albums with at most one episode drop the background behind the gallery,
						// since no gallery is shown.
						if(eps != null && eps.size() <= 1){
							screen_background_black.setBackgroundDrawable(null);
						}else{
							screen_background_black
							.setBackgroundResource(R.color.transparent_bg);
						}
					}
				} else {
					if(mEpisodeView != null) {
						mEpisodeView.setVisibility(View.INVISIBLE);
						screen_background_black.setBackgroundDrawable(null);
					}
					if (mControlbar != null) {
						mControlbar.setVisibility(View.GONE);
						getWindow().addFlags(
								WindowManager.LayoutParams.FLAG_FULLSCREEN);
					}
					mHandler.postDelayed(mPlayingChecker, 250);
				}
		}
	};
	private boolean isAlreadyUpdateDB = true;

	/**
	 * Keeps the volume view in step with system volume broadcasts. While muted it shows
	 * backupVolume rather than the real stream level, which is zero.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) 
			{
				if(isSilent)
				{
					mVolumnView.setVolumn(backupVolume);
				}
				else
				{
					currentVolume = mAudioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC);
					mVolumnView.setVolumn(currentVolume);
				}
			}
		}
	};

	QYAdapterView.OnItemClickListener mEpisodeListListener = new QYAdapterView.OnItemClickListener() {

		// Switches to the clicked episode: it records the index in the static position, shows the
		// loading view with the poller, and resolves the new URL on a worker thread. The parameter
		// position shadows the static field, hence the qualified assignment.
		public void onItemClick(QYAdapterView<?> parent, View view,
				int position, long id) {

			// Further clicks are ignored until the completion listener reports result 1, so only
			// one switch is in flight at a time.
			if (mIsQuitOk) {
				mIsQuitOk = false; // 播放完成，需要等待重新开始播放

				// 提醒用户，媒体文件正在加载请稍候……
				mLoading_text.setText(R.string.loading_video);
				mPositionWhenPaused = -1;
				playedTime = 0;
				QYTSPlayer.position = position;
				mProgressView.setVisibility(View.VISIBLE);
				mHandler.postDelayed(mPlayingChecker, 250);
				mEpisodeView.setSelection(position);
				view.setSelected(true);
				mCurrentEpisode = (Episode) mEpisodeAdapter.getItem(position);
				mCurrentTVId = mCurrentEpisode.getTVId();
				new Thread(new Runnable() {

					public void run() {
						// The stop, lookup and restart happen only when XMLDataGetter.ISPlayTS is
						// set; any exception in the lookup is printed and the switch is dropped.
						if(XMLDataGetter.ISPlayTS){
						try {
							mVideoView.stopPlayback();
							mVideoResource = QYUIController.getVideoResourceByTvID(mCurrentTVId);
							currentVideoResource = mVideoResource.get(0);
							String tvVid = currentVideoResource.getmValue();
							final String url = QYUIController.getActualTsUrl(tvVid);
							mHandler.post(new Runnable() {
								public void run() {
									try {
										mVideoView.setVideoPath(url);
									} catch (IllegalArgumentException e) {
										e.printStackTrace();
									} catch (IllegalStateException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									}
									mVideoView.start();
								}
							});

						} catch (Exception e) {
							e.printStackTrace();
						}
						}
					}

				}).start();
                // These flags are set on the main thread right after the worker starts, before its
                // URL is ready.
                isOnline = true;
				isChangedVideo = true;
			}
		}
	};

	Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PROGRESS_CHANGED:
				// 获取当前进度并更新进度条
				int pos = mVideoView.getCurrentPosition();
				if (pos > 0) {
                    mCurSeekBarProgress = pos;
				}
				seekBar.setProgress(pos);
				// 计算时分秒
				pos /= 1000;
				int second = 0;
				int minute = 0;
				int hour = 0;
				if (pos > 0) {
					minute = pos / 60;
					hour = minute / 60;
					second = pos % 60;
					minute %= 60;
				}
				playedTextView.setText(String.format("%02d:%02d:%02d", hour,
						minute, second));

				// Repeats every 500 ms. onStartTrackingTouch and onDestroy remove pending messages
				// to stop the loop.
				sendEmptyMessageDelayed(PROGRESS_CHANGED, 500);
				break;
			case HIDE_CONTROLER:

				hideController();
				break;
			case BUFFER_PERCENT:
				// The percent arrives from onBufferingUpdate, which removes any pending
				// BUFFER_PERCENT and re-sends after 60 ms, so only the latest value in each 60 ms
				// window is shown.
				int progress = msg.arg1;

				mLoading_text.setText(getString(R.string.loading_video)
						+ progress + "%");

				// At 100% the loading view hides. Any further buffering update makes it visible
				// again.
				if (progress >= 100) {
					mProgressView.setVisibility(View.GONE);
				}

				break;
            case PLAY_SKIP_END:
                // Samples the position each second; the end check runs only when the user has
                // enabled skipping in preferences.
                tempPlayPosition = mVideoView.getCurrentPosition();
                if (sp.isPlaySkip()) {
                    attemptSkipEnd();
                }
                myHandler.sendEmptyMessageDelayed(PLAY_SKIP_END, 1000);
                break;
			}
			super.handleMessage(msg);
		}

	};
	private int tempPlayPosition;

	/**
	 * Preference store for the skip settings. onCreate creates it before any prepare or
	 * PLAY_SKIP_END message can read it.
	 */
	private SharedPreferencesService sp;

	/**
	 * The sp argument is not read; the dialog built for SKIPSTARTANDEND uses the field.
	 */
	private void showPlaySkipStartAndEnd(SharedPreferencesService sp) {
		showDialog(SKIPSTARTANDEND);
	}

    private void attemptSkipEnd() {
        // The end time comes in seconds and is scaled to ms; 0 or below disables the check. For
        // example, an end time of 1320 gives 1,320,000, and at position 1,320,500 the completion
        // path moves to the next episode.
        int endPosition = mPlayInfo.getEndTime() * 1000;
        if (endPosition > 0 && tempPlayPosition > endPosition) {
            mCompletionListener.onCompletion(null,0);
            tempPlayPosition = 0;
            myHandler.removeMessages(PLAY_SKIP_END);
        }
    }

    private void skipStart() {
        // Seeks past the opening only when both the live position and the saved history position
        // are at or before it. For example, with a start time of 90 (90,000 ms), position 2,000
        // and saved position 0, it seeks to 90,000; a saved position of 100,000 leaves playback
        // alone.
        int startPosition = mPlayInfo.getStartTime() * 1000;
        int currentPosition = mVideoView.getCurrentPosition();
        if (startPosition > 0 && currentPosition <= startPosition
                && mPlayInfo.getPlayPosition() <= startPosition) {
            mVideoView.seekTo(startPosition);
            Log.d("seekTo(startTime) = " + startPosition);
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tells QYTSPlayerStatus that this player is live; onDestroy sets waitKilling back to
		// true.
		QYTSPlayerStatus.setWaitKilling(false);
		setContentView(R.layout.page_tsvideoplay);

		// Stores the display metrics in QYVideoPhoneApp's static width and height for other
		// screens; the no-argument getScreenSize later fills this class's own fields.
		getScreenSize(this);
		/**
		 * Show the control bar in the idle handler, make sure the view is laid
		 * out correctly
		 */
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {

			// Returning false removes this handler after its first idle pass, so the popup is
			// placed once the layout has a window. It is anchored at the bottom and sized to the
			// full screen width by controlHeight, which equals the screen height.
			public boolean queueIdle() {
				if (controler != null) {
					controler.showAtLocation(mVideoView, Gravity.BOTTOM, 0, 0);
					controler.update(0, 0, screenWidth, controlHeight);
				}
				if(mVideoView.isPlaying()){
	                mProgressView.setVisibility(View.GONE);
					mVideoView.setVisibility(View.VISIBLE);
				}
				
				
				return false;
			}
		});

		// 注册屏幕亮起/关闭事件
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // ScreenReceiver keeps the wasScreenOn flag that onPause, onResume and the unlock receiver
        // read. unlockReceiver is registered separately for user-present and screen on/off.
        mReceiver = new ScreenReceiver();
        registerReceiver(mReceiver, filter);
        IntentFilter f = new IntentFilter(Intent.ACTION_USER_PRESENT);
        f.addAction(Intent.ACTION_SCREEN_OFF);
        f.addAction(Intent.ACTION_SCREEN_ON);
		registerReceiver(unlockReceiver, f);

		mHdmiBroadcastReceiver = new HdmiBroadcastReceiver();
		IntentFilter fileterHDMI = new IntentFilter();
		fileterHDMI.addAction(EXTDISP_PUBLIC_STATE);
		registerReceiver(mHdmiBroadcastReceiver, fileterHDMI);

		IntentFilter mfilter = new IntentFilter();
		mfilter.addAction("android.media.VOLUME_CHANGED_ACTION");
		registerReceiver(receiver, mfilter);

		if (mAudioManager != null) {
			int volue = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (volue <= 0) {
				btnMute.setImageResource(R.drawable.sound_off);
				mVolumnView.setVolumn(0);
			} else {
				btnMute.setImageResource(R.drawable.sound_on);
				mVolumnView.setVolumn(volue);
			}
		}

        // Must exist before onPrepared or the PLAY_SKIP_END loop reads the skip preferences.
        sp = new SharedPreferencesService(this);

		Intent intent = getIntent();
		// getUrl, onPrepared and initEpisodeView call methods on mPlayInfo directly, so the
		// "playInfo" extra is required. The "album" extra may be replaced by the freshly fetched
		// album.
		album = (Album) intent.getSerializableExtra("album");
		mPlayInfo = (PlayInfo) intent.getSerializableExtra("playInfo");
		mEpisode = (Episode) intent.getSerializableExtra("episode");
		mCurrentCategoryId = intent.getStringExtra("mCategoryId");

		playHandle = new PlayHandle(this, album, mEpisode, mPlayInfo);

		// The VideoPing counters are static; resetting them here keeps each activity's report
		// separate.
		VideoPing.init();
		initExtras();

		// Finds every view and the audio manager. It must precede initButtonsEvent and
		// initMovieViewEvent, which attach listeners to those fields.
		initMovieViewController();

		initButtonsEvent();

		getScreenSize();

		registGestureEvent();

		initMovieViewEvent();
		// Resolving the URL needs network calls, so it runs on a worker thread. All view work on
		// the result is posted back to the main thread.
		new Thread(new Runnable(){

			@Override
			public void run() {
				mUrl = getUrl();
				mHandler.post(new Runnable(){

					@Override
					public void run() {
						if (mUrl == null) {
							showDialog(PLAY_NO_ADDRESS);
						} else {
							// The resolution UI depends on how many resources were found: one
							// hides the switch panel, two hide its middle row, and three or more
							// show every row.
							if(mVideoResource.size() > 0){
								videoType.setVisibility(View.VISIBLE);
								selectVideoTypeChangeUI(mVideoResource.get(0).getmResType());
							}
							// 清晰度少于2个时隐藏切换面板
							if(mVideoResource.size() < 2){
								videoTypeContent.setVisibility(View.GONE);
							}
							if (mVideoResource.size() < 3) {
								mLayoutMiddle.setVisibility(View.GONE);
							}
							setCurrentAlbum(album);
							// 异步获取相关分集信息
							new Thread(new Runnable() {
								@Override
								public void run() {
									mCurrentAlbum = AlbumDataParser.getAlbum(mPlayInfo.getAlbumId());
									
						            mHandler.post(new Runnable() {

						                public void run() {
						                    doAfterGotAlbum();
						                    initEpisodeView();
						                    
						                }
						            });
								}
							}).start();

							Uri uri = Uri.parse(mUrl);
							if (uri != null) {
								String scheme = uri.getScheme();
								// For http and rtsp the loading view stays up and the poller
								// reveals the controls once playback starts; any other scheme
								// hides the loading view at once.
								if ("http".equalsIgnoreCase(scheme)
										|| "rtsp".equalsIgnoreCase(scheme)) {
									// 如果是http/rtsp,需要自己控制页面状态
						            mHandler.postDelayed(
						            		mPlayingChecker, 0);

									hideController();

								} else {
									mProgressView.setVisibility(View.GONE);
								}
								
								// Resource type "16" shows the extra loading note; getChangedUrl
								// toggles the same note when the resolution changes.
								if("16".equals(currentVideoResource.getmResType())){
									hd_mLoading_text.setVisibility(View.VISIBLE);
								}
								
								try {
									mVideoView.setVideoPath(mUrl);
								}  catch (IllegalArgumentException e) {
									e.printStackTrace();
								} catch (IllegalStateException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
								isOnline = true;
								btnPlay.setImageResource(R.drawable.btn_pause);
							}else{
								btnPlay.setImageResource(R.drawable.btn_play);
							}
							
						}
						
					}
					
				});
			}
			
		}).start();
	}
	
	/**
	 * Maps resource type strings to localized labels: "16", "8" and "4" give the three string
	 * resources; any other type returns null.
	 */
	private String videoTypeName(String typeid){
		String name = null;
		Resources res = getResources();
		if("16".equals(typeid)){
			name = res.getString(R.string.video_btn_super);
		} else if("8".equals(typeid)){
			name = res.getString(R.string.video_btn_hd);
		} else if("4".equals(typeid)){
			name = res.getString(R.string.video_btn_standard);
		}
		
		return name;
	}

	/**
	 * Runs on a worker thread. It loads album info for the PlayInfo album id, picks the matching
	 * episode when the album has several, takes the first video resource, and resolves its TS URL.
	 * It returns null when the album data is missing or any step throws.
	 */
	private String getUrl() {
		try {
			VideoInfoPicker ac = new VideoInfoPicker();
			NetData nd = ac.parseAlbumInfo(QYTSPlayer.this, mPlayInfo.getAlbumId());

			if (nd == null || nd.content == null) {
				return null;
			}
			album = (Album) nd.content;
			if(album == null){
				return null;
			}
			String id = album.getId();
			List<Episode> epList = album.getEpisodes();
			// Episode matching happens only for multi-episode albums; if several match the tvId,
			// the last one wins.
			if (epList.size() > 1) {
				for (Episode e : epList) {
					if (e.getTVId().equals(
							mPlayInfo.getTvId())) {
						mCurrentEpisode = e;
						mCurrentTVId = mCurrentEpisode.getTVId();
						
					}
				}
			}
			// An episode found above takes priority; otherwise the tvId from PlayInfo is used
			// directly, as long as the album id is non-empty.
			if(mCurrentEpisode != null){
				mVideoResource = QYUIController.getVideoResourceByTvID(mCurrentEpisode.getTVId());
				currentVideoResource = mVideoResource.get(0);
				String vid = currentVideoResource.getmValue();
				return QYUIController.getActualTsUrl(vid);
			}
			
			if (!QYUtils.isNullString(id)) {

			if(mEpisode == null){
					mVideoResource = QYUIController.getVideoResourceByTvID(mPlayInfo.getTvId());
				}else{
					mVideoResource = QYUIController.getVideoResourceByTvID(mPlayInfo.getTvId());
				}
			   	currentVideoResource = mVideoResource.get(0);
				String vid = currentVideoResource.getmValue();
				// 由VID获取真实播放路径
				return QYUIController.getActualTsUrl(vid);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return null;

	}
	
	/**
	 * Switches resolution while keeping the position: playedTime is captured only if the video is
	 * playing, the new URL is resolved off the main thread, and the player is reopened and sought
	 * back on the main thread.
	 */
	private void getChangedUrl(){
		if (mVideoView != null && mVideoView.isPlaying())
        {
			playedTime = mVideoView.getCurrentPosition();
        }
		mProgressView.setVisibility(View.VISIBLE);
		
		// Read on the main thread before the worker starts, so the worker uses the resource
		// selected at click time.
		final String vid = currentVideoResource.getmValue();
		new Thread(new Runnable(){

			@Override
			public void run() {
				mUrl = QYUIController.getActualTsUrl(vid);
				mHandler.post(new Runnable(){

					@Override
					public void run() {
						if("16".equals(currentVideoResource.getmResType())){
							hd_mLoading_text.setVisibility(View.VISIBLE);
						}else{
							hd_mLoading_text.setVisibility(View.GONE);
						}
						if(mVideoView!=null){
							mVideoView.stopPlayback();	
							try {
								mVideoView.setVideoPath(mUrl);
							}catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							// onPrepared also seeks to playedTime when it is positive, so the
							// position is requested both here and after preparing.
							mVideoView.seekTo(playedTime);
							Log.d("seekTo(playedTime) = " + playedTime);
						}
					}
					
				});
			}
			
		}).start();
		
	}
	
	/**
	 * Marks the chosen resolution in the switch panel by comparing videoTypeName's label against
	 * the literal names. With more than two resources each name lights its own row; with two or
	 * fewer the middle row is hidden and the top and bottom rows are used instead.
	 */
	private void selectVideoTypeChangeUI(String typeid){
		videoType.setText(videoTypeName(typeid));
		if(mVideoResource.size() > 2){
			if("超清".equals(videoTypeName(typeid))){
				super_icon.setVisibility(View.VISIBLE);
				hd_icon.setVisibility(View.INVISIBLE);
				standard_icon.setVisibility(View.INVISIBLE);
				super_text.setTextColor(this.getResources().getColor(R.color.video_type_text_color));
				hd_text.setTextColor(Color.WHITE);
				standard_text.setTextColor(Color.WHITE);
				return;
			}else if("高清".equals(videoTypeName(typeid))){
				hd_icon.setVisibility(View.VISIBLE);
				super_icon.setVisibility(View.INVISIBLE);
				standard_icon.setVisibility(View.INVISIBLE);
				hd_text.setTextColor(this.getResources().getColor(R.color.video_type_text_color));
				super_text.setTextColor(Color.WHITE);
				standard_text.setTextColor(Color.WHITE);
				return;
			}else if("标清".equals(videoTypeName(typeid))){
				standard_icon.setVisibility(View.VISIBLE);
				hd_icon.setVisibility(View.INVISIBLE);
				super_icon.setVisibility(View.INVISIBLE);
				standard_text.setTextColor(this.getResources().getColor(R.color.video_type_text_color));
				hd_text.setTextColor(Color.WHITE);
				super_text.setTextColor(Color.WHITE);
				return;
			}
		}else{
			mLayoutMiddle.setVisibility(View.GONE);
			// With at most two resources the top row stands for "高清" and is relabelled to match.
			if("高清".equals(videoTypeName(typeid))){
				super_icon.setVisibility(View.VISIBLE);
				hd_icon.setVisibility(View.INVISIBLE);
				standard_icon.setVisibility(View.INVISIBLE);
				super_text.setTextColor(this.getResources().getColor(R.color.video_type_text_color));
				super_text.setText("高清");
				hd_text.setTextColor(Color.WHITE);
				standard_text.setTextColor(Color.WHITE);
			}else if("标清".equals(videoTypeName(typeid))){
				standard_icon.setVisibility(View.VISIBLE);
				hd_icon.setVisibility(View.INVISIBLE);
				super_icon.setVisibility(View.INVISIBLE);
				standard_text.setTextColor(this.getResources().getColor(R.color.video_type_text_color));
				hd_text.setTextColor(Color.WHITE);
				super_text.setTextColor(Color.WHITE);
				return;
			}
		}
	}

	private void initExtras() {
		// 获取播放进度
		Intent intent = getIntent();
		// Resume position and duration come from the launching intent; a missing position defaults
		// to 0.
		mPositionWhenPaused = intent.getIntExtra("playedPosition", 0);
		tv_duration = intent.getIntExtra("tv_duration", 0);
		isFromHistory = intent.getBooleanExtra("isHistory", false);
	}

	@Override
	protected void onStart() {
		// On a restart with a known URL, the controls hide and the loading view shows until the
		// poller sees playback again.
		super.onStart();
		if (mUrl != null) {
			hideController();
			mProgressView.setVisibility(View.VISIBLE);
			mHandler.postDelayed(mPlayingChecker, 0);
		}
	}

	/**
	 * Double tap toggles isFullScreen and passes the matching scale flag; single taps are
	 * consumed. onTouchEvent feeds every touch to this detector.
	 */
	private void registGestureEvent() {
		/*
		 * Register the GestureEvent
		 */
		mGestureDetector = new GestureDetector(
				new GestureDetector.SimpleOnGestureListener() {
	                                @Override
	        public boolean onDoubleTap(MotionEvent e) {
	        if(isFullScreen)
	        {
	            setVideoScale(SCREEN_DEFAULT);
	        }
	        else
	        {
	        	setVideoScale(SCREEN_FULL);
	        }
	        isFullScreen = !isFullScreen ? true : false;
	        return true;
	        }
			        @Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
			            return true;
			        }
				});
	}

	/**
	 * Init the MovieView Controller and Controller components.
	 */
	private void initMovieViewController() {
		// The controller layout is inflated separately and wrapped in a PopupWindow, while the
		// video view and loading views come from the activity layout; findViewById calls must
		// target the matching tree.
		controlView = this.getLayoutInflater().inflate(R.layout.controler, null);
		progressBg = (ImageView) findViewById(R.id.detail_log);
		
		videoType = (Button) controlView.findViewById(R.id.videotype);
		videoType.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The panel opens only when there is more than one resolution to choose from.
				if(mVideoResource.size() > 1){
					videoTypeContent.setVisibility(View.VISIBLE);
				}
			}
		});
		videoTypeContent = (LinearLayout) controlView.findViewById(R.id.videotype_layout);
		super_icon = (ImageView) controlView.findViewById(R.id.type_super_icon);
		hd_icon = (ImageView) controlView.findViewById(R.id.type_hd_icon);
		standard_icon = (ImageView) controlView.findViewById(R.id.type_standard_icon);
		super_text = (TextView) controlView.findViewById(R.id.type_super_text);
		hd_text = (TextView) controlView.findViewById(R.id.type_hd_text);
		standard_text = (TextView) controlView.findViewById(R.id.type_standard_text);
		mLayoutUp = (LinearLayout) controlView.findViewById(R.id.layout1);
		mLayoutMiddle = (LinearLayout) controlView.findViewById(R.id.layout2);
		mLayoutDown = (LinearLayout) controlView.findViewById(R.id.layout3);
		// Top row selects resource index 0, middle row index 1, bottom row the last index. Each
		// does nothing if that resource's type is already current; otherwise it updates the UI and
		// reopens the stream through getChangedUrl.
		mLayoutUp.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!currentVideoResource.getmResType().equals(mVideoResource.get(0).getmResType())){
					currentVideoResource = mVideoResource.get(0);
					selectVideoTypeChangeUI(mVideoResource.get(0).getmResType());
					getChangedUrl();
				}
				
			}
		});
		mLayoutDown.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!currentVideoResource.getmResType().equals(mVideoResource.get(mVideoResource.size() - 1).getmResType())){
					currentVideoResource = mVideoResource.get(mVideoResource.size() - 1);
					selectVideoTypeChangeUI(mVideoResource.get(mVideoResource.size() - 1).getmResType());
					getChangedUrl();
				}
				
			}
		});
		mLayoutMiddle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!currentVideoResource.getmResType().equals(mVideoResource.get(1).getmResType())){
					currentVideoResource = mVideoResource.get(1);
					selectVideoTypeChangeUI(mVideoResource.get(1).getmResType());
					getChangedUrl();
				}
				
			}
		});
		mEpisodeView = (QYGallery) controlView.findViewById(R.id.episode_selector);
		screen_background_black = controlView
				.findViewById(R.id.screen_background_black);
		mControlbar = controlView.findViewById(R.id.player_controlbar);

		controler = new PopupWindow(controlView);

		durationTextView = (TextView) controlView.findViewById(R.id.duration);
		playedTextView = (TextView) controlView.findViewById(R.id.has_played);

		mVolumnView = (QYSoundView) controlView.findViewById(R.id.view_volumn);

		btnScore = (Button) controlView
				.findViewById(R.id.btn_play_controller_score);
		// The score button opens the rating dialog and then shows the vote's reply label; the
		// rating bar holds the score chosen there.
		scorePageScore = btnScore;
		videoRateBar = new RatingBar(this);
		btnDetail = (Button) controlView
				.findViewById(R.id.btn_play_controller_detail);
		btnPlay = (ImageButton) controlView.findViewById(R.id.btn_play);
		btnMute = (ImageButton) controlView.findViewById(R.id.btn_mute);

		mVideoView = (FFMpegMovieViewAndroid) findViewById(R.id.video_view);
		mProgressView = findViewById(R.id.loading_progress_view);
		mProgressView.setVisibility(View.VISIBLE);// 初始化时显示加载视图
		mLoading_text = (TextView) findViewById(R.id.loading_text);
		hd_mLoading_text = (TextView) findViewById(R.id.hd_loading_msg);
		// Category id "-2" shows the extra loading note from the start.
		if(mCurrentCategoryId != null && mCurrentCategoryId.equals(String.valueOf(-2))){
			hd_mLoading_text.setVisibility(View.VISIBLE);
		}

		/* Gets the max volume of the MUSIC STREAM */
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The maximum stream volume becomes the volume view's range, so view progress values are
		// stream volume indexes.
		maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		currentVolume = mAudioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		mVolumnView.setMaxVolumn(maxVolume);

	}

	private void initMovieViewEvent() {

		// Wires the player callbacks: buffering feeds BUFFER_PERCENT, errors open a dialog,
		// preparing starts playback, and completion goes to mCompletionListener.
		mVideoView
				.setOnBufferingUpdateListener(new FFMpegPlayer.OnBufferingUpdateListener() {

					public void onBufferingUpdate(FFMpegPlayer mp, int percent) {

						mProgressView.setVisibility(View.VISIBLE);

						Message msg = myHandler.obtainMessage(BUFFER_PERCENT);
						msg.arg1 = percent;
						myHandler.removeMessages(BUFFER_PERCENT);
						myHandler.sendMessageDelayed(msg, 60);
					}
				});

		mVideoView.setOnErrorListener(new FFMpegPlayer.OnErrorListener() {

			// Stops playback and clears isOnline, so later seek bar drags no longer change
			// mPositionWhenPaused. The error code is used as the dialog id: 0, 1 and 6 select
			// those dialogs, and any other code gets the generic error dialog.
			public boolean onError(FFMpegPlayer mp, int what, int extra) {
				mProgressView.setVisibility(View.GONE);

				mVideoView.stopPlayback();
				isOnline = false;
				showDialog(what);
				return false;
			}
		});
		mVideoView.setOnPreparedListener(new FFMpegPlayer.OnPreparedListener() {
			public void onPrepared(FFMpegPlayer mp) {
				setVideoScale(SCREEN_DEFAULT);
				isFullScreen = false;
				// Duration in ms becomes the seek bar maximum and is then formatted like
				// PROGRESS_CHANGED; for example, 5,400,000 ms shows "01:30:00".
				int duration = mVideoView.getDuration();
				seekBar.setMax(duration);
				duration /= 1000;
				int minute = duration / 60;
				int hour = minute / 60;
				int second = duration % 60;
				minute %= 60;
				durationTextView.setText(String.format("%02d:%02d:%02d", hour,
						minute, second));
				// Only the first prepare resumes the saved history position and may offer the skip
				// prompt; later prepares after episode or resolution switches skip this block.
				if (!hasPlay) {// 只播放一次
					// 自动播到上一次播放的时间点
                    if (isFormHistory && mPlayInfo != null &&
                            mPlayInfo.getPlayPosition() > 0) {
						int tempTime = (int) mPlayInfo.getPlayPosition();
                        mVideoView.seekTo(tempTime);
                        Log.d("seekTo(tempTime) = " + tempTime);
                        isFormHistory = false;
                    }
                    if (mPlayInfo.getStartTime() > 0 || mPlayInfo.getEndTime() > 0) {
                        // The prompt appears only while its tip is enabled and the user has not
                        // yet chosen; both buttons turn the tip off.
                        if (sp.isPlaySkipTip() && !sp.isPlaySkipOperate()) {
                            showPlaySkipStartAndEnd(sp);
                        }
                    }
				}
                if (sp.isPlaySkip()) {
                    skipStart();
                }

                // Starts the one-second PLAY_SKIP_END loop on every prepare.
                myHandler.sendEmptyMessageDelayed(PLAY_SKIP_END,1000);
				hasPlay = true;

	
				// A positive playedTime from a resolution change or pause wins over the earlier
				// seeks.
				if (playedTime > 0) {
					mVideoView.seekTo(playedTime);
					Log.d("seekTo(playedTime) = " + playedTime);
				}
				
				mVideoView.start();
				btnPlay.setImageResource(R.drawable.btn_pause);
				hideControllerDelay();
				// Starts the 500 ms PROGRESS_CHANGED loop that drives the seek bar and elapsed
				// time.
				myHandler.sendEmptyMessage(PROGRESS_CHANGED);
			}
		});
		mVideoView
				.setOnCompletionListener(mCompletionListener);
	}

	/**
	 * Init the Controller button events
	 */
	private void initButtonsEvent() {
		mVolumnView
				.setOnProgressChangeListener(new QYSoundView.OnProgressChangeListener() {

					// Dragging the volume view to 0 counts as mute; any positive value clears
					// mute. The stream is then set through updateVolume, and auto-hide restarts.
					public void onProgressChanged(View v, int progress) {
						if (progress <= 0) {
							btnMute.setImageResource(R.drawable.sound_off);
							isSilent = true;
						} else {
							btnMute.setImageResource(R.drawable.sound_on);
							isSilent = false;
						}
						cancelDelayHide();
						updateVolume(progress);
						hideControllerDelay();
					}
				});

		btnScore.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(QYTSPlayer.this, CustomDialogActivity.class), REQUEST_VOTE);
			}
		});

		btnDetail.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (isDetailShow) {
					hideControllerDelay();
				} else {
					cancelDelayHide();
				}
				isDetailShow = !isDetailShow;
			}
		});

		// Toggles between pause and start; the icon shows the action the next tap will take. The
		// controller stays visible while paused, since auto-hide is rescheduled only on resume.
		btnPlay.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				cancelDelayHide();
				if (isPaused) {
					mVideoView.start();
					btnPlay.setImageResource(R.drawable.btn_pause);
					hideControllerDelay();
				} else {
					mVideoView.pause();
					btnPlay.setImageResource(R.drawable.btn_play);
				}
				isPaused = !isPaused;
			}
		});
		// Muting copies currentVolume into backupVolume and sets the stream to 0, while
		// currentVolume keeps the old level; unmuting writes currentVolume back to the stream.
		btnMute.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (isSilent) {
					btnMute.setImageResource(R.drawable.sound_on);
					isSilent = false;
					updateVolume(currentVolume);
				} else {
					btnMute.setImageResource(R.drawable.sound_off);
					isSilent = true;
					backupVolume = currentVolume;
					updateVolume(backupVolume);
				}
				cancelDelayHide();
				hideControllerDelay();
			}
		});

		seekBar = (SeekBar) controlView.findViewById(R.id.seekbar);
		// A drag pauses playback and stops the progress and auto-hide loops; releasing restarts
		// both loops, resumes playback and seeks to the last dragged position.
		seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
				myHandler.sendEmptyMessageDelayed(PROGRESS_CHANGED, 500);
				myHandler.sendEmptyMessageDelayed(HIDE_CONTROLER, TIME);
				mVideoView.start();
				// mPositionWhenPaused holds the last user progress; if the drag produced none it
				// still holds an earlier value, such as the launch position or -1.
				mVideoView.seekTo(mPositionWhenPaused);
				Log.d("seekTo(mPositionWhenPaused) = " + mPositionWhenPaused);
				btnPlay.setImageResource(R.drawable.btn_pause);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				myHandler.removeMessages(PROGRESS_CHANGED);
				myHandler.removeMessages(HIDE_CONTROLER);
				mLoading_text.setText(getString(R.string.loading_video));
				mVideoView.pause();
			}

			public void onProgressChanged(SeekBar seekbar, int progress,
					boolean fromUser) {
				// Progress set by the PROGRESS_CHANGED loop arrives with fromUser false and is
				// ignored here.
				if (fromUser && isOnline) {
					mPositionWhenPaused = progress;
				}

			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {
		case 0:
			dialog = new AlertDialog.Builder(this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.msg_network_title)
					.setMessage(R.string.msg_neterror)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Saves duration and last position in the static fields before
									// stopping and finishing.
									mDuration = seekBar.getMax();
									mPositionWhenPaused = mCurSeekBarProgress;
									mVideoView.stopPlayback();
									finish();
								}
							}).show();
			break;
		 
		case PLAY_NO_ADDRESS:
			dialog = new AlertDialog.Builder(this)
			        .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.dialog_title_reminder)
                    .setMessage(R.string.msg_play_no_address_tip)
                    .setPositiveButton(R.string.dialog_button_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {                 
                                    finish();
                                }
                            }).show();
			break;
		case SKIPSTARTANDEND:
			dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.dialog_title_play_skip)
            .setMessage(R.string.msg_play_skip)
            .setPositiveButton(R.string.dialog_button_skip, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Accepting enables skipping for later prepares and applies the start skip to
                    // the current playback at once.
                    sp.setPlaySkip(true);
                    sp.setPlaySkipTip(false);
                    skipStart();
                    dialog.cancel();
                }
            })
            .setNegativeButton(R.string.dialog_button_noskip, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    sp.setPlaySkipTip(false);
                    sp.setPlaySkip(false);
                    dialog.cancel();

                }
            }).setCancelable(true).show();
			break;
		default:
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.msg_error_title)
			.setMessage(R.string.msg_error)
			.setPositiveButton(R.string.msg_error_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mDuration = seekBar.getMax();
							mPositionWhenPaused = mCurSeekBarProgress;
							mVideoView.stopPlayback();
							finish();
						}
					}).setCancelable(false).show();
			break;
		}

		return dialog;
	}

	private int getScoreWinHeight() {
		return 341;
	}

	private int getScoreWinWidth() {
		return 385;
	}

	private int getDetailWinHeight() {
		return 385;
	}

	private int getDetailWinWidth() {
		return 400;
	}

	/**
	 * 设置当前专辑信息, 通过从外部传入的完整的专辑信息, 省去异步线程获取问题.
	 * 
	 * @param album
	 */
	public void setCurrentAlbum(Album album) {

		if (album != null) {
			mCurrentAlbum = album;
		}
	}

	/**
	 * 下载相关专辑数据结束后调用。
	 */
	public void doAfterGotAlbum() {
		
		// do nothing 
	}

	/**
	 * Sends the star vote on a worker thread, parses the reply into mCurrentAlbum, and posts the
	 * label for the rating bar's bucket to scorePageScore. A failed connection only shows a
	 * network toast.
	 */
	private void setVoteInfo(final int voteValue) {
		new Thread() {

			@Override
			public void run() {

				InputStream is = null;
				try {
					// The vote request carries the album id, the device id and the star value as
					// query parameters.
					String deviceID = QYUtils.getIEMI(QYTSPlayer.this);
					String iface = XMLDataGetter.appendReqUrl("iface4",
							"album_id=" + mCurrentAlbum.getId() + "&device_id="
									+ deviceID + "&star=" + voteValue);
					URLConnection con = XMLDataGetter.getHttpConnection(iface);

					// A null connection is turned into an exception so it takes the same toast
					// path as a network failure.
					if (con == null) {
						throw new RuntimeException();
					}

					is = con.getInputStream();

				} catch (Throwable t) {
					mHandler.post(new Runnable() {

						public void run() {
							Toast.makeText(QYTSPlayer.this,
									R.string.msg_neterror, Toast.LENGTH_SHORT)
									.show();
						}
					});
					return;
				}

				XMLDataParser.getInstance().parseVoteInfoXML(is, mCurrentAlbum);

				if (mCurrentAlbum != null) {
					int mCurrentAlbumVoteStatus = 0;
					if (mCurrentAlbum.getVoteStatus() != null) {
						// A non-numeric vote status string would make Integer.valueOf throw inside
						// this thread.
						mCurrentAlbumVoteStatus = Integer
								.valueOf(mCurrentAlbum.getVoteStatus());
					}

					switch (mCurrentAlbumVoteStatus) {

					default:
						// Every status takes this path. For example, a rating of 2.5 falls in (2,
						// 3], giving temp 3 and the vote_value_3 label; a rating outside 0..5
						// leaves labelId at 0.
						int labelId = 0;
						int temp = 0;

						// 0<rat<=1 of ruler
						if (videoRateBar.getRating() >= 0.0f
								&& videoRateBar.getRating() <= 1.0f) {
							temp = VOTE_STATUS_VALUE1;
						} else if (videoRateBar.getRating() > 1.0f
								&& videoRateBar.getRating() <= 2.0f) {
							temp = VOTE_STATUS_VALUE2;
						} else if (videoRateBar.getRating() > 2.0f
								&& videoRateBar.getRating() <= 3.0f) {
							temp = VOTE_STATUS_VALUE3;
						} else if (videoRateBar.getRating() > 3.0f
								&& videoRateBar.getRating() <= 4.0f) {
							temp = VOTE_STATUS_VALUE4;
						} else if (videoRateBar.getRating() > 4.0f
								&& videoRateBar.getRating() <= 5.0f) {
							temp = VOTE_STATUS_VALUE5;
						}
						switch (temp) {
						case VOTE_STATUS_VALUE1:
							labelId = R.string.vote_value_1;
							break;

						case VOTE_STATUS_VALUE2:
							labelId = R.string.vote_value_2;
							break;

						case VOTE_STATUS_VALUE3:
							labelId = R.string.vote_value_3;
							break;

						case VOTE_STATUS_VALUE4:
							labelId = R.string.vote_value_4;
							break;

						case VOTE_STATUS_VALUE5:
							labelId = R.string.vote_value_5;
							break;
						}
						final int labelIdFinal = labelId;
						mHandler.post(new Runnable() {
							public void run() {
								scorePageScore.setText(labelIdFinal);
							}
						});

						break;
					}
					
				}
			}

		}.start();
	}

	/**
	 * myselft onKeyDown for audio
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back records position and duration before the default handling finishes the activity.
		// Volume keys while muted restore backupVolume and are not passed on; otherwise the stream
		// level is read and the key goes to the system. Every other key returns true.
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Captured before the default back handling, while the player still reports valid
			// values.
			mPositionWhenPaused = mVideoView.getCurrentPosition();
			mDuration = mVideoView.getDuration();
			flag = super.onKeyDown(keyCode, event);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			
			if (isSilent) {
				isSilent = false;
				btnMute.setImageResource(R.drawable.sound_on);
				updateVolume(backupVolume);
			} else {
				currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				updateVolume(currentVolume);
                // case keyevent, let system control
				return super.onKeyDown(keyCode, event);
			}

		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			
			if (isSilent) {
				isSilent = false;
				btnMute.setImageResource(R.drawable.sound_on);
				updateVolume(backupVolume);
			} else {
				currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				updateVolume(currentVolume);
                // case keyevent, let system control
				return super.onKeyDown(keyCode, event);
			}
		} else {
			flag = true;
		}

		return flag;
	}

	/**
	 * Fill the episode selector from the current album's episodes.
	 */
	private void initEpisodeView() {

		// Defaults mCurrentEpisode to the first episode, then replaces it with the one matching
		// PlayInfo's tvId. Albums with at most one episode get no gallery.
		if (mCurrentAlbum != null) {
			List<Episode> episodes = mCurrentAlbum.getEpisodes();
			mCurrentEpisode = (episodes != null && episodes.size() > 0) ? episodes
					.get(0) : null;
			if (episodes == null
					|| (episodes != null && episodes.size() <= 1)) {
				if(mEpisodeView != null){
					mEpisodeView.setVisibility(View.GONE);
				}else{
				 	mEpisodeView.setVisibility(View.GONE);
				}
				// 如果只有一个视频地址
				screen_background_black.setBackgroundDrawable(null);
				return;
			}
			if (episodes != null && episodes.size() > 1) {
				/**
				 * the episodetListview
				 */
				mEpisodeView.setVisibility(View.GONE);
				// The gallery stays hidden here; mPlayingChecker makes it visible once playback
				// runs.
				mEpisodeAdapter = new EpisodeListAdapter(this);
				mEpisodeAdapter.addItems(episodes);
				mEpisodeAdapter.notifyDataSetChanged();
				int selectedIndex = 0;
				// 找到与当前tvId对应的分集
				for (int i = 0; i < episodes.size(); i++) {
					// The match also sets the static position and VideoPing.tvId, which needs a
					// numeric tvId string for Integer.valueOf.
					if (mPlayInfo.getTvId()
							.equals(episodes.get(i).getTVId())) {
						mCurrentEpisode = episodes.get(i);
						mCurrentTVId = mCurrentEpisode.getTVId();

						selectedIndex = i;
						VideoPing.tvId = Integer.valueOf(mCurrentTVId);
						position = selectedIndex;
					}
				}
				mEpisodeView.setAdapter(mEpisodeAdapter);
				mEpisodeView.setSelection(selectedIndex);
				mEpisodeView.setOnItemClickListener(mEpisodeListListener);
				// After the user scrolls the gallery, the auto-hide timer restarts so the
				// controller stays up for the full delay.
				mEpisodeView.setScrollCompleteListener(new QYGallery.ScrollCompleteListener() {
	                public void onScrollComplete() {
	                    cancelDelayHide();
	                    hideControllerDelay();
	                }
	            });
				// stopThread and MovingThread reach the gallery through this field.
				movingGallery = mEpisodeView;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 with RESULT_OK only stops playback; a score of 1 to 5 from the rating
		// dialog is voted; other results go to the default handling.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			mVideoView.stopPlayback();
			data.getIntExtra("CHOOSE", -1);
		} else if (requestCode == REQUEST_VOTE && resultCode >= 1 && resultCode <= 5) {
			videoRateBar.setRating(resultCode);
			setVoteInfo(resultCode);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		// ACTION_DOWN flips the controller between shown and hidden. Any event, including move and
		// up, then queues another delayed hide.
		boolean result = mGestureDetector.onTouchEvent(event);
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			if (!isControllerShow) {
				cancelDelayHide();
				showController();
				isControllerShow = true;
			} else {
				cancelDelayHide();
				hideController();
				isControllerShow = false;
			}
		}

		hideControllerDelay();

		return result;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Re-reads the screen size and, if the controller is showing, hides and reshows it so the
		// popup takes the new width and height.
		getScreenSize();
		if (isControllerShow) {
			cancelDelayHide();
			hideController();
			showController();
			hideControllerDelay();
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		// Only acts once a URL exists. It saves the position if playing, pauses, and records the
		// duration for the resume checks.
		super.onPause();
		if (mUrl != null)
        {
        	if (mVideoView.isPlaying())
            {
                playedTime = mVideoView.getCurrentPosition();
            }
            mTv_Duration = mVideoView.getDuration();
            mVideoView.pause();
            btnPlay.setImageResource(R.drawable.btn_play);
            
            // With keep-screen-on set, it only adjusts the loading and controller views. Otherwise
            // a negative playedTime, the marker left by completion, stops the player and finishes
            // the activity.
            if(mVideoView.getKeepScreenOn())
            {
            	if (mVideoView.isPlaying())
                {
            		mProgressView.setVisibility(View.GONE);
                    if (isControllerShow) {
                        cancelDelayHide();
                        hideController();
                        showController();
                    }
                } 
                else if (ScreenReceiver.wasScreenOn)
                {
                    mVideoView.pause();
                    mProgressView.setVisibility(View.GONE);
                }
            }
            else
            {
                if (playedTime < 0) 
                {
                	mVideoView.stopPlayback();
                    finish();
                }
            }
            isPaused = true;
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
        // After a screen-off the restore is left to the unlock receiver's user-present branch;
        // here only the state is moved to screen-on.
        if (Intent.ACTION_SCREEN_OFF.equalsIgnoreCase(nowAction)) {
            nowAction = Intent.ACTION_SCREEN_ON;
            Log.d(nowAction);
        } else {
            nowAction = Intent.ACTION_SCREEN_ON;
            // 锁屏界面，不做任何处理
            if(!isLock())
            {
                // 优先检测网络
                NetworkInfo netInfo = NetWorkTypeUtils.getAvailableNetWorkInfo(this);
                // With no network the error dialog (id 0) is shown and the restore below still
                // runs.
                if (netInfo == null) {
                    mProgressView.setVisibility(View.GONE);
                    showDialog(0);
                }

                if (mUrl != null) {
                    btnPlay.setImageResource(R.drawable.btn_pause);
                    cancelDelayHide();
                    // 如果已经切换url
					if (!isChangedVideo) {
						if (playedTime > 0 && mTv_Duration > 0) {

							mVideoView.seekTo(playedTime);
							Log.d("seekTo(playedTime) = " + playedTime);
						}
					} else {
						if (ScreenReceiver.wasScreenOn) {
							if (playedTime > 0 && mTv_Duration > 0) {
								mVideoView.seekTo(playedTime);
								Log.d("seekTo(playedTime) = " + playedTime);
							}
							mVideoView.start();
						}else{
							isChangedVideo = false;
						}
					}

                }
            }
        }
	}
	
	/**
	 * True while the keyguard restricts input, that is, the lock screen is up.
	 */
	private boolean isLock() {
		KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		return mKeyguardManager.inKeyguardRestrictedInputMode();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        // Each unregister can throw if its receiver was not registered; one failure skips the
        // rest.
        try {
            unregisterReceiver(mReceiver);
            unregisterReceiver(mHdmiBroadcastReceiver);
            unregisterReceiver(receiver);
            unregisterReceiver(unlockReceiver);
        } catch (Throwable e) {
            e.printStackTrace();
        }

		if (controler.isShowing()) {
			controler.dismiss();
		}

		if (mUrl != null) {
			//离开当前页面，立刻更新此次播放记录
			if(playForRecord)
			{ // 插入播放记录
               // The trace is saved only if playback was ever seen running by mPlayingChecker, and
               // it is built for the episode playing now.
               if(album!= null && mCurrentEpisode != null){
                   playHandle = new PlayHandle(this, album, mCurrentEpisode, QYUIController.getPlayInfoFromAlbum(album,mCurrentEpisode));
               }
				startPlayTime = System.currentTimeMillis(); 
				if (playHandle != null) {
					playHandle.savePlayTrace(startPlayTime, playedTime); 
				}
				playedTime = 0;
				playForRecord = false;
			}

			isAlreadyUpdateDB = true;
			// Reports the last seek or back-key position as the play duration; recordVideoPing
			// converts it to seconds.
			VideoPing.playDuration = mPositionWhenPaused;
            QYTSPlayerStatus.setWaitKilling(true);
			// Sends the report and then asks QYTSPlayerStatus to kill the player, both on a worker
			// thread.
			recordVideoPing(true);
			myHandler.removeMessages(PROGRESS_CHANGED);
			myHandler.removeMessages(HIDE_CONTROLER);
			myHandler.removeMessages(PLAY_SKIP_END);
			mHandler.removeCallbacks(mPlayingChecker);
			if (mVideoView.isPlaying()) {
				mVideoView.stopPlayback();
			}

			position = 0;
		}
	}

	void updateHistoryPlayPosition(int playedPos, int totalTime) {
	}

	/**
	 * Stores the display size in the static fields. controlHeight equals the full screen height,
	 * so the shown popup covers the whole screen.
	 */
	private void getScreenSize() {
		Display display = getWindowManager().getDefaultDisplay();
		screenHeight = display.getHeight();
		screenWidth = display.getWidth();
		Log.e(TAG, ("screenHeight = " + screenHeight));
		Log.e(TAG, ("screenWidth = " + screenWidth));
		controlHeight = screenHeight;
	}

	/**
	 * Hide the controller
	 */
	private void hideController() {
		// Hides by moving the popup to (-200, -200) with zero size instead of dismissing it, so
		// showController can bring it back with update alone.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if (controler.isShowing()) {
			controler.update(-200, -200, 0, 0);
			isControllerShow = false;
		}
		videoTypeContent.setVisibility(View.GONE);
	}

	/**
	 * Each call queues another delayed hide; callers run cancelDelayHide first when earlier
	 * pending hides must not fire.
	 */
	private void hideControllerDelay() {
		myHandler.sendEmptyMessageDelayed(HIDE_CONTROLER, TIME);
	}

	/**
	 * Shows the controller
	 */
	private void showController() {
		// Restores the popup to the full screen size; it stays shown from the idle handler, so
		// only its size changes.
		controler.update(-200, -200, screenWidth, controlHeight);
		isControllerShow = true;
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		videoTypeContent.setVisibility(View.GONE);
	}

	/**
	 * Cancel controller's self hide.
	 */
	private void cancelDelayHide() {

		myHandler.removeMessages(HIDE_CONTROLER);

	}

	private void setVideoScale(int flag) {
	}

	/**
	 * Adjust the current stream volume to index
	 * 
	 * @param index
	 */
	private void updateVolume(int index) {
		// While silent the stream is set to 0 but currentVolume still records index, so unmuting
		// can restore it. With no audio manager nothing changes.
		if (mAudioManager != null) {
			if (isSilent)
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
			else
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index,
						0);
			
			currentVolume = index;
		}
	}

	/**
	 * Supplies episode labels to the gallery from its own copy of the episode list.
	 */
	public class EpisodeListAdapter extends BaseAdapter {

		private List<Episode> mItems = new ArrayList<Episode>();

		private Activity mActivity;

		public EpisodeListAdapter(Activity a) {
			mActivity = a;

		}

		public void clear() {
			mItems.clear();
		}

		public int getCount() {
			return mItems.size();
		}

		public Object getItem(int position) {
			return mItems.get(position);
		}

		public void addItems(List<Episode> itemList) {
			// Replaces the contents rather than appending, so repeated calls never duplicate
			// episodes.
			mItems.clear();
			mItems.addAll(itemList);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// Only new views are built; a recycled convertView is returned as it is, with its
			// earlier text.
			if (convertView == null) {
				TextView episodeView = new TextView(mActivity);
				Episode epi = mItems.get(position);
				String episodeName = epi.getTVName();
				episodeView.setGravity(Gravity.CENTER);
				try {
					episodeView.setTextColor(ColorStateList.createFromXml(
							getResources(), getResources().getXml(R.drawable.textcolor_player_episodebar)));
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
				episodeView.setBackgroundResource(R.drawable.btn_textview);
				// A name containing both "第" and "集" is rebuilt from the episode order, for
				// example order 12 gives "第12集".
				if(episodeName.contains("第")&&episodeName.contains("集")){
					episodeName ="第"+epi.getOrder()+"集";
				}
				
				episodeView.setText(episodeName);
				// Each item is fixed at 180 by 120 pixels.
				episodeView.setLayoutParams(new Gallery.LayoutParams(180, 120));
				convertView = episodeView;
			}
			return convertView;
		}

	}

	/**
	 * 开始多线程移动QYGallery
	 * 
	 * @param v
	 */
	private void startMove(View v) { 
		// Stops any running mover before starting a new one, so only one thread drives the gallery
		// at a time.
		stopThread();

		mThread = new MovingThread(v);
		mThread.start();
	}

	/**
	 * 停止移动QYGallery
	 */
	private void stopThread() {
		if (mThread != null) {
			try {
				// Sets the stop flag on the gallery that the running doWork reads, then waits for
				// the thread to exit.
				movingGallery.mIsStop = true;
				mThread.join();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	class MovingThread extends Thread {

		private View mView;

		public MovingThread(View v) {
			mView = v;
		}

		public void run() {
			// Skips the work if the gallery was never set up by initEpisodeView.
			if (movingGallery != null) {
				movingGallery.doWork(mView);
			}
		}
	}

	private void setTextValue(TextView view, int stringID, String value) {
		// A null value is shown as an empty string. A stringID of 0 means no format resource, so
		// the value is shown as it is.
		if (value == null) {
			value = "";
		}
		if (stringID != 0) {
			view.setText(getString(stringID, value));
		} else {
			view.setText(value);
		}
	}
    
    public class MovieInfo {
        String displayName;
        String path;
    }
    
    public void getScreenSize(Activity activity)
    {   
            // Writes the metrics to QYVideoPhoneApp's static width and height, which other screens
            // read.
            DisplayMetrics dm = new DisplayMetrics();   
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            
            QYVideoPhoneApp.SCREEN_WIDTH = dm.widthPixels;
            QYVideoPhoneApp.SCREEN_HEIGTH = dm.heightPixels;
            
    }

    private HdmiBroadcastReceiver mHdmiBroadcastReceiver;
    class HdmiBroadcastReceiver extends BroadcastReceiver{
    	public void onReceive(Context context, Intent intent){
    		String action = intent.getAction();
    		if(EXTDISP_PUBLIC_STATE.equals(action)){
    			Bundle bundle = intent.getExtras();
    			if(bundle !=null ){
    				// Reads the "hdmi" state from the broadcast extras, which default to 0 when
    				// the key is missing.
    				int state = bundle.getInt("hdmi");
    				if(state != 1){
    				}
    			}
    		}
    	}
    }



    /**
     * Copies the VideoPing counters into a string map, converting load time and play duration from
     * ms to s (125,400 becomes "125"). It then sends the map and, when postKilling is set, kills
     * the player on a worker thread.
     */
    private void recordVideoPing(boolean postKilling) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("tv_id", String.valueOf(VideoPing.tvId));
        map.put("buffer_count", String.valueOf(VideoPing.bufferCount));
        map.put("load_time", String.valueOf(VideoPing.loadTime/1000));
        map.put("play_duration", String.valueOf(VideoPing.playDuration/1000));
        map.put("pause_count", String.valueOf(VideoPing.pauseCount));
        map.put("drag_count", String.valueOf(VideoPing.DragCount));
        new Thread() {
            public void run() {
                QYUIController.exitPlay(QYTSPlayer.this, map);
                if(postKilling) {
                    QYTSPlayerStatus.killPlayer(QYTSPlayer.this);
                }
            }
        }.start();
    }

    /**
     * Per-session playback statistics. They are static, so one set is shared by all instances;
     * onCreate resets it through init and onDestroy reports it.
     */
    static class VideoPing {
        static int tvId = 0;
        static int bufferCount = 0;
        static int loadTime = 0;
        static int playDuration = 0;
        static int pauseCount = 0;
        static int DragCount = 0;

        public static void init() {
            tvId = 0;
            bufferCount = 0;
            loadTime = 0;
            playDuration = 0;
            pauseCount = 0;
            DragCount = 0;
        }
    }
    
}
