/*
 * Runs three independent checks on each received broadcast. First, it builds a TimerAlarm key from
 * the current clock time and looks it up in ExamApplication.listAlarm, then in listLaterAlarm,
 * using List.contains and indexOf, which compare with TimerAlarm.equals. On a match while the app
 * is in the background, it starts a looping sound or a vibration. It then queues a message to
 * mHandler, which posts a study notification and, in the background, also opens AlarmWelecome.
 * Second, it broadcasts ACTION_MoKao_Match when the stored mock-exam begin second equals the
 * current second. Third, it posts a reminder once the stored frequency interval has passed.
 * Notification ids 1, 2 and 3 keep the study, live and reminder notifications apart.
 */
package com.solvito.tiku.alarm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.newer.tiku.live_activity.PlayerLiveActivity;
import com.solvito.newer.tiku.test_activity.TestGodActivity;
import com.solvito.newer.tiku.tools.GlobalConsts;
import com.solvito.tiku.info.TimerAlarm;
import com.solvito.tiku.live.LivePlayInfo;
import com.solvito.tiku.util.PreUserManger;
import com.solvito.wantiku.R;

import java.util.Calendar;
import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {
	/**
	 * Rebuilt on every onReceive and used only as the lookup key for the alarm lists.
	 */
	private TimerAlarm tAlarm = null;

	/**
	 * Static, so every receiver instance shares it; each notify method creates it the first time
	 * it is needed.
	 */
	public static NotificationManager mNotificationManager;

	/**
	 * Set at the start of onReceive; handler case 273 and the live setNotify read it, so they rely
	 * on onReceive having run on this instance first.
	 */
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		
		// Hour, minute and second from the device clock when the broadcast arrives make up the
		// key.
		Calendar now = Calendar.getInstance();
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int minute = now.get(Calendar.MINUTE);
		int seconds = now.get(Calendar.SECOND);

		tAlarm = new TimerAlarm();
		tAlarm.Hour = hour;
		tAlarm.Minute = minute;
		tAlarm.Seconds = seconds;
		
		tAlarm.isAlarm = true;
		tAlarm.state = true;
		
		if (ExamApplication.listAlarm.contains(tAlarm)) {
			
			if (ExamApplication.listLaterAlarm.contains(tAlarm)){
				ExamApplication.listLaterAlarm.remove(tAlarm);
			}
			
			// Fetches the stored entry because its state flag, not the key's, which is always
			// true, chooses between sound and vibration.
			TimerAlarm timerAlarm = ExamApplication.listAlarm.get(ExamApplication.listAlarm
					.indexOf(tAlarm));
			
			// Only in the background does it ring or vibrate; in the foreground only the
			// notification follows.
			if (!isRunningForeground(context)) {
				

				if (timerAlarm.state) {
					try {
						// Releases the earlier player first, so a new alarm does not start a
						// second sound over the old one.
						if (ExamApplication.mediaPlayer != null) {
							ExamApplication.mediaPlayer.release();
						}
						ExamApplication.mediaPlayer = MediaPlayer.create(context,
								R.raw.wantiku1);
						// A looping player keeps playing until something stops or releases it.
						ExamApplication.mediaPlayer.setLooping(true);
						ExamApplication.mediaPlayer.start();
					} catch (Exception e) {

					}

				} else {

					// The first value is a wait: it waits 300 ms, vibrates 200, pauses 300,
					// vibrates 200, pauses 200 and vibrates 100; repeat index 0 replays the
					// pattern until it is cancelled.
					ExamApplication.mVibrator.vibrate(new long[] { 300, 200, 300, 200, 200, 100 }, 0);

				}
			}

			Message msg = new Message();

			/** 如果在前台则发送1 后台发送0 */
			if (isRunningForeground(context)) {
				msg.what = 1;
			} else {
				msg.what = 0;
			}
			msg.obj = timerAlarm;
			// The message is queued rather than handled inline, so the notification work runs
			// after onReceive returns on this Handler's looper.
			mHandler.sendMessage(msg);
		}else if (ExamApplication.listLaterAlarm.contains(tAlarm)) {
			// Snoozed entries are handled the same way as regular ones, except that the entry is
			// removed after dispatch, so each one fires once.
			TimerAlarm timerAlarm = ExamApplication.listLaterAlarm.get(ExamApplication.listLaterAlarm.indexOf(tAlarm));
			
			if (!isRunningForeground(context)) {
				

				if (timerAlarm.state) {
					try {
						if (ExamApplication.mediaPlayer != null) {
							ExamApplication.mediaPlayer.release();
						}
						ExamApplication.mediaPlayer = MediaPlayer.create(context,
								R.raw.wantiku1);
						ExamApplication.mediaPlayer.setLooping(true);
						ExamApplication.mediaPlayer.start();
					} catch (Exception e) {

					}

				} else {

					ExamApplication.mVibrator.vibrate(new long[] { 300, 200, 300, 200, 200, 100 }, 0);

				}
			}

			Message msg = new Message();

			/** 如果在前台则发送1 后台发送0 */
			if (isRunningForeground(context)) {
				msg.what = 1;
			} else {
				msg.what = 0;
			}
			msg.obj = timerAlarm;
			mHandler.sendMessage(msg);
			
			ExamApplication.listLaterAlarm.remove(tAlarm);
		}
		
		
		
		// Logging only: prints the begin second, the current second and their difference.
		if (PreUserManger.getPreUserManger().getMoKaoInfo("" + ExamApplication.getSubjectID()) != null) {
			
			Log.v("AlarmDount", "BeginDate :: " + PreUserManger.getPreUserManger().getMoKaoInfo("" + ExamApplication.getSubjectID()).BeginDate);
			Log.v("AlarmDount", "currentTimeMillis :: " + System.currentTimeMillis() / 1000);
			Log.v("AlarmDount", "alarmDount :: " + (PreUserManger.getPreUserManger().getMoKaoInfo(ExamApplication.getSubjectID() + "").BeginDate - 
					(System.currentTimeMillis() / 1000)));
			
		} 
		
		
		// Requires exact equality in seconds. For example, a BeginDate of 1000 matches only when
		// currentTimeMillis/1000 is 1000, so the broadcast must arrive within that second, with
		// the app in the foreground and no play, countdown or paper flag set.
		if (PreUserManger.getPreUserManger().getMoKaoInfo(ExamApplication.getSubjectID() + "") != null
				&& PreUserManger.getPreUserManger()
				.getMoKaoInfo(ExamApplication.getSubjectID() + "").BeginDate == (System.currentTimeMillis() / 1000)
				&& isRunningForeground(context)&& !ExamApplication.UserInPlay &&
				!ExamApplication.IsInMokaoConutDown &&
				!ExamApplication.IsInMoKaoPaper) {
			
			if (ExamApplication.HadEntry) {
				
				// 到设置时间就只更新mokaointro
				JPushInterface.clearAllNotifications(context);
				
				Intent intent1 = new Intent(GlobalConsts.ACTION_MoKao_Match);
				
				Bundle bundle = new Bundle();
				// Receivers must read the info back under the same "MoKaoInfo" key.
				bundle.putSerializable("MoKaoInfo", PreUserManger.getPreUserManger()
						.getMoKaoInfo(ExamApplication.getSubjectID() + ""));
				intent1.putExtras(bundle);
				
				context.sendBroadcast(intent1);
			}
			
		}

		// The frequency is stored as a string of hours, and "0" turns the check off. For example,
		// "1.5" gives 1.5*60*60*1000 = 5,400,000 ms.
		if (!ExamApplication.getFrequency(ExamApplication.getSubjectID()).equals("0")) {
			double dFrequency = Double.parseDouble(ExamApplication.getFrequency(ExamApplication.getSubjectID()));
			
			// Compared against currentTimeMillis, so it is in milliseconds; a non-numeric string
			// makes parseLong throw out of onReceive.
			long lastBlessTime = Long.parseLong(ExamApplication.getLastBlessTime(ExamApplication.getSubjectID()));
			
			Log.v("Frequency", "Frequency Diff :: " + (System.currentTimeMillis() - lastBlessTime));
			Log.v("Frequency", "dFrequency * 60 * 60 * 1000 :: " + (dFrequency * 60 * 60 * 1000));
			
			
			
			if (System.currentTimeMillis() - lastBlessTime >= (dFrequency * 60 * 60 * 1000)) {
				// Reset to "0" before notifying, so later broadcasts skip this block until a new
				// frequency is stored.
				ExamApplication.setFrequency(ExamApplication.getSubjectID(), "0");
				
				Log.v("Frequency", "getFrequency-time :: " + ExamApplication.getFrequency(ExamApplication.getSubjectID()));
				
				setTestGodNotify(ExamApplication.getInstance());
			}
			
			
		}

	}

	/**
	 * Compares the top activity of the most recent task with this package. With no task the app
	 * is not in the foreground.
	 */
	private boolean isRunningForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for at most one task, the most recent one, whose top activity decides the answer.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (tasks.isEmpty()) {
			return false;
		}
		ComponentName cn = tasks.get(0).topActivity;
		String currentPackageName = cn.getPackageName();
		if (!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(context.getPackageName())) {
			return true;
		}

		return false;
	}

	/**
	 * Posts id 3 without cancelling other notifications; request code 0 and flags 0 mean an
	 * existing matching PendingIntent is reused unchanged.
	 */
	public void setTestGodNotify(Context context) {

		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		CharSequence contentTitle = "拜考神时间到了！";
		CharSequence contentText = "考神庇佑，考试必过~";

		Intent notificationIntent = new Intent(context, TestGodActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		Notification.Builder builder = new Notification.Builder(context);
		builder.setTicker(contentTitle);

		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
		builder.setWhen(System.currentTimeMillis());
		builder.setDefaults(Notification.DEFAULT_ALL);
		builder.setSmallIcon(com.gensee.rtlib.R.drawable.ic_launcher);
		builder.setContentIntent(contentIntent);

		Notification notification = builder.getNotification();
		// With FLAG_AUTO_CANCEL, a tap on the notification removes it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(3, notification);

	}

	/**
	 * Clears every notification from this app, including ids 2 and 3, then posts the study alarm
	 * as id 1. Seconds are not passed on, only hour, minute and state.
	 */
	public void setNotify(Context context, TimerAlarm timerAlarm) {

		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		mNotificationManager.cancelAll();
		CharSequence contentTitle = context.getResources().getString(R.string.app_name);
		CharSequence contentText = "亲，再不学习就老了！";

		Intent notificationIntent = new Intent(context, AlarmWelecome.class);

		notificationIntent.putExtra("Hour", timerAlarm.Hour);
		notificationIntent.putExtra("Minute", timerAlarm.Minute);
		notificationIntent.putExtra("State", timerAlarm.state);
		notificationIntent.putExtra("isFromNotify", false);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent for the same
		// activity and request code 0 with the new hour and minute.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Builder builder = new Notification.Builder(context);
		builder.setTicker(contentTitle);

		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
		builder.setWhen(System.currentTimeMillis());
		builder.setDefaults(Notification.DEFAULT_ALL);
		builder.setContentIntent(contentIntent);
		builder.setSmallIcon(com.gensee.rtlib.R.drawable.ic_launcher);

		Notification notification = builder.getNotification();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		mNotificationManager.notify(1, notification);

	}

	/**
	 * Dispatches on msg.what: 1 is a foreground alarm, 0 a background alarm and 273 a live
	 * broadcast; other values are ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// 到时间：前台只发通知
			case 1:
				setNotify(ExamApplication.getInstance(), (TimerAlarm) msg.obj);
				break;
			// 到时间：后台或者息屏状态，设通知
			case 0:
				// 1.跳出具体操作界面
				// 2.发送notification
				Intent intentSetting = new Intent(ExamApplication.getInstance(), AlarmWelecome.class);

				TimerAlarm alarm = (TimerAlarm) msg.obj;
				intentSetting.putExtra("Hour", alarm.Hour);
				intentSetting.putExtra("Minute", alarm.Minute);
				intentSetting.putExtra("State", alarm.state);
				// NEW_TASK is needed because the activity is started from the application context,
				// not from an activity.
				intentSetting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ExamApplication.getInstance().startActivity(intentSetting);

				setNotify(ExamApplication.getInstance(), alarm);
				// Clears the alarm stored on the application once the background path has shown
				// its screen and notification.
				ExamApplication.settAlarm(null);
				break;
			// Re-broadcasts the LivePlayInfo carried in msg.obj under ACTION_LIVE, using the
			// context stored by onReceive.
			case 273:
				Intent intentResever = new Intent();
				intentResever.setAction(GlobalConsts.ACTION_LIVE);
				LivePlayInfo liveplayinfo1  = (LivePlayInfo) msg.obj;
				Bundle bundle = new Bundle();
			    bundle.putSerializable("LivePlayInfo", liveplayinfo1);
			 	intentResever.putExtras(bundle);
				context.sendBroadcast(intentResever);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Reads the context field rather than its parameter, so onReceive must have run on this
	 * instance; it posts id 2 after cancelling all other notifications.
	 */
	protected void setNotify(ExamApplication instance, LivePlayInfo liveplayinfo) {
		if (mNotificationManager == null) {
			mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		mNotificationManager.cancelAll();

		CharSequence contentTitle = context.getResources().getString(R.string.app_name);
		// The text is the info's short slogan followed by a fixed suffix.
		CharSequence contentText = liveplayinfo.getShortSlogan()+"直播马上开始~";

		Intent notificationIntent = new Intent();
		notificationIntent.putExtra("liveinfo", liveplayinfo);
		notificationIntent.setClass(context, PlayerLiveActivity.class);
		// SINGLE_TOP lets an existing top PlayerLiveActivity receive the intent instead of a new
		// copy being created.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Builder builder = new Notification.Builder(context);
		builder.setTicker(contentTitle);
		builder.setContentTitle(contentTitle);
		builder.setContentText(contentText);
		builder.setWhen(System.currentTimeMillis());
		builder.setDefaults(Notification.DEFAULT_ALL);
		builder.setSmallIcon(com.gensee.rtlib.R.drawable.ic_launcher);
		builder.setContentIntent(contentIntent);

		Notification notification = builder.getNotification();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(2, notification);

		
		
	}
}
