/*
 * A relative layout that lets touches reach its children first and then takes every touch that
 * falls through to it.
 */
package com.braratra.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class FlingableRelativeLayout extends RelativeLayout { 
    public final boolean EVENT_DEBUG_MODE = false;  
      
	/**
	 * Returning false means touch events are never taken away from the child views.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}
	

	
	/**
	 * Consumes every touch that reaches this layout, so none are passed on to the parent.
	 */
	@Override 
	public boolean onTouchEvent(MotionEvent ev) {
		return true; 
	}

	
	
	
	public FlingableRelativeLayout(Context context) {  
		super(context); 
	}  

	public FlingableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {  
		super(context, attrs, defStyle); 
	}  

	public FlingableRelativeLayout(Context context, AttributeSet attrs) {  
		super(context, attrs); 
	}  

}
