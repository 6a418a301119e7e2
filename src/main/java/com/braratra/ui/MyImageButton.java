package com.braratra.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.braratra.R;

/**
 * Themed button of the dock and the title bar. The theme supplies eight icons (button1 to
 * button8) and two highlight backgrounds; buttonType picks the icon: 1 home, 2 replies, 3 inbox,
 * 4 search, 5 grid menu (dock), 6 new tweet, 7 reload, 8 menu (title bar). Dock buttons are
 * highlighted with activeBackground, title bar buttons with activeBackgroundTop. The highlight is
 * drawn over the background while the button is pressed or focused, and always once
 * setAlwaysActive() marks the dock button of the current screen.
 */
public class MyImageButton extends ImageButton {
	/** buttonType values from here on belong to the title bar. */
	static final int FIRST_TOPBAR_BUTTON = 6;
	static final int BUTTON_COUNT = 8;

	private Drawable activeBackground;
	private boolean alwaysActive = false;

	public MyImageButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * defaultButtonType is used when attrs gives no buttonType; 0 keeps the icon of the layout.
	 */
	MyImageButton(Context context, AttributeSet attrs, int defaultButtonType) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyImageButton);
		int buttonType = a.getInt(R.styleable.MyImageButton_buttonType, defaultButtonType);
		if (buttonType >= 1 && buttonType <= BUTTON_COUNT) {
			// button1 to button8 follow each other in the styleable
			Drawable icon = a.getDrawable(R.styleable.MyImageButton_button1 + buttonType - 1);
			if (icon != null)
				setImageDrawable(icon);
		}
		activeBackground = a.getDrawable(buttonType >= FIRST_TOPBAR_BUTTON ? R.styleable.MyImageButton_activeBackgroundTop
				: R.styleable.MyImageButton_activeBackground);
		a.recycle();
	}

	/**
	 * Keeps the highlight on, marking the screen this dock button leads to as the current one.
	 */
	public void setAlwaysActive() {
		alwaysActive = true;
		invalidate();
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// pressed and focused change the highlight
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// View.draw has drawn the background already; the highlight goes between it and the icon.
		if (activeBackground != null && (alwaysActive || isPressed() || isFocused())) {
			activeBackground.setBounds(0, 0, getWidth(), getHeight());
			activeBackground.draw(canvas);
		}
		super.onDraw(canvas);
	}
}
