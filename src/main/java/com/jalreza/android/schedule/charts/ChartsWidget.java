/*
 * Draws a pie-style chart in which each event gets an arc filled with its color, with a sweep
 * equal to its percentage of a full circle. The data constructor takes parallel lists of colors
 * and percentages and renders them once into an off-screen bitmap through onDraw. getBitmap and
 * getDrawableBitmap then return that bitmap. onDraw rebuilds every drawable on each call from the
 * shared fields eventsCnt, eventsPercent, eventsColor, the chart size and the large-screen flag,
 * so those must agree before it runs.
 */
package com.jalreza.android.schedule.charts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.DiscretePathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.PathShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import java.util.ArrayList;

public class ChartsWidget extends ImageView {
	/**
	 * Rebuilt on each onDraw: slots 0 to shapesCnt-1 hold fixed shapes, and each later slot holds
	 * one event arc in list order.
	 */
	private ShapeDrawable[] mDrawables;
	/**
	 * Number of fixed slots in front of the event arcs; event i lives at index i + shapesCnt.
	 */
	private static final int shapesCnt = 7;
	/**
	 * Default size kept by the XML constructors; the data constructor overwrites both with
	 * chartSize.
	 */
	private int chart_width  = 360;
	private int chart_height = 360;
	
	private boolean is_large_screen;
	/**
	 * Number of arcs onDraw builds; both lists are indexed by position, so it must not exceed
	 * either list's size.
	 */
	private int eventsCnt;
	/**
	 * Parallel to eventsColor: entry i is event i's share in whole percent, and a total of 100
	 * fills the circle.
	 */
	ArrayList<Integer> eventsPercent;
	ArrayList<Integer> eventsColor = new ArrayList<Integer>();
	private Integer touchedColor = null;
	
	private Context ctx;
	private Bitmap bitmap;
	
	private Paint labelPaint;	
	private Paint textPaint;
	private Paint.FontMetrics fm;
	private ArrayList<RectF> labels;
	
