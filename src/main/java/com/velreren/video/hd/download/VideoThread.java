/*
 * Downloads one byte range of a remote file into a local file on its own thread. It requests bytes
 * from currentPosition to endPosition and writes them at the same offset through RandomAccessFile.
 * currentPosition grows as each chunk is written, so other threads can poll getCurrentPosition or
 * getCurrentSize while it runs. stopLoading sets a flag that the read loop checks between chunks
 * and the retry loop before each request; a failed request is retried after a pause.
 * When the range finishes, or was already finished at start, isCompletely becomes true and a
 * completion Intent is broadcast through the given Context.
 */
package com.velreren.video.hd.download;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class VideoThread extends Thread {
	private volatile long currentPosition;
	private long startPosition;
	private long endPosition;
	private URL mURL;
	private volatile boolean isStop;
	private File file;
	private volatile boolean isCompletely;
	private Context context;

	public VideoThread(long startPosition, long currentPosition,
			long endPosition, File file, URL mURL, Context context) {
		this.startPosition = startPosition;
		this.currentPosition = currentPosition;
		this.endPosition = endPosition;
		this.file = file;
		this.mURL = mURL;
		this.context = context;
	}

	@Override
	public void run() {
		// A range that is already covered, for example currentPosition 500 with endPosition 500,
		// skips the network and reports completion at once.
		if (currentPosition < endPosition) {
			InputStream is = null;
			RandomAccessFile rfile = null;
			boolean keepTrying = true;

			download: while (keepTrying && !this.isStop) {
				try {

					HttpURLConnection httpcon = (HttpURLConnection) this.mURL
							.openConnection();
					httpcon.setRequestMethod("GET");
					httpcon.setRequestProperty("Connection", "Keep-Alive");
					httpcon.setConnectTimeout(5000);
					httpcon.setReadTimeout(50000);
					// The Range end is inclusive, so currentPosition 100 with endPosition 199 asks
					// for 100 bytes. Because currentPosition advances with each write, a retry
					// after an IOException asks only for the bytes still missing.
					httpcon.setRequestProperty("Range", "bytes="
							+ this.currentPosition + "-" + this.endPosition);
					is = httpcon.getInputStream();
					rfile = new RandomAccessFile(this.file, "rwd");
					rfile.seek(currentPosition);
					byte[] buff = new byte[1024];
					int length = 0;

					if (is != null) {
						while ((length = is.read(buff)) != -1) {
							if (this.isStop) {
								isCompletely = false;
								// stopped: leave the retry loop without reporting completion
								break download;
							}
							rfile.write(buff, 0, length);
							this.currentPosition += length;
						}
					}
					httpcon.disconnect();
					isCompletely = true;

					Intent intent = new Intent();
					intent.setAction("com.android.qiyi.ACTION_COMPLETE");
					context.sendBroadcast(intent);

					break;

				} catch (VideoException e) {
					isCompletely = false;
					keepTrying = false;
				} catch (IOException e1) {
					// retry the range request from the current position after a pause, unless
					// stopped meanwhile
					isCompletely = false;
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e3) {
						keepTrying = false;
					}
				} finally {
					try {
						if (is != null) {
							is.close();
						}
						if (rfile != null) {
							rfile.close();
						}
					} catch (IOException e2) {
					}
				}
			}
			// Reached after a stop, after a VideoException, or after a finished range, and only
			// the finished case has broadcast the Intent.
			Log.i("STOP", "have---stop");
		} else {
			isCompletely = true;

			Intent intent = new Intent();
			intent.setAction("com.android.qiyi.ACTION_COMPLETE");
			context.sendBroadcast(intent);
		}

	}

	public long getCurrentPosition() {
		return currentPosition;
	}

	public long getStartPosition() {
		return startPosition;
	}

	public long getEndPosition() {
		return endPosition;
	}

	/**
	 * Bytes written so far in this range: startPosition 0 with currentPosition 4096 gives 4096.
	 */
	public synchronized long getCurrentSize() {
		return currentPosition - startPosition;
	}

	public boolean isCompletelyDownLoad() {
		return isCompletely;
	}

	public void stopLoading() {
		isStop = true;
	}
}
