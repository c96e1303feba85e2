/*
 * Shows the about screen, filling three text views from a string map held in aboutDatas.
 * startGetInformation picks the data source and, on every path that finds data, ends in
 * updateAboutContent. The map comes from one of three places: data a fresh VideoInfoPicker already
 * returns, a locally saved copy when no network is reported, or a network fetch on a worker
 * thread. The fetch saves its result, refreshes aboutDatas, and hands the redraw back to the main
 * thread through handler.
 */
package com.velreren.video.hd.more;

import android.app.Activity;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velreren.video.hd.R;
import com.velreren.video.hd.data.VideoInfoPicker;
import com.velreren.video.hd.utils.NetWorkTypeUtils;
import com.velreren.video.hd.utils.QYFunctionUtils;
import com.velreren.video.hd.utils.QYUIController;
import com.velreren.video.hd.utils.QYUtils;

import java.util.Map;

/**
 * 关于
 *
 */
public class AboutActivity extends Activity {
	private static final String TAG = "AboutActivity";
	
	/**
	 * Created during construction on the main thread, so runnables posted to it from the fetch
	 * thread run where views may be updated.
	 */
	private Handler handler = new Handler();
	
	private TextView versionTextView;
	private TextView contactTextView;
	private TextView contentTextView;
	
	private Map<String, String> aboutDatas;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.more_about);
		Display display = getWindowManager().getDefaultDisplay();
		int contentAreaHeight = display.getHeight() - QYUtils.dipToPx(this, 120);
		ScrollView scrollView = (ScrollView)findViewById(R.id.about_ScrollView);
		
		versionTextView = (TextView)findViewById(R.id.about_version);
		contactTextView = (TextView)findViewById(R.id.about_contact);
		contentTextView = (TextView)findViewById(R.id.about_content);
		
		TextView titleText = (TextView)findViewById(R.id.title_text);
		
		startGetInformation();
		titleText.setText(R.string.more_item_about);
        //设置当前页的activity
        QYUIController.setActiveActivity(this);
	}
	
	private void startGetInformation(){
		final VideoInfoPicker videoInfoPicker = new VideoInfoPicker();
		aboutDatas = videoInfoPicker.getAboutInformation();
		if(aboutDatas==null || aboutDatas.size()<=0){
			NetworkInfo networkInfo = NetWorkTypeUtils.getAvailableNetWorkInfo(this);
			if(networkInfo == null){
				// Offline with nothing cached: the saved copy is read, and if it is also null the
				// text views keep whatever the layout set.
				aboutDatas = QYFunctionUtils.readMoreAbout(this);
				if(aboutDatas!=null){
					updateAboutContent();
				}
			}else{
				new Thread(){
					public void run() {
						// Only a result code of 0 saves the fetched data and triggers a redraw;
						// any other code leaves the screen unchanged without a message.
						int resultCode = videoInfoPicker.getInformationForHelpAndAbout(AboutActivity.this);
						if(resultCode == 0){
							QYFunctionUtils.saveMoreInfo(AboutActivity.this, videoInfoPicker);
							aboutDatas = videoInfoPicker.getAboutInformation();
							handler.post(new Runnable() {
								@Override
								public void run() {
									updateAboutContent();
								}
							});
						}
					};
				}.start();
			}
		}else{
			updateAboutContent();
		}
	}
	
	private void updateAboutContent(){
		// The key "featrues" is looked up exactly as spelled here, so it must match the key the
		// data source writes.
		String featuresContent = aboutDatas.get("featrues");
		String result = featuresContent;
		// Null or whitespace-only text triggers a built fallback; for example, version name 2.0
		// and build info 15 give a second line "V2.0 (Build 15)" under the resource text.
		if(featuresContent == null || featuresContent.trim().length() <=0) {
			result = getString(R.string.more_about_version_content) + "\n" +
			"V" + QYUtils.getClientVersionName(this) + " (Build " + QYUtils.getBuildInfo() + ")";
		}
		versionTextView.setText(result);
		contactTextView.setText(aboutDatas.get("contact_me"));
		contentTextView.setText(aboutDatas.get("about"));
	}
	
	
    //处理按键事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        //返回键
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // Back finishes the screen and then passes a pair of zero values to
            // QYUtils.overridePendingTransition.
            finishActivity();
        }
        
        return super.onKeyDown(keyCode, event);
    }
    
   
    private void finishActivity(){
        finish();
        QYUtils.overridePendingTransition(this, new Object[]{0, 0});
    }
}
