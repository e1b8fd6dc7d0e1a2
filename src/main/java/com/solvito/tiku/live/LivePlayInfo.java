/*
 * Serializable so the live notification can carry it in its liveinfo Intent extra.
 */
package com.solvito.tiku.live;

import java.io.Serializable;

/** 直播信息 */
public class LivePlayInfo implements Serializable {
	private String shortSlogan;

	public String getShortSlogan() {
		return shortSlogan;
	}

	public void setShortSlogan(String shortSlogan) {
		this.shortSlogan = shortSlogan;
	}
}
