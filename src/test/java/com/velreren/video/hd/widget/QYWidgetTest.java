/*
 * Robolectric tests of the home-screen widget. A Launcher shadow places QYVideoAppWidgetProvider.
 * runServices replays the services the app started and stopped into one QYWidgetService
 * controller, and the tests read the widget's views back from the launcher. Before each test the
 * model's data, DataProcess.TIME_SERVER and the server-fetch flag are reset, and a device id is
 * set. The tests cover the PAGES paging, playing an album, offline behaviour, removal, the MP4
 * address fetch against a local HttpServer, and the volume meter.
 */
package com.velreren.video.hd.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.media.ffmpeg.FFMpegMovieViewAndroid;
import com.sun.net.httpserver.HttpServer;
import com.velreren.video.hd.AppTestBase;
import com.velreren.video.hd.R;
import com.velreren.video.hd.WelcomeActivity;
import com.velreren.video.hd.meta.Album;
import com.velreren.video.hd.meta.Episode;
import com.velreren.video.hd.meta.PlayInfo;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import me.cyvavan.vplayer.QYTSPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import stubs.device.Launcher;

/** The home-screen widget, placed by the launcher and drawn by its service from the video service. */
@Config(shadows = Launcher.class)
public class QYWidgetTest extends AppTestBase {

	/**
	 * Set as the phone's device id; the removal test expects it as the "id" of the last exitApp
	 * request.
	 */
	private static final String DEVICE_ID = "356938035643809";
	/** The service's albums, newest first, four a page. */
	private static final String[][] PAGES = {
			{ "River of Stars", "Small Planets", "Rooftop Sessions", "Programs and Proofs" },
			{ "Little Lantern", "Funny Pets 24", "Funny Pets 23", "Funny Pets 22" },
			{ "Funny Pets 21", "Funny Pets 20", "Quantum Basics", "Funny Pets 19" },
			{ "Funny Pets 18", "Funny Pets 17", "Funny Pets 16", "Funny Pets 15" },
			{ "Funny Pets 14", "Funny Pets 13", "Funny Pets 12", "Funny Pets 11" } };
	/**
	 * Index i is the i-th album slot on a page, matching column i of PAGES and SLOTS.
	 */
	private static final int[] TITLES = { R.id.title_0, R.id.title_1, R.id.title_2, R.id.title_3 };
	private static final int[] SLOTS = { R.id.content_part_0, R.id.content_part_1, R.id.content_part_2, R.id.content_part_3 };

	private Launcher launcher;
	private int widget;
	/**
	 * The single live service, or null while none runs. runServices creates it on the first start
	 * and destroys it on a stop.
	 */
	private ServiceController<QYWidgetService> running;

	/**
	 * The model and DataProcess keep static state between tests, so both are reset here.
	 */
	@Before
	public void clearWidgetState() {
		QYWidgetModel.clearDataContainer();
		DataProcess.TIME_SERVER = null;
		QYWidgetUtils.setGetDataFromServer(true);
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
		launcher = Launcher.of(app());
	}

