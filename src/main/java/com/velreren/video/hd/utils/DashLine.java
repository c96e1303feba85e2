/*
 * Draws a one-pixel-high horizontal dashed line in gray, which setColor can replace. The path and
 * dash effect are built once during construction. onMeasure fixes the height at 1 and takes the
 * width from the parent's spec, and onDraw strokes the prebuilt path shifted right by the left
 * padding.
 */
package com.velreren.video.hd.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.velreren.video.hd.R;

/**
 * 自己绘制的一条水平虚线
 */
public class DashLine extends View {

	private Paint mPaint;
	private PathEffect mEffect;
	private Path mPath;
	private int mColor;

	/**
	 * 用于从代码实例化
	 */
	public DashLine(Context context) {
		super(context);
		initialParams();
	}

	/**
	 * 用于从XML中实例化
	 */
	public DashLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialParams();
		// The styled attributes are obtained and recycled without reading any value, so XML
		// attributes do not change the drawing.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DashLine);
		a.recycle();
	}

	/**
	 * 初始化参数
	 */
	private void initialParams() {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(1f);
		// The path starts at x 0; onDraw shifts it right by the left padding.
		mPath = makeFollowPath();
		// Intervals of 5 on and 5 off give repeating 5-pixel dashes with 5-pixel gaps; the phase
		// of 1 shifts the pattern by one pixel.
		mEffect = new DashPathEffect(new float[] { 5, 5, 5, 5 }, 1);
		mColor = Color.rgb(0x75, 0x75, 0x75);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		RectF bounds = new RectF(0, 0, getMeasuredWidth(), 1f);
		mPath.computeBounds(bounds, false);
		mPaint.setPathEffect(mEffect);
		mPaint.setColor(mColor);
		canvas.getHeight();
		canvas.translate(getPaddingLeft(), 0);
		canvas.drawPath(mPath, mPaint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Height is always 1 regardless of the spec, matching the 1-pixel stroke drawn at y 0.
		int width = measureWidth(widthMeasureSpec);
		int height = 1;
		setMeasuredDimension(width, height);
	}

	private int measureWidth(int measureSpec) {
		// The spec size is used whatever the mode, so an UNSPECIFIED spec can yield a width of 0.
		int width = MeasureSpec.getSize(measureSpec);
		return width;
	}

	private Path makeFollowPath() {
		Path p = new Path();
		p.moveTo(0, 0);
		// Vertices at 20, 40, … 380 make the line end at x 380, however wide the view is.
		for (int i = 1; i <= 19; i++) {
			p.lineTo(i * 20, 0);
		}
		return p;
	}
	
	public void setColor(int color) {
		mColor = color;
		// invalidate schedules onDraw, which applies the new color to the paint.
		invalidate();
	}
	
}
