/*
 * Hosts the downloads screen as an activity group: a radio group swaps an embedded
 * completed-downloads or in-progress activity into a container, and the two radio labels show live
 * row counts from the download provider. At creation it first prunes database rows whose
 * downloaded file has vanished from external storage, then fills the counts. A content observer
 * refreshes the counts whenever anything under the download URI changes. The nested query handler
 * is shared with the embedded activities: they pass their adapter as the cookie and a token naming
 * the list, and the finished cursor is swapped into that adapter.
 */
package com.velreren.video.hd.myqiyi;

import android.app.ActivityGroup;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velreren.video.hd.R;
import com.velreren.video.hd.data.QYVideoDataProvider;
import com.velreren.video.hd.download.VideoUtils;
import com.velreren.video.hd.utils.QYUIController;

public class DownLoadActivity extends ActivityGroup {
	private LinearLayout loadView;
	/**
	 * Static, so displayTitle, run from the observer, writes to the buttons of the most recently
	 * created instance.
	 */
	private static RadioButton completeRadioButton;
	private static RadioButton loadingRadioButton;
	/**
	 * Kept so that onDestroy can unregister it.
	 */
	private ContentObserver downloadObserver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//无标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.myqiyi_download);
		loadView = (LinearLayout) findViewById(R.id.download_view);
		RadioGroup downloadRadioGroup = (RadioGroup) findViewById(R.id.download_RadioGroup);
		
