/*
 * Stand-in for the native ffmpeg player (a JNI decoder that drew the stream on the SurfaceHolder and
 * played its sound), with the MediaPlayer-like members FFMpegMovieViewAndroid and QYTSPlayer use.
 * It decodes nothing. prepare() opens the data source on a worker thread with URLConnection
 * (HttpURLConnection for http:, so the http.proxyHost setting applies) and reads it through.
 * Times come from byte counts at NOMINAL_BYTE_RATE; the picture size from an MPEG-2 video sequence
 * header near the start of the stream (0 x 0 when there is none). Callbacks arrive on the looper of
 * the thread that created the player:
 * - onError(ERROR_IO, HTTP code or -1) when the source can't be read, onError(ERROR_NO_SOURCE, -1)
 *   when it is no URL;
 * - onVideoSizeChanged (size known only) and onPrepared once the length is known: from
 *   Content-Length after the first HEAD_SIZE bytes, otherwise at the end of the stream;
 * - onBufferingUpdate with the share read so far, the last one 100;
 * - while started, the position follows the clock up to what has been read, and at the end of the
 *   stream onCompletion(COMPLETION_END);
 * - stop() ends reading and playing and reports onCompletion(COMPLETION_STOPPED): the decoder quit
 *   and is ready for a new source.
 */
