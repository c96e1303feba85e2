/*
 * Shows a horizontal row of text items that the user can tap to select and drag or fling sideways.
 * Items are added as TextViews that are kept both as children and in a parallel list, and
 * setSelectedItem marks one item and notifies the listener. All touches go through a
 * GestureDetector: onDown selects the item under the finger, and the first onScroll after a down
 * moves the left edge by the drag distance. A fling starts FlingRunnable, which re-lays out the
 * bar on every frame by a clamped delta until its Scroller finishes. Nothing here assigns
 * mFirstPosition, so positions equal child indices.
 */
package com.velreren.video.hd.utils;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.velreren.video.hd.R;

import java.util.ArrayList;
import java.util.List;

public class FlickBar extends LinearLayout implements OnGestureListener {

	private Context mContext;
	/**
	 * Holds only views created by addItem, in the same order as they are added as children;
	 * setSelectedItem indexes this list.
	 */
	private List<TextView> items;

	private static final String TAG = "FlickBar";
	/**
	 * Used only by startUsingDistance as the scroll duration in milliseconds.
	 */
	private int mAnimationDuration = 400;
	/**
	 * A Rect allocated lazily and reused by pointToPosition, so hit tests do not allocate on every
	 * touch.
	 */
	private Rect mTouchFrame;
	private GestureDetector mGestureDetector;
	private AdapterView.OnItemSelectedListener mItemSelectedListener;

	/**
	 * Set to stop an ongoing fling
	 */
	private boolean mShouldStopFling;

	/**
	 * Runnable driving the fling animation
	 */
	private FlingRunnable mFlingRunnable = new FlingRunnable();
	private Scroller mScroller;

	/**
	 * The view at position mSelectedPosition
	 */
	private View mSelectedChild;

	/**
	 * First screen position 
	 */
	private int mFirstPosition;

	/**
	 * Currently selected item
	 */
	private int mSelectedPosition;

	/**
	 * The position of the item that received the user's down touch.
	 */
	private int mDownTouchPosition;

	/**
	 * True until the first scroll after a down event
	 */
	private boolean mIsFirstScroll;

	public FlickBar(Context context) {
		// The two-argument constructor has already set mContext and created the list and the
		// gesture detector.
		this(context, null);
		mContext = context;
	}

