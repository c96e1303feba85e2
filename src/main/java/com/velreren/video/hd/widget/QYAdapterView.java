/*
 * The adapter-backed view type of the player's episode selector: its adapter and the listener that
 * is told which item was clicked. QYGallery is the view that has this type.
 */
package com.velreren.video.hd.widget;

import android.view.View;
import android.widget.Adapter;

public interface QYAdapterView<T extends Adapter> {

	/**
	 * Told of a click on an item; position is the item's index in the adapter and id its
	 * getItemId.
	 */
	public interface OnItemClickListener {
		void onItemClick(QYAdapterView<?> parent, View view, int position, long id);
	}

	T getAdapter();

	void setOnItemClickListener(OnItemClickListener listener);
}
