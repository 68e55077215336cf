/*
 * Builds a popup of buttons, one per added action item, and shows it above an anchor view with a
 * down arrow pointing at the anchor's center. Buttons are appended to the holder in the order
 * addActionItem is called. A click reports that position and the item's action id to the click
 * listener after a short delay, then dismisses the popup unless the item is sticky. The mDidAction
 * flag, cleared on each show and set when an item closes the popup, stops the dismiss listener
 * from firing for dismissals caused by an action.
 */
package com.jalreza.android.schedule.views.popups;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.jalreza.android.schedulelib.R;

import java.util.ArrayList;
import java.util.List;

public class QuickAction extends PopupWindows implements PopupWindow.OnDismissListener {
    
	private LayoutInflater inflater;
	private ViewGroup mTrack;
	private ImageView mArrowDown;
	private OnActionItemClickListener mItemClickListener;
	private OnDismissListener mDismissListener;

	
	/**
	 * Kept in step with the views added to mTrack, so a button's position also indexes its item
	 * here.
	 */
	private List<ActionItem> mActionItemList = new ArrayList<ActionItem>();

	private boolean mDidAction;
	
	/**
	 * Index for the next button in mTrack, equal to the number of items added so far.
	 */
	private int mChildPos;
	private boolean mAnimateTrack;

    public QuickAction(Context context) {
        super(context);

        inflater = (LayoutInflater) context
        		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // The inflater must be assigned before this call, because setRootViewId inflates with it.
        setRootViewId(R.layout.popup_menu);
        mChildPos      = 0;
    }
    
    public ActionItem getActionItem(int index) {
    	return mActionItemList.get(index);
    }
    
   /**
     * Set root view.
     * 
     * @param id Layout resource id
     */

    public void setRootViewId(int id) {
		// Replacing the root view also replaces mTrack and mArrowDown, so buttons added earlier
		// are not carried into the new root.
		mRootView 	= inflater.inflate(id, null);
		mTrack 		= (ViewGroup) mRootView.findViewById(R.id.popup_buttons_holder);
		mArrowDown  = (ImageView) mRootView.findViewById(R.id.arrow_down);
		
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		
		setContentView(mRootView);
	}
    
    
    /**
     * Stores whether the actions track should be animated.
     */
    public void mAnimateTrack(boolean animateTrack) {
    	mAnimateTrack = animateTrack;
    }
    
