/*
 * Set on the parts of the search screens around the search box: a touch there hides the soft
 * keyboard. It returns false, so the touched view still scrolls and takes clicks.
 */
package com.velreren.video.hd.utils;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class MyOnTouchListener implements View.OnTouchListener {
	private Activity mActivity;

	public MyOnTouchListener(Activity activity) {
		mActivity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			InputMethodManager imm = (InputMethodManager) mActivity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			View focus = mActivity.getCurrentFocus();
			if (imm != null) {
				imm.hideSoftInputFromWindow(focus != null ? focus.getWindowToken() : v.getWindowToken(), 0);
			}
		}
		return false;
	}
}
