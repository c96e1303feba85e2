/*
 * Stands in for the phone's screen and finger under Robolectric. Started by JUnitCore (stubs/start.sh), it
 * starts the video service's replacement (stubs.service.VideoService, port -Ddevice.port, default 8765, as
 * the JVM's HTTP proxy), boots the app from the manifest's launcher activity and reads commands, one a line,
 * from the file -Ddevice.script or else from standard input (screen: -Ddevice.qualifiers, default w480dp-h800dp):
 *   show | tap ID|TEXT | tap LIST-ID POSITION | type ID TEXT | back | key NAME (KeyEvent name: MENU, ENTER...)
 *   menu [ID|TITLE] (no argument: list the options menu) | longpress LIST-ID POSITION | longpress TEXT
 *   pick TITLE (an item of the showing menu dialog) | button positive|negative|neutral|TEXT
 *   scroll LIST-ID POSITION | start [CLASS [KEY=VALUE...]] (no class: the launcher activity)
 *   shot FILE.png | wait [MS] | quit        (# starts a comment)
 * After each command it lets the app's work finish (settle) and prints the current activity
 * and the showing dialog with their visible texts and id names. Started activities and services are run,
 * finished ones destroyed and the previous activity resumed, as the phone would.
 */
package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.service.VideoService;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {

	/** Frames of these packages on a running or sleeping thread mean the app is still at work. */
	private static final String[] APP_CODE = { "com.velreren.", "me.cyvavan.", "com.media." };

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	private final List<Activity> stopped = new ArrayList<Activity>();
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<String, ServiceController<? extends Service>>();
	private Application app;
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
		service.setAsHttpProxy();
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
			Dialog d = dialog();
			if (w[0].equals("start")) {
				start(arg);
			} else if (w[0].equals("wait")) {
				pause(arg.isEmpty() ? 1000 : Long.parseLong(arg));
			} else if (w[0].equals("show")) {
			} else if (a == null) {
				System.out.println("no activity: start one");
				return;
			} else if (w[0].equals("shot")) {
				shot(arg);
			} else if (w[0].equals("back") || w[0].equals("key")) {
				String name = w[0].equals("back") ? "BACK" : arg.toUpperCase();
				int code = KeyEvent.keyCodeFromString(name.startsWith("KEYCODE_") ? name : "KEYCODE_" + name);
				Window.Callback target = d != null ? d : a;
				target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
				target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
			} else if (w[0].equals("tap") || w[0].equals("pick")) {
				View row = row(arg, false);
				tap(row != null ? row : find(arg));
			} else if (w[0].equals("type")) {
				String[] t = arg.split("\\s+", 2);
				View v = find(t[0]);
				v.requestFocus();
				((TextView) v).setText(t.length > 1 ? t[1] : "");
			} else if (w[0].equals("menu") && d == null) {
				menu(a, arg);
			} else if (w[0].equals("scroll")) {
				row(arg, true);
			} else if (w[0].equals("longpress")) {
				View row = row(arg, false);
				for (row = row != null ? row : find(arg); row != null && !(row.getParent() instanceof AdapterView);) {
					row = row.getParent() instanceof View ? (View) row.getParent() : null;
				}
				if (row == null) {
					throw new IllegalArgumentException("no list row: " + arg);
				}
				row.performLongClick();
			} else if (w[0].equals("button")) {
				int which = arg.equals("positive") ? AlertDialog.BUTTON_POSITIVE : arg.equals("negative")
						? AlertDialog.BUTTON_NEGATIVE : arg.equals("neutral") ? AlertDialog.BUTTON_NEUTRAL : 0;
				if (which != 0 && d instanceof AlertDialog && ((AlertDialog) d).getButton(which) != null) {
					tap(((AlertDialog) d).getButton(which));
				} else {
					tap(find(arg));
				}
			} else {
				System.out.println(d != null ? "a dialog is showing" : "unknown command: " + w[0]);
				return;
			}
			settle();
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
				settle();
			} catch (Throwable e2) {
				System.out.println("!! " + e2);
			}
		}
		print();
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
		open(intent);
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

	@SuppressWarnings("unchecked")
	private void open(Intent intent) {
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
		if (top != null && !stopped.contains(top.get())) {
			top.pause();
		}
		stack.add(Robolectric.buildActivity(cls, intent).setup());
		giveSurfaces(stack.get(stack.size() - 1).get().getWindow().getDecorView());
		if (top != null && !stopped.contains(top.get())) {
			top.stop();
			stopped.add(top.get());
		}
	}

	/**
	 * The phone: a Wi-Fi network (-Ddevice.network=mobile or none for the others) and a mounted SD card with 2 GB
	 * free, where Robolectric's host would have no network type of its choosing and no card.
	 */
	private void phone() {
		String network = System.getProperty("device.network", "wifi");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(network.equals("none") ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, network.equals("mobile") ? ConnectivityManager.TYPE_MOBILE
						: ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 8192 * 256, 2048 * 256, 2048 * 256);
	}

	/** The window gives each video view of a new screen its surface, as the phone's would. */
	public static void giveSurfaces(View view) {
		if (view instanceof SurfaceView) {
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
				callback.surfaceCreated(holder);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				giveSurfaces(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	/** Runs what was started, destroys what finished, resumes the activity that comes back on top. */
	@SuppressWarnings("unchecked")
	private boolean follow() throws Exception {
		boolean changed = false;
		ShadowApplication sa = shadowOf(app);
		for (Intent i; (i = sa.getNextStartedActivity()) != null; changed = true) {
			open(i);
		}
		for (Intent i; (i = sa.getNextStoppedService()) != null; changed = true) {
			ServiceController<? extends Service> c = services.remove(i.getComponent().getClassName());
			if (c != null) {
				c.destroy();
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
		for (ServiceController<? extends Service> c : new ArrayList<ServiceController<? extends Service>>(services.values())) {
			if (shadowOf(c.get()).isStoppedBySelf()) {
				services.values().remove(c);
				c.destroy();
				changed = true;
			}
		}
		for (int n = stack.size() - 1; n >= 0; n--) {
			ActivityController<? extends Activity> c = stack.get(n);
			if (c.get().isFinishing()) {
				stack.remove(n);
				if (!stopped.remove(c.get())) {
					c.pause().stop();
				}
				c.destroy();
				changed = true;
			}
		}
		Activity top = current();
		if (top != null && stopped.remove(top)) {
			stack.get(stack.size() - 1).restart().resume();
			changed = true;
		}
		return changed;
	}

	/**
	 * Lets the app's work finish: runs the main looper, whose clock follows real time, until it and the app's
	 * threads have stayed quiet for 400 ms (so short delayed posts run too), at most -Ddevice.settle ms.
	 */
	private void settle() throws Exception {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long start = System.currentTimeMillis(), last = start, quietSince = start;
		String busy = null;
		while (System.currentTimeMillis() - quietSince < 400 && System.currentTimeMillis() - start < Long.getLong("device.settle", 15000)) {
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
			quietSince = busy != null ? System.currentTimeMillis() : quietSince;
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

	/** A thread of the app that runs or sleeps, as "name at frame", or null. */
	private static String appThreadBusy() {
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			Thread.State s = e.getKey().getState();
			if (e.getKey() == Thread.currentThread() || s == Thread.State.WAITING || s == Thread.State.TERMINATED) {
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

	/** The newest showing dialog of the current activity (or of none). */
	private Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int n = shown.size() - 1; n >= 0; n--) {
			Dialog d = shown.get(n);
			android.content.Context c = d.getContext();
			while (c instanceof android.content.ContextWrapper && !(c instanceof Activity)) {
				c = ((android.content.ContextWrapper) c).getBaseContext();
			}
			if (d.isShowing() && (!(c instanceof Activity) || c == current())) {
				return d;
			}
		}
		return null;
	}

	private View root() {
		Dialog d = dialog();
		return d != null ? d.getWindow().getDecorView() : current().getWindow().getDecorView();
	}

	/** "LIST-ID POSITION": that row of the list, scrolled to when off screen (or when asked); else null. */
	private View row(String arg, boolean scroll) throws Exception {
		Matcher m = Pattern.compile("(\\S+)\\s+(\\d+)").matcher(arg);
		View v = null;
		try {
			v = m.matches() ? find(m.group(1)) : null;
		} catch (IllegalArgumentException e) {
		}
		if (!(v instanceof AdapterView)) {
			return null;
		}
		AdapterView<?> list = (AdapterView<?>) v;
		int pos = Integer.parseInt(m.group(2));
		if (scroll || list.getChildAt(pos - list.getFirstVisiblePosition()) == null) {
			list.setSelection(pos);
			settle();
		}
		View row = list.getChildAt(pos - list.getFirstVisiblePosition());
		if (row == null) {
			throw new IllegalArgumentException("no row " + pos + " in " + m.group(1));
		}
		return row;
	}

	/** The first visible view whose id name is the key, else whose text is it, else whose text holds it. */
	private View find(String key) {
		List<View> views = new ArrayList<View>();
		collect(root(), views);
		for (int pass = 0; pass < 3; pass++) {
			for (View v : views) {
				String text = v instanceof TextView ? ((TextView) v).getText().toString().trim() : "";
				if (pass == 0 ? key.equals(idName(v)) : pass == 1 ? key.equals(text)
						: !text.isEmpty() && text.toLowerCase().contains(key.toLowerCase())) {
					return v;
				}
			}
		}
		throw new IllegalArgumentException("nothing called " + key + (dialog() != null ? " on the dialog" : " on the screen"));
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

	/** Clicks the view or its nearest clickable parent; a list row is clicked as the list's item. */
	private static void tap(View v) {
		for (View c = v; c != null; c = c.getParent() instanceof View ? (View) c.getParent() : null) {
			ViewParent p = c.getParent();
			if (!c.isEnabled()) {
				throw new IllegalStateException("not enabled: " + c);
			} else if (c.isClickable() || c.hasOnClickListeners()) {
				c.performClick();
				return;
			} else if (p instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) p;
				int pos = list.getPositionForView(c);
				list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
				return;
			}
		}
		v.performClick();
	}

	private static void menu(Activity a, String key) {
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			String id = item.getItemId() == 0 ? "-" : idName(a, item.getItemId());
			if (key.isEmpty() && item.isVisible()) {
				System.out.println("  menu " + id + " \"" + item.getTitle() + "\"");
			} else if (item.isVisible() && (key.equals(id) || key.equals(String.valueOf(item.getTitle())))) {
				a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
				return;
			}
		}
		if (!key.isEmpty()) {
			throw new IllegalArgumentException("no menu item " + key);
		}
	}

	/** The screen as a PNG: the activity's window with the showing dialog drawn on it. */
	private void shot(String path) throws Exception {
		View screen = current().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		screen.draw(canvas);
		Dialog d = dialog();
		if (d != null) {
			View v = d.getWindow().getDecorView();
			canvas.drawColor(0x99000000);
			canvas.translate((bitmap.getWidth() - v.getWidth()) / 2f, (bitmap.getHeight() - v.getHeight()) / 2f);
			v.draw(canvas);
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
			return;
		}
		System.out.println("== " + a.getClass().getName().replace(app.getPackageName() + ".", ""));
		print(a.getWindow().getDecorView(), "");
		Dialog d = dialog();
		if (d != null) {
			System.out.println("== dialog " + d.getClass().getSimpleName());
			print(d.getWindow().getDecorView(), "");
		}
	}

	/** Visible texts (with id names) and clickable views with an id; list rows get LIST-ID[POSITION]. */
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
				print(g.getChildAt(i), v instanceof AdapterView
						? row + id + "[" + (((AdapterView<?>) v).getFirstVisiblePosition() + i) + "] " : row);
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
}
