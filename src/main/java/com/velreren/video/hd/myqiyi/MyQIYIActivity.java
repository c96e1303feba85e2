/*
 * The "my" tab: a list leading to play history, collections, downloads and the account (the
 * login screen while nobody is signed in). Laid out like the more tab, whose list layout it
 * shares.
 */
package com.velreren.video.hd.myqiyi;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velreren.video.hd.QIYIMenuActivity;
import com.velreren.video.hd.R;
import com.velreren.video.hd.utils.QYUIController;
import com.velreren.video.hd.utils.ShowDialogUtils;
import com.velreren.video.hd.utils.TabBarController;

public class MyQIYIActivity extends QIYIMenuActivity {
	/**
	 * The order must match listItems, since the clicked position indexes this array.
	 */
	private static final Class<?>[] ITEM_ACTIVITIES = { HistoryActivity.class,
			CollectionActivity.class, DownLoadActivity.class, AccountActivity.class };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Reuses the more tab's list layout and item layout.
		setContentView(R.layout.more_main);
		String[] listItems = new String[] { getString(R.string.title_history),
				getString(R.string.myqiyi_collection_tilte), getString(R.string.download_title),
				getString(R.string.myqiyi_account_title) };
		ListView mListView = (ListView) findViewById(R.id.more_main_list);
		mListView.setAdapter(new ArrayAdapter<String>(this, R.layout.update_item_list,
				R.id.more_item_text, listItems));
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Class<?> activityClass = ITEM_ACTIVITIES[position];
				// With no signed-in user, the account row opens the login screen instead.
				if (activityClass == AccountActivity.class && QYUIController.user == null) {
					activityClass = LoginActivity.class;
				}
				QYUIController.mUnFinishFirstActivity = MyQIYIActivity.this;
				QYUIController.showMyItemActivity(MyQIYIActivity.this, activityClass);
			}
		});
		TextView title = (TextView) findViewById(R.id.title_text);
		title.setText(R.string.navi_text_myqiyi);
		TabBarController.updateButtonBar(this, R.id.myqiyitab);
		// Registered here and cleared in onDestroy, so QYUIController only tracks a live instance.
		QYUIController.setActiveActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		QYUIController.clearActiveActivity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back asks whether to exit instead of closing the tab. Search switches to the search
			// tab.
			ShowDialogUtils.showExitDialog(this);
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			TabBarController.activateTab(this, R.id.searchtab);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
