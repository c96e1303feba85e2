/*
 * Wires an activity's navigation tab bar and switches between the top-level screens.
 * updateButtonBar marks the tab whose view id matches as current, records its index and gives
 * every tab focus and click listeners; both route to processTabClick, which finishes the
 * activities QYUIController keeps pending and calls activateTab to start the chosen screen.
 */
package com.velreren.video.hd.utils;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.velreren.video.hd.R;
import com.velreren.video.hd.VideoBrowser;
import com.velreren.video.hd.channel.ChannelTypeActivity;
import com.velreren.video.hd.more.MoreMainActivity;
import com.velreren.video.hd.myqiyi.MyQIYIActivity;
import com.velreren.video.hd.search.SearchMainActivity;

public class TabBarController {
	/**
	 * Index of the current tab, -1 until updateButtonBar finds a matching id; the listeners look
	 * up the current tab through it.
	 */
	static int sActiveTabIndex = -1;

	public static void updateButtonBar(final Activity a,int id) {		
		final TabBar ll = (TabBar) a.findViewById(R.id.navibar);		
		for(int r = ll.getChildCount()-1; r >=0; --r){			
			boolean isSelected = (ll.getChildAt(r).getId() == id);	
			final View v = ll.getChildAt(r);		
			if (isSelected) {
				ll.setCurrentTab(r);
				sActiveTabIndex = r;			   
			}
			
			// The tag holds the child index that processTabClick passes to setCurrentTab.
			v.setTag(Integer.valueOf(r));
			
			v.setOnFocusChangeListener(new View.OnFocusChangeListener() {			
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus){
						for (int i = 0; i < ll.getTabCount(); i++) {
							if (ll.getChildTabViewAt(i) == v) {
								ll.setCurrentTab(i);
								processTabClick((Activity)ll.getContext(), v, ll.getChildAt(sActiveTabIndex).getId());
								return;
							}
						}
					}
				}
			});
			
			v.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					processTabClick((Activity)ll.getContext(),v,ll.getChildAt(sActiveTabIndex).getId());
				}
			});
		}
	}

	public static void processTabClick(Activity a,View v,int currentTab) {
		int clickedOn = v.getId();
		// Choosing the active tab again does nothing, except the search tab, which always
		// relaunches its screen.
		if (clickedOn != currentTab || clickedOn == R.id.searchtab) {
			TabBar ll = (TabBar) a.findViewById(R.id.navibar);
			ll.setCurrentTab((Integer)v.getTag());
			QYUIController.finishUnFinishedActivities();
			activateTab(a,clickedOn);
		}
	}

	public static void activateTab(Activity a, int clickedTab) {
		Intent intent = new Intent();

		switch (clickedTab) {
		case R.id.recommtab:
			intent.setClass(a, VideoBrowser.class);
			break;
		case R.id.channeltab:
			intent.setClass(a, ChannelTypeActivity.class);
			break;
		case R.id.searchtab:
			intent.setClass(a, SearchMainActivity.class);
			break;
		case R.id.myqiyitab:
			intent.setClass(a, MyQIYIActivity.class);
			break;
		case R.id.moretab:
			intent.setClass(a, MoreMainActivity.class);
			break;
		default:
			// An unknown id leaves the current activity as it is.
			return;
		}
		// CLEAR_TOP reuses an existing instance of the target by clearing activities above it, and
		// the current activity is finished; zero animation ids suppress the transition.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		a.startActivity(intent);
		a.finish();		
		QYUtils.overridePendingTransition(a, new Object[] { 0, 0 });		
	}
}
