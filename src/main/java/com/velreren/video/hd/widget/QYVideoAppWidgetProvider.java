/*
 * Drives a home-screen widget showing a paged list of four videos at a time, with page, refresh
 * and more-videos buttons. In onUpdate the system instance fills the static view-id tables, draws
 * a loading placeholder and starts QYWidgetService. The service keeps its own instance and calls
 * performUpdate or notifyChange on it to draw pages from QYWidgetModel's list. Paging fields
 * belong to each instance, while view ids, the Context and the shown albums are static, so
 * onUpdate must run before the service draws. Button taps go out as broadcasts that the service
 * turns back into calls here.
 */
package com.velreren.video.hd.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.RemoteViews;

import com.velreren.video.hd.R;
import com.velreren.video.hd.meta.PlayInfo;
import com.velreren.video.hd.meta.Episode;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.cyvavan.vplayer.QYTSPlayer;

public class QYVideoAppWidgetProvider extends AppWidgetProvider
{
	/**
	 * Defined log show tag name.
	 */
	static final String TAG = "QYVideoAppWidgetProvider";
	
	/**
	 * Defined widget category videos list item number.
	 */
	static final int LIST_NUMBER = 4;
	
	/**
	 * View ids of the widget list items.
	 */
	private static int[] titleViewId      = new int[LIST_NUMBER];
	private static int[] durationViewId   = new int[LIST_NUMBER];
	private static int[] updateTimeViewId = new int[LIST_NUMBER];
	private static int[] imagesViewId     = new int[LIST_NUMBER];
	
	/**
	 * Clickable container of each slot; linkButtons attaches that slot's play broadcast to it.
	 */
	private static int[] partViewId = new int[LIST_NUMBER];
	
	/**
	 * Set by onUpdate, onDeleted and onDisabled; startPlayActivity and getBitmapOption read it, so
	 * both depend on one of those having run in this process.
	 */
	public static Context mContext;
	/**
	 * Albums on the page currently shown, slot by slot; startPlayActivity picks one by the
	 * position carried in a play broadcast.
	 */
	private static Album[] albums = new Album[LIST_NUMBER];
		
	/**
	 * Defined widget AppWidgetProvider class.
	 */
	private static final ComponentName THIS_APPWIDGET =
	    new ComponentName("com.velreren.video.hd",
	    		"com.velreren.video.hd.widget.QYVideoAppWidgetProvider");
	
	/**
	 * Incremented for every play PendingIntent so each slot gets a distinct request code;
	 * PendingIntents that differ only in extras would otherwise match and reuse the first one's
	 * extras.
	 */
	private int requestCode;
	/**
	 * Index in QYWidgetModel's list of the first album on the current page; it moves by
	 * LIST_NUMBER with each page turn.
	 */
	private int currentPageTopIndex = 0;
	/**
	 * One-based page number; maxPage is recomputed from the list size on every performUpdate.
	 */
	private int currentPage = 1;
	private int maxPage = 1;
	
	/**
	 * Per-slot texts rebuilt by performUpdate before they are put into the views.
	 */
	private String[] titleText = new String[LIST_NUMBER];
	private String[] durationText = new String[LIST_NUMBER];
	
	private String[] coverImgKeys = new String[LIST_NUMBER];
	private Bitmap[] coverImgs = new Bitmap[LIST_NUMBER];
	
	private String[] updateTime = new String[LIST_NUMBER];
	/**
	 * Non-null entries decide which slots get a play click handler in linkButtons.
	 */
	private String[] videoUrl = new String[LIST_NUMBER];
	
	/**
	 * Called with enabled widget.
	 */
	@Override
	public void onEnabled(Context context)
	{
	}

