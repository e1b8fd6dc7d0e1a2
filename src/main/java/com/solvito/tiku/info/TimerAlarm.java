package com.solvito.tiku.info;

/**
 * One study reminder. equals and hashCode leave state out, so that a probe with state true finds
 * a vibrating reminder too.
 */
public class TimerAlarm {
	public int Hour;
	public int Minute;
	public int Seconds;
	/** 提醒是否开启 */
	public boolean isAlarm;
	/** true 响铃，false 振动 */
	public boolean state;

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TimerAlarm)) {
			return false;
		}
		TimerAlarm other = (TimerAlarm) o;
		return Hour == other.Hour && Minute == other.Minute && Seconds == other.Seconds
				&& isAlarm == other.isAlarm;
	}

	@Override
	public int hashCode() {
		return ((Hour * 60 + Minute) * 60 + Seconds) * 2 + (isAlarm ? 1 : 0);
	}
}
