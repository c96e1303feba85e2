/*
 * Shows the play history stored by the video content provider as a list. The user can play an
 * entry, open its details, or delete entries, and deletions are also sent to a remote history
 * service when the user is active. onStart filters rows by the user column and starts an async
 * query, and TrackQueryHandler hands the resulting cursor to HistoryAdapter. The adapter builds
 * each row and, in delete mode, records checkbox choices in the shared deleteTVIds map. deleteItem
 * turns that map into a tvid IN clause, deletes locally, leaves delete mode and then calls the
 * remote service on a background thread, while deleteAll removes every row in the current user
 * scope.
 */
package com.velreren.video.hd.myqiyi;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.velreren.video.hd.R;
import com.velreren.video.hd.data.QYVideoDataProvider;
import com.velreren.video.hd.data.SharedPreferencesService;
import com.velreren.video.hd.data.VideoInfoPicker;
import com.velreren.video.hd.meta.Album;
import com.velreren.video.hd.meta.Category;
import com.velreren.video.hd.meta.Episode;
import com.velreren.video.hd.meta.NetData;
import com.velreren.video.hd.meta.PlayInfo;
import com.velreren.video.hd.utils.QYFunctionUtils;
import com.velreren.video.hd.utils.QYFunctionUtils.InitLoad;
import com.velreren.video.hd.utils.QYUIController;
import com.velreren.video.hd.utils.QYUtils;
import com.velreren.video.hd.utils.ShowDialogUtils;

import java.util.HashMap;
import java.util.Map;

//大屏播放历史界面
public class HistoryActivity extends Activity implements OnClickListener{
	private static final String TAG="HistoryListActivity";
	private HistoryAdapter historyAdapter;
	private ListView historyListView;
	private LinearLayout listviewContent;
	/**
	 * Built once in onCreate and applied to listviewContent when delete mode starts; leaving
	 * delete mode puts FILL_PARENT back.
	 */
	private LinearLayout.LayoutParams lp;
	private TextView noHistoryTextView;
	
