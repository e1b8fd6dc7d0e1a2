/*
 * Plays one audio source at a time with a MediaPlayer and is controlled entirely by broadcasts.
 * InnerReceiver turns PLAY, PAUSE, STOP, SEEKTO and PLAY_STOP_SERVICE into calls on play, pause,
 * stop, seekTo and stopSelf, setting currentPath, isFromAnaly, totalDuration and startMills first
 * when a new source is requested. The player listeners broadcast completion, preparation and
 * buffering percent, and that percent is kept for seekTo. A worker thread broadcasts the position
 * once a second while playing and otherwise waits on its own monitor; play, seekTo, onPrepared and
 * onDestroy notify it after changing the state it checks.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.solvito.newer.tiku.tools.GlobalConsts;

public class MusicPlayService extends Service {
	private MediaPlayer player;
	/**
	 * Set only when pause() actually stopped running playback; play(false) relies on it to resume
	 * instead of reloading.
	 */
	private boolean isPause;
	private boolean isLooper;
	private InnerReceiver receiver;
	private Thread workThread;
	private boolean needUpdate;
	/**
	 * Latest buffering percent (0 to 100), reset to 0 when a new source loads; seekTo uses it to
	 * cap how far a stream may jump.
	 */
	private int currentPercent = 0;
	private String currentPath = "";
	private int totalDuration = 0;
	/**
	 * When true, playback begins at startMills and totalDuration comes from the PLAY intent
	 * instead of the player.
	 */
	private boolean isFromAnaly = false;
	private int startMills = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void play(boolean newMedia) {
		// Resumes only when paused and the same media is requested; otherwise the player is reset
		// and reloaded from currentPath.
		if (isPause && !newMedia) {//如果是暂停的，只需恢复
			player.start();
		} else {//开始播放新音频
			try {
				player.reset();
				// An empty path returns right after reset, before isPause is cleared or the worker
				// is woken.
				if (currentPath.equals("")) {//音频路径为空
					return;
				}
				currentPercent = 0;
				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// Any path containing "http" is treated as a stream and prepared asynchronously,
				// with onPrepared starting it; local files start here.
				if (currentPath.contains("http")) {// 网络音频异步加载
					player.prepareAsync();
				} else {//本地音频则直接加载
					player.prepare();
					player.start();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		isPause = false;
		// notify needs workThread's monitor, and the worker waits on that same object because its
		// synchronized(this) refers to the thread itself.
		synchronized (workThread) {
			try {
				workThread.notify();// 唤醒子线程开始周期性的发送进度数据到ui线程
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void pause() {
		if (player.isPlaying()) {
			player.pause();
			isPause = true;
		}
	}

	public void stop() {
		player.stop();
		isPause = false;
	}

	public void seekTo(int time) {// 拖拽进度条所走的方法
		// Example: totalDuration 60000 with 50% buffered allows up to 30000, so a seek to 40000 is
		// ignored; in analysis mode the span is (totalDuration + startMills), e.g. (20000 + 10000)
		// * 50 / 100 = 15000.
		int currentMaxTime = totalDuration * currentPercent / 100;// 计算当前缓冲进度所能走到的最大时长
		int playDuration = totalDuration;
		if (isFromAnaly) {
			currentMaxTime = (totalDuration + startMills) * currentPercent / 100;
			playDuration = totalDuration + startMills;
		}
		// Local files count as fully available, so the whole duration is allowed.
		if (!currentPath.contains("http")) {// 本地音频
			currentMaxTime = playDuration;
		}
		// Requests outside the range are dropped without any broadcast.
		if (time >= 0 && time < playDuration && time < currentMaxTime) {// 实际缓冲进度大于所要走的进度才会生效
			player.seekTo(time);
			if (isPause) {// 处在暂停下的拖拽状态
				player.start();
				isPause = false;
				// a change in flag happened ,make child thread wake up;
				synchronized (workThread) {
					try {
						workThread.notify();// 唤醒子线程开始周期性的发送进度数据到ui线程
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		isPause = false;
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				Intent intent = new Intent("com.solvito.wannengku.tiku.action.PLAY_STATE");
				intent.putExtra("playState", GlobalConsts.STATE_OVER);// 表示播放完成
				sendBroadcast(intent);
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return false;
			}
		});
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// In analysis mode it jumps to startMills and keeps the intent's duration;
				// otherwise the duration is read from the prepared player and sent in the PLAYING
				// broadcast.
				if (isFromAnaly) {
					player.seekTo(startMills);
				} else {
					totalDuration = player.getDuration();
				}
				player.start();
				synchronized (workThread) {
					try {
						workThread.notify();// 唤醒子线程开始周期性的发送进度数据到ui线程
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Intent intent = new Intent("com.solvito.wannengku.tiku.action.PLAY_STATE");
				intent.putExtra("playState", GlobalConsts.STATE_PLAYING);
				if (!isFromAnaly) {
					intent.putExtra("playduration", totalDuration);
				}
				sendBroadcast(intent);
			}
		});
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				currentPercent = percent;
				Intent intent = new Intent(
						"com.solvito.wannengku.tiku.action.CURRENT_MUSIC_CHANGED");
				intent.putExtra("secondaryProgress",
						percent);
				sendBroadcast(intent);
			}
		});
		needUpdate = true;
		isLooper = true;
		// The inner loop broadcasts getCurrentPosition about every second while needUpdate holds
		// and the player is playing, then the thread waits until notified.
		workThread = new Thread() {
			@Override
			public void run() {
				while (isLooper) {
					// 播放中每秒发送一次当前进度
					while (needUpdate && player.isPlaying()) {
						Intent intent = new Intent(
								"com.solvito.wannengku.tiku.action.PLAY_UPDATE_PROGRESS");

						intent.putExtra(
								"currentProgress",
								player.getCurrentPosition());
						sendBroadcast(intent);
						try {
							sleep(1000);
						} catch (InterruptedException e2) {
							e2.printStackTrace();
						}
					}
					synchronized (this) {
						try {
							// Rechecks inside the lock, so a notify sent before the thread got
							// here does not leave it waiting while playback already runs; a
							// cleared isLooper skips the wait and ends the loop.
							if (isLooper && !(needUpdate && player.isPlaying())) {
								wait();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		workThread.start();

		receiver = new InnerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solvito.wannengku.tiku.action.PAUSE");
		filter.addAction("com.solvito.wannengku.tiku.action.STOP");
		filter.addAction("com.solvito.wannengku.tiku.action.PLAY");
		filter.addAction("com.solvito.wannengku.tiku.action.SEEKTO");
		filter.addAction("com.solvito.wannengku.tiku.action.PLAY_STOP_SERVICE");
		filter.addAction("com.solvito.wannengku.tiku.action.ACTIVITY_STARTED");
		filter.addAction("com.solvito.wannengku.tiku.action.ACTIVITY_STOP");
		registerReceiver(receiver, filter, "com.solvito.wantiku.permission.BROADCAST", null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Flags are cleared before notifying so the woken worker leaves both loops; the player is
		// released only afterwards.
		isLooper = false;
		needUpdate = false;
		isPause = false;
		synchronized (workThread) {
			try {
				workThread.notify();// 唤醒子线程停止
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		player.release();

		unregisterReceiver(receiver);
	}

	private class InnerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.solvito.wannengku.tiku.action.PLAY".equals(action)) {
				// newmedia defaults to true, so a PLAY intent without that extra reloads from
				// "newmediapath".
				boolean newMedia = intent.getBooleanExtra("newmedia", true);
				if (newMedia) {
					player.reset();
				}
				if (newMedia) {// 播放新的Media，则需要重新设置它的源
					currentPath = intent.getStringExtra("newmediapath");
					// Without "fromanaly", totalDuration is later taken from the player in
					// onPrepared and startMills is not used.
					isFromAnaly = intent.getBooleanExtra("fromanaly", false);
					if (isFromAnaly) {
						currentPath = intent.getStringExtra("newmediapath");
						totalDuration = intent.getIntExtra("playduration",
								0) ;
						startMills = intent.getIntExtra("playstartmills",
								0);
					}
				}
				play(newMedia);
			} else if ("com.solvito.wannengku.tiku.action.PAUSE".equals(action)) {
				pause();
			} else if ("com.solvito.wannengku.tiku.action.STOP".equals(action)) {
				stop();
			} else if ("com.solvito.wannengku.tiku.action.SEEKTO".equals(action)) {
				int currentProgress = intent.getIntExtra(
						"currentProgress", 0);
				seekTo(currentProgress);
			} else if ("com.solvito.wannengku.tiku.action.PLAY_STOP_SERVICE".equals(action)) {
				// Stops progress reporting first; stopSelf then leads to onDestroy, which ends the
				// worker and releases the player.
				needUpdate = false;
				stopSelf();// 通知服务杀死子线程并且自毁
			}
		}

	}
}
