/*
 * Stand-in for the Gensee SDK's recording downloader, which no registry serves here. Gensee's
 * recording server is a folder on this machine, one file a recording named by its vodId: the
 * system property gensee.vod.source, by default the folder vodsource in the app's files. A
 * download copies that file in chunks into the download folder on the main looper, which runs
 * the callbacks too. The task list is kept in the file .tasks of the download folder, so that a
 * new instance sees the last run's unfinished tasks.
 */
package com.gensee.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VodDownLoader {
	private static final String TAG = "VodDownLoader";
	private static final int CHUNK = 64 * 1024;

	public interface OnDownloadListener {
		void onDLPrepare(String vodId);

		void onDLStart(String vodId);

		void onDLPosition(String vodId, int position);

		void onDLFinish(String vodId, String absFilePath);

		void onDLStop(String vodId);

		void onDLError(String vodId, int error);
	}

	private final OnDownloadListener listener;
	private final File sourceDir;
	private final File downloadDir;
	private final File listFile;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, VodDownLoadEntity> tasks = new LinkedHashMap<String, VodDownLoadEntity>();
	private final List<String> queue = new ArrayList<String>();
	private boolean autoDownloadNext;
	private VodDownLoadEntity current;
	private InputStream in;
	private OutputStream out;
	private long copied;

	public static VodDownLoader instance(Context context, OnDownloadListener listener, String downloadDir) {
		return new VodDownLoader(context, listener, downloadDir);
	}

	private VodDownLoader(Context context, OnDownloadListener listener, String downloadDir) {
		this.listener = listener;
		sourceDir = new File(System.getProperty("gensee.vod.source",
				new File(context.getFilesDir(), "vodsource").getPath()));
		this.downloadDir = downloadDir != null ? new File(downloadDir) : new File(context.getFilesDir(), "voddownload");
		this.downloadDir.mkdirs();
		listFile = new File(this.downloadDir, ".tasks");
		try {
			BufferedReader reader = new BufferedReader(new FileReader(listFile));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] fields = line.split("\t");
				VodDownLoadEntity task = new VodDownLoadEntity();
				task.downLoadId = fields[0];
				task.vodSubject = fields[1];
				task.nStatus = Integer.parseInt(fields[2]);
				task.nPercent = Integer.parseInt(fields[3]);
				task.nLength = Long.parseLong(fields[4]);
				tasks.put(task.downLoadId, task);
			}
			reader.close();
		} catch (IOException e) {
			// no list yet
		}
	}

	public void setAutoDownloadNext(boolean autoDownloadNext) {
		this.autoDownloadNext = autoDownloadNext;
	}

	public List<VodDownLoadEntity> getDownloadList() {
		return new ArrayList<VodDownLoadEntity>(tasks.values());
	}

	/** @return 5 empty id, 1 already waiting or downloading, 4 no such recording, 0 queued */
	public int download(String vodId) {
		if (TextUtils.isEmpty(vodId)) {
			return 5;
		}
		if (queue.contains(vodId) || isCurrent(vodId)) {
			return 1;
		}
		File source = new File(sourceDir, vodId);
		if (!source.isFile()) {
			return 4;
		}
		VodDownLoadEntity task = tasks.get(vodId);
		if (task == null) {
			task = new VodDownLoadEntity();
			task.downLoadId = vodId;
			task.vodSubject = source.getName();
			tasks.put(vodId, task);
		}
		task.nLength = source.length();
		task.nPercent = 0;
		setStatus(task, VodDownLoadStatus.WAIT);
		queue.add(vodId);
		if (current == null) {
			handler.post(next);
		}
		return 0;
	}

	public void stop(String vodId) {
		boolean downloading = cancel(vodId);
		if (!downloading && !queue.remove(vodId)) {
			return;
		}
		setStatus(tasks.get(vodId), VodDownLoadStatus.STOP);
		listener.onDLStop(vodId);
		if (downloading) {
			end();
		}
	}

	public void delete(List<String> vodIds) {
		boolean downloading = false;
		for (String vodId : vodIds) {
			downloading |= cancel(vodId);
			queue.remove(vodId);
			tasks.remove(vodId);
			new File(downloadDir, vodId).delete();
		}
		save();
		if (downloading) {
			end();
		}
	}

	public void release() {
		handler.removeCallbacksAndMessages(null);
		close();
	}

	private final Runnable next = new Runnable() {
		@Override
		public void run() {
			if (current != null || queue.isEmpty()) {
				return;
			}
			current = tasks.get(queue.remove(0));
			String vodId = current.downLoadId;
			setStatus(current, VodDownLoadStatus.BEGIN);
			listener.onDLPrepare(vodId);
			try {
				in = new FileInputStream(new File(sourceDir, vodId));
				out = new FileOutputStream(new File(downloadDir, vodId));
			} catch (IOException e) {
				fail(e);
				return;
			}
			copied = 0;
			setStatus(current, VodDownLoadStatus.START);
			listener.onDLStart(vodId);
			handler.post(copy);
		}
	};

	private final Runnable copy = new Runnable() {
		@Override
		public void run() {
			String vodId = current.downLoadId;
			try {
				byte[] buffer = new byte[CHUNK];
				int n = in.read(buffer);
				if (n > 0) {
					out.write(buffer, 0, n);
					copied += n;
					current.nPercent = (int) (copied * 100 / current.nLength);
					listener.onDLPosition(vodId, current.nPercent);
					handler.post(this);
					return;
				}
				close();
			} catch (IOException e) {
				fail(e);
				return;
			}
			current.nPercent = 100;
			setStatus(current, VodDownLoadStatus.FINISH);
			listener.onDLFinish(vodId, new File(downloadDir, vodId).getAbsolutePath());
			end();
		}
	};

	private boolean isCurrent(String vodId) {
		return current != null && current.downLoadId.equals(vodId);
	}

	/** Ends the copy of vodId if it is the one downloading, and tells whether it was. */
	private boolean cancel(String vodId) {
		if (!isCurrent(vodId)) {
			return false;
		}
		handler.removeCallbacks(copy);
		close();
		return true;
	}

	private void fail(IOException e) {
		Log.e(TAG, "download " + current.downLoadId, e);
		close();
		setStatus(current, VodDownLoadStatus.FAILED);
		listener.onDLError(current.downLoadId, 1);
		end();
	}

	private void end() {
		current = null;
		if (autoDownloadNext) {
			handler.post(next);
		}
	}

	private void close() {
		try {
			if (in != null) {
				in.close();
			}
			if (out != null) {
				out.close();
			}
		} catch (IOException e) {
			Log.e(TAG, "close", e);
		}
		in = null;
		out = null;
	}

	private void setStatus(VodDownLoadEntity task, VodDownLoadStatus status) {
		task.nStatus = status.getStatus();
		save();
	}

	private void save() {
		try {
			Writer writer = new FileWriter(listFile);
			for (VodDownLoadEntity task : tasks.values()) {
				writer.write(task.downLoadId + "\t" + task.vodSubject + "\t" + task.nStatus + "\t"
						+ task.nPercent + "\t" + task.nLength + "\n");
			}
			writer.close();
		} catch (IOException e) {
			Log.e(TAG, "save " + listFile, e);
		}
	}
}
