package com.braratra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.braratra.misc.TwitterApiPlus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** BootService on BOOT_COMPLETED. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {
	final Application app = RuntimeEnvironment.getApplication();
	final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

	/** Delivers the boot broadcast and runs BootService's background task to its end. */
	void boot() throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.idle();
		// tasks run one after the other: when this one is done, BootService's is too
		boolean[] done = { false };
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... v) {
				return null;
			}

			protected void onPostExecute(Void v) {
				done[0] = true;
			}
		}.execute();
		Host.waitFor(() -> done[0]);
	}

	@Test
	public void schedulesTheBackgroundServiceForAnAccount() throws Exception {
		Host.signIn("boot" + Host.unique(), "pw");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("notif_update_interval", "15")
				.putBoolean("show_notification_icon", true).commit();

		// the broadcast ends only once the alarm is set: until then the receiver keeps the process
		final boolean[] alarmSetWhenDone = new boolean[2];
		app.sendOrderedBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED), null, new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				alarmSetWhenDone[1] = !shadowOf(am).getScheduledAlarms().isEmpty();
				alarmSetWhenDone[0] = true;
			}
		}, null, 0, null, null);
		Host.waitFor(() -> alarmSetWhenDone[0]);
		assertTrue(alarmSetWhenDone[1]);

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getScheduledAlarms().get(0);
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
		assertEquals(15 * 60000, alarm.getIntervalMs());
		shadowOf(am).fireAlarm(alarm);
		assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// the ongoing status bar icon opens the timeline with a refresh
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent open = shadowOf(shadowOf(nm).getNotification(R.string.info_new_tweets).contentIntent).getSavedIntent();
		assertEquals(TwidroidClient.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("forcerefresh", false));
	}

	@Test
	public void schedulesNothingWithoutAnAccountOrWithStartAtBootOff() throws Exception {
		// other test runs on this machine write the account backup the new database restores from
		TwitterApiPlus.getDB(app).delete("accounts", null, null);
		boot();
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());

		Host.signIn("boot" + Host.unique(), "pw");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enableStartAtBootTime", false).commit();
		boot();
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
	}
}
