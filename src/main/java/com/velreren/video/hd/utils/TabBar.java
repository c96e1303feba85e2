/*
 * The navigation bar of the tab screens: a row whose children are the tab views (recommtab,
 * channeltab, searchtab, myqiyitab, moretab). TabBarController marks the current one through
 * setCurrentTab, which keeps exactly one child selected.
 */
package com.velreren.video.hd.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class TabBar extends LinearLayout {
	private int mSelectedTab = -1;

	public TabBar(Context context) {
		super(context);
	}

	public TabBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCurrentTab(int index) {
		if (index < 0 || index >= getTabCount()) {
			return;
		}
		if (mSelectedTab >= 0 && mSelectedTab < getTabCount()) {
			getChildTabViewAt(mSelectedTab).setSelected(false);
		}
		mSelectedTab = index;
		getChildTabViewAt(index).setSelected(true);
	}

	public int getTabCount() {
		return getChildCount();
	}

	public View getChildTabViewAt(int index) {
		return getChildAt(index);
	}
}
