/*
 * Startup screen that loads the saved user and then either shows a first-run disclaimer or
 * broadcasts WELCOME_ACTION to itself. The receiver for that broadcast checks the network and
 * starts a worker thread. The worker runs four steps (app init, version check, focus data parse
 * and first focus image fetch) and reports each one to mWelcomeMsgHandler on the UI thread. The
 * handler advances the progress bar, shows error, update or pause dialogs, or at the end opens
 * search results or the video browser. It also has helpers that download an APK and hand it to the
 * installer.
 */
package com.velreren.video.hd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.velreren.video.hd.data.SharedPreferencesService;
import com.velreren.video.hd.data.VideoInfoPicker;
import com.velreren.video.hd.meta.Album;
import com.velreren.video.hd.meta.Version;
import com.velreren.video.hd.search.SearchResultActivity;
import com.velreren.video.hd.utils.MyUpdateActivity;
import com.velreren.video.hd.utils.NetWorkTypeUtils;
import com.velreren.video.hd.utils.QYFunctionUtils;
import com.velreren.video.hd.utils.QYUIController;
import com.velreren.video.hd.utils.QYUtils;
import com.velreren.video.hd.utils.ShowDialogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class WelcomeActivity extends Activity {

	private static final String TAG = "WelcomeActivity";
	
	/**
	 * Values of Message.what that go to mWelcomeMsgHandler; each must be distinct because the
	 * handler switches on them.
	 */
	protected static final int GUI_STOP_NOTIFIER = 0x108;
	protected static final int GUI_THREADING_NOTIFIER = 0x109;
	protected static final int GUI_NET_ERROR = 0x110;
	protected static final int GUI_UPDATE_DAILOG = 0x111;
	protected static final int GUI_PAUSESERVICE_DAILOG = 0x112;
	protected static final int GUI_DID_INVALIDATION = 0x113;
	protected static final int GUI_NET_ERROR_NOTTHIRDGENERATION = 0x114;
	protected static final int GUI_NET_ERROR_TWOGENERATION = 0x115;
	protected static final int GUI_NET_ERROR_CTWAP = 0x116;
	
	private static final String ACTION_SEARCHRESULT = "com.motoblur.musicvideo.android.intent.BROWSE";
	private static final String ACTION_VIDEOBROWSER = "android.intent.qy.action.VIDEOBROWSER";
	
	private ProgressBar mWelcomeProgressBar;
	private VideoInfoPicker videoInfoPicker;
	private View mMainContainer;
	
	/**
	 * Written by the worker as step number times 25 and read on the UI thread when a
	 * GUI_THREADING_NOTIFIER message is handled.
	 */
	public int mProgress = 0;
	private Thread mWorkerThread;
	/**
	 * Volatile so that the worker thread and the handler both see the value that abortWorker sets;
	 * startWorker resets it to false.
	 */
	volatile boolean mAbort = false;
	
	private AlertDialog alertDlg,disclaimerDialog = null;
	/**
	 * Search text built from launch extras; when it is empty, startup ends in the video browser
	 * instead of search results.
	 */
	String key = null;
	/**
	 * Set by downFile when the APK is written to external storage; update() reads it to rebuild
	 * the same file path.
	 */
	private boolean downLoadSDCard;
	
	/**
	 * Each WELCOME_ACTION broadcast starts a new worker, but only if the network check passes;
	 * with isExit true, a failed check shows a dialog built to leave the app.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (verifyNetworkType(WelcomeActivity.this, true)) {
				startWorker();
			}
		}
	};
	
	
	/**
	 * Created while the activity is constructed on the UI thread, so every message the worker
	 * sends is handled there.
	 */
	Handler mWelcomeMsgHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// A worker that onDestroy aborted may still report; the screen is gone.
			if (mAbort) {
				return;
			}
			switch (msg.what) {
			// Last step succeeded: close any open alert, open the next screen, then hide the bar
			// and clear the background image.
			case GUI_STOP_NOTIFIER:
				if (alertDlg != null && alertDlg.isShowing()) {
					alertDlg.cancel();
				}
				if (TextUtils.isEmpty(key)) {
					startVideoBrowser();
				} else {
					startSearchResultActivity(key);
				}
				mWelcomeProgressBar.setVisibility(View.GONE);
				mMainContainer.setBackgroundDrawable(null);
				mMainContainer.setBackgroundColor(Color.BLACK);
                Thread.currentThread().interrupt();
				break;

			case GUI_THREADING_NOTIFIER:
				if (!Thread.currentThread().isInterrupted()) {
					mWelcomeProgressBar.setProgress(mProgress);
				} else {
					super.handleMessage(msg);
				}
				break;
			case GUI_NET_ERROR:
				ShowDialogUtils.showMessageDialog(WelcomeActivity.this,
						R.string.msg_net_error_init, true);
				Thread.currentThread().interrupt();
				break;
			case GUI_UPDATE_DAILOG:
				// msg.obj carries the Version that the worker found in step two.
				Version version = (Version) (msg.obj);
				ShowDialogUtils.showUpdateDialog(WelcomeActivity.this, version);
				Thread.currentThread().interrupt();
				break;
			case GUI_PAUSESERVICE_DAILOG:
				ShowDialogUtils.showPauseServiceDialog(WelcomeActivity.this);
				Thread.currentThread().interrupt();
				break;
			case GUI_DID_INVALIDATION:
				ShowDialogUtils.showDIDInvalidationDlg(WelcomeActivity.this);
				Thread.currentThread().interrupt();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(2000, 2000);
		setContentView(R.layout.welcompage);
		// The key is taken from the launch intent before any work starts, and the handler later
		// reads it to choose the destination.
		key = getSearchKey();
		
		mWelcomeProgressBar = (ProgressBar)findViewById(R.id.welcome_progressbar);
		mMainContainer = findViewById(R.id.welcom_maincontainer);
		
		QYUtils.setLocalImageCacheDir(getDir("imagecahe", 939524096));
		QYUtils.setLocalFocusImageCacheDir(getDir("focusimgcahe", 939524096));
		QYUtils.setCollectionDir(getDir("collection", 939524096));
		QYUtils.setMoreDir(getDir("more", 939524096));

		videoInfoPicker = new VideoInfoPicker();
		SharedPreferencesService sps = new SharedPreferencesService(this);
		// The stored user becomes shared static state that other screens read, such as the options
		// menu choosing login or account.
		QYUIController.user = sps.getUser();
		
		// History is fetched only for a user that exists and is activated, using that user's auth
		// value.
		if (QYUIController.user != null&&QYUIController.user.isActivation()) {
			QYFunctionUtils.startGetHistoryRecords(this, videoInfoPicker, QYUIController.user.getAuth());
		}
		
		QYUIController.startNetConnextionService(this);
		QYUIController.setActiveActivity(this);
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("WELCOME_ACTION");
		// Registered before claim() so that the broadcast sent there, or after the disclaimer,
		// finds a receiver.
		registerReceiver(receiver, intentFilter);
		
		claim();
	}
	
	/**
	 * Joins the non-empty extras with spaces. For example, artist "A", no album and track "T" give
	 * "A T"; all three missing give "", and album "B" alone gives " B".
	 */
	private String getSearchKey() {
		Intent intent = getIntent();
		String artist = intent.getStringExtra("artist");
		String album = intent.getStringExtra("album");
		String track = intent.getStringExtra("track");
		artist = TextUtils.isEmpty(artist) ? "" : artist;
		album = !TextUtils.isEmpty(album) ? " " + album : "";
		track = !TextUtils.isEmpty(track) ? " " + track : "";
		return artist + album + track;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the receiver that onCreate registered, then marks the worker aborted so that
		// later steps and messages are dropped.
		unregisterReceiver(receiver);
		QYUIController.clearActiveActivity(this);
		abortWorker();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Back is consumed here and opens the exit dialog instead of closing the screen; every
		// other key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ShowDialogUtils.showExitDialog(this);
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	private void startSearchResultActivity(String key) {
		Intent intent = new Intent(this, SearchResultActivity.class);
		intent.putExtra("searchKey", key);
		this.startActivity(intent);
		// Finishing removes the welcome screen, so Back from search results does not return to it.
		finish();
	}
	
	/**
	 * Does nothing if no worker was started. A step already running still finishes; the worker
	 * checks mAbort before the next step and before each send.
	 */
	private void abortWorker() {
		if (mWorkerThread != null) {
			mAbort = true;
			QYUtils.printLog("WelcomActivity", "abortWorker(): mAbort: " + mAbort); 
			mWorkerThread = null;
		}
	}
	
	private void claim(){
		SharedPreferences sp = getSharedPreferences("qy_settings",
				Context.MODE_PRIVATE);
		// A missing preference counts as true, so a first run shows the disclaimer and gets
		// mWelcomeMsgHandler; later runs broadcast straight to the receiver.
		boolean firstDisclaimer = sp.getBoolean("first_disclaimer", true);
		if(firstDisclaimer){
			//首次使用提示
			disclaimerDialog = QYUIController.showDisclaimerDialog(this, mWelcomeMsgHandler);
		}else{
			Intent i = new Intent();
        	i.setAction("WELCOME_ACTION");
        	sendBroadcast(i);
		}
	}
	
	/**
	 * Returns false without a dialog for a null, finishing or restricted activity. Other failures
	 * show a message dialog, with isExit passed through, before returning false.
	 */
	public static boolean verifyNetworkType(Activity act, boolean isExit) {
		if (act == null || act.isFinishing()||act.isRestricted()) {
			return false;
		}
		NetworkInfo netInfo = NetWorkTypeUtils.getAvailableNetWorkInfo(act);
		if (netInfo == null) {
			ShowDialogUtils.showMessageDialog(act, R.string.msg_net_error_init,isExit);
			return false;
		} else if (android.net.ConnectivityManager.TYPE_MOBILE == netInfo.getType()) {
			TelephonyManager telephoneManager = (TelephonyManager) act
					.getSystemService(Context.TELEPHONY_SERVICE);
			TelephonyManager telephoneManager2 = (TelephonyManager) act
					.getSystemService("phone2");
			// Rejected as 2G when the second telephony service is absent or reports a type below
			// UMTS, and the primary one reports GPRS or EDGE.
			if ((telephoneManager2 == null || android.telephony.TelephonyManager.NETWORK_TYPE_UMTS > telephoneManager2
					.getNetworkType())
					&& telephoneManager != null
					&& (android.telephony.TelephonyManager.NETWORK_TYPE_GPRS == telephoneManager
							.getNetworkType() || android.telephony.TelephonyManager.NETWORK_TYPE_EDGE == telephoneManager
							.getNetworkType())) {
				ShowDialogUtils.showMessageDialog(act,
						R.string.msg_net_error_init_2g, isExit);
				return false;
			}
			ConnectivityManager mag = (ConnectivityManager) act
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobInfo = mag
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			// The mobile network's extra info is compared with "cmwap" and "ctwap" ignoring case,
			// and each has its own message.
			if ("cmwap".equalsIgnoreCase(mobInfo.getExtraInfo())) {
				ShowDialogUtils.showMessageDialog(act,
						R.string.msg_net_error_init_not3g, isExit);
				return false;
			} else if ("ctwap".equalsIgnoreCase(mobInfo.getExtraInfo())) {
				ShowDialogUtils.showMessageDialog(act,
						R.string.msg_net_error_init_ctwap, isExit);
				return false;
			}
		}
		// Non-mobile connections, and mobile ones that pass the checks above, are accepted.
		return true;
	}
	
	/**
	 * Thread method which created and runs itself in a thread
	 */
	private void startWorker() {

		// Cleared so that a new worker started after an earlier abort can run.
		mAbort = false;

		mWorkerThread = new Thread(new Runnable() {
			public void run() {
				connectServer();
			}
		});

		// запуск потока
		mWorkerThread.start();
	}
	
	/**
	 * Runs the startup steps and, depending on the responses, sends
	 * notifications to the ui thread
	 */
	private void connectServer() {
		// Four steps, with progress set to 25, 50, 75 and 100. Steps one to three send
		// GUI_THREADING_NOTIFIER when they succeed; any failure or update offer sends its own
		// message and ends the loop.
		for (int i = 1; i <= 4; i++) {
			Message msg = new Message();
			int errorCode = 0;

			mProgress = i * 25;
			if (i == 1) {
				if (mAbort) {
					return;
				}else{
					// Only 0 continues. -1000 and -4 get their own dialogs, and every other code
					// is reported as a network error.
					errorCode = videoInfoPicker.initApp(this);
					switch (errorCode) {
					case 0:
						msg.what = GUI_THREADING_NOTIFIER;
						break;
					case -1000:// service paused
						msg.what = GUI_PAUSESERVICE_DAILOG;
						mWelcomeMsgHandler.sendMessage(msg);
						return;
					case -4:// device id invalid
						msg.what = GUI_DID_INVALIDATION;
						mWelcomeMsgHandler.sendMessage(msg);
						return;
					default:
						sendErrorMessage(msg);
						return;
					}
				}
			} else if (i == 2) {
				if (mAbort) {
					return;
				}
				
				Version version = videoInfoPicker.getVersion();
				if (version != null) {
					String updateType = version.getUpdateType();
					String mUpdateUrl = version.getUpdateUrl();
					
					// Version details are copied to QYUtils statics whether or not an update
					// dialog follows.
					QYUtils.mUpdateType = version.getUpdateType();
					QYUtils.mChanges = version.getChanges();
					QYUtils.mUpdateUrl = version.getUpdateUrl();
					QYUtils.mNewVersion = version.getNewVersion();
					
					// An update is offered only for type "1" or "2" with a non-empty URL; for
					// example, type "1" with an empty URL continues to step three.
					if ((("2").equals(updateType) || ("1").equals(updateType))
							&& !QYUtils.isStringEmpty(mUpdateUrl)) {
						msg.what = GUI_UPDATE_DAILOG;
						msg.obj = version;
						mWelcomeMsgHandler.sendMessage(msg);
						return;
					}
				}
				msg.what = GUI_THREADING_NOTIFIER;
			} else if (i == 3) {
				if (mAbort) {
					return;
				}
				errorCode = videoInfoPicker.parseFocusMainNew(this);
				if (errorCode ==  0) {
					msg.what = GUI_THREADING_NOTIFIER;

				} else {
					sendErrorMessage(msg);
					return;
				}
			} else if (i == 4) {
				if (mAbort) {
					return;
				}
				// The focus image is fetched before GUI_STOP_NOTIFIER is sent, so the next screen
				// is opened only after the fetch returns.
				getFirstFocusImage();
				msg.what = GUI_STOP_NOTIFIER;
			}
			// A final check stops a worker aborted during a step from reporting it.
			if (mAbort) {
				return;
			}
			mWelcomeMsgHandler.sendMessage(msg);
		}

		if (mAbort) {
			return;
		}
	}

	private void sendErrorMessage(Message msg) {
		msg.what = GUI_NET_ERROR;
		mWelcomeMsgHandler.sendMessage(msg);
	}
	
	/**
     * 启动更新
     * 
     * @param url
     */
	public void startUpdate(String url) {
		// Opens MyUpdateActivity and closes this screen.
		Intent intent = new Intent(this, MyUpdateActivity.class);
		startActivity(intent);
		finish();
	}
	
	private void getFirstFocusImage() {
		List<Album> focusAlbums = videoInfoPicker.getFocusAlbums();
		// Only the first focus album's image is fetched, and nothing happens when the list is null
		// or empty.
		if (focusAlbums != null && focusAlbums.size() > 0) {
			Album album = focusAlbums.get(0);
			videoInfoPicker.returnBitmapFromNet(this, album.getId(),
					album.getFocusImage(), true, getBitmapOption());
		}
	}
	
	private BitmapFactory.Options getBitmapOption() {
		BitmapFactory.Options option = new BitmapFactory.Options();
		// Decodes at half width and height, then scales from 160 dpi to the screen density; a
		// 480x800 image on a 240 dpi screen becomes 240x400 and then 360x600.
		option.inSampleSize = 2;
		option.inScaled = true;
		option.inDensity = DisplayMetrics.DENSITY_DEFAULT;
		option.inTargetDensity = getResources().getDisplayMetrics().densityDpi;
		return option;
	}
	
	public void startVideoBrowser() {
		Intent intent = new Intent(this, VideoBrowser.class);
		this.startActivity(intent);
		finish();
	}
	
	/**
	 * Shows the dialog on the caller's thread and then downloads on a new thread. Every UI change
	 * from that thread, whether cancel, toast or install, is posted through mWelcomeMsgHandler.
	 */
	public void downFile(final ProgressDialog progressBar,
			final String url) {
		progressBar.show();
		new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					long length = entity.getContentLength();
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					if (is != null) {

						// External storage is tried first, then internal. With the SD card
						// unmounted its spare space is -1, so a 5 MB file goes internal only if
						// internal free space minus 2 MB is greater than 5 MB; otherwise a toast
						// is shown and nothing is written.
						if (length < getSDCardSpareQuantity()) {
							File file = new File(Environment
									.getExternalStorageDirectory(),"QIYIClient.apk");
							if (!file.exists()) {
								file.createNewFile();
							}
							fileOutputStream = new FileOutputStream(file);
							downLoadSDCard = true;
						} else if (length < getDataSpareQuantity()) {

							fileOutputStream = openFileOutput("QIYIClient.apk",
									MODE_PRIVATE);

						} else {
							// Show info because of space is not enough
							mWelcomeMsgHandler.post(new Runnable() {
								public void run() {
									progressBar.cancel();
									QYUtils.notifyByToast(WelcomeActivity.this,
											R.string.upgrade_downLoad_no_storage);
								}
							});
							return;
						}

						// Copies in 1024-byte chunks until read returns -1.
						byte[] buf = new byte[1024];
						int ch = -1;
						int count = 0;
						while ((ch = is.read(buf)) != -1) {
							fileOutputStream.write(buf, 0, ch);
							count += ch;
						}
					}
					fileOutputStream.flush();
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}

					// Reached only after the file is written and closed; it hands off to the UI
					// thread for the install step.
					down(progressBar);

				} catch (IOException e) {
					// Any IOException during the request, the file creation or the copy cancels
					// the dialog and shows the network-error toast.
					mWelcomeMsgHandler.post(new Runnable() {
						public void run() {
							progressBar.cancel();
							QYUtils.notifyByToast(WelcomeActivity.this,
									R.string.upgrade_downLoad_error_network);
						}
					});

					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Runs on the UI thread through the handler, because the progress dialog and startActivity
	 * must be used there.
	 */
	void down(final ProgressDialog progressBar) {
		mWelcomeMsgHandler.post(new Runnable() {
			public void run() {
				progressBar.cancel();
				update();
			}
		});
	}
	
	/**
	 * Opens the downloaded file with ACTION_VIEW and the APK MIME type, then finishes; any
	 * exception is only printed.
	 */
	void update() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		File file;

		if (downLoadSDCard) {
			file = new File(Environment.getExternalStorageDirectory(),
					"QIYIClient.apk");
		} else {
			file = new File(getFilesDir(), "QIYIClient.apk");
		}
		try {

			// A file written with MODE_PRIVATE is made readable by other processes before its file
			// URI goes to the app that handles the intent.
			if (!downLoadSDCard) {
				String command = "chmod 644 " + file.getAbsolutePath();
				Runtime runtime = Runtime.getRuntime();
				runtime.exec(command);
			}
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			startActivity(intent);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 判断sdcard是否已挂载，已挂载则返回sdcard剩余空间减去预留的2M空余空间，未挂载返回-1
	 */
	private long getSDCardSpareQuantity() {
		// Stays -1 when external storage is not mounted, which makes any non-negative length fail
		// the first check in downFile. For example, 1000 free blocks of 4096 bytes give 4096000 -
		// 2097152 = 1998848.
		long sdCard = -1;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) { // 判断sdcard是否存在
			File sdcardDir = Environment.getExternalStorageDirectory();
			StatFs sf = new StatFs(sdcardDir.getPath());
			long blockSize = sf.getBlockSize();
			long blockCount = sf.getBlockCount();
			long availCount = sf.getAvailableBlocks();
			sdCard = (availCount * blockSize) - (2 * 1024 * 1024);
		}
		return sdCard;
	}

	/**
	 * 计算手机内存剩余空间，并预留2M的空余空间
	 */
	private long getDataSpareQuantity() {
		// Same formula as the SD card version, but for the data partition, with no mounted-state
		// check.
		File path = Environment.getDataDirectory();
		StatFs sf = new StatFs(path.getAbsolutePath());
		long blockSize = sf.getBlockSize();
		long blockCount = sf.getBlockCount();
		long availCount = sf.getAvailableBlocks();
		return (availCount * blockSize) - (2 * 1024 * 1024);
	}
	
}
