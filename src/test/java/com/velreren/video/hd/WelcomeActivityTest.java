/*
 * Drives the splash screen through each way its startup can end: the disclaimer accepted or
 * declined, the home screen or search results opened next, and dialogs for a service pause, an
 * invalid device id, updates and network failures. Each test sets up the test service or the
 * network first and then starts the activity, because the startup runs during setup. Results are
 * read from the latest dialog, the next started intent and whether the activity is finishing.
 */
package com.velreren.video.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ProgressBar;

import com.velreren.video.hd.search.SearchResultActivity;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs 1 and 2: the first start's disclaimer, the startup against the service and its answers. */
public class WelcomeActivityTest extends AppTestBase {

	private WelcomeActivity start(Intent intent, boolean disclaimerSeen) {
		// The flag is stored inverted: true means the disclaimer still has to be shown, so a first
		// start passes false and writes true here. commit writes synchronously, so the value is in
		// place before the activity reads it.
		app().getSharedPreferences("qy_settings", Context.MODE_PRIVATE).edit()
				.putBoolean("first_disclaimer", !disclaimerSeen).commit();
		// setup runs create, start and resume, so the disclaimer or the startup request has
		// already begun when this returns.
		return Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void firstStartAcceptsTheDisclaimerThenStartsUpToTheHomeScreen() {
		WelcomeActivity welcome = start(new Intent(), false);
		AlertDialog disclaimer = (AlertDialog) latestDialog("the disclaimer");
		assertEquals(welcome.getString(R.string.disclaimer_content), message(disclaimer));
		click(disclaimer, DialogInterface.BUTTON_POSITIVE);
		// Accepting lets the startup run on to the home screen and clears the flag, so a later
		// start skips the disclaimer.
		Intent next = nextStarted(welcome);
		assertEquals(VideoBrowser.class.getName(), next.getComponent().getClassName());
		assertFalse(app().getSharedPreferences("qy_settings", Context.MODE_PRIVATE)
				.getBoolean("first_disclaimer", true));
		// A finished startup leaves the progress bar at 100 before the splash finishes itself.
		assertEquals(100, ((ProgressBar) welcome.findViewById(R.id.welcome_progressbar)).getProgress());
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void decliningTheDisclaimerExits() {
		WelcomeActivity welcome = start(new Intent(), false);
		click((AlertDialog) latestDialog("the disclaimer"), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void aMusicAppSearchOpensTheResultsAfterStartup() {
		// The three music-app extras are joined with single spaces into the search key: "Rain",
		// "Blue" and "Sky" give "Rain Blue Sky".
		Intent intent = new Intent().putExtra("artist", "Rain").putExtra("album", "Blue").putExtra("track", "Sky");
		Intent next = nextStarted(start(intent, true));
		assertEquals(SearchResultActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Rain Blue Sky", next.getStringExtra("searchKey"));
	}

	@Test
	public void servicePauseShowsItsReasonAndQuits() {
		service.setPause("Closed for maintenance");
		WelcomeActivity welcome = start(new Intent(), true);
		AlertDialog dialog = (AlertDialog) latestDialog("the pause dialog");
		assertEquals("Closed for maintenance", message(dialog));
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(welcome.isFinishing());
	}

	@Test
	public void anInvalidDeviceIdIsReported() {
		service.setDeviceIdInvalid(true);
		WelcomeActivity welcome = start(new Intent(), true);
		assertEquals(welcome.getString(R.string.msg_did_invalid), message((AlertDialog) latestDialog("the device id dialog")));
	}

	@Test
	public void aForcedUpdateOffersUpdateOrExit() {
		// With update type 2 the negative button is labelled as leaving the app, and pressing it
		// finishes without starting any screen. With type 1, below, the same button goes on to the
		// home screen.
		service.setUpdate(2, null);
		WelcomeActivity welcome = start(new Intent(), true);
		AlertDialog dialog = (AlertDialog) latestDialog("the update dialog");
		assertEquals(welcome.getString(R.string.menu_exit_app), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(welcome.isFinishing());
		assertEquals(null, shadowOf(welcome).getNextStartedActivity());
	}

	@Test
	public void anOptionalUpdateMayGoOnToTheHomeScreen() {
		service.setUpdate(1, null);
		WelcomeActivity welcome = start(new Intent(), true);
		click((AlertDialog) latestDialog("the update dialog"), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(VideoBrowser.class.getName(), nextStarted(welcome).getComponent().getClassName());
	}

	@Test
	public void aFailedRequestShowsTheNetworkError() {
		String port = System.getProperty("http.proxyPort");
		// Pointing the HTTP proxy at port 1 makes the startup request fail, which must show the
		// init network error. The old port is put back afterwards so later tests are not affected.
		System.setProperty("http.proxyPort", "1");
		try {
			WelcomeActivity welcome = start(new Intent(), true);
			assertEquals(welcome.getString(R.string.msg_net_error_init), message((AlertDialog) latestDialog("the error dialog")));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void leavingDuringASlowStartupDoesNotWaitForIt() throws Exception {
		// The flag is set directly here so the startup goes straight to its request without a
		// disclaimer.
		app().getSharedPreferences("qy_settings", Context.MODE_PRIVATE).edit().putBoolean("first_disclaimer", false).commit();
		String port = System.getProperty("http.proxyPort");
		// Port 0 binds any free port. The test never answers the connection made to it, so the
		// startup request stays pending.
		try (ServerSocket slow = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(slow.getLocalPort()));
			ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class).setup();
			holdRequest(slow);
			// The splash's own interrupt would end a wait at once.
			Thread.interrupted();
			long at = System.nanoTime();
			// Pausing, stopping and destroying while the request is still pending must take less
			// than one second (1000000000 ns), so tearing down must not block on the request.
			welcome.pause().stop().destroy();
			assertTrue("left at once", System.nanoTime() - at < 1000000000L);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}

	@Test
	public void withoutANetworkItSaysSoAndStartsNothing() {
		// With the network set to -1, the startup must show the same init network error as a
		// failed request and start no other screen.
		setNetwork(-1);
		WelcomeActivity welcome = start(new Intent(), true);
		assertEquals(welcome.getString(R.string.msg_net_error_init), message((AlertDialog) latestDialog("the no network dialog")));
		assertEquals(null, shadowOf(welcome).getNextStartedActivity());
	}
}
