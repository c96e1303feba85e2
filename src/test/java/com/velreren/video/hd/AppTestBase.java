package com.velreren.video.hd;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.velreren.video.hd.utils.QYUtils;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.device.Device;
import stubs.device.PlayingVideoView;
import stubs.service.VideoService;

/** Runs the app's screens against the video service's replacement, on a Wi-Fi network, with the device's video playback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayingVideoView.class)
public abstract class AppTestBase {
	protected static VideoService service;

	@Before
	public void startService() throws Exception {
		if (service == null) {
			service = VideoService.start(0);
		}
		// A test in native graphics runs in a sandbox of its own, with its own service: the proxy follows this one.
		service.setAsHttpProxy();
		service.setPause(null);
		service.setDeviceIdInvalid(false);
		service.setUpdate(0, null);
		setNetwork(ConnectivityManager.TYPE_WIFI);
		// The startup keeps the collection directory in a static that outlives a test: each test uses its own.
		QYUtils.setCollectionDir(null);
		Device.withoutSandboxContextCheck();
	}

	@After
	public void settleLeftovers() {
		settle(200);
	}

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static void setNetwork(int type) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Runs the main looper while the app's other threads work, for about the given time. */
	protected static void settle(long millis) {
		long end = System.nanoTime() + millis * 1000000L;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			// The splash's handler interrupts the main thread on purpose; its flag is kept.
			LockSupport.parkNanos(20000000L);
		} while (System.nanoTime() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	protected static void waitFor(String what, BooleanSupplier condition) {
		long end = System.nanoTime() + 10000000000L;
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			settle(30);
		}
	}

	/** Like waitFor, but the main looper's clock moves on too (delayed posts, a player's time). */
	protected static void await(String what, BooleanSupplier condition) {
		long end = System.nanoTime() + 20000000000L;
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			LockSupport.parkNanos(10000000L);
		}
	}

	/** Waits for the activity to start another screen and gives its intent. */
	protected static Intent nextStarted(Activity activity) {
		Intent[] next = new Intent[1];
		waitFor("a started activity", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Presses a dialog's button and lets what it started run. */
	protected static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		settle(50);
	}

	/** Takes the one request that reaches the slow service and gives no answer for two seconds. */
	protected static void holdRequest(ServerSocket slow) throws IOException {
		slow.setSoTimeout(10000);
		Socket call = slow.accept();
		new Thread(() -> {
			LockSupport.parkNanos(2000000000L);
			try {
				call.close();
			} catch (IOException e) {
			}
		}).start();
	}

	protected static Dialog latestDialog(String what) {
		waitFor(what, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(what, dialog);
		return dialog;
	}
}
