/*
 * Builds a six-item options menu for the activities that extend this class, and sends each
 * selection to its screen. The account item opens LoginActivity when the shared
 * QYUIController.user is null and AccountActivity otherwise. Settings, feedback, help and about
 * open through QYUIController.showMoreItemActivity, and the exit item shows the exit dialog.
 */
package com.velreren.video.hd;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import com.velreren.video.hd.more.AboutActivity;
import com.velreren.video.hd.more.FeedBackActivity;
import com.velreren.video.hd.more.HelpActivity;
import com.velreren.video.hd.more.SettingActivity;
import com.velreren.video.hd.myqiyi.AccountActivity;
import com.velreren.video.hd.myqiyi.LoginActivity;
import com.velreren.video.hd.utils.QYUIController;
import com.velreren.video.hd.utils.ShowDialogUtils;

public class QIYIMenuActivity extends Activity {
	/**
	 * Item ids run in sequence from Menu.FIRST, and each must stay distinct because
	 * onOptionsItemSelected switches on them.
	 */
	private static final int MENU_MYACCOUNT = Menu.FIRST;
	private static final int MENU_SETTING = Menu.FIRST + 1;
	private static final int MENU_INFOBACK = Menu.FIRST + 2;
	private static final int MENU_HELP = Menu.FIRST + 3;
	private static final int MENU_ABOUT = Menu.FIRST + 4;
	private static final int MENU_EXIT = Menu.FIRST + 5;

	public boolean onCreateOptionsMenu(Menu menu) {
		// All six items share group 0 and order 0; only the id tells them apart when one is
		// selected.
		menu.add(0, MENU_MYACCOUNT, 0, R.string.myqiyi_account_title);
		menu.add(0, MENU_SETTING, 0, R.string.more_item_settting);
		menu.add(0, MENU_INFOBACK, 0, R.string.more_item_feedback);
		menu.add(0, MENU_HELP, 0, R.string.more_item_help);
		menu.add(0, MENU_ABOUT, 0, R.string.more_item_about);
		menu.add(0, MENU_EXIT, 0, R.string.menu_exit_app);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_MYACCOUNT:
			// The user is read at selection time, so a login that finished after the menu was
			// built still leads to the account screen.
			Class<?> cAccount = QYUIController.user == null ? LoginActivity.class
					: AccountActivity.class;
			QYUIController.showMyItemActivity(this, cAccount);
			break;
		case MENU_SETTING:
			QYUIController.showMoreItemActivity(this, SettingActivity.class);
			break;
		case MENU_INFOBACK:
			QYUIController.showMoreItemActivity(this, FeedBackActivity.class);
			break;
		case MENU_HELP:
			QYUIController.showMoreItemActivity(this, HelpActivity.class);
			break;
		case MENU_ABOUT:
			QYUIController.showMoreItemActivity(this, AboutActivity.class);
			break;
		case MENU_EXIT:
			ShowDialogUtils.showExitDialog(this);
			break;
		}
		// The return value always comes from super, whichever case ran.
		return super.onOptionsItemSelected(item);
	}
}
