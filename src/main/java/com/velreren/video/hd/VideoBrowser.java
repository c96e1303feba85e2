/*
 * Builds a home screen with a looping gallery of featured albums, shown as the header of an
 * expandable list of albums grouped by section, and a row of indicator buttons that follows the
 * gallery. onStart reads the focus albums and the sections from a VideoInfoPicker. If either is
 * missing or empty, it shows a progress dialog and starts a worker thread that parses the data,
 * then posts back to the main thread and calls onStart again once both are present. A Handler
 * advances the gallery on a timer, stops while the gallery is pressed, and resumes once the
 * selection stays put. Cover images load lazily: a list row uses a cached bitmap when there is
 * one, and when scrolling stops a CanvasImageTask loads the covers of all visible rows; touch
 * scrolls and flings cancel that task. The list scroll offset, the gallery position and the group
 * expansion flags are static, so they outlive one instance of the activity; both views share
 * context menu ids 1 to 5.
 */
package com.velreren.video.hd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ExpandableListView.OnGroupExpandListener;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velreren.video.hd.channel.ChannelListActivity;
import com.velreren.video.hd.data.SharedPreferencesService;
import com.velreren.video.hd.data.VideoInfoPicker;
import com.velreren.video.hd.meta.Album;
import com.velreren.video.hd.meta.Category;
import com.velreren.video.hd.meta.Episode;
import com.velreren.video.hd.utils.CanvasImageTask;
import com.velreren.video.hd.utils.ClientUpdateService;
import com.velreren.video.hd.utils.QYFunctionUtils;
import com.velreren.video.hd.utils.QYFunctionUtils.InitLoad;
import com.velreren.video.hd.utils.QYUIController;
import com.velreren.video.hd.utils.QYUtils;
import com.velreren.video.hd.utils.ShowDialogUtils;
import com.velreren.video.hd.utils.TabBarController;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VideoBrowser extends QIYIMenuActivity implements
		OnScrollListener {
	private static String TAG = "VideoBrowser";
	/**
	 * Message id and delay for auto-advance. The handler reposts this message each time it runs,
	 * so the gallery flings forward every 5000 ms until the message is removed.
	 */
	private static final int AUTO_UPTURN_ID = 5;
	private static final int AUTO_UPTURN_TIME = 5000;
	/**
	 * Sent 4000 ms after a press starts on the gallery. If the press lasts that long, this message
	 * is not cancelled on release, and handling it restarts the auto-advance timer.
	 */
	private static final int CONTINUE_ID = 7;
	private static final int CONTINUE_TIME = 4000;
	/**
	 * Polling message that checks every 1000 ms whether the gallery selection has stopped changing
	 * after a short press.
	 */
	private static final int TIME_ID = 6;
	private static final int TIME_LENGTH = 1000;
	/**
	 * Filled from ClientUpdateService.getVersionName in onCreate.
	 */
	public static String VER;
	/**
	 * True while the list is being touch-scrolled or flung. getChildView then skips per-row cover
	 * loading and leaves it to the idle pass in onScrollStateChanged.
	 */
	private static boolean mBusy = false;
	/**
	 * First visible flat list position saved in onStop and restored in onStart through
	 * setSelectionFromTop; -1 means nothing has been saved yet.
	 */
	private static int mLastListPosCourse = -1;
	/**
	 * Pixel top of the first visible row at the time of onStop, passed as the offset in
	 * setSelectionFromTop.
	 */
	private static int mLastListPosFine = -1;
	/**
	 * Start index deep inside the endless gallery, so there are positions on both sides of it.
	 * getRealPosition reduces it modulo the album count: with 5 albums, 700000000 % 5 = 0, so the
	 * gallery opens on the first album.
	 */
	public static int GALLERY_SELECTED_INIT = 700000000;
	/**
	 * Raw (unreduced) gallery position last selected or clicked. It is static, so returning to the
	 * screen reselects the same spot, and the TIME_ID polling compares it against oldSelect.
	 */
	public static int mSelectedImageItem = GALLERY_SELECTED_INIT;
	private int continueOldSelect;
	View imageViewer;
	private boolean isResume;
	ExpandInfoAdapter mCategoryAdapter;
	/**
	 * Index of the indicator button currently lit. A tap on a switch button moves it by exactly
	 * one step.
	 */
	private int mCurrentSwitchBtnIndex;
	ExpandableListView mExpandableListView;
	private Gallery mFocusGallery;
	private TextView mFocusImageInfo;
	/**
	 * Focus albums for the gallery. The indicator row gets one button per entry, so the gallery
	 * item index and the button index match.
	 */
	private List<Album> mFoucsVideos;
	private ImageAdapter mImageAdapter;
	private CanvasImageTask mLoadImagesTask;
	/**
	 * Section title mapped to its albums. Group order in the list follows the iteration order of
	 * this map's keys.
	 */
	private Map<String, List<Album>> mPrefectures;
	private ImageView mSelectedSwitchButton;
	private SwitchBtnClickListener mSwitchClickListener;
	private LinearLayout mSwithBtnContainer;
	/**
	 * Loader thread started by startWorker. abortWorker sets this field back to null.
	 */
	Thread mWorkerThread;
	/**
	 * Snapshot of mSelectedImageItem taken at the previous TIME_ID tick, used to detect that the
	 * gallery has settled.
	 */
	private int oldSelect;
	private VideoInfoPicker videoInfoPicker;
	/**
	 * Created on the main thread, so all three timers and the posted image and loader callbacks
	 * run on the UI thread and may touch views.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Flings the gallery with a velocity taken from QYUtils and schedules itself again,
			// which keeps auto-advance running until the message is removed.
			if (msg.what == AUTO_UPTURN_ID) {
				if (mFocusGallery != null) {
					int velocityX = QYUtils.getGalleryVelocity(VideoBrowser.this);
					mFocusGallery.onFling(null, null, velocityX, 0);
					mHandler.sendEmptyMessageDelayed(AUTO_UPTURN_ID, AUTO_UPTURN_TIME);
				}
			}else if(msg.what == TIME_ID){
				// Same selection as one second ago means the gallery has settled, so auto-advance
				// restarts after 5000 ms. Otherwise the new position is recorded and polling
				// continues. Example: a short swipe changes the selection before the first tick,
				// so the tick stores the new position; the next tick sees no change, and
				// auto-advance resumes 5000 ms later.
				if(oldSelect == mSelectedImageItem){
					mHandler.removeMessages(AUTO_UPTURN_ID);
					mHandler.sendEmptyMessageDelayed(AUTO_UPTURN_ID, AUTO_UPTURN_TIME);
					
				}else{
					oldSelect = mSelectedImageItem;
					mHandler.sendEmptyMessageDelayed(TIME_ID, TIME_LENGTH);
				}
			}
			else if(msg.what ==CONTINUE_ID){
				// Clearing any pending auto-advance before rescheduling keeps at most one
				// AUTO_UPTURN_ID message from this path.
				mHandler.removeMessages(AUTO_UPTURN_ID);
				mHandler.sendEmptyMessageDelayed(AUTO_UPTURN_ID, AUTO_UPTURN_TIME);
			}
		}
	};
	/**
	 * Per-group expanded flags. Group clicks toggle them, getGroupView rewrites them from the real
	 * state, and expandExpandableListView replays them. The array is allocated again, empty, by a
	 * complete onStart that sees a different group count.
	 */
	private static boolean[] expandStates;
	/**
	 * Written by abortWorker on the UI thread and read by the worker thread; volatile makes the
	 * write visible across the two threads.
	 */
	volatile boolean mAbort = false;
	/**
	 * Non-null exactly while the loading dialog is showing. updateScanningDialog uses that
	 * nullness as its only state.
	 */
	ProgressDialog mMediaScanningDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		getIntent();
		// The window feature must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		 
		setContentView(R.layout.videobrowsermain);
		
		Display display = getWindowManager().getDefaultDisplay();
		// The list gets a fixed height: the display height minus QYUtils.AREAR_NOCONTENT_HEIGHT (120 dp) in pixels.
		int contentAreaHeight = display.getHeight() - QYUtils.dipToPx(this,QYUtils.AREAR_NOCONTENT_HEIGHT);
		
		VER = ClientUpdateService.getVersionName(this);
		
		mSwitchClickListener = new SwitchBtnClickListener();
		rigesterEvent();
		
		mExpandableListView = (ExpandableListView) this.findViewById(R.id.commlist);
		mExpandableListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,contentAreaHeight));
		mExpandableListView.setOnScrollListener(this); 
		LayoutInflater inflate = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		
		imageViewer = inflate.inflate(R.layout.imageswithcer, null);
		mFocusImageInfo = (TextView) imageViewer.findViewById(R.id.image_focus_info);
		mFocusGallery = (Gallery) imageViewer.findViewById(R.id.gallery);
		mImageAdapter = new ImageAdapter(this);
		mFocusGallery.setAdapter(mImageAdapter);
		// Header and footer are added here, before onStart calls setAdapter, which older platforms
		// require. Passing false keeps them from acting as selectable list items.
		mExpandableListView.addHeaderView(imageViewer, null, false);
		mCategoryAdapter = new ExpandInfoAdapter(this);
		
		View footText = inflate.inflate(R.layout.foot_logotext,null);
		mExpandableListView.addFooterView(footText,null,false);
		// The footer has its own click handler: it opens ChannelListActivity with categoryId -2
		// and no transition animation.
		footText.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(VideoBrowser.this,ChannelListActivity.class);
				intent.putExtra("categoryId", Category.CATEGORY_DEFAULT_HD);
				startActivity(intent);
				QYUtils.overridePendingTransition(VideoBrowser.this, 0,0);
			}
		});
		mSwithBtnContainer = (LinearLayout) this.findViewById(R.id.switcherbtn_container);
		videoInfoPicker = new VideoInfoPicker();
		SharedPreferencesService mSharedPreferencesService = new SharedPreferencesService(this);
		// The shortcut prompt is shown only while the stored preference says so. The dialog
		// receives the preference service, presumably so it can update it.
		boolean isfirst = mSharedPreferencesService.isCreateShortCutTip();
		if (isfirst) {
			ShowDialogUtils.showCreateShortCut(this,mSharedPreferencesService);
		}

		// Both views only build their menus here; the chosen item is handled in
		// onContextItemSelected for either source.
		mExpandableListView.setOnCreateContextMenuListener(new ExpandableListViewContextListener());
		mFocusGallery.setOnCreateContextMenuListener(new AdapterContextListener());
		
    	// Registers this activity with QYUIController's static fields; onDestroy clears the
    	// active-activity entry again.
    	QYUIController.mUnFinishFirstActivity = this;  
        TabBarController.updateButtonBar(this, R.id.recommtab);
        QYUIController.setActiveActivity(this);
	}

	public void onStart() {
		super.onStart();
		// Reads whatever the picker already holds. If either collection is missing or empty, the
		// view wiring below is skipped, and workerRun calls onStart again once loading has
		// finished.
		mFoucsVideos = videoInfoPicker.getFocusAlbums();
		mPrefectures = videoInfoPicker.getPrefectures();
		if (mFoucsVideos == null || mFoucsVideos.size() <= 0 || mPrefectures == null || mPrefectures.keySet().size() <= 0){
			this.updateScanningDialog(true);
			startWorker();
			return;
		}
		// addItems replaces the adapter's contents, so repeated onStart calls do not duplicate
		// albums.
		mImageAdapter.addItems(mFoucsVideos);
		mImageAdapter.notifyDataSetChanged();
        mFocusGallery.setSelection(mSelectedImageItem);
		mFocusGallery.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v,int position, long id) {
				// The raw position is reduced modulo the album count for the caption and the
				// indicator, while mSelectedImageItem keeps the raw value. Example: with 5 albums,
				// position 700000007 shows album 2 and lights button 2.
				mFocusImageInfo.setText(mFoucsVideos.get(getRealPosition(position,mFoucsVideos)).getFocusTitle());
				setSelectedSwitchBtn(getRealPosition(position,mFoucsVideos));
				mSelectedImageItem = position;
			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		mFocusGallery.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
				// getItem reduces the position again. A value that is already below the size is
				// unchanged by the modulo, so the same album is returned.
				Album video = (Album) parent.getAdapter().getItem(getRealPosition(position,mFoucsVideos));
				mSelectedImageItem = position;
				mLastListPosFine = -1;
				QYUIController.showVideoDetail(VideoBrowser.this, video, true, null);
			}

		});
		// setAdapter runs only after the header and footer from onCreate are in place.
		mExpandableListView.setAdapter(mCategoryAdapter);
		mCategoryAdapter.setGroupMap(mPrefectures);
		mCategoryAdapter.notifyDataSetChanged();
		// Allocated when null or when the group count has changed. Because the field is static,
		// expansion flags from an earlier visit with as many groups are kept and replayed below.
		if(expandStates == null || expandStates.length != mCategoryAdapter.getGroupCount())
			expandStates = new boolean[mCategoryAdapter.getGroupCount()];
		
		mExpandableListView.setOnGroupClickListener(new OnGroupClickListener() {
			public boolean onGroupClick(ExpandableListView parent, View v,int groupPosition, long id) {
				// Returning false lets the list perform the normal expand or collapse after the
				// flag has been toggled.
				expandStates[groupPosition] = !expandStates[groupPosition];
				return false; 
			}
		});
		mExpandableListView.setOnGroupExpandListener(new OnGroupExpandListener() {
			
			@Override
			public void onGroupExpand(int groupPosition) {
				// Moves the newly expanded group's header to the top, so its children come into
				// view.
				mExpandableListView.setSelectedGroup(groupPosition);
				
			}
		});
		mExpandableListView.setOnChildClickListener(new OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v,int groupPosition, int childPosition, long id) {
				Album video = (Album) mCategoryAdapter.getChild(groupPosition, childPosition);
				QYUIController.mUnFinishFirstActivity = VideoBrowser.this;  
				QYUIController.showVideoDetail(VideoBrowser.this, video, true, null);
				return false;
			}
		});
		// Rebuilds the indicator row from scratch, one button per focus album.
		addSwitchBtn();
		expandExpandableListView();
		mHandler.sendEmptyMessageDelayed(AUTO_UPTURN_ID, AUTO_UPTURN_TIME);
		mFocusGallery.setOnTouchListener(new OnTouchListener() {
			// Holds the press start time on ACTION_DOWN and is overwritten with the press length
			// on ACTION_UP.
			long time = 0;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					// remember when the press started to measure its length on release
					time = System.currentTimeMillis();
					// A press stops auto-advance at once and arms CONTINUE_ID as a fallback, in
					// case the press runs past 4000 ms.
					mHandler.removeMessages(AUTO_UPTURN_ID);
					mHandler.sendEmptyMessageDelayed(CONTINUE_ID, CONTINUE_TIME);
				}
				else if(event.getAction() == MotionEvent.ACTION_UP){
					time = (System.currentTimeMillis() - time);
					// Example: a 1500 ms press cancels CONTINUE_ID and starts the settle polling.
					// A 5000 ms press skips this branch, because CONTINUE_ID already fired at 4000
					// ms and restarted auto-advance.
					if(time<CONTINUE_TIME){
						mHandler.removeMessages(CONTINUE_ID);
						mHandler.removeMessages(TIME_ID);
						oldSelect = mSelectedImageItem;
						mHandler.sendEmptyMessageDelayed(TIME_ID, TIME_LENGTH);
					}
				}
				// Returning false leaves scrolling and flinging to the gallery's own touch
				// handling.
				return false;
			}
		});
		
		// Restores the scroll position saved in onStop: the flat item index plus the pixel offset
		// of its top edge.
		if (mLastListPosCourse >= 0) {
			mExpandableListView.setSelectionFromTop(mLastListPosCourse,mLastListPosFine);
		}

		
		// Reselects the saved raw position, with animation, once it differs from the initial start
		// index.
		if (mSelectedImageItem != GALLERY_SELECTED_INIT) {
			mFocusGallery.setSelection(mSelectedImageItem, true);
		}
		
	}
	
	/**
	 * Re-expands every group whose saved flag is set. The adapter must already be attached, and
	 * the flags array must match its group count.
	 */
	private void expandExpandableListView(){
		for (int i = 0;i<expandStates.length;i++){
			if(expandStates[i]){
				mExpandableListView.expandGroup(i);
			}
			
		}
	}
	
	private void startGetFocusBitmaps() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				

				for (int i = 1; i < mFoucsVideos.size(); i++) {
					Album album = mFoucsVideos.get(i);
					QYUtils.printLog(TAG, "startGetFocusBitmaps() get focus videos bitmap: " + i);
					videoInfoPicker.returnBitmapFromNet(VideoBrowser.this, album.getId(), album.getFocusImage(),true,getBitmapOption());
				}
				
			}
		}).start();
	}

	public void onStop() {
		if(mExpandableListView!=null){
			// Saves the scroll position for onStart. The top of a partly scrolled-off first row is
			// negative, so setSelectionFromTop puts it back at the same offset.
			mLastListPosCourse = mExpandableListView.getFirstVisiblePosition();
			View cv = mExpandableListView.getChildAt(0); //上一次最上方item
			if(cv!=null)
				mLastListPosFine = cv.getTop();
		}
		super.onStop();
		// Removes all three timer messages, so the gallery does not auto-advance while the screen
		// is not visible.
		mHandler.removeMessages(AUTO_UPTURN_ID);
		mHandler.removeMessages(TIME_ID);
		mHandler.removeMessages(CONTINUE_ID);
		// abortWorker does not wait for the loader thread; a load still running posts nothing once
		// it ends.
		abortWorker();
	}
	protected void onDestroy() {
		super.onDestroy();
		QYUtils.printLog(TAG, "onDestory()");
		QYUIController.clearActiveActivity(this); 
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back shows an exit confirmation through ShowDialogUtils, and Search switches to the
		// search tab through TabBarController.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			ShowDialogUtils.showExitDialog(this);
			return true;
		}
		else if(keyCode == KeyEvent.KEYCODE_SEARCH){
			TabBarController.activateTab(this, R.id.searchtab);
		}
		return super.onKeyDown(keyCode, event);
	}



	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
			// Once scrolling stops, each visible row that shows a child album with a tagged cover
			// is collected into one map, and a single CanvasImageTask loads those covers.
			case OnScrollListener.SCROLL_STATE_IDLE:
				mBusy = false;
				ExpandableListView list = (ExpandableListView) view;
				int first = list.getFirstVisiblePosition();
				int count = list.getChildCount();
				QYUtils.printLog(TAG, "onScrollStateChanged() first: " + first + ",count: " + count);
				Map<Album, ImageView> albumMap = new HashMap<Album, ImageView>();
				for (int i = 0; i < count; i++) {
					int index;
					// The flat position passed to getExpandableListPosition is first + i on API
					// level 8 and above, and one less below it. Example: first = 3, i = 0 gives 3,
					// or 2 on older versions.
					if(QYUtils.getSDKVersionNumber()>=QYUtils.SDK_VERSION_FROYO){
						index = first + i;
					}
					else{
						index = first + i -1;
					}
					long packagedPosition = list.getExpandableListPosition(index);  
					int groupPosition = ExpandableListView.getPackedPositionGroup(packagedPosition);  
					int childPosition = ExpandableListView.getPackedPositionChild(packagedPosition); 
					QYUtils.printLog(TAG, "groupPosition: " + groupPosition + ",childPosition: " + childPosition);
					// Group header rows decode to child -1 and are skipped, as are the list header
					// and footer, whose packed position is the null value.
					if(childPosition != -1){
						Album album = (Album) mCategoryAdapter.getChild(groupPosition, childPosition);
						ImageView videoCoverImg = (ImageView) list.getChildAt(i).findViewById(R.id.video_cover);
						// Only cover views that getChildView has tagged with an album id are
						// handed to the loader.
						if (videoCoverImg != null && videoCoverImg.getTag() != null)
							albumMap.put(album, videoCoverImg);
					}
					
				}
				setBitmap(albumMap);
			break;
			case OnScrollListener.SCROLL_STATE_FLING:
				// While the list moves, any running cover task has cover updating turned off and
				// is cancelled with cancel(false).
				mBusy = true;
				if (mLoadImagesTask != null) {
					mLoadImagesTask.setIsUpdateCover(false);
					mLoadImagesTask.cancel(false);
				}
			break;
			case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				mBusy = true;
				if (mLoadImagesTask != null) {
					mLoadImagesTask.setIsUpdateCover(false);
					mLoadImagesTask.cancel(false);
				}
			break;
		}
		
	}
	
	private void rigesterEvent(){
	}

    
    private void startWorker() {
        // Clears the abort flag before the thread starts, so a flag left over from an earlier
        // abort cannot affect the new run.
        mAbort = false;
        mWorkerThread = new Thread("GalleryPicker Worker") {
					public void run() {
						workerRun();
					}
				};
        mWorkerThread.start();
    }
    
    private void abortWorker() {
        QYUtils.printLog(TAG, "abortWorker!!");
        if (mWorkerThread != null) {
            // Sets the flag, which the worker's post reads on the main thread, and drops the
            // reference without waiting for a load still in progress. Nothing happens when no
            // worker is running.
            mAbort = true;
            mWorkerThread = null;
            mHandler.removeMessages(0);
        }
    }
    
	/**
	 * Acts only when the requested state differs from the current one. It shows an indeterminate,
	 * cancelable ProgressDialog when scanning starts and cancels it when scanning ends, so
	 * repeated calls with the same value do nothing.
	 */
	public void updateScanningDialog(boolean scanning) {
		boolean prevScanning = (mMediaScanningDialog != null);
		if (prevScanning != scanning) {
			if (prevScanning) {
				mMediaScanningDialog.cancel();
				mMediaScanningDialog = null;
			} else if (scanning) {
				mMediaScanningDialog = ProgressDialog.show(this, null,getResources().getString(R.string.loading_video_data),true, true);
			}
		}
	}
    
	/**
	 * Runs on the worker thread and parses the data synchronously. The view work is posted to the
	 * main thread through mHandler.
	 */
	private void workerRun() {
		videoInfoPicker.parseFocusMainNew(this);
		mFoucsVideos = videoInfoPicker.getFocusAlbums();
		mPrefectures = videoInfoPicker.getPrefectures();
		mHandler.post(new Runnable(){
			public void run() {
				// A load that ends after onStop's abort leaves the screen as it is.
				if (mAbort) {
					return;
				}
				updateScanningDialog(false);
				// Otherwise the dialog always closes. onStart is called directly, not through the
				// lifecycle, and only when both collections came back non-empty; otherwise the
				// screen stays unwired.
				if (mFoucsVideos != null && mFoucsVideos.size() > 0 &&
						mPrefectures != null && mPrefectures.keySet().size() > 0) {
					onStart();
				}
			}
		});
		
        if (mAbort) {
            return;
        }
	}
    
	private void addSwitchBtn() {
		// Clears the old buttons first, so the button count always equals the current number of
		// focus albums.
		mSwithBtnContainer.removeAllViews();
		for (@SuppressWarnings("unused") Album album : mFoucsVideos) {
			ImageView switchBtn = new ImageView(this);
			switchBtn.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
			switchBtn.setBackgroundResource(R.drawable.image_switcher_btn_bg);
			switchBtn.setOnClickListener(mSwitchClickListener);
			mSwithBtnContainer.addView(switchBtn);
		}
	}

	public View makeView() {
		TextView t = new TextView(this);
		t.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		t.setTextSize(36);
		return t;
	}

	
	private void setBitmap(Map<Album, ImageView> albumMap) {
		// Each call creates a new task and stores it in mLoadImagesTask, and the scroll handler
		// cancels whatever task that field holds. The override only logs message 1 and then defers
		// to the superclass.
		mLoadImagesTask = new CanvasImageTask(this) {
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
					case 1: {
						Log.i(TAG, "complete");
					}
				}
				return super.handleMessage(msg);
			}
			
		};
		mLoadImagesTask.setIsUpdateCover(true);
		// Turns on tag checking for the task; getChildView tags every cover ImageView with its
		// album's id.
		mLoadImagesTask.setTagCheckable(true);
		mLoadImagesTask.execute(albumMap);
	}

	 @Override  
	    public boolean onContextItemSelected(final MenuItem item) {  
	    	Album album = null;
	        ContextMenuInfo menuInfo = item.getMenuInfo();  
	        // A gallery menu resolves its album through the adapter's modulo mapping. A list menu
	        // decodes the packed position, and a group row ends here with true and no action.
	        if (menuInfo instanceof AdapterContextMenuInfo){  
	            AdapterContextMenuInfo aMenuInfo = (AdapterContextMenuInfo) menuInfo;  
	            album = (Album) mImageAdapter.getItem(aMenuInfo.position);  
	        } else if(menuInfo instanceof ExpandableListContextMenuInfo){  
	            ExpandableListContextMenuInfo eMenuInfo = (ExpandableListContextMenuInfo) menuInfo;  
	            long packedPosition = eMenuInfo.packedPosition;  
	            int child = ExpandableListView.getPackedPositionChild(packedPosition);  
	            int group = ExpandableListView.getPackedPositionGroup(packedPosition);  
	            int type = ExpandableListView.getPackedPositionType(packedPosition);  
	            if(type!=ExpandableListView.PACKED_POSITION_TYPE_CHILD) return true;  
	            album = (Album) mCategoryAdapter.getChild(group, child);  
	        }
	        // Item ids follow the menu builders: 1 play, 2 download, 3 add to collection, 4 remove
	        // from collection, 5 details.
	        switch (item.getItemId()) {  
	 
	            case QYUtils.CONTEXT_MENU_PLAY:  
	            	QYFunctionUtils.playVideo(this, album, null);
	            break;  
	 
	            case QYUtils.CONTEXT_MENU_DOWNLOAD:  
	            	// A single-episode album checks the network type and then starts the download
	            	// directly; on success the menu item is disabled. An album with more episodes
	            	// opens the episode download list instead.
	            	if(QYFunctionUtils.hasSingEpisode(album)){
						if (WelcomeActivity.verifyNetworkType(this, false)) {
							
							QYFunctionUtils.initDownLoad(this, album, new InitLoad(){
								public void initSucess(){
									item.setEnabled(false);
								}
								public void initFailed()  {
								}
							});
							
						}
						break;
					}
	            	else{
	            		QYFunctionUtils.showDownloadList(this, mHandler, album.getId());
	            	}
	            break;  
	 
	            case QYUtils.CONTEXT_MENU_COLLECTION:  
	            	QYFunctionUtils.collection(this, album);
	            break;
	            case QYUtils.CONTEXT_MENU_UNCOLLECTION:
	            	QYFunctionUtils.deleteCollection(this, album.getId());
	            break;
	            case QYUtils.CONTEXT_MENU_DETAIL:
	            	QYUIController.showVideoDetail(this, album, true, null);
	            	break;
	        }  
	        return super.onContextItemSelected(item);
	    }      
	    
	/**
	 * Unlights the previous button and lights the one at the given index. getChildAt returns null
	 * for an out-of-range index, and then no button is lit.
	 */
	private void setSelectedSwitchBtn(int position) {
		mCurrentSwitchBtnIndex = position;
		if (mSelectedSwitchButton != null) {
			mSelectedSwitchButton.setSelected(false);
		}
		mSelectedSwitchButton = (ImageView) mSwithBtnContainer.getChildAt(position);
		if (mSelectedSwitchButton != null) {
			mSelectedSwitchButton.setSelected(true);
		}
	}

	class SwitchBtnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// A tap moves the selection one step toward the tapped button, however far away it is.
			// Example: current 1, tap on button 4 gives 2. The gallery then jumps to that small
			// raw position, and onItemSelected records it.
			int clickIndex = mSwithBtnContainer.indexOfChild(v);
			if (clickIndex > mCurrentSwitchBtnIndex) {
				setSelectedSwitchBtn(mCurrentSwitchBtnIndex + 1);
			} else if (clickIndex < mCurrentSwitchBtnIndex) {
				setSelectedSwitchBtn(mCurrentSwitchBtnIndex - 1);
			}
			mFocusGallery.setSelection(mCurrentSwitchBtnIndex, true);
		}
	}
	/**
	 * Decoding treats the source as 160 dpi and scales it to the device density, with inSampleSize
	 * set to 3. Example: on a 240 dpi screen the scale factor is 240 / 160 = 1.5.
	 */
	private BitmapFactory.Options getBitmapOption() {
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inScaled = true;
		option.inDensity = DisplayMetrics.DENSITY_DEFAULT;
		option.inTargetDensity = getResources().getDisplayMetrics().densityDpi;
		option.inSampleSize = 3;
		return option;
	}
	// Maps an endless gallery position onto the item list; -1 when the list is empty
	private int getRealPosition(int position,List<Album> mItems) {
		// Example: with 5 items, position 700000007 maps to 2.
		return ((mItems != null && mItems.size() > 0) ? position% mItems.size() : -1);
	}
	/**
	 * Builds the gallery's menu with the item ids that onContextItemSelected expects. It offers
	 * either add or remove from collection, depending on hasCollection.
	 */
	private class AdapterContextListener implements OnCreateContextMenuListener{
	
			public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {
				Album album = null;
				if (menuInfo instanceof AdapterContextMenuInfo){  
	                AdapterContextMenuInfo aMenuInfo = (AdapterContextMenuInfo) menuInfo;  
	                album = (Album) mImageAdapter.getItem(aMenuInfo.position);  
	            }
				menu.setHeaderTitle(R.string.context_menu_title);
				menu.add(0, QYUtils.CONTEXT_MENU_PLAY, 0, R.string.context_menu_play);
				if(QYFunctionUtils.hasCollection(VideoBrowser.this,album.getId())){
					menu.add(0, QYUtils.CONTEXT_MENU_UNCOLLECTION, 0, R.string.context_menu_uncollection);
				}
				else{
						menu.add(0, QYUtils.CONTEXT_MENU_COLLECTION, 0, R.string.context_menu_collection);
				}
				menu.add(0, QYUtils.CONTEXT_MENU_DETAIL, 0, R.string.context_menu_detail);
				// Download stays enabled only when the album allows download and, for a
				// single-episode album, that episode is not already downloaded.
				MenuItem menuItem = menu.add(0, QYUtils.CONTEXT_MENU_DOWNLOAD, 0, R.string.context_menu_download);
				if(!album.isDownLoad()){
					menuItem.setEnabled(false);
				}
				if(QYFunctionUtils.hasSingEpisode(album)){
					Episode episode = album.getEpisodes().get(0);
					if(QYFunctionUtils.hasDownload(VideoBrowser.this,episode.getTVId())){
						menuItem.setEnabled(false);
					}
				}
				
			}
		
	}
	/**
	 * Builds the same menu for list children. Group rows get no menu, because the method returns
	 * before the title is set.
	 */
	private class ExpandableListViewContextListener implements OnCreateContextMenuListener{
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenuInfo menuInfo) {
			Album album = null;
			if(menuInfo instanceof ExpandableListContextMenuInfo){
				if (menuInfo instanceof ExpandableListContextMenuInfo){  
					ExpandableListContextMenuInfo eMenuInfo = (ExpandableListContextMenuInfo) menuInfo;  
					long packedPosition = eMenuInfo.packedPosition;  
					int child = ExpandableListView.getPackedPositionChild(packedPosition);  
					int group = ExpandableListView.getPackedPositionGroup(packedPosition);  
					int type = ExpandableListView.getPackedPositionType(packedPosition);  
					if(type==ExpandableListView.PACKED_POSITION_TYPE_GROUP) return;  
					album = (Album) mCategoryAdapter.getChild(group, child);  
				} 
				
				menu.setHeaderTitle(R.string.context_menu_title);
				menu.add(0, QYUtils.CONTEXT_MENU_PLAY, 0, R.string.context_menu_play);
				if (QYFunctionUtils.hasCollection(VideoBrowser.this,album.getId())) {
						menu.add(0, QYUtils.CONTEXT_MENU_UNCOLLECTION, 0,R.string.context_menu_uncollection);
				}
				else{
						menu.add(0, QYUtils.CONTEXT_MENU_COLLECTION, 0, R.string.context_menu_collection);
				}
				menu.add(0, QYUtils.CONTEXT_MENU_DETAIL, 0, R.string.context_menu_detail);
				MenuItem menuItem = menu.add(0, QYUtils.CONTEXT_MENU_DOWNLOAD, 0, R.string.context_menu_download);
				if (!album.isDownLoad()) {
					menuItem.setEnabled(false);
				}
				if(QYFunctionUtils.hasSingEpisode(album)){
					Episode episode = album.getEpisodes().get(0);
					if(QYFunctionUtils.hasDownload(VideoBrowser.this,episode.getTVId())){
						menuItem.setEnabled(false);
					}
				}
				
			}
		
			
		}
		
	}
	
	   /**
	    * Broadcasts the launcher's install-shortcut intent. The shortcut points at this package's
	    * WelcomeActivity and carries the app name and icon.
	    */
	   public void createShortCutIcon(){
       	Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT"); 
       	Intent shortCutIntent = new Intent();
       	shortCutIntent.setAction("android.intent.action.MAIN");
       	shortCutIntent.addCategory("android.intent.category.LAUNCHER");
       	shortCutIntent.setComponent(new ComponentName(getPackageName(), getPackageName()+".WelcomeActivity"));
       	intent.putExtra("android.intent.extra.shortcut.INTENT", shortCutIntent);
       	intent.putExtra("android.intent.extra.shortcut.NAME", getString(R.string.app_name));
       	Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this,
       			R.drawable.icon);
       	intent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", iconRes);
       	this.sendBroadcast(intent);
       }

    
	/**
	 * The adapter reports an endless count and reduces every position modulo the number of albums,
	 * so the gallery wraps around without ever reaching an end.
	 */
	public class ImageAdapter extends BaseAdapter  {
        private Activity mActivity;
        private List<Album> mItems = new ArrayList<Album>();
               
		public ImageAdapter(Activity context) {
        	mActivity = context;
        }
        public void clear(){
        	mItems.clear();
        }
        // Reports an effectively endless count so the gallery wraps around
        public int getCount() {
            return Integer.MAX_VALUE;
        }
        public Object getItem(int position) {
        	return mItems.get(getRealPosition(position,mItems));
        }
        /**
         * Replaces the list contents rather than appending to them.
         */
        public void addItems(List<Album> itemList) {
        	mItems.clear();
        	mItems.addAll(itemList);
        }
        /**
         * Ids are the raw positions, so each endless position has a distinct id.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
        	// A new ImageView is built on every call, and convertView is never reused.
        	ImageView imageView = new ImageView(mActivity);
        	imageView.setAdjustViewBounds(true);
    		imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT,Gallery.LayoutParams.WRAP_CONTENT));
            InputStream is = getResources().openRawResource(R.drawable.focus_cover_default);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            // The placeholder resource is decoded subsampled, with inSampleSize 10, before the
            // album image is looked up.
            options.inSampleSize = 10;   
            Bitmap btp = BitmapFactory.decodeStream(is, null, options);
            imageView.setImageBitmap(btp);
            if(!btp.isRecycled()){
            		btp.recycle();
	            	System.gc();
            }
			// getRealPosition returns -1 for an empty list, so with no albums every position gets
			// only the placeholder.
			if(getRealPosition(position,mItems) < 0 || getRealPosition(position,mItems) >= mItems.size()){
				return imageView;
			}
			final Album album  = mItems.get(getRealPosition(position,mItems));
   		    final String imageUrl = album.getFocusImage();
   		    final String albumId = album.getId();
		   		    // Tries the locally stored focus image first. On a miss, the default cover is
		   		    // shown, and a new thread fetches the image from the network and posts it back
		   		    // to this view through mHandler.
		   		    Bitmap bitmap = videoInfoPicker.returnBitmapFromLocal(VideoBrowser.this, imageUrl,true,getBitmapOption());
		   		    if (bitmap == null) {
		   		    	imageView.setImageResource(R.drawable.focus_cover_default);
		   		    	new Thread(){

							@Override
							public void run() {
								Bitmap bitmap = videoInfoPicker.returnBitmapFromNet(mActivity, albumId, imageUrl,true,getBitmapOption());
								mHandler.post(new Runnable(){

									@Override
									public void run() {
										imageView.setImageBitmap(bitmap);
									}
									
								});
								
							} 
		   		    	
		   		    }.start();
		   		    }else{
		   		    	if(bitmap!=null){
		   		    		imageView.setImageBitmap(bitmap);
		   		    	}
		   		    }
		            
            return imageView;

        }
        public View getView1(int position, View convertView, ViewGroup parent) {
        	ImageView imageView = new ImageView(mActivity);
            imageView.setAdjustViewBounds(true);
    		imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT,Gallery.LayoutParams.WRAP_CONTENT));
    		imageView.setImageResource(R.drawable.focus_cover_default);
			if(getRealPosition(position,mItems) < 0 || getRealPosition(position,mItems) >= mItems.size()){
				return imageView;
			}
			final Album album  = mItems.get(getRealPosition(position,mItems));
   		    final String imageUrl = album.getFocusImage();
   		    final String albumId = album.getId();
		   		    Bitmap bitmap = videoInfoPicker.returnBitmapFromLocal(VideoBrowser.this, imageUrl,true,getBitmapOption());
		   		    if (bitmap == null) {
		   		    	imageView.setImageResource(R.drawable.focus_cover_default);
		   		    	new Thread(){

							@Override
							public void run() {
								Bitmap bitmap = videoInfoPicker.returnBitmapFromNet(mActivity, albumId, imageUrl,true,getBitmapOption());
								mHandler.post(new Runnable(){

									@Override
									public void run() {
										imageView.setImageBitmap(bitmap);
									}
									
								});
								
							} 
		   		    	
		   		    }.start();
		   		    }else{
		   		    	if(bitmap!=null){
		   		    		imageView.setImageBitmap(bitmap);
		   		    	}
		   		    }
            return imageView;

        }
    }
	/**
	 * Caches the subviews of a list child row and is stored as the row's tag, so a recycled row
	 * skips the findViewById calls.
	 */
	static class ViewHolder{
		TextView titleTextView;  
		TextView rateText;
		RatingBar rateBar;
		TextView durationText;
        ImageView playButton;
        ImageView videoCoverImg;
	}
	static class ViewGroupHolder{
		ImageView imageView;
		TextView title;
	}
	/**
	 * Groups are the keys of groupMap in iteration order, and children are each key's album list.
	 * Group and child ids are plain positions.
	 */
	public class ExpandInfoAdapter extends BaseExpandableListAdapter { 
		public Map<String, List<Album>> groupMap = new LinkedHashMap<String, List<Album>>();
		VideoBrowser activity;
		public ExpandInfoAdapter(VideoBrowser activity) {  
			this.activity = activity;
		}

		public void setGroupMap(Map<String, List<Album>> prefectureMap) {
			// Keeps the passed map itself rather than a copy, so clear() empties that same map.
			groupMap = prefectureMap;
		}
		public void clear(){
			groupMap.clear();
		}
		public Object getChild(int groupPosition, int childPosition) {   
			return groupMap.get(getGroups()[groupPosition]).get(childPosition);
		}
		/**
		 * Rebuilds the key array on every call, so group indexes always follow the map's current
		 * iteration order.
		 */
		private Object[] getGroups() {
			return groupMap.keySet().toArray();
		}

		public long getChildId(int groupPosition, int childPosition) {   
			return childPosition;
		}

		public int getChildrenCount(int groupPosition) {
			Object[] groups = getGroups();
			return groupMap.get(groups[groupPosition]).size();   
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {   
			ViewHolder holder;
			// Inflates and caches a row only when there is no view to recycle; otherwise the
			// holder is taken from the tag.
			if (convertView == null) {
				LayoutInflater inflate = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			    convertView = inflate.inflate(R.layout.channel_list_item,parent, false);
			    holder = new ViewHolder();
			    holder.titleTextView = (TextView) convertView.findViewById(R.id.video_title);
				holder.rateText = (TextView) convertView.findViewById(R.id.videorate_text);
				holder.rateBar = (RatingBar) convertView.findViewById(R.id.video_ratingBar);
				holder.durationText = (TextView) convertView.findViewById(R.id.video_duration);
				holder.playButton = (ImageView) convertView.findViewById(R.id.play_indicator);
	            holder.videoCoverImg = (ImageView) convertView.findViewById(R.id.video_cover);
	            convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			final Album album = (Album) getChild(groupPosition, childPosition);
			String categoryId = album.getCategoryId();
			holder.titleTextView.setText(QYUtils.replaceChar(album.getTitle()));
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.titleTextView.getLayoutParams();
			float textSize = holder.titleTextView.getTextSize();
			// categoryId must parse as an integer, or Integer.valueOf throws
			// NumberFormatException. Category 7 hides the rating and gets an 80 dp title area,
			// with 2 lines when the text size is above 23.5 px and 3 lines otherwise. Every other
			// category gets a 65 dp title area with 2 lines.
			if(Category.CATEGORY_DEFAULT_FUN == Integer.valueOf(categoryId)){
				holder.rateText.setVisibility(View.GONE);
				holder.rateBar.setVisibility(View.GONE);
				if(textSize>23.5){
					holder.titleTextView.setLines(2);
				}else{
					holder.titleTextView.setLines(3);
				}
				lp.height = QYUtils.dipToPx(VideoBrowser.this, QYUtils.TITLE_FUN_HEIGTH);
			}else{

				holder.rateText.setVisibility(View.VISIBLE);
				holder.rateBar.setVisibility(View.VISIBLE);
				holder.titleTextView.setLines(2);
				lp.height = QYUtils.dipToPx(VideoBrowser.this, QYUtils.TITLE_OTHER_HEIGTH);
			}
			holder.titleTextView.setLayoutParams(lp);
			holder.rateText.setText(String.valueOf(album.getRate()) + getString(R.string.unit_scoure));
			// The rating bar shows half the rate; for example, a rate of 8 gives 4 stars.
			// setIsIndicator(true) makes the bar display-only.
			holder.rateBar.setRating(album.getRate() / 2F);
			holder.rateBar.setFocusable(false);
			holder.rateBar.setIsIndicator(true);
			String episodeCountStr = album.getEpisodeCount();
			// The trimmed episode count must parse as an integer. More than one episode shows the
			// episode count text; otherwise the duration is shown.
			int episodeCount = (episodeCountStr == null ? 0 : Integer.valueOf(episodeCountStr.trim()));
			if (episodeCount > 1) {
					holder.durationText.setText(activity.getString(R.string.detail_video_episodecount,album.getEpisodeCount()));
			} else{
					holder.durationText.setText(activity.getString(R.string.detail_video_duration, album.getDuration()));
			}
	        holder.playButton.setOnClickListener(new OnClickListener() {
	            public void onClick(View v) {
	            	QYFunctionUtils.playVideo(VideoBrowser.this, album, null);
	            }
	        });
	        // Resets the placeholder and the album-id tag before the lookup, so a recycled row
	        // never keeps another album's cover, and the loader can match the view to its album.
	        holder.videoCoverImg.setImageResource(R.drawable.video_cover_default);
	        holder.videoCoverImg.setTag(album.getId());
			Bitmap bitmap = videoInfoPicker.returnBitmapFromLocal(VideoBrowser.this, album.getCover());
			// A cached cover is shown at once. An uncached one is loaded right away only while the
			// list is idle; during scrolling the placeholder stays until the idle pass in
			// onScrollStateChanged.
			if(!mBusy && bitmap == null){
				Map<Album,ImageView> albumMap = new HashMap<Album,ImageView>();
				albumMap.put(album, holder.videoCoverImg);
				activity.setBitmap(albumMap);
			}else if(bitmap!=null){
				holder.videoCoverImg.setImageBitmap(bitmap);
			}
			
	            return convertView;
		}
		public View getChildView1(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {   
			if(convertView == null){
				LayoutInflater inflate = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
				convertView = inflate.inflate(R.layout.channel_list_item,parent, false);
			}
			final Album album = (Album) getChild(groupPosition, childPosition);
			String categoryId = album.getCategoryId();
			TextView titleTextView = (TextView) convertView.findViewById(R.id.video_title);

			TextView rateText = (TextView) convertView.findViewById(R.id.videorate_text);
			RatingBar rateBar = (RatingBar) convertView.findViewById(R.id.video_ratingBar);
			TextView durationText = (TextView) convertView.findViewById(R.id.video_duration);
			
			titleTextView.setText(QYUtils.replaceChar(album.getTitle()));
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)titleTextView.getLayoutParams();
			float textSize = titleTextView.getTextSize();
			if(Category.CATEGORY_DEFAULT_FUN == Integer.valueOf(categoryId)){
				rateText.setVisibility(View.GONE);
				rateBar.setVisibility(View.GONE);
				if(textSize>23.5){
					titleTextView.setLines(2);
				}else{
					titleTextView.setLines(3);
				}
				lp.height = QYUtils.dipToPx(VideoBrowser.this, 80);
			}else{

				rateText.setVisibility(View.VISIBLE);
				rateBar.setVisibility(View.VISIBLE);
				titleTextView.setLines(2);
				lp.height = QYUtils.dipToPx(VideoBrowser.this, 65);
			}
			titleTextView.setLayoutParams(lp);
			rateText.setText(String.valueOf(album.getRate()) + getString(R.string.unit_scoure));
			rateBar.setRating(album.getRate() / 2F);
			rateBar.setFocusable(false);
			rateBar.setIsIndicator(true);
			String episodeCountStr = album.getEpisodeCount();
			int episodeCount = (episodeCountStr == null ? 0 : Integer.valueOf(episodeCountStr.trim()));
			if (episodeCount > 1) {
					durationText.setText(activity.getString(R.string.detail_video_episodecount,album.getEpisodeCount()));
			} else{
					durationText.setText(activity.getString(R.string.detail_video_duration, album.getDuration()));
			}
			ImageView playButton = (ImageView) convertView.findViewById(R.id.play_indicator);
	        playButton.setOnClickListener(new OnClickListener() {
	            public void onClick(View v) {
	            	QYFunctionUtils.playVideo((Activity)VideoBrowser.this, album, null);
	            }
	        });
	        ImageView videoCoverImg = (ImageView) convertView.findViewById(R.id.video_cover);
	        videoCoverImg.setImageResource(R.drawable.video_cover_default);
	        videoCoverImg.setTag(album.getId());
			Bitmap bitmap = videoInfoPicker.returnBitmapFromLocal(VideoBrowser.this, album.getCover());
			if(!mBusy && bitmap == null){
				Map<Album,ImageView> albumMap = new HashMap<Album,ImageView>();
				albumMap.put(album, videoCoverImg);
				activity.setBitmap(albumMap);
			}else if(bitmap!=null){
				videoCoverImg.setImageBitmap(bitmap);
			}
			
	            return convertView;
		}

		/**
		 * Returns the section title key, which getGroupView casts to CharSequence for the header
		 * text.
		 */
		public Object getGroup(int groupPosition) {   
			Object[] groups = getGroups();
			return groups[groupPosition];
		}

		public int getGroupCount() {   
			return groupMap.keySet().size();
		}

		public long getGroupId(int groupPosition) {   
			return groupPosition;
		}

		public View getGroupView1(int groupPosition, boolean isExpanded, View convertView, 
				ViewGroup parent) {   
			ViewGroupHolder groupHolder;
			if (convertView == null) {
				LayoutInflater inflate = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			    convertView = inflate.inflate(R.layout.listview_mainpage, null);
			    groupHolder = new ViewGroupHolder();
			    groupHolder.imageView = (ImageView) convertView.findViewById(R.id.tubiao);
			    groupHolder.title = (TextView) convertView.findViewById(R.id.content_001);
			    convertView.setTag(groupHolder);
			}else{
				groupHolder = (ViewGroupHolder) convertView.getTag();
			}
			
			convertView.setBackgroundResource(R.drawable.commlist_head_bg);
			if (!isExpanded) {
				groupHolder.imageView.setBackgroundResource(R.drawable.list_indecator_button);
				expandStates[groupPosition] = false;
			}else{
				groupHolder.imageView.setBackgroundResource(R.drawable.list_indecator_button_down);
				expandStates[groupPosition] = true;
			}
			groupHolder.title.setText((CharSequence)getGroup(groupPosition));
			return convertView;
		}
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// Reuses convertView when one is passed and otherwise inflates a new header row.
			if (convertView == null) {
				LayoutInflater inflate = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			    convertView = inflate.inflate(R.layout.listview_mainpage, null);
			}
			convertView.setBackgroundResource(R.drawable.commlist_head_bg);
			ImageView imageView = (ImageView) convertView.findViewById(R.id.tubiao);
			// Writes the real expanded state back into expandStates, so the saved flags also
			// follow expansions that did not come from a click, such as the replay in
			// expandExpandableListView.
			if (!isExpanded) {
				imageView.setBackgroundResource(R.drawable.list_indecator_button);
				expandStates[groupPosition] = false;
			}else{
				imageView.setBackgroundResource(R.drawable.list_indecator_button_down);
				expandStates[groupPosition] = true;
			}
			TextView title = (TextView) convertView.findViewById(R.id.content_001);
			title.setText((CharSequence)getGroup(groupPosition));
			return convertView;
		}

		/**
		 * Returning false tells the list that ids are positional and may change when the data
		 * changes.
		 */
		public boolean hasStableIds() {  
			return false; 
		}

		/**
		 * Children must be selectable for the child click listener set in onStart to fire.
		 */
		public boolean isChildSelectable(int groupPosition, int childPosition) {   
			return true;
		}

		@Override
		public void onGroupCollapsed(int groupPosition) {
			
		}

		@Override
		public void onGroupExpanded(int groupPosition) {
			
		}

	}
	
}
