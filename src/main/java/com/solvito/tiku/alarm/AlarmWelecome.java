/*
 * Either button silences the ring and the vibration first. The snooze button then adds a one-shot
 * reminder to listLaterAlarm that keeps the same ring-or-vibrate choice.
 */
package com.solvito.tiku.alarm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.tiku.info.TimerAlarm;
import com.solvito.wantiku.R;

import java.util.Calendar;

/**
 * The reminder screen: shows the reminder's time and ends the ring, or snoozes it for five minutes.
 */
public class AlarmWelecome extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_welecome);
		((TextView) findViewById(R.id.alarm_time)).setText(String.format("%02d:%02d",
				getIntent().getIntExtra("Hour", 0), getIntent().getIntExtra("Minute", 0)));
		findViewById(R.id.alarm_stop).setOnClickListener(this);
		findViewById(R.id.alarm_later).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// A vibrating reminder has no player, so this can be null.
		if (ExamApplication.mediaPlayer != null) {
			ExamApplication.mediaPlayer.stop();
			ExamApplication.mediaPlayer.release();
			// Nulled after release so that nothing calls into a released player.
			ExamApplication.mediaPlayer = null;
		}
		ExamApplication.mVibrator.cancel();

		if (v.getId() == R.id.alarm_later) {// 稍后提醒：五分钟后再响一次
			// Calendar rolls over at midnight: 23:58:30 becomes 00:03:30, and only the hour,
			// minute and second are kept.
			Calendar later = Calendar.getInstance();
			later.add(Calendar.MINUTE, 5);
			TimerAlarm alarm = new TimerAlarm();
			alarm.Hour = later.get(Calendar.HOUR_OF_DAY);
			alarm.Minute = later.get(Calendar.MINUTE);
			alarm.Seconds = later.get(Calendar.SECOND);
			alarm.isAlarm = true;
			// A missing extra means ring.
			alarm.state = getIntent().getBooleanExtra("State", true);
			ExamApplication.listLaterAlarm.add(alarm);
		}
		finish();
	}
}
