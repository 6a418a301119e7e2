/*
 * Picks a density prefix once from the display metrics and caches it statically, so later calls
 * ignore their Context.
 */
package com.velratra.android.misc;

import android.content.Context;
import android.util.DisplayMetrics;

public class UIHelper {
	private static String screenDensityPostfix = null;

	public static String screenDensityPostfix(Context ctx) {
		if (screenDensityPostfix == null) {
			DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
			// Density 1.5 gives "h_", 0.75 "l_", 1.0 "m_".
			if (dm.density > 1.001) {
				screenDensityPostfix = "h_";
			} else if (dm.density < .99) {
				screenDensityPostfix = "l_";
			} else {
				screenDensityPostfix = "m_";
			}
		}
		return screenDensityPostfix;
	}
}
