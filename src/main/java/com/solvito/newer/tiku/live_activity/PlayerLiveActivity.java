package com.solvito.newer.tiku.live_activity;

import android.app.Activity;

/** 直播界面，直播提醒的通知打开它 */
public class PlayerLiveActivity extends Activity {
}
