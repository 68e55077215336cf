/*
 * Keeps a stylus drawing as a list of straight segments, each with its own stroke width and color,
 * and can draw them, measure their bounding box and erase them near a point. Segments are added
 * either as a chain, where moveTo sets the shared pen position (lastX, lastY) and each lineTo
 * draws from it and advances it, or one at a time with addLine, which leaves the pen alone. A font
 * size and face are stored next to the segments. A static helper maps a y coordinate to the
 * ListView item under it.
 */
package com.jalreza.android.schedule.stylus;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;

import java.util.Iterator;
import java.util.Vector;

public class Path {
	public static class Line {
		float x1, y1, x2, y2, width;
		int color;
		
		public Line(float x1, float y1, float x2, float y2, float width, int color) {
			this.x1 = x1;
			this.y1 = y1;
			this.x2 = x2;
			this.y2 = y2;
			this.width = width;
			this.color = color;
		}		
	}
	
	Vector<Line> lines = new Vector<Line>();
	/**
	 * Pen position that lineTo starts from. It stays at 0,0 until moveTo or lineTo sets it, so a
	 * first lineTo with no moveTo starts at the origin.
	 */
	float lastX;
	float lastY;
	
	/**
	 * Both font fields stay -1 until setFont is called.
	 */
	private int font_size = -1;
	private int font_face = -1;
	float ERASE_RADIUS = 30f;
	
	public void setFont(int font_size, int font_face ) {
		this.font_face = font_face;
		this.font_size = font_size;
		
	}
	
	public int getFontFace() {
		return font_face;
	}
	
	public int getFontSize() {
		return font_size;
	}
	
	/**
	 * For example, moveTo(0,0), lineTo(10,0), lineTo(10,10) gives two segments joined at (10,0).
	 */
	public void lineTo(float x, float y, float width, int color) {
		lines.add(new Line(lastX, lastY, x, y, width, color));
		lastX = x;
		lastY = y;
	}
	
	/**
	 * Does not move the pen, so a later lineTo still continues from the previous lastX/lastY.
	 */
	public void addLine(float fromX, float fromY, float toX, float toY, float width, int color) {
		lines.add(new Line(fromX, fromY, toX, toY, width, color));
	}
	
	public void moveTo(float x, float y) {
		lastX = x;
		lastY = y;
	}
	
	/**
	 * Removes the segments only; the pen position and font settings are kept.
	 */
	public void reset() {
		lines.clear();		
	}
	
	/**
	 * Draws every segment in the one given color, ignoring stored colors; the three-argument
	 * overload uses each segment's own color. Both shift y up by scrollY.
	 */
	public void drawPath(Canvas canvas, Paint paint, int scrollY, int color) {
			for (Line line:lines) {
    			paint.setStrokeWidth(line.width);
    			paint.setColor(color);
    			canvas.drawLine(line.x1, line.y1 - scrollY, line.x2, line.y2 - scrollY, paint);
    		}
	}
	
	/**
	 * Bounding box of all endpoints, truncated to int; for example (10.7,20)-(30,5) gives
	 * Rect(10,5,30,20). With no segments it comes back inverted, left/top Integer.MAX_VALUE and
	 * right/bottom Integer.MIN_VALUE.
	 */
	public Rect getCurrRect() {
		float min_y = Integer.MAX_VALUE;
		float max_y = Integer.MIN_VALUE;
		float min_x = Integer.MAX_VALUE;
		float max_x = Integer.MIN_VALUE;
		
		for (Line line:lines) {
			if (line.y1 < min_y)
				min_y = line.y1;
			if (line.y1 > max_y)
				max_y = line.y1;
			if (line.y2 < min_y)
				min_y = line.y2;
			if (line.y2 > max_y)
				max_y = line.y2;
			
			if (line.x1 < min_x)
				min_x = line.x1;
			if (line.x1 > max_x)
				max_x = line.x1;
			if (line.x2 < min_x)
				min_x = line.x2;
			if (line.x2 > max_x)
				max_x = line.x2;
		}
		return new Rect((int)min_x, (int)min_y, (int)max_x, (int)max_y);
	}
	
	/**
	 * Returns the adapter position of the visible child whose vertical span holds the coordinate,
	 * or -1. Spans are measured from the list's own screen top: list at screen y 100, first
	 * visible 5, second child at 160 with height 60 spans 60..120, so y 90 gives 6. Edges are
	 * inclusive, so a shared edge goes to the earlier child.
	 */
	public static final int getItemPositionFromRawYCoordinates (final ListView listView, int rawYCoordinate) {
		final int first = listView.getFirstVisiblePosition();
		final int last = listView.getLastVisiblePosition();
		int[] location = new int[2];        
		listView.getLocationOnScreen(location);
		int viewTop = location[1];
		int itemPosition = -1;
	
		int items = listView.getLastVisiblePosition()+1 - listView.getFirstVisiblePosition();
		for (int i=0; i<items; i++) {
			View item = listView.getChildAt(i);
			item.getLocationOnScreen(location);
	
			int top = location[1] - viewTop;
			int bottom = top + item.getHeight();
			if (rawYCoordinate >= top && rawYCoordinate <= bottom) {
				itemPosition = first + i;
				break;
			}
		}
		return itemPosition;
	}

	public void drawPath(Canvas canvas, Paint paint, int scrollY) {
			for (Line line:lines) {
    			paint.setStrokeWidth(line.width);
    			paint.setColor(line.color);
    			canvas.drawLine(line.x1, line.y1 - scrollY, line.x2, line.y2 - scrollY, paint);
    		}
	}		
	
	/**
	 * Removes each segment with either endpoint within a Manhattan distance of currentWidth * 10
	 * of (x,y). Width 3 gives 30, so an endpoint 10 right and 15 below (distance 25) is removed. A
	 * segment crossing the point with both ends farther away stays. Removal goes through the
	 * iterator so the loop can keep going.
	 */
	public void erase(float x, float y, float currentWidth) {
		Iterator<Line> it = lines.iterator();
    	while(it.hasNext()) {
    		Line line = it.next();
    		if ((Math.abs(line.x1 - x) + Math.abs(line.y1-y) < currentWidth * 10) ||
    				(Math.abs(line.x2 - x) + Math.abs(line.y2-y) < currentWidth * 10))
    			it.remove();
    	}
	}
}
