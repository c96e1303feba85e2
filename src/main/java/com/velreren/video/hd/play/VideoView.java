/*
 * Subclasses the platform video view with just its three constructors, so layouts can inflate it
 * and the controller can cast to it.
 */
package com.velreren.video.hd.play;

import android.content.Context;
import android.util.AttributeSet;

/**
 * MP4播放视图，即系统的VideoView(MediaPlayerControl接口：start、pause、seekTo、getCurrentPosition、getDuration等)
 */
public class VideoView extends android.widget.VideoView {

	public VideoView(Context context) {
		super(context);
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
