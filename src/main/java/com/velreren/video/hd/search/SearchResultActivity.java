/*
 * Runs a keyword video search and shows the results as a paged list with a trailing "load more"
 * row. The keyword comes from the launching intent or from one of three search triggers (the
 * button, the keyboard action, a suggestion tap), which all reset paging through initData and then
 * call startWorker. workerRun fetches one page on a background thread through VideoInfoPicker and
 * posts the new albums to SearchListAdapter on the main thread through mHandler. Cover images load
 * through CanvasImageTask only while the list is not scrolling, and the long-press menu offers
 * play, collect, download and detail actions on a result.
 */
package com.velreren.video.hd.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velreren.video.hd.R;
import com.velreren.video.hd.WelcomeActivity;
import com.velreren.video.hd.data.VideoInfoPicker;
import com.velreren.video.hd.data.XMLDataParser;
import com.velreren.video.hd.meta.Album;
import com.velreren.video.hd.meta.Category;
import com.velreren.video.hd.meta.Episode;
import com.velreren.video.hd.utils.CanvasImageTask;
import com.velreren.video.hd.utils.MyOnTouchListener;
import com.velreren.video.hd.utils.NetWorkTypeUtils;
import com.velreren.video.hd.utils.QYFunctionUtils;
import com.velreren.video.hd.utils.QYUIController;
import com.velreren.video.hd.utils.QYUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchResultActivity extends Activity implements AbsListView.OnScrollListener,AdapterView.OnItemClickListener{

	private final static String TAG = "ChannelListActivity";
	/**
	 * Each page has 20 videos.
	 */
	private static final int PAGESIZE = 20;
	/**
	 * sort type sent with search requests
	 */
	private static final String SORTTYPE = "6";
	
	/**
	 * Passed to parseSearchs as the recommend argument of every request.
	 */
	private static final String NEEDRECOMMEND = "1";
	private AutoCompleteTextView autoCompleteTextView;
	/**
	 * show the total number of search result
	 */
	private TextView numberTextView;
	private ListView mListView;
	private SearchListAdapter mAdapter;
	private FrameLayout contentFrameLayout;
	/**
	 * Next page number to request; it advances only after a page returns at least one album, so it
	 * is always one past the last page loaded.
	 */
	private int page = 1;
	private LinearLayout searchWaitingLinearLayout;
	private LinearLayout searchResultLinearLayout;
	private ImageView clearImagerView;
	private Button searchButton;
	private String keyWord;
	/**
	 * Set by initData so that the first batch of a new search scrolls the list back to the top,
	 * then cleared once that batch is shown.
	 */
	private boolean search;
	/**
	 * page number of search result
	 */
	private int totalPage = 1;
	/**
	 * number of total searching result
	 */
	private int totalCount = 0;
	private ArrayAdapter<String> searchSuggestAdapter;
	private ArrayList<String> searchSuggests = new ArrayList<String>();
	private int mSelectedItem = 0;

	/**
	 * Created as a field initializer, so it is bound to the main thread's looper; workerRun uses
	 * it both to post list updates and to send message 3 once a search response has been parsed.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 3) {
				// XMLDataParser.RESPONSECODE is read here after parseSearchs returned; code "0"
				// shows the total count, code "122" shows the search_none text, and any other code
				// leaves the label unchanged.
				if (XMLDataParser.RESPONSECODE.equals("0")) {
			        numberTextView.setText(getResources().getString(R.string.search_result_number_first)+totalCount+getResources().getString(R.string.search_result_number_second));
				}
				else if (XMLDataParser.RESPONSECODE.equals("122")) {
					numberTextView.setText(getResources().getString(R.string.search_none));
				}
			}
		}
	};	
	
	volatile Thread mWorkerThread;
	/**
	 * Volatile because it is written on the main thread by startWorker and abortWorker and read on
	 * the worker thread.
	 */
	volatile boolean mAbort = false;	
	/**
	 * Written by the worker thread and read by the runnable it posts, which sees whatever value
	 * the field holds when that runnable runs.
	 */
	private List<Album> mVideos;
	private LinearLayout listviewContent;
	private VideoInfoPicker videoInfoPicker;
	private CanvasImageTask mLoadImagesTask;
	private static boolean isDataLoading;
	/**
	 * indicate whether is scrolling or not, for asyn load of bitmaps
	 */
	private static boolean mBusy = false;
	/**
	 * Records a tap on the load-more row that arrived while a cover task was running; the task's
	 * completion message then starts the deferred fetch.
	 */
	private boolean isNeedReLoad;
	
	private static int mLastListPosFine = -1;
	private static int mLastListPosCourse = -1;
	private static String mCurrentSortType = "5";
	/**
	 * True from the moment setBitmap starts a cover task until a cover task reports message 1.
	 */
	private boolean isBitmapLoading;
	/**
	 * container height of search result
	 */
	private int mContentAreaHeight;
	/**
	 * container height while the search is in progress
	 */
	private int mSearchWaitingAreaHeight;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.search_result);
		
		autoCompleteTextView =  (AutoCompleteTextView)findViewById(R.id.search_text);
		numberTextView = (TextView)findViewById(R.id.search_result_text);
		searchWaitingLinearLayout = (LinearLayout)findViewById(R.id.search_wait);
		searchResultLinearLayout = (LinearLayout)findViewById(R.id.search_result);
		contentFrameLayout = (FrameLayout)findViewById(R.id.contentFrameLayout);
		numberTextView.setOnTouchListener(new MyOnTouchListener(this));
		
		clearImagerView = (ImageView)findViewById(R.id.imager_clear_search);
		clearImagerView.setVisibility(View.VISIBLE);
		clearImagerView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v){

			}
		});
		
		searchButton = (Button)findViewById(R.id.search_button);	
		
		// The button, the keyboard action and the suggestion tap all follow the same order:
		// validate the text, check for a network, reset state with initData, record history, then
		// fetch.
		searchButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v){
                String searchKey = autoCompleteTextView.getText().toString();
            	if (isUsable(searchKey)){
            		NetworkInfo networkInfo = NetWorkTypeUtils.getAvailableNetWorkInfo(SearchResultActivity.this);
            		if (networkInfo == null) {
						numberTextView.setText(R.string.msg_read_data_error);
						return;
					}
            		initData(searchKey);
            		// Relies on initData having just copied searchKey into keyWord.
            		QYUIController.addSearchKeyToHistory(SearchResultActivity.this,keyWord);
            		startWorker();
            	}
			}
		});
		autoCompleteTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				String searchKey = autoCompleteTextView.getText().toString();
				if (isUsable(searchKey)) {
					NetworkInfo networkInfo = NetWorkTypeUtils.getAvailableNetWorkInfo(SearchResultActivity.this);
            		if (networkInfo == null) {
						numberTextView.setText(R.string.msg_read_data_error);
						return true;
					}
            		initData(searchKey);
            		QYUIController.addSearchKeyToHistory(SearchResultActivity.this,keyWord);
            		startWorker();
				}
				return true;
			}
		});
		// An explicit searchKey extra wins; otherwise a key is built from the artist, album and
		// track extras.
		keyWord = this.getIntent().getStringExtra("searchKey");
		if (keyWord == null || "".equals(keyWord)) {
			keyWord = getSearchKey();
		}
		autoCompleteTextView.setText(keyWord);
		Editable etext = autoCompleteTextView.getText();
		// Places the caret after the prefilled keyword.
		Selection.setSelection(etext, etext.length());

		// initialize the height of the content
		Display display = getWindowManager().getDefaultDisplay();
		// Screen height minus 120 dp and 41 dp; on an 800-pixel screen where those map to 120 and
		// 41 pixels this gives 639, while the waiting area below keeps the 41 dp and gives 680.
		mContentAreaHeight = display.getHeight() - QYUtils.dipToPx(this, 120) - QYUtils.dipToPx(this, 41);
		mSearchWaitingAreaHeight = display.getHeight() - QYUtils.dipToPx(this, 120) ;

		listviewContent = (LinearLayout)findViewById(R.id.listviewcontent_searchresult);			
		mListView = (ListView)findViewById(R.id.searchresult_list);

        // The list container starts at the waiting-area height.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, mSearchWaitingAreaHeight );
        listviewContent.setLayoutParams(layoutParams); // set size of the content table
        
		// The constructor keeps only the row layout and the activity; the empty from and to arrays
		// are not stored.
		mAdapter = new SearchListAdapter(this.getApplication(), SearchResultActivity.this,
				R.layout.searchresultlist_item,
				new String[0],
				new int[0]);
		
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				final Album video = (Album) mAdapter.getItem(position);
                mSelectedItem = position;
                // An id of "-1" marks the load-more row appended by
                // SearchListAdapter.appendLoadMoreItem.
                if("-1".equals(video.getId())){
                	
                    // While a cover task is running the fetch is deferred, and the task's
                    // completion handler starts it instead.
                    if(!isBitmapLoading){
                    	
                		NetworkInfo networkInfo = NetWorkTypeUtils.getAvailableNetWorkInfo(SearchResultActivity.this);
                		if (networkInfo == null) {
        					numberTextView.setText(R.string.msg_read_data_error);
        					return;
        				}
                		startWorker();
                    	isNeedReLoad = false;
                    }else{
                    	isNeedReLoad = true;
                    }
                    // Shows the row's spinner as feedback; the row is replaced once the next page
                    // arrives, because addVideoList removes it.
                    final SearchListAdapter.ViewHolder vh = (SearchListAdapter.ViewHolder) v.getTag();
                    if (vh != null && vh.progressbar != null) {
                        vh.progressbar.setVisibility(View.VISIBLE);
                    }
                } else {
                	QYUIController.showVideoDetail(SearchResultActivity.this, video, true, null);
                }
            }
        });

		mListView.setScrollingCacheEnabled(false);
		mListView.setOnScrollListener(this);
		mListView.setOnCreateContextMenuListener(new AdapterContextListener());
		searchSuggestAdapter = new ArrayAdapter<String>(this, R.layout.simple_dropdown_item_1line,searchSuggests);
		autoCompleteTextView.setAdapter(searchSuggestAdapter);
		// Suggestions drop down after a single typed character.
		autoCompleteTextView.setThreshold(1);    
		autoCompleteTextView.setOnItemClickListener(this);
		QYUIController.controlSearchKeyEditText(this, autoCompleteTextView, searchButton,clearImagerView,searchSuggestAdapter,mHandler,searchSuggests);
        
		QYUIController.setActiveActivity(this);
		videoInfoPicker = new VideoInfoPicker();
		QYUIController.mUnFinishSecondActivity = SearchResultActivity.this;
	}
    
	@Override
	public void onStart() {
	    super.onStart();
	    // Runs on every start, so returning to this activity also requests the next page;
	    // workerRun returns at once when every page is already loaded or the keyword is empty.
	    startWorker();
	}

	@Override
	public void onDestroy() {
	    // Only flags the worker to stop; a request already in progress is not interrupted.
	    abortWorker();
	    QYUIController.clearActiveActivity(this);
	    // Clears the videos held by the shared parser instance.
	    XMLDataParser.getInstance().clearVideos();
	    super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {		
			// When the screen was not opened from SearchMainActivity, Back ends the whole process;
			// otherwise it just closes this screen with no transition animation.
			if (!SearchMainActivity.IS_FROM_SEARCH_MAIN) {
			finish();
        	System.exit(0);
        	android.os.Process.killProcess(android.os.Process.myPid());
			}
			else {
				finish();
				onDestroy();
				QYUtils.overridePendingTransition(this, 0, 0);
			}
		}
		return super.onKeyDown(keyCode, event);
	}	

	private static final String TAGS = "Channel List Worker";
	/**
	 * Each call starts a fresh thread and clears the abort flag; overlapping workers serialize on
	 * the monitor taken in workerRun, and each one then reads the page and totalPage values left
	 * by the one before. A worker that a later call has replaced drops the page it fetched.
	 */
	private void startWorker() {
		mAbort = false;
	    mWorkerThread = new Thread(TAGS) {
	        @Override
	        public void run() {
	        	workerRun();
	        }
	    };
	    mWorkerThread.start();
	}
	
	/**
	 * The worker is no longer mWorkerThread, so it drops the page it is fetching; a request
	 * already in progress is not interrupted.
	 */
	private void abortWorker() {
		QYUtils.printLog(TAG, "abortWorker!!");
	    if (mWorkerThread != null) {
	        mAbort = true;
	        mWorkerThread = null;
	    }
	}
	
	/**
	 * Runs on the main thread after a batch is added; the load-more row is appended only when
	 * loading has finished and more pages remain.
	 */
	public void updateListItem(boolean loading) {
	    isDataLoading = loading;
	    //append the "load more" item to the list.
	    if(!loading && !isLastPage()){
	    	QYUtils.printLog(TAG, "updateListItem() loading: " + loading + ", append load more item.");
	    	mAdapter.appendLoadMoreItem();
            mAdapter.notifyDataSetChanged();
	    }
	    int lastIndex = mListView.getChildCount() - 1;
        int lastVisibleIndex = mListView.getLastVisiblePosition();
        boolean prevLoading =  lastIndex == lastVisibleIndex?true:false;
        if (prevLoading != loading) {
            if (prevLoading == false && loading == true) {
                isLastPage();
            }
        }
	}

	/**
	 * Fetches one page for keyWord on the worker thread, updates totalCount and totalPage, and
	 * hands the albums to the main thread.
	 */
	private void workerRun() {
		synchronized ("") {	
			QYUtils.printLog(TAG, "page: " + page+".list count: "+mAdapter.getCount()+ "totalPage: "+totalPage);
		    // Stops once every page is loaded; for example, after 3 of 3 pages page is 4, which is
		    // greater than totalPage.
		    if(!(page <= totalPage)){
		        return;
		    }
		    if(keyWord == null || keyWord.length()==0){
		        return;
		    }
		
		    totalCount = videoInfoPicker.parseSearchs(this, keyWord,NEEDRECOMMEND,String.valueOf(page), SORTTYPE, PAGESIZE);		
		    if (mWorkerThread != Thread.currentThread()) {
		        return;
		    }
			mHandler.sendEmptyMessage(3);
			// Rounds up: 45 results give 45 / 20 = 2 with remainder 5, so 3 pages; 40 results give
			// exactly 2.
			totalPage = totalCount % PAGESIZE == 0 ? totalCount / PAGESIZE : totalCount / PAGESIZE + 1;
			QYUtils.printLog(TAG, "totalCount: " + totalCount + ", totalPage: "+ totalPage);
			mVideos = videoInfoPicker.getVideos();
			
			// Only a non-empty batch advances page, so a failed or empty response leaves the same
			// page to be requested again.
			if (mVideos != null && mVideos.size() > 0) {
				page++;
			    mHandler.post(new Runnable() {
	                public void run() {
	                    // Locks the adapter's list while albums are appended and the load-more row
	                    // is moved to the end.
	                    synchronized (mAdapter.mList) {
	                        mAdapter.addVideoList(mVideos);
	                        updateListItem(false);
	                        mAdapter.notifyDataSetChanged();	
	                        if (search) {
								mListView.setSelectionAfterHeaderView();
	                        	search = false;
							}	                        
	                        autoCompleteTextView.setEnabled(true);
	                    }
	                }
	            });
			    if(mAbort){
			        return;
			    }
			} else {
				// An empty first page leaves the list empty; an empty later page keeps the rows of
				// earlier pages.
				mHandler.post(new Runnable() {
	                public void run() {
	                	if (page == 1) {
	                		mAdapter.clean();
	                	}
	                	mAdapter.notifyDataSetChanged();
	                    isDataLoading = false;
	                }
	            });
			}
		}
	}


    /**
     * Reopens WelcomeActivity with the computed search key and closes this screen, but only when
     * not opened from SearchMainActivity.
     */
    private void LoginQYVideo() {
        if (!SearchMainActivity.IS_FROM_SEARCH_MAIN) {
            Intent intent = new Intent(this,WelcomeActivity.class);
            intent.putExtra("searchKey", getSearchKey());
            startActivity(intent);
            finish();
        }
    }
	
	/**
	 * Joins the extras with single spaces, skipping empty ones: artist "A", no album and track "C"
	 * give "A C"; a non-empty searchKey extra is returned instead.
	 */
	private String getSearchKey () {
		Intent intent = getIntent();
		String artist = intent.getStringExtra("artist");
		String album = intent.getStringExtra("album");
		String track = intent.getStringExtra("track");
		if (TextUtils.isEmpty(artist)) {
			artist = "";
		}
		if (!TextUtils.isEmpty(album)) {
			album = " " + album;
		} else {
			album = "";
		}
		if (!TextUtils.isEmpty(track)) {
			track = " " + track;
		} else {
			track = "";
		}
		Log.e(TAG, "SearchResultActivity  getSearchKey  " + artist + album + track);
		return TextUtils.isEmpty(intent.getStringExtra("searchKey"))?artist + album + track:intent.getStringExtra("searchKey");
	}
	
	/**
	 * Fling and touch scroll mark the list busy and cancel the running cover task; on idle, the
	 * covers of the visible rows are requested in a single task.
	 */
	@Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Pause image loading while scrolling
        switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                mBusy = true;
                if(mLoadImagesTask != null){
                    QYUtils.printLog(TAG, "scrolling, cancel load image task");
                    mLoadImagesTask.setIsUpdateCover(false);
                    mLoadImagesTask.cancel(false);
                }
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                mBusy = false;
                int first = view.getFirstVisiblePosition();
                int count = view.getChildCount();
                //Filter load more item view. 
                int lastPosition = view.getLastVisiblePosition();
                int currentAdapterCount = mAdapter.getCount();
                // getLastVisiblePosition can equal the adapter count when the list is out of step
                // with the data; this check stops getItem from being called past the end.
                if(lastPosition < currentAdapterCount){
                    Album lastAlbum = (Album) mAdapter.getItem(lastPosition);
                    String lastVisibleItemId = null;
                    if(lastAlbum != null){
                        lastVisibleItemId = lastAlbum.getId();
                        // The load-more row is the last visible child, so lowering the count drops
                        // it from the loop below.
                        if("-1".equals(lastVisibleItemId)){
                            count -= 1;
                        }
                    }
                    Map<Album, ImageView> albumMap = new HashMap<Album, ImageView>();
                    Album album = null;
                    SearchListAdapter.ViewHolder vh = null;
                    for (int i=0; i<count; i++) {
                        album = (Album) mAdapter.getItem(first + i);
                        // Albums with id "0" are skipped, as are rows whose holder or cover view
                        // is missing.
                        if(album != null && !"0".equals(album.getId())){ 
                            vh = (SearchListAdapter.ViewHolder)view.getChildAt(i).getTag();
                            if(vh == null || vh.videoCoverImg == null) continue;
                            // getView sets a null cover tag only for a null album, so this keeps
                            // only rows that have an album id bound.
                            if(vh.videoCoverImg.getTag() != null){
                                albumMap.put(album, vh.videoCoverImg);
                            }
                        }
                    }
                    setBitmap(albumMap);
                }
                
                break;
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                mBusy = true;
                if(mLoadImagesTask != null){
                    QYUtils.printLog(TAG, "scrolling, cancel load image task");
                    mLoadImagesTask.setIsUpdateCover(false);
                    mLoadImagesTask.cancel(false);
                }
                break;
        }
    }
    
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
    }
    
    /**
     * True when the page just loaded is the last one; with totalPage 3 and page 4 after the third
     * fetch, 4 - 1 == 3.
     */
    private boolean isLastPage(){
        QYUtils.printLog(TAG, "isLastPage(), page: " + page + ", totalPage: " + totalPage);
        return page - 1 == totalPage;
    }
    
    /**
     * Cancels any unfinished cover task before starting a new one for the given albums, so only
     * the latest idle-scroll request keeps running.
     */
    private void setBitmap(Map<Album, ImageView> albumMap){
        isBitmapLoading = true;	

        if(mLoadImagesTask != null 
                && mLoadImagesTask.getStatus() != AsyncTask.Status.FINISHED){
            
            mLoadImagesTask.cancel(true);

        }
        // Message 1 is logged as completion; it clears isBitmapLoading and runs any fetch deferred
        // by a load-more tap, then the base handler still processes the message.
        mLoadImagesTask = new CanvasImageTask(this) {
            public boolean handleMessage(Message msg) {    
                switch(msg.what){
                    case 1:
                        Log.i(TAG, "complete");
                        isBitmapLoading = false;
                        if(isNeedReLoad){
                            startWorker();
                            isNeedReLoad = false;
                        }
                        break;
                
                }
                return super.handleMessage(msg);
            }
        };
        mLoadImagesTask.setIsUpdateCover(true);
        mLoadImagesTask.setTagCheckable(true);
        mLoadImagesTask.execute(albumMap);
    }    
    
    /**
     * Used per row from getView; unlike setBitmap it leaves earlier tasks running and does not
     * call setIsUpdateCover, so several single-row tasks can run at once.
     */
    private void setBitmapNoStopOldTask(Map<Album, ImageView> albumMap){
        CanvasImageTask task = new CanvasImageTask(this) {
            public boolean handleMessage(Message msg) {    
                switch(msg.what){
                    case 1:
                        Log.i(TAG, "complete");
                        isBitmapLoading = false;
                        if(isNeedReLoad){
                            startWorker();
                            isNeedReLoad = false;
                        }
                        break;
                
                }
                return super.handleMessage(msg);
            }
        };
        task.setTagCheckable(true);
        task.execute(albumMap);
    }
    
    /**
     * Backs the result list with mList; the worker's posted runnable locks mList while it changes
     * the list.
     */
    class SearchListAdapter extends BaseAdapter {
		private int layoutResource;
		private SearchResultActivity mActivity = null;
		private String mConstraint = null;
		private boolean mConstraintIsValid = false;
		
		List<Album> mList = new ArrayList<Album>();
		
		/**
		 * A single sentinel instance, so indexOf in addVideoList finds exactly the row that
		 * appendLoadMoreItem added.
		 */
		Album loadMoreItem = new Album("-1");
		
		SearchListAdapter(Context context, SearchResultActivity currentactivity,
				int layout, String[] from, int[] to) {
			layoutResource = layout;
			mActivity = currentactivity;
		}

		public void clean() {
			mList.clear();
		}
		
		/**
		 * Switches from the waiting layout to the result layout on the first batch, and removes
		 * the load-more row so that it can be re-appended after the new albums.
		 */
		public void addVideoList(List<Album> videos) {
			if (searchWaitingLinearLayout.getVisibility() == View.VISIBLE) {
				searchWaitingLinearLayout.setVisibility(View.GONE);
				searchResultLinearLayout.setVisibility(View.VISIBLE);
			}
		    int loadMoreIndex = mList.indexOf(loadMoreItem);
		    if (loadMoreIndex != -1) {
		        mList.remove(loadMoreIndex);
            }
		    mList.addAll(videos);
		}
		
		/**
		 * Checks isLastPage itself, so calling it after the final page adds nothing.
		 */
		public void appendLoadMoreItem(){
		    if(!mActivity.isLastPage()){
		        mList.add(loadMoreItem);
		    }
		}
		
		public void setActivity(SearchResultActivity activity)
		{
			mActivity = activity;
		}

		
		
		/**
		 * Builds a fresh ViewHolder on every call, even for a recycled view, and stores it in the
		 * view's tag for the click and scroll handlers; the load-more row is laid out as a
		 * centered title with the other parts hidden.
		 */
		@Override
		public View getView(final int position, View contentView, ViewGroup parent)
		{
			View v = contentView;
			
			LayoutInflater mInflater = (LayoutInflater) mActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (contentView == null) {
				v = mInflater.inflate(layoutResource, parent, false);
			}
			ViewHolder vh = new ViewHolder();
			
			vh.videoTitle = (TextView)v.findViewById(R.id.video_title);
			vh.videoRateText =  (TextView)v.findViewById(R.id.videorate_text);
			vh.videoRateBar =  (RatingBar)v.findViewById(R.id.video_ratingBar);
			vh.videoDuration = (TextView)v.findViewById(R.id.video_duration);
			vh.playButton = (ImageView)v.findViewById(R.id.play_indicator);
			vh.videoCoverImg = (ImageView)v.findViewById(R.id.video_cover);
			vh.videoCoverImg.setImageResource(R.drawable.video_cover_default);
			vh.progressbar = (ProgressBar)v.findViewById(R.id.videoloading_progressbar);
			
            final Album album = mList.get(position);
			if(album == null){
			    vh.videoCoverImg.setTag(null);
			    return v;
			}
			// The album id is stored on the cover view so the idle-scroll pass can tell which rows
			// have an album bound.
			vh.videoCoverImg.setTag(album.getId());
			QYUtils.printLog(TAG, "getView() video id: " + album.getId());
		    if("-1".equals(album.getId())){
                vh.videoTitle.setText(R.string.text_getmore);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                vh.videoTitle.setLayoutParams(layoutParams);
                vh.videoRateText.setVisibility(View.GONE);
                vh.videoRateBar.setVisibility(View.GONE);
                vh.videoDuration.setVisibility(View.GONE);
                vh.playButton.setVisibility(View.GONE);
                vh.videoCoverImg.setVisibility(View.INVISIBLE);
                v.setTag(vh);
                return v;
            }else{
                vh.progressbar.setVisibility(View.GONE);
                RelativeLayout.LayoutParams lp= (RelativeLayout.LayoutParams)vh.videoTitle.getLayoutParams();
                // Category 7 rows hide the rating and give the title 80 dp, with 2 lines when the
                // text size is over 30 pixels and 3 lines otherwise; other rows show the rating
                // and get 2 lines in 65 dp.
                if (Category.CATEGORY_DEFAULT_FUN == Integer.valueOf(album.getCategoryId())) { 
                	vh.videoRateText.setVisibility(View.GONE);
                	vh.videoRateBar.setVisibility(View.GONE);
                	if (vh.videoTitle.getTextSize() > 30) {
                		vh.videoTitle.setLines(2);
                	}
                	else {
                		vh.videoTitle.setLines(3);
                	}
                	lp.height = QYUtils.dipToPx(SearchResultActivity.this, 80);
                }
                else {
                	vh.videoRateText.setVisibility(View.VISIBLE);
                	vh.videoRateBar.setVisibility(View.VISIBLE);
                	vh.videoTitle.setLines(2);
                	lp.height = QYUtils.dipToPx(SearchResultActivity.this, 65);
                }
                lp.addRule(RelativeLayout.RIGHT_OF,R.id.video_cover);
                lp.addRule(RelativeLayout.LEFT_OF,R.id.play_button_position);
                vh.videoTitle.setLayoutParams(lp);
                vh.videoDuration.setVisibility(View.VISIBLE);
                vh.playButton.setVisibility(View.VISIBLE);
                vh.videoCoverImg.setVisibility(View.VISIBLE);
                vh.videoTitle.setText(album.getTitle());
                vh.videoRateText.setText(album.getRate()+mActivity.getResources().getString(R.string.unit_scoure));
                // The score is halved for the star bar, so a rate of 8 shows 4 stars.
                vh.videoRateBar.setRating(album.getRate()/2);
                vh.videoRateBar.setFocusable(false);
                vh.videoRateBar.setIsIndicator(true);
                String categoryName=	QYUtils.getCategoryNameById(Integer.valueOf(album.getCategoryId()));
                vh.videoDuration.setText(getString(R.string.search_result_channel_first)+ categoryName);
                vh.playButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						QYFunctionUtils.playVideo(SearchResultActivity.this, album, null);
					}
				});
                
                ImageView imageView = vh.videoCoverImg;
                // A locally stored cover is shown at once whether or not the list is scrolling.
                Bitmap bitmap = videoInfoPicker.returnBitmapFromLocal(SearchResultActivity.this, album.getCover());
                // A missing cover is fetched only when the list is idle; while scrolling it waits
                // for the idle-scroll pass in onScrollStateChanged.
                if(!mBusy){
                    if(bitmap == null){
                        Map<Album, ImageView> albumMap = new HashMap<Album, ImageView>();
                        albumMap.put(album, imageView);
                        mActivity.setBitmapNoStopOldTask(albumMap);
                    }else{
                        imageView.setImageBitmap(bitmap);
                    }
                }else if(bitmap != null){
                    imageView.setImageBitmap(bitmap);
                }
            }
			v.setTag(vh);
			return v;
		}


        @Override
		public int getCount()
		{
			return mList != null ? mList.size() : 0;
		}

		@Override
		public Object getItem(int position)
		{
			return mList.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		class ViewHolder {
			TextView videoTitle;
			TextView videoRateText;
			RatingBar videoRateBar;
			TextView videoDuration;
			ImageView playButton;
			ImageView videoCoverImg;
			ProgressBar progressbar;
			CharArrayBuffer buffer1;
			char[] buffer2;
		}
		
	}
    
    private class AdapterContextListener implements View.OnCreateContextMenuListener {
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        	AdapterView.AdapterContextMenuInfo aMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        	final Album album = (Album) mAdapter.getItem(aMenuInfo.position);
        	
        	// Rows with id 0 and the load-more row (id -1) get no context menu.
        	if (Integer.valueOf(album.getId()) == 0 || Integer.valueOf(album.getId()) == -1) {
        		return ;
        	}
            menu.setHeaderTitle(R.string.context_menu_title);
            menu.add(0, 1, 0, R.string.context_menu_play);
            if (QYFunctionUtils.hasCollection(SearchResultActivity.this, album.getId())) {
                menu.add(0, 4, 0, R.string.context_menu_uncollection);
            } else {
                menu.add(0, 3, 0, R.string.context_menu_collection);
            }
            menu.add(0, 5, 0, R.string.context_menu_detail);

            // Download is disabled when the album is not downloadable, or when it has a single
            // episode whose TV id has already been downloaded.
            MenuItem menuItem = menu.add(0, 2, 0, R.string.context_menu_download);
            if(!album.isDownLoad()){
                menuItem.setEnabled(false);
            }
            if(QYFunctionUtils.hasSingEpisode(album)){
                Episode episode = album.getEpisodes().get(0);
                if(QYFunctionUtils.hasDownload(SearchResultActivity.this, episode.getTVId())){
                    menuItem.setEnabled(false);
                }
            }
        }
    }

    /**
     * Menu ids match those added in AdapterContextListener: 1 play, 2 download, 3 collect, 4
     * remove from collection, 5 detail; ids 0 and -1 are rejected again in case the menu was built
     * for another row.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
        final AdapterView.AdapterContextMenuInfo aMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Album album = (Album) mAdapter.getItem(aMenuInfo.position);

		if (Integer.valueOf(album.getId()) == 0 || Integer.valueOf(album.getId()) == -1) {
			return true;
		}
    	
        switch (item.getItemId()) {
        case 1:
            QYFunctionUtils.playVideo(this, album, null);
            break;
        case 2:
            // A single-episode album starts its download directly once verifyNetworkType allows
            // it, and on success disables the menu item; an album with several episodes opens the
            // download list instead.
            if (QYFunctionUtils.hasSingEpisode(album)) {
                if (WelcomeActivity.verifyNetworkType(SearchResultActivity.this,false)) {
                    QYFunctionUtils.initDownLoad(SearchResultActivity.this, album,new QYFunctionUtils.InitLoad() {

                        @Override
                        public void initSucess() {
                            item.setEnabled(false);
                        }

                        @Override
                        public void initFailed() {

                        }
                    });                	
				}
            	
            } else {
            	QYFunctionUtils.showDownloadList(SearchResultActivity.this,album);
            }
            break;
        case 3:
            QYFunctionUtils.collection(this, album);
            break;
        case 4:
            QYFunctionUtils.deleteCollection(this, album.getId());
            break;
        case 5:
            QYUIController.showVideoDetail(SearchResultActivity.this, album, false,null);
            break;
        default:
            break;
        }

        return super.onContextItemSelected(item);
    }

	/**
	 * True only for text that still has characters after trimming, so "  " and null are rejected.
	 */
	private boolean isUsable(String keyWord) {
    	return (keyWord != null
    			&& keyWord.trim() != null
    			& keyWord.trim().length() > 0);
    }

	/**
	 * Resets paging to page 1 of 1, empties the list, shows the waiting layout and hides the soft
	 * keyboard, so the next startWorker begins a new search from the first page.
	 */
	private void initData(String searchKey){
    	keyWord = searchKey;
    	searchWaitingLinearLayout.setVisibility(View.VISIBLE);
    	searchResultLinearLayout.setVisibility(View.GONE);

    	page = 1;
    	mSelectedItem = 0;
    	if (getCurrentFocus() != null) {
    		InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    		im.hideSoftInputFromWindow(getCurrentFocus()
    				.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
    	totalPage = 1;
    	search = true;
    	mAdapter.clean();
    	mAdapter.notifyDataSetChanged();
    	numberTextView.setText(getResources().getString(R.string.search_number_tip));
    }
    
    /**
     * Handles a tap on an autocomplete suggestion; the row view is cast to TextView and its text
     * is searched in the same way as the search button.
     */
    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		TextView keyTextView = (TextView) view;
		String searchKey = keyTextView.getText().toString();
		if (isUsable(searchKey)){
			NetworkInfo networkInfo = NetWorkTypeUtils.getAvailableNetWorkInfo(SearchResultActivity.this);
    		if (networkInfo == null) {
				numberTextView.setText(R.string.msg_read_data_error);
				return;
			}
    		initData(searchKey);
			QYUIController.addSearchKeyToHistory(SearchResultActivity.this,keyWord);
    		startWorker();
		}
		
	}
}
