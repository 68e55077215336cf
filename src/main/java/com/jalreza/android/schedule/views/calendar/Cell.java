/*
 * Draws one day of a month grid on a canvas: a background drawable chosen by focus and selection
 * state, an optional row of colored bars along the top, and the day number centered with a
 * one-pixel shadow. The constructor measures the text once and keeps the centering offsets, which
 * draw reuses every time. Callers change state through the toggle and set methods and then call
 * draw, which uses whatever state and colors were set last. Outside the small-screen selected
 * case, the text colors come from setColors, and both are 0 until it is called.
 */
package com.jalreza.android.schedule.views.calendar;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

import com.jalreza.android.schedule.MainActivity;

public class Cell {
	
	private final static String TAG = "Cell";
	protected Rect mBound = null;
	protected int mDayOfMonth = 1;
	/**
	 * Default anti-aliased paint, kept only when the constructor gets a null paint.
	 */
	protected Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	
    protected Drawable mBackground;
    protected Drawable mFocusBackground;
    protected Drawable mDecorationBackground;
	
    int dx;
    int dy;
	private boolean isSelected;
    private boolean isFocused;
    
    /**
     * Count of bars to draw, read from element 0 of the array passed to the constructor.
     */
    int numPlashkas;
    /**
     * The same array the caller passed in: element 0 is the count and elements 1..count are
     * colors, so bar i uses element i+1.
     */
    private int[] plashkes;
    int cellW;
    int plashkaSize;
    int startX;
    int startY;
    int dXPlashkas;
    
    
    
    /**
     * Main text color and shadow color for normal drawing, set only by setColors.
     */
    private int color;
	private int shadowColor;
    
    
    /**
     * Constructor
     * 
     * @param paint A paint object that is configured the way we want, or null for a default one
     * @param dayOfMonth Day of the month
     * @param bound The bounds of the cell
     * @param textSize The size of the day text
     * @param background The background you want to use for the cell.  This is usually
     * transparent with maybe some style on it.
     * @param decoBackground The background to use for when the cell is selected
     * @param focusBackground The background to use for when the cell is focused
     * @param plashki Number of colored bars in the first element, followed by their colors
     * @param boldDays Whether the day text is drawn bold
     */	
    public Cell(Paint paint, int dayOfMonth, Rect bound, float textSize, Drawable background, Drawable  decoBackground, Drawable  focusBackground, int[] plashki, boolean boldDays) {
    	// A supplied paint is kept by reference and then gets its text size and bold flag changed,
    	// so those changes also show on the caller's paint; only the default paint is forced to
    	// black.
    	if(paint!= null) {
    		this.mPaint = paint;
    	} else {
    		this.mPaint.setColor(Color.BLACK);
    	}
       
        this.mDayOfMonth = dayOfMonth;
        this.mBound = bound;

        this.mPaint.setTextSize(textSize);
        if (boldDays) 
        	this.mPaint.setFakeBoldText(true);
        
        // Half the day number's text width; subtracting it from the bound's center X centers the
        // text, e.g. a 30px-wide "12" gives dx 15.
        this.dx = (int)(this.mPaint.measureText(String.valueOf(this.mDayOfMonth)))/2;
        
        // dy is the baseline's offset below the vertical center: half the text height from ascent
        // to descent, raised by a fixed amount (9 on large screens, 2 otherwise). For ascent -30
        // and descent 8 on a small screen, 38/2 - 2 = 17.
        if (MainActivity.is_large_screen)
        	this.dy = (int)((-this.mPaint.ascent() + this.mPaint.descent()))/2 - 9;
        else  
        	this.dy = (int)((-this.mPaint.ascent() + this.mPaint.descent()) )/2 -2;
		    
	    float ascent = this.mPaint.ascent();
		float descent = this.mPaint.descent();
	
        this.mFocusBackground = focusBackground;
        this.mBackground = background;
        this.mDecorationBackground = decoBackground;
        
        // Reading element 0 needs a non-empty array even when there are no bars.
        this.numPlashkas = plashki[0];
        
        isSelected = false;
        
        if (numPlashkas > 0) {
	        plashkes = plashki;
	        this.cellW = mBound.width(); 
	        // Cells more than twice as wide as tall get bars one eighth of the width, others one
	        // fifth; a 100x40 cell gives 100/8 = 12.
	        if (cellW > mBound.height() * 2)
	        	this.plashkaSize = cellW/8;
	        else this.plashkaSize = cellW/5;
	        this.startX = mBound.left + plashkaSize/2;
	        this.startY = mBound.top + plashkaSize/2;
	        this.dXPlashkas = (cellW-6 - plashkaSize) / numPlashkas;
        }
       
    }
    
    public Cell(int dayOfMonth, Rect bound, float textSize, Drawable background, Drawable decoBackground, Drawable focusBackground, int[] plashki, boolean boldDays) {
    	this(null, dayOfMonth, bound, textSize, background, decoBackground, focusBackground, plashki, boldDays);
    }
    
    public void setColors(int Color, int shadowColor) {
    	this.color = Color;
    	this.shadowColor = shadowColor;
    }
    
