/*
 * A RelativeLayout whose constructor creates a local Button without adding it, so it has no child
 * views.
 */
package com.velratra.android.ui;

import android.content.Context;
import android.widget.Button;
import android.widget.RelativeLayout;

public class PostUpTabHolder extends RelativeLayout
{

	public PostUpTabHolder(Context context) 
	{
		
		super(context);
		
		Button cta_popupMenu_logo_mini=new Button(context);
	
	}
	
}
