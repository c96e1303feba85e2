/*
 * Keeps a static flag marking that the player process should be killed, and kills every running
 * process with that name while the flag is set. Each method takes the class lock and then the lock
 * on the MUTEX string, so setting the flag, reading it and killing never overlap.
 */
package me.cyvavan.vplayer;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public final class QYTSPlayerStatus {
	public static final String MUTEX = "QYTSPlayerStatus.MUTEX";
	public static final String PROCESS_NAME = "com.velreren.video.pad.player";
	private static boolean wait_killing = false;

	public static synchronized boolean setWaitKilling(boolean input) {
		synchronized (MUTEX) {
			wait_killing = input;
			return wait_killing;
		}
	}

	public static synchronized boolean getWaitKilling() {
		synchronized (MUTEX) {
			return wait_killing;
		}
	}

	public static synchronized boolean killPlayer(Context ctx) {
		synchronized (MUTEX) {
			if (wait_killing) {
				ActivityManager activityManager = (ActivityManager) ctx
						.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningAppProcessInfo> infos = activityManager
						.getRunningAppProcesses();
				// Matching ignores case and does not stop at the first hit, so every process with
				// that name is killed.
				for (int i = 0, total = infos.size(); i < total; i++) {
					ActivityManager.RunningAppProcessInfo info = infos.get(i);
					if (PROCESS_NAME.equalsIgnoreCase(info.processName)) {
						android.os.Process.killProcess(info.pid);
					}
				}
			}
			// The flag is returned unchanged; killing never clears it.
			return wait_killing;
		}
	}
}
