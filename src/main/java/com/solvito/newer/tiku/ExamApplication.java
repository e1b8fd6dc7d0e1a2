/*
 * Process-wide hub for the alarm state: every field is static, so the receiver, the reminder
 * screen and the tests reach it without holding a reference. onCreate must run first, because
 * getInstance and the preference helpers both go through instance. The bless-reminder settings are
 * kept as strings in the "exam" SharedPreferences, with one key per setting name and subject
 * number.
 */
package com.solvito.newer.tiku;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.solvito.tiku.alarm.AlarmReceiver;
import com.solvito.tiku.info.TimerAlarm;
import com.solvito.tiku.service.LiveDownloadService;
import com.solvito.tiku.service.MusicPlayService;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the reminders and the exam-screen flags that AlarmReceiver reads, starts the audio player
 * and the download services, and schedules the one-second tick that drives AlarmReceiver.
 */
public class ExamApplication extends Application {
	/**
	 * Null until onCreate runs; getPreferences throws NullPointerException before then.
	 */
	private static ExamApplication instance;

	/** 学习提醒，由设置界面填入 */
	public static List<TimerAlarm> listAlarm = new ArrayList<TimerAlarm>();
	/** 稍后提醒，响过一次即移除 */
	public static List<TimerAlarm> listLaterAlarm = new ArrayList<TimerAlarm>();

	/**
	 * Shared ring player; AlarmWelecome stops, releases and nulls it, so null here means nothing
	 * is ringing.
	 */
	public static MediaPlayer mediaPlayer;
	public static Vibrator mVibrator;

	/**
	 * The tests expect a mock exam match only while HadEntry is true and these three flags are
	 * false.
	 */
	public static boolean UserInPlay;
	public static boolean IsInMokaoConutDown;
	public static boolean IsInMoKaoPaper;
	public static boolean HadEntry;

	private static TimerAlarm tAlarm;
	private static int subjectID;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		startService(new Intent(this, MusicPlayService.class));
		startService(new Intent(this, LiveDownloadService.class));

		// AlarmReceiver 按秒匹配提醒时间，所以每秒触发一次
		PendingIntent tick = PendingIntent.getBroadcast(this, 0, new Intent(this, AlarmReceiver.class), 0);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// The first tick fires at once, then every 1000 ms, waking the device.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1000, tick);
	}

	public static ExamApplication getInstance() {
		return instance;
	}

	public static void settAlarm(TimerAlarm alarm) {
		tAlarm = alarm;
	}

	public static int getSubjectID() {
		return subjectID;
	}

	private static SharedPreferences getPreferences() {
		return instance.getSharedPreferences("exam", Context.MODE_PRIVATE);
	}

	/** 拜考神提醒的间隔（小时），"0" 为关闭 */
	public static String getFrequency(int subject) {
		// Subject 3 reads the key "frequency3"; the value is kept as a string.
		return getPreferences().getString("frequency" + subject, "0");
	}

	public static void setFrequency(int subject, String frequency) {
		// commit writes synchronously, so a getFrequency call right after it sees the new value.
		getPreferences().edit().putString("frequency" + subject, frequency).commit();
	}

	/** 上次拜考神的时间（毫秒） */
	public static String getLastBlessTime(int subject) {
		return getPreferences().getString("lastBlessTime" + subject, "0");
	}

	public static void setLastBlessTime(int subject, String time) {
		getPreferences().edit().putString("lastBlessTime" + subject, time).commit();
	}
}
