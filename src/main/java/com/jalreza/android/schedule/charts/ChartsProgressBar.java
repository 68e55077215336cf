/*
 * Draws a horizontal bar filling a percentage of the view's width in one color, anchored at the
 * left edge or, when right-aligned, at the right. The fill spans the full clip height and is
 * painted before the view's normal drawing.
 */
package com.jalreza.android.schedule.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class ChartsProgressBar extends View {

    private int color;
    private int percents;
    private boolean isRightAligned;

    public ChartsProgressBar(Context context, AttributeSet attrs, int defStyle) {
    	super(context, attrs, defStyle);
    }
   
    public ChartsProgressBar(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public ChartsProgressBar(Context context) { super(context); }

	/**
	 * Values take effect at the next draw; none of the setters requests a redraw.
	 */
	public void setPercents(int percents) {
		this.percents = percents;
	}
	
	public void setColor(int color) {
		this.color = color;
	}

    public void setIsRightAligned(boolean isRightAligned) {
        this.isRightAligned = isRightAligned;
    }

    /**
     * Left empty so all painting happens in draw.
     */
    @Override
    protected void onDraw(Canvas canvas) {
	}
		
    @Override
    public void draw(Canvas canvas) {
    	Rect clipBorders = canvas.getClipBounds();
    	int width = this.getWidth();
    	int top = clipBorders.top;
    	int bottom = clipBorders.bottom;
    	
    	if (percents >= 0){
    		// Width 200 and 35 percent give dx 70: fill from 0 to 70, or 130 to 200 when
    		// right-aligned; a negative value draws nothing.
    		int dx = width * percents / 100;
            int left = this.isRightAligned ? width-dx : 0;
            int right = this.isRightAligned ? width : dx;

            Paint paint = new Paint();
    		paint.setColor(color);
    		canvas.drawRect(left, top, right, bottom, paint);
    	}
    	
    	super.draw(canvas);
    }
}
