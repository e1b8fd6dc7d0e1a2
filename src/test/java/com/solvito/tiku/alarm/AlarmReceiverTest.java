/*
 * Drives AlarmReceiver through the one-second tick that ExamApplication schedules, then checks
 * what the receiver left behind: notifications, started screens, the shared player and vibrator,
 * and broadcasts. ExamApplication keeps its state in statics, so setUp resets them before each
 * test and registers the ring's media info again. Reminders are built for the current second with
 * freshSecond, so the tick lands in the second they match. Notification id 1 is the study
 * reminder, 2 the live reminder and 3 the bless reminder.
 */
package com.solvito.tiku.alarm;

import static com.solvito.newer.tiku.AppRun.alarm;
import static com.solvito.newer.tiku.AppRun.freshSecond;
import static com.solvito.newer.tiku.AppRun.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.TextView;

import com.solvito.newer.tiku.AppRun;
import com.solvito.newer.tiku.ExamApplication;
import com.solvito.newer.tiku.live_activity.PlayerLiveActivity;
import com.solvito.newer.tiku.test_activity.TestGodActivity;
import com.solvito.newer.tiku.tools.GlobalConsts;
import com.solvito.tiku.info.MoKaoInfo;
import com.solvito.tiku.live.LivePlayInfo;
import com.solvito.tiku.util.PreUserManger;
import com.solvito.wantiku.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
	private final ExamApplication app = (ExamApplication) RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void setUp() {
		// statics outlive one test's application
		AlarmReceiver.mNotificationManager = null;
		// The lists are cleared so that a reminder from an earlier test cannot match this test's
		// tick.
		ExamApplication.listAlarm.clear();
		ExamApplication.listLaterAlarm.clear();
		ExamApplication.mediaPlayer = null;
		// HadEntry true with the other three flags false is the state in which the mock exam test
		// expects a match.
		ExamApplication.HadEntry = true;
		ExamApplication.UserInPlay = ExamApplication.IsInMokaoConutDown = ExamApplication.IsInMoKaoPaper = false;
		// Without media info the shadow player cannot prepare the ring resource; 500 is the ring's
		// length in ms.
		ShadowMediaPlayer.addMediaInfo(AppRun.ring(app), new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	/**
	 * A task list whose top activity belongs to this app counts as foreground; an empty list
	 * counts as background.
	 */
	private void foreground(boolean foreground) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, AlarmWelecome.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setTasks(foreground ? Collections.singletonList(task) : Collections.<ActivityManager.RunningTaskInfo>emptyList());
	}

	/**
	 * Returns the class that tapping the notification opens, or null when no notification has that
	 * id.
	 */
	private String opens(int notificationId) {
		Notification notification = shadowOf(notifications).getNotification(notificationId);
		return notification == null ? null : shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
	}

	@Test
	public void reminderInBackgroundRingsOrVibratesAndOpensTheScreen() throws Exception {
		Calendar now = freshSecond();
		ExamApplication.listAlarm.add(alarm(now, true, true));
		tick();
		// In ring mode the sound loops until a button on the reminder screen stops it.
		assertTrue(ExamApplication.mediaPlayer.isPlaying());
		assertTrue(ExamApplication.mediaPlayer.isLooping());
		Intent screen = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmWelecome.class.getName(), screen.getComponent().getClassName());
		assertEquals(now.get(Calendar.HOUR_OF_DAY), screen.getIntExtra("Hour", -1));
		assertEquals(now.get(Calendar.MINUTE), screen.getIntExtra("Minute", -1));
		assertTrue(screen.getBooleanExtra("State", false));
		assertEquals(AlarmWelecome.class.getName(), opens(1));

		MediaPlayer first = ExamApplication.mediaPlayer;
		// A second tick in the same second releases the first player, which reaches END, and
		// starts a new one.
		tick();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertTrue(ExamApplication.mediaPlayer.isPlaying());
		// Drains the screen that this tick started, so the next read sees the screen from the
		// vibrate tick.
		shadowOf(app).getNextStartedActivity();

		// Cleared so the assertion below shows that the vibrate path creates no player.
		ExamApplication.mediaPlayer = null;
		ExamApplication.listAlarm.set(0, alarm(now = freshSecond(), true, false));
		tick();
		assertTrue(shadowOf(ExamApplication.mVibrator).isVibrating());
		// Repeat index 0 keeps the pattern going until cancel is called.
		assertEquals(0, shadowOf(ExamApplication.mVibrator).getRepeat());
		assertNull(ExamApplication.mediaPlayer);
		assertFalse(shadowOf(app).getNextStartedActivity().getBooleanExtra("State", true));
	}

	@Test
	public void reminderInForegroundOnlyNotifies() throws Exception {
		foreground(true);
		ExamApplication.listAlarm.add(alarm(freshSecond(), true, true));
		tick();
		assertEquals(AlarmWelecome.class.getName(), opens(1));
		assertNull(ExamApplication.mediaPlayer);
		// In the foreground no screen is started and nothing rings.
		assertNull(shadowOf(app).getNextStartedActivity());
		ExamApplication.listAlarm.set(0, alarm(freshSecond(), true, false));
		tick();
		// The same id 1 is reused, so the notification now carries the vibrate choice.
		assertFalse(shadowOf(shadowOf(notifications).getNotification(1).contentIntent).getSavedIntent().getBooleanExtra("State", true));
	}

	@Test
	public void reminderNotDueOrOffDoesNothing() throws Exception {
		Calendar now = freshSecond();
		// One reminder that is off at this second and one that is on a minute later: neither may
		// fire.
		ExamApplication.listAlarm.add(alarm(now, false, true));
		now.add(Calendar.MINUTE, 1);
		ExamApplication.listAlarm.add(alarm(now, true, true));
		tick();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(ExamApplication.mediaPlayer);
	}

	@Test
	public void snoozedReminderFiresOnceAndARegularOneDropsIt() throws Exception {
		ExamApplication.listLaterAlarm.add(alarm(freshSecond(), true, true));
		tick();
		assertEquals(AlarmWelecome.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(ExamApplication.listLaterAlarm.isEmpty());

		Calendar now = freshSecond();
		ExamApplication.listAlarm.add(alarm(now, true, true));
		// The same time in both lists gives one screen only, and the snoozed copy is still
		// removed.
		ExamApplication.listLaterAlarm.add(alarm(now, true, true));
		tick();
		assertTrue(ExamApplication.listLaterAlarm.isEmpty());
		assertEquals(AlarmWelecome.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void reminderScreenShowsTheTimeAndStopsOrSnoozes() throws Exception {
		// State false is carried into the snoozed reminder.
		Intent intent = new Intent(app, AlarmWelecome.class).putExtra("Hour", 7).putExtra("Minute", 5).putExtra("State", false);
		AlarmWelecome screen = Robolectric.buildActivity(AlarmWelecome.class, intent).setup().get();
		assertEquals("07:05", ((TextView) screen.findViewById(R.id.alarm_time)).getText().toString());
		MediaPlayer ring = ExamApplication.mediaPlayer = MediaPlayer.create(app, R.raw.wantiku1);
		ring.start();
		// A pattern repeating from index 0 acts as a vibrating reminder.
		ExamApplication.mVibrator.vibrate(new long[] { 300, 200 }, 0);
		screen.findViewById(R.id.alarm_stop).performClick();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(ring).getState());
		assertNull(ExamApplication.mediaPlayer);
		assertFalse(shadowOf(ExamApplication.mVibrator).isVibrating());
		assertTrue(screen.isFinishing());
		assertTrue(ExamApplication.listLaterAlarm.isEmpty());

		screen = Robolectric.buildActivity(AlarmWelecome.class, intent).setup().get();
		// freshSecond keeps the computed time and the click in the same second, since equals
		// compares seconds.
		Calendar inFive = freshSecond();
		inFive.add(Calendar.MINUTE, 5);
		screen.findViewById(R.id.alarm_later).performClick();
		// equals ignores state, so the next line checks it separately.
		assertEquals(Collections.singletonList(alarm(inFive, true, false)), ExamApplication.listLaterAlarm);
		assertFalse(ExamApplication.listLaterAlarm.get(0).state);
		assertTrue(screen.isFinishing());
	}

	/** Ticks once with the subject's mock exam beginning offset seconds from now; tells whether the match went out. */
	private boolean mockExamMatched(long offset) throws Exception {
		MoKaoInfo info = new MoKaoInfo();
		freshSecond();
		// BeginDate is in seconds; offset 0 places it in the current second.
		info.BeginDate = System.currentTimeMillis() / 1000 + offset;
		PreUserManger.getPreUserManger().setMoKaoInfo("" + ExamApplication.getSubjectID(), info);
		// Broadcasts from earlier ticks are cleared so only this tick's match is found.
		shadowOf(app).clearBroadcastIntents();
		tick();
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if (GlobalConsts.ACTION_MoKao_Match.equals(sent.getAction())) {
				return ((MoKaoInfo) sent.getSerializableExtra("MoKaoInfo")).BeginDate == info.BeginDate;
			}
		}
		return false;
	}

	@Test
	public void mockExamMatchGoesOutAtItsSecondOnlyWhenAllConditionsHold() throws Exception {
		foreground(true);
		// Each case below changes one condition from the matching state, and any single change
		// stops the match.
		assertTrue(mockExamMatched(0));
		assertFalse(mockExamMatched(60));
		ExamApplication.HadEntry = false;
		assertFalse(mockExamMatched(0));
		ExamApplication.HadEntry = true;
		ExamApplication.UserInPlay = true;
		assertFalse(mockExamMatched(0));
		ExamApplication.UserInPlay = false;
		ExamApplication.IsInMokaoConutDown = true;
		assertFalse(mockExamMatched(0));
		ExamApplication.IsInMokaoConutDown = false;
		ExamApplication.IsInMoKaoPaper = true;
		assertFalse(mockExamMatched(0));
		ExamApplication.IsInMoKaoPaper = false;
		foreground(false);
		assertFalse(mockExamMatched(0));
	}

	@Test
	public void blessReminderAfterItsIntervalNotifiesOnce() throws Exception {
		int subject = ExamApplication.getSubjectID();
		// With the default frequency "0", the bless reminder stays off.
		tick();
		assertNull(opens(3));
		ExamApplication.setFrequency(subject, "1");
		// 59 minutes since the last bless is under the 1-hour interval; 61 minutes is over it.
		ExamApplication.setLastBlessTime(subject, "" + (System.currentTimeMillis() - 59 * 60 * 1000));
		tick();
		assertNull(opens(3));
		ExamApplication.setLastBlessTime(subject, "" + (System.currentTimeMillis() - 61 * 60 * 1000));
		tick();
		assertEquals(TestGodActivity.class.getName(), opens(3));
		// After it notifies, the frequency goes back to "0", so the reminder fires once.
		assertEquals("0", ExamApplication.getFrequency(subject));
	}

	@Test
	public void liveReminderNotifiesWithTheSlogan() {
		AlarmReceiver receiver = new AlarmReceiver();
		// onReceive runs once first, as a tick would, because setUp cleared the static
		// notification manager.
		receiver.onReceive(app, new Intent());
		LivePlayInfo info = new LivePlayInfo();
		info.setShortSlogan("公开课");
		receiver.setNotify(app, info);
		Notification notification = shadowOf(notifications).getNotification(2);
		// The text is the slogan followed by a fixed suffix.
		assertEquals("公开课直播马上开始~", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(PlayerLiveActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals("公开课", ((LivePlayInfo) opens.getSerializableExtra("liveinfo")).getShortSlogan());
	}
}
