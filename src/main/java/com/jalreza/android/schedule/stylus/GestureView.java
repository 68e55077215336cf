/*
 * A LinearLayout that passes its touch stream to an attached GestureHelper and draws the helper's
 * strokes over its children. Gesture use and drawing are switched on for all helpers only when the
 * stored market_version is 2.
 */
package com.jalreza.android.schedule.stylus;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.jalreza.android.schedule.data.Settings;
import com.samsung.spen.lib.input.SPenLibrary;

public class GestureView extends LinearLayout {

    private GestureHelper gh;

    public GestureView(Context context) {
		super(context);
        init(context);
    }

    public GestureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    private void init(final Context context){
        Settings settings = Settings.getInstance(context);
        int market_version = 0;
        if (settings.containsKey("market_version"))
            market_version = (Integer)settings.getObject("market_version");
        
    	// Layouts skip drawing by default; clearing the flag makes draw run, so the helper's
    	// strokes appear.
    	this.setWillNotDraw(false);
        GestureHelper.setUseGestures(market_version == 2);
        GestureHelper.setDrawGestures(market_version == 2);
    }
    
    public void setGestureHelper(GestureHelper gHelper){
    	this.gh = gHelper;
      }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	
    	// Pen events are always intercepted when a helper is attached
    	boolean shouldInterceptEvent = gh != null && SPenLibrary.getEvent(ev).isPen();
    	
    	if (!shouldInterceptEvent){
	    	shouldInterceptEvent = super.onInterceptTouchEvent(ev);
	    }
    	// Every event seen here is passed to the helper, including ones a child will also receive.
    	onTouchEvent(ev);
    	
    	return shouldInterceptEvent;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event){
    	
        if (gh != null) {
            event.getAction();
            gh.onTouchEvent(event);
            // Repaints only the trace's current rectangle, padded by 20 px, rather than the whole
            // view.
            invalidate(gh.getTempPath().getCurrRect().left - 20, gh.getTempPath().getCurrRect().top - 20, gh.getTempPath().getCurrRect().right + 20, gh.getTempPath().getCurrRect().bottom + 20);
        }
        
    	super.onTouchEvent(event);
    	// Always true, so this view keeps receiving the rest of the stroke.
    	return true;
    }
    
    @Override
    public void draw(Canvas canvas) {
        // Drawn after super.draw, so the strokes lie on top of the children.
        super.draw(canvas);
        
        if (gh != null)
        	gh.onDraw(canvas);
    }
}
