/*
 * Shared constants for components that talk to each other by broadcast. They include action
 * strings for playback control and progress, activity start and stop, live sessions and mock-exam
 * matching. They also include the extra keys that carry values inside those intents, and int codes
 * for play mode and play state. Senders and receivers must use the same constant, because an
 * intent's action is matched and its extras are looked up by exact string. Play modes run from 0
 * to 2. Play states run from 1 to 4, and STATE_OVER holds 4 even though it is listed first.
 */
package com.solvito.newer.tiku.tools;

/**
 * Holds only static final fields, so it is used without creating an instance; AlarmReceiver reads
 * ACTION_MoKao_Match and ACTION_LIVE from it.
 */
public class GlobalConsts {
	   //activity 状态变换时发送该广播
	public static final String ACTION_ACTIVITY_STARTED = "com.solvito.wannengku.tiku.action.ACTIVITY_STARTED";
    /**
     * 播放特定长度的音频时使用的广播
     */
    public static final String ACTION_PLAY       = "com.solvito.wannengku.tiku.action.PLAY";
    /**
     * 暂停播放时使用的广播
     */
    public static final String ACTION_PAUSE      = "com.solvito.wannengku.tiku.action.PAUSE";
    /**
     * 停止当前音频的播放使用的广播
     */
    public static final String ACTION_STOP       = "com.solvito.wannengku.tiku.action.STOP";
    /**
     * 销毁service的广播
     */
    public static final String ACTION_STOP_SERVICE  = "com.solvito.wannengku.tiku.action.PLAY_STOP_SERVICE";
    /**
     * 正常情况中更新播放器进度条的广播
     */
    public static final String ACTION_UPDATE_PROGRESS  = "com.solvito.wannengku.tiku.action.PLAY_UPDATE_PROGRESS";
    /**
     * 拖动进度条时带特定进度的广播
     */
    public static final String ACTION_SEEKTO           = "com.solvito.wannengku.tiku.action.SEEKTO";

    /**
     * 像播放器服务发送curentMusic已经改变的广播
     */
    public static final String ACTION_CURRENT_MUSIC_CHANGED  = "com.solvito.wannengku.tiku.action.CURRENT_MUSIC_CHANGED";
    /**
     * Extra key for a new media value; a receiver that reads with any other string gets nothing
     * back.
     */
    public static final String EXTRA_NEW_MEDIA           = "newmedia";
    /**
     * Kept apart from EXTRA_NEW_MEDIA, so one intent can carry both values without one overwriting
     * the other.
     */
    public static final String EXTRA_NEW_MEDIAPATH           = "newmediapath";
   
    /**
     * Intent extras carry no type per key, so the type of this value is fixed only by the code
     * that puts it and the code that reads it.
     */
    public static final String EXTRA_FROM_ANALY           = "fromanaly";

    /**
     * 音频播放时的播放进度字段
     */
    public static final String EXTRA_CURRENT_PROGRESS = "currentProgress";
    /**
     * 第二进度条
     */
    public static final String EXTRA_CURRENT_SECONDARYPROGRESS = "secondaryProgress";

    /**
     * 当前播放模式
     */
    public static final String EXTRA_PLAY_MODE           = "playMode";
    
    /**
     * 当前播放状态
     */
    public static final String ACTION_PLAY_STATE       = "com.solvito.wannengku.tiku.action.PLAY_STATE";
    /**
     * Not the same as ACTION_PLAY_STATE above: that string is an intent action, while this one
     * names a value inside an intent, so the two must not be swapped.
     */
    public static final String EXTRA_PLAY_STATE           = "playState";
    /**
     * 当前播放的指定音频的开始时间
     */
    public static final String EXTRA_PLAY_STARTMILLS           = "playstartmills";
    /**
     * 当前播放的指定音频的持续时间
     */
    public static final String EXTRA_PLAY_DURATION         = "playduration";
    /**
     * 播放模式_顺序循环
     */
    public static final int PLAY_MODE_LOOP     = 0;
    /**
     * 播放模式_任意顺序
     */
    public static final int PLAY_MODE_RAND     = 1;
    /**
     * 播放模式_单曲
     */
    public static final int PLAY_MODE_single   = 2;
    /**
     * 当前未播放任何音频
     */
    public static final int STATE_OVER     = 4;
    /**
     * 当前播放音频的状态
     */
    public static final int STATE_PLAYING  = 1;
    /**
     * 音频已暂停的状态
     */
    public static final int STATE_PAUSE    = 2;
    /**
     * 音频被暂停或已播完后的状态
     */
    public static final int STATE_OTHERS   = 3;

    /**
     * 播放器收到KJAPP的通知列表广播
     */
    public static final String ACTION_CHAPTER_NOTIFYLIST = "com.solvito.wannengku.tiku.chapter.folder.notifyKJlist";
    
    
    
    /**
     * 播放器收到LiveAPP的通知列表广播
     */
    public static final String ACTION_LIVE_NOTIFYLIST = "com.solvito.wannengku.tiku.live.vod.notifyWTKlist";
    /**
     * 播放器收到LiveAPP的开始广播
     */
    public static final String ACTION_LIVE_BEGIN = "com.solvito.wannengku.tiku.live.vod.begin";
    /**
     * 播放器收到LiveAPP的LiveAPP的停止广播
     */
    public static final String ACTION_LIVE_STOP = "com.solvito.wannengku.tiku.live.vod.stop";
    /**
     * 播放器收到LiveAPP的LiveAPP的增加广播
     */
    public static final String ACTION_LIVE_ADD = "com.solvito.wannengku.tiku.live.vod.add";
     /**
     * 播放器收到LiveAPP的LiveAPP的删除广播
     */
    public static final String ACTION_LIVE_DELETE = "com.solvito.wannengku.tiku.live.vod.delete";
    /**
     * 播放器收到LiveAPP的LiveAPP的通知列表广播
     */
    public static final String ACTION_LIVE_NOTIFYLIST_SERVICE = "com.solvito.wannengku.tiku.live.vod.notifylist.service";
    /**
     * 播放器收到MAIN的生成广播
     */
    public static final String ACTION_LIVE = "com.solvito.wannengku.tiku.live.live";
     /**
     * 模考开始匹配的广播
     */
    public static final String ACTION_MoKao_Match = "com.solvito.wannengku.tiku.MoKao_Match";
    
    /**
     * Pairs with ACTION_ACTIVITY_STARTED at the top; like the other actions it uses the
     * package-style prefix, which keeps it apart from action names used by other apps.
     */
    public static final String ACTION_ACTIVITY_STOP = "com.solvito.wannengku.tiku.action.ACTIVITY_STOP";
    
}