	public FlickBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		items = new ArrayList<TextView>();
		QYUtils.printLog(TAG, "FlickBar mGestureDetector create");
		mGestureDetector = new GestureDetector(context, this);
		mGestureDetector.setIsLongpressEnabled(true);
	}

	@Override
	public void dispatchSetPressed(boolean pressed) {
		super.dispatchSetPressed(pressed);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	/****************** for external invoke ************************/
	/**
	 * set the selected item by passing its index
	 * @param index 
	 */
	public void setSelectedItem(int index) {
		if (mSelectedChild != null) {
			mSelectedChild.setSelected(false);
		}
		// The index must lie within items, or List.get throws IndexOutOfBoundsException.
		View child = items.get(index);
		child.setSelected(true);
		if (mItemSelectedListener != null) {
			// The parent argument is null, and addItem never assigns an id, so items created there
			// report View.NO_ID.
			mItemSelectedListener.onItemSelected(null, child, index, child.getId());
		}
		// Remembering the child lets the next selection clear this one's selected state.
		mSelectedChild = child; //如果子view被点击，那么选择的item应该更改。
	}

	public void addItem(String itemData) {
		TextView textView = new TextView(mContext);
		// Each item wraps its text, has a 5-pixel left margin and is centred vertically in the
		// bar.
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.leftMargin = 5;
		params.gravity = Gravity.CENTER_VERTICAL;
		textView.setLayoutParams(params);
		textView.setBackgroundResource(R.drawable.flickbutton_bg_center);
		textView.setText(itemData);
		items.add(textView);
		addView(textView, params);
	}

	/**
	 * add items to LinearLayout
	 * @param items items to add
	 */
	public void setItems(List<String> items) {
		// Appends to any existing items without clearing them first.
		for (String item : items) {
			addItem(item);
		}
	}

	public void setItemSelectedListener(AdapterView.OnItemSelectedListener l) {
		mItemSelectedListener = l;
	}

	/**
	 * Moves the selected and focusable state to the child at mSelectedPosition; the old child
	 * loses both only when a new child exists.
	 */
	private void updateSelectedItemMetadata() {
		View oldSelectedChild = mSelectedChild;
		View child = getChildAt(mSelectedPosition);
		mSelectedChild = child;
		if (child != null) {
			child.setSelected(true);
			child.setFocusable(true);
			if (hasFocus()) {
				child.requestFocus();
			}
			if (oldSelectedChild != null) {
				oldSelectedChild.setSelected(false);
				oldSelectedChild.setFocusable(false);
			}
		}
	}

	private void onCancel() {
	}

	private void onUp(MotionEvent ev) {
		mDownTouchPosition = this.pointToPosition((int) ev.getX(), (int) ev.getY());
		if (mDownTouchPosition >= 0) {
			// With mFirstPosition at 0, the hit child index is used directly as the item index.
			int selection = mDownTouchPosition - mFirstPosition;
			setSelectedItem(selection);
		}
	}

	/**
	 * Maps a point to a position in the list.
	 * @param x
	 * @param y
	 * @return the position of the visible child under the point,
	 *  relative to this view, or -1 if the point does not fall on a list item
	 */
	private int pointToPosition(int x, int y) {
		Rect frame = mTouchFrame;
		if (frame == null) {
			mTouchFrame = new Rect();
			frame = mTouchFrame;
		}

		final int count = getChildCount();
		// Scans from the last child so that, where children overlap, the one drawn on top wins;
		// event and hit-rect coordinates are both relative to this view.
		for (int i = count - 1; i >= 0; i--) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.VISIBLE) {
				child.getHitRect(frame);
				if (frame.contains(x, y)) {
					return mFirstPosition + i;
				}
			}
		}
		return -1;
	}

	private int getCenterOfBar() {
		//center position=(right-left)/2+left
		QYUtils.printLog(TAG, "width: " + getWidth() + " left: " + getPaddingLeft() + " right:" + getPaddingRight());
		// Horizontal midpoint of the padded content: width 400 with padding 10 left and 30 right
		// gives 360 / 2 + 10 = 190.
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
	}

	/************** methods for gesture *********************/

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Because onDown returns true, the detector keeps receiving the rest of the gesture,
		// including scroll and fling.
		boolean retValue = mGestureDetector.onTouchEvent(event);
		return retValue;
	}

	@Override
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
		//滑动开始
		QYUtils.printLog(TAG, "start scroll");
		if (mScroller == null) {
			mScroller = new Scroller(mContext);
		}

		// The velocity is negated, so a rightward fling, with positive velocityX, starts the
		// runnable with a negative velocity.
		mFlingRunnable.startUsingVelocity((int) -velocityX);
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		mDownTouchPosition = this.pointToPosition((int) e.getX(), (int) e.getY());
		if (mDownTouchPosition >= 0) {
			int selection = mDownTouchPosition - mFirstPosition;
			setSelectedItem(selection);
		}
		// Re-arms onScroll so the next drag moves the left edge once.
		mIsFirstScroll = true;
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		QYUtils.printLog(TAG, "center bar positon:" + getCenterOfBar());
		// e1 is the down event, so this is the total drag so far; it is positive when the finger
		// moved left.
		int distanceExactX = (int) (e1.getX() - e2.getX());
		// Keeps ancestors from taking over the gesture once the user drags the bar.
		getParent().requestDisallowInterceptTouchEvent(true);

		if (mIsFirstScroll) {
			int newRight = getRight();
			// Only the left edge moves, so the bar is resized rather than shifted: a drag right
			// from x 100 to x 130 gives -30, which moves the left edge 30 pixels right.
			int newLeft = getLeft() - distanceExactX;
			int newTop = getTop();
			int newBottom = getBottom();
			layout(newLeft, newTop, newRight, newBottom);
		}
		mIsFirstScroll = false;
		QYUtils.printLog(TAG, "onScroll() e1 x:" + e1.getX() + " e2:" + e2.getX() + " distanceX:" + distanceX);
		return true;
	}

	/*
	 * Responsible for fling behavior. Use {@link #startUsingVelocity(int)} to
	 * initiate a fling. Each frame of the fling is handled in {@link #run()}.
	 * A FlingRunnable will keep re-posting itself until the fling is done.
	 *
	 */
	private class FlingRunnable implements Runnable {
		/*
		 * Tracks the decay of a fling scroll
		 */
		private Scroller mScroller;

		/*
		 * X value reported by mScroller on the previous fling
		 */
		private int mLastFlingX;

		public FlingRunnable() {
			// This Scroller belongs to the runnable and is separate from the outer mScroller that
			// onFling creates.
			mScroller = new Scroller(getContext());
		}

		private void startCommon() {
			// Remove any pending flings
			removeCallbacks(this);
		}

		public void startUsingVelocity(int initialVelocity) {
			if (initialVelocity == 0)
				return;

			startCommon();
			// A negative velocity starts at Integer.MAX_VALUE so x can fall without reaching the 0
			// floor; a positive one starts at 0 and rises.
			int initialX = initialVelocity < 0 ? Integer.MAX_VALUE : 0;
			mLastFlingX = initialX;
			mScroller.fling(initialX, 0, initialVelocity, 0, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
			post(this);
		}

		public void startUsingDistance(int distance) {
			if (distance == 0)
				return;

			startCommon();

			mLastFlingX = 0;
			// Scrolls from 0 to -distance over mAnimationDuration (400 ms); each frame in run
			// converts the change into a layout delta.
			mScroller.startScroll(0, 0, -distance, 0, mAnimationDuration);
			post(this);
		}

		public void stop(boolean scrollIntoSlots) {
			// Removing pending posts first ensures no queued frame runs after the scroller is
			// forced to finish.
			removeCallbacks(this);
			endFling(scrollIntoSlots);
		}

		private void endFling(boolean scrollIntoSlots) {
			/*
			 * Force the scroller's status to finished (without setting its
			 * position to the end)
			 */
			mScroller.forceFinished(true);
		}

		public void run() {
			mShouldStopFling = false;

			final Scroller scroller = mScroller;
			// Advances the scroller to the current time; it returns false once the fling or scroll
			// has ended.
			boolean more = scroller.computeScrollOffset();
			final int x = scroller.getCurrX();

			// Flip sign to convert finger direction to list
			// items direction (e.g. finger moving down means
			// list is moving towards the top)
			int delta = mLastFlingX - x;

			if (delta > 0) {
				// Moving towards the left. Use first view as mDownTouchPosition
				mDownTouchPosition = mFirstPosition;

				// Don't fling more than 1 screen
				delta = Math.min(getWidth() - getPaddingLeft() - getPaddingRight() - 1, delta);
			} else {
				// Moving towards the right. Use last view as mDownTouchPosition
				int offsetToLast = getChildCount() - 1;

				mDownTouchPosition = mFirstPosition + offsetToLast;

				// Don't fling more than 1 screen
				delta = Math.max(-(getWidth() - getPaddingRight() - getPaddingLeft() - 1), delta);
			}

			int newLeft = getLeft() + delta;
			int newTop = getTop();
			int newRight = getRight() + delta;
			int newBottom = getBottom();

			// Both side edges move by delta, so the bar shifts and keeps its width; top and bottom
			// stay where they are.
			layout(newLeft, newTop, newRight, newBottom);
			// Reposts itself for the next frame until the scroller reports no more movement; the
			// last frame calls endFling.
			if (more && !mShouldStopFling) {
				mLastFlingX = x;
				post(this);
			} else {
				endFling(true);
			}
		}

	}

}
