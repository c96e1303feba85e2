/*
 * Shows a title-less rating dialog with five buttons and returns the chosen score as the activity
 * result code. onClick maps the buttons in reverse order to scores 5 through 1, sets the result
 * and finishes. onDestroy sets the stored code again, so closing without a click returns 0.
 */
package com.velreren.video.hd.utils;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.velreren.video.hd.R;

/**
 * 评分对话框，将所选的分值作为结果码返回
 */
public class CustomDialogActivity extends Activity implements OnClickListener {

	/**
	 * 0 means no button was pressed; a click sets it to a value from 1 to 5.
	 */
	private int resultCode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_dialog_activity);

		Button vote_btn1 = (Button) findViewById(R.id.vote_value1);
		vote_btn1.setOnClickListener(this);
		Button vote_btn2 = (Button) findViewById(R.id.vote_value2);
		vote_btn2.setOnClickListener(this);
		Button vote_btn3 = (Button) findViewById(R.id.vote_value3);
		vote_btn3.setOnClickListener(this);
		Button vote_btn4 = (Button) findViewById(R.id.vote_value4);
		vote_btn4.setOnClickListener(this);
		Button vote_btn5 = (Button) findViewById(R.id.vote_value5);
		vote_btn5.setOnClickListener(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		QYUtils.printLog("CustomDialogActivity", "resultCode: " + resultCode);
		// Reapplies the last stored score on teardown, which is 0 if the dialog was dismissed
		// without a vote.
		setResult(resultCode);
	}

	@Override
	public void onClick(View v) {
		// The first button scores highest: vote_value1 gives 5 and vote_value5 gives 1.
		switch (v.getId()) {
		case R.id.vote_value1:
			resultCode = 5;
			break;
		case R.id.vote_value2:
			resultCode = 4;
			break;
		case R.id.vote_value3:
			resultCode = 3;
			break;
		case R.id.vote_value4:
			resultCode = 2;
			break;
		case R.id.vote_value5:
			resultCode = 1;
			break;
		// An unknown id leaves the previous code unchanged, but the result is still set and the
		// dialog still closes.
		default:
			break;
		}
		setResult(resultCode);
		finish();
	}

}
