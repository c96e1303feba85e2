/*
 * Lets the user choose how often the network play tip appears and toggle two flags, all stored
 * through SharedPreferencesService. Three radio buttons are kept mutually exclusive by hand in
 * onCheckedChanged, which saves the chosen NETWORKTIP_ constant. The play-skip checkbox saves its
 * state directly, while the download checkbox also broadcasts a cancel or continue action. The
 * static netWorkPlayTip is shared through its accessors and cleared when "only once" is chosen.
 */
package com.velreren.video.hd.more;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velreren.video.hd.R;
import com.velreren.video.hd.data.SharedPreferencesService;
import com.velreren.video.hd.utils.QYUIController;
import com.velreren.video.hd.utils.QYUtils;

public class SettingActivity extends Activity implements CompoundButton.OnCheckedChangeListener{
	private RadioButton[] radioButtons;
	private SharedPreferencesService sp;
	public static final int NETWORKTIP_EVERYTIME = 1;
	public static final int NETWORKTIP_ONLYONCE = 2;
	public static final int NETWORKTIP_NOTFOREVER = 3;
	/**
	 * A process-wide flag read and written through the static accessors; choosing the "only once"
	 * button clears it.
	 */
	private static boolean netWorkPlayTip = false;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.more_settings);
		sp = new SharedPreferencesService(this);
		radioButtons = new RadioButton[3];
		radioButtons[0] = (RadioButton) findViewById(R.id.everytime_button);
		radioButtons[1] = (RadioButton) findViewById(R.id.onlyonce_button);
		radioButtons[2] = (RadioButton) findViewById(R.id.notforever_button);
		
		int netPlayTip = sp.getPlayNetTip();
		// A stored value outside 1 to 3 leaves every button unchecked.
		switch(netPlayTip){
		case NETWORKTIP_EVERYTIME:
			radioButtons[0].setChecked(true);
			break;
		case NETWORKTIP_ONLYONCE:
			radioButtons[1].setChecked(true);
			break;
		case NETWORKTIP_NOTFOREVER:
			radioButtons[2].setChecked(true);
			break;
		}
		// Listeners are attached after the saved value is restored, so restoring it does not write
		// it back.
		for(RadioButton radioButton : radioButtons){
			radioButton.setOnCheckedChangeListener(this);

		}
		CheckBox checkBoxPlay = (CheckBox)findViewById(R.id.play_skip);
		boolean playSkip = sp.isPlaySkip();
		checkBoxPlay.setChecked(playSkip);
		checkBoxPlay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				sp.setPlaySkip(isChecked);
			}
		});
		
		CheckBox checkBoxDownload = (CheckBox)findViewById(R.id.download_permit);
		boolean download = sp.isDownloadPermitTip();
		checkBoxDownload.setChecked(download);
		checkBoxDownload.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				sp.setDownloadPermitTip(isChecked);
				// Unchecking broadcasts the cancel action and checking broadcasts the continue
				// action, after the new value is saved.
				if(!isChecked){		
					Intent intent = new Intent("com.velreren.video.action.cancle.3g.DOWNLAOD");
					SettingActivity.this.sendBroadcast(intent);
				}else{			
					Intent intent = new Intent("com.velreren.video.action.continue.3g.DOWNLAOD");
					SettingActivity.this.sendBroadcast(intent);
				}
			}
		});
		TextView title = (TextView)findViewById(R.id.title_text);
		title.setText(R.string.more_item_settting);
		QYUIController.setActiveActivity(this);
	}
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only the button being checked acts, since the unchecks it causes below come back here
		// with isChecked false; an unknown id falls back to ONLYONCE.
		if(isChecked){
			int type = NETWORKTIP_ONLYONCE;
			switch(buttonView.getId()){
			case R.id.everytime_button:
				type = NETWORKTIP_EVERYTIME;
				break;
			case R.id.onlyonce_button:
				type = NETWORKTIP_ONLYONCE;
				netWorkPlayTip = false;
				break;
			case R.id.notforever_button:
				type = NETWORKTIP_NOTFOREVER;
				break;
			}
			sp.setPlayNetTip(type);
			// Clears the other two buttons so that only one stays checked.
			for(RadioButton radioButton : radioButtons){
				if(radioButton.getId() != buttonView.getId())
					radioButton.setChecked(false);
			}
		}
	}
	public boolean onKeyDown(int keyCode, KeyEvent event){
    	// Back finishes this screen with a zero transition before the key is passed on.
    	if((keyCode==KeyEvent.KEYCODE_BACK)){
    		finishActivity();
		}
		return super.onKeyUp(keyCode, event);
	}
	private void finishActivity(){
		this.finish();
		QYUtils.overridePendingTransition(this, new Object[]{0, 0});
	}
	public static boolean isNetWorkPlayTip() {
		return netWorkPlayTip;
	}
	public static void setNetWorkPlayTip(boolean netWorkPlayTip) {
		SettingActivity.netWorkPlayTip = netWorkPlayTip;
	}
	
}
