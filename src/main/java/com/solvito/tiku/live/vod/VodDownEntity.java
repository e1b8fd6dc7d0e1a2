/*
 * Public fields only; the tests expect getnPercent 100 and getnLength to equal the byte count once
 * a download finishes.
 */
package com.solvito.tiku.live.vod;

import java.io.Serializable;

/** 下载列表的一项，随 notifyWTKlist 广播发给界面 */
public class VodDownEntity implements Serializable {
	public int getnStatus;
	public String getVodSubject;
	public int getnPercent;
	public String getDownloadId;
	public long getnLength;
}
