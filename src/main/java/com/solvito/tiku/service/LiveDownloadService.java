/*
 * Runs a background service that keeps a VodDownLoader queue of recording downloads in step with
 * the local database and with broadcasts to the UI. onCreate obtains the downloader, resubmits
 * unfinished entries and registers LiveReceiver, whose add, delete, begin, stop and refresh
 * actions call into the downloader. The downloader reports back through the OnDownloadListener
 * callbacks, most of which rewrite the LiveVod row for that id through DatabaseUtil before calling
 * notifyData. notifyData snapshots the whole queue and broadcasts it, so listeners receive the
 * full list rather than a single change.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveDownloadService extends Service implements VodDownLoader.OnDownloadListener{
	/**
	 * Static, so it keeps counting across service instances in the same process; each notifyData
	 * broadcast carries its value and then increments it, starting from 0.
	 */
	private static int index = 0;
	private LiveReceiver receiver;
	private IntentFilter filter;
	private static final String TAG = "DownloadService";
	private DatabaseUtil baseUtil;
    private String currentVodId;
    /**
     * Passed as the Toast duration in download(): 2 * 1000 = 2000.
     */
    private static final int DURTIME = 2 * 1000;
	
	@Override
	public void onCreate() {
		super.onCreate();
		baseUtil = new DatabaseUtil(this);
		ChatResource.initChatResource(this);
		
		//取得下载器实例
		mVodDownLoader = VodDownLoader.instance(this, this, null);
		// Lets the downloader continue with the next queued item after one ends.
		mVodDownLoader.setAutoDownloadNext(true);
		
		//将上一次未下完的任务加入下载队列
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		// Only entries whose status is START, BEGIN, WAIT or DENY are resubmitted; entries in any
		// other state are left as they are.
		for(int i = 0; i < downloadList.size(); i++)
		{
			if(downloadList.get(i).getnStatus() == VodDownLoadStatus.START.getStatus() ||
					downloadList.get(i).getnStatus() == VodDownLoadStatus.BEGIN.getStatus() ||
					downloadList.get(i).getnStatus() == VodDownLoadStatus.WAIT.getStatus() ||
					downloadList.get(i).getnStatus() == VodDownLoadStatus.DENY.getStatus())
			{
				mVodDownLoader.download(downloadList.get(i).getDownLoadId());
			}
		}
		// Registered with a permission, so only senders holding it reach the receiver; onDestroy
		// must unregister it.
		receiver = new LiveReceiver();
		filter = new IntentFilter();
		filter.addAction("com.solvito.wannengku.tiku.live.vod.add");
		filter.addAction("com.solvito.wannengku.tiku.live.vod.delete");
		filter.addAction("com.solvito.wannengku.tiku.live.vod.begin");
		filter.addAction("com.solvito.wannengku.tiku.live.vod.stop");
		filter.addAction("com.solvito.wannengku.tiku.live.vod.notifylist.service");
		registerReceiver(receiver, filter, "com.solvito.wantiku.permission.BROADCAST", null);
	}

	@Override
	public void onDLFinish(String vodId, String absFilePath) {
		// Looks up the LiveVod row by download id, stores the FINISH status code as a string
		// together with the file path, and writes the row back under the same id.
		LiveVod vodBean = baseUtil.queryByVodId(vodId);
		vodBean.status = ""+VodDownLoadStatus.FINISH.getStatus();
		vodBean.localPath = absFilePath;
		baseUtil.UpdateVodId(vodBean, vodId);
		
		// Tag 5 also logs the queue size and each entry's nickname before broadcasting.
		notifyData(5);
		
		Log.v("LiveLoad", "vodBean.status -- " + vodBean.status
				+ ", localPath= " + absFilePath);
	}

	@Override
    public void onDLPosition(String vodId, int position) {
        // Progress is not written to the database; the percent reaches listeners only through the
        // snapshot notifyData builds.
        notifyData(6);

    }

    @Override
    public void onDLPrepare(String vodId) {
        GenseeLog.i(TAG, "onDLPrepare downLoadId = " + vodId);
        currentVodId = vodId;
        
        LiveVod vodBean = baseUtil.queryByVodId(vodId);
        // Stores the literal "100" rather than a VodDownLoadStatus code.
        vodBean.status = "100";
        baseUtil.UpdateVodId(vodBean, vodId);
        notifyData(7);
    }

    @Override
    public void onDLStart(String vodId) {
        GenseeLog.i(TAG, "onDLStart downLoadId = " + vodId);
        
        LiveVod vodBean = baseUtil.queryByVodId(vodId);
        vodBean.status = "" + VodDownLoadStatus.START.getStatus();
        baseUtil.UpdateVodId(vodBean, vodId);
        notifyData(8);
    }

    @Override
    public void onDLStop(String vodId) {
		LiveVod vodBean = baseUtil.queryByVodId(vodId);
		// A row whose status is the empty string is left unchanged and no broadcast is sent.
		if (!"".equals(vodBean.status)) {
			vodBean.status = ""+VodDownLoadStatus.STOP.getStatus();
			baseUtil.UpdateVodId(vodBean, vodId);
			notifyData(9);
		}
    }

    @Override
    public void onDLError(String vodId, int error) {
		LiveVod vodBean = baseUtil.queryByVodId(vodId);
		vodBean.status = ""+VodDownLoadStatus.FAILED.getStatus();
		baseUtil.UpdateVodId(vodBean, vodId);
		notifyData(10);
    }
	
	@Override
	public void onDestroy() {
		// Unregisters before releasing the downloader, so no broadcast can reach it after it is
		// released and nulled.
		unregisterReceiver(receiver);
		mVodDownLoader.release();
		mVodDownLoader = null;
		super.onDestroy();
	}
	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so clients cannot bind and talk to the service only through broadcasts.
		return null;
	}
	private VodDownLoader mVodDownLoader;//下载器实例
    /**
	 * @功能:添加任务至下载队列
	 * @param:点播ID
	 */
    private void download(String vodId) {
        mVodDownLoader.setAutoDownloadNext(true);
        // Synchronized on the service so concurrent add requests submit one at a time.
        synchronized (this) {
        	//将点播的ID传入下载队列相关接口，返回下载的状态码
            int ret = mVodDownLoader.download(vodId);
            // Maps the downloader's return code to a Toast; codes without a case, such as 0 or 2,
            // show nothing.
            switch (ret) {
                case 1:
                    Toast.makeText(this, "录制件已在下载队列中",
                            DURTIME).show();
                    break;
                case 3:
                    Toast.makeText(this, "SD卡异常",
                            DURTIME).show();
                    break;
                case 4:
                    Toast.makeText(this, "目标不存在",
                            DURTIME).show();
                    break;
                case 5:
                    Toast.makeText(this, "传入参数为空",
                            DURTIME).show();
                    break;
                case 6:
                    Toast.makeText(this, "下载地址为空",
                            DURTIME).show();
                    break;
            }

        }

    }
	/**
	 * Copies status, subject, percent, id and length from every queue entry into a new
	 * VodDownEntity list and broadcasts it under "vodentity" with the next index; an empty queue
	 * still produces a broadcast with an empty list. The tag only changes logging.
	 */
	private void notifyData(int tag) {//整理下载队列数据，刷新列表
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		List<VodDownEntity> downlist = new ArrayList<VodDownEntity>();
		if (tag == 5) {
			Log.v("LiveLoad", "downloadList : " + downloadList.size());
			for (int i = 0; i < downloadList.size(); i++) {
				Log.v("LiveLoadDownload", "downloadList : "
						+ downloadList.get(i).getNickName());
			}
		}
		for (int i = 0; i < downloadList.size(); i++) {
			VodDownEntity entity = new VodDownEntity();
			entity.getnStatus = downloadList.get(i).getnStatus();
            entity.getVodSubject = downloadList.get(i).getVodSubject();
            entity.getnPercent = downloadList.get(i).getnPercent();
            entity.getDownloadId = downloadList.get(i).getDownLoadId();
            entity.getnLength = downloadList.get(i).getnLength();
			downlist.add(entity);
		}
		Intent intent = new Intent("com.solvito.wannengku.tiku.live.vod.notifyWTKlist");
		// The cast is accepted because ArrayList implements Serializable.
		intent.putExtra("vodentity", (Serializable) downlist);
		intent.putExtra("index", index++);
		sendBroadcast(intent);
	}
	/**
	 * Dispatches on the action: add goes through download() for its Toast feedback, begin calls
	 * the downloader directly, delete takes a list of ids from "vodlist", and every action but add
	 * ends with a snapshot broadcast.
	 */
	protected class LiveReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.v("LiveLoad", "action: " + action);
			if("com.solvito.wannengku.tiku.live.vod.add".equals(action)){//添加任务至下载队列
				String vodId = intent.getStringExtra("vodId");
				download(vodId);
			}else if("com.solvito.wannengku.tiku.live.vod.delete".equals(action)){//删除文件
				mVodDownLoader.delete(intent.getStringArrayListExtra("vodlist"));
				notifyData(1);
			}else if("com.solvito.wannengku.tiku.live.vod.begin".equals(action)){//开始下载
				mVodDownLoader.download(intent.getStringExtra("vodId"));
				notifyData(2);
			}else if("com.solvito.wannengku.tiku.live.vod.stop".equals(action)){
				mVodDownLoader.stop(intent.getStringExtra("vodId"));
				notifyData(3);
			}else if ("com.solvito.wannengku.tiku.live.vod.notifylist.service".equals(action)){
				notifyData(4);
			}
		}

	}
}
