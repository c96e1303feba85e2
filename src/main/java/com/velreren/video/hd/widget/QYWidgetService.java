/*
 * Background service that keeps the widget's data and its drawing in step. It fetches the album
 * list on a worker thread and then redraws through its own provider instance. Its broadcast
 * receiver turns widget button taps, play requests and connectivity changes into fetches, page
 * turns or player launches. A loadingData flag stops refresh taps from starting a second fetch
 * while one is running.
 */
package com.velreren.video.hd.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.velreren.video.hd.R;
import com.velreren.video.hd.utils.NetWorkTypeUtils;

import java.util.Calendar;
import java.util.Date;

public class QYWidgetService extends Service implements DataGetController.DataFromServer
{
	static final String TAG = "QYWidgetService";
	private static final String DEBUGXMLDATA = "XMLDataOutput";
	private final int UPDATE_FREQUENCY = 15;
	
	public  static String strIEMI = "";	//The user unique identification.
	
	private static int mType = 0;
	
	public static final String SERVICECMD = "com.velreren.video.widget.received";
	public static final String CMDNAME = "command";
	
	/**
	 * Own provider instance; its paging fields hold the widget's current page for as long as the
	 * service lives.
	 */
	private QYVideoAppWidgetProvider mAppWidgetProvider = new QYVideoAppWidgetProvider();
	/**
	 * Set when a refresh tap starts a fetch and cleared in getDataClose, which runs on the worker
	 * thread.
	 */
	private boolean loadingData;
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if(action.equals(QYWidgetUtils.QYWIDGET_INTENT_DO_XML_PARSE))
			{
				if(!loadingData)
				{
					loadingData = true;
					getDataFromServer(QYWidgetService.this);
				}
			}else if(action.equals(QYWidgetUtils.QYWIDGET_INTENT_PAGE_UP))
			{
				notifyChange(QYWidgetUtils.FLAG_PAGE_UP);
			}else if(action.equals(QYWidgetUtils.QYWIDGET_INTENT_PAGE_DOWN))
			{
				notifyChange(QYWidgetUtils.FLAG_PAGE_DOWN);
			}else if(action.equals(QYWidgetUtils.QYWIDGET_INTENT_PLAY_URL_FORWARD))
			{
				intent.getStringExtra("fakeLink");
				// Position defaults to 0 when the extra is absent; the player opens only when some
				// network is available.
				int position = intent.getIntExtra("position", 0);
				NetworkInfo netWorkInfo = NetWorkTypeUtils.getAvailableNetWorkInfo(context);
				if(null == netWorkInfo)
				{
					QYWidgetUtils.notifyByToastLong(context, R.string.network_error);
				}else
				{
					mAppWidgetProvider.startPlayActivity(position);
				}
			}else if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
			{
				//get data from server automatically while system is connected to network.
				if(!QYWidgetUtils.isGetDataFromServer() && QYWidgetUtils.isNetWorkUsable(QYWidgetService.this))
				{
					// The flag limits connectivity changes to one automatic fetch;
					// getDataFromServer clears it when it finds no network, so the next change
					// tries again.
					QYWidgetUtils.setGetDataFromServer(true);
					
					getDataFromServer(QYWidgetService.this);
				}
			}
		}
	};
	
	private String WIDGET = "widget";
	private String WIDGET_OK = "widget_ok";
	
	@Override
	public void onStart(Intent intent,int startId)
	{
		QYWidgetUtils.printLog(TAG, "onStart invoked");
		super.onStart(intent, startId);
		
		// Every start, including each one from the provider's onUpdate, fetches fresh data.
		getDataFromServer(this);
	}
	
	@Override
	public void onCreate()
	{
		QYWidgetUtils.printLog(TAG, "onCreate invoked");
		super.onCreate();
		
		SharedPreferences prefs = getSharedPreferences(WIDGET, MODE_PRIVATE);
		// Records in private preferences that the widget service has run.
		prefs.edit().putBoolean(WIDGET_OK, true).commit();
		
		//register broad for update interface.
		//监听来自Intent的事件并应用实现广播事件的触发
		IntentFilter filters = new IntentFilter();
		
		//自定义发送的事件，通知前台界面进行XML数据解析
		filters.addAction(QYWidgetUtils.QYWIDGET_INTENT_DO_XML_PARSE);
		
		//上一页与下一页的切换
		filters.addAction(QYWidgetUtils.QYWIDGET_INTENT_PAGE_DOWN);
		filters.addAction(QYWidgetUtils.QYWIDGET_INTENT_PAGE_UP);
		
		//播放url
		filters.addAction(QYWidgetUtils.QYWIDGET_INTENT_PLAY_URL_FORWARD);
		
		//添加网络切换事件监听
		filters.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		
		// The receiver stays registered for the service's lifetime and is removed in onDestroy.
		registerReceiver(mReceiver,filters);
	}
	
	@Override
	public void onDestroy()
	{
		QYWidgetUtils.printLog(TAG, "QYWidgetService :onDestroy invoked");
		
		unregisterReceiver(mReceiver);
		
		stopSelf();
		
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	/**
	 * Without a usable network, clears the auto-fetch flag and shows a toast. Otherwise parses on
	 * a new thread and passes the result code to the callback, which is this service.
	 */
	private void getDataFromServer(final DataGetController.DataFromServer dataFromServer)
	{
		if(!QYWidgetUtils.isNetWorkUsable(this))
		{
			QYWidgetUtils.setGetDataFromServer(false);
			
			QYWidgetUtils.notifyByToastLong(this, R.string.network_error);
		}else
		{
			new Thread(){
				@Override
				public void run()
				{
					int resultCode = doProcessData();
					dataFromServer.getDataClose(resultCode);
				}
			}.start();
		}
	}

	/*解析XML完毕回调接口 */
	@Override
	public void getDataClose(int resultCode)
	{
		// A result of -1 leaves the widget as it was; any other result redraws the current page
		// through performUpdate with direction 0.
		loadingData = false;
		
		if(-1 != resultCode)
		{
			mAppWidgetProvider.performUpdate(this, null, QYWidgetUtils.FLAG_PAGE_INIT);
		}
	}
	
	/*XML data parse*/
	private int doProcessData()
	{
		DataProcess dataProcess = DataProcess.getInstance();
		int resultCode = dataProcess.parseXMLData(QYWidgetUtils.QYWIDGET_DATA_PAGENUM
						                        , QYWidgetUtils.QYWIDGET_DATA_PAGESIZE);
		return resultCode;
	}
	
	private void notifyChange(int pageDirection)
	{
		mAppWidgetProvider.notifyChange(this, pageDirection);
	}
	
	/**
	 * Schedules wake-up broadcasts of the refresh action at the listed hours that are still ahead
	 * today; the receiver turns each one into a fetch.
	 */
	private void creatScheduleAlarm()
	{
		AlarmManager alarmMgr = (AlarmManager)getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(QYWidgetUtils.QYWIDGET_INTENT_DO_XML_PARSE);
		
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, 0);
		
		long firstTime = getTriggerTime(QYWidgetUtils.TRIGGER_HOUR_1, 0);
		if(firstTime != 0)
		{
			alarmMgr.set(AlarmManager.RTC_WAKEUP, firstTime, pendingIntent);
		}
		
		firstTime = getTriggerTime(QYWidgetUtils.TRIGGER_HOUR_2, 0);
		if(firstTime != 0)
		{
			alarmMgr.set(AlarmManager.RTC_WAKEUP, firstTime, PendingIntent.getBroadcast(this, 11, intent, 0));
		}
		
		firstTime = getTriggerTime(QYWidgetUtils.TRIGGER_HOUR_3, 0);
		if(firstTime != 0)
		{
			alarmMgr.set(AlarmManager.RTC_WAKEUP, firstTime, PendingIntent.getBroadcast(this, 15, intent, 0));
		}
		
		firstTime = getTriggerTime(QYWidgetUtils.TRIGGER_HOUR_4, 0);
		if(firstTime != 0)
		{
			alarmMgr.set(AlarmManager.RTC_WAKEUP, firstTime, PendingIntent.getBroadcast(this, 19, intent, 0));
		}
		
		firstTime = getTriggerTime(QYWidgetUtils.TRIGGER_HOUR_5, 0);
		if(firstTime != 0)
		{
			alarmMgr.set(AlarmManager.RTC_WAKEUP, firstTime, PendingIntent.getBroadcast(this, 23, intent, 0));
		}
		
		// The lenient Calendar rolls hour 24 over to midnight of the next day.
		firstTime = getTriggerTime(QYWidgetUtils.TRIGGER_HOUR_6, 0);
		if(firstTime != 0)
		{
			alarmMgr.set(AlarmManager.RTC_WAKEUP, firstTime, PendingIntent.getBroadcast(this, 24, intent, 0));
		}
	}
	
	/**
	 * the time should not less than system time.
	 */
	private long getTriggerTime(int hour, int minute)
	{
		// Negative input falls back to midnight.
		if(hour < 0 || minute < 0)
		{
			hour = 0;
			minute = 0;
		}
		
		long triggerTime = 0;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		
		QYWidgetUtils.printLog(TAG, "trigger time: "+new Date(c.getTimeInMillis()).toString());
		
		triggerTime = c.getTimeInMillis();
		
		// Times already past give 0, which callers treat as skip: at 12:30, hour 11 gives 0 while
		// hour 15 gives today at 15:00.
		return (triggerTime <= System.currentTimeMillis()) ? 0 : triggerTime;
	}
}
