package com.braratra;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start command (README): launches the app from its launcher intent and prints its first screen. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() {
		Activity screen = Host.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.braratra"));
		while (screen.isFinishing()) {
			Activity next = Host.follow(screen);
			if (next == null) {
				break;
			}
			screen = next;
		}
		System.out.println("First screen: " + screen.getClass().getSimpleName() + "\n"
				+ Host.shown(screen.getWindow().getDecorView()));
	}
}