	/**
	 * Called when the widget needs to be updated.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		QYWidgetUtils.printLog(TAG, "onUpdate() invoked");
		Log.i("item", "onUpdate....");
		// Device identifier is handed to the service through a static field before the service
		// starts.
		QYWidgetService.strIEMI = QYWidgetUtils.getIEMI(context);
		
		mContext = context;
		
		Log.i("item", "onEnabled....");
		//start initialization.
		initWidgetProvider(context); 
		
		//update widget Layout
		defaultAppWidget(context, null);
		
		// Starting a service that already runs only delivers onStart again, which triggers a fresh
		// server fetch there.
		context.startService(new Intent(context,QYWidgetService.class));
	}
	
	/**
	 * Called when a widget instance is removed.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		// Resets only this instance's paging; the service's own provider instance keeps its page.
		currentPageTopIndex = 0;
		currentPage = 1;
		maxPage = 1;
		
		mContext = context;
	}

	@Override
	public void onDisabled(Context context)
	{
		// Last widget removed: stop the service, then on a background thread let DataProcess shut
		// down and kill this process.
		boolean success = context.stopService(new Intent(context,QYWidgetService.class));
		Log.i(TAG, "stopService:" + success);
		mContext = context;
		
		new Thread() {
			@Override
			public void run() {
				 DataProcess.exitApp(mContext);
				 
				 android.os.Process.killProcess(android.os.Process.myPid());
			}
		}.start();
	}
	
	private boolean hasInstances(Context context)
	{
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] mAppWidgetIds = appWidgetManager.getAppWidgetIds(THIS_APPWIDGET);
		
		// True when at least one widget of this provider is placed on any host.
		return (mAppWidgetIds.length > 0);
	}
	
	 /**
     * Initaliza widget provider.
     * @param context Application Context
     */
    private void initWidgetProvider(Context context)
    {
    	//initalize widget interface list
    	titleViewId[0]      = R.id.title_0;
    	durationViewId[0]   = R.id.duration_0;
    	updateTimeViewId[0] = R.id.updatetime_0;
    	imagesViewId[0]     = R.id.cover_img_0;
    	partViewId[0]       = R.id.content_part_0;
    	
    	titleViewId[1]      = R.id.title_1;
    	durationViewId[1]   = R.id.duration_1;
    	updateTimeViewId[1] = R.id.updatetime_1;
    	imagesViewId[1]     = R.id.cover_img_1;
    	partViewId[1]       = R.id.content_part_1;
    	
    	titleViewId[2]      = R.id.title_2;
    	durationViewId[2]   = R.id.duration_2;
    	updateTimeViewId[2] = R.id.updatetime_2;
    	imagesViewId[2]     = R.id.cover_img_2;
    	partViewId[2]       = R.id.content_part_2;
    	
    	titleViewId[3]      = R.id.title_3;
    	durationViewId[3]   = R.id.duration_3;
    	updateTimeViewId[3] = R.id.updatetime_3;
    	imagesViewId[3]     = R.id.cover_img_3;
    	partViewId[3]       = R.id.content_part_3;
    	
    	// Also caches the localized service-unavailable text in QYWidgetUtils for later use.
    	QYWidgetUtils.ServiceUnavailableTip = context.getResources().getString(R.string.serverUnavailableReason);
    }
    
    void notifyChange(QYWidgetService widgetService, int direction)
    {
    	// Skips drawing when no widget is placed, so page broadcasts arriving after removal do
    	// nothing.
    	if(hasInstances(widgetService))
    	{
    		performUpdate(widgetService, null, direction);
    	}
    }
    
