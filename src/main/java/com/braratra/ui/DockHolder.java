/*
 * A frame layout that styles itself from XML attributes. Attribute index 0 becomes its own
 * background, and index 1 becomes the background of any child added later with the dock divider
 * id.
 */
package com.braratra.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.braratra.R;

public class DockHolder extends FrameLayout {
	/**
	 * Kept in a field because the hierarchy listener reads index 1 each time a child is added.
	 */
	TypedArray attributes;
	
	/**
	 * Built from code without attributes, it sets no background and no child listener.
	 */
	public DockHolder(Context context) {
		super(context);
	}
	
	public DockHolder(Context context, AttributeSet attrs) {
		super(context, attrs);
		attributes = context.obtainStyledAttributes(attrs, R.styleable.DockHolder);
		setBackgroundDrawable(attributes.getDrawable(0));

		setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener(){

			@Override
			public void onChildViewAdded(View parent, View child) {
				if(child.getId() == R.id.dock_divider_view){
					child.setBackgroundDrawable(attributes.getDrawable(1));
				}
			}

			@Override
			public void onChildViewRemoved(View parent, View child) {
				return;
			}
		});
	}
	
}
