package com.jalreza.android.schedule.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.jalreza.android.schedulelib.R;

/**
 * A ListView whose rows can be dragged to a new place, or swiped out sideways to remove them. A
 * drag starts on a row's visible drag handle (R.id.ivCategoryDrag), so rows without a shown
 * handle cannot be moved. The list only reports the move; the listeners change the adapter.
 */
public class DragSortListView extends ListView {

	public interface DropListener {
		public void drop(int from, int to);
	}

	public interface RemoveListener {
		public void remove(int which);
	}

	private DropListener mDropListener;
	private RemoveListener mRemoveListener;

	/** Position of the dragged row, or INVALID_POSITION when no drag is going on. */
	private int mFrom = INVALID_POSITION;
	/** Picture of the dragged row, drawn under the finger. */
	private Bitmap mFloat;
	private final Paint mFloatPaint = new Paint();
	private int mDownX, mX, mY, mTouchOffsetY;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mFloatPaint.setAlpha(180);
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	public void setRemoveListener(RemoveListener l) {
		mRemoveListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && startDrag((int) ev.getX(), (int) ev.getY())) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mFrom == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		mX = (int) ev.getX();
		mY = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_UP:
			endDrag(true);
			break;
		case MotionEvent.ACTION_CANCEL:
			endDrag(false);
			break;
		default:
			invalidate();
		}
		return true;
	}

	private boolean startDrag(int x, int y) {
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION) {
			return false;
		}
		View row = getChildAt(position - getFirstVisiblePosition());
		View handle = row.findViewById(R.id.ivCategoryDrag);
		if (handle == null || handle.getVisibility() != VISIBLE) {
			return false;
		}
		Rect handleRect = new Rect();
		handle.getDrawingRect(handleRect);
		offsetDescendantRectToMyCoords(handle, handleRect);
		if (!handleRect.contains(x, y)) {
			return false;
		}
		mFrom = position;
		mDownX = mX = x;
		mY = y;
		mTouchOffsetY = y - row.getTop();
		mFloat = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(mFloat));
		// A surrounding ScrollView would take the vertical moves for itself.
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		invalidate();
		return true;
	}

	/**
	 * A row let go more than half the list's width away sideways is removed; otherwise it is
	 * dropped at the row under its middle.
	 */
	private void endDrag(boolean drop) {
		int from = mFrom;
		int rowHeight = mFloat.getHeight();
		mFrom = INVALID_POSITION;
		mFloat = null;
		invalidate();
		if (!drop) {
			return;
		}
		if (Math.abs(mX - mDownX) > getWidth() / 2) {
			if (mRemoveListener != null) {
				mRemoveListener.remove(from);
			}
			return;
		}
		int to = positionAt(mY - mTouchOffsetY + rowHeight / 2);
		if (to != from && mDropListener != null) {
			mDropListener.drop(from, to);
		}
	}

	/**
	 * The last shown row whose top is above y; the first shown row when y is above them all.
	 */
	private int positionAt(int y) {
		for (int i = getChildCount() - 1; i > 0; i--) {
			if (y >= getChildAt(i).getTop()) {
				return getFirstVisiblePosition() + i;
			}
		}
		return getFirstVisiblePosition();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mFloat != null) {
			canvas.drawBitmap(mFloat, mX - mDownX, mY - mTouchOffsetY, mFloatPaint);
		}
	}
}
