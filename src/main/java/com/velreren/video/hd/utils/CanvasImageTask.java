/*
 * Fetches a cover image for each album in a map on a worker thread, then shows it in that album's
 * ImageView on the UI thread. doInBackground passes each album's id and cover URL to
 * VideoInfoPicker.returnBitmapFromNet and then publishes the album. onProgressUpdate reads the
 * bitmap back with returnBitmapFromLocal, looks up the view in the stored map and sets the image.
 * Two setters change this: setIsUpdateCover stops progress publishing, and setTagCheckable makes
 * the image apply only to a view whose tag matches the album id. Both must be called before
 * execute to affect a run.
 */
package com.velreren.video.hd.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.velreren.video.hd.R;
import com.velreren.video.hd.data.VideoInfoPicker;
import com.velreren.video.hd.meta.Album;

import java.util.Iterator;
import java.util.Map;

public class CanvasImageTask extends AsyncTask<Map<Album, ImageView>, Album, Boolean> implements Handler.Callback {

	private Activity mActivity = null;
	private Map<Album, ImageView> viewMap = null;
	private VideoInfoPicker videoInfoPicker;
	private boolean isUpdateCover = true;//是否更新封面
	private boolean mTagCheckable;

	public CanvasImageTask() {

	}

	public CanvasImageTask(Activity activity) {
		this.mActivity = activity;
		videoInfoPicker = new VideoInfoPicker();
		mTagCheckable = false;
	}

	@Override
	protected Boolean doInBackground(Map<Album, ImageView>... params) {
		// Only the first map argument is used; it is kept in a field so onProgressUpdate, on the
		// UI thread, can find each album's view.
		viewMap = params[0];
		Iterator<Album> albums = viewMap.keySet().iterator();
		while (albums.hasNext()) {
			Album album = albums.next();
			String url = album.getCover();
			// An album with a null cover URL is skipped entirely, so no progress is published and
			// its view is left untouched.
			if (url != null) {
				videoInfoPicker.returnBitmapFromNet(mActivity, album.getId(), url);
				//如果需要更新图片的话
				if (isUpdateCover) {
					// publishProgress hands the album to onProgressUpdate on the UI thread, one
					// call per album.
					publishProgress(album);
				}
			}

		}

		return true;
	}

	@Override
	protected void onProgressUpdate(Album... albumArr) {
		Album album = albumArr[0];
		final ImageView imageView = viewMap.get(album);
		final Bitmap bitmap = videoInfoPicker.returnBitmapFromLocal(mActivity, album.getCover());
		// Tag mode protects reused views: for example, a view tagged "A12" receives the bitmap for
		// album id "a12" (case ignored) but not the one for id "b7".
		if (mTagCheckable) {
			if (album == null || imageView == null || bitmap == null) {
				return;
			}
			String key = album.getId();
			Object tag = imageView.getTag();
			String value = tag == null ? null : tag.toString();
			// A blank tag or a blank id never matches, so the view keeps its current image.
			if (value == null || value.trim().length() == 0 || key == null || key.trim().length() == 0) {
				return;
			}
			if (value.equalsIgnoreCase(key)) {
				imageView.setImageBitmap(bitmap);
			}
		} else {
			// Without tag checking, the view is reset to the default cover first; the tag is
			// cleared when a bitmap exists and set to 0 when it does not.
			if (bitmap != null) {
				imageView.setImageResource(R.drawable.video_cover_default);
				imageView.setImageBitmap(bitmap);
				imageView.setTag(null);
			} else {
				imageView.setImageResource(R.drawable.video_cover_default);
				imageView.setTag(0);
			}
		}

	}

	@Override
	protected void onPostExecute(Boolean result) {
		Message msg = new Message();
		// doInBackground always returns true, so a normal completion reaches handleMessage with
		// what 1, and handleMessage returns false.
		if (result != null) {
			if (result) {
				msg.what = 1;
				handleMessage(msg);
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {

		return false;
	}

	public void setIsUpdateCover(boolean isUpdateCover) {
		this.isUpdateCover = isUpdateCover;
	}

	/**
	 * 为canvasImageTask设置 标记，进行匹配检测：只有ImageView的tag与专辑id一致时才设置图片。
	 */
	public void setTagCheckable(boolean isCheckTag) {
		mTagCheckable = isCheckTag;
	}

}
