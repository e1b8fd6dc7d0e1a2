/*
 * Stand-in for the Gensee SDK's download states, which no registry serves here.
 */
package com.gensee.download;

public enum VodDownLoadStatus {
	/** 已准备 */
	BEGIN(1),
	/** 下载中 */
	START(2),
	/** 等待下载 */
	WAIT(3),
	/** 被拒绝 */
	DENY(4),
	FINISH(5),
	STOP(6),
	FAILED(7);

	private final int status;

	VodDownLoadStatus(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
