/*
 * The player's horizontal episode selector: a Gallery that hands item clicks to a
 * QYAdapterView.OnItemClickListener, tells a ScrollCompleteListener when a user scroll or fling has
 * come to rest, and can be kept moving from a worker thread by doWork until mIsStop is set.
 */
package com.velreren.video.hd.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

public class QYGallery extends Gallery implements QYAdapterView<SpinnerAdapter> {

	/**
	 * Pause between two checks of whether the items still move, and between two steps of doWork.
	 */
	private static final int SETTLE_CHECK_DELAY = 50;
	private static final int MOVE_INTERVAL = 500;

	public interface ScrollCompleteListener {
		void onScrollComplete();
	}

	/**
	 * Set from another thread to end a running doWork; doWork clears it again when it returns.
	 */
	public volatile boolean mIsStop;

	private ScrollCompleteListener mScrollCompleteListener;
	private boolean mUserScrolled;
	private int mLastFirstPosition;
	private int mLastLeft;

	/**
	 * Compares where the items are now with the last check; once they stay put the scroll is
	 * complete, otherwise it looks again a little later.
	 */
	private final Runnable mSettleChecker = new Runnable() {
		public void run() {
			View first = getChildAt(0);
			int left = first != null ? first.getLeft() : 0;
			if (left == mLastLeft && getFirstVisiblePosition() == mLastFirstPosition) {
				if (mScrollCompleteListener != null) {
					mScrollCompleteListener.onScrollComplete();
				}
			} else {
				mLastLeft = left;
				mLastFirstPosition = getFirstVisiblePosition();
				postDelayed(this, SETTLE_CHECK_DELAY);
			}
		}
	};

	public QYGallery(Context context) {
		super(context);
	}

	public QYGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QYGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnItemClickListener(final QYAdapterView.OnItemClickListener listener) {
		super.setOnItemClickListener(listener == null ? null : new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemClick(QYGallery.this, view, position, id);
			}
		});
	}

	public void setScrollCompleteListener(ScrollCompleteListener listener) {
		mScrollCompleteListener = listener;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		mUserScrolled = true;
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		mUserScrolled = true;
		return super.onFling(e1, e2, velocityX, velocityY);
	}

	/**
	 * When a touch that scrolled ends, the gallery may still fling and snap; the checker waits
	 * for the items to stop before telling the listener.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = super.onTouchEvent(event);
		int action = event.getAction();
		if (mUserScrolled && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			mUserScrolled = false;
			mLastLeft = Integer.MIN_VALUE;
			removeCallbacks(mSettleChecker);
			postDelayed(mSettleChecker, SETTLE_CHECK_DELAY);
		}
		return handled;
	}

	/**
	 * Runs on a worker thread: every MOVE_INTERVAL ms moves the selection one item towards the
	 * side of the gallery where v lies (left of its centre: back, otherwise forward), until
	 * mIsStop is set.
	 */
	public void doWork(final View v) {
		Runnable step = new Runnable() {
			public void run() {
				int[] viewAt = new int[2];
				int[] galleryAt = new int[2];
				v.getLocationOnScreen(viewAt);
				getLocationOnScreen(galleryAt);
				boolean back = viewAt[0] + v.getWidth() / 2 < galleryAt[0] + getWidth() / 2;
				int keyCode = back ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT;
				onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
			}
		};
		while (!mIsStop) {
			post(step);
			try {
				Thread.sleep(MOVE_INTERVAL);
			} catch (InterruptedException e) {
				break;
			}
		}
		mIsStop = false;
	}
}
