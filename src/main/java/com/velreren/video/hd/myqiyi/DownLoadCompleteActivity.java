/*
 * Shows finished downloads as a list, with free and total external storage below it, and lets the
 * user play a file or delete entries. The list adapter starts empty and gets its cursor from the
 * shared query handler each time the activity starts; the storage line is refreshed on start and
 * whenever the download provider reports a change. Deletion has two paths: a context menu item
 * confirms and deletes one row, while the options menu switches the adapter into a delete mode
 * whose checkboxes record choices in deleteTVItems until the delete button hands the adapter to a
 * dialog helper. Rows are removed on the caller's thread, files on a background thread.
 */
package com.velreren.video.hd.myqiyi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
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
import com.velreren.video.hd.download.VideoUtils;
import com.velreren.video.hd.meta.TVHold;
import com.velreren.video.hd.utils.QYFunctionUtils;
import com.velreren.video.hd.utils.QYUtils;
import com.velreren.video.hd.utils.ShowDialogUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DownLoadCompleteActivity extends Activity implements View.OnClickListener {
	private ListView completeListView;
	private LoadCompleteAdapter loadCompleteAdapter;
	private DownLoadActivity.TrackQueryHandler queryHandler;
	private LinearLayout listviewContent;
	private LinearLayout.LayoutParams lp;
	private TextView diskTextView;
	/**
	 * Maps each item to whether its checkbox is ticked; unticked items stay in the map with false,
	 * so readers must test the value, not just the key.
	 */
	private Map<TVHold, Boolean> deleteTVItems = new HashMap<TVHold, Boolean>();
	/**
	 * Kept so that onDestroy can unregister it.
	 */
	private ContentObserver downloadObserver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myqiyi_download_complete);
		Display display = getWindowManager().getDefaultDisplay();
		// The list area height is the display height minus 161 dp; if 161 dp converts to 241 px on
		// an 800 px tall display, the list gets 559 px.
		int listHeight = display.getHeight() - QYUtils.dipToPx(this, 161);
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, listHeight);
		listviewContent = (LinearLayout) findViewById(R.id.listviewcontent_loadcomplete);
		completeListView = (ListView) findViewById(R.id.complete_listview);
		listviewContent.setLayoutParams(lp);
		
		// Starts with no cursor and empty column mappings, so the base class binds nothing itself;
		// bindView fills every row, and the real cursor arrives later through the query handler.
		loadCompleteAdapter = new LoadCompleteAdapter(this, R.layout.myqiyi_download_complete_list_item, null, 
				new String[] { }, new int[] { });
		completeListView.setAdapter(loadCompleteAdapter);
		registerForContextMenu(completeListView);

		queryHandler = new DownLoadActivity.TrackQueryHandler(
				getContentResolver());
		diskTextView = (TextView) findViewById(R.id.complete_disk_available);
		Button deleteButton = (Button) findViewById(R.id.button_delete);
		Button cancelButton = (Button) findViewById(R.id.button_cancel);
		deleteButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
		// Refreshes only the storage line on any change under the download URI, until onDestroy.
		getContentResolver().registerContentObserver(
				QYVideoDataProvider.DOWNLOAD_URI, true,
				downloadObserver = new ContentObserver(new Handler()) {
					@Override
					public void onChange(boolean selfChange) {
						showDiskCapacity();
					}
				});
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Requeries on every start, so returning to this tab shows current rows.
		startGetCompleteData();
		showDiskCapacity();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(downloadObserver);
	}
	
	private void showDiskCapacity() {
		if (VideoUtils.isExternalStorageMountAvailable()) {
			long totalSize = VideoUtils.getTotalExternalStorageSize();
			long availableSize = VideoUtils.getAvailableExternalSotrageSize();
			// 固定使用'.'作小数点，保证后面能解析回float
			DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(Locale.US);
			// Bytes are divided by 1024^3 and formatted with one decimal; for example 1610612736
			// bytes gives 1.5, and 322122547 bytes gives .3, which Float.valueOf still reads as
			// 0.3.
			String totalString = new DecimalFormat("#.0", symbols).format(totalSize/(float)(1024*1024*1024));
			String availableString = new DecimalFormat("#.0", symbols).format(availableSize/(float)(1024*1024*1024));
			float total = Float.valueOf(totalString);
			float available = Float.valueOf(availableString);
			diskTextView.setText(getString(R.string.download_sdcard_capacity) + available + "G/" + total + "G");
		} else {
			diskTextView.setText(R.string.download_need_sdcard);
		}
	}
	
	
	private void startGetCompleteData() {
		String where = "finish = 1";
		String orderBy = "createtime DESC";
		// The adapter is the cookie and the completed token selects it in onQueryComplete; rows
		// are finished downloads, newest first.
		queryHandler.query(DownLoadActivity.TrackQueryHandler.QUERY_COMPLETE_TOKEN, loadCompleteAdapter, 
				QYVideoDataProvider.DOWNLOAD_URI, 
		        QYVideoDataProvider.COLUMNS_DOWNLOAD,
		        where,
		        null,
		        orderBy);
	}
	
	/**
	 * 删除下载完成项
	 */
	public void deleteItem() {
		// Builds a quoted id list from the ticked items: for ids 12 and 34 it grows to ('12','34',
		// and the trailing comma is swapped for a closing bracket, giving ('12','34'). With
		// nothing ticked it stays at the opening bracket alone and no delete runs.
		StringBuilder sb = new StringBuilder();
	    sb.append("(");
		for (TVHold video : deleteTVItems.keySet()) {
			if (video != null && deleteTVItems.get(video)) {
				sb.append("'" + video.TVId + "',");
			}
		}
		if (sb.length() > 1) {
			sb.deleteCharAt(sb.length() - 1);
			sb.append(")");
			
			ContentResolver contentResolver = getContentResolver();
			String where = "finish = 1 AND tvid IN " + sb.toString();
			contentResolver.delete(QYVideoDataProvider.DOWNLOAD_URI, where, null);
			
			 // File removal runs on its own thread after the rows are deleted, walking a copy of
			 // the map of ticked items, so ticks made meanwhile do not reach it.
			 final Map<TVHold, Boolean> ticked = new HashMap<TVHold, Boolean>(deleteTVItems);
			 new Thread() {
				 @Override
				 public void run() {
					 //删除文件
					 for (TVHold video : ticked.keySet()) {
							if (video != null && ticked.get(video)) {
								QYFunctionUtils.deleteLoadFile(video.TVName);
							}
						}
				 }
			 }.start();
		}
		// Whether or not anything was ticked, the list gets back its computed height, delete mode
		// ends and the toast is shown.
		listviewContent.setLayoutParams(lp);
		loadCompleteAdapter.setDeleteMode(false);
		loadCompleteAdapter.notifyDataSetChanged();
		Toast.makeText(this, R.string.downloads_deleted, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 删除所有下载完成项
	 */
	public void deleteAll() {
		// Removes every finished row and, on a background thread, the downloaded files; it neither
		// changes delete mode nor shows a toast.
		ContentResolver contentResolver = getContentResolver();
		String where = "finish = 1";
		contentResolver.delete(QYVideoDataProvider.DOWNLOAD_URI, where, null);
		
		 new Thread() {
			 @Override
			 public void run() {
				 QYFunctionUtils.clearLoadedFiles();
			 }
		 }.start();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.context_menu_title);
		// FIRST+5 and FIRST+6 are the ids onContextItemSelected matches for delete-one and
		// clear-all.
		menu.add(0, ContextMenu.FIRST + 5, 0, R.string.context_menu_delete);
		menu.add(0, ContextMenu.FIRST + 6, 0, R.string.context_menu_clear);
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {
			AdapterView.AdapterContextMenuInfo menuinfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			// The adapter item is its cursor moved to the long-pressed row, so id and name come
			// from that row; any exception here is printed and handling still falls through to the
			// base class.
			Cursor cursor = (Cursor)this.loadCompleteAdapter.getItem(menuinfo.position);
		
			switch (item.getItemId()) {
			case ContextMenu.FIRST + 5:
				final String tvId = cursor.getString(cursor.getColumnIndex("tvid"));
				final String tvName = cursor.getString(cursor.getColumnIndex("tvname"));
				showDeleteDownloadCompleteDialog(tvId, tvName);
				break;
			case ContextMenu.FIRST + 6:
				ShowDialogUtils.showClearDownloadCompleteDialog(this);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onContextItemSelected(item);
	}
	
	private void deletePostConfirm(final String tvId, final String tvName) {
		try {
			// The map is cleared and holds only this item, so deleteItem removes exactly this row
			// and file; a non-numeric id throws before anything is deleted.
			deleteTVItems.clear();
			deleteTVItems.put(new TVHold(Integer.valueOf(tvId), tvName), true);
			deleteItem();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (IndexOutOfBoundsException e) {
		}
	}
	
	private void showDeleteDownloadCompleteDialog(final String tvId, final String tvName) {
		AlertDialog dialog = new AlertDialog.Builder(this)
		      .setIcon(android.R.drawable.ic_dialog_alert)
		      .setTitle(R.string.dialog_title_reminder)
		      .setMessage(R.string.download_load_delete)
		      .setPositiveButton(R.string.dialog_button_ok, new DialogInterface.OnClickListener() {
		          public void onClick(DialogInterface dialog, int whichButton) {
		        	  deletePostConfirm(tvId, tvName);
		          }
		      })
		      .setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
		          public void onClick(DialogInterface dialog, int whichButton) {
		        	  dialog.dismiss();
		          }
		      })
		      .create();
		dialog.show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, Menu.FIRST, 0, R.string.myqiyi_menu_delete);
		menu.add(0, Menu.FIRST + 1, 0, R.string.myqiyi_menu_clear);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// With no rows, both menu items do nothing.
		if (loadCompleteAdapter == null || loadCompleteAdapter.getCount() == 0) {
			return true;
		}
		switch (item.getItemId()) {
		case Menu.FIRST:
			// Delete mode swaps each row's play button for a checkbox and hides the storage line
			// until delete or cancel shows it again.
			loadCompleteAdapter.setDeleteMode(true);
			diskTextView.setVisibility(View.GONE);
			loadCompleteAdapter.notifyDataSetChanged();
			break;
		case Menu.FIRST +1:
			ShowDialogUtils.showClearDownloadCompleteDialog(this);
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_delete:
			// The dialog helper receives the adapter; the storage line is shown again at once,
			// since the dialog does not block.
			ShowDialogUtils.showDeleteDownloadCompleteDialog(this, loadCompleteAdapter);
			diskTextView.setVisibility(View.VISIBLE);
			break;
		case R.id.button_cancel:
			diskTextView.setVisibility(View.VISIBLE);
			loadCompleteAdapter.setDeleteMode(false);
			loadCompleteAdapter.notifyDataSetChanged();
			break;
		}
	}

	/**
	 * Row state lives in deleteMode and in the outer deleteTVItems map; after setDeleteMode the
	 * caller must call notifyDataSetChanged for rows to rebind.
	 */
	public class LoadCompleteAdapter extends SimpleCursorAdapter {
		private View itemView;
		
		private boolean deleteMode;
		
		public LoadCompleteAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			/* 下载完成的布局寻找 */
			View view = super.newView(context, cursor, parent);
			// The holder keeps the three child views as the row's tag so bindView can reach them
			// without searching again.
			ViewHolder vh = new ViewHolder();
			vh.downloadTitle = (TextView) view.findViewById(R.id.video_download_complete_title);
			vh.downloadPlay = (ImageView) view.findViewById(R.id.video_download_complete_play);
			vh.deleteCheckBox = (CheckBox) view.findViewById(R.id.video_download_complete_delete_checkbox);
			view.setTag(vh);
			
			return view;
		}
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			super.bindView(view, context, cursor);
			final String tvId = cursor.getString(cursor.getColumnIndex("tvid"));
			final String tvName = cursor.getString(cursor.getColumnIndex("tvname"));
			final String path = cursor.getString(cursor.getColumnIndex("path"));
			
			/* 下载完成的布局寻找 */
			itemView = newView(context, cursor, null);
			ViewHolder vh = (ViewHolder) itemView.getTag();
		    // 设置下载标题
			vh.downloadTitle.setText(tvName);
			vh.downloadTitle.setTextSize(15);
			
			// 处理删除显示
			if (deleteMode) {
				vh.deleteCheckBox.setVisibility(View.VISIBLE);
				vh.downloadPlay.setVisibility(View.GONE);
				// A checkbox is ticked only when the map holds true for this id and name;
				// otherwise it keeps the state the new row was inflated with.
				Boolean isDelete = deleteTVItems.get(new TVHold(Integer.valueOf(tvId), tvName));
				if (isDelete != null && isDelete) {
					vh.deleteCheckBox.setChecked(true);
				}
			} else {
				vh.deleteCheckBox.setVisibility(View.GONE);
				vh.downloadPlay.setVisibility(View.VISIBLE);
			}
			
			vh.downloadPlay.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A null path or an empty file both give the no-path toast, a path that does
					// not exist gives the error-path toast, and only an existing non-empty file is
					// played.
					if (path == null) {
						QYUtils.notifyByToast(DownLoadCompleteActivity.this, R.string.download_play_no_path);
						return;
					}

					File f = new File(path);
					if (!f.exists()) {
						QYUtils.notifyByToast(DownLoadCompleteActivity.this, R.string.download_play_error_path);
						return;
					} else if (f.length() == 0) {
						QYUtils.notifyByToast(DownLoadCompleteActivity.this, R.string.download_play_no_path);
						return;
					}

					// 播放本地视频
					QYFunctionUtils.playVideo(DownLoadCompleteActivity.this, path);
				}
			});
			
			vh.deleteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Records both ticks and unticks, so the map holds the last state of each box;
					// Integer.valueOf expects the id column to be numeric.
					deleteTVItems.put(new TVHold(Integer.valueOf(tvId), tvName), isChecked);
				}
			});
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 父类会调用 bindView，返回其中新建的 itemView
			super.getView(position, convertView, parent);
			return itemView;
		}

		/**
		 * Takes effect only on the next bind.
		 */
		public void setDeleteMode(boolean deleteMode) {
			this.deleteMode = deleteMode;
		}
		
		private class ViewHolder {
			TextView downloadTitle;
			ImageView downloadPlay;
			CheckBox deleteCheckBox;
		}
	}
}
