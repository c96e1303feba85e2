/*
 * Listens for broadcasts and reacts to the current network state during video playback. When no
 * network is available it pauses the video view. On a mobile connection it may show a one-time tip
 * dialog instead, using a message chosen by the network generation. The view, context and
 * controller are fixed at construction.
 */
package com.velreren.video.hd.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velreren.video.hd.R;
import com.velreren.video.hd.play.PrimaryPlayController;
import com.velreren.video.hd.play.VideoView;
import com.velreren.video.hd.utils.NetWorkTypeUtils;
import com.velreren.video.hd.utils.QYUIController;
import com.velreren.video.hd.utils.ShowDialogUtils;

public class NetWorkPlayBroadcastReceiver extends BroadcastReceiver {
	private VideoView videoView;

	private Context context;

	private PrimaryPlayController movieViewControl;

	public NetWorkPlayBroadcastReceiver(VideoView videoView, Context context,
			PrimaryPlayController movieViewControl) {
		this.videoView = videoView;
		this.context = context;
		this.movieViewControl = movieViewControl;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent is ignored; the network state is read fresh from NetWorkTypeUtils on each
		// broadcast.
		NetworkInfo networkInfo = NetWorkTypeUtils.getAvailableNetWorkInfo(context);
		if (networkInfo == null) {
			videoView.pause();
		} else if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE &&
				!movieViewControl.isError() && videoView.getCurrentPosition() > 1000 && QYUIController.showNetWorkPlayTipFlag(context)) {
			// Mobile networks get the tip only if the controller reports no error, playback has
			// passed position 1000, and the QYUIController flag allows it.
			// The dialog uses the context passed to the constructor, not the broadcast's context.
			if (NetWorkTypeUtils.isThirdGeneration(context)) {
				ShowDialogUtils.showNetWorkPlayingTip(this.context, R.string.msg_net_third, videoView);
			} else {
				ShowDialogUtils.showNetWorkPlayingTip(this.context, R.string.msg_net_two, videoView);
			}
		}
	}
}
