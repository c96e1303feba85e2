/*
 * Lists the user's collected albums page by page. Each album is stored twice: as a serialized
 * Album file named by its id in the collection directory, and as a row in the COLLECTION_URI
 * provider. onStart calls startGetData(false) on a background thread. That thread first removes
 * rows whose file is gone and counts the remaining ones into totalCount, then reads one page
 * ordered by createTime and posts the deserialized albums to the adapter on the main thread. A
 * sentinel Album with id "-1" is appended as a "more" row while fewer than totalCount albums are
 * loaded, and tapping it loads the next page. onStop resets the count and the list, so every start
 * reloads from scratch.
 */
package com.velreren.video.hd.myqiyi;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velreren.video.hd.R;
import com.velreren.video.hd.WelcomeActivity;
import com.velreren.video.hd.data.QYVideoDataProvider;
import com.velreren.video.hd.data.VideoInfoPicker;
import com.velreren.video.hd.meta.Album;
import com.velreren.video.hd.meta.Category;
import com.velreren.video.hd.meta.Episode;
import com.velreren.video.hd.utils.CanvasImageTask;
import com.velreren.video.hd.utils.QYFunctionUtils;
import com.velreren.video.hd.utils.QYUIController;
import com.velreren.video.hd.utils.QYUtils;
import com.velreren.video.hd.utils.ShowDialogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CollectionActivity extends Activity implements View.OnClickListener {

	/**
	 * The number of rows fetched per query; also the step by which the offset grows.
	 */
	private static final int PAGE_SIZE = 20;
	private ListView listView;

	private File fileDir;

	private ChannelListAdapter adapter;
	
	/**
	 * Counted afresh in controlCollectionData, on a first-page load, and lowered by delete and
	 * clearAll. onStop resets it along with the list.
	 */
	private int totalCount = 0;
	
	/**
	 * The load whose page the list waits for; set and read on the main thread. A tap on the "more"
	 * row is ignored while it runs, and onStop drops it, so its page is not added to the emptied
	 * list.
	 */
	private Thread loader;
	
	private Dialog progressDialog;

	/**
	 * Maps an album's numeric id to its checkbox state in delete mode. It has to live outside the
	 * rows because getView inflates a new row each time.
	 */
	private Map<Integer, Boolean> checks;
	
	private LinearLayout listviewContent;
	
	/**
	 * Shrinks the list container to the display height minus dipToPx(120) while delete mode is on.
	 * Cancel and delete restore MATCH_PARENT.
	 */
	private LinearLayout.LayoutParams layoutParams;
	
	/**
	 * Created on the main thread; the loader thread posts its results through it, so the adapter
	 * is changed only on that thread.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.myqiyi_collection);

		Display display = this.getWindowManager().getDefaultDisplay();
		int heightInt = display.getHeight() - QYUtils.dipToPx(this, 120);
		layoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, heightInt);
		listviewContent = (LinearLayout)findViewById(R.id.listviewcontent_collection);
		
		fileDir = QYUtils.getCollectionDir(this);

		checks = new HashMap<Integer, Boolean>();

		listView = (ListView) findViewById(R.id.collection_list);
		adapter = new ChannelListAdapter(this, R.layout.myqiyi_collection_list_item);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Album videoInfo = (Album) adapter.getItem(position);
				// The sentinel row loads the next page; any other row opens that album's details.
				if("-1".equals(videoInfo.getId())){
					startGetData(true);
				}else{
					QYUIController.showVideoDetail(CollectionActivity.this, videoInfo, false, null);
				}
			}
		});
		registerForContextMenu(listView);

		((TextView) findViewById(R.id.title_text)).setText(R.string.myqiyi_collection_tilte);

		Button button_delete = (Button) findViewById(R.id.button_delete);
		Button button_cancel = (Button) findViewById(R.id.button_cancel);
		button_delete.setOnClickListener(this);
		button_cancel.setOnClickListener(this);
		
		QYUIController.setActiveActivity(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Loads the first page each time the screen becomes visible. onStop has emptied the list,
		// so the offset starts at 0.
		startGetData(false);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Clearing here keeps the next onStart from appending a second copy of the rows, and
		// dropping the loader keeps a page still loading out of the emptied list.
		this.totalCount = 0;
		this.loader = null;
		this.adapter.clear();
		this.adapter.notifyDataSetChanged();
		this.listView.invalidate();
	}

	private void startGetData(final boolean more) {
		if (loader != null) {
			return;
		}
		loader = new Thread() {
			public void run() {
				//drop the db rows whose collection file is already deleted
				if(!more){
					// Runs only for the first page: pruning and counting are needed once a start.
					controlCollectionData();
				}
				// The offset counts real albums only and excludes the sentinel, so it matches the
				// number of rows already read.
				int first = adapter.getDataSize();
				ContentResolver cr = getContentResolver();
				// The LIMIT clause rides in the sort-order string. With 20 albums loaded this is
				// "createTime DESC limit 20 ,20", which returns rows 21 to 40.
				String orderby = "createTime DESC limit " + first + " ," + PAGE_SIZE;
				Cursor cursor = cr.query(QYVideoDataProvider.COLLECTION_URI, null, null, null, orderby);
				if (cursor != null) {
					final List<Album> albums = new ArrayList<Album>();
					while (cursor.moveToNext()) {
						// Each row has its own try block, so a missing or unreadable file skips
						// only that album and the rest of the page still loads; the file is closed
						// either way.
						FileInputStream in = null;
						try {
							String videoid = cursor.getString(cursor.getColumnIndex("albumid"));
							File file = new File(fileDir, videoid);

							ObjectInputStream ois = null;
							ois = new ObjectInputStream(in = new FileInputStream(
									file));

							Album videoInfo = (Album) ois.readObject();
							albums.add(videoInfo);
							ois.close();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (in != null) {
								try {
									in.close();
								} catch (IOException e) {
								}
							}
						}
					}
					cursor.close();
					
					// addVideoList drops any old sentinel before appending. appendLoadMoreItem
					// then adds it back at the end only if more rows remain.
					final Thread self = this;
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (loader != self) {
								return;
							}
							loader = null;
							adapter.addVideoList(albums);
							adapter.appendLoadMoreItem();
							adapter.notifyDataSetChanged();
						}
					});
				}
			}
		};
		loader.start();
	}

	/**
	 * Walks every row. Albums whose file exists are counted into totalCount, from 0; the ids of
	 * missing files get one "?" placeholder each, and all of them are deleted in a single call. Two
	 * missing ids a and b give the clause "albumid in (?,?)" with the arguments {a, b}.
	 * Synchronized, so a load that onStop dropped counts no rows into the next load's total.
	 */
	private synchronized void controlCollectionData() {
		totalCount = 0;
		ContentResolver cr = getContentResolver();
		Cursor cursor = cr.query(QYVideoDataProvider.COLLECTION_URI, null, null, null, null);
		if (cursor != null) {
			StringBuilder sb = new StringBuilder();
			List<String> missingIds = new ArrayList<String>();
			sb.append("(");
			while (cursor.moveToNext()) {
				String videoid = cursor.getString(cursor.getColumnIndex("albumid"));
				File file = new File(fileDir, videoid);
				if(file.exists()){
					totalCount++;
				}else{
					sb.append("?,");
					missingIds.add(videoid);
				}
			}
			cursor.close();
			// A length of 1 means only "(" was written, so no file is missing and nothing is
			// deleted.
			if(sb.length() > 1){
				sb.deleteCharAt(sb.length() - 1);
				sb.append(")");
				String where = "albumid in " + sb.toString();
				cr.delete(QYVideoDataProvider.COLLECTION_URI, where, missingIds.toArray(new String[missingIds.size()]));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, Menu.FIRST, 1, R.string.myqiyi_menu_delete);
		menu.add(0, Menu.FIRST+1, 2, R.string.myqiyi_menu_clear);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case Menu.FIRST:
			// Delete mode makes getView show checkboxes in place of play buttons.
			adapter.setDeleteState(true);
			listviewContent.setLayoutParams(layoutParams);
			adapter.notifyDataSetChanged();
			break;
		case Menu.FIRST+1:
			// Only asks through a dialog; the clearing itself is done by clearAll.
			ShowDialogUtils.showClearAllCollection(this);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Empties the list, deletes every file in the collection directory and removes every provider
	 * row.
	 */
	public void clearAll() {
		adapter.clear();
		totalCount = 0;
		
		File[] files = fileDir.listFiles();
		for (File f : files) {
			f.delete();
		}

		ContentResolver cr = getContentResolver();
		cr.delete(QYVideoDataProvider.COLLECTION_URI, null, null);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Every call starts a separate CanvasImageTask for the given map without cancelling earlier
	 * tasks. getView calls it once for each row whose cover is not cached locally.
	 */
	private void setBitmapNoStopOldTask(Map<Album, ImageView> imgMap) {
		new CanvasImageTask(this) {
          	@Override
          	public boolean handleMessage(Message message) {
          		switch (message.what) {
          		}
          		return super.handleMessage(message);
          	}
          }.execute(imgMap);
	}

	/**
	 * Holds the loaded albums plus, optionally, the sentinel as the last entry. getView inflates a
	 * fresh row on every call rather than reusing convertView.
	 */
	class ChannelListAdapter extends BaseAdapter {

		private List<Album> dataList = new ArrayList<Album>();
		/**
		 * The same instance is reused, so indexOf can find it when it has to be removed or
		 * counted.
		 */
		Album loadMoreItem = new Album("-1");
		private int layoutResource;

		private CollectionActivity activity;

		ChannelListAdapter(CollectionActivity activity, int layoutResourceId) {
			layoutResource = layoutResourceId;

			this.activity = activity;
		}

		public void clear() {
			dataList.clear();
		}

		/**
		 * Compares the number parsed from each album id and removes every match, not just the
		 * first.
		 */
		public void remove(int videoid) {
			Iterator<Album> itr = dataList.iterator();
			while (itr.hasNext()) {
				if (videoid == Integer.valueOf(itr.next().getId())) {
					itr.remove();
				}
			}
		}
		
		private boolean deleteState;

		public void setDeleteState(boolean state) {
			deleteState = state;
		}

		public void addVideoList(List<Album> videoInfos) {
			// The sentinel is removed first so that after appending it can only end up last again,
			// never in the middle.
			int loadMoreIndex =  dataList.indexOf(loadMoreItem);
			if(loadMoreIndex != -1){
				/*
				 * 如果"更多"已经在添加过，先删除“更多”
				 */
				dataList.remove(loadMoreIndex);
			}
			dataList.addAll(videoInfos);
		}

		public int getDataSize() {
			int loadMoreIndex = dataList.indexOf(loadMoreItem);
			// The count excludes the sentinel: 21 entries, one of them the sentinel, give 20.
			return loadMoreIndex != -1 ? dataList.size() - 1 : dataList.size();
		}

		public void appendLoadMoreItem() {
			// Adds the "more" row only while fewer albums are loaded than totalCount.
			if (!isLastPage()) {
				dataList.add(loadMoreItem);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = mInflater.inflate(layoutResource, parent, false);
			final ViewHolder vh = new ViewHolder();
			vh.videoTitle = (TextView) view.findViewById(R.id.video_title);
			vh.videoRateText = (TextView) view.findViewById(R.id.videorate_text);
			vh.videoRateBar = (RatingBar) view.findViewById(R.id.video_ratingBar);
			vh.videoDuration = (TextView) view.findViewById(R.id.video_duration);
			vh.playButton = (ImageView) view.findViewById(R.id.play_indicator);
			vh.deleteCheckBox = (CheckBox) view.findViewById(R.id.delete_checkbox);
			vh.videoCoverImg = (ImageView) view.findViewById(R.id.video_cover);
			vh.progressbar = (ProgressBar)view.findViewById(R.id.videoloading_progressbar);
			final Album album = dataList.get(position);
			if (album != null) {
				// The sentinel row shows only the centered "more" text. The cover is INVISIBLE
				// rather than GONE, so it keeps its space, and the progress bar stays visible.
				if("-1".equals(album.getId())){
					vh.videoTitle.setText(R.string.text_getmore);
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
					vh.videoTitle.setLayoutParams(layoutParams);
					vh.videoRateText.setVisibility(View.GONE);
					vh.videoRateBar.setVisibility(View.GONE);
					vh.videoDuration.setVisibility(View.GONE);
					vh.playButton.setVisibility(View.GONE);
					vh.deleteCheckBox.setVisibility(View.GONE);
					vh.videoCoverImg.setVisibility(View.INVISIBLE);
				}else{
					vh.progressbar.setVisibility(View.GONE);
					RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)vh.videoTitle.getLayoutParams();
					// Albums with category id 7 hide the rating and use an 80dp-high title; all
					// others show the rating and use 65dp.
					if(Category.CATEGORY_DEFAULT_FUN == Integer.valueOf(album.getCategoryId())){
						vh.videoRateText.setVisibility(View.GONE);
						vh.videoRateBar.setVisibility(View.GONE);
						vh.videoTitle.setLines(2);
						layoutParams.height = QYUtils.dipToPx(CollectionActivity.this, 80);
					}else{
						vh.videoRateText.setVisibility(View.VISIBLE);
						vh.videoRateBar.setVisibility(View.VISIBLE);
						vh.videoTitle.setLines(2);
						layoutParams.height = QYUtils.dipToPx(CollectionActivity.this, 65);
					}
					layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.video_cover);
					layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.play_button_position);
					vh.videoTitle.setLayoutParams(layoutParams);
					
					if(deleteState){
						vh.playButton.setVisibility(View.GONE);
						vh.deleteCheckBox.setVisibility(View.VISIBLE);
						// A newly inflated checkbox starts unchecked, so it is checked here only
						// if checks holds true for this album.
						Boolean check = checks.get(Integer.valueOf(album.getId()));
						if (check == null || !check) {
							// do nothing
						} else {
							vh.deleteCheckBox.setChecked(true);
						}
					}else{
						vh.playButton.setVisibility(View.VISIBLE);
						vh.deleteCheckBox.setVisibility(View.GONE);
					}
					vh.videoDuration.setVisibility(View.VISIBLE);
					vh.videoCoverImg.setVisibility(View.VISIBLE);
					
					vh.videoTitle.setText(album.getTitle());
					vh.videoRateText.setText(album.getRate() + activity.getResources().getString(R.string.unit_scoure));
					// The rate is halved for the bar, so a rate of 8.0 shows as a rating of 4.0.
					vh.videoRateBar.setRating(album.getRate()/2.0F);
					vh.videoRateBar.setFocusable(false);
					vh.videoRateBar.setIsIndicator(true);
					String episodes = album.getEpisodeCount();
					int episodesInt = 0;
					if(episodes == null){
						episodesInt = 0;
					}else{
						// A null episode count counts as 0; otherwise the string is trimmed and
						// parsed.
						episodesInt = Integer.valueOf(episodes.trim());
					}
					// More than one episode, or category id 2, shows the episode count; everything
					// else shows the duration.
					if(episodesInt > 1 || Integer.valueOf(album.getCategoryId()) == Category.CATEGORY_DEFAULT_TV){
						vh.videoDuration.setText(activity.getString(R.string.detail_video_episodecount, album.getEpisodeCount()));
					}else{
						vh.videoDuration.setText(activity.getString(R.string.detail_video_duration, album.getDuration()));
					}
					
					vh.playButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							playFirst(album, null);
						}
					});
					vh.deleteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							checks.put(Integer.valueOf(album.getId()), isChecked);
						}
					});
					
					//set cover-image bitmap
					final ImageView imageView = vh.videoCoverImg;
					// The cover is first looked up locally. If it is missing, the default image is
					// shown and an async task is started for this one row.
					Bitmap bitmap = new VideoInfoPicker().returnBitmapFromLocal(CollectionActivity.this, album.getCover());
					if (bitmap == null) {
						imageView.setImageResource(R.drawable.video_cover_default);
						Map<Album, ImageView> imgMap = new HashMap<Album, ImageView>();
						imgMap.put(album, imageView);
						activity.setBitmapNoStopOldTask(imgMap);
					} else {
						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
						}
					}
				}
			}
			return view;
		}

		class ViewHolder {
			TextView videoTitle;
			TextView videoRateText;
			RatingBar videoRateBar;
			TextView videoDuration;
			ImageView playButton;
			CheckBox deleteCheckBox;
			ImageView videoCoverImg;
			ProgressBar progressbar;
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}
	
	/**
	 * With totalCount 45, pages of 20 and then 40 still show "more", and reaching 45 hides it.
	 */
	private boolean isLastPage() {
		return adapter.getDataSize() >= this.totalCount;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Deleting goes through a confirmation dialog first. Cancel leaves delete mode and
		// restores the full-height container.
		case R.id.button_delete:	
			ShowDialogUtils.showClearItemCollection(this);
			break;
		case R.id.button_cancel:
			listviewContent.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			adapter.setDeleteState(false);
			adapter.notifyDataSetChanged();
			break;
		}
	}

	/**
	 * For each checked id, this deletes the file, removes the album from the adapter and adds the
	 * quoted id to one IN list. Checked ids 12 and 34 give "albumid IN ('12','34')". Unchecked
	 * entries are skipped. The provider is called once, and only when at least one id was added.
	 * Afterwards delete mode ends.
	 */
	public void delete() {
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		for (Map.Entry<Integer, Boolean> e : checks.entrySet()) {
			if (e.getValue()) {
				String videoid = String.valueOf(e.getKey());
				sb.append("'" + videoid + "',");
				
				File f = new File(fileDir, videoid);
				if (f.exists()) {
					f.delete();
				}
				
				adapter.remove(Integer.valueOf(videoid));
				totalCount--;
			}
		}
		if(sb.length() > 1){
			sb.deleteCharAt(sb.length() - 1);
			sb.append(")");
			ContentResolver cr = getContentResolver();
			String where = "albumid IN " + sb.toString();
			cr.delete(QYVideoDataProvider.COLLECTION_URI, where, null);
		}
		
		listviewContent.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		adapter.setDeleteState(false);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Album album = (Album) adapter.getItem(info.position);
		// The sentinel row gets no context-menu items.
		if("-1".equals(album.getId())){
			
		}else{
			menu.setHeaderTitle(R.string.context_menu_title);
			menu.add(0, Menu.FIRST, 0, R.string.context_menu_play);
			menu.add(0, Menu.FIRST+4, 0, R.string.context_menu_detail);
			menu.add(0, Menu.FIRST+5, 0, R.string.context_menu_delete);
			menu.add(0, Menu.FIRST+6, 0, R.string.context_menu_clear);
			// Download is disabled when the album is not downloadable, or when its single episode
			// is already downloaded.
			MenuItem downloadmenu = menu.add(0, Menu.FIRST+1, 0, R.string.context_menu_download);
			if(!album.isDownLoad()){
				downloadmenu.setEnabled(false);
			}
			if(QYFunctionUtils.hasSingEpisode(album)){
				Episode episode = album.getEpisodes().get(0);
				boolean hasDownload = QYFunctionUtils.hasDownload(this, episode.getTVId());
				if(hasDownload){
					downloadmenu.setEnabled(false);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		boolean ret = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		final Album album = (Album) adapter.getItem(info.position);
		if("-1".equals(album.getId())){
			
		}else{
			switch (item.getItemId()) {
			case Menu.FIRST: {
				// play first
				playFirst(album, null);
				break;
			}
			case Menu.FIRST+1: {
				if (QYFunctionUtils.hasSingEpisode(album)) {
					// The network type is checked before a single-episode download starts.
					// Multi-episode albums open a list of episodes to download instead.
					boolean enable = WelcomeActivity.verifyNetworkType(this, false);
					if (enable) {
						
						QYFunctionUtils.initDownLoad(this, album, new QYFunctionUtils.InitLoad() {
							public void initSucess() {
								item.setEnabled(false);
							}
							public void initFailed() {
							}
						});
					}
				}else{
					QYFunctionUtils.showDownloadList(this, handler, album.getId());
				}
				break;
			}
			case Menu.FIRST+4: {
				QYUIController.showVideoDetail(CollectionActivity.this, album, false, null);
				break;
			}
			case Menu.FIRST+5: {
				// Deleting one album reuses delete(): checks is cleared and only this album is
				// marked, so no earlier selection is deleted with it.
				checks.clear();
				checks.put(Integer.valueOf(album.getId()), true);
				delete();
				break;
			}
			case Menu.FIRST+6: {
				clearAll();
				break;
			}
			}
			// super is called only for real album rows; the sentinel returns true.
			ret = super.onContextItemSelected(item);
		}
		return ret;
	}
	
	/**
	 * Always passes a null category id to playVideo.
	 */
	private void playFirst(Album album, String mCategoryId){
		QYFunctionUtils.playVideo(this, album, mCategoryId);
	}
}
