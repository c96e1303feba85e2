/*
 * Plays a downloaded file with the shared control bar. initPlay checks the path, titles the screen
 * with the file name without its extension and starts playback. Completion closes the activity. A
 * null or missing path shows a toast and finishes.
 */
package com.velreren.video.hd.play;

import android.app.Activity;
import android.view.View;

import com.velreren.video.hd.R;
import com.velreren.video.hd.meta.Album;
import com.velreren.video.hd.meta.Episode;
import com.velreren.video.hd.meta.PlayInfo;
import com.velreren.video.hd.utils.QYUtils;

import java.io.File;

/**
 * 播放已下载到本地的视频文件，控制条与在线播放相同，不需要网络，也不记录播放历史，播完即退出
 */
public class LocalPlayController extends PrimaryPlayController {

	public LocalPlayController(View root, Activity activity) {
		super(root, activity);
	}

	@Override
	public void initPlay(Album album, Episode episode, PlayInfo playInfo, String path) {
		if (path == null || !new File(path).exists()) {
			QYUtils.notifyByToast(activity, R.string.download_play_error_path);
			activity.finish();
			return;
		}
		String name = new File(path).getName();
		// For example, "show.part1.mp4" becomes "show.part1", while ".mp4" (dot at index 0) stays
		// whole.
		setTitle(name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
		showLoading();
		play(path);
	}

	@Override
	protected void onPlayCompletion() {
		activity.finish();
	}
}