    /**
     * Draws the placeholder state: button labels, loading text and the default cover in all four
     * slots, page-up greyed on page 1, and all buttons wired. Null appWidgetIds update every
     * instance.
     */
    private void defaultAppWidget(Context context,
				     				int[] appWidgetIds)
	{
    	try
    	{
    		QYWidgetUtils.printLog(TAG, "defaultAppWidget");
	        RemoteViews mRemoteViews = null;
	        mRemoteViews =
	            new RemoteViews(context.getPackageName(),
	          		  		R.layout.qy_widget_layout);
	        
	        mRemoteViews.setTextViewText(R.id.btn_more_video, context.getString(R.string.btn_more_video_text));
	        mRemoteViews.setTextViewText(R.id.btn_refresh_video, context.getString(R.string.btn_refresh_video_text));
	       
	        for(int i=0; i<LIST_NUMBER; i++)
	        {
	        	mRemoteViews.setTextViewText(titleViewId[i], context.getResources().getString(R.string.loding_in));
	        	mRemoteViews.setTextViewText(durationViewId[i], context.getResources().getString(R.string.loading_duration));
	        	mRemoteViews.setImageViewResource(imagesViewId[i], R.drawable.widget_video_cover_default);
	        }
	        
	        if(currentPage == 1)
	        {
	        	mRemoteViews.setImageViewResource(R.id.btn_pageup, R.drawable.widget_button_pageup_disabled);
	        }
	        
	        linkButtons(context, mRemoteViews);
			
	        pushUpdate(context, appWidgetIds, mRemoteViews);
    	}catch(Exception ex)
    	{
    		// Failures are only printed; since pushUpdate is the last step, the widget keeps
    		// whatever it showed before.
    		ex.printStackTrace();
    	}
	}
	
