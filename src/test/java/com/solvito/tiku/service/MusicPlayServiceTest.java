/*
 * Controls MusicPlayService only through broadcasts and records what it sends back: play state,
 * progress and buffering. Shadow media info gives each path a length of 3000 ms. The local file
 * prepares at once, while the two web paths take 500 ms, so their tests advance the main looper
 * before playback begins. There is no real stream, so buffered calls the player's listener
 * directly, and player and workThread are read by reflection.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;

import com.solvito.newer.tiku.tools.GlobalConsts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {
	private static final String LOCAL = "/sdcard/tiku/listening.mp3";
	private static final String HTTP = "http://localhost/tiku/listening.mp3";
	private static final String HTTPS = "https://localhost/tiku/listening.mp3";
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Filled in arrival order by the receiver registered in setUp.
	 */
	private final List<Intent> received = new ArrayList<Intent>();
	private ServiceController<MusicPlayService> service;

	@Before
	public void setUp() {
		// MediaInfo takes the length, then the preparation delay, both in ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LOCAL), new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HTTP), new ShadowMediaPlayer.MediaInfo(3000, 500));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HTTPS), new ShadowMediaPlayer.MediaInfo(3000, 500));
		service = Robolectric.buildService(MusicPlayService.class).create();
		IntentFilter filter = new IntentFilter(GlobalConsts.ACTION_PLAY_STATE);
		filter.addAction(GlobalConsts.ACTION_UPDATE_PROGRESS);
		filter.addAction(GlobalConsts.ACTION_CURRENT_MUSIC_CHANGED);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		service.destroy();
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Intent play(String path) {
		return new Intent(GlobalConsts.ACTION_PLAY).putExtra(GlobalConsts.EXTRA_NEW_MEDIAPATH, path);
	}

	private static Intent seek(int millis) {
		return new Intent(GlobalConsts.ACTION_SEEKTO).putExtra(GlobalConsts.EXTRA_CURRENT_PROGRESS, millis);
	}

	/**
	 * The latest received intent with this action, or null.
	 */
	private Intent last(String action) {
		for (int i = received.size() - 1; i >= 0; i--) {
			if (received.get(i).getAction().equals(action)) {
				return received.get(i);
			}
		}
		return null;
	}

	/**
	 * Reads the service's private player field by reflection.
	 */
	private MediaPlayer player() {
		return ReflectionHelpers.getField(service.get(), "player");
	}

	/** The stream tells how much of it is buffered, as the device would. */
	private void buffered(int percent) {
		// Reaches a private framework field, so this depends on MediaPlayer's internals.
		ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(player(), "mOnBufferingUpdateListener")
				.onBufferingUpdate(player(), percent);
		idle();
	}

	/** Waits for the first progress report; the service's worker thread reports once a second. */
	private void awaitProgress() throws InterruptedException {
		// At most 300 tries of 10 ms each, about three seconds, idling the looper so that posted
		// reports are delivered.
		for (int i = 0; i < 300 && last(GlobalConsts.ACTION_UPDATE_PROGRESS) == null; i++) {
			Thread.sleep(10);
			idle();
		}
	}

	@Test
	public void localAudioPlaysReportsProgressAndCompletes() throws Exception {
		send(play(LOCAL));
		Intent state = last(GlobalConsts.ACTION_PLAY_STATE);
		assertEquals(GlobalConsts.STATE_PLAYING, state.getIntExtra(GlobalConsts.EXTRA_PLAY_STATE, 0));
		// The duration is sent with the playing state for normal playback.
		assertEquals(3000, state.getIntExtra(GlobalConsts.EXTRA_PLAY_DURATION, 0));
		awaitProgress();
		assertNotNull(last(GlobalConsts.ACTION_UPDATE_PROGRESS));
		// Advancing the clock 3000 ms plays to the end, which the service reports as STATE_OVER.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(GlobalConsts.STATE_OVER, last(GlobalConsts.ACTION_PLAY_STATE).getIntExtra(GlobalConsts.EXTRA_PLAY_STATE, 0));
	}

	@Test
	public void httpAudioPlaysOncePreparedAndReportsBuffering() {
		send(play(HTTP));
		// Still preparing, because the 500 ms delay has not yet passed.
		assertFalse(player().isPlaying());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(player().isPlaying());
		assertEquals(GlobalConsts.STATE_PLAYING, last(GlobalConsts.ACTION_PLAY_STATE).getIntExtra(GlobalConsts.EXTRA_PLAY_STATE, 0));
		buffered(40);
		// The buffering percent is forwarded as secondary progress.
		assertEquals(40, last(GlobalConsts.ACTION_CURRENT_MUSIC_CHANGED).getIntExtra(GlobalConsts.EXTRA_CURRENT_SECONDARYPROGRESS, 0));
		send(play(HTTPS));
		// Playing a new web path starts preparing again, so nothing plays yet.
		assertFalse(player().isPlaying());
	}

	@Test
	public void analysisClipStartsAtItsStartAndSendsNoDuration() {
		// An analysis clip starts at EXTRA_PLAY_STARTMILLS, which is 1000 here.
		send(play(LOCAL).putExtra(GlobalConsts.EXTRA_FROM_ANALY, true)
				.putExtra(GlobalConsts.EXTRA_PLAY_STARTMILLS, 1000).putExtra(GlobalConsts.EXTRA_PLAY_DURATION, 1500));
		assertTrue(player().isPlaying());
		assertEquals(1000, player().getCurrentPosition());
		assertFalse(last(GlobalConsts.ACTION_PLAY_STATE).hasExtra(GlobalConsts.EXTRA_PLAY_DURATION));
	}

	@Test
	public void pauseResumesWhereItWasAndStopEnds() {
		send(play(LOCAL));
		// 400 ms of playback before the pause.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		send(new Intent(GlobalConsts.ACTION_PAUSE));
		assertFalse(player().isPlaying());
		// EXTRA_NEW_MEDIA false with no path resumes the paused player instead of loading a new
		// one.
		send(play(null).putExtra(GlobalConsts.EXTRA_NEW_MEDIA, false));
		assertTrue(player().isPlaying());
		assertEquals(400, player().getCurrentPosition());
		send(new Intent(GlobalConsts.ACTION_STOP));
		// Stop leaves the player STOPPED rather than released.
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player()).getState());
	}

	@Test
	public void seekStaysInsideTheLengthOrTheBufferedPart() {
		send(play(LOCAL));
		send(seek(2500));
		assertEquals(2500, player().getCurrentPosition());
		// A seek to 3000, the full length, is ignored, so the position stays at 2500.
		send(seek(3000));
		assertEquals(2500, player().getCurrentPosition());

		send(play(HTTP));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// 50 percent of 3000 ms is 1500 ms buffered; the test expects a seek to 1000 to be
		// accepted and a seek to 2000 to be ignored.
		buffered(50);
		send(seek(1000));
		assertEquals(1000, player().getCurrentPosition());
		send(seek(2000));
		assertEquals(1000, player().getCurrentPosition());
	}

	@Test
	public void stopServiceBroadcastStopsItAndItsWorker() throws Exception {
		send(play(LOCAL));
		awaitProgress();
		// The service stops itself, and its progress thread ends within three seconds of destroy.
		send(new Intent(GlobalConsts.ACTION_STOP_SERVICE));
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		Thread worker = ReflectionHelpers.getField(service.get(), "workThread");
		service.destroy();
		worker.join(3000);
		assertFalse(worker.isAlive());
		// A new service is built so that tearDown has one to destroy.
		service = Robolectric.buildService(MusicPlayService.class).create();
	}
}
