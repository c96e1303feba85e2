/*
 * Exercises the client update flow under Robolectric. The test service offers an update of a given
 * type at version 2.1, and the user answers the update dialog either at startup or from the more
 * tab. The test then checks the progress dialog, the installer intent for the downloaded package,
 * or the toast for missing storage or a failed network. Internal free space is set through StatFs
 * so that the download can or cannot fit. With type 2 the download moves to a separate update
 * screen, while type 1 downloads on the screen that asked.
 */
package com.velreren.video.hd.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.ListView;

import com.velreren.video.hd.AppTestBase;
import com.velreren.video.hd.R;
import com.velreren.video.hd.VideoBrowser;
import com.velreren.video.hd.WelcomeActivity;
import com.velreren.video.hd.utils.MyUpdateActivity;
import com.velreren.video.hd.utils.QYUtils;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The client update offered by the service, from the startup dialog and from the more tab. */
public class ClientUpdateTest extends AppTestBase {

	private static void internalStorage(int freeBlocks) {
		// With 4096-byte blocks, 1 << 20 blocks is 4 GB in all; 1 << 16 free blocks is 256 MB, and
		// 0 leaves no room.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, freeBlocks, freeBlocks);
	}

	/** Starts the app with the service offering an update of this type; gives the update dialog. */
	private static WelcomeActivity startWithUpdate(int type) {
		service.setUpdate(type, "2.1");
		app().getSharedPreferences("qy_settings", Context.MODE_PRIVATE).edit().putBoolean("first_disclaimer", false).commit();
		return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
	}

	/** The installer's intent for the downloaded package, which names the app at the offered version. */
	private static void assertInstallerStarted(Activity activity) {
		Intent install = nextStarted(activity);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		// The archive is read back, so the check is that the downloaded file is this app's package
		// at the offered 2.1.
		PackageInfo info = app().getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
		assertEquals(app().getPackageName(), info.packageName);
		assertEquals("2.1", info.versionName);
		// The screen that started the installer finishes.
		assertTrue(activity.isFinishing());
	}

	private static MoreMainActivity moreTabUpdateRow() {
		MoreMainActivity more = Robolectric.buildActivity(MoreMainActivity.class).setup().get();
		// Position 4 is the update row, the one marked when an update is offered.
		shadowOf((ListView) more.findViewById(R.id.more_main_list)).performItemClick(4);
		return more;
	}

	@Test
	public void aForcedUpdateDownloadsWithItsProgressThenStartsTheInstaller() {
		// With type 2, the positive answer hands the download to MyUpdateActivity.
		WelcomeActivity welcome = startWithUpdate(2);
		click((AlertDialog) latestDialog("the update dialog"), DialogInterface.BUTTON_POSITIVE);
		Intent next = nextStarted(welcome);
		assertEquals(MyUpdateActivity.class.getName(), next.getComponent().getClassName());
		MyUpdateActivity update = Robolectric.buildActivity(MyUpdateActivity.class, next).setup().get();
		// Building the update screen shows this progress dialog and runs the download. Afterwards
		// the progress reads 100 and the dialog is dismissed.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertInstallerStarted(update);
		assertEquals(100, progress.getProgress());
		assertFalse(progress.isShowing());
	}

	@Test
	public void anOptionalUpdateDownloadsThenStartsTheInstaller() {
		internalStorage(1 << 16);
		// Type 1 with 256 MB free downloads on the welcome screen itself.
		WelcomeActivity welcome = startWithUpdate(1);
		click((AlertDialog) latestDialog("the update dialog"), DialogInterface.BUTTON_POSITIVE);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		assertInstallerStarted(welcome);
		assertFalse(progress.isShowing());
	}

	@Test
	public void theStartupsDownloadWithoutRoomSaysSo() {
		// With no free blocks, the welcome screen shows a toast, closes its progress and starts
		// nothing.
		internalStorage(0);
		WelcomeActivity welcome = startWithUpdate(1);
		click((AlertDialog) latestDialog("the update dialog"), DialogInterface.BUTTON_POSITIVE);
		Dialog progress = ShadowDialog.getLatestDialog();
		waitFor("the no storage message", () -> welcome.getString(R.string.upgrade_downLoad_no_storage)
				.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(progress.isShowing());
		assertEquals(null, shadowOf(welcome).getNextStartedActivity());
	}

	@Test
	public void theMoreTabOffersTheUpdateTheStartupPutOff() {
		internalStorage(1 << 16);
		WelcomeActivity welcome = startWithUpdate(1);
		click((AlertDialog) latestDialog("the update dialog"), DialogInterface.BUTTON_NEGATIVE);
		// Putting the update off goes on to the browser, while the offer stays for the more tab.
		assertEquals(VideoBrowser.class.getName(), nextStarted(welcome).getComponent().getClassName());
		MoreMainActivity more = moreTabUpdateRow();
		AlertDialog dialog = (AlertDialog) latestDialog("the more tab's update dialog");
		// The more tab's dialog ends with the change notes the service sent.
		assertTrue(shadowOf(dialog).getMessage().toString().endsWith(service.catalogue().updateChanges));
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertInstallerStarted(more);
	}

	@Test
	public void theMoreTabsUpdateMayBePutOffAndReportsStorageAndNetworkFailures() {
		// Sets QYUtils' update fields directly instead of going through the welcome screen.
		QYUtils.mUpdateType = "1";
		QYUtils.mChanges = "Changes";
		QYUtils.mUpdateUrl = service.address() + "/update/2.1.apk";
		MoreMainActivity more = moreTabUpdateRow();
		click((AlertDialog) latestDialog("the update dialog"), DialogInterface.BUTTON_NEGATIVE);
		ListView list = (ListView) more.findViewById(R.id.more_main_list);
		// The row is rendered again to read its mark after the negative answer.
		ImageView mark = (ImageView) list.getAdapter().getView(4, null, list).findViewById(R.id.more_item_img);
		assertTrue("the update row is marked", mark.getDrawable() != null);

		// With no internal room, the download is refused with a toast and the progress dialog
		// closes.
		internalStorage(0);
		moreTabUpdateRow();
		click((AlertDialog) latestDialog("the update dialog"), DialogInterface.BUTTON_POSITIVE);
		waitFor("the no storage message", () -> more.getString(R.string.upgrade_downLoad_no_storage)
				.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// An address on port 1 that the test expects to refuse, so the download fails with the
		// network message.
		QYUtils.mUpdateUrl = "http://127.0.0.1:1/update/2.1.apk";
		MoreMainActivity failing = moreTabUpdateRow();
		click((AlertDialog) latestDialog("the update dialog"), DialogInterface.BUTTON_POSITIVE);
		waitFor("the network message", () -> more.getString(R.string.upgrade_downLoad_error_network)
				.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// A failed download starts no installer.
		assertEquals(null, shadowOf(failing).getNextStartedActivity());
	}
}
