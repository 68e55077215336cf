package com.jalreza.android.schedule.helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A hue ring around a disc that shows the current colour. Touching the ring picks the colour
 * under the finger, shows it in the disc and reports it to the listener.
 */
public class ColorPickerView extends View {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	/** Hues around the ring, clockwise from the right. */
	private static final int[] RING_COLORS = new int[] {
		0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000
	};

	private OnColorChangedListener mListener;
	private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** Width and height of the picker in pixels. */
	private int mSize = 200;

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mRingPaint.setStyle(Paint.Style.STROKE);
		mCenterPaint.setColor(Color.GRAY);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		mListener = listener;
	}

	public void setCenterColor(int color) {
		mCenterPaint.setColor(color);
		invalidate();
	}

	/**
	 * Sets the picker's width and height in pixels.
	 */
	public void setPickerScale(int size) {
		mSize = size;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(mSize, mSize);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float c = mSize / 2f;
		float ringWidth = mSize * 0.16f;
		mRingPaint.setStrokeWidth(ringWidth);
		mRingPaint.setShader(new SweepGradient(c, c, RING_COLORS, null));
		canvas.drawCircle(c, c, c - ringWidth / 2, mRingPaint);
		canvas.drawCircle(c, c, mSize * 0.22f, mCenterPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX() - mSize / 2f;
		float y = event.getY() - mSize / 2f;
		// Touches inside the disc pick nothing.
		if (Math.sqrt(x * x + y * y) <= mSize * 0.22f) {
			return true;
		}
		float unit = (float) (Math.atan2(y, x) / (2 * Math.PI));
		if (unit < 0) {
			unit += 1;
		}
		int color = colorOnRing(unit);
		mCenterPaint.setColor(color);
		invalidate();
		if (mListener != null) {
			mListener.colorChanged(color);
		}
		return true;
	}

	/**
	 * The ring's colour at a fraction (0..1) of the way round, blended between its two neighbours
	 * in RING_COLORS.
	 */
	private static int colorOnRing(float unit) {
		float p = unit * (RING_COLORS.length - 1);
		int i = Math.min((int) p, RING_COLORS.length - 2);
		float f = p - i;
		int c0 = RING_COLORS[i];
		int c1 = RING_COLORS[i + 1];
		return Color.rgb(blend(Color.red(c0), Color.red(c1), f), blend(Color.green(c0), Color.green(c1), f),
				blend(Color.blue(c0), Color.blue(c1), f));
	}

	private static int blend(int a, int b, float f) {
		return a + Math.round(f * (b - a));
	}
}