    public Cell(int dayOfMonth, Rect bound, float textSize, Drawable background, Drawable decoBackground, Drawable focusBackground, int[] plashki) {
    	this(dayOfMonth, bound, textSize, background, decoBackground, focusBackground, plashki, false);
    }
    
    public void setColor(int color) {
    	mPaint.setColor(color);
    }
    
    public void setPaint(Paint paint) {
    	this.mPaint = paint;
    }
       
    public void toggleSelected() {
    	isSelected = !isSelected;
    }
    
    public void toggleFocused() {
    	isFocused = !isFocused;
    }
    
    public  void setSelected(boolean selected) {
    	isSelected = selected;
    }
    
    /**
     * Reports the selection flag set by setSelected or toggleSelected; focus is not part of it.
     */
    public boolean isChecked() {
    	return isSelected;
    }
    
    protected void draw(Canvas canvas) {
    	// Focus takes precedence over selection: a focused cell shows the focus background whether
    	// or not it is selected.
    	if (isFocused){
            mFocusBackground.setBounds(getBound());
            mFocusBackground.draw(canvas);
    	} else if (!isSelected) {
            mBackground.setBounds(getBound());
            mBackground.draw(canvas);
    	} else {
            mDecorationBackground.setBounds(getBound());
            mDecorationBackground.draw(canvas);
    	}
    	
    if(numPlashkas>0) {
    	drawPlashkes(canvas);
    }
    	// Selected days are drawn bold, then the typeface is reset to the default, replacing
    	// whatever typeface the paint held before.
    	if (isSelected) {
    	    mPaint.setTypeface(Typeface.DEFAULT_BOLD);
    	    drawShadowText( canvas, String.valueOf(mDayOfMonth));
    	    mPaint.setTypeface(Typeface.DEFAULT);
        } else {
    	    drawShadowText (canvas, String.valueOf(mDayOfMonth));
        }
    }
    
    protected void drawShadowText( Canvas c, String text)
	{
		// The shadow is drawn one pixel below the final text position, then the text is drawn over
		// it. On small screens a selected day uses a fixed dark grey shadow and white text; every
		// other case uses the colors from setColors.
		if (!MainActivity.is_large_screen && isSelected) {
			mPaint.setColor(Color.parseColor("#373737"));
			c.drawText(text, mBound.centerX() - dx, mBound.centerY()+ dy+1, mPaint);
			mPaint.setColor(Color.parseColor("#ffffff"));
		} else {
			mPaint.setColor(shadowColor);
			c.drawText(text, mBound.centerX() - dx, mBound.centerY()+ dy+1, mPaint);
			mPaint.setColor(color);
		}
			
		c.drawText(text, mBound.centerX() - dx, mBound.centerY()+ dy, mPaint);
		   
	}
    
    protected void drawPlashkes(Canvas canvas) {
    	 // The paint's color is saved here and restored after the bars are filled.
    	 int oldColor = mPaint.getColor();
    	 mPaint.setStyle(android.graphics.Paint.Style.FILL);
    
    	// Bars share the cell width equally inside an inset (4px on large screens, 2px otherwise),
    	// and integer division leaves any remainder blank at the right. For a 100px-wide
    	// small-screen cell with 3 bars, w = 96/3 = 32, giving bars at left+2..34, 34..66 and
    	// 66..98, each 8px tall.
    	if (MainActivity.is_large_screen) {
    	    int w = (this.getBound().width()-8)/ numPlashkas;
    	    int startY = mBound.top+4;
    	    int startX =  mBound.left+4;

    	    for (int i = 0; i < this.numPlashkas ; i++) {
	    	    mPaint.setColor(plashkes[i+1]);
	    	    RectF rect;
	    		// Large screens draw 5px-tall bars with the second theme and 15px-tall bars
	    		// otherwise.
	    		if (MainActivity.is_theme_2)
	    	    	 rect = new RectF(i*w + startX, startY, (i+1)*w + startX, startY+5);
	    		else
	    			rect = new RectF(i*w + startX, startY, (i+1)*w + startX, startY+15);
	    		
	    	    canvas.drawRect(rect, mPaint);
    	    }
    	} else {
    	    int w = (this.getBound().width()-4)/ numPlashkas;
    	    int startY = mBound.top+2;
    	    int startX =  mBound.left+2;
	
    	    for (int i = 0; i < this.numPlashkas ; i++) {
	    	    mPaint.setColor(plashkes[i+1]);
	    	    RectF rect = new RectF(i*w + startX, startY, (i+1)*w + startX, startY+8);
	    	    canvas.drawRect(rect, mPaint);
    	    }
    	} 
    	
 	    mPaint.setColor(oldColor);
    }
 
    
    public int getDayOfMonth() {
        return mDayOfMonth;
    }
 
    /**
     * Rect.contains counts the left and top edges as inside and the right and bottom edges as
     * outside, so two adjacent cells never both claim a point.
     */
    public boolean hitTest(int x,int y) {
        return mBound.contains(x, y);
    }
    
    public Rect getBound() {
        return mBound;
    }
    
    public void setBackground(Drawable background) {
        mBackground = background;
    }
    
    @Override
    public String toString() {
        return new StringBuilder(String.valueOf(mDayOfMonth)).
            append("(").append(mBound.toString()).append(")").toString();
    }
   
    
}