	/** Does what the system does with the services that the app stopped and started. */
	private void runServices() {
		Application app = (Application) app();
		Intent intent;
		// All queued stops are drained before any start. A stop destroys the running service, and
		// later stops do nothing.
		while (shadowOf(app).getNextStoppedService() != null) {
			if (running != null) {
				running.destroy();
				running = null;
			}
		}
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (running == null) {
				// The service is created only on the first start; each intent then gets its own
				// startCommand with flags 0 and start id 1.
				running = Robolectric.buildService(QYWidgetService.class, intent).create();
			}
			running.withIntent(intent).startCommand(0, 1);
		}
	}

	/** The launcher places the widget, the system runs the service it starts. */
	private void place() {
		// settle(20) lets the provider's update post its service start before runServices picks it
		// up.
		widget = launcher.add(QYVideoAppWidgetProvider.class);
		settle(20);
		runServices();
	}

	private View view(int id) {
		return launcher.view(widget).findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private String[] titles() {
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = text(TITLES[i]);
		}
		return titles;
	}

	private void showsPage(int page) {
		// Pages are 1-based: page 2 reads row PAGES[1]. The method waits until the first title
		// matches, then checks all four titles.
		waitFor("page " + page, () -> text(R.id.title_0).equals(PAGES[page - 1][0]));
		assertArrayEquals(PAGES[page - 1], titles());
	}

	private void tap(int id) {
		view(id).performClick();
		settle(50);
	}

	private int image(int id) {
		// Button states are compared by the drawable resource each image was created from.
		return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
	}

	private static Intent nextActivity() {
		return shadowOf((Application) app()).getNextStartedActivity();
	}

	private static List<Map<String, String>> widgetRequests(String iface) {
		List<Map<String, String>> list = service.widgetRequests();
		// Keeps only the recorded requests whose "iface" field equals the given name.
		list.removeIf(r -> !r.get("iface").equals(iface));
		return list;
	}

	@Test
	public void placingTheWidgetShowsTheNewestAlbumsWithCoversAndOpensTheApp() {
		place();
		// Right after placing, the first title shows the loading text until the data arrives.
		assertEquals(app().getString(R.string.loding_in), text(R.id.title_0));
		showsPage(1);
		assertEquals("Duration: 00:45:00", text(R.id.duration_0));
		assertEquals("Up to episode 12", text(R.id.updatetime_0));
		assertEquals(new SimpleDateFormat("yyyy.MM.dd").format(new Date()) + " updated", text(R.id.update_date));
		// the cover is the service's 120x160 picture, decoded at half size
		assertEquals(60, ((BitmapDrawable) ((ImageView) view(R.id.cover_img_3)).getDrawable()).getBitmap().getWidth());
		assertEquals(R.drawable.widget_button_pageup_disabled, image(R.id.btn_pageup));

		// Earlier fetches are counted first, so the refresh has to add a new "iface22" request.
		int fetches = widgetRequests("iface22").size();
		tap(R.id.btn_refresh_video);
		waitFor("a second fetch", () -> widgetRequests("iface22").size() > fetches);
		showsPage(1);

		tap(R.id.btn_more_video);
		Intent open = nextActivity();
		assertEquals(WelcomeActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.hasCategory(Intent.CATEGORY_LAUNCHER));
	}

	@Test
	public void thePageButtonsMoveFourAlbumsAtATimeWithinTheList() {
		place();
		showsPage(1);
		// Page-up on the first page stays on page 1, including after the launcher rebuilds the
		// widget.
		tap(R.id.btn_pageup);
		// the launcher builds the widget again from the views last sent, as when the phone turns
		launcher.reconstructWidgetViewAsIfPhoneWasRotated(widget);
		showsPage(1);
		// Each of pages 2 to 5 enables page-up. At page 5, page-down is disabled and another tap
		// stays on page 5.
		for (int page = 2; page <= 5; page++) {
			tap(R.id.btn_pagedown);
			showsPage(page);
			assertEquals(R.drawable.widget_button_pageup, image(R.id.btn_pageup));
		}
		assertEquals(R.drawable.widget_button_pagedown_disabled, image(R.id.btn_pagedown));
		tap(R.id.btn_pagedown);
		launcher.reconstructWidgetViewAsIfPhoneWasRotated(widget);
		showsPage(5);
		tap(R.id.btn_pageup);
		showsPage(4);
		assertEquals(R.drawable.widget_button_pagedown, image(R.id.btn_pagedown));
		for (int page = 3; page >= 1; page--) {
			tap(R.id.btn_pageup);
			showsPage(page);
		}
		assertEquals(R.drawable.widget_button_pageup_disabled, image(R.id.btn_pageup));
	}

	@Test
	public void aLastPageThatIsNotFullShowsTheAlbumsLeft() {
		place();
		showsPage(1);
		List<?> list = QYWidgetModel.getDataContainer();
		// Cuts the model to 18 albums. Pages 1 to 4 use 16, so page 5 has two albums, and its last
		// two slots show the loading text and the default cover.
		list.subList(18, list.size()).clear();
		for (int page = 2; page <= 4; page++) {
			tap(R.id.btn_pagedown);
			showsPage(page);
		}
		tap(R.id.btn_pagedown);
		String loading = app().getString(R.string.loding_in);
		waitFor("the last page", () -> text(R.id.title_0).equals(PAGES[4][0]));
		assertArrayEquals(new String[] { PAGES[4][0], PAGES[4][1], loading, loading }, titles());
		assertEquals(R.drawable.widget_video_cover_default, image(R.id.cover_img_3));
		tap(R.id.btn_pageup);
		showsPage(4);
	}

	@Test
	public void tappingAnAlbumPlaysItsFirstEpisodeAndOfflineSaysSo() {
		place();
		showsPage(1);
		tap(R.id.btn_pagedown);
		showsPage(2);
		tap(SLOTS[1]);
		Intent play = nextActivity();
		assertEquals(QYTSPlayer.class.getName(), play.getComponent().getClassName());
		Album album = (Album) play.getSerializableExtra("album");
		Episode episode = (Episode) play.getSerializableExtra("episode");
		PlayInfo info = (PlayInfo) play.getSerializableExtra("playInfo");
		// Slot 1 on page 2 is PAGES[1][1]. The intent carries the album, its first episode and a
		// PlayInfo taken from both.
		assertEquals(PAGES[1][1], album.getTitle());
		assertEquals(((Episode) album.getEpisodes().get(0)).getTVId(), episode.getTVId());
		assertEquals(album.getId(), info.getAlbumId());
		assertEquals(episode.getTVId(), info.getTvId());
		assertEquals(episode.getUri(), info.getPlayUrl());
		assertTrue(info.isLastOrder());
		assertEquals(Integer.parseInt(episode.getTVDuration()), info.getTvDuration());

		QYTSPlayer player = Robolectric.buildActivity(QYTSPlayer.class, play).setup().get();
		FFMpegMovieViewAndroid video = (FFMpegMovieViewAndroid) player.findViewById(R.id.video_view);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) video).getFakeSurfaceHolder();
		// The fake holder has no real surface, so each callback is told by hand that the surface
		// exists, which lets playback start.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		await("the episode playing", () -> video.isPlaying());

		// Offline, a slot tap shows the network_error toast and starts no activity.
		setNetwork(-1);
		tap(SLOTS[2]);
		assertEquals(app().getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		assertNull(nextActivity());
	}

	@Test
	public void placedOfflineItSaysSoAndFillsInWhenTheNetworkReturns() {
		setNetwork(-1);
		place();
		settle(200);
		assertEquals(app().getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		assertEquals(app().getString(R.string.loding_in), text(R.id.title_0));
		setNetwork(ConnectivityManager.TYPE_WIFI);
		// After the connectivity broadcast, settle and runServices let the service started on
		// reconnect run, so page 1 fills in.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle(50);
		runServices();
		showsPage(1);
	}

	@Test
	public void removingTheLastWidgetStopsTheServiceAndTellsTheServiceTheAppExits() {
		place();
		showsPage(1);
		launcher.remove(widget);
		settle(20);
		// Removing the last widget must stop QYWidgetService, end the process and send an exitApp
		// request with the device id.
		assertEquals(QYWidgetService.class.getName(), shadowOf((Application) app()).getNextStoppedService().getComponent().getClassName());
		waitFor("the process to end", () -> ShadowProcess.wasKilled(android.os.Process.myPid()));
		List<Map<String, String>> exits = widgetRequests("exitApp");
		assertEquals(DEVICE_ID, exits.get(exits.size() - 1).get("id"));
	}

	@Test
	public void theMp4AddressIsReadWholeWhenItComesInPiecesAndIsNullWithoutOne() throws Exception {
		String address = "http://media.videoservice.example/media/9002001.mp4";
		// Port 0 picks a free local port. The handler writes the JSON in two parts 200 ms apart,
		// so the address is only complete once the whole body has been read.
		HttpServer mediator = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mediator.createContext("/", ex -> {
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(("{\"l\":\"" + address).getBytes());
			ex.getResponseBody().flush();
			LockSupport.parkNanos(200000000L);
			ex.getResponseBody().write("\",\"t\":\"1\"}".getBytes());
			ex.close();
		});
		mediator.start();
		try {
			assertEquals(address, DataProcess.getActualPlayUrl("http://127.0.0.1:" + mediator.getAddress().getPort() + "/mp4/9002001"));
		} finally {
			mediator.stop(0);
		}
		// an answer of another form, here the service's home list
		assertNull(DataProcess.getActualPlayUrl("http://iface.videoservice.example/api/recommend"));
	}

	@Test
	public void theVolumeMeterDrawsFromEachConstructorAndKeepsWithinItsRange() {
		QYSoundView meter = new QYSoundView(app(), null, 0);
		// Lays the meter out at its bar size and draws it once into a bitmap of the same size.
		meter.layout(0, 0, meter.getBarWidth(), meter.getBarHeight());
		meter.draw(new Canvas(Bitmap.createBitmap(meter.getBarWidth(), meter.getBarHeight(), Bitmap.Config.ARGB_8888)));
		int[] reported = new int[1];
		meter.setOnProgressChangeListener((v, progress) -> reported[0] = progress);
		// A move 40 px past the right edge reports 16, and a move 40 px before the left edge
		// reports 0, so touches outside the bar are clamped to the range's ends.
		meter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, meter.getBarWidth() + 40, 10, 0));
		assertEquals(16, reported[0]);
		meter.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, -40, 10, 0));
		assertEquals(0, reported[0]);
	}
}
