/*
 * Handles the widget scroll buttons. SCROLLDOWN advances the page of the full-screen and medium
 * widgets, and SCROLLUP moves both back without going below 0. After either action, both widgets
 * are refreshed.
 */
package com.braratra.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScrollReceiver extends BroadcastReceiver {

	final static String TAG = "ScrollReceiver";
	
	@Override
	public void onReceive(Context context, Intent i) {
		Log.i(TAG, "::onReceive");
		long time = System.currentTimeMillis();
		if (i.getAction().equals("twidroid.widget.SCROLLDOWN")) {
			// There is no upper bound. With 4 per page, page 3 gives MediumWidget an offset of 12,
			// and an offset past the last row returns no rows.
			FullScreenWidget.page++;
			MediumWidget.page++;

		}
		if (i.getAction().equals("twidroid.widget.SCROLLUP")) {
			if (FullScreenWidget.page > 0) FullScreenWidget.page--;
			if (MediumWidget.page > 0) MediumWidget.page--;
		}
		
		final AppWidgetManager gm = AppWidgetManager.getInstance(context);
	    MediumWidget.updateAppWidget(context, gm, 0);
	    FullScreenWidget.updateAppWidget(context, gm, 0);
	    Log.i(TAG, "Update took: " + (System.currentTimeMillis() -time) + "ms");
	}

}
