/*
 * Finds and starts the episode after the one playing. onPreExecute shows the progress view,
 * doInBackground fetches the album for params albumId then tvId, stores it in a field and computes
 * the next episode order, and onPostExecute reads that field to pick the episode and pass it to
 * the play controller; a null result plays nothing and hides the progress view.
 */
package com.velreren.video.hd.utils;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.velreren.video.hd.R;
import com.velreren.video.hd.data.VideoInfoPicker;
import com.velreren.video.hd.meta.Album;
import com.velreren.video.hd.meta.Episode;
import com.velreren.video.hd.meta.NetData;
import com.velreren.video.hd.meta.PlayInfo;
import com.velreren.video.hd.play.PrimaryPlayController;

import java.util.List;

public class RequestNextTask extends AsyncTask<String, Integer, Integer> {
	
	private TextView loadingTextView;
	private View mProgressView;
	private PrimaryPlayController control;
	private Activity activity;
	private Album album;
	
	public RequestNextTask(Activity activity, PrimaryPlayController cl, View progressView, TextView textView) {
		this.activity = activity;
		this.control = cl;
		this.mProgressView = progressView;
		this.loadingTextView = textView;
	}
	
	
	@Override
	protected void onPreExecute() {
		mProgressView.setVisibility(View.VISIBLE);
		loadingTextView.setText(R.string.loading_video_next);
	}

	@Override
	protected Integer doInBackground(String... params) {
		String albumId = params[0];
		String tvId = params[1];
		
		Integer order = null;
		NetData netData = new VideoInfoPicker().parseAlbumInfo(activity, albumId);
		if (netData != null && netData.content != null) {
			album = (Album)netData.content;
			if (album != null && album.getEpisodes() != null && Integer.valueOf(album.getEpisodeCount()).intValue() > 0) {
				List<Episode> list = album.getEpisodes();
				for (Episode ep : list) {
					if (ep.getTVId().equals(tvId)) {
						order = Integer.valueOf(ep.getOrder());
						// Orders count from 1: order 3 of 5 yields 4, order 5 of 5 yields null,
						// and an unknown tvId leaves order null.
						if (order >= Integer.valueOf(album.getEpisodeCount()).intValue()) {
							return null;
						} else {
							order += 1;
							break;
						}
					}
				}
			}
		}
		
		return order;
	}

	@Override
	protected void onPostExecute(Integer nextOrder) {
		if (nextOrder != null) {
			loadingTextView.setText(R.string.loading_video_data);
			// Subtracting 1 turns the order into a list index, so order 4 reads index 3.
			Episode ep = album.getEpisodes().get(nextOrder.intValue() - 1);
			
			PlayInfo info = QYUIController.getPlayInfoFromAlbum(album, ep);
			control.initPlay(album, ep, info, null);
		} else {
			mProgressView.setVisibility(View.GONE);
		}
	}
	
}
