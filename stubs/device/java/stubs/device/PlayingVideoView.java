/*
 * Part of the device stand-in: the phone's video playback behind android.widget.VideoView (the MP4
 * player's view), where Robolectric's VideoView only records its calls. It plays the way the FFMpegPlayer
 * stand-in plays a stream: setVideoPath or setVideoURI opens the source on a worker thread (HTTP through
 * the http.proxyHost setting, or a local file) and learns its length; the duration is that length at the
 * nominal rate of 1 Mbit/s. Then the prepared listener is called on the main looper, and a start() made
 * before that begins playing. While started, the position follows the main looper's clock; pause and
 * seekTo are honoured, and at the end the completion listener is called. A source that can't be read
 * calls the error listener. Registered as a shadow by the device (Device) and the tests.
 */
package stubs.device;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVideoView;

@Implements(VideoView.class)
public class PlayingVideoView extends ShadowVideoView {

	/** Nominal stream rate for turning bytes into play time: 1 Mbit/s, as the FFMpegPlayer stand-in's. */
	private static final int NOMINAL_BYTE_RATE = 125000;
	private static final int TIMEOUT = 10000;

	private final Handler main = new Handler(Looper.getMainLooper());
	private final Runnable end = this::complete;
	/** Counts the sources opened, so that a reader of an earlier one is ignored. */
	private int opened;
	private boolean prepared, playing, startWhenPrepared;
	/** The duration; the position at the clock time since; a seek asked for before prepared. */
	private int length, position, seekWhenPrepared;
	private long since;

	@Implementation
	protected void setVideoPath(String path) {
		super.setVideoPath(path);
		open(path);
	}

	@Implementation
	protected void setVideoURI(Uri uri) {
		super.setVideoURI(uri);
		open(uri.toString());
	}

	@Implementation
	protected void start() {
		super.start();
		startWhenPrepared = !prepared;
		if (prepared && !playing) {
			position = position < length ? position : 0;
			playing = true;
			since = SystemClock.uptimeMillis();
			main.postDelayed(end, length - position);
		}
	}

	@Implementation
	protected void pause() {
		super.pause();
		startWhenPrepared = false;
		if (playing) {
			position = getCurrentPosition();
			playing = false;
			main.removeCallbacks(end);
		}
	}

	@Implementation
	protected void seekTo(int msec) {
		super.seekTo(msec);
		if (!prepared) {
			seekWhenPrepared = msec;
			return;
		}
		position = Math.max(0, Math.min(msec, length));
		since = SystemClock.uptimeMillis();
		if (playing) {
			main.removeCallbacks(end);
			main.postDelayed(end, length - position);
		}
	}

	@Implementation
	protected int getCurrentPosition() {
		return playing ? (int) Math.min(length, position + SystemClock.uptimeMillis() - since) : position;
	}

	@Implementation
	protected int getDuration() {
		return prepared ? length : -1;
	}

	@Implementation
	protected boolean isPlaying() {
		return playing;
	}

	@Implementation
	protected void stopPlayback() {
		super.stopPlayback();
		release();
	}

	private void release() {
		opened++;
		prepared = playing = startWhenPrepared = false;
		position = seekWhenPrepared = 0;
		main.removeCallbacks(end);
	}

	private void open(String source) {
		release();
		int id = opened;
		Thread reader = new Thread(() -> {
			long bytes = length(source);
			main.post(() -> {
				if (id == opened) {
					prepared(bytes);
				}
			});
		}, "video view source");
		reader.setDaemon(true);
		reader.start();
	}

	/** The source's length in bytes: a file's, or an HTTP body's (Content-Length, else read through); -1 when unreadable. */
	private static long length(String source) {
		try {
			if (!source.matches("[a-z]+:.*") || source.startsWith("file:")) {
				File file = new File(source.startsWith("file:") ? Uri.parse(source).getPath() : source);
				return file.isFile() ? file.length() : -1;
			}
			URLConnection con = new URL(source).openConnection();
			con.setConnectTimeout(TIMEOUT);
			con.setReadTimeout(TIMEOUT);
			if (con instanceof HttpURLConnection && ((HttpURLConnection) con).getResponseCode() >= 400) {
				return -1;
			}
			long bytes = con.getContentLengthLong();
			if (bytes < 0) {
				bytes = 0;
				try (InputStream in = con.getInputStream()) {
					byte[] buffer = new byte[64 * 1024];
					for (int n; (n = in.read(buffer)) > 0;) {
						bytes += n;
					}
				}
			}
			if (con instanceof HttpURLConnection) {
				((HttpURLConnection) con).disconnect();
			}
			return bytes;
		} catch (IOException | IllegalArgumentException e) {
			return -1;
		}
	}

	private void prepared(long bytes) {
		if (bytes < 0) {
			if (getOnErrorListener() != null) {
				getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
			}
			return;
		}
		prepared = true;
		length = (int) (bytes * 1000 / NOMINAL_BYTE_RATE);
		boolean start = startWhenPrepared;
		if (getOnPreparedListener() != null) {
			getOnPreparedListener().onPrepared(null);
		}
		if (seekWhenPrepared > 0) {
			seekTo(seekWhenPrepared);
			seekWhenPrepared = 0;
		}
		if (start) {
			start();
		}
	}

	private void complete() {
		position = length;
		playing = false;
		if (getOnCompletionListener() != null) {
			getOnCompletionListener().onCompletion(null);
		}
	}
}