package com.media.ffmpeg;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class FFMpegPlayer {

	/** onError's what: the source could not be read / the source is no URL. */
	public static final int ERROR_IO = 0;
	public static final int ERROR_NO_SOURCE = 1;
	/** onCompletion's status: the stream played to its end / the player was stopped. */
	public static final int COMPLETION_END = 0;
	public static final int COMPLETION_STOPPED = 1;

	/** Nominal stream rate for turning bytes into play time: 1 Mbit/s. */
	private static final int NOMINAL_BYTE_RATE = 125000;
	private static final int TIMEOUT = 10000;
	private static final int TICK = 200;
	/** How much of the start of the stream is searched for the picture size. */
	private static final int HEAD_SIZE = 64 * 1024;

	public interface OnPreparedListener {
		void onPrepared(FFMpegPlayer mp);
	}

	public interface OnCompletionListener {
		void onCompletion(FFMpegPlayer mp, int status);
	}

	public interface OnErrorListener {
		boolean onError(FFMpegPlayer mp, int what, int extra);
	}

	public interface OnBufferingUpdateListener {
		void onBufferingUpdate(FFMpegPlayer mp, int percent);
	}

	public interface OnSeekCompleteListener {
		void onSeekComplete(FFMpegPlayer mp);
	}

	public interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(FFMpegPlayer mp, int width, int height);
	}

	private final Handler mHandler;
	private String mPath;
	/** The surface the decoder drew on; nothing is drawn here. */
	private SurfaceHolder mHolder;
	/** Raised by prepare, stop, reset and release: callbacks of an earlier session are dropped. */
	private volatile int mSession;
	private volatile URLConnection mConnection;
	private boolean mPrepared;
	private boolean mStarted;
	/** True once the whole stream has been read. */
	private boolean mLoaded;
	private long mBytesRead;
	private int mDuration;
	private int mPosition;
	private long mLastTick;
	private int mVideoWidth;
	private int mVideoHeight;

	private OnPreparedListener mOnPreparedListener;
	private OnCompletionListener mOnCompletionListener;
	private OnErrorListener mOnErrorListener;
	private OnBufferingUpdateListener mOnBufferingUpdateListener;
	private OnSeekCompleteListener mOnSeekCompleteListener;
	private OnVideoSizeChangedListener mOnVideoSizeChangedListener;

	/**
	 * Moves the position on while playing and reports the end once everything read has been
	 * played.
	 */
	private final Runnable mTick = new Runnable() {
		public void run() {
			boolean ended;
			synchronized (FFMpegPlayer.this) {
				if (!mStarted || !mPrepared) {
					return;
				}
				advance();
				ended = mLoaded && mPosition >= mDuration;
				if (ended) {
					mStarted = false;
				}
			}
			if (!ended) {
				mHandler.postDelayed(this, TICK);
			} else if (mOnCompletionListener != null) {
				mOnCompletionListener.onCompletion(FFMpegPlayer.this, COMPLETION_END);
			}
		}
	};

	public FFMpegPlayer() {
		Looper looper = Looper.myLooper();
		mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
	}

	public void setDataSource(String path) throws IOException, IllegalArgumentException, IllegalStateException {
		mPath = path;
	}

	public void setDisplay(SurfaceHolder holder) {
		mHolder = holder;
	}

	/**
	 * Starts reading the source; the outcome comes later through the listeners.
	 */
	public void prepare() throws IOException, IllegalStateException {
		final int session;
		final String path = mPath;
		synchronized (this) {
			session = ++mSession;
			mPrepared = false;
			mLoaded = false;
			mBytesRead = 0;
		}
		Thread loader = new Thread(new Runnable() {
			public void run() {
				load(path, session);
			}
		}, "FFMpegPlayer");
		loader.setDaemon(true);
		loader.start();
	}

	/**
	 * A start before prepared takes effect once prepared; a start after the end plays again from 0.
	 */
	public synchronized void start() throws IllegalStateException {
		if (mStarted) {
			return;
		}
		if (mPrepared && mLoaded && mPosition >= mDuration) {
			mPosition = 0;
		}
		mStarted = true;
		mLastTick = SystemClock.uptimeMillis();
		if (mPrepared) {
			mHandler.postDelayed(mTick, TICK);
		}
	}

	public void pause() throws IllegalStateException {
		synchronized (this) {
			advance();
			mStarted = false;
		}
		mHandler.removeCallbacks(mTick);
	}

	public void seekTo(int msec) throws IllegalStateException {
		final int session;
		synchronized (this) {
			advance();
			mPosition = Math.max(0, mPrepared ? Math.min(msec, mDuration) : msec);
			session = mSession;
		}
		post(session, new Runnable() {
			public void run() {
				if (mOnSeekCompleteListener != null) {
					mOnSeekCompleteListener.onSeekComplete(FFMpegPlayer.this);
				}
			}
		});
	}

	public void stop() throws IllegalStateException {
		final OnCompletionListener listener = mOnCompletionListener;
		end();
		mHandler.post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onCompletion(FFMpegPlayer.this, COMPLETION_STOPPED);
				}
			}
		});
	}

	public void reset() {
		end();
		synchronized (this) {
			mPath = null;
			mLoaded = false;
			mBytesRead = 0;
			mDuration = 0;
			mPosition = 0;
			mVideoWidth = 0;
			mVideoHeight = 0;
		}
	}

	public void release() {
		end();
		mHolder = null;
		mOnPreparedListener = null;
		mOnCompletionListener = null;
		mOnErrorListener = null;
		mOnBufferingUpdateListener = null;
		mOnSeekCompleteListener = null;
		mOnVideoSizeChangedListener = null;
	}

	public synchronized boolean isPlaying() {
		return mStarted && mPrepared;
	}

	public synchronized int getDuration() {
		return mDuration;
	}

	public synchronized int getCurrentPosition() {
		advance();
		return mPosition;
	}

	public synchronized int getVideoWidth() {
		return mVideoWidth;
	}

	public synchronized int getVideoHeight() {
		return mVideoHeight;
	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	public void setOnCompletionListener(OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	public void setOnErrorListener(OnErrorListener listener) {
		mOnErrorListener = listener;
	}

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
		mOnBufferingUpdateListener = listener;
	}

	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		mOnSeekCompleteListener = listener;
	}

	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
		mOnVideoSizeChangedListener = listener;
	}

	/**
	 * Stops playing and reading; whatever the old session still posts is dropped.
	 */
	private void end() {
		synchronized (this) {
			advance();
			mSession++;
			mStarted = false;
			mPrepared = false;
		}
		mHandler.removeCallbacks(mTick);
		URLConnection connection = mConnection;
		if (connection instanceof HttpURLConnection) {
			((HttpURLConnection) connection).disconnect();
		}
	}

	/**
	 * Called holding the lock: adds the time since the last call while playing, but never past
	 * what has been read.
	 */
	private void advance() {
		long now = SystemClock.uptimeMillis();
		if (mStarted && mPrepared) {
			int buffered = mLoaded ? mDuration : toMillis(mBytesRead);
			mPosition = (int) Math.max(mPosition, Math.min(mPosition + now - mLastTick, buffered));
		}
		mLastTick = now;
	}

	private static int toMillis(long bytes) {
		return (int) Math.min(Integer.MAX_VALUE, bytes * 1000 / NOMINAL_BYTE_RATE);
	}

	/**
	 * Worker thread: reads the source through, announcing it prepared and reporting buffering.
	 */
	private void load(String path, int session) {
		URLConnection connection;
		try {
			connection = new URL(path).openConnection();
		} catch (MalformedURLException e) {
			postError(session, ERROR_NO_SOURCE, -1);
			return;
		} catch (IOException e) {
			postError(session, ERROR_IO, -1);
			return;
		}
		mConnection = connection;
		try {
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (connection instanceof HttpURLConnection) {
				int code = ((HttpURLConnection) connection).getResponseCode();
				if (code != HttpURLConnection.HTTP_OK) {
					postError(session, ERROR_IO, code);
					return;
				}
			}
			long length = connection.getContentLengthLong();
			byte[] head = new byte[HEAD_SIZE];
			byte[] buffer = new byte[8192];
			long read = 0;
			int percent = -1;
			boolean announced = false;
			InputStream in = connection.getInputStream();
			try {
				int n;
				while (session == mSession && (n = in.read(buffer)) != -1) {
					if (read < HEAD_SIZE) {
						System.arraycopy(buffer, 0, head, (int) read, (int) Math.min(n, HEAD_SIZE - read));
					}
					read += n;
					synchronized (this) {
						mBytesRead = read;
					}
					if (!announced && length > 0 && read >= Math.min(length, HEAD_SIZE)) {
						announced = true;
						announce(session, head, (int) Math.min(read, HEAD_SIZE), length);
					}
					if (length > 0 && Math.min(read * 100 / length, 100) != percent) {
						percent = (int) Math.min(read * 100 / length, 100);
						postBuffering(session, percent);
					}
				}
			} finally {
				in.close();
			}
			if (session != mSession) {
				return;
			}
			if (!announced) {
				announce(session, head, (int) Math.min(read, HEAD_SIZE), read);
			}
			synchronized (this) {
				mLoaded = true;
				mDuration = toMillis(read);
			}
			if (percent != 100) {
				postBuffering(session, 100);
			}
		} catch (IOException e) {
			postError(session, ERROR_IO, -1);
		} finally {
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).disconnect();
			}
		}
	}

	private void announce(int session, byte[] head, int headLength, long length) {
		synchronized (this) {
			readPictureSize(head, headLength);
			mDuration = toMillis(length);
		}
		post(session, new Runnable() {
			public void run() {
				if (mVideoWidth > 0 && mVideoHeight > 0 && mOnVideoSizeChangedListener != null) {
					mOnVideoSizeChangedListener.onVideoSizeChanged(FFMpegPlayer.this, mVideoWidth, mVideoHeight);
				}
				synchronized (FFMpegPlayer.this) {
					mPrepared = true;
					mLastTick = SystemClock.uptimeMillis();
					if (mStarted) {
						mHandler.postDelayed(mTick, TICK);
					}
				}
				if (mOnPreparedListener != null) {
					mOnPreparedListener.onPrepared(FFMpegPlayer.this);
				}
			}
		});
	}

	/**
	 * Looks for an MPEG-2 video sequence header (00 00 01 B3), whose next three bytes hold the
	 * 12-bit width and 12-bit height.
	 */
	private void readPictureSize(byte[] head, int length) {
		for (int i = 0; i + 6 < length; i++) {
			if (head[i] == 0 && head[i + 1] == 0 && head[i + 2] == 1 && (head[i + 3] & 0xFF) == 0xB3) {
				mVideoWidth = ((head[i + 4] & 0xFF) << 4) | ((head[i + 5] & 0xFF) >> 4);
				mVideoHeight = ((head[i + 5] & 0x0F) << 8) | (head[i + 6] & 0xFF);
				return;
			}
		}
	}

	private void postBuffering(int session, final int percent) {
		post(session, new Runnable() {
			public void run() {
				if (mOnBufferingUpdateListener != null) {
					mOnBufferingUpdateListener.onBufferingUpdate(FFMpegPlayer.this, percent);
				}
			}
		});
	}

	private void postError(int session, final int what, final int extra) {
		post(session, new Runnable() {
			public void run() {
				if (mOnErrorListener != null) {
					mOnErrorListener.onError(FFMpegPlayer.this, what, extra);
				}
			}
		});
	}

	/**
	 * Runs the callback on the player's looper unless its session has ended by then.
	 */
	private void post(final int session, final Runnable callback) {
		mHandler.post(new Runnable() {
			public void run() {
				if (session == mSession) {
					callback.run();
				}
			}
		});
	}
}
