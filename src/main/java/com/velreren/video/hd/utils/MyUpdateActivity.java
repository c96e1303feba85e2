/*
 * The in-app update screen (WelcomeActivity.startUpdate): downloads the new client from
 * QYUtils.mUpdateUrl as QIYIClient.apk, to external storage when it has room, else to the app's
 * files, showing the progress, then hands the file to the package installer.
 */
package com.velreren.video.hd.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Window;

import com.velreren.video.hd.R;
import com.velreren.video.hd.data.XMLDataGetter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

public class MyUpdateActivity extends Activity {
	private static final String APK_NAME = "QIYIClient.apk";

	private ProgressDialog mProgressDialog;
	private Handler mHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before any content is set, hence its place right
		// after super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setTitle(R.string.dialog_downloading);
		mProgressDialog.setMessage(getText(R.string.dialog_wait_text));
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMax(100);
		// The dialog cannot be dismissed by the user; only install or fail closes it, together
		// with the screen.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();
		// The download blocks on network reads, so it runs on a worker thread; every UI update is
		// posted back through mHandler.
		new Thread() {
			public void run() {
				downFile(QYUtils.mUpdateUrl);
			}
		}.start();
	}

	private void downFile(String url) {
		try {
			URLConnection con = XMLDataGetter.getHttpConnection(url);
			if (con == null) {
				fail(R.string.upgrade_downLoad_error_network);
				return;
			}
			// -1 when the server gives no length; progress is then never posted, and -1 passes the
			// room checks in getApkFile.
			long length = con.getContentLength();
			final File file = getApkFile(length);
			if (file == null) {
				fail(R.string.upgrade_downLoad_no_storage);
				return;
			}
			InputStream is = con.getInputStream();
			FileOutputStream os = new FileOutputStream(file);
			byte[] buf = new byte[8 * 1024];
			long count = 0;
			int ch;
			while ((ch = is.read(buf)) != -1) {
				os.write(buf, 0, ch);
				count += ch;
				if (length > 0) {
					// For example, 512000 of 2048000 bytes gives 25; count is a long so count *
					// 100 cannot overflow an int.
					final int progress = (int) (count * 100 / length);
					// A new runnable is posted per chunk because the dialog may only be touched on
					// the UI thread.
					mHandler.post(new Runnable() {
						public void run() {
							mProgressDialog.setProgress(progress);
						}
					});
				}
			}
			os.close();
			is.close();
			// Install runs on the UI thread after the file has been written and both streams
			// closed.
			mHandler.post(new Runnable() {
				public void run() {
					mProgressDialog.dismiss();
					install(file);
				}
			});
		} catch (IOException e) {
			e.printStackTrace();
			fail(R.string.upgrade_downLoad_error_network);
		}
	}

	/**
	 * External storage when mounted with room for the file, else the app's files; null when
	 * neither has room.
	 */
	private File getApkFile(long length) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File dir = Environment.getExternalStorageDirectory();
			// Needs strictly more usable space than the reported length; otherwise the app's files
			// directory is tried.
			if (length < dir.getUsableSpace()) {
				return new File(dir, APK_NAME);
			}
		}
		File dir = getFilesDir();
		if (length < dir.getUsableSpace()) {
			return new File(dir, APK_NAME);
		}
		return null;
	}

	private void install(File file) {
		// Made readable by all because the package installer runs in another process and must open
		// the file from the app's files.
		file.setReadable(true, false);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		startActivity(intent);
		finish();
	}

	/**
	 * Called from the worker thread, including the IOException path, so the dialog, toast and
	 * finish are all posted to the UI thread.
	 */
	private void fail(final int msgRes) {
		mHandler.post(new Runnable() {
			public void run() {
				mProgressDialog.dismiss();
				QYUtils.notifyByToast(MyUpdateActivity.this, msgRes);
				finish();
			}
		});
	}
}
