/*
 * Stands in for the phone under Robolectric: its screen, finger, network, power button, storage, video
 * playback (PlayingVideoView) and launcher (Launcher). Started by JUnitCore (stubs/start.sh), it starts the
 * video service's replacement (stubs.service.VideoService, port -Ddevice.port, default 8765, reached through
 * the phone's connection, Line), boots the app from the manifest's launcher activity and reads commands, one a line, from the
 * file -Ddevice.script or else from standard input (screen: -Ddevice.qualifiers, default w480dp-h800dp):
 *   show | tap ID|TEXT | tap LIST-ID POSITION [ID] | type ID TEXT | back | key NAME (KeyEvent name: MENU...)
 *   menu [TITLE] (the menu key; with TITLE, that item of the options menu) | longpress LIST-ID POSITION|TEXT
 *   pick TITLE (an item of the showing menu dialog) | button positive|negative|neutral|TEXT
 *   scroll LIST-ID POSITION | start [CLASS [KEY=VALUE...]] (no class: the launcher activity)
 *   network wifi|mobile|none | power off|on|unlock | widget add|remove | widget tap ID|TEXT
 *   shot FILE.png | wait [MS] | quit        (# starts a comment)
 * A tap is a touch down and up at the view's centre, dispatched through its window. The windows on screen
 * are the current activity's, with its dialogs and pop-ups and those of its embedded screens; the front one
 * that can take focus has it. After each command it lets the app's work finish (settle), its clock following
 * real time, and prints those windows (and the placed widgets) with their visible texts and id names.
 * Started activities and services are run, finished ones destroyed and the previous activity resumed, as the
 * phone would. The phone is on Wi-Fi (-Ddevice.network=mobile|none) with a mounted SD card
 * (-Ddevice.sdcard=removed) of 2 GB free (-Ddevice.freeMB=N).
 */
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;

import stubs.service.VideoService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { PlayingVideoView.class, Launcher.class })
public class Device {

	/** Frames of these packages on a running or sleeping thread mean the app is still at work. */
	private static final String[] APP_CODE = { "com.velreren.", "me.cyvavan.", "com.media.", "stubs.device.PlayingVideoView" };

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	/** Screens out of sight, and screens in sight but paused (behind a floating screen, or with the power off). */
	private final List<Activity> stopped = new ArrayList<Activity>(), paused = new ArrayList<Activity>();
	private final Map<Activity, Integer> requestCodes = new HashMap<Activity, Integer>();
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<String, ServiceController<? extends Service>>();
	private Application app;
	private Line line;
	private int toasts, startId;

	/**
	 * A Robolectric SDK 35 host limit, not the app's: its ActivityThread has no system context, which SDK 35
	 * reads (for its SDK-sandbox check) when a LocalActivityManager (the downloads' ActivityGroup) launches
	 * an embedded screen, so that check is turned off. Called by the device and by the tests.
	 */
	public static void withoutSandboxContextCheck() {
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
	}

