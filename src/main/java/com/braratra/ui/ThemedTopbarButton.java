package com.braratra.ui;

import android.content.Context;

/**
 * Title bar button built in code: the theme's menu icon (button8) with the title bar highlight
 * (activeBackgroundTop) while pressed. The caller sets its background and click listener.
 */
public class ThemedTopbarButton extends MyImageButton {
	static final int TOPBAR_MENU_BUTTON = 8;

	public ThemedTopbarButton(Context context) {
		super(context, null, TOPBAR_MENU_BUTTON);
		setFocusable(true);
	}
}
