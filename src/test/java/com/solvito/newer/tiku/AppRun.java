package com.solvito.newer.tiku;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.solvito.tiku.info.TimerAlarm;
import com.solvito.wantiku.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Calendar;

/**
 * The app's start, run by mvn -q test -Dtest=AppRun. Robolectric, the host, creates ExamApplication
 * from the manifest; this does the host's part: it creates the services that the app started,
 * fires the tick that the app scheduled, and prints the notifications posted and the screen started.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the device can play the ring
		ShadowMediaPlayer.addMediaInfo(ring(app), new ShadowMediaPlayer.MediaInfo(500, 0));
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> service = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
			Robolectric.buildService(service, started).create();
			System.out.println("service: " + service.getName());
		}

		// one ring reminder for this second, as the reminder settings would put it
		ExamApplication.listAlarm.add(alarm(freshSecond(), true, true));
		tick();

		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
					+ n.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
		Intent screen = shadowOf(app).getNextStartedActivity();
		System.out.println("screen: " + (screen == null ? "none" : screen.getComponent().getClassName()
				+ String.format(" %02d:%02d", screen.getIntExtra("Hour", 0), screen.getIntExtra("Minute", 0))));
		System.out.println("ring playing: " + (ExamApplication.mediaPlayer != null && ExamApplication.mediaPlayer.isPlaying()));
	}

	public static DataSource ring(Context context) {
		return DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + R.raw.wantiku1);
	}

	public static TimerAlarm alarm(Calendar at, boolean isAlarm, boolean state) {
		TimerAlarm alarm = new TimerAlarm();
		alarm.Hour = at.get(Calendar.HOUR_OF_DAY);
		alarm.Minute = at.get(Calendar.MINUTE);
		alarm.Seconds = at.get(Calendar.SECOND);
		alarm.isAlarm = isAlarm;
		alarm.state = state;
		return alarm;
	}

	/** Now, waiting for the next second when this one is half gone, so that a tick lands in it. */
	public static Calendar freshSecond() throws InterruptedException {
		long millis = System.currentTimeMillis() % 1000;
		if (millis > 500) {
			Thread.sleep(1000 - millis);
		}
		return Calendar.getInstance();
	}

	/** The tick that ExamApplication scheduled, sent as AlarmManager would. */
	public static void tick() throws Exception {
		AlarmManager alarmManager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		shadowOf(alarmManager).peekNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
