/*
 * Shows the list of unfinished downloads and lets the user pause, resume and delete them. A cursor
 * from the download provider (rows with finish <> 1) feeds the inner adapter, which draws each row
 * and wires its pause/resume button to both a provider update and a DownLoadService command.
 * Progress messages posted to the handler returned by getHandler() rewrite only the visible row at
 * index, which bindView records for the row whose tvid equals currentTVId. Deletion goes through
 * deleteTVItems, filled by row checkboxes or by the single-item context menu, and then runs
 * database and file removal on a worker thread.
 */
package com.velreren.video.hd.myqiyi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.velreren.video.hd.R;
import com.velreren.video.hd.data.QYVideoDataProvider;
import com.velreren.video.hd.download.DownLoadService;
import com.velreren.video.hd.download.VideoUtils;
import com.velreren.video.hd.meta.TVHold;
import com.velreren.video.hd.utils.QYFunctionUtils;
import com.velreren.video.hd.utils.QYUIController;
import com.velreren.video.hd.utils.QYUtils;
import com.velreren.video.hd.utils.ShowDialogUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DownLoadLoadingActivity extends Activity implements View.OnClickListener {

	private static final String TAG = "DownLoadLoadingActivity";
	
	/**
	 * Milliseconds before LOADING_BUTTON_CLICK resets onclick, so pause/resume taps closer
	 * together than one second are ignored.
	 */
	private static final int BUTTON_CLICK_DELAY_TIME = 1000;
	
	public static final int LOADING_INIT_WHAT = 1;
	public static final int LOADING_RATE_WHAT = 0;
	public static final int LOADING_BUTTON_CLICK = 2;
	public static final int LOADING_STOP_FINISH = 3;
	
	/**
	 * Sized in onCreate and reapplied to listviewContent after a delete finishes.
	 */
	private LinearLayout.LayoutParams lp;

	private LinearLayout listviewContent;
	private ListView loadingListView;
	private DownLoadingAdapter downloadingAdapter;

	private TextView diskTextView;

	private DownLoadActivity.TrackQueryHandler queryHandler;
	/**
	 * Kept so that onDestroy can unregister it.
	 */
	private ContentObserver downloadObserver;
	
	/**
	 * Id of the download whose progress is being shown; set by initView, by resuming when nothing
	 * is current, and cleared when that same item is paused.
	 */
	private String currentTVId;
	private float currentRate;
	/**
	 * Cursor position of the current download's row, recorded in bindView and used by the rate
	 * message to find its on-screen child.
	 */
	private int index;
	/**
	 * When true, rate messages are ignored; set when the current item is paused and cleared by
	 * initView or a resume.
	 */
	private boolean stop;
	/**
	 * Gate for the row control buttons; cleared on a tap and set again by the delayed
	 * LOADING_BUTTON_CLICK message.
	 */
	private boolean onclick = true;
	boolean start;
	
	/**
	 * Checked state per item for batch delete; false values stay in the map but are skipped by
	 * deleteItem.
	 */
	private Map<TVHold, Boolean> deleteTVItems = new HashMap<TVHold, Boolean>();
	/**
	 * Entry in the delete set whose id matches currentTVId, kept so the worker thread can
	 * broadcast its removal.
	 */
	private TVHold loadingHold = null;
	
	public Handler getHandler() {
		return handler;
	}

	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			// Updates only the row text, not the whole list. Example: a rate of 0.456 becomes
			// (int)45.6 = 45, shown as "45%".
			case LOADING_RATE_WHAT:
				if(!stop){
					currentTVId = msg.getData().getString("tvId");
					currentRate = msg.getData().getFloat("rate");
					String rateText = new StringBuilder(String.valueOf((int)(currentRate * 100))).append("%").toString();
					// getChildAt counts from the first visible row, so if index is 12 and row 10
					// is at the top the child is 2; a row scrolled out of view gives null and is
					// skipped.
					int position = index - loadingListView.getFirstVisiblePosition();
					View item = loadingListView.getChildAt(position);
					if(item!=null) {
						// The tag is the ViewHolder attached in newView.
						DownLoadingAdapter.ViewHolder vh = (DownLoadingAdapter.ViewHolder) item.getTag();
						TextView tv = vh.downloadPosition;
						if(tv !=null) {
							tv.setText(getString(R.string.download_loading_position,rateText));
							Log.i("RATE1", "face rate :" + rateText);
						}
					}
				}
	        	break;
			case LOADING_INIT_WHAT:
	        	// Marks the given id as current and redraws so its row turns green.
	        	String tvId = msg.getData().getString("tvId");
	        	initView(tvId);
	        	break;
			case LOADING_BUTTON_CLICK:
				onclick = true;
				break;
			}
		}
    };
    
    /**
     * Runs when a row is paused; if it is the current download, progress tracking is reset and
     * stop blocks further rate updates until a resume or init.
     */
    private void updateViewForStartButton(String tvId) {
		if(currentTVId!=null&&currentTVId.equals(tvId)) {
    		currentTVId = null;
    		currentRate = 0;
    		index = 0;
    		stop = true;
		}
		Log.i("DDF", "sssss");
		downloadingAdapter.notifyDataSetChanged();
	}
    
    private void initView(String currentTVId) {
    	this.currentTVId = currentTVId;
    	stop = false;
    	downloadingAdapter.notifyDataSetChanged();
	}
	
    /**
     * Runs when a row is resumed; an already-current id is kept, otherwise the resumed id becomes
     * current.
     */
    private void updateViewForPauseButton(String currentTVId) {
    	if(this.currentTVId==null) {
    		this.currentTVId = currentTVId;
    	}
    	stop = false;
    	downloadingAdapter.notifyDataSetChanged();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myqiyi_download_loading);
		Display display = getWindowManager().getDefaultDisplay();
		// The list container gets the full display height less 161 dp, converted to pixels for
		// this screen.
		int height = display.getHeight() - QYUtils.dipToPx(this, 161);
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,height);
		listviewContent = (LinearLayout) findViewById(R.id.listviewcontent_loading);
		loadingListView = (ListView) findViewById(R.id.loading_listview);
		listviewContent.setLayoutParams(lp);

		// Starts with no cursor and empty from/to arrays, so SimpleCursorAdapter maps no columns
		// itself and bindView fills every view.
		downloadingAdapter = new DownLoadingAdapter(DownLoadLoadingActivity.this,
				R.layout.myqiyi_download_loading_list_item, null,
				new String[0], new int[0]);
		loadingListView.setAdapter(downloadingAdapter);
		registerForContextMenu(loadingListView);
		queryHandler = new DownLoadActivity.TrackQueryHandler(getContentResolver());
		diskTextView = (TextView) findViewById(R.id.loading_disk_available);
		
		Button deleteButton = (Button) findViewById(R.id.button_delete);
		Button cancelButton = (Button) findViewById(R.id.button_cancel);

		deleteButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
		// Any change under the download URI, including descendants, refreshes the free-space text
		// until onDestroy unregisters the observer.
		getContentResolver().registerContentObserver(
				QYVideoDataProvider.DOWNLOAD_URI, true,
				downloadObserver = new ContentObserver(new Handler()) {
					@Override
					public void onChange(boolean selfChange) {
						showDiskCapacity();

					}
				});
		
		// Publishes this instance to QYUIController; onDestroy clears it.
		QYUIController.setLoadingActivity(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The query runs on each start, so the list is reloaded whenever the screen returns to the
		// foreground.
		startGetLoadingData();
		Intent next = new Intent();
		next.setAction("com.velreren.video.action.facadeLoading.START");
		sendBroadcast(next);
		showDiskCapacity();
	}
	
	private void showDiskCapacity() {
		if (VideoUtils.isExternalStorageMountAvailable()) {
			long total = VideoUtils.getTotalExternalStorageSize();
			long available = VideoUtils.getAvailableExternalSotrageSize();
			// Bytes are turned into gigabytes with one decimal and parsed back to float, with '.' as
			// the decimal point whatever the locale, so the parse reads it. Example:
			// 3,221,225,472 bytes / 1024³ = 3.0, shown as "3.0G".
			DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
			String gTotal = new DecimalFormat("#.0", symbols).format(total / 1024.0F
					/ 1024.0F / 1024.0F);
			String gAvailable = new DecimalFormat("#.0", symbols).format(available / 1024.0F
					/ 1024.0F / 1024.0F);
			float totalGb = Float.valueOf(gTotal);
			float availableGb = Float.valueOf(gAvailable);
			diskTextView.setText(new StringBuilder().append(getString(R.string.download_sdcard_capacity)).append(availableGb).append("G").append('/').append(totalGb).append("G").toString());
		} else {
			diskTextView.setText(R.string.download_need_sdcard);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(downloadObserver);
		QYUIController.clearLoadingActivity();
	}

	/**
	 * 查询下载队列的数据。
	 */
	private void startGetLoadingData() {
		// Only unfinished downloads, oldest created first.
		final String selection = "finish <> 1";
		final String orderBy = "createtime";
		// Passes token 0 and the adapter with the query to TrackQueryHandler.
		queryHandler.query(DownLoadActivity.TrackQueryHandler.QUERY_LOADING_TOKEN, downloadingAdapter,
				QYVideoDataProvider.DOWNLOAD_URI, QYVideoDataProvider.COLUMNS_DOWNLOAD, selection, null,
				orderBy);
	}

	/**
	 * Deletes every checked item. The checked ids are joined into a quoted list for an IN clause;
	 * for ids 12 and 15 the builder ends as "('12','15')" after the trailing comma is replaced by
	 * ")".
	 */
	public void deleteItem() {
		final StringBuilder sb = new StringBuilder();
		sb.append("(");
			for (TVHold tvItem : deleteTVItems.keySet()) {
				if(tvItem!=null) {
					if (deleteTVItems.get(tvItem)) {
						sb.append("'" + tvItem.TVId + "',");
						// The deleted item that is downloading now is remembered so the worker can
						// announce it.
						if(currentTVId!=null&&Integer.valueOf(currentTVId)==tvItem.TVId) {
							loadingHold = tvItem;
						}
					}
				}
			}
	    //删除完成将视频文件删除
		if(sb.length()>1) {
			// A length of 1 means only "(" was written, i.e. nothing was checked, so no deletion
			// runs; the toast below is still shown.
			sb.deleteCharAt(sb.length() - 1);
			sb.append(")");
			new Thread(new Runnable() {
				@Override
				public void run() { 
					ContentResolver cr = getContentResolver();
					String where = "finish <> 1 AND tvid IN "
							+ sb.toString();
					// The finish <> 1 condition limits the delete to unfinished rows even if a
					// listed id has completed.
					cr.delete(QYVideoDataProvider.DOWNLOAD_URI, where, null);
					if(loadingHold!=null) {
						// Removed from the map before the file loop, so its file is not deleted by
						// this loop.
						deleteTVItems.remove(loadingHold);
						Intent next = new Intent();
						next.setAction("com.velreren.video.action_DELETE_ITEM");
						next.putExtra("tvHold", loadingHold);
						sendBroadcast(next);
					}
					for (TVHold tvItem : deleteTVItems.keySet()) {
						if(tvItem!=null) {
							if (deleteTVItems.get(tvItem)) {
								// Local files are removed by TVName, after the database rows are
								// gone.
								QYFunctionUtils.deleteLoadFile(tvItem.TVName);
							}
						}
					}
					// View changes are posted back to the UI thread because this runs on the
					// worker.
					handler.post(new Runnable() {
						@Override
						public void run() {
							listviewContent.setLayoutParams(lp);
							downloadingAdapter.setDeleteMode(false);
							downloadingAdapter.notifyDataSetChanged();						}
					});
				}
			}).start();
		}
		Toast.makeText(DownLoadLoadingActivity.this, R.string.downloads_deleted, 
				Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Stops the download through QYUIController, then deletes all unfinished rows on the calling
	 * thread; only the file cleanup runs in the background.
	 */
	public void deleteAll() {
		QYUIController.stopDownload(this);
		ContentResolver cr = getContentResolver();
		String where = "finish <> 1";
		cr.delete(QYVideoDataProvider.DOWNLOAD_URI, where, null);
		new Thread(){
			@Override
			public void run() {
				QYFunctionUtils.clearLoadingFiles();
			}
			
		}.start();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.context_menu_title);
		// Item ids 6 and 7 are the ones matched in onContextItemSelected.
		menu.add(0, 6, 0, R.string.context_menu_delete);
		menu.add(0, 7, 0, R.string.context_menu_clear);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Cursor cursor;
		String tvId;
		String tvName;
		try {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			// The row's cursor is read at the long-pressed position; any failure, such as a null
			// menu info, is printed and the menu falls through to the superclass result.
			cursor = (Cursor) downloadingAdapter.getItem(info.position);
			switch (item.getItemId()) {
			case 6: {
				tvId = cursor.getString(cursor
						.getColumnIndex("tvid"));
				tvName = cursor.getString(cursor
						.getColumnIndex("tvname"));
				showDeleteDownloadLoadingDialog(tvId, tvName);
			}
				break;
			case 7:
				ShowDialogUtils.showClearDownloadLoadingDialog(this);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Reuses the batch path: the map is cleared and filled with only this item before deleteItem
	 * runs. A non-numeric tvId raises NumberFormatException here and nothing is deleted.
	 */
	private void deletePostConfirm(String tvId, String tvName) {
		try {
			deleteTVItems.clear();
			deleteTVItems.put(new TVHold(Integer
					.valueOf(tvId).intValue(), tvName), true);
			deleteItem();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IndexOutOfBoundsException exc) {
		}
	}

	private void showDeleteDownloadLoadingDialog(final String tvId, final String tvName) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.dialog_title_reminder)
				.setMessage(R.string.download_load_delete)
				.setPositiveButton(R.string.dialog_button_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								deletePostConfirm(tvId, tvName);
							}
						})
				.setNegativeButton(R.string.dialog_button_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						}).create();
		dialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 0, R.string.myqiyi_menu_delete);
		menu.add(0, 2, 0, R.string.myqiyi_menu_clear);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both menu items do nothing while the list is empty.
		if (downloadingAdapter == null || downloadingAdapter.getCount() == 0) {
			return true;
		}
		
		switch (item.getItemId()) {
		case 1:
			// Delete mode swaps each row's control button for a checkbox; the disk text is hidden
			// until delete or cancel.
			downloadingAdapter.setDeleteMode(true);
			diskTextView.setVisibility(View.GONE);
			downloadingAdapter.notifyDataSetChanged();
			break;
			
		case 2:
			ShowDialogUtils.showClearDownloadLoadingDialog(this);			
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_delete:
			// The dialog receives the adapter; the disk text is shown again whether or not the
			// user confirms.
			ShowDialogUtils
					.showDeleteDownloadLoadingDialog(this, downloadingAdapter);
			diskTextView.setVisibility(View.VISIBLE);
			break;
		case R.id.button_cancel:
			diskTextView.setVisibility(View.VISIBLE);
			// Checked entries in deleteTVItems are left as they are; only the checkboxes are
			// hidden.
			downloadingAdapter.setDeleteMode(false);
			downloadingAdapter.notifyDataSetChanged();
			break;
		}
	}
	/**
	 * Cursor adapter for the download rows; it reads the outer activity's state (currentTVId,
	 * deleteTVItems, onclick) while binding.
	 */
	public class DownLoadingAdapter extends SimpleCursorAdapter {
		private View itemView;
		private boolean deleteMode;
		private Context context;
		private Cursor cursor;
		DownLoadingAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
			this.context = context;
		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Child views are looked up once and kept in a ViewHolder tag so later code can reach
			// them without findViewById.
			View v = super.newView(context, cursor, parent);
			ViewHolder vh = new ViewHolder();
			vh.downloadTitle = (TextView) v
					.findViewById(R.id.video_download_loading_title);
			vh.downloadPosition = (TextView) v
					.findViewById(R.id.video_download_loading_Position);
			vh.downloadControl = (ImageView) v
					.findViewById(R.id.video_download_loading_control_button);
			vh.deleteCheckBox = (CheckBox) v
					.findViewById(R.id.video_download_loading_delete_checkbox);
			v.setTag(vh);
			return v;
		}

		@Override
		public void bindView(View view, Context context, final Cursor cursor) {
			
			// Each bind inflates a fresh row into itemView, which getView returns in place of the
			// view passed here.
			itemView = newView(context, cursor, null);
			ViewHolder vh = (ViewHolder) itemView.getTag();

			final String tvId = cursor.getString(cursor
					.getColumnIndex("tvid"));
			final String tvName = cursor.getString(cursor
					.getColumnIndex("tvname"));
			final String url = cursor.getString(cursor
					.getColumnIndex("url"));
			float rate = cursor.getFloat(cursor
					.getColumnIndex("rate"));
			final int state = cursor.getInt(cursor
					.getColumnIndex("state"));
			Log.i("DDF", "notify--cursor"+cursor.getPosition());
			Log.i("DDF", "notify--rate"+rate);
			String newRate = new StringBuilder(String.valueOf((int)(100*rate))).append("%").toString();
					
			vh.downloadTitle.setText(tvName);
			vh.downloadTitle.setTextSize(15);
			if (!deleteMode) {
				vh.deleteCheckBox.setVisibility(View.GONE);
				vh.downloadControl.setVisibility(View.VISIBLE);
			} else {
				vh.deleteCheckBox.setVisibility(View.VISIBLE);
				vh.downloadControl.setVisibility(View.GONE);
				// The lookup uses a new TVHold as key, so it finds the entry stored by the
				// checkbox listener only through TVHold's equals and hashCode.
				Boolean isCheck = deleteTVItems.get(new TVHold(Integer
						.valueOf(tvId).intValue(), tvName));
				if (isCheck != null) {
					if (isCheck.booleanValue()) {
						vh.deleteCheckBox.setChecked(true);
					}
				}
			}

			// State 0 rows show the pause icon and count as downloading or waiting; any other
			// state is drawn as paused with a resume icon.
			if (state == 0) {
				vh.downloadControl
				.setImageResource(R.drawable.myqiyi_download_pause);
				vh.downloadControl.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// Both this activity's onclick flag and DownLoadService.initFinish must be
						// true; both are cleared before the provider update, the view reset and
						// the PAUSE command.
						if(onclick&&DownLoadService.initFinish) {
							DownLoadService.initFinish = false;
							onclick = false;
							Log.i("NEW", "tvId--1" + tvId);
							changeDownLoadStatePause(tvId);
							updateViewForStartButton(tvId);
							Intent intent = new Intent(DownLoadLoadingActivity.this, DownLoadService.class);
							intent.putExtra("tvId", tvId);
							intent.putExtra("command", "command.PAUSE");
							startService(intent);
							handler.sendEmptyMessageDelayed(LOADING_BUTTON_CLICK, BUTTON_CLICK_DELAY_TIME);
						}
						
					}
				});
				// Only the current download is green; recording its position here is what lets the
				// rate message find its row.
				if (currentTVId!=null&&currentTVId.equals(tvId)) {
					index = cursor.getPosition();
					vh.downloadPosition
							.setText(getString(R.string.download_loading_position, newRate));
					vh.downloadPosition.setTextColor(Color.GREEN);
				} else {
					vh.downloadPosition
							.setText(getString(R.string.download_loading_waiting, newRate));
					vh.downloadPosition.setTextColor(Color.DKGRAY);
				}
			} else {
				vh.downloadPosition
				.setText(getString(R.string.download_pause_position, newRate));
				vh.downloadPosition.setTextColor(Color.DKGRAY);
				
				vh.downloadControl.setImageResource(R.drawable.myqiyi_download_loading);
				vh.downloadControl.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Resuming first writes state 0 to the provider, then asks the service to
						// start this item, passing its url and name.
						if(onclick&&DownLoadService.initFinish) {
							DownLoadService.initFinish = false;
							onclick = false;
							changeDownLoadStateWait(tvId);
							updateViewForPauseButton(tvId);
							Intent intent = new Intent(DownLoadLoadingActivity.this, DownLoadService.class);
							intent.putExtra("command", "command.specify.START");
							intent.putExtra("tvId", tvId);
							intent.putExtra("url", url);
							intent.putExtra("tvName", tvName);
							DownLoadLoadingActivity.this.startService(intent);
							handler.sendEmptyMessageDelayed(LOADING_BUTTON_CLICK, BUTTON_CLICK_DELAY_TIME);
						}
					}
				});
			}
			vh.deleteCheckBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Each toggle records the new value, so unchecking keeps a false entry
							// rather than removing it.
							deleteTVItems.put(new TVHold(Integer.valueOf(tvId)
									.intValue(), tvName), isChecked);
						}
					});

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The superclass call moves the cursor and triggers bindView, which fills itemView for
			// this position.
			super.getView(position, convertView, parent);
			return itemView;
		}

		public void setDeleteMode(boolean deleteMode) {
			this.deleteMode = deleteMode;
		}
		
		/**
		 * Sets the row back to state 0 (waiting) without touching its rate.
		 */
		private void changeDownLoadStateWait(String tvId) {
			ContentResolver contentResolver = context.getContentResolver();
			String where = "tvid=" + tvId;
			ContentValues values = new ContentValues();
			values.put("state", 0);
			contentResolver.update(QYVideoDataProvider.DOWNLOAD_URI, values, where, null);
		}
		
		/**
		 * Marks the row paused (state 1) and keeps progress. The rate comes from currentRate, or,
		 * when that is 0, from the stored rate column, or 0 if no row is found.
		 */
		private void changeDownLoadStatePause(String tvId) {
			ContentResolver contentResolver = context.getContentResolver();
			String where = "tvid=" + tvId;
			float rate;
			if(currentRate==0) {
				final String[] columns = new String[]{"rate"};
				Cursor cursor = contentResolver.query(QYVideoDataProvider.DOWNLOAD_URI, columns, where, null, null);
				if(cursor!=null&&cursor.moveToFirst()) {
					rate = cursor.getFloat(cursor.getColumnIndex("rate"));
					cursor.close();
				} else {
					rate = 0;
				}
			} else {
				rate = currentRate;
			}
			ContentValues values = new ContentValues();
			values.put("state", 1);
			Log.i("DDF", "rate:"+rate);
			// The rate is written to the paused row only when it is the one being tracked.
			if(currentTVId!=null&&currentTVId.equals(tvId)) {
				Log.i("NEW", "保存进度");
				Log.i("DDF", "is--currentRate--"+rate);
				values.put("rate", rate);
			}
			contentResolver.update(QYVideoDataProvider.DOWNLOAD_URI, values, where, null);
			// When another item is current and its rate is known, that rate is written to its row
			// too; a rate read from the paused row is not.
			if(currentTVId!=null&&!currentTVId.equals(tvId)&&currentRate!=0) {
				String re = "tvid=" + currentTVId;
				ContentValues vs = new ContentValues();
				vs.put("rate", rate);
				contentResolver.update(QYVideoDataProvider.DOWNLOAD_URI, vs, re, null);
			}
		}
		
		class ViewHolder {
			TextView downloadTitle;
			TextView downloadPosition;
			ImageView downloadControl;
			CheckBox deleteCheckBox;
		}
	}

}
