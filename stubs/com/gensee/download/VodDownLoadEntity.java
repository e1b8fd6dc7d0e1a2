/*
 * Stand-in for the Gensee SDK's download task, which no registry serves here: one recording in
 * VodDownLoader's list.
 */
package com.gensee.download;

public class VodDownLoadEntity {
	String downLoadId;
	String vodSubject;
	int nStatus;
	int nPercent;
	long nLength;

	public String getDownLoadId() {
		return downLoadId;
	}

	public String getVodSubject() {
		return vodSubject;
	}

	public String getNickName() {
		return vodSubject;
	}

	public int getnStatus() {
		return nStatus;
	}

	public int getnPercent() {
		return nPercent;
	}

	public long getnLength() {
		return nLength;
	}
}
