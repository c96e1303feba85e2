/*
 * Shows the help screen as a list of question and answer pairs built at run time inside
 * helpLinearLayout. startGetInformation picks the data in this order: data a fresh VideoInfoPicker
 * already returns, a locally saved copy when no network is reported, or a network fetch on a
 * worker thread. The fetch saves its result and posts the redraw to the main thread through
 * handler. Every path that has data ends in updateAboutContent, which rebuilds the list from
 * helpDatas.
 */
package com.velreren.video.hd.more;

import android.app.Activity;
import android.content.Context;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velreren.video.hd.R;
import com.velreren.video.hd.data.VideoInfoPicker;
import com.velreren.video.hd.utils.NetWorkTypeUtils;
import com.velreren.video.hd.utils.QYFunctionUtils;
import com.velreren.video.hd.utils.QYUIController;
import com.velreren.video.hd.utils.QYUtils;

import java.util.List;
import java.util.Map;

/**
 * 帮助
 *
 */
public class HelpActivity extends Activity{
	private static final String TAG = "HelpActivity";
	
	private Handler handler = new Handler();
	
	private LinearLayout helpLinearLayout;
	
	private List<Map<String, String>> helpDatas;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.more_help);
		Display display = getWindowManager().getDefaultDisplay();
		int contentAreaHeight = display.getHeight() - QYUtils.dipToPx(this, 120);
		// The computed height is only logged.
		Log.i(TAG, "contentAreaHeight:" + contentAreaHeight);
		ScrollView scrollView = (ScrollView)findViewById(R.id.help_ScrollView);
		
		helpLinearLayout = (LinearLayout) findViewById(R.id.help_LinearLayout);
		
		TextView titleText = (TextView)findViewById(R.id.title_text);
		
		startGetInformation();
		titleText.setText(R.string.more_item_help);
        //设置当前页的activity
        QYUIController.setActiveActivity(this);
	}
	
	private void startGetInformation(){
		final VideoInfoPicker videoInfoPicker = new VideoInfoPicker();
		helpDatas = videoInfoPicker.getHelpInformation();
		if(helpDatas==null || helpDatas.size()<=0){
			NetworkInfo networkInfo = NetWorkTypeUtils.getAvailableNetWorkInfo(this);
			if(networkInfo == null){
				// Offline with nothing held: the saved copy is used, and if it is null the list
				// stays empty.
				helpDatas = QYFunctionUtils.readMoreHelp(this);
				if(helpDatas!=null){
					updateAboutContent(helpLinearLayout, helpDatas, this);
				}
			}else{
				new Thread(){
					public void run() {
						int resultCode = videoInfoPicker.getInformationForHelpAndAbout(HelpActivity.this);
						// Only a result code of 0 saves, refreshes helpDatas and posts the
						// rebuild; any other code leaves the screen as it was.
						if(resultCode == 0){
							QYFunctionUtils.saveMoreInfo(HelpActivity.this, videoInfoPicker);
							helpDatas = videoInfoPicker.getHelpInformation();
							Log.i(TAG, "request");
							handler.post(new Runnable() {
								@Override
								public void run() {
									updateAboutContent(helpLinearLayout, helpDatas, HelpActivity.this);
								}
							});
						}
					};
				}.start();
			}
		}else{
			updateAboutContent(helpLinearLayout, helpDatas, this);
			Log.i(TAG, "no request");
		}
	}
	
	/**
	 * The parameters shadow the fields of the same names, so the body uses the values passed in.
	 */
	private void updateAboutContent(LinearLayout helpLinearLayout, List<Map<String, String>> helpDatas, Context context){
		// Clearing first lets a repeated call replace the list instead of appending a second copy.
		helpLinearLayout.removeAllViews();
		for(Map<String, String> aboutMap : helpDatas){
			LinearLayout groupLinearLayout = new LinearLayout(context);
			groupLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			groupLinearLayout.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams lpLinear = (LinearLayout.LayoutParams)groupLinearLayout.getLayoutParams();
			// Each group gets 20dp above it and each question 5dp below it, converted through
			// QYUtils.dipToPx.
			lpLinear.topMargin = QYUtils.dipToPx(this, 20);
			groupLinearLayout.setLayoutParams(lpLinear);
			TextView questionTextView = new TextView(context);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.bottomMargin = QYUtils.dipToPx(this, 5);
			questionTextView.setLayoutParams(lp);
			questionTextView.setText(aboutMap.get("question"));
			groupLinearLayout.addView(questionTextView);
			
			TextView answerTextView = new TextView(context);
			answerTextView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			// Every map must carry an "answer" entry, because replace is called on its value; each
			// "WIFI" in the text is shown as "WLAN".
			answerTextView.setText(aboutMap.get("answer").replace("WIFI", "WLAN"));
			groupLinearLayout.addView(answerTextView);
			
			helpLinearLayout.addView(groupLinearLayout);
		}
		
		View footSpaceView = new View(this);
		// The trailing spacer's height of 20 is passed directly, not through dipToPx, so it is in
		// pixels.
		footSpaceView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 20));
		helpLinearLayout.addView(footSpaceView);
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
        
        return super.onKeyUp(keyCode, event);
    }
    
   
    private void finishActivity(){
        finish();
        QYUtils.overridePendingTransition(this, new Object[]{0, 0});
    }
}
