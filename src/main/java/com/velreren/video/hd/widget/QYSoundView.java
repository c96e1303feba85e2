/*
 * Draws a fixed 80 by 20 pixel volume control shaped as a right triangle that rises to the right,
 * with a green wedge painted over a grey one to show the current level. The level is an integer
 * from 0 to getMax(). Touch drags set it from the finger's x position, setVolumn sets it directly,
 * and either change triggers a redraw through invalidate. A registered listener receives the
 * current level on every touch event the view gets, not only on moves.
 */
package com.velreren.video.hd.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class QYSoundView extends View {
	
	private static final String TAG = "QYSoundView";
	private Paint mPaint;
	private String mText;
	private int mAscent;
	/**
	 * Every constructor runs initLabelView, which sets this to 10, so the initial value of 50
	 * never takes effect.
	 */
	private int mProgress = 50;
	
	private int maxVolumn = 16;
	
	/**
	 * Inset in pixels used only when mapping a touch x to a level; it is separate from the 3-pixel
	 * view padding set in initLabelView.
	 */
	private int padding = 2;
	
	private Path mBgPath;
	private Path mProgressPath;
	
	public interface OnProgressChangeListener{
		public void onProgressChanged(View seekBar, int progress);
	}
	
	private OnProgressChangeListener listener;
	
	public void setOnProgressChangeListener(OnProgressChangeListener l){
		this.listener=l;
	}
	
	public int getBarWidth(){
		return 80;
	}
	
	public int getBarHeight(){
		return 20;
	}

	public QYSoundView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLabelView();
	}

	public QYSoundView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLabelView();
	}

	public QYSoundView(Context context) {
		super(context);
		initLabelView();
	}
	
	private final void initLabelView() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.BLACK);
		this.setPadding(3, 3, 3, 3);
		mProgress = 10;
		mBgPath = new Path();
		mProgressPath = new Path();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Both measure specs are ignored, so the parent's constraints never change the size of
		// this view.
		setMeasuredDimension(getBarWidth(), getBarHeight());		
	}
	
	private int measureWidth(int measureSpec){
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);
		int result = 0;
		if(specMode == MeasureSpec.EXACTLY){
			result = specSize;
		}else{
			result = (int)mPaint.measureText(mText) + getPaddingLeft() +  getPaddingRight();
			if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
		}
		return result;
	}
	
	 /**
     * Determines the height of this view
     * 
     * @param measureSpec
     *            A measureSpec packed into an int
     * @return The height of the view, honoring constraints from measureSpec
     */
    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        
        mAscent = (int) mPaint.ascent();
        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else {
            // Measure the text (beware: ascent is a negative number)
            result = (int) (-mAscent + mPaint.descent()) + getPaddingTop()
                    + getPaddingBottom();
            if (specMode == MeasureSpec.AT_MOST) {
                // Respect AT_MOST value if that was what is called for by
                // measureSpec
                result = Math.min(result, specSize);
            }
        }
        return result;
    }
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawBackground(canvas);
		drawProgress(canvas);
	}
	

	private void drawBackground(Canvas canvas) {
		// The full grey triangle runs bottom-left, bottom-right, top-right and is drawn first so
		// the progress wedge paints over it.
		mBgPath.reset();
		mBgPath.moveTo(0, getBarHeight());
		mBgPath.lineTo(getBarWidth(), getBarHeight());
		mBgPath.lineTo(getBarWidth(), 0);
		mBgPath.close();
		mPaint.setARGB(0xff,0x66,0x66,0x66);
		canvas.drawPath(mBgPath, mPaint);
	}
	private void drawProgress(Canvas canvas) {
		
		// Multiplying before dividing keeps integer precision: a level of 8 out of 16 gives
		// 8*80/16 = 40 pixels.
		int progressForDraw = mProgress*getBarWidth()/getMax();
		mProgressPath.reset();
		mProgressPath.moveTo(0, getBarHeight());
		// For x = 40 the top is 20*(80-40)/80+1 = 11, one pixel below the grey slope (10 at that
		// x), so a thin grey edge stays visible above the green.
		mProgressPath.lineTo(progressForDraw, getBarHeight()* (getBarWidth()-progressForDraw)/getBarWidth()+1);
		mProgressPath.lineTo(progressForDraw, getBarHeight());
		mProgressPath.lineTo(0, getBarHeight());
		mProgressPath.close();
		mPaint.setARGB(0xff,0x67,0x80,0x1f);
		canvas.drawPath(mProgressPath, mPaint);
		
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Only moves change the level, so a tap without dragging leaves it unchanged.
		if(event.getAction()==MotionEvent.ACTION_MOVE) {
			float x_mouse=event.getX()-padding;
		    float width=this.getWidth()-padding*2;
			// Example: for a width of 80 the usable width is 76; a touch at x = 40 gives 38/76 =
			// 0.5 and round(16*0.5) = 8. Positions past either edge clamp to 0 or to the maximum.
			mProgress = Math.max(0, Math.min(getMax(), Math.round(getMax()*(x_mouse/width))));
			invalidate();
		}
		if(listener!=null) {
			listener.onProgressChanged(this, mProgress);
		}
		
		// Returning true consumes the gesture, so the view keeps receiving the MOVE events that
		// follow.
		return true;
	}
	
	private int getMax(){
		// Falls back to 1 for a zero or negative maximum, so the divisions in drawProgress and
		// onTouchEvent never divide by zero.
		return maxVolumn>0?maxVolumn:1;
	}
	
	public void setMaxVolumn(int v){
		maxVolumn = v;
	}
	
	public void setVolumn(int v){
		// The value is stored as given; only touch input is clamped to the range 0 to getMax().
		mProgress = v;
		invalidate();
	}
}