	/**
	 * Passed to startQuery and checked again in onQueryComplete, so only results of this query
	 * replace the adapter's cursor.
	 */
	private static final int QUERY_ALL_TOKEN=0;   //查询所有
	public static final int VIDEO_HISTORY_INIT=-100;  //我的奇艺，播放历史初始值
	/**
	 * Compared with the playposition column in bindView; a match shows the completion text instead
	 * of a time.
	 */
	public static final int VIDEO_HISTORY_FINISH=-1000; //我的奇艺，播放历史已播放完成
	/**
	 * Keyed by tvid parsed as an Integer; the value is the checkbox state, so a row that was
	 * checked and then unchecked stays as false and is skipped at delete time.
	 */
	private  Map<Integer,Boolean> deleteTVIds=new HashMap<Integer,Boolean>();
	private VideoInfoPicker videoInfoPicker;
	private SharedPreferencesService sps;
	/**
	 * Only onStart writes this, from QYUIController.user; startGetData reads it to choose the user
	 * filter.
	 */
	private boolean user;  //当前是否为登录用户
	/**
	 * Kept so that onDestroy can unregister it.
	 */
	private ContentObserver albumObserver;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.myqiyi_history);
		Display display=getWindowManager().getDefaultDisplay();
		// Screen height minus 120 dip in pixels, e.g. an 800 px screen at density 1.5 gives 800 -
		// 180 = 620.
		int height=display.getHeight()-QYUtils.dipToPx(this, 120);
		lp=new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, height);
		noHistoryTextView=(TextView)findViewById(R.id.text_nohistory);
		historyListView=(ListView)findViewById(R.id.history_list);
		listviewContent=(LinearLayout)findViewById(R.id.listviewcontent_history);
		// Starts with a null cursor and empty from/to arrays: all binding is done by hand in
		// bindView, and the cursor arrives later from the async query.
		historyAdapter=new HistoryAdapter(this,R.layout.myqiyi_history_list_item,null,new String[]{},new int[]{});
		historyListView.setAdapter(historyAdapter);
		historyListView.setOnCreateContextMenuListener(new AdapterContextListener());
		historyListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// getItem returns the adapter's cursor moved to this row, so albumid is read from
				// the tapped entry.
				Cursor cursor=(Cursor)HistoryActivity.this.historyAdapter.getItem(position);
				Album album=new Album(cursor.getString(cursor.getColumnIndex("albumid")));
				QYUIController.showVideoDetail(HistoryActivity.this, album, true,null);
			}
		});
		videoInfoPicker=new VideoInfoPicker();
		sps=new SharedPreferencesService(this);
		// Watches ALBUM_URI and its descendants; the Handler is created on the UI thread, so
		// onChange runs there and may touch the adapter. onDestroy unregisters it.
		getContentResolver().registerContentObserver(QYVideoDataProvider.ALBUM_URI, true
				, albumObserver = new ContentObserver(new Handler()) {
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				historyAdapter.notifyDataSetChanged();
			}
		});
		((TextView)findViewById(R.id.title_text)).setText(R.string.title_history);
		Button delete=(Button)findViewById(R.id.button_delete);
		Button cancel=(Button)findViewById(R.id.button_cancel);
		delete.setOnClickListener(this);
		cancel.setOnClickListener(this);
		QYUIController.setActiveActivity(this);
	}
	
	/**
	 * Both branches differ only in the filter: "user= 1" for logged-in rows, "user <> 1"
	 * otherwise, newest startplaytime first. Results arrive later in onQueryComplete, not here.
	 */
	private void startGetData(){
		if(user){
			String where="user"+"= 1";
			historyAdapter.getHandler().query(QYVideoDataProvider.ALBUM_URI, null, where, null,
					"startplaytime"+" desc");
		}else{
			String where="user"+" <> 1";
			historyAdapter.getHandler().query(QYVideoDataProvider.ALBUM_URI, null, where, null,
					"startplaytime"+" desc");
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs each time the activity becomes visible, so the history is queried again after
		// returning from playback or details.
		user=QYUIController.user!=null;
		startGetData();
		//判断是否显示播放提示对话框
		if(sps.isHistoryRecordTip()){
			ShowDialogUtils.showHistoryRecordTipDialog(this,sps);
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(albumObserver);
		QYUIController.clearActiveActivity(this);
	}

	/**
	 * Swaps between the empty-history text and the list with its container; exactly one of them is
	 * visible after each call.
	 */
	private void showMsgWhenNoRecord(boolean isEmpty){
		if(isEmpty){
			noHistoryTextView.setVisibility(View.VISIBLE);
			historyListView.setVisibility(View.GONE);
			listviewContent.setVisibility(View.GONE);
		}else{
			historyListView.setVisibility(View.VISIBLE);
			listviewContent.setVisibility(View.VISIBLE);
			noHistoryTextView.setVisibility(View.GONE);
		}
	}
	/**
	 * 查询方法
	 * @param context
	 * @param uri
	 * @param projection 列
	 * @param selection 过滤条件
	 * @param selectionArgs 过滤条件的参数
	 * @param sortOrder 排序方式
	 * @param limit 记录条数
	 * @return
	 */
	public static Cursor query(Context context,Uri uri,String[] projection,
			String selection,String[] selectionArgs, String sortOrder,int limit){
		// A positive limit is added as a query parameter, e.g. limit 20 turns the URI into
		// ...?limit=20, while 0 or less leaves it unchanged. Null is returned when there is no
		// resolver or the provider throws UnsupportedOperationException, so callers must check for
		// null and close any cursor they get.
		Cursor cursor;
		try{
			ContentResolver resolver=context.getContentResolver();
			if(resolver==null){
				return null;
			}
			if(limit>0){
				uri=uri.buildUpon().appendQueryParameter("limit", ""+limit).build();
			}
			cursor=resolver.query(uri, projection, selection, selectionArgs, sortOrder);
			return cursor;
		}catch(UnsupportedOperationException e){
			return null;
		}
		
	}
	
	
    public void deleteItem(){
    	boolean isUser=QYUtils.isUser();
    	// Starts as "(", so a length above 1 later means at least one id was added.
    	final StringBuilder sb=new StringBuilder();
    	sb.append("(");
		for(Integer key:deleteTVIds.keySet()){
			// Only entries set to true are kept, e.g. {101:true, 205:false, 307:true} gives
			// "('101','307'," (HashMap order is not fixed).
			if(key!=null && deleteTVIds.get(key)){
				sb.append("'"+key+"',");
			}
		}
		if(sb.length()>1){
			// Drops the trailing comma and closes the list: "('101','307',"  becomes
			// "('101','307')".
			sb.deleteCharAt(sb.length()-1);
			sb.append(")");
			// The scope matches the rows being shown, so the full clause reads e.g. "tvid in
			// ('101','307') and user = 1".
			String where="user"+(isUser ? " = " : " <> ")+"1";
			
			ContentResolver contentResolver=getContentResolver();
			contentResolver.delete(QYVideoDataProvider.ALBUM_URI, "tvid"+" in "+sb.toString()+" and "+where, null);
		}
		// Runs even when nothing was selected: the list goes back to full height, delete mode ends
		// and rows are redrawn.
		listviewContent.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		historyAdapter.setDeleteMode(false);
		historyAdapter.notifyDataSetChanged();
		
		boolean activeUser = QYUtils.isActiveUser();
		
		// sb holds ")" only when the local delete branch ran, so an empty selection makes no
		// remote calls.
		if(activeUser && sb.indexOf(")")!=-1){
		    new Thread(){
		        public void run(){
		            // Strips the brackets and quotes: "('101','307')" becomes "'101','307'",
		            // splits into "'101'" and "'307'", and substring turns each into "101" and
		            // "307".
		            sb.deleteCharAt(0);
		            sb.deleteCharAt(sb.length()-1);
		            String[] sbStrs=sb.toString().split(",");
		            for (String sbStr : sbStrs) {
		                String tvId = sbStr.substring(1, sbStr.length() - 1);
		                // One network call per tvid, made on this background thread so the UI
		                // thread is never blocked.
		                NetData netData = videoInfoPicker.deleteHistoryTrace(HistoryActivity.this,QYUtils.getUserAuth(), tvId);
		                if (netData != null && netData.responseCode == 0) {
		                    netData.code.equals("A00000");
		                }
		                
		            }
		            
		        }
		    }.start();
		}
	}
	
	public void deleteAll(){
		// This local variable hides the field; the scope comes from QYUtils.isUser, giving e.g.
		// "user= 1" or "user<> 1".
		boolean user=QYUtils.isUser();
		String q=user?"=":"<>";
		String where = "user" + q + " 1";
		ContentResolver contentResolver=getContentResolver();
		contentResolver.delete(QYVideoDataProvider.ALBUM_URI, where, null);
		boolean activeUser = QYUtils.isActiveUser();
		// The remote history is cleared only for an active user, on a background thread after the
		// local delete.
		if(activeUser){
		    new Thread(){
		        public void run(){        
		            videoInfoPicker.clearHistoryTrace(HistoryActivity.this,QYUtils.getUserAuth());
		        }
		    }.start();
		}
	}
	/**
	 * Back finishes through finishActivity so the custom transition is applied; other keys go to
	 * the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			finishActivity();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * overridePendingTransition has to follow finish so the 0,0 animations replace the default
	 * exit animation.
	 */
	private void finishActivity(){
		finish();
		QYUtils.overridePendingTransition(this, 0,0);
	}

	/**
	 * Item ids used here are 1 play, 5 details, 6 delete and 7 clear; onContextItemSelected
	 * switches on the same numbers.
	 */
	private class AdapterContextListener implements View.OnCreateContextMenuListener{
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenuInfo menuInfo) {
			menu.setHeaderTitle(R.string.context_menu_title);
			menu.add(0, 1 , 0, R.string.context_menu_play);
			menu.add(0, 5, 0, R.string.context_menu_detail);
			menu.add(0, 6, 0, R.string.context_menu_delete);
			menu.add(0, 7, 0, R.string.context_menu_clear);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// position indexes the adapter; getItem moves the shared cursor to that row, so the column
		// reads below see this entry.
		AdapterContextMenuInfo menuInfo=(AdapterContextMenuInfo)item.getMenuInfo();
		Cursor cursor=(Cursor)historyAdapter.getItem(menuInfo.position);
		switch(item.getItemId()){
			case 1:
				play(cursor);
				break;
			case 2:
				Episode episode=getEpisode(cursor);
				QYFunctionUtils.initDownLoad(HistoryActivity.this,episode,new InitLoad() {
					@Override
					public void initSucess() {
						item.setEnabled(false);
					}
					@Override
					public void initFailed() {
					}
				});
				break;
			case 5:
				Album album=new Album(cursor.getString(cursor.getColumnIndex("albumid")));
				QYUIController.showVideoDetail(HistoryActivity.this, album, true, null);
				break;
			case 6:
				// The previous selection is cleared so deleteItem removes only this row; tvid must
				// parse as an integer or Integer.valueOf throws NumberFormatException.
				String tvId=cursor.getString(cursor.getColumnIndex("tvid"));
				deleteTVIds.clear();
				deleteTVIds.put(Integer.valueOf(tvId), true);
			    deleteItem();
				break;
			case 7:
				// Same handling as options item 2: clearing goes through ShowDialogUtils.
				ShowDialogUtils.showClearPlayHistoryDialog(this);
				break;
		}
	    return super.onContextItemSelected(item);
	}
	
	/**
	 * Copies the current cursor row into an Episode; the integer columns are stored as strings.
	 */
	private Episode getEpisode(Cursor cursor){
		String albumId=cursor.getString(cursor.getColumnIndex("albumid"));
		String uri=cursor.getString(cursor.getColumnIndex("url"));
		String order=cursor.getString(cursor.getColumnIndex("playorder"));
		int startTime=cursor.getInt(cursor.getColumnIndex("starttime"));
		int endTime=cursor.getInt(cursor.getColumnIndex("endtime"));
		String tvid=cursor.getString(cursor.getColumnIndex("tvid"));
		String tvName=cursor.getString(cursor.getColumnIndex("tvname"));
		int tvDuration=cursor.getInt(cursor.getColumnIndex("tvduration"));
		Episode episode=new Episode();
		episode.setAlbumId(albumId);
		episode.setEndTime(String.valueOf(endTime));
		episode.setOrder(order);
		episode.setStartTime(String.valueOf(startTime));
		episode.setTVDuration(String.valueOf(tvDuration));
		episode.setTVId(tvid);
		episode.setTVName(tvName);
		episode.setUri(uri);
		return episode;
	}
	
	/**
	 * A nonzero lastorder becomes isLastOrder; PlayInfo is built with the same arguments in the
	 * same order as in bindView.
	 */
	private void play(Cursor cursor){
		String categoryId=cursor.getString(cursor.getColumnIndex("categoryid"));
		String albumId=cursor.getString(cursor.getColumnIndex("albumid"));
		int isOversea=cursor.getInt(cursor.getColumnIndex("isoversea"));
		Integer lastOrder=cursor.getInt(cursor.getColumnIndex("lastorder"));
		boolean isLastOrder=lastOrder!=0;
		String uri=cursor.getString(cursor.getColumnIndex("url"));
		int playPosition=cursor.getInt(cursor.getColumnIndex("playposition"));
		int startTime=cursor.getInt(cursor.getColumnIndex("starttime"));
		int endTime=cursor.getInt(cursor.getColumnIndex("endtime"));
		String tvid=cursor.getString(cursor.getColumnIndex("tvid"));
		String tvName=cursor.getString(cursor.getColumnIndex("tvname"));
		int tvDuration=cursor.getInt(cursor.getColumnIndex("tvduration"));
		PlayInfo playInfo=new PlayInfo(albumId, tvid, playPosition, uri, isLastOrder, categoryId, true, 
				String.valueOf(isOversea), tvName, tvDuration, startTime, endTime);
		QYFunctionUtils.playVideo(this, playInfo, null);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    // These ids are separate from the context menu's: here 1 enters delete mode and 2 clears.
	    menu.add(0, 1, 0, R.string.myqiyi_menu_delete);
	    menu.add(0, 2, 0, R.string.myqiyi_menu_clear);
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case 1:
				// Sets the flag, shrinks the container to lp, then redraws so bindView shows
				// checkboxes instead of play buttons.
				historyAdapter.setDeleteMode(true);
				listviewContent.setLayoutParams(lp);
				historyAdapter.notifyDataSetChanged();
				break;
			case 2:
				ShowDialogUtils.showClearPlayHistoryDialog(this);
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()){
			case R.id.button_delete:
				ShowDialogUtils.showDeletePlayHistoryItemDialog(this);
				break;
			case R.id.button_cancel:
				// Same steps as the end of deleteItem, but deleteTVIds is kept, so rows checked
				// before show as checked when delete mode starts again.
				listviewContent.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT));
				historyAdapter.setDeleteMode(false);
				historyAdapter.notifyDataSetChanged();
				break;
		}
	}
	
	private class HistoryAdapter extends SimpleCursorAdapter{
		private boolean deleteMode;
		/**
		 * Holds the view built by the latest bindView; getView returns it.
		 */
		private View itemView;
		private Cursor cursor;
		private TrackQueryHandler trackQueryHandler;
		private Context context;
		HistoryAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to);
			trackQueryHandler = new TrackQueryHandler(context.getContentResolver());
			this.context=context;
		}

		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v= super.newView(context, cursor, parent);
			ViewHolder vh=new ViewHolder();
			vh.videoTitle=(TextView)v.findViewById(R.id.video_history_title);
			// Shrinks the title to 80% of its layout size in pixels, e.g. 30 px becomes 24 px.
			vh.videoTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)(vh.videoTitle.getTextSize()*0.8));
			vh.videoPlayPosition=(TextView)v.findViewById(R.id.video_history_playPosition);
			vh.playButton=(ImageView)v.findViewById(R.id.video_history_play_button);
			vh.deleteCheckBox=(CheckBox)v.findViewById(R.id.delete_checkbox);
			v.setTag(vh);
			return v;
		}
		
        /**
         * 根据游标当前行的数据生成列表项视图
         */
		public void bindView(View view, Context context, Cursor cursor) {
			String categoryId=cursor.getString(cursor.getColumnIndex("categoryid"));
			final String albumId=cursor.getString(cursor.getColumnIndex("albumid"));
			String albumName=cursor.getString(cursor.getColumnIndex("name"));
			int episodeCount=cursor.getInt(cursor.getColumnIndex("episodecount"));
			int isOverSea=cursor.getInt(cursor.getColumnIndex("isoversea"));
			Integer lastOrder=cursor.getInt(cursor.getColumnIndex("lastorder"));
			boolean isLastOrder=lastOrder!=0;
			final String uri=cursor.getString(cursor.getColumnIndex("url"));
			String playOrder=cursor.getString(cursor.getColumnIndex("playorder"));
			int playPosition=cursor.getInt(cursor.getColumnIndex("playposition"));
			int startTime=cursor.getInt(cursor.getColumnIndex("starttime"));
			int endTime=cursor.getInt(cursor.getColumnIndex("endtime"));
			final String tvid=cursor.getString(cursor.getColumnIndex("tvid"));
			String tvName=cursor.getString(cursor.getColumnIndex("tvname"));
			int tvDuration=cursor.getInt(cursor.getColumnIndex("tvduration"));
			String playPositionText="";
			int terminalId=cursor.getInt(cursor.getColumnIndex("terminalid"));
			String historySource="[";
			// Builds a bracketed source label: 11/12 computer, 21/22 flat, 31/32 mobile, 51 tv;
			// any other terminal gives no prefix.
			switch(terminalId){
			case 11:
			case 12:
				historySource+=getString(R.string.history_source_type_computer);
				historySource+="]";
				break;
			case 21:
			case 22:
				historySource+=getString(R.string.history_source_type_flat);
				historySource+="]";
				break;
			case 31:
			case 32:
				historySource+=getString(R.string.history_source_type_mobile);
				historySource+="]";
				break;
			case 51:
				historySource+=getString(R.string.history_source_type_tv);
				historySource+="]";
				break;
			default:
				historySource="";
				break;
			}			
			if(playPosition==VIDEO_HISTORY_FINISH){
				playPositionText=getString(R.string.history_track_completion);
			}else{
				// Milliseconds to whole minutes: 5,400,000 gives 90, shown as 1 hour 30; 7,200,000
				// gives 120, shown as 2 hours only; 150,000 gives 2 minutes; anything under 60,000
				// shows the less-than-a-minute text.
				int viewMinute=playPosition/(1000*60);
				if(viewMinute>=60 && viewMinute%60!=0){
					playPositionText=getString(R.string.history_track_to)+
							viewMinute/60+getString(R.string.history_track_hour)+
							viewMinute%60+getString(R.string.unit_minute);
				}else if(viewMinute>=60 && viewMinute%60==0){
					playPositionText=getString(R.string.history_track_to)+
							viewMinute/60+getString(R.string.history_track_hour);
				}else if(viewMinute>=1){
					playPositionText=getString(R.string.history_track_to)+
							viewMinute+getString(R.string.unit_minute);					
				}else{
					playPositionText=getString(R.string.history_track_less_minute);
				}
			}
			// A fresh view is inflated on every bind instead of using the one passed in, so
			// checkbox and listeners always start from their defaults.
			itemView= newView(context,cursor, null);
			ViewHolder vh=(ViewHolder)itemView.getTag();
			
			vh.videoPlayPosition.setText(historySource+playPositionText);
			// categoryId must parse as an integer. Categories 3 and 9 show the album name when
			// episodecount is 1 and the episode name otherwise. Other single-episode albums
			// outside category 2 show the album name, and everything else shows the album name
			// plus playorder.
			if(Category.CATEGORY_DEFAULT_RECORD==Integer.valueOf(categoryId) || Category.CATEGORY_DEFAULT_TOURISM==Integer.valueOf(categoryId)){
				vh.videoTitle.setText((episodeCount==1 ? albumName:tvName));
			}else if(episodeCount<=1 && Category.CATEGORY_DEFAULT_TV!=Integer.valueOf(categoryId)){
				vh.videoTitle.setText(albumName);
			}else{
				vh.videoTitle.setText(albumName+"("+getString(R.string.history_episode_number_first)+playOrder+
						getString(R.string.history_episode_number_second)+")");
			}
			
			if(deleteMode){
				vh.deleteCheckBox.setVisibility(View.VISIBLE);
				vh.playButton.setVisibility(View.GONE);
				// The saved state is applied before the listener is attached, so setChecked here
				// does not write back into the map.
				Boolean check=deleteTVIds.get(Integer.valueOf(tvid));
				if(check!=null && check){
					vh.deleteCheckBox.setChecked(true);
				}
			}else{
				vh.deleteCheckBox.setVisibility(View.GONE);
				vh.playButton.setVisibility(View.VISIBLE);
			}
			// Final so the play button's click handler can use this row's values after the cursor
			// has moved on.
			final PlayInfo playInfo=new PlayInfo(albumId, tvid, playPosition, uri, isLastOrder, categoryId, true,
					String.valueOf(isOverSea), tvName, tvDuration, startTime, endTime);
			vh.playButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {		    	
					QYFunctionUtils.playVideo(HistoryActivity.this , playInfo, null);
				}
			});
			vh.deleteCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Records both checking and unchecking, keyed by the tvid captured when this
					// row was bound.
					deleteTVIds.put(Integer.valueOf(tvid), isChecked);
				}
			});
		}

		/**
		 * super.getView runs newView and bindView, which set itemView; that view is returned
		 * instead of the superclass result.
		 */
		public View getView (int position, View convertView, ViewGroup parent){
			super.getView(position, convertView, parent);
			return itemView;
		}
		
		/**
		 * Takes effect only after notifyDataSetChanged, which every caller invokes next.
		 */
		public void setDeleteMode(boolean deleteMode){
			this.deleteMode=deleteMode;
		}
		
		public TrackQueryHandler getHandler(){
			return trackQueryHandler;
		}
		
		private class ViewHolder{
			TextView videoTitle;
			TextView videoPlayPosition;
			ImageView playButton;
			CheckBox deleteCheckBox;
		}
		
		class TrackQueryHandler extends AsyncQueryHandler{
			public TrackQueryHandler(ContentResolver cr) {
				super(cr);
			}
			
			public void query(Uri uri, String[] projection, String selection, String[] selectionArgs,
					String orderBy) {
				// startQuery runs the query on a worker thread and reports back on the thread that
				// created this handler, here the UI thread.
				this.startQuery(QUERY_ALL_TOKEN, null, uri, projection, selection, selectionArgs, orderBy);
			}
			
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				// A null cursor is ignored and the old data stays; changeCursor swaps in the new
				// cursor and closes the previous one.
				if(token==QUERY_ALL_TOKEN && cursor!=null){
					changeCursor(cursor);
					showMsgWhenNoRecord(cursor.getCount()==0);
				}
			}
		}

	}
}
