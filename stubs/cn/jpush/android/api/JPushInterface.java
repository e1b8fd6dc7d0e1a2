/*
 * Stand-in for the JPush push service's Android SDK, which no registry serves here: no push
 * arrives, so there are no push notifications to clear.
 */
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	public static void clearAllNotifications(Context context) {
	}
}