		// The listener is attached before check() below so that the initial check fires it and
		// loads the completed tab; each switch clears the container first, so only one embedded
		// decor view is shown at a time.
		downloadRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			private FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				loadView.removeAllViews();
				switch (checkedId) {
				case R.id.download_complete:
					// The id string keys the embedded activity in the local activity manager, and
					// that activity's window decor view is what fills the container through
					// frameParams.
					loadView.addView(getLocalActivityManager().
							startActivity("complete", new Intent(DownLoadActivity.this, DownLoadCompleteActivity.class)).
							getDecorView(), this.frameParams);
					break;
				case R.id.download_loading:
					loadView.addView(getLocalActivityManager().
							startActivity("loading", new Intent(DownLoadActivity.this, DownLoadLoadingActivity.class)).
							getDecorView(), this.frameParams);
					break;
				default:
					break;
				}
			}
		});
		downloadRadioGroup.check(R.id.download_complete);
		
		// These must be found before displayTitle runs, since it writes straight to them.
		completeRadioButton = (RadioButton) findViewById(R.id.download_complete);
		loadingRadioButton = (RadioButton) findViewById(R.id.download_loading);

		/* 首先要对disk中的资源进行同步更新到数据库中 */
		synchronizeDatabaseAndSdacrd();
		displayTitle();
		
		/* 注册下载数据观察者 */
		getContentResolver().registerContentObserver(
				QYVideoDataProvider.DOWNLOAD_URI, true,
				downloadObserver = new ContentObserver(new Handler()) {
					public void onChange(boolean selfChange) {
						displayTitle();
					}
				});
		
		Button settingsButton = (Button) findViewById(R.id.download_setting);
		settingsButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				QYUIController.showSettingsActivity(DownLoadActivity.this);
			}
		});
		TextView tv = (TextView) findViewById(R.id.title_text);
		tv.setText(R.string.download_title);
		
		QYUIController.setActiveActivity(this);
	}
	
	/**
	 * 动态更新"已下载完成"和"正在下载"后面的栏目
	 */
	private void displayTitle(){
        ContentResolver contentResolver = getContentResolver();

        // Each query reads the first column of its first row as the count; for example 3 finished
        // rows and 2 others give labels formatted with 3 and 2. A null or empty cursor leaves that
        // label unchanged.
        String selection = "finish = 1";
        Cursor cursor = contentResolver.query(QYVideoDataProvider.DOWNLOAD_URI,
                QYVideoDataProvider.COLUMNS_COUNT, 
                selection, 
                null, 
                null);
        if(cursor != null && cursor.moveToFirst()) {
            int completeCount = cursor.getInt(0);
			completeRadioButton.setText(getString(R.string.download_option_complete, completeCount));
			cursor.close();
        }
        
        selection = "finish <> 1";
        cursor = contentResolver.query(QYVideoDataProvider.DOWNLOAD_URI,
                QYVideoDataProvider.COLUMNS_COUNT, 
                selection, 
                null, 
                null);
        if(cursor != null && cursor.moveToFirst()) {
            int loadingCount = cursor.getInt(0);
			loadingRadioButton.setText(getString(R.string.download_option_loading, loadingCount));
			cursor.close();
        }
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The group shows no menu of its own: it asks the embedded activity currently shown to
		// open its options menu and returns false.
		getLocalActivityManager().getCurrentActivity().openOptionsMenu();
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(downloadObserver);
	
		QYUIController.clearActiveActivity(this);
	}
	
	/**
	 * 同步检查disk中的资源是否存在
	 */
	private void synchronizeDatabaseAndSdacrd() {
		// Only updateDataList is used here, and it runs on the calling thread; no asynchronous
		// query is started.
		DownLoadActivity.TrackQueryHandler queryHandler = new DownLoadActivity.TrackQueryHandler(this.getContentResolver());
		String[] COLUMNS = new String[] {
				"tvid", "rate", "tvname"
		};
		
		// Reads every download row, finished or not, with just the id, rate and file name the
		// check needs.
		Cursor cursor = getContentResolver().query(QYVideoDataProvider.DOWNLOAD_URI,
				COLUMNS, null, null, null);
		queryHandler.updateDataList(cursor);
		
		cursor.close();
	}
	
	/**
	 * Token 0 routes a cursor to the in-progress list's adapter and token 1 to the completed
	 * list's; the cookie must be the matching adapter type or the cursor is ignored.
	 */
	static class TrackQueryHandler extends AsyncQueryHandler {
		public static final int QUERY_LOADING_TOKEN = 0;
		public static final int QUERY_COMPLETE_TOKEN = 1;
		
		private ContentResolver contentResolver;
		
		public TrackQueryHandler(ContentResolver cr) {
			super(cr);
			this.contentResolver = cr;
		}
		
		public void query(int token, Object cookie, Uri uri, String[] projection, String selection, 
				String[] selectionArgs, String orderBy) {
			// Public wrapper around startQuery; the result arrives in onQueryComplete on the
			// thread this handler was created on.
			this.startQuery(token, cookie, uri, projection, selection, selectionArgs, orderBy);
		}
		
		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// changeCursor hands the new cursor to the adapter, which then owns it.
			if (token == QUERY_LOADING_TOKEN && cursor != null && cookie != null) {
				if (cookie instanceof DownLoadLoadingActivity.DownLoadingAdapter) {
					((DownLoadLoadingActivity.DownLoadingAdapter)cookie).changeCursor(cursor);
				}
			} else if (token == QUERY_COMPLETE_TOKEN && cursor != null && cookie != null) {
				if (cookie instanceof DownLoadCompleteActivity.LoadCompleteAdapter) {
					((DownLoadCompleteActivity.LoadCompleteAdapter)cookie).changeCursor(cursor);
				}
			}
		}
		
		public void updateDataList(Cursor cursor) {
      	    // Starts from the cursor's initial position, so every row is visited once; the caller
      	    // still owns and closes the cursor.
      	    while (cursor.moveToNext()) {
   				String tvId = cursor.getString(cursor.getColumnIndex("tvid"));
   				float rate = cursor.getFloat(cursor.getColumnIndex("rate"));
   				String fileName = cursor.getString(cursor.getColumnIndex("tvname"));
   				
   				// Only rows with a positive rate are checked, so a row with rate 0 is kept even if
   				// its file is absent. Nothing is deleted while external storage is unmounted.
   				if (rate > 0) {
   					/* 对disk中的资源进行搜索，文件已不存在则删除数据库对应的记录项 */
   					if (VideoUtils.isExternalStorageMountAvailable()) {
   						if (!VideoUtils.searchDownloadedFile(fileName)) {	//Disk中已删除
   							// The id goes in unquoted, e.g. tvid=1234.
   							String tvWhere = "tvid=" + tvId;
   							contentResolver.delete(QYVideoDataProvider.DOWNLOAD_URI, tvWhere, null);
   						}
   					}
   				}
      	    }
		}
	}
}
