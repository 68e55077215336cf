/*
 * Turns S Pen input into painted strokes kept in mPath, erasures applied to mPath, or a temporary
 * gesture trace in tempPath. onTouchEvent computes a pressure-smoothed width and feeds points to
 * moveTo and lineTo. When recognizing, it turns each step into a Direction that gListener appends
 * to the shared directions list. On pen up, the built-in DirectionListener tries each Gesture
 * through recognize and fires the first match. A 200 ms timer, posted through a Handler, drives
 * the waitToClean countdown that clears the trace and allows a second stroke after TOUCH_UP.
 */
package com.jalreza.android.schedule.stylus;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;

import com.jalreza.android.schedule.data.Settings;
import com.samsung.spen.lib.input.SPenEvent;
import com.samsung.spen.lib.input.SPenLibrary;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class GestureHelper {

    /**
     * Default number of mismatched directions that recognize tolerates before it restarts the
     * match.
     */
    private static final int DEFAULT_MAX_MISMATCH = 2;

	private final int GESTURE_COLOR = 0xFF392317;
    private final int PAINT_COLOR = 0xFF1111FF;
    private final int SUCCESS_COLOR = 0xFFFFFF20;
    /**
     * Reference angles for evalMotion, measured on the vector from the new point back to the
     * previous one; right appears twice because atan2 wraps at plus and minus pi.
     */
    private final double left          = 0;
    private final double upleft        = Math.PI/4.0f;
    private final double up            = Math.PI/2;
    private final double upright       = Math.PI*3.0f/4.0f;
    private final double downright     = -Math.PI*3.0f/4.0f;
    private final double down          = -Math.PI/2;
    private final double downleft      = -Math.PI/4;
    private final double right         = Math.PI;
    private final double rightWrap     = -Math.PI;

    private Mode mode = Mode.RECOGNIZE;
    public static enum Mode {RECOGNIZE, PAINT, ERASE};

    /**
     * mPath holds the lasting picture in content coordinates; tempPath holds only the current
     * trace.
     */
    private Path mPath = new Path(); //store picture
    private Path tempPath = new Path(); 
    
    public static void setColor(int c){
		curColor = c;
	}

    /**
     * Cancels the timer so no more clean-up ticks are posted; afterwards myTimer is null and a
     * repeat call does nothing.
     */
    public void onDestroy(){
        if(myTimer!=null){
            myTimer.cancel();
            myTimer.purge();
            myTimer = null;
        }
    }
    
    @Override
    protected void finalize() throws Throwable{
        super.finalize();
        onDestroy();
    }

    /**
     * Line count captured by setPath; -1 means no path was set, so needToSave reports true until
     * then.
     */
    private int setPathSize = -1;
    
    public void setMode(Mode m){
        mode = m;
    }
    public Mode getMode(){
	    return mode;
    }
    
    public Path getPath() {
        return mPath;
    }
    
    public Path getTempPath() {
        return tempPath;
    }
    
    public void setPath(Path p) {
    	setPathSize = p.lines.size();
        mPath = p;
    }
    
    /**
     * Compares only the number of lines: 12 at setPath and 14 now gives true, while an edit that
     * keeps the count gives false.
     */
    public boolean needToSave(){
    	return setPathSize!=mPath.lines.size();
    }
    
    /**
     * Largest change in stroke width allowed per touch event.
     */
    private final float maxDeltaWidth   = 1.0f;

    private double downX, downY;
    
    
    /**
     * Static, so setUseGestures and setDrawGestures affect every helper at once.
     */
    private static boolean useGestures = true;
    private static boolean drawGestures = true;
    Paint mPaint, tempPaint, erasePaint;
    private float currentWidth;
    /**
     * True when any registered gesture contains TOUCH_UP; it lets an unrecognized stroke wait for
     * a second stroke instead of being cleared at once.
     */
    private boolean double_touch_listen = false;

	public static interface ViewInvalidator {
		public void invalidate();

		int getScrollY();

		public void onSPenEvent(SPenEvent spenEvent);
	}
    
    private ViewInvalidator viewInvalidator = null;
    
    public void setViewInvalidator(ViewInvalidator viewInvalidator){
    	this.viewInvalidator = viewInvalidator;
    }

    
    public static enum Direction {UPLEFT,UP,UPRIGHT,LEFT,CENTER,RIGHT,DOWNLEFT,DOWN,DOWNRIGHT, TOUCH_UP};
    
    public static interface DirectionListener {
		
    	public void onGestureStart();
    	public boolean onGestureFinish(boolean forceClean);
		public void onGestureChange(Direction d);
    }
    
    /**
     * Ties stroke events to the shared directions list; it uses tempPaint, which exists only after
     * the constructor has run.
     */
    private DirectionListener cb = new DirectionListener(){
        
    	@Override
		public void onGestureStart() {
    		tempPaint.setColor(GESTURE_COLOR);
        }
        
        @Override
		public boolean onGestureFinish(boolean forceClean){
        	// With no gesture list it reports success without matching, so onTouchEvent starts the
        	// delayed clear rather than resetting at once.
        	if (mGestures == null)
        		return true;
        	boolean occurred = false;
        	// The first matching gesture in list order wins; later ones are not tried.
        	for (Gesture g : mGestures) {
	            if (recognize(g.directions)) {
	                g.gestureListener.onGestureOccur();
	                occurred = true;
	                tempPaint.setColor(SUCCESS_COLOR);
	            	break;
	            }
	        }
        	Log.i("GestureListener", "--------------------------------");
            // A match or a forced clean ends the sequence; otherwise TOUCH_UP marks the stroke
            // end, so a following stroke can complete a two-part gesture.
            if (occurred || forceClean) {
            	directions.clear();
            }
            else{
            	directions.add(Direction.TOUCH_UP);
            }
            return occurred;
		}
            
        @Override
		public void onGestureChange(Direction g) {
        	Log.i("onGestureChange","" + g);
        	gListener(g);
        }
    };
	
	/**
	 * Read from Settings; onTouchEvent ignores all input unless it is 2.
	 */
	private int market_version = 0;
    
    public GestureHelper(Context context, ArrayList<Gesture> l) {
    	this (context,l,DEFAULT_MAX_MISMATCH);
    }
    
    public GestureHelper(Context context, ArrayList<Gesture> l, int max_mismatch) {
        Settings settings = Settings.getInstance(context);
        if (settings.containsKey("market_version"))
        	market_version = (Integer)settings.getObject("market_version");

    	 // Scans every direction of every gesture; the break leaves only the innermost loop.
    	 if (l != null)
         for (Gesture g : l)
         for (Direction d : g.directions)
         if (d == Direction.TOUCH_UP){
      	   double_touch_listen = true;
      	   break;
        }
        
    	MAX_MISMATCH = max_mismatch;  	
        setGestures(l);

        mPaint = new Paint();
        mPaint.setStrokeWidth(15f);
        mPaint.setColor(PAINT_COLOR);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setAntiAlias(true);
        
        tempPaint = new Paint();
        tempPaint.setStrokeWidth(15f);
        tempPaint.setColor(GESTURE_COLOR);
        tempPaint.setStyle(Paint.Style.STROKE);
        tempPaint.setStrokeCap(Paint.Cap.ROUND);
        tempPaint.setAntiAlias(true);
        
        erasePaint = new Paint();
        erasePaint.setColor(Color.BLACK);
        erasePaint.setStrokeWidth(2);
        erasePaint.setStyle(Paint.Style.STROKE);
        
        // Starts ticking at once every 200 ms; field initializers have already created the timer,
        // task and Handler by this point.
        myTimer.scheduleAtFixedRate(timerTask, 0, 200); 

    }
    
    private static int curColor = 0xFF392317;
    
    public static void setUseGestures(boolean b) {
    	useGestures = b;
    }
    
    public static void setDrawGestures(boolean b) {
    	drawGestures = b;
    }
    
    float eraseX = -100;
    float eraseY = -100;
    
    public void onTouchEvent(MotionEvent event) {
    	
    	// Every event is dropped unless market_version is 2.
    	if (market_version != 2)
    		return;
    	
        try {
            SPenEvent localSPenEvent = SPenLibrary.getEvent(event);
         
            if (viewInvalidator != null)
            	viewInvalidator.onSPenEvent(localSPenEvent);
            
            // Finger and side-button events are dropped here; if getEvent throws, this check is
            // skipped and the event is still processed with the old width.
            if (localSPenEvent.isSideButtonPressed() || localSPenEvent.isFinger())
            	return;

            float press =  localSPenEvent.getPressure();
            // Width grows with the square of pressure: pressure 0.5 gives (2 + 0.5) squared =
            // 6.25, and pressure 0 gives 0.25.
            float penW = (4.0f)*press + 0.5f;
            
            penW *= penW;
            
            // Limit how fast the stroke width follows the pen pressure
            float w = currentWidth - penW;
            // Example: from 0 toward a target of 6.25, w is -6.25 and is clamped to -1, so the
            // width becomes 1, then 2 on the next event.
            if (w > maxDeltaWidth)
            	w = maxDeltaWidth;
            else if (w < -maxDeltaWidth)
            	w = -maxDeltaWidth;
            
            currentWidth = currentWidth - w;

            tempPaint.setColor(0xFF583B28);
            tempPaint.setStrokeWidth(currentWidth);
        }catch (Exception e) { 
        	
        }

        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;

                // The trace keeps the scroll from the start of the stroke, so scrolling
                // mid-gesture does not bend it; viewInvalidator must be set before the first
                // touch.
                tempScroll = viewInvalidator.getScrollY();

                // waitToClean is -1 when idle and counts 0 to 3 after a stroke ends; pressing
                // again while it counts sets -2 to mark a second stroke.
                waitToClean = waitToClean < 0 ? -1 : -2;

                moveTo(event.getX(), event.getY());
                if (cb != null && useGestures)
                	cb.onGestureStart();
                break;
            // Handles moves and any other action; each step is measured from the previous point,
            // which is then replaced.
            default:
                lineTo(event.getX(), event.getY(), currentWidth);
                if (cb != null && useGestures)
                	cb.onGestureChange(evalMotion(x,y));
                downX = x;
                downY = y;
                break;
            case MotionEvent.ACTION_UP:
                // A tap in PAINT or ERASE mode adds a one-pixel diagonal, so it still leaves a dot
                // or erases.
                if (mode != Mode.RECOGNIZE && downX == x && downY == y) {
                    lineTo(x+1, y+1, currentWidth);
                }
                eraseStop();
                // Width restarts at 0, so the next stroke ramps up through the clamp.
                currentWidth = 0.0f;
                downX = x;
                downY = y;
                if (cb != null && mode == Mode.RECOGNIZE && useGestures) {
                    // A second stroke forces the direction list to clear, whatever the result.
                    final boolean gestureRecognized = cb.onGestureFinish(waitToClean == -2);

                    // Clears at once when a second stroke also fails, or when no gesture uses
                    // TOUCH_UP and nothing matched; otherwise the countdown starts from 0 and a
                    // new stroke may follow.
                    if (!gestureRecognized && waitToClean == -2 || !double_touch_listen && !gestureRecognized) {
                        resetPath();
                        waitToClean = -1;
                        break;
                    }
                    if (waitToClean < 0)
                    	waitToClean = 0;
                }
                break;
        }
    }
    
    int tempScroll = 0;
    
	/**
	 * In PAINT mode this wipes the stored picture; in other modes it clears only the trace.
	 */
	public void resetPath() {
        if (mode == Mode.PAINT)
            mPath.reset();
        else
            tempPath.reset();
	}
	
	/**
	 * Points are stored in content coordinates by adding scroll: PAINT and ERASE use the current
	 * scroll, RECOGNIZE uses the scroll saved at stroke start.
	 */
	public void lineTo(float x, float y, float width) {
        if (mode == Mode.PAINT)
            mPath.lineTo(x,viewInvalidator.getScrollY() + y, width, curColor);
        else if (mode == Mode.RECOGNIZE)
            tempPath.lineTo(x,tempScroll + y, width, GESTURE_COLOR);
        else
            erasePush(x , viewInvalidator.getScrollY() + y);
	}
	
	public void moveTo(float x, float y) {
        // Outside PAINT, ERASE included, the start point goes to tempPath.
        if (mode == Mode.PAINT)
            mPath.moveTo(x, viewInvalidator.getScrollY() + y);
        else
            tempPath.moveTo(x, tempScroll + y);
	}

	public void erasePush(float x, float y) {
		// Erases around the point with the current pressure width and remembers the point for the
		// cursor circle drawn in onDraw.
		mPath.erase(x, y, currentWidth);
		eraseX = x;
		eraseY = y;
	}
	
	public void eraseStop() {
		// -100 puts the cursor circle off-screen between strokes.
		eraseX = -100;
		eraseY = -100;
	}
	
	int waitToClean = -1;

    /**
     * Created on the constructing thread, so timerMethod runs on that thread's Looper rather than
     * on the Timer thread.
     */
    Handler handler = new Handler(); 
   
    private Timer myTimer = new Timer();
    
    TimerTask timerTask = new TimerTask(){
        @Override
        public void run() {
            handler.post(new Runnable() { 
                @Override
                public void run() {
                	timerMethod();
                } 
            });
        }};
       
    private void timerMethod(){

        // Counts only after a stroke has ended: from 0 it reaches 3 on the third tick, so the
        // trace clears 400 to 600 ms after pen up, depending on tick phase.
        if (waitToClean >= 0)
            waitToClean++;

        if (waitToClean == 3){
            // The forced finish clears the direction list, including any TOUCH_UP left waiting for
            // a second stroke.
            cb.onGestureFinish(true);
            resetPath();
            if (viewInvalidator != null)
            	viewInvalidator.invalidate();
            waitToClean = -1;
        }
     }
	
    private Direction evalMotion(double x, double y){
    	float rTolerance = 5;
    	double thetaTolerance = Math.PI/8;

        // Example: previous point (100,100) and new point (90,100) give r 10 and theta atan2(0,10)
        // = 0, so LEFT; moving straight up gives pi/2, UP.
        double r = Math.sqrt((downX-x)*(downX-x) + (downY-y)*(downY-y));
        
        Direction d = null;
        // The previous point is replaced after every move, so steps shorter than 5 px are never
        // summed; they give CENTER, which gListener ignores.
        if (r < rTolerance) {
            return Direction.CENTER;
        } else {
            // Each sector is pi/4 wide; an angle exactly on a boundary, such as pi/8, matches none
            // and returns null.
            double theta = Math.atan2(downY - y, downX - x);

            // Check left
            if (Math.abs(theta - left) < thetaTolerance) {
                d = Direction.LEFT;
            }
            // Check up-left
            else if (Math.abs(theta - upleft) < thetaTolerance) {
                d = Direction.UPLEFT;
            }
            // Check up
            else if (Math.abs(theta - up) < thetaTolerance) {
                d = Direction.UP;
            }
            // Check up-right
            else if (Math.abs(theta - upright) < thetaTolerance) {
                d = Direction.UPRIGHT;
            }
            // Check down-right
            else if (Math.abs(theta - downright) < thetaTolerance) {
                d = Direction.DOWNRIGHT;
            }
            // Check down
            else if (Math.abs(theta - down) < thetaTolerance) {
                d = Direction.DOWN;
            }
            // Check down-left
            else if (Math.abs(theta - downleft) < thetaTolerance) {
                d = Direction.DOWNLEFT;
            }
            // Check right
            else if ((theta > right - thetaTolerance)
                    || (theta < rightWrap + thetaTolerance)) {
                d = Direction.RIGHT;
            }
        }
        return d;
    }
    
    public static class Gesture {
        public Direction[] directions;
        public GestureListener gestureListener;

        public Gesture(Direction[] d, GestureListener g) {
            directions = d;
            gestureListener = g;
        }
    }
    
    /**
     * The picture is drawn at the current scroll; the trace and eraser circle are drawn only when
     * drawGestures is on and the mode matches, and the circle radius is ten times the width, so it
     * is 0 after pen up.
     */
    public void onDraw(Canvas canvas){
    	try{
            mPath.drawPath(canvas, mPaint, viewInvalidator.getScrollY());
            if (drawGestures && mode == Mode.RECOGNIZE)
                tempPath.drawPath(canvas, tempPaint, tempScroll, tempPaint.getColor());
            if (drawGestures && mode == Mode.ERASE)
                canvas.drawCircle(eraseX, eraseY - viewInvalidator.getScrollY(), currentWidth * 10, erasePaint);
    	} catch (Exception e){
    		e.printStackTrace();
    	}
    }

    public void setGestures(ArrayList<Gesture> l) {
       mGestures = l;
    }

    private ArrayList<Direction> directions = new ArrayList<Direction>();
    private ArrayList<Gesture> mGestures = new ArrayList<Gesture>();
    private int MAX_MISMATCH = 2;
    Direction lastG = Direction.CENTER;

    /**
     * Collapses repeats: consecutive equal directions are stored once, and null or CENTER are
     * dropped.
     */
    private void gListener(Direction d) {

        if (d == null || d == Direction.CENTER || lastG == d)
        	return; // Do Nothing
        
        // Add the new direction to the directions array list
    	Log.i("GestureListener","!!!!!!!!! " + d);
        
        directions.add(d);
        
        lastG = d;
    }

    private boolean recognize(Direction[] desiredGesture) {
    	// Resetting lastG lets the next stroke's first direction be recorded even if it repeats
    	// the last one.
    	lastG = Direction.CENTER;
        boolean result = false;
        int gesture = 0;
        int mismatch = 0;
        if (directions.size() > 0) {
        	
            // Matches desiredGesture as an ordered subsequence in which hits advance the pointer
            // and misses are counted but never reset. Example with {DOWNRIGHT, UPRIGHT} and a
            // limit of 2: DOWN, DOWNRIGHT, RIGHT, UPRIGHT gives misses 1 and 2, then reaches the
            // last element, so the result is true.
            for (int i = 0; i < directions.size(); i++) {
                if (directions.get(i) == desiredGesture[gesture]) {
                    // Once the last element is reached, later hits on it keep the result true, but
                    // any miss past the limit sets it back to false.
                    if (gesture >= desiredGesture.length-1) {
                        result = true;
                    } else {
                        gesture++;
                    }
                } else {
                    mismatch++;
                    if (mismatch > MAX_MISMATCH) {
                        gesture = 0;
                        result = false;
                    }
                }
            }
            
        }
      
        return result;
    }

    Direction[] bookmarkG  = new Direction[]{Direction.DOWNRIGHT,Direction.UPRIGHT};
    Direction[] bookmarkG2 = new Direction[]{Direction.DOWN,      Direction.UPRIGHT};

    public static interface GestureListener {
        public void onGestureOccur();
    }

}
