/*
 * Refreshes the full-screen, medium and small widgets when the app sends its twidroid.broadcast
 * action, calling each provider's static updateAppWidget with id 0 in that order.
 */
package com.braratra.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class QuickTweetBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	  public void onReceive(Context context, Intent intent) {
	    String action = intent.getAction();
	    if (action.equals("twidroid.broadcast")) {
	      final AppWidgetManager gm = AppWidgetManager.getInstance(context);
	      FullScreenWidget.updateAppWidget(context, gm, 0);
	      // MediumWidget and SmallWidget each have their own guard, so either one skips this
	      // refresh if it is already running.
	      MediumWidget.updateAppWidget(context, gm, 0);
	      SmallWidget.updateAppWidget(context, gm, 0);
	    }
	  }
}