	public ChartsWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		ctx = context;
	}
	/**
	 * Stores the list references as given and takes the arc count from the color list.
	 */
	public ChartsWidget(Context context, ArrayList<Integer> color, ArrayList<Integer> percent, int chartSize, boolean is_large_screen, boolean is_planned, Integer touchedColor) {
		super(context);
		ctx = context;
		this.chart_width  = chartSize;
		this.chart_height = chartSize;		
		this.eventsColor  = color;
		this.eventsPercent = percent;
		this.eventsCnt = this.eventsColor.size();
		this.is_large_screen = is_large_screen;
		this.touchedColor = touchedColor;
		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setStrokeWidth(2);
		labelPaint.setStyle(Paint.Style.FILL);
		labelPaint.setAntiAlias(true);
		// Half-transparent black for planned charts and half-transparent white for actual ones;
		// the text paint takes the opposite solid color.
		int colorPlanned = Color.argb(0x7F, 0, 0, 0);
		int colorActual = Color.argb(0x7F, 255, 255, 255);
		labelPaint.setColor(is_planned ? colorPlanned : colorActual);		
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fm = new Paint.FontMetrics();
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.getFontMetrics(fm);
		textPaint.setColor(is_planned ? Color.WHITE : Color.BLACK);
		// render the chart once into an off-screen bitmap
		Canvas canvas = new Canvas();
		// Square bitmap of chartSize on each side; calling onDraw here paints the chart into it,
		// and this constructor is the only place it is drawn.
		bitmap = Bitmap.createBitmap(chartSize, chartSize, Bitmap.Config.ARGB_8888);
		canvas.setBitmap(bitmap);
		onDraw(canvas);
        setFocusable(true);
        requestFocus();
	}
	
	public ChartsWidget(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		ctx = context;
	}
	/**
	 * Setters only update fields; the cached bitmap stays as the constructor drew it, and only a
	 * later onDraw reads the new values.
	 */
	public void setEventsCount(int cnt) {
		this.eventsCnt = cnt;
	}
	public void setEventsPercent(ArrayList<Integer> percent) {
		this.eventsPercent = percent;
	}
	public void setEventsColors(ArrayList<Integer> color) {
		this.eventsColor = color;
	}
	public ArrayList<Integer> getEventsColor() {
		return this.eventsColor;
	}
	
	/**
	 * Replaces ImageView drawing without calling super. With the XML constructors eventsColor is
	 * empty and eventsCnt is 0, so only the fixed shapes are built. The method then returns at the
	 * emptiness check, whose || stops before the still-null eventsPercent is read.
	 */
	protected void onDraw(Canvas canvas) {
		
		setFocusable(true);

		// Corner radii in RoundRectShape order, two values per corner starting top-left: 12 on the
		// top corners, square bottom corners.
		float[] outerR = new float[] { 12, 12, 12, 12, 0, 0, 0, 0 };
		RectF indentR = new RectF(6, 6, 6, 6);

		Path path = new Path();
		// Diamond in a 100 by 100 box; PathShape scales it to the bounds it is drawn at.
		path.moveTo(50, 0);
		path.lineTo(0, 50);
		path.lineTo(50, 100);
		path.lineTo(100, 50);
		path.close();

		mDrawables = new ShapeDrawable[eventsCnt + shapesCnt];

		mDrawables[0] = new ShapeDrawable (new RectShape());
		mDrawables[1] = new ShapeDrawable (new OvalShape());
		mDrawables[2] = new ShapeDrawable (new RoundRectShape(outerR, null, null));
		mDrawables[3] = new ShapeDrawable (new RoundRectShape(outerR, indentR, null));
		mDrawables[4] = new ShapeDrawable (new RoundRectShape(outerR, indentR, new float[] { 12, 12, 0, 0, 12, 12, 0, 0 }));
		mDrawables[5] = new ShapeDrawable (new PathShape(path, 100, 100));

		// Full circle, drawn first by the drawing loop so the event arcs are painted over it.
		mDrawables[6] = new MyShapeDrawable(new ArcShape(0, -360));
		
		float arc_start_degree = 0;
		float percent_to_degree = 3.6f;
		labels = new ArrayList<RectF>();
		
		// one arc segment per event, sized by its percentage
		for(int i=shapesCnt;i<mDrawables.length;i++) {
			
			// Each arc starts where the previous one ended. With percentages 25 and 50, 25 × 3.6
			// gives an arc at 0° sweeping 90°, and 50 × 3.6 gives an arc at 90° sweeping 180°.
			// That leaves 270° to 360° without an event arc.
			int percents = eventsPercent.get(i-shapesCnt);
			float degree = percent_to_degree * percents;
			mDrawables[i] =  new MyShapeDrawable(new ArcShape(arc_start_degree, degree));
			arc_start_degree+=degree;
			
		}
		
		int color = -8947849;
		for(int i=shapesCnt;i<mDrawables.length;i++) {
		
			// Entry i of eventsColor fills the arc at index i + shapesCnt.
			mDrawables[i].getPaint().setColor(eventsColor.get(i-shapesCnt));
			color+=30;
			
		}
		
		
		
		PathEffect effects3 = new DiscretePathEffect(10f, 4f);
		PathEffect effects4 = new CornerPathEffect(4);		
		mDrawables[3].getPaint().setPathEffect(new ComposePathEffect(effects4, effects3));
		
		((MyShapeDrawable) mDrawables[6]).getStrokePaint().setStrokeWidth(4);

		if(mDrawables == null) {
			Log.d("draw", "mDrawables is null");
		}
		
		if (eventsColor.isEmpty() || eventsPercent.isEmpty()) {
			return;
		}
		
		// Starts at 6, so the full circle and then every event arc are drawn in index order. On
		// large screens the bounds are inset by 10 pixels, so chartSize 360 gives 10 to 350 on
		// both axes.
		for(int i=6;i<mDrawables.length;i++) {
			if(is_large_screen) {
				mDrawables[i].setBounds(10, 10, chart_width-10, chart_height-10);
			} else {
				mDrawables[i].setBounds(0, 0, chart_width, chart_height);
			}
			mDrawables[i].draw(canvas);
		}
		

		
    }
	
	public Drawable  getDrawableBitmap() {
         Drawable d = new BitmapDrawable(bitmap);
		return d;
	}
	public Bitmap  getBitmap() {
		return bitmap;
	}
	/**
	 * ShapeDrawable with an extra stroke-style paint reachable through getStrokePaint; its onDraw
	 * draws the shape with the paint passed in.
	 */
	private static class MyShapeDrawable extends ShapeDrawable {
        private Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        public MyShapeDrawable(Shape s) {
            super(s);
            mStrokePaint.setStyle(Paint.Style.STROKE);

        }

        public Paint getStrokePaint() {
            return mStrokePaint;
        }

        protected void onDraw(Shape s, Canvas c, Paint p) {
            s.draw(c, p);
        }
	}
}