	@Test
	public void run() throws Exception {
		withoutSandboxContextCheck();
		VideoService service = VideoService.start(Integer.getInteger("device.port", 8765));
		line = new Line(service.port());
		ProxySelector.setDefault(line);
		System.out.println("video service at " + service.address());
		RuntimeEnvironment.setQualifiers(System.getProperty("device.qualifiers", "w480dp-h800dp"));
		app = RuntimeEnvironment.getApplication();
		phone();
		String script = System.getProperty("device.script");
		BufferedReader in = new BufferedReader(script != null ? new FileReader(script) : new InputStreamReader(System.in));
		try {
			command("start");
			for (String line; (line = in.readLine()) != null;) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#")) {
					continue;
				}
				System.out.println("> " + line);
				if (line.equals("quit")) {
					break;
				}
				command(line);
			}
		} finally {
			service.stop();
		}
	}

	private void command(String line) {
		String[] w = line.split("\\s+", 2);
		String arg = w.length > 1 ? w[1] : "";
		Thread.interrupted();
		try {
			Activity a = current();
			long wait = 0;
			if (w[0].equals("start")) {
				start(arg);
			} else if (w[0].equals("wait")) {
				wait = arg.isEmpty() ? 1000 : Long.parseLong(arg);
			} else if (w[0].equals("network")) {
				network(arg);
				app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
						.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, arg.equals("none")));
			} else if (w[0].equals("power")) {
				power(arg);
			} else if (w[0].equals("widget")) {
				widget(arg);
			} else if (w[0].equals("show")) {
			} else if (w[0].equals("shot")) {
				shot(arg);
			} else if (a == null) {
				System.out.println("no activity: start one");
				return;
			} else if (w[0].equals("back") || w[0].equals("key")) {
				String name = w[0].equals("back") ? "BACK" : arg.toUpperCase();
				key(KeyEvent.keyCodeFromString(name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name));
			} else if (w[0].equals("tap") || w[0].equals("pick")) {
				Matcher m = Pattern.compile("(\\S+\\s+\\d+)\\s+(\\S+)").matcher(arg);
				View row = row(m.matches() ? m.group(1) : arg, false);
				touch(row == null ? find(arg, windows()) : m.matches() ? find(m.group(2), List.of(row)) : row);
			} else if (w[0].equals("type")) {
				String[] t = arg.split("\\s+", 2);
				View v = find(t[0], windows());
				v.requestFocus();
				((TextView) v).setText(t.length > 1 ? t[1] : "");
			} else if (w[0].equals("menu")) {
				if (arg.isEmpty() || menus().isEmpty()) {
					key(KeyEvent.KEYCODE_MENU);
					settle(0);
				}
				if (!arg.isEmpty()) {
					touch(find(arg, menus()));
				}
			} else if (w[0].equals("scroll")) {
				row(arg, true);
			} else if (w[0].equals("longpress")) {
				View row = row(arg, false);
				for (row = row != null ? row : find(arg, windows()); row != null && !(row.getParent() instanceof AdapterView);) {
					row = row.getParent() instanceof View ? (View) row.getParent() : null;
				}
				if (row == null) {
					throw new IllegalArgumentException("no list row: " + arg);
				}
				row.performLongClick();
			} else if (w[0].equals("button")) {
				int which = arg.equals("positive") ? AlertDialog.BUTTON_POSITIVE : arg.equals("negative")
						? AlertDialog.BUTTON_NEGATIVE : arg.equals("neutral") ? AlertDialog.BUTTON_NEUTRAL : 0;
				Dialog d = dialog(front());
				if (which != 0 && d instanceof AlertDialog && ((AlertDialog) d).getButton(which) != null) {
					touch(((AlertDialog) d).getButton(which));
				} else {
					touch(find(arg, windows()));
				}
			} else {
				System.out.println("unknown command: " + w[0]);
				return;
			}
			settle(wait);
		} catch (Throwable e) {
			System.out.println("!! " + line + ": " + e);
			for (Throwable t = e; t != null; t = t.getCause()) {
				if (t != e) {
					System.out.println("   caused by " + t);
				}
				for (StackTraceElement f : t.getStackTrace()) {
					if (f.getClassName().startsWith("stubs.device")) {
						break;
					} else if (!f.getClassName().matches("(org.robolectric|java.lang.invoke|jdk.internal).*")) {
						System.out.println("\tat " + f);
					}
				}
			}
			try {
				settle(0);
			} catch (Throwable e2) {
				System.out.println("!! " + e2);
			}
		}
		print();
	}

	/**
	 * A key pressed and let go, sent to the window that has focus. Under this Android a closed options menu keeps
	 * an empty panel and won't open again, where the phones of the app's time built it anew: the closed menus of
	 * the screen and of its embedded screen are marked to be built anew before the menu key.
	 */
	private void key(int code) {
		Activity a = current();
		Activity embedded = a instanceof ActivityGroup ? ((ActivityGroup) a).getLocalActivityManager().getCurrentActivity() : null;
		for (Activity screen : code != KeyEvent.KEYCODE_MENU ? List.<Activity>of() : embedded != null ? List.of(a, embedded) : List.of(a)) {
			Object[] panels = ReflectionHelpers.getField(screen.getWindow(), "mPanels");
			for (Object panel : panels != null ? panels : new Object[0]) {
				if (panel != null && !(Boolean) ReflectionHelpers.getField(panel, "isOpen")) {
					ReflectionHelpers.setField(panel, "refreshDecorView", true);
				}
			}
		}
		View target = focused();
		target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/** start: the launcher activity (MAIN/LAUNCHER of the manifest); start CLASS K=V...: that activity. */
	private void start(String arg) {
		Intent intent;
		Matcher m = Pattern.compile("(\\w+)=(\"[^\"]*\"|\\S+)").matcher(arg);
		String cls = arg.split("\\s+")[0];
		if (cls.isEmpty() || cls.contains("=")) {
			intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
			ResolveInfo launcher = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
			intent.setClassName(app.getPackageName(), launcher.activityInfo.name);
		} else {
			intent = new Intent().setClassName(app.getPackageName(), activityName(cls));
		}
		while (m.find()) {
			intent.putExtra(m.group(1), m.group(2).replaceAll("^\"|\"$", ""));
		}
		open(intent, -1);
	}

	/** A class name as given, .relative to the package, or the simple name of a manifest activity. */
	private String activityName(String cls) throws RuntimeException {
		if (cls.startsWith(".")) {
			return app.getPackageName() + cls;
		}
		try {
			for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
				if (info.name.equals(cls) || info.name.endsWith("." + cls)) {
					return info.name;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
		return cls;
	}

	/** Starts the activity on top; one started for a result hands its result back to the one below when it finishes. */
	@SuppressWarnings("unchecked")
	private void open(Intent intent, int requestCode) {
		String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
		if (name == null) {
			ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
			if (ri == null || !ri.activityInfo.packageName.equals(app.getPackageName())) {
				System.out.println("(started outside the app: " + intent + ")");
				return;
			}
			name = ri.activityInfo.name;
		}
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			System.out.println("(no such activity: " + intent + ")");
			return;
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			boolean above = false;
			for (ActivityController<? extends Activity> c : stack) {
				above |= c.get().getClass() == cls;
				if (above) {
					c.get().finish();
				}
			}
		}
		ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (top != null && !stopped.contains(top.get()) && !paused.contains(top.get())) {
			top.pause();
			paused.add(top.get());
		}
		ActivityController<? extends Activity> started = Robolectric.buildActivity(cls, intent).setup();
		stack.add(started);
		if (requestCode >= 0) {
			requestCodes.put(started.get(), requestCode);
		}
		giveSurfaces(started.get().getWindow().getDecorView());
		// behind a floating screen (a dialog's theme) the screens stay in sight, only paused
		for (ActivityController<? extends Activity> c : stack) {
			if (!started.get().getWindow().isFloating() && paused.remove(c.get())) {
				stop(c);
				stopped.add(c.get());
			}
		}
	}

	/**
	 * The phone: its network (-Ddevice.network), its SD card (-Ddevice.sdcard, -Ddevice.freeMB) and its clock,
	 * where Robolectric's host would have no network type of its choosing and no card. The boot decodes a
	 * picture file first, as the app does (decodeFile): the native runtime sets itself up on its first decode
	 * and its first file descriptor (JniConstants), and two of the app's threads doing that at once abort the JVM.
	 */
	private void phone() throws Exception {
		network(System.getProperty("device.network", "wifi"));
		boolean card = !System.getProperty("device.sdcard", "mounted").equals("removed");
		ShadowEnvironment.setExternalStorageState(card ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
		int free = Integer.getInteger("device.freeMB", 2048) * 256;
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), Math.max(8192 * 256, free), free, free);
		File png = File.createTempFile("boot", ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		BitmapFactory.decodeFile(png.getPath());
		png.delete();
		keepClockMovingWhileDraining(Thread.currentThread());
	}

	/** The connection: wifi, mobile or none (the app's connections fail). */
	private void network(String type) {
		line.up(!type.equals("none"));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(type.equals("none") ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type.equals("mobile") ? ConnectivityManager.TYPE_MOBILE
						: ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * The launcher: "add" places the app's widget (of the first receiver with appwidget-provider meta-data),
	 * "remove" removes the newest one, "tap ID|TEXT" clicks that view of a placed widget, which fires its
	 * PendingIntent.
	 */
	@SuppressWarnings("unchecked")
	private void widget(String arg) throws Exception {
		Launcher launcher = Launcher.of(app);
		int[] placed = launcher.widgets();
		if (arg.equals("add")) {
			Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName());
			for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(update, PackageManager.GET_META_DATA)) {
				if (r.activityInfo.metaData != null && r.activityInfo.metaData.containsKey(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)) {
					launcher.add((Class<? extends AppWidgetProvider>) Class.forName(r.activityInfo.name));
					return;
				}
			}
			throw new IllegalStateException("the app has no widget");
		} else if (placed.length == 0) {
			throw new IllegalStateException("no widget placed: widget add");
		} else if (arg.equals("remove")) {
			launcher.remove(placed[placed.length - 1]);
		} else if (arg.startsWith("tap ")) {
			List<View> views = new ArrayList<View>();
			for (int id : placed) {
				views.add(launcher.view(id));
			}
			find(arg.substring(4).trim(), views).performClick();
		} else {
			throw new IllegalArgumentException("widget add|remove|tap ID|TEXT");
		}
	}

	/**
	 * The power button, as on the phones of the app's time: off pauses the screen in front and locks the
	 * keyguard, on resumes the screen under the keyguard, unlock takes the keyguard away; each sends its
	 * broadcast.
	 */
	private void power(String state) {
		KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
		ActivityController<? extends Activity> top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (state.equals("off")) {
			shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
			shadowOf(keyguard).setinRestrictedInputMode(true);
			shadowOf(keyguard).setKeyguardLocked(true);
			app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
			if (top != null && !paused.contains(top.get())) {
				top.pause();
				paused.add(top.get());
			}
		} else if (state.equals("on")) {
			shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
			app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
			if (top != null && paused.remove(top.get())) {
				top.resume();
			}
		} else if (state.equals("unlock")) {
			shadowOf(keyguard).setinRestrictedInputMode(false);
			shadowOf(keyguard).setKeyguardLocked(false);
			app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		} else {
			throw new IllegalArgumentException("power off|on|unlock");
		}
	}

	/**
	 * Robolectric's lifecycle steps drain the main looper with its clock standing still, so a task that reposts
	 * itself until some time has passed (a gallery's fling) would run for ever: once the main thread has been
	 * draining for 100 ms, the clock follows real time until it stops.
	 */
	private static void keepClockMovingWhileDraining(Thread main) {
		Thread clock = new Thread(() -> {
			long since = 0;
			while (true) {
				LockSupport.parkNanos(10000000L);
				boolean draining = false;
				for (StackTraceElement f : main.getStackTrace()) {
					draining |= f.getClassName().endsWith("ShadowPausedLooper$IdlingRunnable");
				}
				long now = System.currentTimeMillis();
				since = !draining ? 0 : since == 0 ? now : since;
				if (draining && now - since > 100) {
					ShadowSystemClock.advanceBy(Duration.ofMillis(10));
				}
			}
		}, "device clock");
		clock.setDaemon(true);
		clock.start();
	}
	/** A screen goes out of sight: it stops, and its video views lose their surfaces, as on the phone. */
	private static void stop(ActivityController<? extends Activity> c) {
		c.stop();
		giveSurfaces(c.get().getWindow().getDecorView(), false);
	}

	/** The window gives each video view of a new screen its surface, as the phone's would. */
	public static void giveSurfaces(View view) {
		giveSurfaces(view, true);
	}

	/** Created: as above, for a screen that comes in sight; else the surfaces go (stop). */
	private static void giveSurfaces(View view, boolean created) {
		if (view instanceof SurfaceView) {
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
				if (created) {
					callback.surfaceCreated(holder);
				} else {
					callback.surfaceDestroyed(holder);
				}
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				giveSurfaces(((ViewGroup) view).getChildAt(i), created);
			}
		}
	}

	/** Runs what was started, destroys what finished, resumes the activity that comes back on top. */
	@SuppressWarnings("unchecked")
	private boolean follow() throws Exception {
		boolean changed = false;
		ShadowApplication sa = shadowOf(app);
		// an embedded screen's parent is the screen that holds it (for the framework and the host alike); the host's
		// finish only marks the screen, where on the phone an embedded one asks its parent to finish instead
		for (ActivityController<? extends Activity> c : stack) {
			for (Object r : c.get() instanceof ActivityGroup ? (List<?>) ReflectionHelpers.getField(((ActivityGroup) c.get()).getLocalActivityManager(), "mActivityArray") : List.of()) {
				Activity embedded = ReflectionHelpers.getField(r, "activity");
				if (embedded != null && embedded.getParent() == null) {
					ReflectionHelpers.setField(Activity.class, embedded, "mParent", c.get());
					shadowOf(embedded).setParent(c.get());
				}
				if (embedded != null && embedded.isFinishing()) {
					shadowOf(embedded).resetIsFinishing();
					c.get().finishFromChild(embedded);
					changed = true;
				}
			}
		}
		for (Intent i; (i = sa.getNextStartedActivity()) != null; changed = true) {
			// the instrumentation lists each start twice, the second time with its request code
			ShadowActivity.IntentForResult started = current() == null ? null : shadowOf(current()).getNextStartedActivityForResult();
			open(i, started != null ? started.requestCode : -1);
		}
		for (Intent i; (i = sa.getNextStoppedService()) != null; changed = true) {
			ServiceController<? extends Service> c = services.remove(i.getComponent().getClassName());
			if (c != null) {
				c.destroy();
			}
		}
		// a service that stopped itself is gone before new starts reach it
		for (ServiceController<? extends Service> c : new ArrayList<ServiceController<? extends Service>>(services.values())) {
			if (shadowOf(c.get()).isStoppedBySelf()) {
				services.values().remove(c);
				c.destroy();
				changed = true;
			}
		}
		for (Intent i; (i = sa.getNextStartedService()) != null; changed = true) {
			String name = i.getComponent() != null ? i.getComponent().getClassName()
					: app.getPackageManager().resolveService(i, 0).serviceInfo.name;
			ServiceController<? extends Service> c = services.get(name);
			if (c == null) {
				c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), i).create();
				services.put(name, c);
			}
			c.withIntent(i).startCommand(0, ++startId);
		}
		for (int n = stack.size() - 1; n >= 0; n--) {
			ActivityController<? extends Activity> c = stack.get(n);
			if (c.get().isFinishing()) {
				stack.remove(n);
				Integer requestCode = requestCodes.remove(c.get());
				if (requestCode != null && n > 0) {
					shadowOf(stack.get(n - 1).get()).callOnActivityResult(requestCode, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
				}
				if (!stopped.remove(c.get())) {
					stop(paused.remove(c.get()) ? c : c.pause());
				}
				c.destroy();
				changed = true;
			}
		}
		Activity top = current();
		if (top != null && stopped.remove(top)) {
			stack.get(stack.size() - 1).restart().resume();
			giveSurfaces(top.getWindow().getDecorView());
			changed = true;
		} else if (top != null && paused.remove(top)) {
			stack.get(stack.size() - 1).resume();
			changed = true;
		}
		return changed;
	}

	/**
	 * Lets the app's work finish: runs the main looper, whose clock follows real time, for at least the given
	 * time and until it and the app's threads have stayed quiet for 400 ms (so short delayed posts run too), at
	 * most -Ddevice.settle ms more. The front window that can take focus is given it as it changes.
	 */
	private void settle(long atLeast) throws Exception {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long start = System.currentTimeMillis(), last = start, quietSince = start + atLeast;
		String busy = null;
		while (System.currentTimeMillis() - quietSince < 400 && System.currentTimeMillis() - start < atLeast + Long.getLong("device.settle", 15000)) {
			busy = looper.isIdle() ? appThreadBusy() : "main looper " + head();
			long now = System.currentTimeMillis(), until = SystemClock.uptimeMillis() + Math.max(10, now - last);
			last = now;
			// one task at a time: the app interrupts the main thread, which Robolectric's idling can't bear
			for (int n = 0; n < 1000 && (!looper.isIdle() || !looper.getNextScheduledTaskTime().isZero()
					&& looper.getNextScheduledTaskTime().toMillis() <= until); n++) {
				Thread.interrupted();
				looper.runOneTask();
			}
			Thread.interrupted();
			if (SystemClock.uptimeMillis() < until) {
				ShadowSystemClock.advanceBy(Duration.ofMillis(until - SystemClock.uptimeMillis()));
			}
			busy = follow() ? "started or finished" : busy;
			busy = focus() ? "window focus" : busy;
			quietSince = busy != null ? Math.max(quietSince, System.currentTimeMillis()) : quietSince;
			pause(30);
		}
		if (busy != null) {
			System.out.println("(still at work: " + busy + ")");
		}
	}

	/** Sleeps; the app may have set the main thread's interrupt flag. */
	private static void pause(long ms) throws InterruptedException {
		Thread.interrupted();
		Thread.sleep(ms);
	}

	/** A thread of the app that runs, sleeps or waits (for the host's work on its behalf), as "name at frame", or null. */
	private static String appThreadBusy() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (e.getKey() == Thread.currentThread() || e.getKey().getState() == Thread.State.TERMINATED) {
				continue;
			}
			for (StackTraceElement f : e.getValue()) {
				for (String p : APP_CODE) {
					if (f.getClassName().startsWith(p)) {
						return e.getKey().getName() + " at " + f;
					}
				}
			}
		}
		return null;
	}

	private static String head() {
		try {
			java.lang.reflect.Field f = android.os.MessageQueue.class.getDeclaredField("mMessages");
			f.setAccessible(true);
			return String.valueOf(f.get(Looper.getMainLooper().getQueue())) + " now=" + SystemClock.uptimeMillis();
		} catch (Exception e) {
			return e.toString();
		}
	}

	private Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/**
	 * The windows on screen (shown and of some size), back to front as the window manager stacks them: the application windows by type
	 * (an activity's below its dialogs), then as they were added, and each pop-up right above the window it is
	 * attached to. They are those of the screens in sight (the current activity, and those beneath it while the
	 * ones above float): their own, their dialogs and pop-ups and those of their embedded screens (a window of no
	 * activity, such as a context menu's, counts too, on top).
	 */
	private List<View> windows() {
		List<Activity> inSight = new ArrayList<Activity>();
		for (int n = stack.size() - 1; n >= 0 && (inSight.isEmpty() || inSight.get(0).getWindow().isFloating()); n--) {
			inSight.add(0, stack.get(n).get());
		}
		List<View> all = WindowManagerGlobal.getInstance().getWindowViews(), windows = new ArrayList<View>();
		for (View root : all) {
			Activity owner = owner(root);
			if (root.getVisibility() == View.VISIBLE && root.getWidth() > 0 && root.getHeight() > 0 && (owner == null || inSight.contains(owner))) {
				windows.add(root);
			}
		}
		Comparator<View> byScreen = Comparator.comparingInt(root -> owner(root) == null ? inSight.size() : inSight.indexOf(owner(root)));
		windows.sort(byScreen.thenComparingInt((View root) -> params(base(root, all)).type).thenComparingInt(root -> all.indexOf(base(root, all)))
				.thenComparingInt(root -> base(root, all) == root ? 0 : 1).thenComparingInt(all::indexOf));
		return windows;
	}

	/** The window that a pop-up is attached to, else the window itself. */
	private static View base(View root, List<View> all) {
		int type = params(root).type;
		if (type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && type <= WindowManager.LayoutParams.LAST_SUB_WINDOW) {
			for (View parent : all) {
				if (parent.getWindowToken() == params(root).token) {
					return parent;
				}
			}
		}
		return root;
	}

	/** The activity that a window belongs to, through the embedding screens; null when none. */
	private Activity owner(View root) {
		for (ActivityController<? extends Activity> c : stack) {
			if (c.get().getWindow().peekDecorView() == root) {
				return c.get();
			}
		}
		Context c = root.getContext();
		while (c instanceof ContextWrapper && !(c instanceof Activity)) {
			c = ((ContextWrapper) c).getBaseContext();
		}
		Activity a = c instanceof Activity ? (Activity) c : null;
		View decor = a == null ? null : a.getWindow().peekDecorView();
		// an embedded screen's views hang in the window of the screen that embeds it
		return decor == null || decor.getRootView() == decor ? a : owner(decor.getRootView());
	}

	private static WindowManager.LayoutParams params(View root) {
		return (WindowManager.LayoutParams) root.getLayoutParams();
	}

	private View front() {
		List<View> windows = windows();
		return windows.isEmpty() ? null : windows.get(windows.size() - 1);
	}

	/** The front window that can take focus: it gets the keys. */
	private View focused() {
		List<View> windows = windows();
		for (int n = windows.size() - 1; n >= 0; n--) {
			if ((params(windows.get(n)).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
				return windows.get(n);
			}
		}
		return current().getWindow().getDecorView();
	}

	/** Gives the window focus to the front window that can take it, takes it from the others; true if it moved. */
	private boolean focus() {
		View focused = current() == null ? null : focused();
		boolean moved = false;
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			ViewRootImpl viewRoot = root.getViewRootImpl();
			if (viewRoot != null && root.hasWindowFocus() != (root == focused)) {
				((ShadowViewRootImpl) Shadow.extract(viewRoot)).callWindowFocusChanged(root == focused);
				moved = true;
			}
		}
		return moved;
	}

	/** The windows of the options menus that are open. */
	private List<View> menus() {
		List<View> menus = windows();
		menus.removeIf(root -> params(root).type != WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
		return menus;
	}

	/** The dialog whose window this is, or null. */
	private static Dialog dialog(View root) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.getWindow().peekDecorView() == root) {
				return d;
			}
		}
		return null;
	}

	/** A window that takes every touch, so that the windows behind it can't be touched. */
	private static boolean touchModal(View root) {
		return (params(root).flags & (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)) == 0;
	}

	/** "LIST-ID POSITION": that row of the list, scrolled to when off screen (or when asked); else null. */
	private View row(String arg, boolean scroll) throws Exception {
		Matcher m = Pattern.compile("(\\S+)\\s+(\\d+)").matcher(arg);
		View v = null;
		try {
			v = m.matches() ? find(m.group(1), windows()) : null;
		} catch (IllegalArgumentException e) {
		}
		if (!(v instanceof AdapterView)) {
			return null;
		}
		AdapterView<?> list = (AdapterView<?>) v;
		int pos = Integer.parseInt(m.group(2));
		View row = list.getChildAt(pos - list.getFirstVisiblePosition());
		// brought into view when off the screen (or when asked), again when the list has moved on by itself
		for (int tries = 0; tries < 3 && (scroll && tries == 0 || row == null || !inSight(row, list)); tries++) {
			list.setSelection(pos);
			settle(0);
			row = list.getChildAt(pos - list.getFirstVisiblePosition());
		}
		if (row == null || !inSight(row, list)) {
			throw new IllegalArgumentException("no row " + pos + " in " + m.group(1));
		}
		return row;
	}

	/** Whether a row's centre lies across within its list and its window (a gallery keeps rows beside the screen). */
	private static boolean inSight(View row, View list) {
		int[] r = new int[2], l = new int[2];
		row.getLocationInWindow(r);
		list.getLocationInWindow(l);
		int x = r[0] + row.getWidth() / 2;
		return x >= Math.max(0, l[0]) && x < Math.min(list.getRootView().getWidth(), l[0] + list.getWidth());
	}

	/**
	 * The first visible view in the given windows, front to back down to the first that takes every touch,
	 * whose id name is the key, else whose text is it, else whose text holds it.
	 */
	private static View find(String key, List<View> windows) {
		List<View> views = new ArrayList<View>();
		for (int n = windows.size() - 1; n >= 0; n--) {
			collect(windows.get(n), views);
			if (windows.get(n).getParent() instanceof ViewRootImpl && touchModal(windows.get(n))) {
				break;
			}
		}
		for (int pass = 0; pass < 3; pass++) {
			for (View v : views) {
				String text = v instanceof TextView ? ((TextView) v).getText().toString().trim() : "";
				if (pass == 0 ? key.equals(idName(v)) : pass == 1 ? key.equals(text)
						: !text.isEmpty() && text.toLowerCase().contains(key.toLowerCase())) {
					return v;
				}
			}
		}
		throw new IllegalArgumentException("nothing called " + key + " on the screen");
	}

	private static void collect(View v, List<View> views) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		views.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), views);
			}
		}
	}

	/**
	 * A finger's tap: a touch down and up at the view's centre, dispatched through its window (scrolled into
	 * the window first when it lies outside). A list row is touched at a point that no clickable view of its
	 * own covers.
	 */
	private void touch(View v) throws Exception {
		View root = v.getRootView();
		int[] at = new int[2];
		v.getLocationInWindow(at);
		if (at[1] + v.getHeight() / 2 < 0 || at[1] + v.getHeight() / 2 > root.getHeight()) {
			v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
			settle(0);
			v.getLocationInWindow(at);
		}
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		if (v.getParent() instanceof AdapterView) {
			for (int step = 1; step < 10 && covered(v, x - at[0], y - at[1]); step++) {
				x = at[0] + v.getWidth() * (step % 2 == 1 ? 10 - step : step) / 10f;
			}
		}
		long now = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
		root.dispatchTouchEvent(down);
		root.dispatchTouchEvent(up);
		down.recycle();
		up.recycle();
	}

	/** Whether a clickable view inside the group lies under the point (in the group's coordinates). */
	private static boolean covered(View group, float x, float y) {
		if (!(group instanceof ViewGroup)) {
			return false;
		}
		for (int i = 0; i < ((ViewGroup) group).getChildCount(); i++) {
			View c = ((ViewGroup) group).getChildAt(i);
			if (c.getVisibility() == View.VISIBLE && x >= c.getLeft() && x < c.getRight() && y >= c.getTop() && y < c.getBottom()
					&& (c.isClickable() || covered(c, x - c.getLeft(), y - c.getTop()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The screen as a PNG: the windows drawn back to front where the window manager places them, within the
	 * screen; with widgets placed, the launcher's page with them stands beside it.
	 */
	private void shot(String path) throws Exception {
		Launcher launcher = Launcher.of(app);
		int width = app.getResources().getDisplayMetrics().widthPixels, height = app.getResources().getDisplayMetrics().heightPixels;
		Bitmap bitmap = Bitmap.createBitmap(launcher.widgets().length > 0 ? 2 * width : width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Rect screen = new Rect(0, 0, width, height);
		for (View root : current() == null ? new ArrayList<View>() : windows()) {
			WindowManager.LayoutParams lp = params(root);
			if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
				canvas.drawColor((int) (lp.dimAmount * 255) << 24);
			}
			Rect place = new Rect();
			Gravity.apply(lp.gravity, root.getWidth(), root.getHeight(), screen, lp.x, lp.y, place);
			if ((lp.flags & WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS) == 0) {
				Gravity.applyDisplay(lp.gravity, screen, place);
			}
			canvas.save();
			canvas.translate(place.left, place.top);
			root.draw(canvas);
			canvas.restore();
		}
		canvas.translate(width, 0);
		canvas.clipRect(screen);
		canvas.drawColor(0xff202830);
		for (int id : launcher.widgets()) {
			View widget = launcher.view(id);
			widget.draw(canvas);
			canvas.translate(0, widget.getHeight());
		}
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + path + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
	}

	private void print() {
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		Activity a = current();
		if (a == null) {
			System.out.println("== no activity (the app has closed)");
		}
		for (View root : a == null ? new ArrayList<View>() : windows()) {
			Dialog d = dialog(root);
			Activity owner = owner(root);
			System.out.println(owner != null && root == owner.getWindow().getDecorView() ? "== " + owner.getClass().getName().replace(app.getPackageName() + ".", "")
					: d != null ? "== dialog " + d.getClass().getSimpleName() : "== pop-up");
			print(root, "");
		}
		for (int id : Launcher.of(app).widgets()) {
			System.out.println("== widget " + id + " (on the launcher)");
			print(Launcher.of(app).view(id), "");
		}
	}

	/** Visible texts (with id names) and clickable views with an id; list rows on screen get LIST-ID[POSITION]. */
	private static void print(View v, String row) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = idName(v);
		String kind = v.getClass().getSimpleName();
		if (v instanceof AdapterView) {
			System.out.println("  " + row + (id == null ? "-" : id) + " (" + kind + ", " + ((AdapterView<?>) v).getCount() + " items)");
		} else if (v instanceof TextView && (((TextView) v).length() > 0 || v.isFocusable() && v.isEnabled())) {
			String check = v instanceof Checkable ? (((Checkable) v).isChecked() ? " [x]" : " [ ]") : "";
			System.out.println("  " + row + (id == null ? "-" : id) + " (" + kind + ") \""
					+ ((TextView) v).getText().toString().replace("\n", "\\n") + "\"" + check);
		} else if (id != null && (v.isClickable() || v.hasOnClickListeners())) {
			System.out.println("  " + row + id + " (" + kind + ")");
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				if (v instanceof AdapterView && !inSight(g.getChildAt(i), v)) {
					continue; // a row off the screen
				}
				print(g.getChildAt(i), v instanceof AdapterView
						? row + (id == null ? "-" : id) + "[" + (((AdapterView<?>) v).getFirstVisiblePosition() + i) + "] " : row);
			}
		}
	}

	private static String idName(View v) {
		return v.getId() == View.NO_ID ? null : idName(v.getContext(), v.getId());
	}

	private static String idName(android.content.Context c, int id) {
		try {
			return c.getResources().getResourceEntryName(id);
		} catch (RuntimeException e) {
			return "#" + Integer.toHexString(id);
		}
	}

	/**
	 * The phone's connection, as the JVM's ProxySelector: with a network, HttpURLConnection's http:// requests go
	 * through a relay to the service's replacement, whatever host they name, and other sockets (Apache's client)
	 * go direct; with none, every new connection is refused (at a port that is bound but doesn't listen) and
	 * those open through the relay are cut, as with no route.
	 */
	private static class Line extends ProxySelector {
		private final ServerSocket relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		private final Socket dead = new Socket();
		private final Set<Socket> open = ConcurrentHashMap.newKeySet();
		private volatile boolean up = true;

		Line(int service) throws IOException {
			dead.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
			daemon(() -> {
				while (true) {
					try {
						Socket in = relay.accept(), out = new Socket(Proxy.NO_PROXY);
						open.add(in);
						open.add(out);
						out.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), service));
						pipe(in, out);
						pipe(out, in);
					} catch (IOException e) {
						// a connection cut as it came
					}
				}
			});
		}

		private void pipe(Socket from, Socket to) {
			daemon(() -> {
				try {
					from.getInputStream().transferTo(to.getOutputStream());
				} catch (IOException e) {
					// cut
				}
				for (Socket s : List.of(from, to)) {
					open.remove(s);
					try {
						s.close();
					} catch (IOException e) {
					}
				}
			});
		}

		private static void daemon(Runnable work) {
			Thread t = new Thread(work, "device line");
			t.setDaemon(true);
			t.start();
		}

		void up(boolean up) {
			this.up = up;
			for (Socket s : up ? List.<Socket>of() : new ArrayList<Socket>(open)) {
				try {
					s.setSoLinger(true, 0);
					s.close();
				} catch (IOException e) {
				}
			}
		}

		@Override
		public List<Proxy> select(URI uri) {
			boolean http = uri.getScheme().startsWith("http");
			SocketAddress to = up ? relay.getLocalSocketAddress() : dead.getLocalSocketAddress();
			return List.of(up && !http ? Proxy.NO_PROXY : new Proxy(http ? Proxy.Type.HTTP : Proxy.Type.SOCKS, to));
		}

		@Override
		public void connectFailed(URI uri, SocketAddress address, IOException e) {
		}
	}
}
