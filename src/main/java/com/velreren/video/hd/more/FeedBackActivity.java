/*
 * Collects a feedback form, meaning a message, an optional phone number, an optional email and one
 * of five types, and submits it on a worker thread. The radio buttons call onCheckedChanged, which
 * records the chosen type in adviseType and keeps only one button checked. The submit button calls
 * onClick, which runs sendDataToService. That method validates the input, checks the network,
 * packs a string map for VideoInfoPicker.feedBackInformation and clears the fields. A success
 * toast is posted back to the main thread through handler.
 */
package com.velreren.video.hd.more;

import android.app.Activity;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velreren.video.hd.R;
import com.velreren.video.hd.data.VideoInfoPicker;
import com.velreren.video.hd.utils.NetWorkTypeUtils;
import com.velreren.video.hd.utils.QYUIController;
import com.velreren.video.hd.utils.QYUtils;
import com.velreren.video.hd.utils.ShowDialogUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedBackActivity extends Activity implements CompoundButton.OnCheckedChangeListener, android.view.View.OnClickListener{
	
	private RadioButton[] radioButtons;
	private EditText contentEditText;
	private EditText mobileEditText;
	private EditText emailEditText;
	private Button submitButton;
	
	private Handler handler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.more_feedback);
		Display display = getWindowManager().getDefaultDisplay();
		int contentAreaHeight = display.getHeight() - QYUtils.dipToPx(this, 120);
		ScrollView scrollView = (ScrollView)findViewById(R.id.feedbace_ScrollView);
		
		contentEditText = (EditText)findViewById(R.id.content_advise);
		mobileEditText = (EditText)findViewById(R.id.mobile_number);
		emailEditText = (EditText)findViewById(R.id.email_address);
		submitButton = (Button)findViewById(R.id.submitButton);
		
		TextView titleText = (TextView)findViewById(R.id.title_text);
		
		radioButtons = new RadioButton[]{
				(RadioButton)findViewById(R.id.type_issue_feedback),
				(RadioButton)findViewById(R.id.type_improve_advise),
				(RadioButton)findViewById(R.id.type_content_requirement),
				(RadioButton)findViewById(R.id.type_rookie_consultation),
				(RadioButton)findViewById(R.id.type_other)
		};
		// The first button is checked before any listener is attached, so no callback fires here;
		// adviseType's initial value of 1 must match this button.
		radioButtons[0].setChecked(true);
		for(RadioButton radioButton : radioButtons){
			radioButton.setOnCheckedChangeListener(this);
			radioButton.setTextSize(15f);
		}
		submitButton.setOnClickListener(this);
		titleText.setText(R.string.more_item_feedback);
        //设置当前页的activity
        QYUIController.setActiveActivity(this);
	}
	
	/**
	 * Holds the type code sent as feedback_type, from 1 to 5; it starts at 1 to agree with the
	 * button checked in onCreate.
	 */
	private int adviseType = 1;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submitButton:
			sendDataToService();
			break;
		}
	}
	
	private void sendDataToService(){
		final String content = contentEditText.getText().toString();
		final String mobile = mobileEditText.getText().toString();
		final String email = emailEditText.getText().toString();
		// An empty message stops submission with a toast; spaces alone count as content because
		// the text is not trimmed.
		if(content==null || content.length()<=0){
			QYUtils.notifyByToast(this, R.string.more_feedbackinformation_msg_null);
			return;
		}
		// Email is optional: an empty field skips the check, but a non-empty one must match the
		// pattern or submission stops.
		if(email!=null && email.length()>0){
			String pattern = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";  
			Pattern p = Pattern.compile(pattern);  
			Matcher m = p.matcher(email);
			if(!m.matches()){
				QYUtils.notifyByToast(this, R.string.more_feedbackinformation_email_error);
				return;
			}
		}
		
		NetworkInfo networkInfo = NetWorkTypeUtils.getAvailableNetWorkInfo(this);
		// Without a network, a dialog is shown and nothing is sent or cleared.
		if(networkInfo == null){
			ShowDialogUtils.showNoNetDialog(this);
			return;
		}
		try {
			final Map<String, String> datas = new HashMap<String, String>();
			datas.put("msg", URLEncoder.encode(content, "UTF-8"));
			datas.put("phone", URLEncoder.encode(mobile, "UTF-8"));
			datas.put("email", URLEncoder.encode(email, "UTF-8"));
			datas.put("feedback_type", String.valueOf(adviseType));
			
			new Thread(){
				public void run() {
					VideoInfoPicker videoInfoPicker = new VideoInfoPicker();
					int resultCode = videoInfoPicker.feedBackInformation(datas);
					// A non-zero result code posts nothing, so the user only hears back on
					// success.
					if(resultCode == 0){
						handler.post(new Runnable() {
							@Override
							public void run() {
								QYUtils.notifyByToast(FeedBackActivity.this, R.string.more_feedbackinformation_msg_success);
							}
						});
					}
				};
			}.start();
			// The fields are cleared right after the thread starts, before the server replies, so
			// the typed text is gone whatever the result.
			contentEditText.setText("");
			mobileEditText.setText("");
			emailEditText.setText("");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	private int getAdviseType(int id){
		// An id outside the five buttons yields 0.
		int result = 0;
		switch (id) {
		case R.id.type_issue_feedback:
			result = 1;
			break;
		case R.id.type_improve_advise:
			result = 2;
			break;
		case R.id.type_content_requirement:
			result = 3;
			break;
		case R.id.type_rookie_consultation:
			result = 4;
			break;
		case R.id.type_other:
			result = 5;
			break;
		}
		return result;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only a newly checked button acts: its type is stored and every other button in the array
		// is unchecked. The callbacks caused by those setChecked(false) calls arrive with
		// isChecked false and fall through, so the loop does not re-enter itself.
		if(isChecked){
			adviseType = getAdviseType(buttonView.getId());
			for(RadioButton radioButton : radioButtons){
				if(radioButton.getId() == buttonView.getId()) continue;
				radioButton.setChecked(false);
			}
			
		}
	}
	
	 //处理按键事件
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        
        //返回键
        if(keyCode == KeyEvent.KEYCODE_BACK){
            finishActivity();
        }
        
        return super.onKeyUp(keyCode, event);
    }
    
   
    private void finishActivity(){
        finish();
        QYUtils.overridePendingTransition(this, new Object[]{0, 0});
    }

}
