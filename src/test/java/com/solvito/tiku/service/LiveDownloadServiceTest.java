/*
 * Runs LiveDownloadService against a local source folder, with a new service and DatabaseUtil for
 * each test. The tests send the service broadcasts that carry a vodId and check three outputs: the
 * livevod row's status, the downloaded file's bytes, and the last list broadcast. send lets the
 * main looper run everything that is queued, while deliver runs only the broadcast itself. That
 * leaves a download part way through for the stop, resume and failure cases.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.solvito.newer.tiku.tools.GlobalConsts;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {
	private static final String VOD = "vod-42";
	private final Context app = RuntimeEnvironment.getApplication();
	/** the folder that stands for Gensee's recording server */
	private final File source = new File(app.getFilesDir(), "vodsource/" + VOD);
	/**
	 * 200 KiB, filled from Random(7) so every run writes the same bytes.
	 */
	private final byte[] recording = new byte[200 * 1024];
	private ServiceController<LiveDownloadService> service;
	private DatabaseUtil database;

	@Before
	public void setUp() throws Exception {
		new Random(7).nextBytes(recording);
		source.getParentFile().mkdirs();
		Files.write(source.toPath(), recording);
		service = Robolectric.buildService(LiveDownloadService.class).create();
		// Opens the same tiku.db that the service writes, so the test can read status and
		// localPath.
		database = new DatabaseUtil(app);
	}

	@After
	public void tearDown() {
		service.destroy();
		database.close();
	}

	private void send(String action) {
		app.sendBroadcast(new Intent(action).putExtra("vodId", VOD));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Delivers the broadcast and nothing that it sets going. */
	private void deliver(String action) {
		app.sendBroadcast(new Intent(action).putExtra("vodId", VOD));
		shadowOf(Looper.getMainLooper()).runOneTask();
	}

	private String status() {
		return database.queryByVodId(VOD).status;
	}

	/**
	 * The database holds status codes as decimal strings, so expected values are converted the
	 * same way.
	 */
	private static String status(VodDownLoadStatus status) {
		return "" + status.getStatus();
	}

	@SuppressWarnings("unchecked")
	private List<VodDownEntity> lastList() {
		// Searched newest first, so the list reflects the latest state; returns null when no list
		// was sent.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (GlobalConsts.ACTION_LIVE_NOTIFYLIST.equals(sent.get(i).getAction())) {
				return (List<VodDownEntity>) sent.get(i).getSerializableExtra("vodentity");
			}
		}
		return null;
	}

	@Test
	public void addedRecordingIsDownloaded() throws Exception {
		send(GlobalConsts.ACTION_LIVE_ADD);
		LiveVod vod = database.queryByVodId(VOD);
		assertEquals(status(VodDownLoadStatus.FINISH), vod.status);
		assertArrayEquals(recording, Files.readAllBytes(new File(vod.localPath).toPath()));
		// The list entry for the finished download carries the id, 100 percent and the full
		// length.
		VodDownEntity entity = lastList().get(0);
		assertEquals(VOD, entity.getDownloadId);
		assertEquals(100, entity.getnPercent);
		assertEquals(recording.length, entity.getnLength);
	}

	@Test
	public void broadcastFromAnotherAppIsIgnored() throws Exception {
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(app.getPackageManager()).installPackage(other);
		app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent(GlobalConsts.ACTION_LIVE_ADD).putExtra("vodId", VOD));
		shadowOf(Looper.getMainLooper()).idle();
		// A broadcast sent from another package produces no list at all.
		assertNull(lastList());
	}

	@Test
	public void addRefusesAnEmptyIdAQueuedIdAndAMissingRecording() {
		app.sendBroadcast(new Intent(GlobalConsts.ACTION_LIVE_ADD).putExtra("vodId", ""));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
		// This first add is not idled, so both adds run during the next send and the second one
		// finds the id already queued.
		app.sendBroadcast(new Intent(GlobalConsts.ACTION_LIVE_ADD).putExtra("vodId", VOD));
		send(GlobalConsts.ACTION_LIVE_ADD);
		assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());
		// Without the source file, an add for a new id is refused.
		source.delete();
		app.sendBroadcast(new Intent(GlobalConsts.ACTION_LIVE_ADD).putExtra("vodId", "vod-43"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("目标不存在", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stoppedDownloadBeginsAgain() throws Exception {
		deliver(GlobalConsts.ACTION_LIVE_ADD);
		// One more task starts the download without finishing it, which leaves the status at
		// START.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(status(VodDownLoadStatus.START), status());
		send(GlobalConsts.ACTION_LIVE_STOP);
		assertEquals(status(VodDownLoadStatus.STOP), status());
		// Begin after stop runs the download to the end and writes the full file.
		send(GlobalConsts.ACTION_LIVE_BEGIN);
		assertEquals(status(VodDownLoadStatus.FINISH), status());
		assertArrayEquals(recording, Files.readAllBytes(new File(database.queryByVodId(VOD).localPath).toPath()));
	}

	@Test
	public void deletedRecordingLeavesTheListAndItsFile() {
		send(GlobalConsts.ACTION_LIVE_ADD);
		File local = new File(database.queryByVodId(VOD).localPath);
		// Delete takes a list of ids in the vodlist extra.
		app.sendBroadcast(new Intent(GlobalConsts.ACTION_LIVE_DELETE)
				.putStringArrayListExtra("vodlist", new ArrayList<String>(Collections.singletonList(VOD))));
		shadowOf(Looper.getMainLooper()).idle();
		// The list broadcast after the delete is empty and the local file is gone.
		assertTrue(lastList().isEmpty());
		assertFalse(local.exists());
	}

	@Test
	public void listIsBroadcastOnRequest() {
		deliver(GlobalConsts.ACTION_LIVE_ADD);
		// Cleared so the list found next can only come from the request.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		send(GlobalConsts.ACTION_LIVE_NOTIFYLIST_SERVICE);
		assertEquals(VOD, lastList().get(0).getDownloadId);
	}

	@Test
	public void newServiceResumesAnUnfinishedDownload() {
		deliver(GlobalConsts.ACTION_LIVE_ADD);
		service.destroy();
		// A new service on the same database finds the unfinished row and completes it.
		service = Robolectric.buildService(LiveDownloadService.class).create();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(status(VodDownLoadStatus.FINISH), status());
	}

	@Test
	public void recordingGoneAtItsTurnFails() {
		deliver(GlobalConsts.ACTION_LIVE_ADD);
		// The source disappears after the add is accepted but before the download runs, so the row
		// ends as FAILED.
		source.delete();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(status(VodDownLoadStatus.FAILED), status());
	}
}