    /**
     * Add action item
     * 
     * @param action  {@link ActionItem}
     */
    public  void addActionItem(ActionItem action) {
    	mActionItemList.add(action);
    	
    	String 		title 	= action.getTitle();
    	Drawable 	icon 	= action.getIcon();
    	boolean    bHL     = action.isSelected();
    	View 		container= inflater.inflate(R.layout.popup_item, null);
    	
    	// The root of the popup_item layout must be a Button, or this cast fails.
    	final Button 		btn 	= (Button) container;
		
    	
    	if (icon != null) {
    		btn.setBackgroundDrawable(icon);
    	}
    	
		if (title != null) { 
			btn.setText(title);
		} 
		// Selected items start with a fixed blue text color; a click switches the text to a purple
		// one.
		if (bHL)
			btn.setTextColor(Color.argb(255, 70, 90, 210));
    	
		// pos is captured before mChildPos advances, and the item is already in the list, so
		// getActionItem(pos) inside the click handler returns this same item.
		final int pos 	= mChildPos;
		final int actionId 	= action.getActionId();
		
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				btn.setTextColor(Color.argb(255, 130, 60, 210));
			      // With no click listener, a click only recolors the text and never dismisses the
			      // popup.
			      if (mItemClickListener != null) {
			    	  
			    	  // The Handler binds to the looper of the thread handling the click, so the
			    	  // listener runs 300 ms later on that same thread.
			    	  Handler handler = new Handler();
			    	  handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							mItemClickListener.onItemClick(QuickAction.this, pos, actionId);
					        
							// Setting the flag before dismissing keeps onDismiss from also
							// notifying the dismiss listener.
							if (!getActionItem(pos).isSticky()) {
								mDidAction = true;
					            v.post(new Runnable() {
					               public void run() {
					                    dismiss();
					               }
					            });
					        }
							
						}
					}, 300);
			      }
			}
		});
		
		container.setFocusable(true);
		container.setClickable(true);
    	
		mTrack.addView(container, mChildPos);
		mChildPos++;
    }
    
    
    
    /**
     * Set listener for action item clicked.
     * 
     * @param listener Listener
     */
    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
    	mItemClickListener = listener;
    }
    
    /**
     * Show quickaction popup. Popup is positioned above the anchor view.
     * 
     */
    public void show (View anchor) {    	
    	preShow();

    	int xPos, yPos;
    	
    	int[] location 		= new int[2];
    	
    	// Reset on every show so that a dismissal without an action still reaches the dismiss
    	// listener.
    	mDidAction 			= false;

    	anchor.getLocationOnScreen(location);
    	
    	Rect anchorRect 	= new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] 
			+ anchor.getHeight());

		// Measuring the root first gives both the popup and the arrow the measured sizes that the
		// position math below reads.
		mRootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		int rootWidth 		= mRootView.getMeasuredWidth();
		int rootHeight 		= mRootView.getMeasuredHeight();
		
		int screenWidth 	= mWindowManager.getDefaultDisplay().getWidth();
		
		
		// The popup's right edge is placed half an arrow width past the anchor's center, and a
		// popup wider than that point starts at the screen's left edge instead. With the anchor
		// centered at x 300, a 20px arrow and a 200px popup, anchorCenterX is 310, xPos is 110 and
		// arrowPos is 190.
		int anchorCenterX = anchorRect.centerX() + mArrowDown.getMeasuredWidth()/2;
		if (rootWidth < anchorCenterX)
			xPos = anchorCenterX - rootWidth;
		else
			xPos = 0;
		
		// The popup's bottom edge lines up with the anchor's top edge.
		yPos	= anchorRect.top - rootHeight;
		
		
		// Arrow
		int arrowPos = anchorRect.centerX() - xPos;

		showArrow(R.id.arrow_down, arrowPos);

		mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
    }
    

	/**
	 * Show arrow
	 * 
	 * @param whichArrow arrow type resource id
	 * @param requestedX distance from left screen
	 */
	private void showArrow(int whichArrow, int requestedX) {
		final View showArrow 		= mArrowDown;

		final int arrowWidth 		= mArrowDown.getMeasuredWidth() + 1;
		
		showArrow.setVisibility(View.VISIBLE);

		ViewGroup.MarginLayoutParams param 	= (ViewGroup.MarginLayoutParams)showArrow.getLayoutParams();
		
		// Centers the arrow on requestedX: with a 20px arrow and requestedX 190, arrowWidth is 21
		// and leftMargin = 190 - 10 - 1 = 179.
		param.leftMargin = requestedX - arrowWidth / 2 - 1;
		
	}
	
    /**
     * Set listener for window dismissed.
     * 
     * @param listener Listener
     */
    public void setOnDismissListener(QuickAction.OnDismissListener listener) {
    	// Hands this popup to the overload that takes a PopupWindow.OnDismissListener, so
    	// onDismiss below can forward to the given listener.
    	setOnDismissListener(this);
    	
    	mDismissListener = listener;
    }
    
    @Override
    public void onDismiss() {
    	// Forwards only dismissals that were not caused by a non-sticky action.
    	if (!mDidAction && mDismissListener != null) {
    		mDismissListener.onDismiss();
    	}
    }
    
    /**
     * Listener for item click
     *
     */
    public interface OnActionItemClickListener {
    	public abstract void onItemClick(QuickAction source, int pos, int actionId);
    }
    
    /**
     * Listener for window dismiss
     * 
     */
    public interface OnDismissListener {
    	public abstract void onDismiss();
    }
}