	/**
	 * Redraws the widget from QYWidgetModel, first moving one page when pageDirection is -1 (up)
	 * or 1 (down); 0 redraws the current page, which the service uses after a fetch. Returns at
	 * once while the list is empty.
	 */
	void performUpdate(QYWidgetService widgetService,
							  int[] appWidgetIds, int pageDirection)
	{
		try
		{
			if(QYWidgetModel.isDataContainEmpty() 
					|| QYWidgetModel.getDataContainSize() <= 0)
				return;
			
	        Resources res = widgetService.getResources();
	        RemoteViews mRemoteViews =
	            new RemoteViews(widgetService.getPackageName(),
	          		  		R.layout.qy_widget_layout);
	
	        mRemoteViews.setTextViewText(R.id.btn_more_video, widgetService.getString(R.string.btn_more_video_text));
	        mRemoteViews.setTextViewText(R.id.btn_refresh_video, widgetService.getString(R.string.btn_refresh_video_text));
	        
	        int totalSize = QYWidgetModel.getDataContainSize();
	        
	        QYWidgetUtils.printLog(TAG, "categoryVideos-size: "+totalSize);
	        // Page count is the ceiling of size over LIST_NUMBER: 8 albums give 2 pages, 10 give
	        // 10/4 + 1 = 3.
	        if(totalSize%LIST_NUMBER==0)
	        {
	        	maxPage = totalSize/LIST_NUMBER;
	        }else
	        {
	        	maxPage = totalSize/LIST_NUMBER + 1;
	        }
	        
	        if(QYWidgetUtils.FLAG_PAGE_UP == pageDirection)
	        {
	        	// Page up: from page 1 the counter drops to 0, is restored to 1 and the method
	        	// returns without pushing, so the view stays as it was.
	        	if(currentPage >= 1)
	        	{
	        		mRemoteViews.setImageViewResource(R.id.btn_pagedown, R.drawable.widget_button_pagedown);
	        		currentPage --;
	        		
	        		if(currentPage == 0)
	        		{
	        			currentPage ++;
	        			
	        			return;
	        		}else
	        		{
	        			// Landing on page 1 greys page-up; the top index moves back four, e.g.
	        			// page 3 to page 2 takes it from 8 to 4.
	        			if(currentPage == 1)
	        			{
	        				mRemoteViews.setImageViewResource(R.id.btn_pageup, R.drawable.widget_button_pageup_disabled);
	        			}
	        			
	        			currentPageTopIndex -= LIST_NUMBER;
	        		}
	        	}
	        	
	        }else if(QYWidgetUtils.FLAG_PAGE_DOWN == pageDirection)
	        {
	        	// Page down: from the last page the counter overshoots, is clamped back to maxPage
	        	// and the method returns without redrawing; reaching maxPage greys page-down.
	        	if(currentPage <= maxPage)
	        	{
	        		mRemoteViews.setImageViewResource(R.id.btn_pageup, R.drawable.widget_button_pageup);
	        		
	        		currentPage ++;
	        		
	        		if(currentPage > maxPage)
	        		{
	        			currentPage = maxPage;
	        			return;
	        		}else
	        		{
	        			if(currentPage == maxPage)
	        			{
	        				mRemoteViews.setImageViewResource(R.id.btn_pagedown, R.drawable.widget_button_pagedown_disabled);
	        			}
	        			
	        			currentPageTopIndex += LIST_NUMBER;
	        		}
	        	}
	        }
		   
	        // Every slot starts with loading text and no album so slots not filled below still show
	        // something and play nothing.
	        for(int i=0; i<LIST_NUMBER; i++ )
		    {
	        	titleText[i] = widgetService.getResources().getString(R.string.loding_in);
	        	durationText[i] = widgetService.getResources().getString(R.string.loading_duration);
	        	videoUrl[i] = coverImgKeys[i] = updateTime[i] = null;
	        	albums[i] = null;
		    }
	        
	        // Slots are filled only when the list holds at least four albums; slot i takes the
	        // album at currentPageTopIndex + i and the URI of its first episode, up to the end of the
	        // list on a last page that is not full.
	        if(QYWidgetModel.getDataContainSize() >= LIST_NUMBER)
	        {
	        	int videoIndex = currentPageTopIndex;
	        	for(int i=0; i<LIST_NUMBER && videoIndex<QYWidgetModel.getDataContainSize(); i++,videoIndex++ )
		        {
	        		  Album video = QYWidgetModel.getDataContainer().get(videoIndex);
	        		  
	        		  albums[i] = video;//update the albums while updating pages.
	        		  
	        		  titleText[i] = video.getTitle();
	        		  durationText[i] = video.getDuration();
	        		  videoUrl[i] = video.getEpisodes().get(0).getUri();
	        		  coverImgKeys[i] = video.getCover();
	        		  updateTime[i] = video.getUpdateTimeText();
		        }
	        }
	        
	        for(int i=0; i<LIST_NUMBER; i++ )
		    {
	        	QYWidgetUtils.printLog(TAG, "titleText[i]: "+titleText[i]);
	            mRemoteViews.setTextViewText(titleViewId[i], titleText[i]);
	            // Only the text after the first colon is shown, e.g. "x:45" gives "45"; with no
	            // colon indexOf returns -1, so the whole text is kept.
	            mRemoteViews.setTextViewText(durationViewId[i], res.getString(R.string.video_duration)
	            		                   +durationText[i].substring(durationText[i].indexOf(":")+1));
	            mRemoteViews.setTextViewText(updateTimeViewId[i], updateTime[i]);
	            // The cover comes from DataProcess by its stored key, decoded with
	            // getBitmapOption; a missing key or a failed load falls back to the default cover
	            // drawable.
	            if(null != coverImgKeys[i])
	            {
	            	DataProcess dataProcess = DataProcess.getInstance();
	            	Bitmap bitImg = dataProcess.returnBitMap(coverImgKeys[i], getBitmapOption());
	            	if(null != bitImg)
	            	{
	            		mRemoteViews.setImageViewBitmap(imagesViewId[i], bitImg);
	            		
	            	}else
	            	{
	            		mRemoteViews.setImageViewResource(imagesViewId[i], R.drawable.widget_video_cover_default);
	            	}
	            }else
	            {
	            	mRemoteViews.setImageViewResource(imagesViewId[i], R.drawable.widget_video_cover_default);
	            }
		    }
	        
	        // The date line uses the server time held by DataProcess when it has one, otherwise
	        // today's local date as yyyy.MM.dd, followed by a localized suffix.
	        mRemoteViews.setTextViewText(R.id.update_date, (DataProcess.TIME_SERVER!=null?(DataProcess.TIME_SERVER):(DateFormat.format("yyyy.MM.dd", new Date())))+res.getString(R.string.update_date_text));
	        
	        //update widget button and link pending intent.
	        linkButtons(widgetService, mRemoteViews);
	        
	        //Tell the AppWidgetManager to perform an update on the current application
	        pushUpdate(widgetService, appWidgetIds, mRemoteViews);
	    }catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Wires the page and refresh buttons to fixed broadcasts and the more-videos button to a
	 * launcher intent for this package's WelcomeActivity, then gives every slot that has a URL a
	 * play broadcast carrying that URL and the slot position. The service's receiver handles all
	 * these broadcasts.
	 */
	private void linkButtons(Context context, RemoteViews mRemoteViews)
	{
		 //Direct link to mainActivity instance.
        Intent intentPageUp = new Intent(QYWidgetUtils.QYWIDGET_INTENT_PAGE_UP);
        Intent intentPagedown = new Intent(QYWidgetUtils.QYWIDGET_INTENT_PAGE_DOWN);
        Intent intentRefresh = new Intent(QYWidgetUtils.QYWIDGET_INTENT_DO_XML_PARSE);
        
        Intent moreVideoIntent = new Intent();
        moreVideoIntent.setAction(Intent.ACTION_MAIN);
        moreVideoIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName mComponentName = new ComponentName(context.getPackageName(), (context.getPackageName()+".WelcomeActivity"));
        moreVideoIntent.setComponent(mComponentName);
        moreVideoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        
        PendingIntent pendingIntentPageUp = PendingIntent.getBroadcast(context, 0, intentPageUp, 0);
        PendingIntent pendingIntentPageDown = PendingIntent.getBroadcast(context, 0, intentPagedown, 0);
        PendingIntent pendingIntentMoreVideo = PendingIntent.getActivity(context, 0, moreVideoIntent, 0);
        PendingIntent pendingIntentRefresh = PendingIntent.getBroadcast(context, 0, intentRefresh, 0);
        
        // Get the layout for the App Widget and attach an on-click listener
        // to the button
        mRemoteViews.setOnClickPendingIntent(R.id.btn_pageup, pendingIntentPageUp);
        mRemoteViews.setOnClickPendingIntent(R.id.btn_pagedown, pendingIntentPageDown);
        mRemoteViews.setOnClickPendingIntent(R.id.btn_more_video, pendingIntentMoreVideo);
        mRemoteViews.setOnClickPendingIntent(R.id.btn_refresh_video, pendingIntentRefresh);
        
        // With no data only the buttons are wired, so slot taps do nothing.
        if(QYWidgetModel.isDataContainEmpty())
        	return;
        
        for(int i=0; i<LIST_NUMBER; i++)
        {
        	 if(null != videoUrl[i])
        	 {
        		Intent playIntent = new Intent(QYWidgetUtils.QYWIDGET_INTENT_PLAY_URL_FORWARD);
     	        playIntent.putExtra("fakeLink", videoUrl[i]);
     	        playIntent.putExtra("position", i);
	        	
     	        PendingIntent pintent = PendingIntent.getBroadcast(context, requestCode++, playIntent, 0);
        		mRemoteViews.setOnClickPendingIntent(partViewId[i], pintent);
        	}
        }
	}
	
	/**
	 * Null ids update every placed instance of this provider through its ComponentName.
	 */
	private void pushUpdate(Context context, int[] appWidgetIds,
								   RemoteViews views)
	{
		// Get the  App Widget and push update to it.
		AppWidgetManager appWidgetManager =
		AppWidgetManager.getInstance(context);
		        
		if ( appWidgetIds != null )
		{
			appWidgetManager.updateAppWidget(appWidgetIds, views);
		}else
		{
		    appWidgetManager.updateAppWidget(THIS_APPWIDGET, views);
		}
	}
	
	/**
	 * Opens the player for the album in the given slot. An out-of-range or empty slot shows an
	 * error toast; with no stored Context nothing happens.
	 */
	public void startPlayActivity(int position)
	{
		if(null != mContext)
		{
			if(position < 0 || position >= albums.length || null == albums[position])
			{
				//Error while playing video, try it later!
				QYWidgetUtils.notifyByToastLong(mContext, R.string.error_msg_videoplay);
			}else
			{
				// Widget beans are copied into the app's meta types for the player, and playback
				// starts from the first episode.
				com.velreren.video.hd.meta.Album appAlbum = convertBean(albums[position]);
				com.velreren.video.hd.meta.Episode appEpisode = appAlbum.getEpisodes().get(0);
				PlayInfo pi = getPlayInfoFromAlbum(appAlbum, appEpisode);
				
				Intent intent = new Intent(mContext,QYTSPlayer.class);
				intent.putExtra("album", appAlbum);
				intent.putExtra("episode", appEpisode);
				intent.putExtra("playInfo", pi);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				mContext.startActivity(intent);
			}
		}
	}
	
	/**
	 * Decodes at half width and height, then scales from 160 dpi to the screen density; on a 320
	 * dpi screen the halved image is doubled back to roughly its stored size.
	 */
	private BitmapFactory.Options getBitmapOption()
	{
		BitmapFactory.Options l_option = new BitmapFactory.Options();
		l_option.inScaled = true;//allow Bitmap auto scale
		l_option.inSampleSize = 2;
		l_option.inDensity = DisplayMetrics.DENSITY_DEFAULT;
        
		 l_option.inTargetDensity = mContext.getResources().getDisplayMetrics().densityDpi;
		
		return l_option;
	}
	
	/**
	 * Copies the album, then copies each episode on its own and replaces the copy's episode list
	 * with those copies in the same order.
	 */
	private com.velreren.video.hd.meta.Album convertBean(Album widgetAlbum) {
		com.velreren.video.hd.meta.Album appAlbum = (com.velreren.video.hd.meta.Album)QYWidgetUtils.copyBean(widgetAlbum
				, new com.velreren.video.hd.meta.Album());
		
		List<com.velreren.video.hd.meta.Episode> appEpisodes = new ArrayList<com.velreren.video.hd.meta.Episode>();
		com.velreren.video.hd.meta.Episode appEpisode;
		
		for(Episode widgetEpisode : widgetAlbum.getEpisodes())
		{
			appEpisode = (com.velreren.video.hd.meta.Episode)QYWidgetUtils.copyBean(widgetEpisode, new com.velreren.video.hd.meta.Episode());
			appEpisodes.add(appEpisode);
		}
		
		appAlbum.setEpisodes(appEpisodes);
		
		return appAlbum;
	}
	
	/**
	 * Builds the player's PlayInfo. lastOrder, the fifth argument, is true only when the album has
	 * at most one episode. The third argument is always 0 and the seventh always false, while
	 * duration, start and end times are converted from the episode's values.
	 */
	public PlayInfo getPlayInfoFromAlbum(com.velreren.video.hd.meta.Album appAlbum, com.velreren.video.hd.meta.Episode appEpisode) {
		boolean lastOrder = true;
		
		if(Integer.valueOf(appAlbum.getEpisodeCount()).intValue() > 1)
		{
			lastOrder = false;
		}
		
		PlayInfo playInfo = new PlayInfo(appAlbum.getId(), appEpisode.getTVId()
				, 0, appEpisode.getUri()
				, lastOrder, appAlbum.getCategoryId(), false
				, appAlbum.getIPLimit(), appEpisode.getTVName(),Integer.valueOf((appEpisode.getTVDuration())).intValue()
				, Integer.valueOf((appEpisode.getStartTime())).intValue(), Integer.valueOf((appEpisode.getEndTime())).intValue());

		return playInfo;
	}
}
